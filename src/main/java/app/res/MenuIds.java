/*
 * One static int field whose value equals the number in its name.
 */
package app.res;

public abstract class MenuIds
{
	 public static int MENU_2131689472=2131689472;
	
}
