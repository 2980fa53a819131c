/*
 * Eleven static int fields of an abstract class, each holding the number in its name, all between
 * 2131165350 and 2131165442 in ascending order.
 */
package app.res;

public abstract class DimenIds
{
	 public static int DIMEN_2131165350=2131165350;
	 public static int DIMEN_2131165396=2131165396;
	 public static int DIMEN_2131165398=2131165398;
	 public static int DIMEN_2131165406=2131165406;
	 public static int DIMEN_2131165407=2131165407;
	 public static int DIMEN_2131165408=2131165408;
	 public static int DIMEN_2131165417=2131165417;
	 public static int DIMEN_2131165418=2131165418;
	 public static int DIMEN_2131165420=2131165420;
	 public static int DIMEN_2131165426=2131165426;
	 public static int DIMEN_2131165442=2131165442;
	
}
