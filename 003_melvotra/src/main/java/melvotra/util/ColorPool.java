package melvotra.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares equal colours: one instance per colour value.
 */
public class ColorPool {
	private static final Map<Color, Color> s_pool = new HashMap<Color, Color>();

	public static synchronized Color get(Color color) {
		Color existing = s_pool.get(color);
		if (existing != null)
			return existing;
		s_pool.put(color, color);
		return color;
	}
}
