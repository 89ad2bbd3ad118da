package merlin.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;

/**
 * Base for operations: an enabled flag with change events, progress counters and a cancel flag.
 * Progress defaults to 100 of 100.
 */
public abstract class AMerlinOp implements MerlinOp, INamedTrackable
{
    private boolean d_enabled;
    private Set<PropertyChangeListener> d_listeners;
    private int d_totalProg = 100; // == 100% by default
    private int d_currProg = 100; // == 100% by default
    private boolean d_indeterminate = false;
    /**
     * volatile because one thread sets it while another polls checkCancelled.
     */
    private volatile boolean d_cancelled = false;

    public AMerlinOp()
    {
        d_enabled = true;
        d_listeners = new LinkedIdentityHashSet<PropertyChangeListener>();
    }

    public String getMessage() { return ""; }
    public String getNote() { return ""; }

    /**
        This method should be called by the GUI if the user tries to cancel
        the operation.
    */
    public void setCancelled(boolean c)
    {
        d_cancelled = c;
        if (d_cancelled)
        {
            // Cancelling also clears the indeterminate flag. Clearing the cancel does not set it
            // again.
            endIndeterminateProgress();
        }
    }

    /**
        Calls to this method should be inserted at points where an
        operation should stop if the user requests that it be cancelled.
    */
    public void checkCancelled() throws CancelledException
    {
        if (d_cancelled)
        {
            throw new CancelledException();
        }
    }

    public int getCurrent()
    {
        return d_currProg;
    }

    public int getTotal()
    {
        return d_totalProg;
    }

    protected void setCurrent(int cur)
    {
        d_currProg = cur;
    }

    protected void setTotal(int tot)
    {
        d_totalProg = tot;
    }

    public boolean isIndeterminate()
    {
        return d_indeterminate;
    }

    protected void setIndeterminate(boolean ind)
    {
        d_indeterminate = ind;
    }

    /**
        Indicate that the operation has begun an indeterminate-progress
        phase.  Indeterminate-progress is for operations where the total
        amount of work to be done is not known.
    */
    protected void beginIndeterminateProgress()
    {
        setIndeterminate(true);
    }

    /**
        Indicate that the operation has ended an indeterminate-progress
        phase.
    */
    protected void endIndeterminateProgress()
    {
        setIndeterminate(false);
    }

    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        d_listeners.add(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        d_listeners.remove(l);
    }

    public void setEnabled(boolean enabled)
    {
        // Fires only on a real change, so the old value is always the negation of the new one.
        if (d_enabled == enabled) { return; }
        d_enabled = enabled;
        fireEvt("ENABLED_CHANGED", !d_enabled, d_enabled);
    }

    public boolean isEnabled()
    {
        return d_enabled;
    }

    protected void fireEvt(String name, Object oldVal, Object newVal)
    {
        PropertyChangeEvent evt = new PropertyChangeEvent(this, name, oldVal, newVal);
        // Listeners run synchronously on the caller's thread.
        for (PropertyChangeListener l : d_listeners)
        {
            l.propertyChange(evt);
        }
    }
}
