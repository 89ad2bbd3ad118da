package eltabex.domain.controls;

import eltabex.Intl;

/**
 * Logical AND device.
 * <table border="1">
 *   <tr><td colspan="2">in</td><td>out</td></tr>
 *   <tr><td>0</td>  <td>0</td> <td>0</td></tr>
 *   <tr><td>0</td>  <td>1</td> <td>0</td></tr>
 *   <tr><td>1</td>  <td>0</td> <td>0</td></tr>
 *   <tr><td>1</td>  <td>1</td> <td>1</td></tr>
 * </table>
 */
public class AndOp
    extends ALogicOp
{
    static final long serialVersionUID = 1L;

    // APyroObject

    protected String getDefaultName() { return Intl.__("and"); }

    // Object

    public boolean equals(Object obj) {
        if (obj instanceof AndOp && super.equals(obj))
            return true;
        else
            return false;
    }

    public int hashCode() {
        return super.hashCode() + 0x344F98D;
    }

    //
    // IDirectDependent
    //

    public boolean isNoop() {
        // AND over fewer than two valid inputs combines nothing, so one input or none makes this a
        // no-op, a stricter rule than the one in AControl.
        if (Util.countNumValidInputs(getInputPin()) < 2)
            return true;
        else
            return false;
    }

}
