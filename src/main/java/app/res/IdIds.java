/*
 * Three static int fields, each equal to the number in its name.
 */
package app.res;

public abstract class IdIds
{
	 public static int ID_2131296258=2131296258;
	 public static int ID_2131296296=2131296296;
	 public static int ID_2131296308=2131296308;
	
}
