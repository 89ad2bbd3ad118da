// Stand-in for the Reprise License Manager Java API (not available): a licence manager that
// holds no licence and refuses every checkout.
package com.reprisesoftware.rlm;

/** A product the licence servers offer: its seat count (0 = unlimited) and the seats in use. */
public class RlmAvailableProduct {
	private final int d_count;
	private final int d_inUse;

	RlmAvailableProduct(int count, int inUse) {
		d_count = count;
		d_inUse = inUse;
	}

	public int getCount() {
		return d_count;
	}

	public int getCurrentInUse() {
		return d_inUse;
	}
}
