package eltabex.domain.controls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * Custom controller.
 */
public class CustomCtrl
    extends AControl
{
    static final long serialVersionUID = 1L;

    /** Input pin. */
    private IInPin d_inPin;

    /** Output pin. */
    private IOutPin d_outPin;

    /** Initial state of device. */
    private boolean d_initState;

    /** Thresholds of device. */
    private SortedSet<UnitDouble> d_tripValues;

    /**
     * Constructor. Uses initial state of false ("OFF") and no trip values.
     */
    public CustomCtrl() {
        // An ArrayList selects the Collection constructor, which builds a fresh sorted set.
        this(false, new ArrayList<UnitDouble>());
    }

    /**
     * Constructor.
     *
     * @param init          Initial state of the device.
     * @param tripValues    Core thresholds (arbitrarily ordered).
     */
    public CustomCtrl(boolean init, Collection<UnitDouble> tripValues) {
        // Copying into a TreeSet sorts the values and drops any that compare equal to one already
        // present.
        this(init, new TreeSet<UnitDouble>(tripValues));
    }

    /**
     * Constructor.
     *
     * @param init          Initial state of the device.
     * @param tripValues    Core thresholds.
     */
    public CustomCtrl(boolean init, SortedSet<UnitDouble> tripValues) {
        d_initState  = init;
        // The given set is kept, not copied, so later changes the caller makes to it show up here.
        d_tripValues = tripValues;
        d_inPin = new AOneDoubleInPin(this) {
            static final long serialVersionUID = 7930361730409851012L;
            public void updateInputUnit(Unit newUnit) {
                // The owner is taken from the sink, which clone(ISignalSink) sets to the copy;
                // CustomCtrl.this would stay the original in a cloned pin.
                CustomCtrl ctrl = (CustomCtrl) getAttachedSink();
                // A new set is built instead of changing entries in place, because reinterpreted
                // values may sort differently or collide.
                SortedSet<UnitDouble> newTripValues = new TreeSet<UnitDouble>();
                for (UnitDouble oldTrip : ctrl.d_tripValues) {
                    newTripValues.add(oldTrip.reinterpret(newUnit));
                }
                ctrl.d_tripValues = newTripValues;
                ctrl.changedEvt();
            }
            protected void changeInputUnit(Unit unit) {
                CustomCtrl ctrl = (CustomCtrl) getAttachedSink();
                SortedSet<UnitDouble> newTripValues = new TreeSet<UnitDouble>();
                for (UnitDouble oldTrip : ctrl.d_tripValues) {
                    // Numbers are kept and only the unit changes: a trip at 5 stays at 5 in the
                    // new unit.
                    newTripValues.add(new UnitDouble(oldTrip.getValueNoUnit(), unit));
                }
                ctrl.d_tripValues = newTripValues;
                ctrl.changedEvt();
            }
        };
        d_outPin = new LogicOutPin(this);
    }

    // APyroObject

    protected String getDefaultName() { return Intl.__("custom"); }

    // Object

    public boolean isNoop() {
        // No trip values, or no valid input, leaves the controller nothing to do.
        if (d_tripValues.isEmpty() || super.isNoop()) {
            return true;
        } else {
            return false;
        }
    }

    @SneakyThrows
    public Object clone() {
        CustomCtrl clone = (CustomCtrl) super.clone();
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        clone.d_outPin = (IOutPin) d_outPin.clone(clone);
        // The trip set is copied so that adding or removing thresholds on one object does not
        // affect the other.
        clone.d_tripValues = new TreeSet<UnitDouble>(d_tripValues);
        return clone;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CustomCtrl))
            return false;
        CustomCtrl ctrl = (CustomCtrl) obj;
        // Trip sets are compared by content; the output pin is left out, as in hashCode.
        if (super.equals(obj) &&
            d_inPin.equals(ctrl.d_inPin) &&
            d_initState == ctrl.d_initState &&
            d_tripValues.equals(ctrl.d_tripValues)) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return super.hashCode() + 0x334F9DF + d_inPin.hashCode() +
            theUtil.hashCode(d_initState) + d_tripValues.hashCode();
    }

    // IControl

    public IInPin getInputPin() {
        return d_inPin;
    }

    public List< ? extends IOutPin> getOutputPins() {
        return Arrays.asList(new IOutPin[] { d_outPin });
    }

    /**
     * Get the initial state of the controller.
     *
     * @return  Initial state of the controller.
     */
    public boolean getInitialState() {
        return d_initState;
    }

    /**
     * Set the initial state of the controller.
     *
     * @param init  Initial state of the controller.
     */
    public void setInitialState(boolean init) {
        d_initState = init;
        changedEvt();
    }

    /**
     * Get the controller trip points.
     *
     * @return  Immutable SortedSet of trip points in ascending order.
     */
    public SortedSet<UnitDouble> getTripValues() {
        // The view wraps the current set; setTripValues swaps in a new set, so a view taken
        // earlier keeps the old values.
        return Collections.unmodifiableSortedSet(d_tripValues);
    }

    /**
     * Store the controller trip points.
     *
     * @param tripValues  Trip points.
     */
    public void setTripValues(Collection<UnitDouble> tripValues) {
        // Always copies, so the caller's collection is never kept.
        d_tripValues = new TreeSet<UnitDouble>(tripValues);
        changedEvt();
    }
}
