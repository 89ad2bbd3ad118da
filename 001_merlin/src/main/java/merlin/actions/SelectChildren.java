package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Replaces the selected groups by their members.
 */
public class SelectChildren extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SelectChildren(), Intl.__("Select Children"));

	public SelectChildren()
	{
		SelectionObserver.add(this, Composite.class);
		update(null);
	}

	public void run(MerlinApp app, MerlinData data)
	{
		Set<Object> children = new LinkedIdentityHashSet<Object>();
		for (Object c : data.selection.getSelected(Composite.class))
			children.addAll(((Composite<?>) c).getMembers());
		data.selection.set(children);
	}

	public void update(Events events)
	{
		setEnabled(!MerlinApp.getApp().getData().selection.isEmpty(Composite.class));
	}
}
