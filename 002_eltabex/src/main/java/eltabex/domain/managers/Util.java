package eltabex.domain.managers;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import eltabex.domain.INamed;

/** Utility class for domain managers. */
public class Util {
	/** Format used when appending a number to a name */
	private static final NumberFormat FMT = new DecimalFormat("###00");
	
	
	/** Returns a unique name using the given base name */
	public static <T extends INamed> String getUniqueName(
			IUniquePyroManager<T> manager, String baseName) {
		return getUniqueName(manager, baseName, false);
	}
	
	/** Returns a unique name using the given base name */
	public static <T extends INamed> String getUniqueName(
			IUniquePyroManager<T> manager, String baseName, boolean appendOne)
	{
		// if we can just return the name given, do so
		if (!appendOne  &&  (manager==null  ||  manager.get(baseName)==null))  return baseName;
		
		// start at 2 unless a 1 is to be appended
		int number = appendOne ? 1 : 2;
		// The pattern pads to two digits: base "Vent" gives "Vent02", then "Vent03", and 100 gives
		// "Vent100". With a null manager and appendOne set, the result is base plus "01".
		String name = baseName + FMT.format(number++);
		
		// append an increasing number as needed
		while (manager != null  &&  manager.get(name) != null)  name = baseName + FMT.format(number++);
		
		return name;
	}
}
