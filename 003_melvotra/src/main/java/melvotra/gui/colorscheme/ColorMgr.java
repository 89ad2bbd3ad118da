package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Holds the colour schemes of an application and which of them is current. getColor looks a key
 * up in the current scheme. Listeners hear when the current scheme or its colours change. The
 * schemes are saved to and loaded from the preferences as
 * "ColorScheme.current" = name and "ColorScheme.&lt;name&gt;.&lt;key&gt;" = red,green,blue.
 */
public abstract class ColorMgr {

	private static final String PREFIX = "ColorScheme.";
	private static final String CURRENT = PREFIX + "current";

	private final List<ColorScheme> d_schemes = new ArrayList<ColorScheme>();
	private final List<ColorChangedListener> d_listeners = new ArrayList<ColorChangedListener>();
	private ColorScheme d_current;

	public void addScheme(ColorScheme scheme) {
		d_schemes.add(scheme);
	}

	public void removeScheme(String name) {
		ColorScheme s = getScheme(name);
		d_schemes.remove(s);
	}

	public ColorScheme getScheme(String name) {
		for (ColorScheme s : d_schemes) {
			if (s.getName().equals(name))
				return s;
		}
		return null;
	}

	public List<ColorScheme> getSchemes() {
		return new ArrayList<ColorScheme>(d_schemes);
	}

	public ColorScheme getCurrentColorScheme() {
		return d_current;
	}

	public void setCurrentColorScheme(ColorScheme scheme) {
		d_current = scheme;
		fireColorChanged();
	}

	/** The colour of key in the current scheme (null if it has none). */
	public Color getColor(String key) {
		return d_current == null ? null : d_current.getColor(key);
	}

	/** Sets a colour of the current scheme and tells the listeners. */
	public void setColor(String key, Color c) {
		d_current.setColor(key, c);
		fireColorChanged();
	}

	public void addColorChangedListener(ColorChangedListener l) {
		d_listeners.add(l);
	}

	public void removeColorChangedListener(ColorChangedListener l) {
		d_listeners.remove(l);
	}

	public List<ColorChangedListener> getListeners() {
		return d_listeners;
	}

	public void fireColorChanged() {
		ColorChangedEvent e = new ColorChangedEvent(this);
		for (ColorChangedListener l : new ArrayList<ColorChangedListener>(d_listeners))
			l.colorChanged(e);
	}

	/**
	 * Reads the colours of the schemes (a scheme that is not there yet is added) and makes the
	 * stored current scheme current.
	 */
	public void load(Properties props) {
		for (String prop : props.stringPropertyNames()) {
			if (!prop.startsWith(PREFIX) || prop.equals(CURRENT))
				continue;
			String rest = prop.substring(PREFIX.length());
			int dot = rest.indexOf('.');
			if (dot <= 0)
				continue;
			Color c = parseColor(props.getProperty(prop));
			if (c == null)
				continue;
			String name = rest.substring(0, dot);
			ColorScheme s = getScheme(name);
			if (s == null) {
				s = new ColorScheme(name);
				addScheme(s);
			}
			s.setColor(rest.substring(dot + 1), c);
		}
		ColorScheme current = getScheme(props.getProperty(CURRENT, ""));
		if (current != null)
			setCurrentColorScheme(current);
	}

	/** Writes the name of the current scheme and the colours of every scheme held. */
	public void store(Properties props) {
		if (d_current != null)
			props.setProperty(CURRENT, d_current.getName());
		for (ColorScheme s : d_schemes) {
			for (String key : s.getKeys()) {
				Color c = s.getColor(key);
				props.setProperty(PREFIX + s.getName() + "." + key, c.getRed() + "," + c.getGreen() + "," + c.getBlue());
			}
		}
	}

	private static Color parseColor(String s) {
		String[] rgb = s.split(",");
		if (rgb.length != 3)
			return null;
		try {
			return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()),
					Integer.parseInt(rgb[2].trim()));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
