package merlin.actions;

import merlin.MerlinApp;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Base of the visibility ops. Unless always enabled, an op is enabled while something is
 * selected.
 */
public abstract class AVisibilityAction extends AMerlinOp implements IEventObserver
{
	public AVisibilityAction()
	{
		this(false);
	}

	public AVisibilityAction(boolean alwaysEnabled)
	{
		if (!alwaysEnabled)
		{
			SelectionObserver.add(this, Object.class);
			update(null);
		}
	}

	public void update(Events events)
	{
		setEnabled(!MerlinApp.getApp().getData().selection.isEmpty());
	}
}
