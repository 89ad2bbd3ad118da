package melvotra.gui;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Ties the enabled state of components to a toggle button: they are enabled while it is selected.
 */
public class LinkStatus {

	public static void link(AbstractButton b, Component... comps) {
		link(b, comps, false);
	}

	public static void link(AbstractButton b, ComponentGroup group) {
		link(b, group.getComponents(), false);
	}

	/**
	 * As link, but the components are enabled only while the button is also enabled itself, so
	 * links can be chained (a button that is linked to another can have links of its own).
	 */
	public static void link2(AbstractButton b, Component... comps) {
		link(b, comps, true);
	}

	private static void link(final AbstractButton b, final Component[] comps, final boolean followEnabled) {
		final Runnable update = new Runnable() {
			public void run() {
				boolean on = b.isSelected() && (!followEnabled || b.isEnabled());
				for (Component c : comps)
					c.setEnabled(on);
			}
		};
		// a change listener also hears a guiMultiStateCheckBox's setState, which fires no item event
		b.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				update.run();
			}
		});
		if (followEnabled) {
			b.addPropertyChangeListener("enabled", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					update.run();
				}
			});
		}
		update.run();
	}
}
