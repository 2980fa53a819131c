/*
 * Lists twenty-five named int values as static fields of an abstract class, read as
 * StyleIds.STYLE_n without creating an instance. The values ascend from 2131886457 to 2131887248,
 * and each equals the number in its field's name. The fields are not final, so they are not
 * compile-time constants and cannot be used as switch labels.
 */
package app.res;

public abstract class StyleIds
{
	 public static int STYLE_2131886457=2131886457;
	 public static int STYLE_2131886505=2131886505;
	 public static int STYLE_2131886606=2131886606;
	 public static int STYLE_2131886657=2131886657;
	 public static int STYLE_2131886672=2131886672;
	 public static int STYLE_2131886680=2131886680;
	 public static int STYLE_2131886694=2131886694;
	 public static int STYLE_2131886874=2131886874;
	 public static int STYLE_2131886945=2131886945;
	 public static int STYLE_2131886946=2131886946;
	 public static int STYLE_2131886947=2131886947;
	 public static int STYLE_2131886954=2131886954;
	 public static int STYLE_2131886955=2131886955;
	 public static int STYLE_2131887097=2131887097;
	 public static int STYLE_2131887139=2131887139;
	 public static int STYLE_2131887140=2131887140;
	 public static int STYLE_2131887148=2131887148;
	 public static int STYLE_2131887162=2131887162;
	 public static int STYLE_2131887172=2131887172;
	 public static int STYLE_2131887173=2131887173;
	 public static int STYLE_2131887176=2131887176;
	 public static int STYLE_2131887180=2131887180;
	 public static int STYLE_2131887181=2131887181;
	 public static int STYLE_2131887240=2131887240;
	 public static int STYLE_2131887248=2131887248;
	
}
