package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * Stops the running worker op and drops the queued ones.
 */
public class CancelWorkers extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new CancelWorkers(), Intl.__("Cancel Workers"), null, false, false);

	public void run(MerlinApp app, MerlinData data)
	{
		data.cancelWorkerOps();
	}
}
