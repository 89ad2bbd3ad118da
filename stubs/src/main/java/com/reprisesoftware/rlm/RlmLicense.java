// Stand-in for the Reprise License Manager Java API (not available): a licence manager that
// holds no licence and refuses every checkout.
package com.reprisesoftware.rlm;

/** A licence checked out from the licence manager. */
public class RlmLicense {
	private final RlmHandle d_handle;
	private int d_status;

	/**
	 * Checks out count licences of the product.
	 *
	 * @throws RlmException when the checkout fails, which with this manager is always
	 */
	public RlmLicense(RlmHandle handle, String product, String version, int count) throws RlmException {
		if (!handle.isOpen())
			throw new RlmException("RLM handle is closed");
		d_handle = handle;
		d_status = handle.checkout(product, version, count);
		if (d_status != 0)
			throw new RlmException("No license for " + product + " v" + version + " (status " + d_status + ")");
	}

	/** The checkout's status: 0 when granted, negative for an error. */
	public int status() throws RlmException {
		return d_status;
	}

	/** The licence's health: 0 when still granted. */
	public int getAttrHealth() throws RlmException {
		return d_status;
	}

	/** Whether the checkout was granted. */
	public boolean goodOnce() {
		return d_status == 0;
	}

	/** Days until the licence expires, 0 for none. */
	public int daysToExpiration() {
		return 0;
	}

	/** The host the licence is locked to, "" for a floating licence. */
	public String getHostID() {
		return "";
	}

	/** Where the licence was looked for. */
	public String getLFPath() {
		return d_handle.getLicenseSpec();
	}

	public boolean isRoaming() {
		return false;
	}

	/** Returns the licence. */
	public void checkin() {
		d_status = RlmHandle.RLM_EL_NOPRODUCT;
	}
}
