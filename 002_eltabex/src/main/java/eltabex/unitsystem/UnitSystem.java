package eltabex.unitsystem;

import java.util.HashMap;
import java.util.Map;

import org.jscience.physics.units.Unit;

/**
 * A system of display units (SI or English). Each physical quantity has an id; the model stores
 * these ids (measurements, ramps, pins) and looks their units up here.
 */
public abstract class UnitSystem {
	public static final int LENGTH = 0;
	public static final int TEMPERATURE = 1;
	public static final int TIME = 2;
	public static final int RTI = 3;
	public static final int DENSITY = 4;
	public static final int ACCELERATION = 5;
	public static final int DIFFUSION = 6;
	public static final int ANGLE = 7;
	public static final int VELOCITY = 8;
	public static final int AMBIENT_PRESSURE = 9;
	public static final int ATM_GRADIENT = 10;
	public static final int SPECIFIC_HEAT = 11;
	public static final int SPECIFIC_ENERGY = 12;
	public static final int ABSORPTION_COEFFICIENT = 13;
	public static final int LJ_SIGMA = 14;
	public static final int LJ_EPSILON_K = 15;
	public static final int VISIBILITY = 16;
	public static final int MOLECULAR_WEIGHT = 17;
	public static final int MASS_FRACTION = 18;
	public static final int CONDUCTIVITY = 19;
	public static final int BURNING_RATE = 20;
	public static final int EXTINGUISHING_COEFFICIENT = 21;
	public static final int HRRPUA = 22;
	public static final int SURFACE_DENSITY = 23;
	public static final int VOLUME_FLUX = 24;
	public static final int HRRPUV = 25;
	public static final int MIXTURE_FRACTION = 26;
	public static final int KAPPA0 = 27;
	public static final int UNITLESS = 28;
	public static final int SPRAY_ANGLE = 29;
	public static final int SPRAY_FLOW_RATE = 30;
	public static final int OBSCURATION = 31;
	public static final int VOLUME_FRACTION = 32;
	public static final int HEAT_FLUX = 33;
	public static final int AGENT_INSERT_RATE = 34;
	public static final int DIVERGENCE = 35;
	public static final int H = 36;
	public static final int HEAT_RATE = 37;
	public static final int MASS_FLOW = 38;
	public static final int PRESSURE = 39;
	public static final int SOOT_DENSITY = 40;
	public static final int VISCOSITY = 41;
	public static final int FORCE = 42;
	public static final int MOMENT_OF_INERTIA = 43;
	public static final int MLRPUA = 44;
	public static final int MASS_FLUX = 45;
	public static final int HEAT_OF_REACTION = 46;
	public static final int HEAT_OF_VAPORIZATION = 47;
	public static final int HEAT_OF_COMBUSTION = 48;
	public static final int PRE_EXPONENTIAL_FACTOR = 50;
	public static final int EXTINCTION_COEFFICIENT = 51;
	public static final int MASS_EXTINCTION_COEFFICIENT = 52;
	public static final int ACTIVATION_ENERGY = 54;
	public static final int DROPLET_DENSITY = 55;
	public static final int VOLUME = 56;
	public static final int ASPIRATION_OBSCURATION = 57;
	public static final int K_FACTOR = 58;
	public static final int OPERATING_PRESSURE = 59;
	public static final int C_FACTOR = 60;
	public static final int DIAMETER = 61;
	public static final int ENTHALPY = 62;
	public static final int OPTICAL_DENSITY = 63;
	public static final int RELATIVE_HUMIDITY = 64;
	public static final int SPECIFIC_ENTHALPY = 65;
	public static final int AREA = 68;
	public static final int DAMPING = 69;
	public static final int ANGULAR_VELOCITY = 70;
	public static final int AGENT_DENSITY = 71;
	public static final int VAPOR_FLUX = 73;
	public static final int HEATING_RATE = 74;
	public static final int MASS_PER_LENGTH = 75;

	private final String d_name;
	private final Map<Integer, Unit> d_units = new HashMap<Integer, Unit>();

	public UnitSystem(String name) {
		d_name = name;
	}

	protected void addUnit(int type, Unit unit) {
		d_units.put(type, unit);
	}

	public String getSystemName() {
		return d_name;
	}

	/**
	 * @return the unit of the quantity <code>type</code>, or null for an unknown id
	 */
	public Unit getUnit(int type) {
		return d_units.get(type);
	}

	public Unit getLengthUnit() {
		return getUnit(LENGTH);
	}

	public Unit getTempUnit() {
		return getUnit(TEMPERATURE);
	}

	public Unit getTimeUnit() {
		return getUnit(TIME);
	}

	public Unit getRtiUnit() {
		return getUnit(RTI);
	}

	public Unit getDensityUnit() {
		return getUnit(DENSITY);
	}

	public Unit getAccelUnit() {
		return getUnit(ACCELERATION);
	}

	public Unit getDiffusionUnit() {
		return getUnit(DIFFUSION);
	}

	public Unit getAngleUnit() {
		return getUnit(ANGLE);
	}

	public Unit getVelocityUnit() {
		return getUnit(VELOCITY);
	}

	public Unit getAmbientPressureUnit() {
		return getUnit(AMBIENT_PRESSURE);
	}

	public Unit getAtmGradUnit() {
		return getUnit(ATM_GRADIENT);
	}

	public Unit getSpecHeatUnit() {
		return getUnit(SPECIFIC_HEAT);
	}

	public Unit getSpecEnergyUnit() {
		return getUnit(SPECIFIC_ENERGY);
	}

	public Unit getAbsorptionCoefficientUnit() {
		return getUnit(ABSORPTION_COEFFICIENT);
	}

	public Unit getLJSigmaUnit() {
		return getUnit(LJ_SIGMA);
	}

	public Unit getLJEpsilonKUnit() {
		return getUnit(LJ_EPSILON_K);
	}

	public Unit getMolecularWeightUnit() {
		return getUnit(MOLECULAR_WEIGHT);
	}

	public Unit getConductivityUnit() {
		return getUnit(CONDUCTIVITY);
	}

	public Unit getKappa0Unit() {
		return getUnit(KAPPA0);
	}

	public Unit getAgentInsertRate() {
		return getUnit(AGENT_INSERT_RATE);
	}

	public Unit getViscosityUnit() {
		return getUnit(VISCOSITY);
	}

	public Unit getForce() {
		return getUnit(FORCE);
	}

	public Unit getMomentOfInertia() {
		return getUnit(MOMENT_OF_INERTIA);
	}

	public Unit getMassExtinctionCoeff() {
		return getUnit(MASS_EXTINCTION_COEFFICIENT);
	}

	public Unit getDropletDensity() {
		return getUnit(DROPLET_DENSITY);
	}

	public Unit getDiameterUnit() {
		return getUnit(DIAMETER);
	}

	public Unit getMassFractionUnit() {
		return getUnit(MASS_FRACTION);
	}

	public Unit getExtinguishingCoefficientUnit() {
		return getUnit(EXTINGUISHING_COEFFICIENT);
	}

	public Unit getHRRPUAUnit() {
		return getUnit(HRRPUA);
	}

	public Unit getSurfaceDensityUnit() {
		return getUnit(SURFACE_DENSITY);
	}

	public Unit getVolumeFluxUnit() {
		return getUnit(VOLUME_FLUX);
	}

	public Unit getUnitlessUnit() {
		return getUnit(UNITLESS);
	}

	public Unit getVolumeFlowrateUnit() {
		return getUnit(SPRAY_FLOW_RATE);
	}

	public Unit getObscurationUnit() {
		return getUnit(OBSCURATION);
	}

	public Unit getHeatFlux() {
		return getUnit(HEAT_FLUX);
	}

	public Unit getMassFlowrateUnit() {
		return getUnit(MASS_FLOW);
	}

	public Unit getMLRPUA() {
		return getUnit(MLRPUA);
	}

	public Unit getHeatOfReaction() {
		return getUnit(HEAT_OF_REACTION);
	}

	public Unit getHeatOfVaporization() {
		return getUnit(HEAT_OF_VAPORIZATION);
	}

	public Unit getHeatOfCombustion() {
		return getUnit(HEAT_OF_COMBUSTION);
	}

	public Unit getActivationEnergy() {
		return getUnit(ACTIVATION_ENERGY);
	}

	public Unit getPipePressureUnit() {
		return getUnit(OPERATING_PRESSURE);
	}

	public Unit getVisibilityUnit() {
		return getUnit(VISIBILITY);
	}
}
