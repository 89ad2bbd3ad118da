package eltabex.domain.controls;

import eltabex.Intl;

/**
 * Integer equals comparison device.
 * <table border="1">
 *   <tr><td>in</td><td>out</td></tr>
 *   <tr><td>&ne; n</td>  <td>0</td></tr>
 *   <tr><td>= n</td>  <td>1</td></tr>
 * </table>
 */
public class IntEqualOp
    extends AIntCompareOp
{
    static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param n    'n' value.
     */
    public IntEqualOp(int n) {
        super(n);
    }

    // APyroObject

    protected String getDefaultName() { return Intl.__("equal_to"); }

    // Object

    public boolean equals(Object obj) {
        // Requires the same class, so an equal-to op never matches another integer comparison that
        // has the same name, input and n.
        if (obj instanceof IntEqualOp && super.equals(obj))
            return true;
        else
            return false;
    }

    public int hashCode() {
        return super.hashCode() + 0x3349F;
    }
}
