/*
 * Holds a named box split along each axis into cells, storing the two corner points and one array
 * of cell widths per axis. All three constructors go through init, which sets the default flags
 * and the name and then calls setGeom. setGeom stores the geometry, recomputes the smallest x/y
 * cell width and fires a change event. GridGeom carries the same corners and widths as an IGeom;
 * when transformed it moves and flips the width arrays to follow the new axes, and setGeom(IGeom)
 * reads them back. imprint copies another grid's state into this one, and clone and the undoable
 * imprint task are built on it.
 */
package eltabex.domain;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;
import eltabex.geom.PrimProps;
import eltabex.geom.Util;
import eltabex.io.EltaBexObjectInputStream;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IDOG;
import melvotra.geometry.objs.IGeom;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.AOneTimeTask;
import melvotra.util.EmptyTask;
import melvotra.util.HashPool;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Grid extends NamedPyroObject implements IGeomSrc {
	static final long serialVersionUID = 1L;
	
	/**
	 * Face indices come in min/max pairs per axis: x uses 0 and 1, y uses 2 and 3, z uses 4 and 5.
	 */
	public static final int FACE_MIN_X = 0;
	public static final int FACE_MAX_X = 1;
	public static final int FACE_MIN_Y = 2;
	public static final int FACE_MAX_Y = 3;
	public static final int FACE_MIN_Z = 4;
	public static final int FACE_MAX_Z = 5;
	
	private UnitPoint3D d_minPoint;
	private UnitPoint3D d_maxPoint;
	/**
	 * These are cell widths, not line positions, so each array's length is that axis's cell count.
	 * Positions come from getXLinePositions and its siblings.
	 */
	private UnitDouble[] d_x;
	private UnitDouble[] d_y;
	private UnitDouble[] d_z;
	private List<Vent> d_attachedVents;
	/**
	 * Holds the smallest of all x and y widths, in the unit of the first x width. Both setGeom and
	 * imprint recompute it.
	 */
	private UnitDouble d_minxyDim;
	private String d_fyi;
	private Color d_color;
	private boolean d_syncTimeStep;
	private boolean d_visible;
	private boolean d_evacuation;
	private boolean d_evacHumans;
	private UnitDouble d_evacZOffset;
	
	/**
	 * The default box runs from the origin to 10 x 10 x 3 m with 20 x 20 x 6 cells, so every cell
	 * is 0.5 m on each side.
	 */
	public Grid(String name) {
		UnitPoint3D min = Geometry.UP3D_ZERO;
		UnitPoint3D max = new UnitPoint3D(10d,10d,3d,SI.METER);
		init(name,min,max,
				makeUniformDivisions(20,min.xu(),max.xu()),
				makeUniformDivisions(20,min.yu(),max.yu()),
				makeUniformDivisions(6,min.zu(),max.zu()));
	}
	
	public Grid(String name, UnitPoint3D minPoint, UnitPoint3D maxPoint, int xCells, int yCells, int zCells) {
		init(name,minPoint,maxPoint,
				makeUniformDivisions(xCells,minPoint.xu(),maxPoint.xu()),
				makeUniformDivisions(yCells,minPoint.yu(),maxPoint.yu()),
				makeUniformDivisions(zCells,minPoint.zu(),maxPoint.zu()));
	}
	
	/**
	 * The width arrays are stored by reference, so later writes to them show through this grid.
	 */
	public Grid(String name, UnitPoint3D minPoint, UnitPoint3D maxPoint,
			UnitDouble[] xCellWidths, UnitDouble[] yCellWidths, UnitDouble[] zCellWidths) {
		init(name,minPoint,maxPoint,xCellWidths,yCellWidths,zCellWidths);
	}
	
	private void init(String name, UnitPoint3D minPoint, UnitPoint3D maxPoint,
			UnitDouble[] xCellWidths, UnitDouble[] yCellWidths, UnitDouble[] zCellWidths) {
		d_syncTimeStep = true;
		d_visible = true;
		d_evacuation = false;
		d_evacHumans = false;
		d_evacZOffset = new UnitDouble(1d,SI.METER);
		d_attachedVents = new ArrayList<Vent>();
		// The name is set by running its task at once, so no undo step is kept.
		taskSetName(name).run();
		setGeom(minPoint,maxPoint,xCellWidths,yCellWidths,zCellWidths);
	}
	
	private void setGeom(UnitPoint3D minPoint, UnitPoint3D maxPoint,
			UnitDouble[] xCellWidths, UnitDouble[] yCellWidths, UnitDouble[] zCellWidths) {
		d_minPoint = minPoint;
		d_maxPoint = maxPoint;
		d_x = xCellWidths;
		d_y = yCellWidths;
		d_z = zCellWidths;
		// The x array needs at least one cell here, because d_x[0] supplies the unit.
		d_minxyDim = new UnitDouble(Math.min(getMinSpace(d_x),getMinSpace(d_y)),d_x[0].getUnit());
		changedEvt();
	}
	
	/**
	 * Older files lack the fields below, so defaultReadObject leaves them false/null; they are
	 * reset to the constructor defaults. Streams that are not EltaBexObjectInputStream keep
	 * whatever was read.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		
		if(stream instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)stream).getVersion() < 29) {
			d_visible = true;
		}
		
		// The evacuation fields are one version newer than d_visible, so a version-29 stream
		// resets only these three.
		if(stream instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)stream).getVersion() < 30) {
			d_evacuation = false;
			d_evacHumans = false;
			d_evacZOffset = new UnitDouble(1d,SI.METER);
		}
	}
	
	/**
	 * An IGeom view of a grid with no primitives, no explosion and always axis-aligned. getGeom
	 * hands it the grid's own arrays.
	 */
	public static class GridGeom implements IGeom {
		private UnitPoint3D d_minPoint;
		private UnitPoint3D d_maxPoint;
		private UnitDouble[] d_x;
		private UnitDouble[] d_y;
		private UnitDouble[] d_z;
		
		public GridGeom(UnitPoint3D minPoint, UnitPoint3D maxPoint,
				UnitDouble[] x, UnitDouble[] y, UnitDouble[] z) {
			super();
			d_minPoint = minPoint;
			d_maxPoint = maxPoint;
			d_x = x;
			d_y = y;
			d_z = z;
		}
		
		public IGeom optimize(HashPool<Point3d> pool) {
			return this;
		}
		
		public int getNumPrims(int types) {
			return 0;
		}
		
		public boolean isAxisAlignedBlock(Matrix4d parentXform) {
			return true;
		}
		
		public boolean isShell() {
			return Boolean.FALSE;
		}
		
		public IDOG getDOG() {
			return IDOG.ALIGNED;
		}
		
		/**
		 * The corners are transformed as points and passed through rectify, because a rotation or
		 * mirror can swap which corner is lower. The width arrays are then moved to the axis each
		 * original axis lands on. For example, a 90° turn about z gives swizzle {1,0,2}, so the
		 * old x widths become the new y widths.
		 */
		public IGeom transform(Matrix4d xform) {
			UnitPoint3D p1 = Geometry.xform(xform, d_minPoint);
			UnitPoint3D p2 = Geometry.xform(xform, d_maxPoint);
			UnitPoint3D[] rect = melvotra.units.GeomUtil.rectify(p1,p2);
			p1 = rect[0];
			p2 = rect[1];
			
			int[] swizzle = getSwizzle(xform);
			UnitDouble[][] original = {d_x,d_y,d_z};
			// Indexed by destination axis, so result[swizzle[i]] receives the widths of source
			// axis i.
			UnitDouble[][] result = new UnitDouble[3][];  //transposed from original
			result[swizzle[0]] = new UnitDouble[d_x.length];
			result[swizzle[1]] = new UnitDouble[d_y.length];
			result[swizzle[2]] = new UnitDouble[d_z.length];
			
			xform(xform,d_x,0,swizzle,result);
			xform(xform,d_y,1,swizzle,result);
			xform(xform,d_z,2,swizzle,result);
			
			return new GridGeom(p1,p2,result[0],result[1],result[2]);
		}
		
		/**
		 * Each width is placed as a vector along its source axis, transformed, and read back from
		 * the destination component. Matrix4d.transform on a Vector3d ignores translation. A
		 * negative result means the axis was mirrored, so the cells are stored in reverse order as
		 * positive widths. For example, x widths [1,2,3] under an x mirror give -1,-2,-3, which
		 * land at indices 2,1,0 as [3,2,1].
		 */
		private void xform(Matrix4d xform, UnitDouble[] arr, int pos, int[] swizzle,
				UnitDouble[][] result) {
			
			Unit u = Geometry.LU;
			double[] dat = {0d,0d,0d};
			double[] dat2 = new double[3];
			Vector3d temp = new Vector3d();
			
			UnitDouble[] resultArr = result[swizzle[pos]];
			
			for(int m = 0; m < arr.length; m++) {
				// The value is read in Geometry.LU for the transform, then converted back to this
				// width's own unit below.
				dat[pos] = arr[m].getValue(u);
				temp.set(dat);
				xform.transform(temp);
				temp.get(dat2);
				
				Unit unit = arr[m].getUnit();
				
				//convert the transformed value back to the cell width's own unit
				double newval = u.getConverterTo(unit).convert(dat2[swizzle[pos]]);
				int rm = m;
				if(newval < 0d) {
					rm = resultArr.length - m - 1; //reverse order of cells
					newval = -newval;
				}
				resultArr[rm] = new UnitDouble(newval,unit);
			}
		}
		
		/**
		 * Transforms the three unit axes and picks, for each, the component whose absolute value
		 * is 1 within 1e-6. Axis 2 is the fallback. This assumes the transform maps axes onto
		 * axes; the assert checks that the three picks differ.
		 */
		private int[] getSwizzle(Matrix4d xform) {
			Vector3d x = new Vector3d(1d,0d,0d);
			Vector3d y = new Vector3d(0d,1d,0d);
			Vector3d z = new Vector3d(0d,0d,1d);
			
			xform.transform(x);
			xform.transform(y);
			xform.transform(z);
			
			x.normalize();
			y.normalize();
			z.normalize();
			
			//find the axis each transformed unit vector lies along
			int sx, sy, sz;
			if(theUtil.eq(Math.abs(x.x),1d,0.000001d)) {
				sx = 0; //the 0 axis
			} else if(theUtil.eq(Math.abs(x.y),1d,0.000001d)) {
				sx = 1; //1 axis
			} else {
				sx = 2; //2 axis
			}
			
			if(theUtil.eq(Math.abs(y.x),1d,0.000001d)) {
				sy = 0; //the 0
			} else if(theUtil.eq(Math.abs(y.y),1d,0.000001d)) {
				sy = 1; //1
			} else {
				sy = 2; //2
			}
			
			if(theUtil.eq(Math.abs(z.x),1d,0.000001d)) {
				sz = 0; //the 0 axis
			} else if(theUtil.eq(Math.abs(z.y),1d,0.000001d)) {
				sz = 1; //1 axis
			} else {
				sz = 2; //2 axis
			}
			
			assert sx != sy && sx != sz && sy != sz;
			
			return new int[] {sx,sy,sz};
		}
		
		/**
		 * Grows the given box by both corners in Geometry.LU and returns the same box.
		 */
		public AABox getBoundingBox(AABox aabb) {
			d_minPoint.add(aabb,Geometry.LU);
			d_maxPoint.add(aabb,Geometry.LU);
			return aabb;
		}
		
		public boolean canExplode() {
			return false;
		}
		
		public Collection<IGeom> explode(Collection<IGeom> prims,
				Matrix4d parentXform, double errorTol) {
			return prims;
		}
	}
	
	public IGeom getGeom() {
		return new GridGeom(d_minPoint,d_maxPoint,d_x,d_y,d_z);
	}

	/**
	 * Any IGeom that is not a GridGeom is ignored without a change event.
	 */
	public void setGeom(IGeom geom) {
		if(geom instanceof GridGeom) {
			GridGeom gg = (GridGeom)geom;
			setGeom(gg.d_minPoint,gg.d_maxPoint,gg.d_x,gg.d_y,gg.d_z);
		}
	}

	public DisplayGeom getDisplayGeom(DisplayProps drawProps) {
		Surface surf = null;
		// Outside a domain the surface stays null.
		if(getDomain() != null) {
			surf = getDomain().getSimParams().getMisc().getSurfDefault();
		}
		return new DisplayGeom(getGeom(),
				new PrimProps(surf,
						TexOrigin.DEF_WORLD,getColor()));
	}

	public boolean isVisible() {
		return d_visible;
	}

	public void setVisible(boolean visible) {
		// The visibility event fires only on an actual change.
		if(d_visible != visible) {
			d_visible = visible;
			changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
		}
	}
	
	public TexOrigin getTextureOrigin() {
		return TexOrigin.DEF_WORLD;
	}
	
	/**
	 * Anything but a Grid yields the empty task. Unlike taskImprint(Grid), this task keeps no
	 * snapshot of the previous state.
	 */
	public Task taskImprint(Object baseObject) {
		if(!(baseObject instanceof Grid)) {
			return EmptyTask.INSTANCE;
		}
		final Grid grid = (Grid)baseObject;
		return new AOneTimeTask() {
			public void run() {
				Grid.this.imprint(grid);
			}
		};
	}
	
	public String getFYI() {
		return d_fyi == null ? "" : d_fyi;
	}
	
	public void setFYI(String fyi) {
		d_fyi = fyi;
		changedEvt();
	}
	
	public UnitDouble getVolume() {
		return Util.calcVolume(d_minPoint,d_maxPoint);
	}
	
	public boolean syncTimeStep() {
		return d_syncTimeStep;
	}
	
	public void setSyncTimeStep(boolean sync) {
		d_syncTimeStep = sync;
		changedEvt();
	}
	
	public void setColor(Color c) {
		d_color = c;
		changedEvt();
	}
	
	public Color getColor() {
		return d_color;
	}
	
	public void setEvacuation(boolean flag) {
		if(d_evacuation != flag) {
			d_evacuation = flag;
			changedEvt();
		}
	}
	
	public boolean getEvacuation() {
		return d_evacuation;
	}
	
	public void setEvacHumans(boolean flag) {
		if(d_evacHumans != flag) {
			d_evacHumans = flag;
			changedEvt();
		}
	}
	
	public boolean getEvacHumans() {
		return d_evacHumans;
	}
	
	public void setEvacZOffset(UnitDouble ud) {
		// This is a reference test, so an equal but distinct UnitDouble still replaces the old one
		// and fires an event.
		if(d_evacZOffset != ud) {
			d_evacZOffset = ud;
			changedEvt();
		}
	}
	
	public UnitDouble getEvacZOffset() {
		return d_evacZOffset;
	}
	
	/**
	 * Each width is read in the unit of the first x width; an empty array yields Double.MAX_VALUE.
	 */
	private double getMinSpace(UnitDouble[] vals) {
		double min = Double.MAX_VALUE;
		
		for(int i = 0; i < vals.length; i++) {
			min = Math.min(min,vals[i].getValue(d_x[0].getUnit()));
		}
		
		return min;
	}
	
	/**
	 * super.clone shares the arrays and the vent list. imprint then gives the clone its own arrays
	 * and list, while the width, point and vent elements stay shared.
	 */
	public Object clone() {
		try {
			Grid clone = (Grid)super.clone();
			clone.imprint(this);
			return clone;
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}
	
	//rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At the call site T is taken as RuntimeException, and the erased cast lets a checked
		// exception pass unchanged.
		throw (T)thrown;
	}
	
	public Task taskImprint(final Grid g) {
		return new ImprintGridTask(this,g);
	}
	
	/**
	 * The undo snapshot is taken when the task is built, not when it runs. undo restores the
	 * target as it was at construction.
	 */
	private static class ImprintGridTask implements Task {
		private final Grid d_target;
		private final Grid d_holder;
		private final Grid d_newData;
		
		public ImprintGridTask(Grid target, Grid newData) {
			d_target = target;
			d_newData = newData;
			// The holder runs the default constructor setup first; imprint then overwrites it with
			// the target's state.
			d_holder = new Grid(target.getName());
			d_holder.imprint(target);
		}
		
		public boolean canUndo() {
			return true;
		}
		
		public void undo() {
			d_target.imprint(d_holder);
		}

		public int getEst() {
			return 0;
		}

		public void run() {
			d_target.imprint(d_newData);
		}
	}
	
	public void imprint(Grid g) {
		assert this != g;
		
		// Updates stay paused while the fields are overwritten, then resume before the single
		// changedEvt at the end.
		pauseUpdates(false);
		
		d_fyi = g.d_fyi;
		taskSetName(g.getName()).run();

		//points and cell widths are shared, not deep-copied
		d_minPoint = g.d_minPoint;
		d_maxPoint = g.d_maxPoint;
		// Fresh arrays mean later edits to g's arrays do not reach this grid. d_visible is not
		// copied.
		d_x = new UnitDouble[g.d_x.length];
		for(int m = 0; m < g.d_x.length; m++) { d_x[m] = g.d_x[m]; }
		d_y = new UnitDouble[g.d_y.length];
		for(int m = 0; m < g.d_y.length; m++) { d_y[m] = g.d_y[m]; }
		d_z = new UnitDouble[g.d_z.length];
		for(int m = 0; m < g.d_z.length; m++) { d_z[m] = g.d_z[m]; }
		
		// A null vent list is carried over as null.
		if(g.d_attachedVents != null) {
			d_attachedVents = new ArrayList<Vent>(g.d_attachedVents.size());
			for(Vent v : g.d_attachedVents) { d_attachedVents.add(v); }
		} else {
			d_attachedVents = null;
		}
		
		d_minxyDim = new UnitDouble(Math.min(getMinSpace(d_x),getMinSpace(d_y)),d_x[0].getUnit());
		d_color = g.d_color;
		d_syncTimeStep = g.d_syncTimeStep;
		d_evacuation = g.d_evacuation;
		d_evacHumans = g.d_evacHumans;
		d_evacZOffset = g.d_evacZOffset;
		
		resumeUpdates();
		changedEvt();
	}
	
	public UnitDouble getMinXYDim() {
		return d_minxyDim;
	}
	
	/**
	 * Compares widths element by element, then name, color, sync flag, corners and vents. FYI,
	 * visibility and evacuation settings take no part.
	 */
	public boolean equals(Object o) {
		if(!(o instanceof Grid)) {
			return false;
		}
		Grid g = (Grid)o;
		if(d_x.length != g.d_x.length ||
		   d_y.length != g.d_y.length ||
		   d_z.length != g.d_z.length) { return false; }
		
		for(int m = 0; m < d_x.length; m++) {
			if(!d_x[m].equals(g.d_x[m])) { return false; }
		}
		for(int m = 0; m < d_y.length; m++) {
			if(!d_y[m].equals(g.d_y[m])) { return false; }
		}
		for(int m = 0; m < d_z.length; m++) {
			if(!d_z[m].equals(g.d_z[m])) { return false; }
		}
		
		boolean equal = getName().equals(g.getName()) &&
			(d_color == null ? g.d_color == null : d_color.equals(g.d_color)) &&
			d_syncTimeStep == g.d_syncTimeStep &&
			(d_minPoint == null ? g.d_minPoint == null : d_minPoint.equals(g.d_minPoint)) &&
			(d_maxPoint == null ? g.d_maxPoint == null : d_maxPoint.equals(g.d_maxPoint)) &&
			(d_attachedVents == null ? g.d_attachedVents == null : d_attachedVents.equals(g.d_attachedVents));
		
		return equal;
	}
	
	/**
	 * Every slot holds the same UnitDouble, (max - min) / numDivs in meters. For example, 0 to 3 m
	 * with 6 divisions gives six 0.5 m widths. A numDivs of 0 gives an empty array.
	 */
	public static UnitDouble[] makeUniformDivisions(int numDivs, UnitDouble min, UnitDouble max) {
		UnitDouble[] divs = new UnitDouble[numDivs];
		Unit u = SI.METER;
		double width = (max.getValue(u) - min.getValue(u)) / (double)numDivs;
		Arrays.fill(divs,new UnitDouble(width,u));
		return divs;
	}
	
	public UnitPoint3D getMinPoint() {
		return d_minPoint;
	}
	
	public UnitPoint3D getMaxPoint() {
		return d_maxPoint;
	}
	
	/**
	 * Returns the internal array itself, not a copy.
	 */
	public UnitDouble[] getXDivisions() {
		return d_x;
	}
	
	public UnitDouble[] getYDivisions() {
		return d_y;
	}
	
	public UnitDouble[] getZDivisions() {
		return d_z;
	}
	
	/**
	 * Builds length+1 cumulative positions starting at minPos. For example, minPos 0 with widths
	 * [1,2] gives [0,1,3].
	 */
	private UnitDouble[] convertDivisionsToPositions(UnitDouble minPos, UnitDouble maxPos, UnitDouble[] divisions) {
		UnitDouble[] positions = new UnitDouble[divisions.length+1];
		positions[0] = minPos;
		
		for(int i = 1; i < positions.length; i++) {
			positions[i] = positions[i-1];
			positions[i] = positions[i].add(divisions[i-1]);
		}
		
		return positions;
	}
	
	public UnitDouble[] getXLinePositions() {
		return convertDivisionsToPositions(d_minPoint.xu(),d_maxPoint.xu(),d_x);
	}
	
	public UnitDouble[] getYLinePositions() {
		return convertDivisionsToPositions(d_minPoint.yu(),d_maxPoint.yu(),d_y);
	}
	
	public UnitDouble[] getZLinePositions() {
		return convertDivisionsToPositions(d_minPoint.zu(),d_maxPoint.zu(),d_z);
	}
	
	/**
	 * Searches linearly by equals and returns -1 when the vent is absent.
	 */
	public int ventIndex(Vent v) {
		for(int m = 0; m < d_attachedVents.size(); m++) {
			if(v.equals(d_attachedVents.get(m))) {
				return m; //we have found it
			}
		}
		return -1;
	}
	
	/**
	 * Returns false and adds nothing if an equal vent is already attached.
	 */
	public boolean attachVent(Vent v) {
		if(ventIndex(v) >= 0) { return false; } //already in
		d_attachedVents.add(v);
		return true;
	}
	
	public boolean detachVent(Vent v) {
		int ventIndex = ventIndex(v);
		if(ventIndex < 0) { return false; } //not in
		d_attachedVents.remove(ventIndex);
		return true;
	}
	
	/**
	 * The name doubles as the ID, which relies on GridList keeping names distinct.
	 */
	public String getUniqueID() {
		return getName();
	}
}
