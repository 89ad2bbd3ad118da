/*
 * Integer comparison control named by the Intl "less" key; everything except naming, equality and
 * hashing is inherited from AIntCompareOp.
 */
package eltabex.domain.controls;

import eltabex.Intl;

public class IntLessThanOp extends AIntCompareOp {
	static final long serialVersionUID = 0x1;
	
	public IntLessThanOp(int numInputs) {
		super(numInputs);
	}

	@Override
	protected String getDefaultName() {
		return Intl.__("less");
	}

	@Override
	public boolean equals(Object o) {
		// Requiring this class keeps ops that differ only in comparison kind unequal.
		if(o instanceof IntLessThanOp) {
			if(super.equals(o)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode() + 137645455;
	}
}
