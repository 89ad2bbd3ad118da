/*
 * Double comparison device whose default name is the localized "greater"; pins, cutoff handling
 * and cloning all come from ADblCompareOp, and equals also requires the other object to be a
 * DblGreaterThanOp.
 */
package eltabex.domain.controls;

import eltabex.Intl;

import melvotra.units.UnitDouble;

/**
 * Doubles greater than comparison device.
 */
public class DblGreaterThanOp
    extends ADblCompareOp
{
    static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param n    'n' value.
     */
    public DblGreaterThanOp(UnitDouble n) {
        super(n);
    }

    // APyroObject

    protected String getDefaultName() { return Intl.__("greater"); }

    // Object

    public boolean equals(Object obj) {
        if (obj instanceof DblGreaterThanOp && super.equals(obj))
            return true;
        else
            return false;
    }

    public int hashCode() {
        return super.hashCode() + 0x3349F8D;
    }

}
