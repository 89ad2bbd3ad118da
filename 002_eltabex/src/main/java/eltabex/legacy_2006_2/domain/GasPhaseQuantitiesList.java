package eltabex.legacy_2006_2.domain;

import java.util.Arrays;
import java.util.List;

/** The gas phase quantities FDS 4 can output (slices, isosurfaces, Plot3D, thermocouples). */
public class GasPhaseQuantitiesList {
	private static final List<String> QUANTITIES = Arrays.asList("DENSITY", "TEMPERATURE", "THERMOCOUPLE",
			"U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "VELOCITY", "PRESSURE", "H", "HRRPUV", "MIXTURE_FRACTION",
			"DYNAMIC_VISCOSITY", "DIVERGENCE", "ABSORPTION_COEFFICIENT", "WATER VAPOR", "DROPLET_FLUX_X",
			"DROPLET_FLUX_Y", "DROPLET_FLUX_Z", "WMPUV", "oxygen", "oxygen mass fraction", "fuel", "nitrogen",
			"water vapor", "carbon dioxide", "carbon monoxide", "soot volume fraction", "soot density",
			"extinction coefficient", "visibility", "VOLUME FLOW", "MASS FLOW", "HEAT FLOW", "HRR");

	public GasPhaseQuantitiesList() {
	}

	public boolean contains(String quantity) {
		return QUANTITIES.contains(quantity);
	}
}
