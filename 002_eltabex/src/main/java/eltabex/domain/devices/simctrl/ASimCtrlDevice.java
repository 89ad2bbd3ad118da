/*
 * Abstract base for simulation-control devices: each owns one logic input pin bound to itself and
 * has no geometry, so the geometry hooks return empty values or do nothing. Cloning, equality and
 * dependency snapshots all go through that pin.
 */
package eltabex.domain.devices.simctrl;

import javax.vecmath.Matrix4d;

import eltabex.domain.IGeomSrc;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.ADevice;
import eltabex.domain.devices.ISinkDevice;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class ASimCtrlDevice extends ADevice implements ISinkDevice, ISimCtrlDevice {

	static final long serialVersionUID = 1L;
    public ASimCtrlDevice(String name) {
        super(name);
    }

    @Override
    public Object clone() {
        try {
            ASimCtrlDevice clone = (ASimCtrlDevice) super.clone();
            // The copy gets its own pin cloned for it, so the original and the copy do not share
            // one pin object.
            clone.d_inPin = (IInPin) d_inPin.clone(clone);
            return clone;
        } catch (Throwable t) {
            // sneakyThrow never returns; the outer throw only tells the compiler that this branch
            // ends.
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof ASimCtrlDevice) && super.equals(obj) && d_inPin.equals(((ASimCtrlDevice) obj).d_inPin)) {
            return true;
        } else {
            return false;
        }
    }

    // devices have no geometry
    protected void imprintGeom(Object from) {
    }

    // devices have no geometry
    protected Task taskSaveGeometry() {
        return EmptyTask.INSTANCE;
    }

    // devices have no geometry
    protected void transform(Matrix4d xform) {
    }

    @Override
    public IInPin getInputPin() {
        return d_inPin;
    }

    @Override
    public boolean takeDepSnapshot(DepSnapshot deps) {
        // Only the input pin is recorded as a dependency of this device.
        return deps.add(this, d_inPin);
    }

    // devices have no geometry
    @Override
    public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps) {
        return IGeomSrc.DisplayGeom.EMPTY;
    }

    // devices have no geometry
    @Override
    public IGeom getGeom() {
        return EmptyGeom.INSTANCE;
    }

    // devices have no geometry
    @Override
    public void setGeom(IGeom geom) {
        // no-op
    }

    // rethrows any exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Created in the field initializer, which runs before the constructor body, so every instance
     * has its pin bound to itself from the start.
     */
    private IInPin d_inPin = new OneLogicInPin(this);
}
