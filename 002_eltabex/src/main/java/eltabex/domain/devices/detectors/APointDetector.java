/*
 * Shared base for point detectors that each own one logic alarm output pin and an integer set of
 * trip flags. The flags start at 1 and are changed through setTripFlags, which fires a change
 * event. latches asks TripFlags.latch about them, equals compares them, and they are reset to 0
 * when an older saved stream is read back. clone gives the copy its own alarm pin, and
 * getOutputPins exposes that single pin.
 */
package eltabex.domain.devices.detectors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.devices.APointSrcDevc;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.signals.ILatchable;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;
import eltabex.io.EltaBexObjectInputStream;

public abstract class APointDetector extends APointSrcDevc implements IDetector, Serializable, ILatchable {
    static final long serialVersionUID=1L;
    /*************************************************************************
     * Constructors
     *************************************************************************/
    public APointDetector(String name, int measurementUnitType, FreePointLoc loc) {
        super(name, loc);
    }
    
    /*************************************************************************
     * Latchable
     *************************************************************************/
    @Override
    public boolean latches(ILogicOutPin pin) {
        // The answer depends only on this detector's trip flags, so it is the same for every pin
        // passed in.
        return TripFlags.latch(d_tripFlags);
    }

    /** Clears the trip flags for files saved before version 29 */
    private void readObject(ObjectInputStream out) throws IOException, ClassNotFoundException {
        // Default fields must be read first so the version check can override the loaded trip
        // flags. Only a EltaBexObjectInputStream reporting a version below 29 resets them to 0.
        // Any other stream type keeps the stored flags.
        out.defaultReadObject();
        if (out instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)out).getVersion()<29) {
            d_tripFlags = 0;
        }
    }
    
    /*************************************************************************
     * IPyroObject
     *************************************************************************/
    @Override public Object clone() {
        // The alarm pin is cloned with the copy passed in, which the pin takes as its new owner.
        // The copy then reports through its own pin and does not share the original's pin.
        APointDetector clone=(APointDetector)super.clone();
        clone.d_alarmPin = (LogicOutPin)d_alarmPin.clone(clone);
        return clone;
    }

    /*************************************************************************
     * Logic
     *************************************************************************/
    @Override
    public void setTripFlags(int tf) { d_tripFlags = tf; changedEvt(); }

    @Override
    public int getTripFlags() { return d_tripFlags; }

    @Override
    public boolean equals(Object obj) {
        // Equality adds the trip flags to the superclass comparison. The alarm pin takes no part
        // in it.
        if (obj instanceof APointDetector && super.equals(obj) &&
            ((APointDetector)obj).d_tripFlags == d_tripFlags) return true;
        return false;
    }
    
    /**
     * Arrays.asList gives a fixed-size list holding just the alarm pin, so callers that try to add
     * or remove elements get UnsupportedOperationException.
     */
    @Override
    public List<? extends IOutPin> getOutputPins() { return Arrays.asList(new LogicOutPin[] { d_alarmPin }); }
    /*************************************************************************
     * Properties
     *************************************************************************/
    /** Private fields */
    private LogicOutPin d_alarmPin = new LogicOutPin(this, Intl.__("ALARM"));
    /** Trip flags */
    private int d_tripFlags=1;
}
