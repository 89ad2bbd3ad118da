package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Shows the selected components.
 */
public class Show extends AVisibilityAction
{
	public static final UIHook UI_HOOK = new UIHook(new Show(), Intl.__("Show"));

	public void run(MerlinApp app, MerlinData data)
	{
		data.beginWrite();
		try
		{
			Undo.begin(Intl.__("Show"));
			Visibility.setVisibility(data, data.selection.getSelected(Object.class), Collections.EMPTY_SET, true);
			Undo.end(data);
		}
		finally
		{
			data.endWrite();
		}
	}
}
