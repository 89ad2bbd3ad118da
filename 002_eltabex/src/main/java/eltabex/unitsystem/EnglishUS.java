package eltabex.unitsystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;

/**
 * English display units (feet, pounds, degrees Fahrenheit, BTU); quantities FDS only knows in SI
 * keep their SI unit.
 */
public class EnglishUS extends UnitSystem {
	private static final EnglishUS s_instance = new EnglishUS();

	public EnglishUS() {
		super(Intl.__("English"));
		Unit ft = NonSI.FOOT, s = SI.SECOND, lb = NonSI.POUND, R = NonSI.RANKINE, btu = NonSI.BTU;
		Unit one = Unit.ONE, percent = one.multiply(0.01).label("%");
		Unit lbf = lb.multiply(ft).divide(s.pow(2)).multiply(32.174049).label("lbf");
		Unit btuPerHr = btu.divide(NonSI.HOUR);
		addUnit(LENGTH, ft);
		addUnit(TEMPERATURE, NonSI.FAHRENHEIT);
		addUnit(TIME, s);
		// Roots of scaled units do not convert, so the root units are scaled SI roots.
		double rtFt = Math.sqrt(0.3048);
		addUnit(RTI, SI.METER.multiply(s).root(2).multiply(rtFt).label("\u221a(ft\u00b7s)"));
		addUnit(DENSITY, lb.divide(ft.pow(3)));
		addUnit(ACCELERATION, ft.divide(s.pow(2)));
		addUnit(DIFFUSION, ft.pow(2).divide(s));
		addUnit(ANGLE, NonSI.DEGREE_ANGLE);
		addUnit(VELOCITY, ft.divide(s));
		addUnit(AMBIENT_PRESSURE, NonSI.MILLIMETER_OF_MERCURY);
		addUnit(ATM_GRADIENT, R.divide(ft));
		addUnit(SPECIFIC_HEAT, btu.divide(lb.multiply(R)));
		addUnit(SPECIFIC_ENERGY, btu.divide(lb));
		addUnit(ABSORPTION_COEFFICIENT, one.divide(ft));
		addUnit(LJ_SIGMA, NonSI.ANGSTROM);
		addUnit(LJ_EPSILON_K, R);
		addUnit(VISIBILITY, ft);
		addUnit(MOLECULAR_WEIGHT, SI.GRAM.divide(SI.MOLE));
		addUnit(MASS_FRACTION, one.label("kg/kg"));
		addUnit(CONDUCTIVITY, btuPerHr.divide(ft.multiply(R)));
		addUnit(BURNING_RATE, lb.divide(ft.pow(2).multiply(s)));
		addUnit(EXTINGUISHING_COEFFICIENT, ft.pow(2).divide(lb.multiply(s)));
		addUnit(HRRPUA, btuPerHr.divide(ft.pow(2)));
		addUnit(SURFACE_DENSITY, lb.divide(ft.pow(2)));
		addUnit(VOLUME_FLUX, ft.pow(3).divide(ft.pow(2).multiply(s)));
		addUnit(HRRPUV, btuPerHr.divide(ft.pow(3)));
		addUnit(MIXTURE_FRACTION, one.label("kg/kg"));
		addUnit(KAPPA0, one.divide(ft));
		addUnit(UNITLESS, one);
		addUnit(SPRAY_ANGLE, NonSI.DEGREE_ANGLE);
		addUnit(SPRAY_FLOW_RATE, ft.pow(3).multiply(0.133680556).divide(NonSI.MINUTE).label("gal/min"));
		addUnit(OBSCURATION, percent.divide(ft).label("%/ft"));
		addUnit(VOLUME_FRACTION, one.label("mol/mol"));
		addUnit(HEAT_FLUX, btuPerHr.divide(ft.pow(2)));
		addUnit(AGENT_INSERT_RATE, one.divide(s));
		addUnit(DIVERGENCE, one.divide(s));
		addUnit(H, ft.pow(2).divide(s.pow(2)));
		addUnit(HEAT_RATE, btu.divide(s));
		addUnit(MASS_FLOW, lb.divide(s));
		addUnit(PRESSURE, SI.PASCAL);
		addUnit(SOOT_DENSITY, SI.MILLI(SI.GRAM).divide(SI.METER.pow(3)));
		addUnit(VISCOSITY, lb.divide(ft.multiply(s)));
		addUnit(FORCE, lbf);
		addUnit(MOMENT_OF_INERTIA, lb.multiply(ft.pow(2)));
		addUnit(MLRPUA, lb.divide(ft.pow(2).multiply(s)));
		addUnit(MASS_FLUX, lb.divide(ft.pow(2).multiply(s)));
		addUnit(HEAT_OF_REACTION, btu.divide(lb));
		addUnit(HEAT_OF_VAPORIZATION, btu.divide(lb));
		addUnit(HEAT_OF_COMBUSTION, btu.divide(lb));
		addUnit(PRE_EXPONENTIAL_FACTOR, one.divide(s));
		addUnit(EXTINCTION_COEFFICIENT, one.divide(ft));
		addUnit(MASS_EXTINCTION_COEFFICIENT, ft.pow(2).divide(lb));
		addUnit(ACTIVATION_ENERGY, btu.divide(SI.KILO(SI.MOLE)));
		addUnit(DROPLET_DENSITY, one.divide(ft.pow(3)));
		addUnit(VOLUME, ft.pow(3));
		addUnit(ASPIRATION_OBSCURATION, percent.divide(ft).label("%/ft"));
		addUnit(K_FACTOR, SI.METER.pow(3).divide(s.multiply(SI.PASCAL.root(2))).multiply(0.003785411784 / (60 * Math.sqrt(6894.757293168))).label("gal/(min\u00b7psi\u00bd)"));
		addUnit(OPERATING_PRESSURE, lbf.divide(NonSI.INCH.pow(2)).label("psi"));
		addUnit(C_FACTOR, SI.METER.divide(s).root(2).multiply(rtFt).label("\u221a(ft/s)"));
		addUnit(DIAMETER, SI.MICRO(SI.METER));
		addUnit(ENTHALPY, btu);
		addUnit(OPTICAL_DENSITY, one.divide(ft));
		addUnit(RELATIVE_HUMIDITY, percent);
		addUnit(SPECIFIC_ENTHALPY, btu.divide(lb));
		addUnit(AREA, ft.pow(2));
		addUnit(DAMPING, lb.divide(s));
		addUnit(ANGULAR_VELOCITY, SI.RADIAN.divide(s));
		addUnit(AGENT_DENSITY, one.divide(ft.pow(2)));
		addUnit(VAPOR_FLUX, lb.divide(ft.pow(2).multiply(s)));
		addUnit(HEATING_RATE, R.divide(NonSI.MINUTE));
		addUnit(MASS_PER_LENGTH, lb.divide(ft));
	}

	public static EnglishUS getInstance() {
		return s_instance;
	}

	public static Unit unit(int type) {
		return s_instance.getUnit(type);
	}
}
