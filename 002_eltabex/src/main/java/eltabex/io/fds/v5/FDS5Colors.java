package eltabex.io.fds.v5;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/*!
 * This class maps color names to Color objects, based upon the FDS specification.
 *
 */
public class FDS5Colors
{
	private static final Map<String, Color> s_nameColorMap = new HashMap<String, Color>();
	private static final Map<Color, String> s_colorNameMap = new HashMap<Color, String>();
	
	public static final String INVISIBLE = "INVISIBLE";
	
	/** Static initialization */
	static
	{
		// Runs once, at class load. If the resource is missing or unreadable, the maps stay empty
		// or partly filled, and lookups for the missing names return null.
		readColors();
	}
	
	/**
	 * Finds the Color associated with the given name. If no Color matches
	 * the name, null is returned.
	 */
	public static Color getColor(final String name)
	{
		return s_nameColorMap.get(name);
	}
	
	/**
	 * Finds the name associated with the given Color. If no name has been
	 * assigned to the color, null is returned
	 */
	public static String getName(final Color c)
	{
		return s_colorNameMap.get(c);
	}
	
	private static void readColors()
	{
		try
		{
			final InputStream inStream = FDS5Colors.class.getResourceAsStream("fdscolors.csv");
			
			if (inStream == null)
			{
				System.err.println("fdscolors.csv resource could not be found.");
				return;
			}
			
			final BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
			
			// readColor returns false only at end of stream. A malformed number throws out of this
			// loop, so colours read before that line are kept and all later lines are skipped.
			while (readColor(reader))
			{
				
			}

			reader.close();
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static boolean readColor(final BufferedReader reader) throws Exception
	{
		final String text = reader.readLine();
		
		if (text == null)
			return false;
		
		final String[] tokens = text.split("\\,");
		
		// Lines with fewer than four comma-separated fields, such as blank lines, are skipped
		// without ending the read.
		if ((tokens == null) || (tokens.length < 4))
			return true;
		
		final String name = tokens[0];
		final int r = Integer.parseInt(tokens[1]);
		final int g = Integer.parseInt(tokens[2]);
		final int b = Integer.parseInt(tokens[3]);
		// The alpha field is optional. A line "name,255,0,0" gives opaque red with alpha 255.
		int a = 255;
		
		if (tokens.length > 4)
			a = Integer.parseInt(tokens[4]);
		
		add(name, r, g, b, a);
		return true;
	}
	
	private static void add(final String name, final int r, final int g, final int b, final int a)
	{
		final Color c = new Color(r, g, b, a);

		// A repeated name or colour overwrites the earlier entry, so the reverse map keeps the
		// last name read for a colour.
		s_nameColorMap.put(name, c);
		s_colorNameMap.put(c, name);
	}
}
