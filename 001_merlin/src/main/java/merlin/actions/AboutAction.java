package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.AboutDlg;

public class AboutAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.__("&About..."), null, false, false);

	public void run(MerlinApp app, MerlinData data)
	{
		AboutDlg dlg = new AboutDlg(app.getMainFrame(), app.getLicenseMgr());
		dlg.center();
		dlg.doModal();
	}
}
