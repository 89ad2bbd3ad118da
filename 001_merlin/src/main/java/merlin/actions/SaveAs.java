package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Saves the model to a file the user picks.
 */
public class SaveAs extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new SaveAs(), Intl.__("Save &As...,-,Save Model As"), null, false, false);

	public void run(MerlinApp app, MerlinData data)
	{
		Save.saveToFile(app, data, true);
	}
}
