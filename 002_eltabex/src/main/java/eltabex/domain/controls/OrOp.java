/*
 * Logic OR control that takes its pins from ALogicOp and treats itself as a no-op unless it has at
 * least two usable inputs.
 */
package eltabex.domain.controls;

import eltabex.Intl;

public class OrOp extends ALogicOp {
    static final long serialVersionUID = 0x1;

    public OrOp() {
    }

    public boolean equals(Object o) {
        if (o instanceof OrOp) {
            if(super.equals(o)) {
                return true;
            }
        }
        
        return false;
    }

    public int hashCode() {
        return super.hashCode() + 137567;
    }

    @Override
    protected String getDefaultName() {
        return Intl.__("or");
    }

    @Override
    public boolean isNoop() {
        // Example: one ordinary source plus one no-op control counts as 1, so this returns true.
        if (Util.countNumValidInputs(getInputPin()) < 2) {
            return true;
        }
        
        return false;
    }
}
