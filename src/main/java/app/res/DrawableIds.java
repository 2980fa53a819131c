/*
 * Provides named int values for drawable entries as static fields of an abstract class, accessed
 * as DrawableIds.DRAWABLE_n. Each field's value matches the number at the end of its name. None of
 * the fields is final, so the values are loaded during class initialization instead of being
 * copied into callers at compile time.
 */
package app.res;

public abstract class DrawableIds
{
	 /**
	  * This first run climbs from 2131231033 to 2131231252. The second run, which starts after it,
	  * restarts at the smaller value 2131230841.
	  */
	 public static int DRAWABLE_2131231033=2131231033;
	 public static int DRAWABLE_2131231034=2131231034;
	 public static int DRAWABLE_2131231035=2131231035;
	 public static int DRAWABLE_2131231038=2131231038;
	 public static int DRAWABLE_2131231045=2131231045;
	 public static int DRAWABLE_2131231047=2131231047;
	 public static int DRAWABLE_2131231051=2131231051;
	 public static int DRAWABLE_2131231054=2131231054;
	 public static int DRAWABLE_2131231055=2131231055;
	 public static int DRAWABLE_2131231056=2131231056;
	 public static int DRAWABLE_2131231057=2131231057;
	 public static int DRAWABLE_2131231058=2131231058;
	 public static int DRAWABLE_2131231059=2131231059;
	 public static int DRAWABLE_2131231162=2131231162;
	 public static int DRAWABLE_2131231170=2131231170;
	 public static int DRAWABLE_2131231171=2131231171;
	 public static int DRAWABLE_2131231222=2131231222;
	 public static int DRAWABLE_2131231223=2131231223;
	 public static int DRAWABLE_2131231225=2131231225;
	 public static int DRAWABLE_2131231226=2131231226;
	 public static int DRAWABLE_2131231227=2131231227;
	 public static int DRAWABLE_2131231228=2131231228;
	 public static int DRAWABLE_2131231229=2131231229;
	 public static int DRAWABLE_2131231230=2131231230;
	 public static int DRAWABLE_2131231238=2131231238;
	 public static int DRAWABLE_2131231252=2131231252;
	 /**
	  * Values from here ascend again, from 2131230841 up to 2131231032, one below the first field
	  * of the class. The two runs together span 2131230841 to 2131231252 with no value repeated,
	  * so each int maps to at most one field.
	  */
	 public static int DRAWABLE_2131230841=2131230841;
	 public static int DRAWABLE_2131230851=2131230851;
	 public static int DRAWABLE_2131230853=2131230853;
	 public static int DRAWABLE_2131230862=2131230862;
	 public static int DRAWABLE_2131230868=2131230868;
	 public static int DRAWABLE_2131230884=2131230884;
	 public static int DRAWABLE_2131230886=2131230886;
	 public static int DRAWABLE_2131230887=2131230887;
	 public static int DRAWABLE_2131230942=2131230942;
	 public static int DRAWABLE_2131230972=2131230972;
	 public static int DRAWABLE_2131230999=2131230999;
	 public static int DRAWABLE_2131231000=2131231000;
	 public static int DRAWABLE_2131231001=2131231001;
	 public static int DRAWABLE_2131231004=2131231004;
	 public static int DRAWABLE_2131231006=2131231006;
	 public static int DRAWABLE_2131231007=2131231007;
	 public static int DRAWABLE_2131231009=2131231009;
	 public static int DRAWABLE_2131231016=2131231016;
	 public static int DRAWABLE_2131231023=2131231023;
	 public static int DRAWABLE_2131231025=2131231025;
	 public static int DRAWABLE_2131231026=2131231026;
	 public static int DRAWABLE_2131231027=2131231027;
	 public static int DRAWABLE_2131231028=2131231028;
	 public static int DRAWABLE_2131231030=2131231030;
	 public static int DRAWABLE_2131231031=2131231031;
	 public static int DRAWABLE_2131231032=2131231032;
	
}
