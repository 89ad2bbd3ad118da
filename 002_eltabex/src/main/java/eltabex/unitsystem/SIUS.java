package eltabex.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;

import melvotra.units.UnitDouble;

/**
 * The SI units of the FDS input (the model's storage units).
 */
public class SIUS extends UnitSystem {
	private static final SIUS s_instance = new SIUS();

	public SIUS() {
		super(Intl.__("SI"));
		Unit m = SI.METER, s = SI.SECOND, kg = SI.KILOGRAM, kJ = SI.KILO(SI.WATT.multiply(s)), kW = SI.KILO(SI.WATT);
		Unit one = Unit.ONE, percent = one.multiply(0.01).label("%");
		addUnit(LENGTH, m);
		addUnit(TEMPERATURE, SI.CELSIUS);
		addUnit(TIME, s);
		addUnit(RTI, m.multiply(s).root(2));
		addUnit(DENSITY, kg.divide(m.pow(3)));
		addUnit(ACCELERATION, m.divide(s.pow(2)));
		addUnit(DIFFUSION, m.pow(2).divide(s));
		addUnit(ANGLE, NonSI.DEGREE_ANGLE);
		addUnit(VELOCITY, m.divide(s));
		addUnit(AMBIENT_PRESSURE, SI.PASCAL);
		addUnit(ATM_GRADIENT, SI.KELVIN.alternate(SI.CELSIUS.toString()).divide(m));
		addUnit(SPECIFIC_HEAT, kJ.divide(kg.multiply(SI.KELVIN)));
		addUnit(SPECIFIC_ENERGY, kJ.divide(kg));
		addUnit(ABSORPTION_COEFFICIENT, one.divide(m));
		addUnit(LJ_SIGMA, NonSI.ANGSTROM);
		addUnit(LJ_EPSILON_K, SI.KELVIN);
		addUnit(VISIBILITY, m);
		addUnit(MOLECULAR_WEIGHT, SI.GRAM.divide(SI.MOLE));
		addUnit(MASS_FRACTION, one.label("kg/kg"));
		addUnit(CONDUCTIVITY, SI.WATT.divide(m.multiply(SI.KELVIN)));
		addUnit(BURNING_RATE, kg.divide(m.pow(2).multiply(s)));
		addUnit(EXTINGUISHING_COEFFICIENT, m.pow(2).divide(kg.multiply(s)));
		addUnit(HRRPUA, kW.divide(m.pow(2)));
		addUnit(SURFACE_DENSITY, kg.divide(m.pow(2)));
		addUnit(VOLUME_FLUX, m.pow(3).divide(m.pow(2).multiply(s)));
		addUnit(HRRPUV, kW.divide(m.pow(3)));
		addUnit(MIXTURE_FRACTION, one.label("kg/kg"));
		addUnit(KAPPA0, one.divide(m));
		addUnit(UNITLESS, one);
		addUnit(SPRAY_ANGLE, NonSI.DEGREE_ANGLE);
		addUnit(SPRAY_FLOW_RATE, m.pow(3).multiply(0.001).divide(NonSI.MINUTE).label("L/min"));
		addUnit(OBSCURATION, percent.divide(m).label("%/m"));
		addUnit(VOLUME_FRACTION, one.label("mol/mol"));
		addUnit(HEAT_FLUX, kW.divide(m.pow(2)));
		addUnit(AGENT_INSERT_RATE, one.divide(s));
		addUnit(DIVERGENCE, one.divide(s));
		addUnit(H, m.pow(2).divide(s.pow(2)));
		addUnit(HEAT_RATE, kW);
		addUnit(MASS_FLOW, kg.divide(s));
		addUnit(PRESSURE, SI.PASCAL);
		addUnit(SOOT_DENSITY, SI.MILLI(SI.GRAM).divide(m.pow(3)));
		addUnit(VISCOSITY, kg.divide(m.multiply(s)));
		addUnit(FORCE, kg.multiply(m).divide(s.pow(2)).label("N"));
		addUnit(MOMENT_OF_INERTIA, kg.multiply(m.pow(2)));
		addUnit(MLRPUA, kg.divide(m.pow(2).multiply(s)));
		addUnit(MASS_FLUX, kg.divide(m.pow(2).multiply(s)));
		addUnit(HEAT_OF_REACTION, kJ.divide(kg));
		addUnit(HEAT_OF_VAPORIZATION, kJ.divide(kg));
		addUnit(HEAT_OF_COMBUSTION, kJ.divide(kg));
		addUnit(PRE_EXPONENTIAL_FACTOR, one.divide(s));
		addUnit(EXTINCTION_COEFFICIENT, one.divide(m));
		addUnit(MASS_EXTINCTION_COEFFICIENT, m.pow(2).divide(kg));
		addUnit(ACTIVATION_ENERGY, kJ.divide(SI.KILO(SI.MOLE)));
		addUnit(DROPLET_DENSITY, one.divide(m.pow(3)));
		addUnit(VOLUME, m.pow(3));
		addUnit(ASPIRATION_OBSCURATION, percent.divide(m).label("%/m"));
		// Roots of scaled units do not convert, so the K-factor is built on Pa^1/2.
		addUnit(K_FACTOR, m.pow(3).divide(s.multiply(SI.PASCAL.root(2))).multiply(0.001 / (60 * Math.sqrt(1e5))).label("L/(min\u00b7bar\u00bd)"));
		addUnit(OPERATING_PRESSURE, NonSI.BAR);
		addUnit(C_FACTOR, m.divide(s).root(2));
		addUnit(DIAMETER, SI.MICRO(m));
		addUnit(ENTHALPY, kJ);
		addUnit(OPTICAL_DENSITY, one.divide(m));
		addUnit(RELATIVE_HUMIDITY, percent);
		addUnit(SPECIFIC_ENTHALPY, kJ.divide(kg));
		addUnit(AREA, m.pow(2));
		addUnit(DAMPING, kg.divide(s));
		addUnit(ANGULAR_VELOCITY, SI.RADIAN.divide(s));
		addUnit(AGENT_DENSITY, one.divide(m.pow(2)));
		addUnit(VAPOR_FLUX, kg.divide(m.pow(2).multiply(s)));
		addUnit(HEATING_RATE, SI.KELVIN.divide(NonSI.MINUTE));
		addUnit(MASS_PER_LENGTH, kg.divide(m));
	}

	public static SIUS getInstance() {
		return s_instance;
	}

	public static Unit unit(int type) {
		return s_instance.getUnit(type);
	}

	/**
	 * newud(3, LENGTH) gives 3 m.
	 */
	public static UnitDouble newud(double num, int type) {
		return new UnitDouble(num, unit(type));
	}
}
