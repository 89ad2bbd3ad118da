package eltabex.io.fds.v5.renderers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.ExSpec;
import eltabex.domain.IPyroObject;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.measure.ObjectMsr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.particle.Particle;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.MeasurementMap;

import melvotra.units.UnitDouble;

public class Plot3dRenderer extends AFDS5Renderer {

	private final MeasurementMap d_measurementsMap;

	public Plot3dRenderer(MeasurementMap mmap) {
		d_measurementsMap = mmap;
	}

	/**{@inheritDoc} */
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Plot3d.class);
	}

	/**{@inheritDoc} */
	@Override
	public void fillSingletonRecords(SingletonRecords sr, IPyroObject o) {
		Plot3d obj = (Plot3d) o;
		FDSRecord record = sr.dumpRec;
		Set<Measurement> measurements = obj.getMeasurements();
		// With no measurements, only DT_PL3D is set and the quantity arrays are left unwritten.
		if (measurements.isEmpty()) {
			// Get a time that is after the simulation duration if possible so that
			// PLOT3D output files are not dumped (DT_PL3D is the time-step between
			// dumps which is superfluous if we're not requesting any).
			// When we don't have a domain we have to resort to a fixed time.
			UnitDouble dt;
			if (obj.getDomain() !=null ) {
				// For example, a stop time of 600 s gives 1600 s, later than any dump time within
				// the run.
				dt = obj.getDomain().getSimParams().getTime()
					.getStopTime().add(new UnitDouble(1000.0, SI.SECOND));
			} else {
				dt = new UnitDouble(100000.0, SI.SECOND);
			}
			record.setValue("DT_PL3D", dt);
			return;
		}

		// Organize the measurement list
		ArrayList<String> fdsQuantitiesList = new ArrayList<String>(5);
		ArrayList<String> exSpecs = new ArrayList<String>(5);
		ArrayList<String> parts = new ArrayList<String>(5);

		// The three lists run in parallel: index m in each describes the same measurement.
		for (Measurement m : measurements) {
			fdsQuantitiesList.add(d_measurementsMap.getFDSName(m));
			String exSpec = null;
			String part = null;
			if (m instanceof ObjectMsr) {
				ObjectMsr om = (ObjectMsr) m;
				if (om.getSource() instanceof ExSpec) {
					exSpec = om.getSource().getName();
				}
				else if (om.getSource() instanceof Particle) {
					part = om.getSource().getName();
				}
			}
			exSpecs.add(exSpec);
			parts.add(part);
		}

		// If all of the default quantities are requested, nothing more needs
		// to be written.
		int defQuantsFound = 0;
		for (String fdsQuant : fdsQuantitiesList) {
			if (FDS5Const.DEF_PLOT3D_QUANTITIES.contains(fdsQuant)) {
				defQuantsFound++;
			}
		}
		// The record is left untouched here, so the default quantities apply.
		if (defQuantsFound == FDS5Const.DEF_PLOT3D_QUANTITIES.size()) {
			return;
		}

		// Create the available indices.  The order depends on whether exactly
		// two quantities are requested.
		ArrayList<Integer> availIxes = fdsQuantitiesList.size() == 2 ?
			new ArrayList<Integer>(Arrays.asList(
				new Integer[] { 3, 2, 1, 4, 0 })) :
			new ArrayList<Integer>(Arrays.asList(
				new Integer[] { 4, 3, 2, 1, 0 }));

		// Create the actual arrays we will use to store everything
		FDSArray<String> fdsQuantities = new FDSArray<String>(null, null, null, null, null);
		FDSArray<String> fdsSpecIds = new FDSArray<String>(null, null, null, null, null);
		FDSArray<String> fdsPartIds = new FDSArray<String>(null, null, null, null, null);

		// Fill in any velocities that we're given
		fillArray(fdsQuantities, availIxes, fdsQuantitiesList, exSpecs, parts, Measurements.U_VELOCITY, 1);
		fillArray(fdsQuantities, availIxes, fdsQuantitiesList, exSpecs, parts, Measurements.V_VELOCITY, 2);
		fillArray(fdsQuantities, availIxes, fdsQuantitiesList, exSpecs, parts, Measurements.W_VELOCITY, 3);

		// Fill in any remaining quantities/exspecs
		for (int m = 0; m < fdsQuantitiesList.size() && !availIxes.isEmpty(); ++m) {
			Integer ix = availIxes.remove(availIxes.size() - 1);
			fdsQuantities.set(ix, new String[] { fdsQuantitiesList.get(m) });
			fdsSpecIds.set(ix, new String[] { exSpecs.get(m) });
			fdsPartIds.set(ix, new String[] { parts.get(m) });
		}

		record.setValue("PLOT3D_QUANTITY", fdsQuantities);
		record.setValue("PLOT3D_SPEC_ID", fdsSpecIds);
		record.setValue("PLOT3D_PART_ID", fdsPartIds);
	}

	private void fillArray(FDSArray<String> array, ArrayList<Integer> availIxes,
			ArrayList<String> quants, ArrayList<String> exSpecs, ArrayList<String> parts,
			Measurement quantity, int ix)
	{
		String fdsName = d_measurementsMap.getFDSName(quantity);
		int pos = quants.indexOf(fdsName);
		// Only the first matching quantity is moved; removing it keeps the later loop from placing
		// it a second time.
		if (pos >= 0) {
			// keep the spec and particle lists aligned with the quantities
			quants.remove(pos);
			exSpecs.remove(pos);
			parts.remove(pos);
			array.set(ix, new String[] { fdsName });
			availIxes.remove(new Integer(ix)); // remove by value, not by index
		}
	}

}
