package eltabex.domain.controls;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.signals.AOneDoubleInPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.LogicOutPin;

import melvotra.units.UnitDouble;

/**
 * Deadband controller.
 */
public class DeadbandCtrl
    extends AControl
{
    static final long serialVersionUID = 1L;

    /** Trip-on-lower-than flag. */
    public static final int TRIP_LOWER = 0;

    /** Trip-on-higher-than flag. */
    public static final int TRIP_UPPER = 1;

    /** Input pin. */
    private IInPin d_inPin;

    /** Output pin. */
    private IOutPin d_outPin;

    /** Trip direction. */
    private int d_tripDir;

    /** Lower bound of deadband. */
    private UnitDouble d_lowerBound;

    /** Upper bound of deadband. */
    private UnitDouble d_upperBound;

    /**
     * Constructor.
     */
    public DeadbandCtrl() { this(TRIP_LOWER, null, null); }

    /**
     * Constructor.
     *
     * @param tripDir      Trip direction (TRIP_LOWER or TRIP_UPPER).
     * @param lowerBound   Lower bound of deadband.
     * @param upperBound   Upper bound of deadband.
     */
    public DeadbandCtrl(int tripDir, UnitDouble lowerBound,
                        UnitDouble upperBound) {
        // The direction is stored as given; TRIP_LOWER and TRIP_UPPER are the only named values.
        d_tripDir = tripDir;
        // Bounds may be null, as the no-argument constructor leaves them; equals and hashCode
        // allow for that.
        d_lowerBound = lowerBound;
        d_upperBound = upperBound;
        // The pin keeps both bounds in step with the input unit whenever that unit changes.
        d_inPin = new AOneDoubleInPin(this) {
            static final long serialVersionUID = -8988340789408151109L;
            public void updateInputUnit(Unit newUnit) {
                // The owner is taken from the sink, which clone(ISignalSink) sets to the copy.
                DeadbandCtrl ctrl = (DeadbandCtrl) getAttachedSink();
                if (ctrl.d_lowerBound != null)
                    ctrl.d_lowerBound = ctrl.d_lowerBound.reinterpret(newUnit);
                if (ctrl.d_upperBound != null)
                    ctrl.d_upperBound = ctrl.d_upperBound.reinterpret(newUnit);
                ctrl.changedEvt();
            }
            protected void changeInputUnit(Unit unit) {
                // Keeps the numbers and swaps only the unit, so a band from 10 to 20 stays 10 to
                // 20 in the new unit.
                DeadbandCtrl ctrl = (DeadbandCtrl) getAttachedSink();
                if (ctrl.d_lowerBound != null)
                    ctrl.d_lowerBound = new UnitDouble(ctrl.d_lowerBound.getValueNoUnit(), unit);
                if (ctrl.d_upperBound != null)
                    ctrl.d_upperBound = new UnitDouble(ctrl.d_upperBound.getValueNoUnit(), unit);
                ctrl.changedEvt();
            }
        };
        d_outPin = new LogicOutPin(this);
    }

    // APyroObject

    protected String getDefaultName() { return Intl.__("deadband"); }

    // Object

    @SneakyThrows
    public Object clone() {
        // The bounds are not copied; the clone shares them with the original until either side
        // replaces them.
        DeadbandCtrl clone = (DeadbandCtrl) super.clone();
        clone.d_inPin = (IInPin) d_inPin.clone(clone);
        clone.d_outPin = (IOutPin) d_outPin.clone(clone);
        return clone;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof DeadbandCtrl))
            return false;
        DeadbandCtrl ctrl = (DeadbandCtrl) obj;
        // Compares direction, both bounds and the input pin, but not the output pin.
        if (super.equals(obj) &&
            d_tripDir == ctrl.d_tripDir &&
            Objects.equals(d_lowerBound, ctrl.d_lowerBound) &&
            Objects.equals(d_upperBound, ctrl.d_upperBound) &&
            d_inPin.equals(ctrl.d_inPin)) {
            return true;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Objects.hashCode maps a null bound to 0, and the sum simply wraps on overflow.
        return super.hashCode() + 0x34ADE + d_inPin.hashCode() +
            d_tripDir + Objects.hashCode(d_lowerBound) + Objects.hashCode(d_upperBound);
    }

    // IControl

    public IInPin getInputPin() {
        return d_inPin;
    }

    public List< ? extends IOutPin> getOutputPins() {
        return Arrays.asList(new IOutPin[] { d_outPin });
    }

    /**
     * Get the trip direction.
     *
     * @return  The trip direction (TRIP_LOWER or TRIP_UPPER).
     */
    public int getTripDirection() {
        return d_tripDir;
    }

    /**
     * Get the trip lower bound.
     *
     * @return  The lower trip point, or <code>null</code> if unset.
     */
    public UnitDouble getLowerBound() {
        return d_lowerBound;
    }

    /**
     * Get the trip upper bound.
     *
     * @return  The upper trip point, or <code>null</code> if unset.
     */
    public UnitDouble getUpperBound() {
        return d_upperBound;
    }
}
