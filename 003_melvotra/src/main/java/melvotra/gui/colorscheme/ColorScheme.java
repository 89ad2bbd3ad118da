package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A named set of colours, each under a key.
 */
public class ColorScheme {

	private final String d_name;
	private final Map<String, Color> d_colors = new LinkedHashMap<String, Color>();

	public ColorScheme(String name) {
		d_name = name;
	}

	public String getName() {
		return d_name;
	}

	public void setColor(String key, Color c) {
		d_colors.put(key, c);
	}

	public Color getColor(String key) {
		return d_colors.get(key);
	}

	public Set<String> getKeys() {
		return d_colors.keySet();
	}

	public String toString() {
		return d_name;
	}
}
