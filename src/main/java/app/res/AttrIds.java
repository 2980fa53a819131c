/*
 * Keeps a table of named int values as static fields of an abstract class, so callers read them as
 * AttrIds.ATTR_n without creating an object. Each field's value equals the number in its own name.
 * None of the fields is final, so their values are set when the class initializes rather than
 * being copied into callers at compile time. For the same reason, a switch case label cannot use
 * them.
 */
package app.res;

public abstract class AttrIds
{
	 /**
	  * Every value in this class lies between 2130903098 and 2130904253. That is below the lowest
	  * value in any sibling class here, so an int in this span can match only an ATTR field.
	  */
	 public static int ATTR_2130903661=2130903661;
	 public static int ATTR_2130903662=2130903662;
	 public static int ATTR_2130903676=2130903676;
	 public static int ATTR_2130903813=2130903813;
	 public static int ATTR_2130903814=2130903814;
	 public static int ATTR_2130903827=2130903827;
	 public static int ATTR_2130903835=2130903835;
	 public static int ATTR_2130903849=2130903849;
	 public static int ATTR_2130903884=2130903884;
	 public static int ATTR_2130903888=2130903888;
	 public static int ATTR_2130903890=2130903890;
	 public static int ATTR_2130903892=2130903892;
	 public static int ATTR_2130903893=2130903893;
	 public static int ATTR_2130903894=2130903894;
	 public static int ATTR_2130903899=2130903899;
	 public static int ATTR_2130903900=2130903900;
	 public static int ATTR_2130903902=2130903902;
	 public static int ATTR_2130903903=2130903903;
	 public static int ATTR_2130903905=2130903905;
	 public static int ATTR_2130903906=2130903906;
	 public static int ATTR_2130903925=2130903925;
	 public static int ATTR_2130903988=2130903988;
	 public static int ATTR_2130904069=2130904069;
	 public static int ATTR_2130904088=2130904088;
	 public static int ATTR_2130904089=2130904089;
	 public static int ATTR_2130904091=2130904091;
	 /**
	  * From here on the declarations alternate between two runs of values, so source order is not
	  * numeric order. When adding a field, keep its suffix and its value identical; its position
	  * does not matter, since no initializer refers to another field.
	  */
	 public static int ATTR_2130903098=2130903098;
	 public static int ATTR_2130904092=2130904092;
	 public static int ATTR_2130903105=2130903105;
	 public static int ATTR_2130904093=2130904093;
	 public static int ATTR_2130903136=2130903136;
	 public static int ATTR_2130904094=2130904094;
	 public static int ATTR_2130903168=2130903168;
	 public static int ATTR_2130904179=2130904179;
	 public static int ATTR_2130903169=2130903169;
	 public static int ATTR_2130904203=2130904203;
	 public static int ATTR_2130903171=2130903171;
	 public static int ATTR_2130904206=2130904206;
	 public static int ATTR_2130903222=2130903222;
	 public static int ATTR_2130904253=2130904253;
	 public static int ATTR_2130903252=2130903252;
	 public static int ATTR_2130903286=2130903286;
	 public static int ATTR_2130903287=2130903287;
	 public static int ATTR_2130903289=2130903289;
	 public static int ATTR_2130903294=2130903294;
	 public static int ATTR_2130903302=2130903302;
	 public static int ATTR_2130903305=2130903305;
	 public static int ATTR_2130903307=2130903307;
	 public static int ATTR_2130903314=2130903314;
	 public static int ATTR_2130903321=2130903321;
	 public static int ATTR_2130903323=2130903323;
	 public static int ATTR_2130903324=2130903324;
	 public static int ATTR_2130903328=2130903328;
	 public static int ATTR_2130903330=2130903330;
	 public static int ATTR_2130903489=2130903489;
	 public static int ATTR_2130903491=2130903491;
	 public static int ATTR_2130903492=2130903492;
	 public static int ATTR_2130903493=2130903493;
	 public static int ATTR_2130903495=2130903495;
	
}
