package eltabex.legacy_2006_2.domain.rasterization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.DeepFDSObjectIterator;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.IFace;
import eltabex.legacy_2006_2.events.FDSRasterDomainEvent;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.melvotra.gui.IDomainEvent;
import eltabex.legacy_2006_2.melvotra.rasterization.IRasterization;
import eltabex.legacy_2006_2.melvotra.rasterization.Raster3DMerger;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * Turns the faces of the model's rasterizable objects (those FDS 4 cannot describe, like sloped
 * polygons) into the grid cells they pass through, and those cells into blocks. The rasterizations
 * follow the model's object events; the changes since the last call go out as one event.
 */
public class FDSRasterization {
	private final PyroMod d_mod;
	private final Map<FDSObject, List<FDSObjectRasterization>> d_rasts = new HashMap<FDSObject, List<FDSObjectRasterization>>();
	private final Set<FDSObject> d_dirty = new HashSet<FDSObject>();
	private boolean d_gridsChanged;
	private FDSRasterDomainEvent d_events = new FDSRasterDomainEvent();

	public FDSRasterization(PyroMod mod) {
		d_mod = mod;
	}

	/** The priority of a cell filled by a face: solid before open, thickened and sawtoothed first. */
	public static int getCellPriority(boolean thickened, boolean solid, boolean sawtoothed) {
		return (solid ? 4 : 0) + (thickened ? 2 : 0) + (sawtoothed ? 1 : 0);
	}

	/** Notes the FDS objects an event changes, to rasterize them again. */
	public void respondToEvents(IDomainEvent evt) {
		if (!(evt instanceof PyroDomainEvent))
			return;
		for (Object obj : ((PyroDomainEvent<?, ?>) evt).getObjects()) {
			if (obj instanceof FDSObject)
				d_dirty.add((FDSObject) obj);
			else if (obj instanceof Grid)
				d_gridsChanged = true;
		}
	}

	/** The changes since the last call. */
	public FDSRasterDomainEvent getEvents() {
		FDSRasterDomainEvent evts = d_events;
		d_events = new FDSRasterDomainEvent();
		return evts;
	}

	/**
	 * Rasterizes the rasterizable objects that are new or changed since the last call (all of them
	 * when a grid changed), and drops those that are gone.
	 */
	public void rasterizeObjects() {
		Set<FDSObject> present = new HashSet<FDSObject>();
		for (Iterator<FDSObject> it = new DeepFDSObjectIterator(d_mod.getObstructions()); it.hasNext();) {
			FDSObject obj = it.next();
			if (!obj.isRasterizable())
				continue;
			present.add(obj);
			if (d_rasts.containsKey(obj) && !d_gridsChanged && !d_dirty.contains(obj))
				continue;
			List<FDSObjectRasterization> old = d_rasts.put(obj, rasterize(obj));
			if (old == null)
				d_events.objectsAdded(d_rasts.get(obj));
			else {
				d_events.objectsRemoved(old);
				d_events.objectsAdded(d_rasts.get(obj));
			}
		}
		for (Iterator<Map.Entry<FDSObject, List<FDSObjectRasterization>>> it = d_rasts.entrySet().iterator(); it.hasNext();) {
			Map.Entry<FDSObject, List<FDSObjectRasterization>> e = it.next();
			if (!present.contains(e.getKey())) {
				d_events.objectsRemoved(e.getValue());
				it.remove();
			}
		}
		d_dirty.clear();
		d_gridsChanged = false;
	}

	/** The rasterizations of each face of obj that has a fragment generator, per grid. */
	private List<FDSObjectRasterization> rasterize(FDSObject obj) {
		List<FDSObjectRasterization> rasts = new ArrayList<FDSObjectRasterization>();
		if (!(obj instanceof eltabex.legacy_2006_2.domain.AbstractFDSObject))
			return rasts;
		for (Iterator<IFace> it = ((eltabex.legacy_2006_2.domain.AbstractFDSObject) obj).getFaceIterator(); it.hasNext();) {
			IFace face = it.next();
			IFDSFragGenerator gen = face.getFDSFragGenerator();
			UnitPoint3D[] verts = face.getVerts();
			if (gen == null || verts == null || verts.length < 3)
				continue;
			for (Grid g : d_mod.getGridManager()) {
				List<Point3i> cells = cellsOf(verts, g);
				if (!cells.isEmpty())
					rasts.add(new FDSObjectRasterization(obj, g, gen, cells));
			}
		}
		return rasts;
	}

	/** The cell boundaries of a grid along one axis. */
	private static double[] bounds(UnitDouble min, UnitDouble[] widths) {
		Unit lu = Geometry.GEOM_LENGTH_UNIT;
		double[] b = new double[widths.length + 1];
		b[0] = min.getValue(lu);
		for (int m = 0; m < widths.length; m++)
			b[m + 1] = b[m] + widths[m].getValue(lu);
		return b;
	}

	/**
	 * The cells whose centre lies within half a cell of the polygon's plane and whose centre,
	 * moved onto the plane, lies inside the (convex) polygon.
	 */
	private static List<Point3i> cellsOf(UnitPoint3D[] verts, Grid g) {
		Unit lu = Geometry.GEOM_LENGTH_UNIT;
		Point3d[] p = new Point3d[verts.length];
		for (int m = 0; m < p.length; m++)
			p[m] = verts[m].getPoint3dValue(lu);
		Vector3d n = new Vector3d(), a = new Vector3d(), b = new Vector3d();
		a.sub(p[1], p[0]);
		b.sub(p[2], p[0]);
		n.cross(a, b);
		List<Point3i> cells = new ArrayList<Point3i>();
		if (n.length() == 0)
			return cells;
		n.normalize();
		double[] xs = bounds(g.getMinPoint().xu(), g.getXDivisions());
		double[] ys = bounds(g.getMinPoint().yu(), g.getYDivisions());
		double[] zs = bounds(g.getMinPoint().zu(), g.getZDivisions());
		for (int i = 0; i < xs.length - 1; i++)
			for (int j = 0; j < ys.length - 1; j++)
				for (int k = 0; k < zs.length - 1; k++) {
					Point3d c = new Point3d((xs[i] + xs[i + 1]) / 2, (ys[j] + ys[j + 1]) / 2, (zs[k] + zs[k + 1]) / 2);
					Vector3d d = new Vector3d();
					d.sub(c, p[0]);
					double dist = d.dot(n);
					double reach = (Math.abs(n.x) * (xs[i + 1] - xs[i]) + Math.abs(n.y) * (ys[j + 1] - ys[j])
							+ Math.abs(n.z) * (zs[k + 1] - zs[k])) / 2;
					if (Math.abs(dist) > reach)
						continue;
					Point3d onPlane = new Point3d(n);
					onPlane.scaleAdd(-dist, c);
					if (inside(p, n, onPlane))
						cells.add(new Point3i(i, j, k));
				}
		return cells;
	}

	/** Whether q (on the plane) lies inside the convex polygon p with normal n. */
	private static boolean inside(Point3d[] p, Vector3d n, Point3d q) {
		for (int m = 0; m < p.length; m++) {
			Vector3d e = new Vector3d(), d = new Vector3d(), c = new Vector3d();
			e.sub(p[(m + 1) % p.length], p[m]);
			d.sub(q, p[m]);
			c.cross(e, d);
			if (c.dot(n) < -1e-9)
				return false;
		}
		return true;
	}

	/**
	 * The fragments filling the rasterized cells, one per cell or, when merge, one per box of
	 * neighbouring cells with the same generator. Where faces share a cell the higher priority wins.
	 */
	public Collection<FDSObject> getFrags(boolean merge) {
		List<FDSObject> frags = new ArrayList<FDSObject>();
		Map<Grid, List<IRasterization<? extends FDSObject>>> byGrid = new HashMap<Grid, List<IRasterization<? extends FDSObject>>>();
		List<FDSObjectRasterization> all = new ArrayList<FDSObjectRasterization>();
		for (List<FDSObjectRasterization> rasts : d_rasts.values())
			all.addAll(rasts);
		all.sort((r1, r2) -> Integer.compare(r1.getFragGenerator().getPriority(), r2.getFragGenerator().getPriority()));
		for (FDSObjectRasterization r : all) {
			List<IRasterization<? extends FDSObject>> l = byGrid.get(r.getGrid());
			if (l == null)
				byGrid.put(r.getGrid(), l = new ArrayList<IRasterization<? extends FDSObject>>());
			l.add(r);
		}
		for (Map.Entry<Grid, List<IRasterization<? extends FDSObject>>> e : byGrid.entrySet()) {
			Grid g = e.getKey();
			double[] xs = bounds(g.getMinPoint().xu(), g.getXDivisions());
			double[] ys = bounds(g.getMinPoint().yu(), g.getYDivisions());
			double[] zs = bounds(g.getMinPoint().zu(), g.getZDivisions());
			Map<Raster3DMerger.MergedCell, IRasterization<? extends FDSObject>> cells;
			if (merge)
				cells = Raster3DMerger.<FDSObject> mergeCells(e.getValue());
			else {
				cells = new HashMap<Raster3DMerger.MergedCell, IRasterization<? extends FDSObject>>();
				for (IRasterization<? extends FDSObject> r : e.getValue())
					for (Point3i c : r.getCells())
						cells.put(new Raster3DMerger.MergedCell(c.x, c.x, c.y, c.y, c.z, c.z), r);
			}
			for (Map.Entry<Raster3DMerger.MergedCell, IRasterization<? extends FDSObject>> c : cells.entrySet()) {
				Raster3DMerger.MergedCell mc = c.getKey();
				frags.add(c.getValue().getFragGenerator().generate(new Point3d(xs[mc.x1], ys[mc.y1], zs[mc.z1]),
						new Point3d(xs[mc.x2 + 1], ys[mc.y2 + 1], zs[mc.z2 + 1])));
			}
		}
		return frags;
	}
}
