/*
 * Integer comparison control named by the Intl "greater" key; everything except naming, equality
 * and hashing is inherited from AIntCompareOp.
 */
package eltabex.domain.controls;

import eltabex.Intl;

public class IntGreaterThanOp extends AIntCompareOp {

	static final long serialVersionUID = 0x1;
	
	public IntGreaterThanOp(int numInputs) {
		super(numInputs);
	}

	@Override
	protected String getDefaultName() {
		return Intl.__("greater");
	}

	@Override
	public boolean equals(Object o) {
		// Other AIntCompareOp subclasses never compare equal here, even with matching base state.
		if(o instanceof IntGreaterThanOp) {
			if(super.equals(o)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode() + 406642;
	}
}
