/*
 * Seven static int fields, each valued at the number in its name, read without instantiating the
 * abstract class.
 */
package app.res;

public abstract class BoolIds
{
	 public static int BOOL_2131034180=2131034180;
	 public static int BOOL_2131034208=2131034208;
	 public static int BOOL_2131034833=2131034833;
	 public static int BOOL_2131034858=2131034858;
	 public static int BOOL_2131034885=2131034885;
	 public static int BOOL_2131034886=2131034886;
	 public static int BOOL_2131034889=2131034889;
	
}
