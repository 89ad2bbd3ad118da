// Stand-in for the Reprise License Manager Java API (not available): a licence manager that
// holds no licence and refuses every checkout.
package com.reprisesoftware.rlm;

/** A licence manager failure; the message tells what failed. */
public class RlmException extends Exception {
	private static final long serialVersionUID = 1L;

	public RlmException(String message) {
		super(message);
	}
}
