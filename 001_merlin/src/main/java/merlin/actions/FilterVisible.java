/*
 * Hands every selected object to Visibility.setVisibility, with the agents, floors and scene
 * geometry composites and the flag true, as one undo step while the data's write lock is held.
 */
package merlin.actions;

import java.util.Arrays;
import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

/**
 * Applies the visibility filter to the selection
 */
public class FilterVisible extends AVisibilityAction
{
	public static final UIHook UI_HOOK = new UIHook(new FilterVisible(), Intl.__("Filter"));
	
	public void run(MerlinApp app, MerlinData data)
	{
		Collection<Object> selected = data.selection.getSelected(Object.class);
		filter(app, data, selected);
	}

	/**
	 * Static and takes any collection, so it is not limited to the current selection.
	 */
	public static void filter(MerlinApp app, MerlinData data, Collection<?> selected)
	{
		data.beginWrite();
		try
		{
			Undo.begin(Intl.__("Filter"));
			Visibility.setVisibility(data, selected, Arrays.<Composite>asList(data.agents, data.floors, data.sceneGeom),
				true);
			Undo.end(data);
		}
		finally
		{
			// Runs even if the visibility update throws, so the write lock is always released.
			data.endWrite();
		}
	}
}
