package eltabex.legacy_2006_2.domain;

import eltabex.legacy_2006_2.AbstractUnitSystem;

/** The solid phase quantities of FDS 4. */
public class SolidPhaseQuantitiesList {
	public static final SolidPhaseQuantity RADIATIVE_FLUX = new SolidPhaseQuantity("RADIATIVE_FLUX");
	public static final SolidPhaseQuantity CONVECTIVE_FLUX = new SolidPhaseQuantity("CONVECTIVE_FLUX");
	public static final SolidPhaseQuantity HEAT_FLUX = new SolidPhaseQuantity("HEAT_FLUX");
	public static final SolidPhaseQuantity GAUGE_HEAT_FLUX = new SolidPhaseQuantity("GAUGE_HEAT_FLUX",
			new SolidPhaseQuantityParam("GAUGE_TEMPERATURE", AbstractUnitSystem.TEMPERATURE));
	public static final SolidPhaseQuantity INCIDENT_HEAT_FLUX = new SolidPhaseQuantity("INCIDENT_HEAT_FLUX");
	public static final SolidPhaseQuantity WALL_TEMPERATURE = new SolidPhaseQuantity("WALL_TEMPERATURE");
	public static final SolidPhaseQuantity INSIDE_WALL_TEMPERATURE = new SolidPhaseQuantity("INSIDE_WALL_TEMPERATURE");
	public static final SolidPhaseQuantity BURNING_RATE = new SolidPhaseQuantity("BURNING_RATE");
	public static final SolidPhaseQuantity PRESSURE_COEFFICIENT = new SolidPhaseQuantity("PRESSURE_COEFFICIENT",
			new SolidPhaseQuantityParam("CHARACTERISTIC_VELOCITY", AbstractUnitSystem.VELOCITY));
	public static final SolidPhaseQuantity WMPUA = new SolidPhaseQuantity("WMPUA");
	public static final SolidPhaseQuantity WCPUA = new SolidPhaseQuantity("WCPUA");

	private static final SolidPhaseQuantity[] ALL = { RADIATIVE_FLUX, CONVECTIVE_FLUX, HEAT_FLUX, GAUGE_HEAT_FLUX,
			INCIDENT_HEAT_FLUX, WALL_TEMPERATURE, INSIDE_WALL_TEMPERATURE, BURNING_RATE, PRESSURE_COEFFICIENT, WMPUA,
			WCPUA };

	public SolidPhaseQuantitiesList() {
	}

	public SolidPhaseQuantity[] getAllQuantities() {
		return ALL.clone();
	}

	public boolean contains(String quantity) {
		for (SolidPhaseQuantity q : ALL)
			if (q.getName().equals(quantity))
				return true;
		return false;
	}
}
