package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.IntValueRange;
import eltabex.legacy_2006_2.melvotra.util.ValueRange;

/**
 * A mesh (FDS 4 GRID and PDIM): the box from min to max and the widths of its cells along x, y and
 * z.
 */
public class Grid extends ADomainObject<PyroMod> implements Serializable, IFDSRenderable, IPyroObject, UniqueElement {
	static final long serialVersionUID = 1L;

	private static final Hashtable<String, ValueRange> d_ranges = new Hashtable<String, ValueRange>();
	static {
		d_ranges.put("IBAR", IntValueRange.createCheckedMin(1, true));
		d_ranges.put("JBAR", IntValueRange.createCheckedMin(1, true));
		d_ranges.put("KBAR", IntValueRange.createCheckedMin(1, true));
	}

	private String d_name;
	private UnitPoint3D d_minPoint;
	private UnitPoint3D d_maxPoint;
	private UnitDouble[] d_x;
	private UnitDouble[] d_y;
	private UnitDouble[] d_z;

	public Grid(UnitPoint3D minPoint, UnitPoint3D maxPoint, int xCells, int yCells, int zCells, String name) {
		this(minPoint, maxPoint, makeUniformDivisions(xCells, minPoint.xu(), maxPoint.xu()),
				makeUniformDivisions(yCells, minPoint.yu(), maxPoint.yu()),
				makeUniformDivisions(zCells, minPoint.zu(), maxPoint.zu()), name);
	}

	public Grid(UnitPoint3D minPoint, UnitPoint3D maxPoint, UnitDouble[] xCellWidths, UnitDouble[] yCellWidths,
			UnitDouble[] zCellWidths, String name) {
		d_minPoint = minPoint;
		d_maxPoint = maxPoint;
		d_x = xCellWidths;
		d_y = yCellWidths;
		d_z = zCellWidths;
		d_name = name;
	}

	public static ValueRange getValueRange(String field) {
		return d_ranges.get(field);
	}

	/** numDivs equal widths spanning min to max; 2 cells from 0 to 3 m are 1.5 m each. */
	public static UnitDouble[] makeUniformDivisions(int numDivs, UnitDouble min, UnitDouble max) {
		UnitDouble[] divs = new UnitDouble[numDivs];
		Unit u = SI.METER;
		Arrays.fill(divs, new UnitDouble((max.getValue(u) - min.getValue(u)) / numDivs, u));
		return divs;
	}

	public String getName() { return d_name; }
	public void setName(String name) { d_name = name; }
	public String getUniqueID() { return d_name; }
	public UnitPoint3D getMinPoint() { return d_minPoint; }
	public UnitPoint3D getMaxPoint() { return d_maxPoint; }
	public UnitDouble[] getXDivisions() { return d_x; }
	public UnitDouble[] getYDivisions() { return d_y; }
	public UnitDouble[] getZDivisions() { return d_z; }

	/** The smallest cell width along x or y. */
	public UnitDouble getMinXYDim() {
		Unit u = SI.METER;
		double min = Double.MAX_VALUE;
		for (UnitDouble w : d_x)
			min = Math.min(min, w.getValue(u));
		for (UnitDouble w : d_y)
			min = Math.min(min, w.getValue(u));
		return new UnitDouble(min, u);
	}

	public String getFDSType() {
		return "GRID";
	}

	public String getTypeDescription() {
		return "Grid";
	}

	/** The GRID record (cell counts) and the PDIM record (bounds). */
	public void getInputRecords(Collection<FDSInputRecord> recs) {
		FDSInputRecord grid = new FDSInputRecord();
		grid.setType("GRID");
		grid.setValue("IBAR", Integer.valueOf(d_x.length));
		grid.setValue("JBAR", Integer.valueOf(d_y.length));
		grid.setValue("KBAR", Integer.valueOf(d_z.length));
		recs.add(grid);
		Unit lu = FdsSISystem.getInstance().getLengthUnit();
		FDSInputRecord pdim = new FDSInputRecord();
		pdim.setType("PDIM");
		pdim.setValue("XBAR0", d_minPoint.x(lu));
		pdim.setValue("XBAR", d_maxPoint.x(lu));
		pdim.setValue("YBAR0", d_minPoint.y(lu));
		pdim.setValue("YBAR", d_maxPoint.y(lu));
		pdim.setValue("ZBAR0", d_minPoint.z(lu));
		pdim.setValue("ZBAR", d_maxPoint.z(lu));
		recs.add(pdim);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Grid))
			return false;
		Grid g = (Grid) obj;
		return d_name.equals(g.d_name) && d_minPoint.equals(g.d_minPoint) && d_maxPoint.equals(g.d_maxPoint)
				&& Arrays.equals(d_x, g.d_x) && Arrays.equals(d_y, g.d_y) && Arrays.equals(d_z, g.d_z);
	}

	public int hashCode() {
		return d_name.hashCode();
	}

	public String toString() {
		return d_name;
	}
}
