package eltabex.legacy_2006_2.domain;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/** The named colours of FDS 4 (COLOR=...). */
public class FDSColors {
	private static final Map<String, Color> s_colors = new HashMap<String, Color>();
	static {
		s_colors.put("BLACK", Color.BLACK);
		s_colors.put("WHITE", Color.WHITE);
		s_colors.put("RED", Color.RED);
		s_colors.put("GREEN", Color.GREEN);
		s_colors.put("BLUE", Color.BLUE);
		s_colors.put("YELLOW", Color.YELLOW);
		s_colors.put("CYAN", Color.CYAN);
		s_colors.put("MAGENTA", Color.MAGENTA);
		s_colors.put("GRAY", Color.GRAY);
		s_colors.put("ORANGE", Color.ORANGE);
		s_colors.put("PINK", Color.PINK);
		s_colors.put("PURPLE", new Color(128, 0, 128));
		s_colors.put("BROWN", new Color(165, 42, 42));
		s_colors.put("INVISIBLE", Color.WHITE);
	}

	/** The colour of the name, in any case; null when FDS does not know the name. */
	public static Color getColor(String name) {
		return s_colors.get(name.toUpperCase());
	}
}
