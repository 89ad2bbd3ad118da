package melvotra.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Components that are shown, hidden, enabled and disabled together.
 */
public class ComponentGroup {

	private final List<Component> d_comps = new ArrayList<Component>();

	public ComponentGroup() {
	}

	public ComponentGroup(Component[] comps) {
		d_comps.addAll(Arrays.asList(comps));
	}

	public void add(Component c) {
		d_comps.add(c);
	}

	Component[] getComponents() {
		return d_comps.toArray(new Component[d_comps.size()]);
	}

	public void setEnabled(boolean enabled) {
		for (Component c : d_comps)
			c.setEnabled(enabled);
	}

	public void setVisible(boolean visible) {
		for (Component c : d_comps)
			c.setVisible(visible);
	}
}
