/*
 * Exposes named int values for color entries as static fields of an abstract class, read as
 * ColorIds.COLOR_n without instantiation. Each value equals the number after COLOR_ in the field's
 * name, and the values range from 2131099745 to 2131100420. No value here appears in any sibling
 * class. The fields lack final, so callers read whatever is stored at run time, and the fields
 * cannot serve as compile-time constants such as switch labels.
 */
package app.res;

public abstract class ColorIds
{
	 /**
	  * These lines run in ascending value order up to the entry for 2131100288; after that, a
	  * lower run starting at 2131099745 is interleaved with the continuing upper run.
	  */
	 public static int COLOR_2131100098=2131100098;
	 public static int COLOR_2131100202=2131100202;
	 public static int COLOR_2131100203=2131100203;
	 public static int COLOR_2131100204=2131100204;
	 public static int COLOR_2131100210=2131100210;
	 public static int COLOR_2131100218=2131100218;
	 public static int COLOR_2131100219=2131100219;
	 public static int COLOR_2131100220=2131100220;
	 public static int COLOR_2131100221=2131100221;
	 public static int COLOR_2131100222=2131100222;
	 public static int COLOR_2131100223=2131100223;
	 public static int COLOR_2131100224=2131100224;
	 public static int COLOR_2131100225=2131100225;
	 public static int COLOR_2131100226=2131100226;
	 public static int COLOR_2131100227=2131100227;
	 public static int COLOR_2131100231=2131100231;
	 public static int COLOR_2131100232=2131100232;
	 public static int COLOR_2131100238=2131100238;
	 public static int COLOR_2131100239=2131100239;
	 public static int COLOR_2131100241=2131100241;
	 public static int COLOR_2131100279=2131100279;
	 public static int COLOR_2131100280=2131100280;
	 public static int COLOR_2131100282=2131100282;
	 public static int COLOR_2131100286=2131100286;
	 public static int COLOR_2131100287=2131100287;
	 public static int COLOR_2131100288=2131100288;
	 /**
	  * From this line the two runs alternate, so a value is found by its name, not its position.
	  * No declaration's initializer refers to another field, so reordering them changes nothing.
	  */
	 public static int COLOR_2131099745=2131099745;
	 public static int COLOR_2131100300=2131100300;
	 public static int COLOR_2131099746=2131099746;
	 public static int COLOR_2131100301=2131100301;
	 public static int COLOR_2131099747=2131099747;
	 public static int COLOR_2131100302=2131100302;
	 public static int COLOR_2131099752=2131099752;
	 public static int COLOR_2131100303=2131100303;
	 public static int COLOR_2131099753=2131099753;
	 public static int COLOR_2131100304=2131100304;
	 public static int COLOR_2131099755=2131099755;
	 public static int COLOR_2131100326=2131100326;
	 public static int COLOR_2131099756=2131099756;
	 public static int COLOR_2131100328=2131100328;
	 public static int COLOR_2131099757=2131099757;
	 public static int COLOR_2131100357=2131100357;
	 public static int COLOR_2131099760=2131099760;
	 public static int COLOR_2131100358=2131100358;
	 public static int COLOR_2131099770=2131099770;
	 public static int COLOR_2131100359=2131100359;
	 public static int COLOR_2131099785=2131099785;
	 public static int COLOR_2131100391=2131100391;
	 public static int COLOR_2131099786=2131099786;
	 public static int COLOR_2131100404=2131100404;
	 public static int COLOR_2131099792=2131099792;
	 public static int COLOR_2131100417=2131100417;
	 public static int COLOR_2131099823=2131099823;
	 public static int COLOR_2131100418=2131100418;
	 public static int COLOR_2131099824=2131099824;
	 public static int COLOR_2131100419=2131100419;
	 public static int COLOR_2131099827=2131099827;
	 public static int COLOR_2131100420=2131100420;
	 /**
	  * The upper run ends with 2131100420 just above; the remaining lines finish the lower run,
	  * which tops out at 2131099984.
	  */
	 public static int COLOR_2131099828=2131099828;
	 public static int COLOR_2131099829=2131099829;
	 public static int COLOR_2131099832=2131099832;
	 public static int COLOR_2131099836=2131099836;
	 public static int COLOR_2131099838=2131099838;
	 public static int COLOR_2131099888=2131099888;
	 public static int COLOR_2131099890=2131099890;
	 public static int COLOR_2131099892=2131099892;
	 public static int COLOR_2131099893=2131099893;
	 public static int COLOR_2131099984=2131099984;
	
}
