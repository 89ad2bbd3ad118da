package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;

/**
 * Shows the licensing and activation dialog.
 */
public class License extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new License(), Intl.__("&License..."), null, false, false);

	public void run(MerlinApp app, MerlinData data)
	{
		new ActivationDlg(app.getMainFrame(), app.getLicenseMgr()).doModal();
	}
}
