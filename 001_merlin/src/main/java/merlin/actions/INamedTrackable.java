package merlin.actions;

import melvotra.gui.Trackable;

/**
 * A trackable operation that can be cancelled and describes its progress.
 */
public interface INamedTrackable extends Trackable
{
	public void setCancelled(boolean cancelled);

	public String getMessage();

	public String getNote();

	public boolean isIndeterminate();
}
