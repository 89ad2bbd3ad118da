package merlin.actions;

import java.beans.PropertyChangeListener;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * An operation of the application, run by a {@link UIHook}.
 */
public interface MerlinOp
{
	public void run(MerlinApp app, MerlinData data);

	public boolean isEnabled();

	public void setEnabled(boolean enabled);

	public void addPropertyChangeListener(PropertyChangeListener l);

	public void removePropertyChangeListener(PropertyChangeListener l);
}
