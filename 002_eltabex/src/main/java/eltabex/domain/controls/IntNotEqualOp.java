/*
 * Integer comparison control named by the Intl "not_equal_to" key; everything except naming,
 * equality and hashing is inherited from AIntCompareOp.
 */
package eltabex.domain.controls;

import eltabex.Intl;

public class IntNotEqualOp extends AIntCompareOp {
	static final long serialVersionUID = 0x1;
	
	public IntNotEqualOp(int numInputs) {
		super(numInputs);
	}

	@Override
	protected String getDefaultName() {
		return Intl.__("not_equal_to");
	}

	@Override
	public boolean equals(Object o) {
		// Requiring this class keeps ops that differ only in comparison kind unequal.
		if(o instanceof IntNotEqualOp) {
			if(super.equals(o)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode() + 58079359;
	}
}
