package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.SnapshotDialog;

/**
 * Writes an image of the model view to a file.
 */
public class Screenshot extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new Screenshot(), Intl.__("Snapshot..."), null, false, false);

	public void run(MerlinApp app, MerlinData data)
	{
		new SnapshotDialog(app.getActiveFrame(), app, app.getModelView()).doModal();
	}
}
