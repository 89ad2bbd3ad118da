package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Box;

/**
 * Adds components to a container laid out by a GridBagLayout. The insets are given as top, left,
 * bottom, right.
 */
public class GridBagUtil {

	public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left,
			int bottom, int right) {
		add(c, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.NONE, 0.0, 0.0,
				GridBagConstraints.WEST);
	}

	public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left,
			int bottom, int right, int fill, double weightx, double weighty) {
		add(c, comp, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.WEST);
	}

	public static void add(Container c, Component comp, int x, int y, int w, int h, int top, int left,
			int bottom, int right, int fill, double weightx, double weighty, int anchor) {
		GridBagConstraints gbc = new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill,
				new Insets(top, left, bottom, right), 0, 0);
		c.add(comp, gbc);
	}

	/** Adds glue below and right of everything, which pushes the other cells to the top left. */
	public static void addGlue(Container c) {
		add(c, Box.createGlue(), 1000, 1000, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
	}

	/** Adds glue right of everything, which pushes the other cells to the left. */
	public static void addHorizontalGlue(Container c) {
		add(c, Box.createHorizontalGlue(), 1000, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
	}
}
