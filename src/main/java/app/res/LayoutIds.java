/*
 * Gathers twenty named int values as static fields of an abstract class, read as
 * LayoutIds.LAYOUT_n without instantiation. They ascend from 2131427367 to 2131427429, and each
 * value equals its name's suffix. They are not final, so they are not compile-time constants.
 */
package app.res;

public abstract class LayoutIds
{
	 public static int LAYOUT_2131427367=2131427367;
	 public static int LAYOUT_2131427368=2131427368;
	 public static int LAYOUT_2131427379=2131427379;
	 public static int LAYOUT_2131427380=2131427380;
	 public static int LAYOUT_2131427381=2131427381;
	 public static int LAYOUT_2131427398=2131427398;
	 public static int LAYOUT_2131427399=2131427399;
	 public static int LAYOUT_2131427400=2131427400;
	 public static int LAYOUT_2131427402=2131427402;
	 public static int LAYOUT_2131427403=2131427403;
	 public static int LAYOUT_2131427404=2131427404;
	 public static int LAYOUT_2131427413=2131427413;
	 public static int LAYOUT_2131427414=2131427414;
	 public static int LAYOUT_2131427415=2131427415;
	 public static int LAYOUT_2131427417=2131427417;
	 public static int LAYOUT_2131427419=2131427419;
	 public static int LAYOUT_2131427422=2131427422;
	 public static int LAYOUT_2131427423=2131427423;
	 public static int LAYOUT_2131427428=2131427428;
	 public static int LAYOUT_2131427429=2131427429;
	
}
