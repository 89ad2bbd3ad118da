package eltabex.domain.evac;

import java.awt.Color;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * A PERS record: the properties of a type of agent. A new Pers holds the FDS+Evac defaults of
 * every field, the global ones included (the model keeps one Pers for the global fields).
 */
public class Pers extends AEvacObject {
	static final long serialVersionUID = 1;

	public Pers(String name) {
		super(name);
		dist("DET_EVAC_DIST", "DET_", 0, 0, SI.SECOND);
		dist("PRE_EVAC_DIST", "PRE_", 0, 10, SI.SECOND);
		dist("DIAMETER_DIST", "DIA_", 1, 0.51, SI.METER);
		d_props.put("DIA_PARA", 0.07);
		d_props.put("DIA_LOW", new UnitDouble(0.44, SI.METER));
		d_props.put("DIA_HIGH", new UnitDouble(0.58, SI.METER));
		dist("VELOCITY_DIST", "VEL_", 1, 1.25, SIUS.unit(UnitSystem.VELOCITY));
		d_props.put("VEL_PARA", 0.3);
		d_props.put("VEL_LOW", SIUS.newud(0.95, UnitSystem.VELOCITY));
		d_props.put("VEL_HIGH", SIUS.newud(1.55, UnitSystem.VELOCITY));
		dist("TAU_EVAC_DIST", "TAU_", 1, 1.0, SI.SECOND);
		d_props.put("TAU_PARA", 0.1);
		d_props.put("TAU_LOW", new UnitDouble(0.8, SI.SECOND));
		d_props.put("TAU_HIGH", new UnitDouble(1.2, SI.SECOND));
		d_props.put("D_TORSO_MEAN", new UnitDouble(0.30, SI.METER));
		d_props.put("D_SHOULDER_MEAN", new UnitDouble(0.19, SI.METER));
		d_props.put("TAU_ROT", new UnitDouble(0.2, SI.SECOND));
		d_props.put("M_INERTIA", SIUS.newud(4.0, UnitSystem.MOMENT_OF_INERTIA));
		d_props.put("FCONST_A", SIUS.newud(2000, UnitSystem.FORCE));
		d_props.put("FCONST_B", new UnitDouble(0.08, SI.METER));
		d_props.put("L_NON_SP", 0.5);
		d_props.put("C_YOUNG", SIUS.newud(120000, UnitSystem.FORCE));
		d_props.put("KAPPA", SIUS.newud(240000, UnitSystem.FORCE));
		// global fields
		d_props.put("FAC_A_WALL", 1.0);
		d_props.put("FAC_B_WALL", 0.5);
		d_props.put("LAMBDA_WALL", 0.2);
		d_props.put("FC_DAMPING", SIUS.newud(500, UnitSystem.DAMPING));
		d_props.put("V_ANGULAR", SIUS.newud(8.0, UnitSystem.ANGULAR_VELOCITY));
		d_props.put("NOISEME", 0.0);
		d_props.put("NOISETH", 0.01);
		d_props.put("NOISECM", 3.0);
		d_props.put("HUMAN_SMOKE_HEIGHT", new UnitDouble(1.6, SI.METER));
		d_props.put("TDET_SMOKE_DENS", SIUS.newud(0, UnitSystem.SOOT_DENSITY));
		d_props.put("FED_DOOR_CRIT", 0.000001);
		d_props.put("SMOKE_MIN_SPEED", SIUS.newud(0.1, UnitSystem.VELOCITY));
		d_props.put("DENS_INIT", SIUS.newud(0, UnitSystem.AGENT_DENSITY));
		d_props.put("EVAC_DT_MAX", new UnitDouble(0.01, SI.SECOND));
		d_props.put("EVAC_DT_MIN", new UnitDouble(0.001, SI.SECOND));
		d_props.put("NOT_RANDOM", false);
		d_props.put("COLOR_METHOD", -1);
		d_props.put("OUTPUT_SPEED", false);
		d_props.put("OUTPUT_FED", false);
		d_props.put("OUTPUT_CONTACT_FORCE", false);
		d_props.put("OUTPUT_TOTAL_FORCE", false);
		d_props.put("AVATAR_COLOR", Color.BLACK);
		d_props.put("DEAD_COLOR", Color.BLACK);
	}

	/**
	 * A Pers that starts from the fields of <code>defaults</code> (one of
	 * PersList.PREDEFINED) and names it as its DEFAULT_PROPERTIES; null gives the plain defaults.
	 */
	public Pers(String name, Pers defaults) {
		this(name);
		if (defaults != null) {
			d_props.putAll(defaults.d_props);
			d_props.put("DEFAULT_PROPERTIES", defaults.getName());
		}
	}

	/**
	 * Sets a distribution: its type, its mean and, equal to the mean, its bounds; no parameters.
	 */
	private void dist(String keyDist, String prefix, int type, double mean, Unit unit) {
		d_props.put(keyDist, type);
		d_props.put(prefix + "MEAN", new UnitDouble(mean, unit));
		d_props.put(prefix + "PARA", 0.0);
		d_props.put(prefix + "PARA2", 0.0);
		d_props.put(prefix + "LOW", new UnitDouble(mean, unit));
		d_props.put(prefix + "HIGH", new UnitDouble(mean, unit));
	}
}
