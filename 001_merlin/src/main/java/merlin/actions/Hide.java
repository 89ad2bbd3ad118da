package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Hides the selected components.
 */
public class Hide extends AVisibilityAction
{
	public static final UIHook UI_HOOK = new UIHook(new Hide(), Intl.__("Hide"));

	public void run(MerlinApp app, MerlinData data)
	{
		data.beginWrite();
		try
		{
			Undo.begin(Intl.__("Hide"));
			Visibility.setVisibility(data, Collections.EMPTY_SET, data.selection.getSelected(Object.class), false);
			Undo.end(data);
		}
		finally
		{
			data.endWrite();
		}
	}
}
