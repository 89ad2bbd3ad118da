package eltabex.legacy_2006_2.domain;

/** A quantity FDS 4 can output on solid boundaries (BNDF), with the extra values it needs. */
public class SolidPhaseQuantity {
	private final String d_name;
	private final SolidPhaseQuantityParam[] d_params;

	public SolidPhaseQuantity(String name, SolidPhaseQuantityParam... params) {
		d_name = name;
		d_params = params;
	}

	public String getName() {
		return d_name;
	}

	public SolidPhaseQuantityParam[] getParams() {
		return d_params;
	}
}
