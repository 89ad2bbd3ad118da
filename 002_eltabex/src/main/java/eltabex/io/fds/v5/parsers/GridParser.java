/*
 * Gathers MESH, TIME and TRNX/TRNY/TRNZ records into temporary per-mesh data, then builds Grid
 * objects in done() and adds them to the container's grid manager. Meshes are numbered in the
 * order their MESH records are accepted. Each transformation record attaches to a mesh by index,
 * either from MESH_NUMBER or as the next mesh to be read. An axis with transformation cards gets
 * piece-wise linear cell widths, and any other axis gets uniform cells. A TIME record's
 * SYNCHRONIZE setting decides whether time-step synchronisation is set per mesh or for all meshes.
 */
package eltabex.io.fds.v5.parsers;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * Parses grid records.
 */
public class GridParser extends AFDS5Parser {

	/**
	 * Indexed from 0 in record order; the index is the same key used in d_xformInfos.
	 */
	private final List<TempGridInfo> d_gridInfos;
	private final Map<Integer, TransformInfo> d_xformInfos;

	/**
	 * True only when the last TIME record carrying SYNCHRONIZE set it false. In that case each
	 * mesh is synchronised only if its own SYNCHRONIZE is true; otherwise every mesh is
	 * synchronised.
	 */
	private boolean d_syncSpecifiedPerMesh = false;
	
	private static final String s_defGridName = "Mesh";
	
	public GridParser(FDS5ParsingInfo parsingInfo) {
	
		super(parsingInfo);
		d_gridInfos = new ArrayList<TempGridInfo>();
		d_xformInfos = new HashMap<Integer, TransformInfo>();
	}

	public void getRecordTypes(Set<String> types) {

		types.add("TIME");
		types.add("MESH");
		types.add("TRNX");
		types.add("TRNY");
		types.add("TRNZ");
	}

	public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
	}

	@Override
	public boolean process(FDSParseRecord rec) throws
													FDSRecordFormatException {

		if (rec.getType().equals("TIME")) {
			return processTimeRec(rec);
		}
		else if (rec.getType().equals("MESH")) {
			return processMeshRec(rec);
		}
		else if (rec.getType().equals("TRNX")) {
			// The second argument picks the axis list in TransformInfo: 0 for x, 1 for y, 2 for z.
			return processTRN(rec, 0);
		}
		else if (rec.getType().equals("TRNY")) {
			return processTRN(rec, 1);
		}
		else if (rec.getType().equals("TRNZ")) {
			return processTRN(rec, 2);
		}

		// Reached only for a type not listed in getRecordTypes.
		assert false;
		return false;
	}

	private boolean processTimeRec(FDSParseRecord rec) {

		if (rec.contains("SYNCHRONIZE")) {
			d_syncSpecifiedPerMesh = !rec.getBoolean("SYNCHRONIZE", false);
		}
		
		return true;
	}

	private boolean processMeshRec(FDSParseRecord rec) throws
														FDSRecordFormatException {

		// Not sure what to do about cylindrical grids. We definitely don't
		// handle them now.
		//
		boolean cylindrical = (Boolean) rec.get("CYLINDRICAL", true);
		// The info is added only after this check, so a rejected cylindrical mesh takes no index,
		// and later MESH_NUMBER values count only the accepted meshes.
		if (cylindrical) {
			addWarning(rec,
						Intl.__("EltaBex does not currently support cylindrical grids."),
						Intl.__("Adding record to \"Additional Records\" section."));
			return false;
		}

		TempGridInfo gi = new TempGridInfo();
		d_gridInfos.add(gi);
		
		String name = (String) rec.get("ID");
		// A missing or empty ID keeps the default name "Mesh".
		if (name != null && !name.equals("")) {
			gi.d_gridName = name;
		}
		
		gi.d_fyi = rec.getString("FYI", false);

		gi.d_sync = (Boolean) rec.get("SYNCHRONIZE", false);

		gi.d_color = parseColor(rec, "RGB", "COLOR", "TRANSPARENCY", false);

		UnitPoint3D[] xb = parseXB(rec, "MESH", "XB", true);
		gi.d_min = xb[0];
		gi.d_max = xb[1];

		FDSArray<Integer> ijk = rec.getArray("IJK", true);
		// IJK must hold at least three values, one cell count per axis.
		gi.d_div = new int[] {ijk.get(0).intValue(),
								ijk.get(1).intValue(),
								ijk.get(2).intValue()};

		gi.d_evacuation = rec.getBoolean("EVACUATION");
		gi.d_evacHumans = rec.getBoolean("EVAC_HUMANS");
		gi.d_evacZOffset = rec.getUnitDouble("EVAC_Z_OFFSET");

		return true;
	}

	private boolean processTRN(FDSParseRecord rec, int trnix) throws
														FDSRecordFormatException {

		TRNCard trn = new TRNCard(rec);

		int gix;
		
		if (rec.contains("MESH_NUMBER")) {
			// MESH_NUMBER is 1-based, so 1 selects d_gridInfos index 0.
			gix = rec.getInteger("MESH_NUMBER").intValue() - 1;
		}
		else {
			// Without MESH_NUMBER the card goes to the mesh that has not been read yet. For
			// example, after two MESH records it goes to index 2, the third mesh.
			gix = d_gridInfos.size();
		}

		trn.d_ideriv = rec.contains("IDERIV") ?
							rec.getInteger("IDERIV", false).intValue() : 0;
	
		// Both CC and PC are required, and the error is raised before any card is stored.
		if (!rec.contains("CC") || !rec.contains("PC")) {
			throw new FDSRecordFormatException(rec,
											String.format(
												Intl.__("Each Mesh transformation must specify %1$s and %2$s."),
												"CC", "PC"));
		}
		trn.cc = (UnitDouble) rec.get("CC", false);
		trn.pc = (UnitDouble) rec.get("PC", false);

		TransformInfo ti = d_xformInfos.get(gix);
		if (ti == null) {
			ti = new TransformInfo();
			d_xformInfos.put(gix, ti);
		}

		// Cards are kept in record order; applyTransform rejects them unless CC and PC both
		// increase strictly in that order.
		ti.d_trn[trnix].add(trn);

		return true;
	}

	@Override
	public void done() throws FDSRecordFormatException {
		createGrids();
	}
	
	private void createGrids() throws FDSRecordFormatException {

		GridList gridlist = getContainer().getGridManager();
		
		for (int gix = 0; gix < d_gridInfos.size(); ++gix) {

			TempGridInfo gi = d_gridInfos.get(gix);
			// Only indices with an accepted MESH record are visited, so transformation info stored
			// under any other index is never used.
			TransformInfo ti = d_xformInfos.get(gix);

			Grid grid;
			
			if (ti == null) {
				grid = new Grid(gi.d_gridName,
								gi.d_min, gi.d_max,
								gi.d_div[0], gi.d_div[1], gi.d_div[2]);
			}
			else {
				grid = createTransformedGrid(gi, ti);
			}

			grid.setFYI(gi.d_fyi);
			grid.setColor(gi.d_color);
			
			boolean sync;
			// With TIME SYNCHRONIZE=false and a mesh that sets nothing, d_sync is null and the
			// mesh is not synchronised; with TIME SYNCHRONIZE true or absent, every mesh is
			// synchronised.
			if (d_syncSpecifiedPerMesh) {
				if (gi.d_sync != null) {
					sync = gi.d_sync.booleanValue();
				}
				else {
					sync = false;
				}
			}
			else {
				sync = true;
			}
			grid.setSyncTimeStep(sync);

			if (gi.d_evacuation != null) {
				grid.setEvacuation(gi.d_evacuation.booleanValue());
			}

			if (gi.d_evacHumans != null) {
				grid.setEvacHumans(gi.d_evacHumans.booleanValue());
			}

			if (gi.d_evacZOffset != null) {
				grid.setEvacZOffset(gi.d_evacZOffset);
			}

			// The make-unique task runs on the grid before the add task puts it in the list.
			gridlist.taskMakeUnique(grid).run();
			gridlist.taskAdd(grid).run();
			
			flagObjectAdded(grid);
		}
	}

	private Grid createTransformedGrid(TempGridInfo gi, TransformInfo ti) throws
														FDSRecordFormatException {

		UnitDouble[][] divs = new UnitDouble[3][];

		UnitDouble[] mins = new UnitDouble[] {gi.d_min.xu(), gi.d_min.yu(), gi.d_min.zu()};
		UnitDouble[] maxes = new UnitDouble[] {gi.d_max.xu(), gi.d_max.yu(), gi.d_max.zu()};
		
		for (int m = 0; m < 3; ++m) {
			// Only axes that received TRN cards are transformed; the other axes of the same mesh
			// are divided evenly.
			if (!ti.d_trn[m].isEmpty()) {
				divs[m] = applyTransform(ti.d_trn[m], gi.d_div[m], mins[m], maxes[m]);
			}
			else {
				divs[m] = Grid.makeUniformDivisions(gi.d_div[m], mins[m], maxes[m]);
			}
		}

		return new Grid(gi.d_gridName, gi.d_min, gi.d_max, divs[0], divs[1], divs[2]);
	}

	private UnitDouble[] applyTransform(List<TRNCard> xforms, int numDiv, UnitDouble minu, UnitDouble maxu) throws
														FDSRecordFormatException {

		// Really shouldn't assume meters.
		//
		Unit lu = SI.METER;

		UnitDouble lastcc = null;
		UnitDouble lastpc = null;

		// Validate the cc's and pc's.
		//
		for (TRNCard tc : xforms) {

			if (tc.d_ideriv != 0) {
				addWarning(tc.d_rec,
							Intl.__("EltaBex only supports piece-wise linear mesh transformations."),
							Intl.__("Treating transformation as a piece-wise linear coordinate."));
			}

			// Every CC and PC must lie within this axis's [min, max], ends included.
			if (tc.cc.compareTo(minu) < 0 || tc.cc.compareTo(maxu) > 0 ||
				tc.pc.compareTo(minu) < 0 || tc.pc.compareTo(maxu) > 0) {

				throw new FDSRecordFormatException(tc.d_rec,
											String.format(
												Intl.__("%1$s and %2$s must be between %3$g and %4$g inclusive."),
												"CC", "PC",
												minu.getValue(lu),
												maxu.getValue(lu)));
			}

			// Equal consecutive values fail too, so CC and PC both increase strictly from card to
			// card.
			if ((lastcc != null && tc.cc.compareTo(lastcc) <= 0) ||
				(lastpc != null && tc.pc.compareTo(lastpc) <= 0)) {

				throw new FDSRecordFormatException(tc.d_rec,
											String.format(
												Intl.__("%1$s and %2$s must be specified in increasing order."),
												"CC", "PC"));
			}

			lastcc = tc.cc;
			lastpc = tc.pc;
		}
		
		UnitDouble[] divs = new UnitDouble[numDiv];

		// Number of cells that we have processed so far.
		//
		int numOldCells = 0;

		double min = minu.getValue(lu); 
		double max = maxu.getValue(lu); 

		double oldPC = min;
		double oldCC = min;

		// Cells per unit length of the computational coordinate. For example, 20 cells over 0 to
		// 10 give 2.
		double factor = numDiv / (max - min);

		// Spans still to come that need a cell: one per card, and the last one when it ends short
		// of max.
		int numLater = xforms.size() + (xforms.get(xforms.size() - 1).pc.compareTo(maxu) < 0 ? 1 : 0);

		for (TRNCard xform : xforms) {

			double cc = xform.cc.getValue(lu); 
			double pc = xform.pc.getValue(lu); 

			// With factor 2, CC=4 and PC=2 give 8 cells of width 0.25. Cells are counted from min,
			// so rounding does not add up over the cards; a span with a PC width keeps at least one
			// cell and leaves one for each span after it.
			numLater--;
			int numCells = (int) Math.round((cc - min) * factor) - numOldCells;
			// Continuing the example, numLater has become 1, so the count is capped at 20 - 0 - 1
			// = 19. The value 8 passes the cap, and the lower bound of 1 does not apply.
			numCells = Math.max(pc > oldPC ? 1 : 0, Math.min(numCells, numDiv - numOldCells - numLater));

			double cellWid = (pc - oldPC) / numCells;

			oldPC = pc;
			oldCC = cc;

			Arrays.fill(	divs,
							numOldCells,
							numOldCells + numCells,
							new UnitDouble(cellWid, lu));

			numOldCells += numCells;
		}

		// The remaining cells fill the span after the last transformation point.
		//
		int numCells = numDiv - numOldCells;
		double cellWid = (max - oldPC) / numCells;

		Arrays.fill(	divs,
						numOldCells,
						numOldCells + numCells,
						new UnitDouble(cellWid, lu));

		return divs;
	}
	
	/**
	 * One TRN record; the record is kept so warnings and errors can point back to it.
	 */
	private static class TRNCard {

		public final FDSParseRecord d_rec;

		public int d_ideriv;
		public UnitDouble cc;
		public UnitDouble pc;

		public TRNCard(FDSParseRecord record) {
			d_rec = record;
		}
	}
	
	/**
	 * Mesh settings held until done(); a null Boolean or offset means the record did not set it,
	 * and the grid keeps its own default.
	 */
	private static class TempGridInfo {

		public String d_gridName = s_defGridName;
		
		public String d_fyi;
		public Boolean d_sync;
		public Color d_color;
		public UnitPoint3D d_min;
		public UnitPoint3D d_max;
		public int[] d_div;

		public Boolean d_evacuation;
		public Boolean d_evacHumans;
		public UnitDouble d_evacZOffset;
	}

	/**
	 * One list of cards per axis, indexed x, y, z, created empty so that axes without cards test
	 * as empty.
	 */
	private static class TransformInfo {

		public List<TRNCard>[] d_trn;

		@SuppressWarnings("unchecked")
		public TransformInfo() {

			d_trn = new ArrayList[3];

			d_trn[0] = new ArrayList<TRNCard>();
			d_trn[1] = new ArrayList<TRNCard>();
			d_trn[2] = new ArrayList<TRNCard>();
		}
	}
}
