package melvotra.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of mutually exclusive actions: at most one of them is selected.
 */
public class ActionGroup {

	private final List<MutuallyExclusiveAction> d_actions = new ArrayList<MutuallyExclusiveAction>();

	public ActionGroup() {
	}

	public void add(MutuallyExclusiveAction action) {
		d_actions.add(action);
		action.setGroup(this);
		if (action.isSelected())
			selected(action);
	}

	void selected(MutuallyExclusiveAction action) {
		for (MutuallyExclusiveAction a : d_actions) {
			if (a != action && a.isSelected())
				a.setSelected(false);
		}
	}
}
