/*
 * A point measurer attached to a solid that records the pressure coefficient and carries a
 * characteristic velocity; the velocity takes part in equality, and changing it fires the same
 * change event as the inherited location setter.
 */
package eltabex.domain.devices.measurers;

import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.measure.Measurements;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

public class PressureCoeffMeasurer extends SolidPointMeasurer {

    static final long serialVersionUID = 1L;

    public PressureCoeffMeasurer(String name, AttachedPointLoc loc) {
        // Without an explicit velocity, 1.0 in the SI unit-system velocity unit is used.
        this(name, SIUS.newud(1.0, UnitSystem.VELOCITY), loc);
    }

    public PressureCoeffMeasurer(String name, UnitDouble characteristicVelocity, AttachedPointLoc loc) {
        super(name, Measurements.PRESSURE_COEFFICIENT, loc);
        d_charVel = characteristicVelocity;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when the inherited fields and the characteristic velocity both match.
        if (obj instanceof PressureCoeffMeasurer && super.equals(obj) && d_charVel.equals(((PressureCoeffMeasurer) obj).d_charVel)) {
            return true;
        } else {
            return false;
        }
    }

    public void setCharacteristicVel(UnitDouble vel) {
        d_charVel = vel;
        changedEvt();
    }

    public UnitDouble getCharacteristicVel() {
        return d_charVel;
    }

    private UnitDouble d_charVel;
}
