package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Small helpers for Swing components.
 */
public class Utils {

	/**
	 * A focus order that goes through the given components in turn (wrapping round).
	 */
	public static FocusTraversalPolicy createFocusTraversalPolicy(Component[] comps) {
		final List<Component> order = Arrays.asList(comps);
		return new FocusTraversalPolicy() {
			public Component getComponentAfter(Container root, Component c) {
				return order.get((order.indexOf(c) + 1) % order.size());
			}

			public Component getComponentBefore(Container root, Component c) {
				int i = order.indexOf(c);
				return order.get((i <= 0 ? order.size() : i) - 1);
			}

			public Component getFirstComponent(Container root) {
				return order.get(0);
			}

			public Component getLastComponent(Container root) {
				return order.get(order.size() - 1);
			}

			public Component getDefaultComponent(Container root) {
				return order.get(0);
			}
		};
	}

	/** The window that holds c (null if it is in none). */
	public static Component findParentWindow(Component c) {
		return c instanceof Window ? c : SwingUtilities.getWindowAncestor(c);
	}

	/** Keeps the buttons of a tool bar from taking the focus. */
	public static void noToolBarFocus(JToolBar bar) {
		for (Component c : bar.getComponents())
			c.setFocusable(false);
	}

	/** Enables or disables a panel and everything inside it. */
	public static void setEnabled(Container c, boolean enabled) {
		c.setEnabled(enabled);
		for (Component child : c.getComponents()) {
			if (child instanceof Container)
				setEnabled((Container) child, enabled);
			else
				child.setEnabled(enabled);
		}
	}
}
