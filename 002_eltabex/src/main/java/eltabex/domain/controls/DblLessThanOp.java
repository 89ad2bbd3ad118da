/*
 * Double comparison device whose default name is the localized "less"; it adds nothing to
 * ADblCompareOp except that equals also requires the other object to be a DblLessThanOp.
 */
package eltabex.domain.controls;

import eltabex.Intl;

import melvotra.units.UnitDouble;

/**
 * Doubles less than comparison device.
 */
public class DblLessThanOp
    extends ADblCompareOp
{
    static final long serialVersionUID = 1L;

    /**
     * Constructor. 
     *
     * @param n    'n' value.
     */
    public DblLessThanOp(UnitDouble n) {
        super(n);
    }

    // APyroObject

    protected String getDefaultName() { return Intl.__("less"); }

    // Object

    public boolean equals(Object obj) {
        if (obj instanceof DblLessThanOp && super.equals(obj))
            return true;
        else
            return false;
    }

    public int hashCode() {
        return super.hashCode() + 0x6734F;
    }

}
