package eltabex.domain.signals;

import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.controls.IControl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

/**
 * Single-connection input for double-valued pins that keeps its input unit in step with the unit
 * type of the connected out pin. On connect, units are resolved through the SI unit system.
 * Through changeInputUnits, they are resolved through a caller-supplied UnitSystem, and the
 * subclass applies the result in changeInputUnit.
 */
public abstract class AOneDoubleInPin extends AOneInPin implements IDoubleInPin
{
    static final long serialVersionUID = 1L;

    public AOneDoubleInPin(IControl controller)
    {
        super(controller);
    }

    public boolean isCompatible(IOutPin pin2)
    {
        return pin2 instanceof IDoubleOutPin;
    }

    @Override
    public void connect(IOutPin pin2)
    {
        assert pin2 instanceof IDoubleOutPin;
        
        Unit newUnit = getSampleUnit(pin2);
        Set<? extends IOutPin> connPins = getConnections();
        // With an existing connection, the unit is updated only when the new unit cannot be
        // converted from the old one; with none, it is always updated.
        if (!connPins.isEmpty()) {
            Unit oldUnit = getSampleUnit(connPins.iterator().next());     
            if (!eltabex.domain.signals.Util.areCompatible(newUnit, oldUnit))
                updateInputUnit(newUnit);
        } else 
            updateInputUnit(newUnit);
        // Called last so that getConnections above still reflects the state before this pin is
        // added.
        super.connect(pin2);
    }
    
    private static Unit getSampleUnit(IOutPin pin)
    {
        assert pin instanceof IDoubleOutPin;
        UnitSystem us = SIUS.getInstance();
        IDoubleOutPin newPin = (IDoubleOutPin) pin;
        int newUnitType = newPin.getUnitType();
        return us.getUnit(newUnitType);
    }

    /* (non-Javadoc)
     * @see eltabex.domain.signals.IDoubleInPin#changeInputUnits(eltabex.unitsystem.UnitSystem)
     */
    public void changeInputUnits(UnitSystem us)
    {
        Set<? extends IOutPin> outPins = getConnections();
        if (!outPins.isEmpty()) {
            // Only the first connection's unit type is used; with no connection, nothing changes.
            IDoubleOutPin outPin = (IDoubleOutPin) outPins.iterator().next();
            int unitType = outPin.getUnitType();
            Unit newUnit = us.getUnit(unitType);
            changeInputUnit(newUnit);
        }
    }
    
    /**
     * The responsibility of updating the old input unit to the newly connected unit.
     * @param newUnit The new input unit to change to.
     */
    protected abstract void changeInputUnit(Unit newUnit);

    /**
     * Instances are equal if the superclass' implementation is equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AOneDoubleInPin) || !super.equals(obj))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() 
    {
        final int classHash = 10065972;
        int hash = super.hashCode() + classHash;
        return hash;
    }
}
