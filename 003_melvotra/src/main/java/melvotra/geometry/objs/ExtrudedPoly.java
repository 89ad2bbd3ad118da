/*
 * Models a prism: a base polygon swept along an extrusion vector. getBoundingBox, transform and
 * explode all derive the top face by offsetting the base by that vector. explode returns the base,
 * the top and a quad mesh of the side walls.
 */
package melvotra.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util3D;
import melvotra.util.HashPool;

public class ExtrudedPoly implements IGeom {

	private static final long serialVersionUID = 1L;

	public final IPolygon poly;
	public final Vector3d extrusion;


	public ExtrudedPoly(IPolygon poly, Vector3d extrusion) {
		this.poly = poly;
		this.extrusion = extrusion;
	}


	@Override
	public ExtrudedPoly optimize(HashPool<Point3d> pool) {
		IPolygon npoly = poly.optimize(pool);
		return npoly == poly ? this : new ExtrudedPoly(npoly, extrusion);
	}

	@Override
	public AABox getBoundingBox(AABox aabb) {
		AABox box = new AABox();
		poly.getBoundingBox(box);
		aabb.add(box);

		Point3d min = box.getMin();
		// Offsetting the base box's corners by the extrusion covers the top face, since the top is
		// the base translated by the same vector.
		min.add(extrusion);
		Point3d max = box.getMax();
		max.add(extrusion);
		aabb.add(min);
		aabb.add(max);
		return aabb;
	}

	@Override
	public IDOG getDOG() {
		return IDOG.FREE;
	}

	@Override
	public IGeom transform(Matrix4d xform) {
		IPolygon base = poly.transform(xform);
		// The extrusion is mapped by the same matrix so the top stays lined up with the
		// transformed base.
		Vector3d newExt = Util3D.xform(xform, extrusion);
		return new ExtrudedPoly(base, newExt);
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d parentXform) {
		return false;
	}

	@Override
	public boolean isShell() {
		return false;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public int getNumPrims(int types) {
		// Top and bottom each count as the base's primitives; with bit 1 set, one side quad per
		// base vertex is added.
		int numPrims = 2 * poly.getNumPrims(types);//top and bottom
		if ((1 & types) != 0)
			numPrims += poly.getNumPoints();//for the sides
		return numPrims;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> prims, Matrix4d parentXform, double errorTol) {
		IPolygon basePoly = parentXform == null ? poly : poly.transform(parentXform);
		prims.add(basePoly);

		//Base
		int numPolyPoints = basePoly.getNumPoints();
		// Holds base points at 0..n-1 and top points at n..2n-1, so top point i+n sits above base
		// point i.
		Point3d points[] = new Point3d[numPolyPoints * 2];
		for (int i = 0; i < numPolyPoints; i++)
			points[i] = basePoly.getPoint(i);

		//Add top based on base after xforming base
		Vector3d ext = parentXform != null ? Util3D.xform(parentXform, extrusion) : extrusion;
		// The top is built from the already transformed base plus the transformed extrusion, so
		// the parent transform is applied only once to each point.
		Point3d topPolyPoints[] = new Point3d[numPolyPoints];
		for (int i = numPolyPoints; i < points.length; i++) {
			Point3d p = new Point3d();
			p.add(points[i - numPolyPoints], ext);
			points[i] = p;
			topPolyPoints[i - numPolyPoints] = p;
		}
		prims.add(GeomUtil.newPoly(topPolyPoints));

		//sides
		int ixes[] = new int[numPolyPoints * 4];
		int pix = 0;
		for (int i = 0; i < numPolyPoints; i++) {
			int ix1 = i;
			// Wraps the last edge back to vertex 0; for n = 3, i = 2 gives the quad 2, 0, 3, 5.
			int ix2 = (i + 1) % numPolyPoints;
			ixes[pix++] = ix1;
			ixes[pix++] = ix2;
			ixes[pix++] = ix2 + numPolyPoints;
			ixes[pix++] = ix1 + numPolyPoints;
		}
		prims.add(new Mesh(points, ixes, Mesh.PT_QUADS, false));
		return prims;
	}
}
