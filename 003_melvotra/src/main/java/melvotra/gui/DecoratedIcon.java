package melvotra.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with a small decoration drawn over one of its corners (0 top left, 1 top right,
 * 2 bottom left, 3 bottom right).
 */
public class DecoratedIcon implements Icon {

	private Icon d_base;
	private final Icon d_decoration;
	private final int d_corner;

	/** A decoration whose base icon is set later (setBaseIcon). */
	public DecoratedIcon(Icon decoration, int corner) {
		this(null, decoration, corner);
	}

	public DecoratedIcon(Icon base, Icon decoration, int corner) {
		d_base = base;
		d_decoration = decoration;
		d_corner = corner;
	}

	public Icon getBase() {
		return d_base;
	}

	/** Sets the base icon and returns this icon. */
	public DecoratedIcon setBaseIcon(Icon base) {
		d_base = base;
		return this;
	}

	public int getIconWidth() {
		return Math.max(d_base == null ? 0 : d_base.getIconWidth(), d_decoration.getIconWidth());
	}

	public int getIconHeight() {
		return Math.max(d_base == null ? 0 : d_base.getIconHeight(), d_decoration.getIconHeight());
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (d_base != null)
			d_base.paintIcon(c, g, x, y);
		int dx = (d_corner & 1) != 0 ? getIconWidth() - d_decoration.getIconWidth() : 0;
		int dy = (d_corner & 2) != 0 ? getIconHeight() - d_decoration.getIconHeight() : 0;
		d_decoration.paintIcon(c, g, x + dx, y + dy);
	}
}
