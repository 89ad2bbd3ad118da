/*
 * Turns each Grid into an FDS MESH record, followed by TRNX, TRNY and TRNZ records that describe
 * uneven cell spacing along each axis. fillSingletonRecords scans every grid first. If any grid
 * has time-step synchronization off, it writes SYNCHRONIZE=F on the shared time record and sets a
 * flag, and render reads that flag later. A running grid counter supplies the 1-based MESH_NUMBER
 * of the TRN records, so the numbering follows the order in which render is called.
 */
package eltabex.io.fds.v5.renderers;

import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

public class GridRenderer extends AFDS5Renderer
{
	/**
	 * Count of grids rendered so far. TRN records write this count plus one, so the first rendered
	 * grid is mesh 1.
	 */
	private int d_gridIx = 0;
	
	// whether meshes must write SYNCHRONIZE explicitly
	private boolean d_writeSync;
	
	public GridRenderer() {
		super();
		d_writeSync = false;
	}
	
	@Override
	public void getPyroTypes(Set<Class<? extends IPyroObject>> types) {
		types.add(Grid.class);
	}

	@Override
	public void fillSingletonRecords(SingletonRecords sr, Collection<? extends IPyroObject> objs)
	{
		// write SYNCHRONIZE=F if any grid has it false
		boolean syncAllMeshes = true;
		for (IPyroObject o : objs) {
			Grid g = (Grid)o;
			if (!g.syncTimeStep()) {
				syncAllMeshes = false;
				break;
			}
		}
		if (!syncAllMeshes) {
			d_writeSync = true;
			sr.timeRec.setValue("SYNCHRONIZE", false, true);
		}
	}
	
	@Override
	public boolean render(IFDSRecordRenderer props, IPyroObject o) {	
		Grid obj = (Grid)o;
		writeMeshRecord(props, obj);
		writeTRNRecords(props, obj, "TRNX", obj.getMinPoint().xu(),
			obj.getMaxPoint().xu(), obj.getXDivisions());
		writeTRNRecords(props, obj, "TRNY", obj.getMinPoint().yu(),
			obj.getMaxPoint().yu(), obj.getYDivisions());
		writeTRNRecords(props, obj, "TRNZ", obj.getMinPoint().zu(),
			obj.getMaxPoint().zu(), obj.getZDivisions());
		d_gridIx++;
		return true;
	}

	private void writeMeshRecord(IFDSRecordRenderer props, Grid obj)
	{
		FDSRenderRecord rec = FDS5Const.newRenderRecord("MESH");
		rec.setValue("ID", obj.getName());
		rec.setValue("FYI", obj.getFYI(), false);
		// A mesh gets SYNCHRONIZE=T only if fillSingletonRecords already found a grid with
		// synchronization off. If every grid synchronizes, or render runs before that scan, no
		// mesh carries the key.
		if (obj.syncTimeStep() && d_writeSync)
			rec.setValue("SYNCHRONIZE", true, true);
		renderColor(rec, true, obj.getColor(), "RGB", "COLOR", "TRANSPARENCY");
		
		// IJK is the number of divisions per axis, so 10, 20 and 5 cell sizes give IJK 10,20,5.
		FDSArray<Integer> ijk = new FDSArray<Integer>(obj.getXDivisions().length,
			obj.getYDivisions().length, obj.getZDivisions().length);
		rec.setValue("IJK", ijk);
		
		renderXB(rec, "XB", obj.getMinPoint(), obj.getMaxPoint());
		
		if (obj.getEvacuation()) {
			rec.setValue("EVACUATION", obj.getEvacuation());
			rec.setValue("EVAC_HUMANS", obj.getEvacHumans(), false);
			rec.setValue("EVAC_Z_OFFSET", obj.getEvacZOffset(), false);
		}
		
		props.render(rec, obj);
	}
	
	private void writeTRNRecords(IFDSRecordRenderer props, Grid grid, String recName,
		UnitDouble minu, UnitDouble maxu, UnitDouble[] divisions)
	{
		assert(divisions.length > 0);
		// Returns when there are no divisions even if assertions are disabled, because vals[0] is
		// read below.
		if (divisions.length <= 0)
			return;
		
		//RLE, primary cell size, cell center
		double[] vals = new double[divisions.length];

		{
			Unit u = SIUS.getInstance().getLengthUnit();
			boolean uniform = true;
			for (int i = 0; i < divisions.length; i++) {
				vals[i] = divisions[i].getValue(u);
				if (vals[i] != vals[0])
					uniform = false;
			}
			
			// Cell sizes are compared exactly in SI length units. If all of them match, the
			// spacing is uniform and this axis gets no TRN record.
			if (uniform)
				return;
			
			double min = minu.getValue(u);
			double max = maxu.getValue(u);
			// This is the cell size the axis would have if it were uniform. Each cell advances the
			// computational coordinate by this amount.
			double ccMult = (max - min) / vals.length;
			
			double numSame = 1.0;
			double sizeLast = vals[0];
			
			double pc = min + sizeLast;
			double ccLast = min;
			
			// Walks runs of equal cell sizes. When the size changes, it writes CC, the
			// computational end of the run, and PC, its physical end. For example, min 0, max 4
			// and sizes 0.5,0.5,1,2 give ccMult 1, which yields CC=2 PC=1 and then CC=3 PC=2. The
			// last run ends at max and is never written.
			for (int m = 1; m < vals.length; m++) {
				if (vals[m] == sizeLast) {
					numSame++;
				}
				else {
					double ccCurrent = ccLast + (numSame * ccMult);
					FDSRenderRecord trnRec = FDS5Const.newRenderRecord(recName);
					trnRec.setComment(grid.getName());
					trnRec.setValue("CC", new UnitDouble(ccCurrent, u));
					trnRec.setValue("PC", new UnitDouble(pc, u));
					trnRec.setValue("MESH_NUMBER", d_gridIx+1);
					props.render(trnRec, grid);
					
					//reset
					numSame = 1.0;
					sizeLast = vals[m];
					ccLast = ccCurrent;
				}
				
				pc += vals[m];
			}
		}
	}
}
