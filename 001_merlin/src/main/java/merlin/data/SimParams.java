package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * Simulation settings. restoreFrom copies them by reflection over public fields, so a setting is
 * copied or reset only while it stays a public field.
 */
public class SimParams implements Serializable {

	static final long serialVersionUID = 8116442157363966490L;

	public SimParams() {
	}

	// flag indicating if sim should stop at a specific time
	public boolean runTimeMaxFlag = true;
	// time at which simulation should end.
	public UnitDouble runTimeMax = new UnitDouble(3600.0, org.jscience.physics.units.SI.SECOND);
	// always show visualization frame
	public boolean showVis = false;
	// use the HPA* algorithm or the Pseudo Potential Function algorithm
	public boolean useHPA = true;
	// flag indicating if max edge length, for adaptive HPA* is on, if so only
	// check for better
	// paths if locs have moved this far.
	public boolean maxEdgeLengthFlag = false;
	// max edge length, for adaptive HPA* is on, if so only check for better
	// paths if locs have moved this far.
	public UnitDouble maxEdgeLength = new UnitDouble(2.5, org.jscience.physics.units.SI.METER);
	// min angle (in radians) for steering,
	// no steering if desired heading and current heading are within this angle
	// of eachother
	public double minAngle = 0.0;

	// time between simulation updates
	public UnitDouble dtSim = new UnitDouble(0.025, org.jscience.physics.units.SI.SECOND);
	// time between visualization updates
	public UnitDouble dtVis = new UnitDouble(0.250, org.jscience.physics.units.SI.SECOND);
	// time between printing overall status
	public UnitDouble dtStatus = new UnitDouble(0.500, org.jscience.physics.units.SI.SECOND);
	// time between recording CSV data
	public UnitDouble dtCSV = new UnitDouble(1.0, org.jscience.physics.units.SI.SECOND);
	public UnitDouble dtSnapshot = new UnitDouble(120.0, org.jscience.physics.units.SI.SECOND);
	public UnitDouble dtSteerUpdate = new UnitDouble(0.100, org.jscience.physics.units.SI.SECOND);

	// turn collision handling on and off globally
	public boolean handleCollisions = true;
	// if we should attempt to steer around static obstacles (walls)
	public boolean reactiveSteering = true;
	// if we should use inertia in steering (or just update vel to match steer
	// request)
	public boolean inertia = true;
	// parameter for tell agents that their max vel will be the acheivable
	// density for their desired vel
	public boolean velFromDensity = false;
	// if true, doors will be handled like queues, People are held in one space
	// of the door and only
	// moved to the next space if there is room
	public boolean useDoorQueues = false;
	// if true, steering will be done with wall-slide instead of wall-avoid (the
	// astarPseudo algorithm uses wall-Avoid instead of wall-slide)
	public boolean wallSlide = true;
	public boolean printPerformance = false;
	public UnitDouble densityMax = new UnitDouble(1.88, SIUS.unit(UnitSystem.INV_OCC_DENSITY));

	public UnitDouble doorBoundaryLayer = new UnitDouble( 150.0, SI.MILLI(SI.METER));
	// flag indicating if doors have to throttle flow
	public boolean doorFlowDensityFlag = false;
	// min density for flow through a door
	public UnitDouble doorFlowDensityMin = new UnitDouble(1.9, SIUS.unit(UnitSystem.INV_OCC_DENSITY));
	// max density for flow through a door
	public UnitDouble doorFlowDensityMax = new UnitDouble(3.0, SIUS.unit(UnitSystem.INV_OCC_DENSITY));
	
	public UnitDouble maxTrimError = new UnitDouble(1.0,org.jscience.physics.units.NonSI.INCH);

	public void reset() {
		// A fresh instance holds every default. restoreFrom skips nulls, so only non-null defaults
		// are copied.
		restoreFrom(new SimParams());
	}

	public void restoreFrom(SimParams that) {

		// getFields lists only public fields. The package-private serialVersionUID is never
		// touched.
		for (Field f : getClass().getFields()) {
			try {
				// A null in the source never overwrites; the current value stays.
				if (f.get(that) != null)
					f.set(this, f.get(that));
			} catch (IllegalAccessException e) {
				// A field that cannot be read or written is reported and skipped; the other fields
				// are still copied.
				e.printStackTrace();
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Fields missing from an older stream come back at their Java defaults (null for
		// UnitDouble), not at the initializers above, because no constructor runs.
		in.defaultReadObject();
		// Version fix-ups apply only to MerlinOIS streams. A plain ObjectInputStream leaves
		// missing fields null.
		if (in instanceof MerlinOIS) {
			MerlinOIS min = (MerlinOIS) in;
			// Added this for when dtSteerUpdate was added
			if (min.getVersion() < MerlinIO.VER_0004) {
				// Streams before version 4 lack dtSteerUpdate. They get zero, not the 0.100 s
				// default.
				this.dtSteerUpdate = new UnitDouble(0.0, org.jscience.physics.units.SI.SECOND);
			}
			if (min.getVersion() < MerlinIO.VER_0007) {
				// Streams before version 7 lack maxTrimError. They get the same 1 inch as the
				// initializer.
				this.maxTrimError = new UnitDouble(1.0,org.jscience.physics.units.NonSI.INCH);
			}
		}
	}

}
