package eltabex.legacy_2006_2;

import org.jscience.physics.units.Unit;

/**
 * Maps the unit type numbers of the 2006 records to the units of a system. The numbers are those
 * of eltabex.unitsystem.UnitSystem where the kind of quantity is the same; 14 is the REAC
 * pre-exponential factor and 16 the visibility factor (mass extinction).
 */
public abstract class AbstractUnitSystem implements UnitSystem {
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
	public static final int REAC_PRE_EXP_FACTOR = 14;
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
	public static final int OBSCURATION = 31;
	public static final int HEAT_FLUX = 33;
	public static final int ENERGY_PER_MOL = 54;
	public static final int PIPE_PRESSURE = 59;
	public static final int DIAMETER = 61;

	public Unit getUnit(int unitType) {
		switch (unitType) {
		case LENGTH: return getLengthUnit();
		case TEMPERATURE: return getTempUnit();
		case TIME: return getTimeUnit();
		case RTI: return getRtiUnit();
		case DENSITY: return getDensityUnit();
		case ACCELERATION: return getAccelUnit();
		case DIFFUSION: return getDiffusionUnit();
		case ANGLE: return getAngleUnit();
		case VELOCITY: return getVelocityUnit();
		case AMBIENT_PRESSURE: return getAmbientPressureUnit();
		case ATM_GRADIENT: return getAtmGradUnit();
		case SPECIFIC_HEAT: return getSpecHeatUnit();
		case SPECIFIC_ENERGY: return getSpecEnergyUnit();
		case ABSORPTION_COEFFICIENT: return getAbsorptionCoefficientUnit();
		case REAC_PRE_EXP_FACTOR: return getREACPreExpFactorUnit();
		case ENERGY_PER_MOL: return getEnergyPerMolUnit();
		case VISIBILITY: return getVisibilityUnit();
		case MOLECULAR_WEIGHT: return getMolecularWeightUnit();
		case MASS_FRACTION: return getMassFractionUnit();
		case CONDUCTIVITY: return getConductivityUnit();
		case BURNING_RATE: return getBurningRateUnit();
		case EXTINGUISHING_COEFFICIENT: return getExtinguishingCoefficientUnit();
		case HRRPUA: case HEAT_FLUX: return getHRRPUAUnit();
		case SURFACE_DENSITY: return getSurfaceDensityUnit();
		case VOLUME_FLUX: return getVolumeFluxUnit();
		case HRRPUV: return getHRRPUVUnit();
		case MIXTURE_FRACTION: return getMixFracUnit();
		case KAPPA0: return getKappa0Unit();
		case UNITLESS: return getUnitlessUnit();
		case OBSCURATION: return getObscurationUnit();
		case PIPE_PRESSURE: return getPipePressureUnit();
		case DIAMETER: return getDiameterUnit();
		default: throw new IllegalArgumentException("unknown unit type " + unitType);
		}
	}

	public String toString() {
		return getSystemName();
	}
}
