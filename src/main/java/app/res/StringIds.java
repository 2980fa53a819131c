/*
 * Defines named int values for string entries as static fields of an abstract class, read as
 * StringIds.STRING_n. Each value repeats the number in its field name, and none of the fields is
 * final.
 */
package app.res;

public abstract class StringIds
{
	 /**
	  * These two entries, 2131820797 and 2131820822, come first even though they are the largest
	  * values here. The lines that follow ascend from 2131820582 to 2131820772.
	  */
	 public static int STRING_2131820797=2131820797;
	 public static int STRING_2131820822=2131820822;
	 public static int STRING_2131820582=2131820582;
	 public static int STRING_2131820624=2131820624;
	 public static int STRING_2131820625=2131820625;
	 public static int STRING_2131820626=2131820626;
	 public static int STRING_2131820627=2131820627;
	 public static int STRING_2131820653=2131820653;
	 public static int STRING_2131820656=2131820656;
	 public static int STRING_2131820678=2131820678;
	 public static int STRING_2131820680=2131820680;
	 public static int STRING_2131820721=2131820721;
	 public static int STRING_2131820730=2131820730;
	 public static int STRING_2131820731=2131820731;
	 public static int STRING_2131820732=2131820732;
	 public static int STRING_2131820733=2131820733;
	 public static int STRING_2131820734=2131820734;
	 public static int STRING_2131820735=2131820735;
	 public static int STRING_2131820746=2131820746;
	 public static int STRING_2131820747=2131820747;
	 public static int STRING_2131820752=2131820752;
	 public static int STRING_2131820753=2131820753;
	 public static int STRING_2131820761=2131820761;
	 public static int STRING_2131820768=2131820768;
	 public static int STRING_2131820769=2131820769;
	 public static int STRING_2131820770=2131820770;
	 public static int STRING_2131820771=2131820771;
	 public static int STRING_2131820772=2131820772;
	
}
