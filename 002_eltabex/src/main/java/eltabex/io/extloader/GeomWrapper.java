/*
 * Converts an IGeom into a shape the teltaria side accepts and answers queries about it. The
 * constructor first normalizes the geometry: it collapses a TransformedGeom, replaces grid
 * geometry with its bounding box, then explodes repeatedly until getType finds a type listed in
 * the load options or nothing more can be exploded. Each accessor checks the stored geometry's
 * class and returns null or 0 when it does not apply. Points come through the store, so equal
 * coordinates share PyroPoint3d objects, and child and base geometry go through store.getGeom,
 * which caches wrappers.
 */
package eltabex.io.extloader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import teltaria.IPyroGeom;
import teltaria.PyroPoint3d;

import eltabex.domain.Grid;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.PolyLine;
import melvotra.geometry.objs.TransformedGeom;

public class GeomWrapper implements IPyroGeom {
	private final DataStore d_store;
	private final IGeom d_geom;
	
	public GeomWrapper(DataStore store, IGeom geom) {
		d_store = store;

		if (geom instanceof TransformedGeom) {
			geom = TransformedGeom.collapse((TransformedGeom) geom);
		
		// treat grids as boxes
		} else if (geom instanceof Grid.GridGeom) {
			// A grid becomes an AABoxGeom spanning its bounding box, with swizzle 0.
			final AABox box = geom.getBoundingBox(new AABox());
			geom = new AABoxGeom(box.getMin(), box.getMax(), 0);
		}
		
		// The load options must already be set, which a read call on the store ensures.
		final int[] supportedGeomTypes = store.getLoadOptions().getSupportedGeomTypes();
		
		// explode geometry until a supported type is reached
		while (getType(geom, supportedGeomTypes) == 0 && geom.canExplode()) {
			final Collection<IGeom> exploded = new ArrayList<IGeom>();
			geom.explode(exploded, null, 0.0);
			if (exploded.isEmpty()) {
				break;
			} else if (exploded.size() == 1) {
				geom = exploded.iterator().next();
			} else {
				geom = new GeomGroup(exploded);
			}
		}
		
		d_geom = geom;
	}
	
	@Override
	public int getType() {
		// Recomputed on every call from the current load options.
		return getType(d_geom, d_store.getLoadOptions().getSupportedGeomTypes());
	}
	
	/**
	 * The class tests run in order and the first match sets the code. The result is then cleared
	 * to 0 unless that code is in supportedTypes. For example, a Mesh gives 3 when supportedTypes
	 * is {3,4}, but 0 when it is {4}.
	 */
	public static int getType(IGeom geom, int[] supportedTypes) {
		// find the type
		int type = 0;
		if (geom instanceof GeomGroup) {
			type = 1;
		} else if (geom instanceof TransformedGeom) {
			type = 2;
		} else if (geom instanceof Mesh) {
			type = 3;
		} else if (geom instanceof AABoxGeom) {
			type = 4;
		} else if (geom instanceof IPolygon) {
			type = 5;
		} else if (geom instanceof PolyLine) {
			type = 6;
		} else if (geom instanceof Point) {
			type = 7;
		}
		
		if (type != 0 && !contains(supportedTypes, type)) {
			type = 0;
		}
		
		return type;
	}
	
	/**
	 * A linear scan, so an empty array makes every type map to 0.
	 */
	private static boolean contains(int[] arr, int val) {
		for (int i : arr) {
			if (i == val) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public PyroPoint3d[] getBoundingBox() {
		// Returned as a two-element array of min then max.
		final AABox bb = d_geom.getBoundingBox(new AABox());
		return d_store.getPoints(bb.getMin(), bb.getMax());
	}
	
	@Override
	public int getNumPrims() {
		return d_geom.getNumPrims(7);
	}

	@Override
	public Collection<? extends IPyroGeom> getChildren() {
		if (d_geom instanceof GeomGroup) {
			final GeomGroup group = (GeomGroup) d_geom;
			final List<IPyroGeom> children = new ArrayList<IPyroGeom>(group.children.size());
		
			// Children are wrapped through the store, so each child instance reuses its cached
			// wrapper and is normalized by this constructor.
			for (IGeom child : group.children) {
				children.add(d_store.getGeom(child));
			}
		
			return children;
		}
		
		return null;
	}
	
	@Override
	public IPyroGeom getBaseGeom() {
		if (d_geom instanceof TransformedGeom) {
			final TransformedGeom tg = (TransformedGeom) d_geom;
			return d_store.getGeom(tg.geom);
		}
		
		return null;
	}
	
	@Override
	public double[] getTransform() {
		if (d_geom instanceof TransformedGeom) {
			final TransformedGeom tg = (TransformedGeom) d_geom;
			
			// The 4x4 matrix is flattened row by row, m00 to m03 first.
			return new double[] {
					tg.xform.m00, tg.xform.m01, tg.xform.m02, tg.xform.m03,
					tg.xform.m10, tg.xform.m11, tg.xform.m12, tg.xform.m13,
					tg.xform.m20, tg.xform.m21, tg.xform.m22, tg.xform.m23,
					tg.xform.m30, tg.xform.m31, tg.xform.m32, tg.xform.m33
			};
		}
		
		return null;
	}
	
	@Override
	public int getSubType() {
		if (d_geom instanceof Mesh) {
			final Mesh mesh = (Mesh) d_geom;
			
			// Each mesh primitive kind maps to a code from 1 to 4, and any other kind falls
			// through to 0.
			switch (mesh.primtype) {
				case Mesh.PT_POINTS: return 1;
				case Mesh.PT_LINESEGS: return 2;
				case Mesh.PT_TRIANGLES: return 3;
				case Mesh.PT_QUADS: return 4;
			}
		}
		
		return 0;
	}
	
	@Override
	public PyroPoint3d[] getVerts() {
		if (d_geom instanceof Mesh) {
			final Mesh mesh = (Mesh) d_geom;
			return d_store.getPoints(mesh.vertices);
		}
		
		return null;
	}
	
	@Override
	public int[] getIndices() {
		if (d_geom instanceof Mesh) {
			final Mesh mesh = (Mesh) d_geom;
			// Returns the mesh's own index array, so callers share it with the mesh.
			return mesh.indices;
		}
		
		return null;
	}
	
	@Override
	public PyroPoint3d[] getCorners() {
		if (d_geom instanceof AABoxGeom) {
			final AABoxGeom box = (AABoxGeom) d_geom;
			return d_store.getPoints(box.min, box.max);
		}
		
		return null;
	}
	
	@Override
	public short getFaceSwizzle() {
		return d_geom instanceof AABoxGeom ? ((AABoxGeom) d_geom).swizzle : 0;
	}
	
	@Override
	public PyroPoint3d[][] getLoops() {
		// Splits the vertex list into loops. A vertex equal to the current loop's first vertex
		// closes that loop and is not repeated in it. For example, A,B,C,A,D,E,F,D yields [A,B,C]
		// and [D,E,F]. A trailing unclosed run becomes the last loop. A polygon with no vertices
		// gives an empty array, not null.
		if (d_geom instanceof IPolygon) {
			final IPolygon poly = (IPolygon) d_geom;
			final Point3d[] points = GeomUtil.getVerts(poly);
			
			final List<PyroPoint3d[]> loops = new ArrayList<PyroPoint3d[]>();
			if (points.length > 0) {
				final List<Point3d> plist = new ArrayList<Point3d>();
				for (int i=0; i<points.length; i++) {
					if (plist.isEmpty()) {
						plist.add(points[i]);
					} else {
						if (points[i].equals(plist.get(0))) {
							loops.add(d_store.getPoints(plist.toArray(new Point3d[plist.size()])));
							plist.clear();
						} else {
							plist.add(points[i]);
						}
					}
				}
				
				if (!plist.isEmpty()) {
					loops.add(d_store.getPoints(plist.toArray(new Point3d[plist.size()])));
				}
			}
			
			return loops.toArray(new PyroPoint3d[loops.size()][]);
		}
		
		return null;
	}
	
	@Override
	public PyroPoint3d[] getPoints() {
		if (d_geom instanceof PolyLine) {
			final PolyLine line = (PolyLine) d_geom; 
			return d_store.getPoints(line.verts);
		}
		
		return null;
	}
	
	@Override
	public PyroPoint3d getLocation() {
		if (d_geom instanceof Point) {
			return d_store.getPoint(((Point) d_geom).loc);
		}
		
		return null;
	}
}
