package melvotra.gui;

/**
 * A BooleanAction of an ActionGroup: selecting it deselects the other actions of the group.
 */
public abstract class MutuallyExclusiveAction extends BooleanAction {

	private ActionGroup d_group;

	public MutuallyExclusiveAction(String name, boolean selected) {
		super(name, selected);
	}

	void setGroup(ActionGroup group) {
		d_group = group;
	}

	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected && d_group != null)
			d_group.selected(this);
	}
}
