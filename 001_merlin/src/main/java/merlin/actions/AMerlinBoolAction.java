package merlin.actions;

import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import melvotra.gui.BooleanAction;

/**
 * An on/off action whose state changes run {@link #work} as a worker or event op.
 */
public abstract class AMerlinBoolAction extends BooleanAction
{
	private final boolean d_workerOp;

	public AMerlinBoolAction(boolean workerOp, String name, boolean selected)
	{
		super(name, selected);
		d_workerOp = workerOp;
	}

	public AMerlinBoolAction(boolean workerOp, String name, boolean selected, Icon icon)
	{
		super(name, selected, icon);
		d_workerOp = workerOp;
	}

	protected abstract void work(MerlinData data, boolean selected);

	@Override
	protected void stateChanged()
	{
		final boolean selected = isSelected();
		final MerlinData data = MerlinApp.getApp().getData();
		Runnable r = new Runnable()
		{
			public void run()
			{
				work(data, selected);
			}
		};
		if (d_workerOp)
			data.pushWorkerOp(r);
		else
			data.pushEventOp(true, r);
	}
}
