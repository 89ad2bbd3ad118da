package eltabex.domain.controls;

import java.io.Serializable;

import eltabex.domain.APyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.tasks.ASetNameTask;

import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Abstract control device.
 */
public abstract class AControl
    extends APyroObject
    implements IControl, Serializable
{
    static final long serialVersionUID = 1L;

    /** User defined control device name. */
    private String d_name = null;

    /**
     * Constructor. Takes on a default name.
     */
    public AControl() { }

    /**
     * Constructor. Takes on provided name.
     *
     * @param name       User defined control device name.
     */
    public AControl(String name) {
        // A null name is allowed and means the default name is used.
        d_name = name;
    }

    /**
     * Get the default name for the device. Users can provide a custom
     * control device name if desired (cf. <code>getName()</code>).
     *
     * @return  Internationalized default name.
     */
    protected abstract String getDefaultName();

    /**
     * Get the name for the control device.
     *
     * @return  Name for the control device (both user defined and default
     *          names).
     */
    public String getName() {
        // The default name is never stored; it is looked up on each call, so it always follows the
        // subclass.
        return (d_name == null) ?
            getDefaultName() : d_name;
    }

    /**
     * Set a user defined name for this control device. Pass in
     * <code>null</code> to use the default name. It is up to the caller
     * to ensure that the names are unique.
     *
     * @param userName  User defined control device name, or
     *                  <code>null</code> to use the default name.
     */
    public void setName(String userName) {
        // Listeners are told only when the stored name really changes.
        if (!theUtil.equal(d_name, userName)) {
            d_name = userName;
            changedEvt();
        }
    }

    /**
     * Create a task to set the name of the object.
     *
     * @param name  Name for this object. If <code>name</code> is
     *              <code>null</code>, the default name is used.
     *
     * @return  A task that can be used to undo the name set.
     */
    public Task taskSetName(String name) {
        // The task goes through this object's getName and setName, so a subclass override of
        // either is the one used.
        return new ASetNameTask(name) {
            protected String getName() { return AControl.this.getName(); }
            protected void setName(String name) { AControl.this.setName(name); }
        };
    }

    //
    // Object
    //

    public boolean equals(Object obj) {
        // Only the stored user name is compared, not the default name. Subclasses add their own
        // fields and class checks.
        if (obj instanceof AControl && theUtil.equal(d_name, ((AControl) obj).d_name))
            return true;
        else
            return false;
    }

    public int hashCode() {
        // Uses only the stored name, matching equals.
        return 0x999384F ^ theUtil.hashCode(d_name);
    }

    //
    // IDirectDependent
    //

    public boolean takeDepSnapshot(DepSnapshot deps) {
        return deps.add(this, getInputPin());
    }

    public boolean isNoop() {
        // A control with no valid input is treated as doing nothing.
        if (Util.countNumValidInputs(getInputPin()) == 0)
            return true;
        else
            return false;
    }
}
