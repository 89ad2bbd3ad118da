package melvotra.geometry.nmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;

/**
 * Boolean operations on models taken as solids.
 */
public class BooleanOp {

	private static final int[] FACE = { 0 }, CUT = { 1 };

	/**
	 * a less b: a's faces outside b, and, when a is a closed solid, b's faces inside a turned over.
	 * Returns a itself when b is not a closed solid or nothing of a lies inside b.
	 */
	public static Model subtract(Model a, boolean aSolid, Model b, boolean bSolid) {
		if (!bSolid || !a.getBoundingBox().intersects(b.getBoundingBox(), Model.TOL))
			return a;
		Model res = new Model();
		List<Model.Reg3> regs = new ArrayList<Model.Reg3>();
		boolean cut = false;
		for (Face f : a.getFaces())
			cut |= clip(f, b, false, f.plane, regs);
		if (!cut)
			return a;
		if (aSolid)
			for (Face g : b.getFaces())
				clip(g, a, true, g.plane.negate(), regs);
		res.insert(new ArrayList<Model.Seg3>(), regs);
		return res;
	}

	/**
	 * Adds to regs the parts of f outside (or inside) the solid, as faces on plane out. True when some
	 * of f lies inside the solid.
	 */
	private static boolean clip(Face f, Model solid, boolean keepInside, Plane3d out, List<Model.Reg3> regs) {
		Matrix4d wl = Util.getWorldToLocalXform(f.plane), lw = Util.getLocalToWorldXform(f.plane);
		List<NmtUtil.Seg> fsegs = new ArrayList<NmtUtil.Seg>();
		for (FaceLoop fl : f.edgeLoops)
			for (EdgeUse eu : fl.edges)
				fsegs.add(new NmtUtil.Seg(Util3D.xform2d(wl, eu.edge.v1.loc), Util3D.xform2d(wl, eu.edge.v2.loc), eu.edge.groups, null));
		List<NmtUtil.Seg> slice = slice(solid, f.plane, wl);
		List<NmtUtil.Seg> all = new ArrayList<NmtUtil.Seg>(fsegs);
		all.addAll(slice);
		NmtUtil.Arrangement arr = NmtUtil.arrange(all,
				Arrays.asList(new NmtUtil.Region(fsegs, FACE), new NmtUtil.Region(slice, CUT)), Model.TOL);
		boolean inside = false;
		for (NmtUtil.Piece p : arr.faces) {
			boolean in = p.groups.length == 2, mine = p.groups[0] == 0 || in;
			inside |= in;
			if (!mine || in != keepInside)
				continue;
			List<Model.Seg3> segs = new ArrayList<Model.Seg3>();
			for (int[] loop : p.loops)
				for (int h : loop) {
					int[] e = arr.edges.get(h / 2);
					segs.add(new Model.Seg3(to3d(lw, arr.pts.get(e[0])), to3d(lw, arr.pts.get(e[1])), arr.edgeGroups.get(h / 2)));
				}
			regs.add(new Model.Reg3(out, segs, f.groups));
		}
		return inside;
	}

	private static Point3d to3d(Matrix4d lw, Point2d p) {
		return Util3D.xform(lw, new Point3d(p.x, p.y, 0));
	}

	/** The solid's cross-section by the plane, as segments (even-odd), in the plane's frame. */
	private static List<NmtUtil.Seg> slice(Model solid, Plane3d plane, Matrix4d wl) {
		List<NmtUtil.Seg> segs = new ArrayList<NmtUtil.Seg>();
		for (Face g : solid.getFaces()) {
			if (g.plane.epsilonEquals(plane, Model.TOL) || g.plane.epsilonEquals(plane.negate(), Model.TOL))
				continue;
			List<Point3d> pts = new ArrayList<Point3d>();
			for (FaceLoop fl : g.edgeLoops)
				for (EdgeUse eu : fl.edges) {
					Point3d p1 = eu.edge.v1.loc, p2 = eu.edge.v2.loc;
					double d1 = plane.dot(p1), d2 = plane.dot(p2);
					if ((d1 >= 0) != (d2 >= 0))
						pts.add(Util3D.linesegPoint(p1, p2, d1 / (d1 - d2)));
				}
			if (pts.size() < 2)
				continue;
			final javax.vecmath.Vector3d dir = Util3D.cross(plane.getNormal(), g.plane.getNormal());
			Collections.sort(pts, (p, q) -> Double.compare(dir.dot(new javax.vecmath.Vector3d(p)), dir.dot(new javax.vecmath.Vector3d(q))));
			for (int i = 0; i + 1 < pts.size(); i += 2)
				if (pts.get(i).distance(pts.get(i + 1)) > Model.TOL)
					segs.add(new NmtUtil.Seg(Util3D.xform2d(wl, pts.get(i)), Util3D.xform2d(wl, pts.get(i + 1)), CUT, null));
		}
		return segs;
	}
}
