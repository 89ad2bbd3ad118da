package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class Exit extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new Exit(), Intl.__("E&xit,-,Exit the program"), null, false, false);

	public void run(MerlinApp app, MerlinData data)
	{
		app.quit();
	}
}
