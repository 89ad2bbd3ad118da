/*
 * Holds boundary-face outputs as a measurement set with a fixed output code, plus an optional
 * characteristic velocity and gauge temperature that fire change events when set.
 */
package eltabex.domain.output;

import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * This class represents outputs from boundary faces of the simulation.
 */
public class Boundaries extends AMeasurementSet {

    static final long serialVersionUID= 1L;

    /**
     * Field initializers run after AMeasurementSet's constructor has filled the set, so this
     * defaults to 1.0 velocity unit only when pressure coefficient is passed in, and null
     * otherwise.
     */
    private UnitDouble d_pressCoeffCharVel= getMeasurements().contains(Measurements.PRESSURE_COEFFICIENT) ? SIUS.newud(1.0, UnitSystem.VELOCITY) : null;
    private UnitDouble d_gaugeTemperature= null;

    public Boundaries(Measurement... measurements) {
        super(measurements);
    }

    public int getOutputType() {
        return 16;
    }

    public UnitDouble getPressCoeffCharVel() {
        return d_pressCoeffCharVel;
    }

    public void setPressCoeffCharVel(UnitDouble charVel) {
        d_pressCoeffCharVel= charVel;
        changedEvt();
    }

    public UnitDouble getGaugeTemperature() {
        return d_gaugeTemperature;
    }

    public void setGaugeTemperature(UnitDouble gaugeTemp) {
        d_gaugeTemperature= gaugeTemp;
        changedEvt();
    }

}
