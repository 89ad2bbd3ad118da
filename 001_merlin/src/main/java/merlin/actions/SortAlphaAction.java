/*
 * Menu action that sorts the children of every selected Composite by name, enabled only while at
 * least one Composite is selected.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

public class SortAlphaAction extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new SortAlphaAction(),
													Intl.__("&Sort Alphabetically"));
	{
		// Registers this action for Composite selection events, and calling update with null sets
		// the enabled state before any event arrives.
		SelectionObserver.add(this, Composite.class);
		update(null);
	}

	public void run(MerlinApp app, MerlinData data)
	{
		final MerlinSelectionModel selection = data.selection;
		assert !selection.isEmpty();
		Set<Composite> toSort = selection.getSelected(Composite.class);
		// endWrite sits in finally so the write section closes even if a sort throws.
		data.beginWrite();
		try
		{
			for (Composite comp : toSort)
				comp.sortByName();
		}
		finally
		{
			data.endWrite();
		}
	}

	public void update(Events events)
	{
		MerlinData data = MerlinApp.getApp().getData();
		setEnabled(!data.selection.isEmpty(Composite.class));
	}
}
