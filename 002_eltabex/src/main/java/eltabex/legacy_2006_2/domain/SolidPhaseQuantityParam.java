package eltabex.legacy_2006_2.domain;

/** An extra value a solid phase quantity needs (e.g. the gauge temperature of the gauge heat flux). */
public class SolidPhaseQuantityParam {
	private final String d_name;
	private final int d_unitType;

	public SolidPhaseQuantityParam(String name, int unitType) {
		d_name = name;
		d_unitType = unitType;
	}

	public String getName() {
		return d_name;
	}

	public int getUnitType() {
		return d_unitType;
	}
}
