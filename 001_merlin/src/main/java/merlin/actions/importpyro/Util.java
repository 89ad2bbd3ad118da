package merlin.actions.importpyro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Model;

/**
 * Turns the grids (computational meshes) of a fire model into floor faces: the boxes are merged
 * into one model, face group i holding the faces of grid i.
 */
public class Util
{
	/** Adds the six faces of each box, box i in group i; faces two boxes share get both groups. */
	public static Model mergeGrids(List<AABox> boxes)
	{
		Model model = new Model();
		for (int i = 0; i < boxes.size(); i++)
		{
			Point3d a = boxes.get(i).min, b = boxes.get(i).max;
			Point3d[] c = new Point3d[8];
			for (int k = 0; k < 8; k++)
				c[k] = new Point3d((k & 1) == 0 ? a.x : b.x, (k & 2) == 0 ? a.y : b.y, (k & 4) == 0 ? a.z : b.z);
			model.addPolygonFace(i, new Plane3d(0, 0, -1, a.z), new Point3d[] { c[0], c[2], c[3], c[1] });
			model.addPolygonFace(i, new Plane3d(0, 0, 1, -b.z), new Point3d[] { c[4], c[5], c[7], c[6] });
			model.addPolygonFace(i, new Plane3d(0, -1, 0, a.y), new Point3d[] { c[0], c[1], c[5], c[4] });
			model.addPolygonFace(i, new Plane3d(0, 1, 0, -b.y), new Point3d[] { c[2], c[6], c[7], c[3] });
			model.addPolygonFace(i, new Plane3d(-1, 0, 0, a.x), new Point3d[] { c[0], c[4], c[6], c[2] });
			model.addPolygonFace(i, new Plane3d(1, 0, 0, -b.x), new Point3d[] { c[1], c[3], c[7], c[5] });
		}
		return model;
	}

	/**
	 * Keeps only the floors: horizontal faces of a single grid that lie at the bottom of that
	 * grid. Walls, tops and faces shared by two grids go.
	 */
	public static void deleteNonFloorBoundaries(Model model)
	{
		Map<Integer, Double> bottoms = new HashMap<Integer, Double>();
		for (Face f : model.getFaces())
		{
			for (int g : f.groups)
			{
				double z = minZ(f);
				Double b = bottoms.get(g);
				if (b == null || z < b)
					bottoms.put(g, z);
			}
		}
		for (Face f : new ArrayList<Face>(model.getFaces()))
		{
			Vector3d n = f.plane.getNormal();
			boolean floor = f.groups.length == 1 && Math.abs(Math.abs(n.z) - 1) < 1e-9
				&& Math.abs(minZ(f) - bottoms.get(f.groups[0])) < 1e-9;
			if (!floor)
				model.deleteFace(f, true, true);
		}
	}

	private static double minZ(Face f)
	{
		double z = Double.POSITIVE_INFINITY;
		for (FaceLoop fl : f.edgeLoops)
		{
			for (EdgeUse eu : fl.edges)
				z = Math.min(z, Math.min(eu.edge.v1.loc.z, eu.edge.v2.loc.z));
		}
		return z;
	}

	/** The faces of grid i. */
	public static List<Face> getGridFaces(Model model, int i)
	{
		return model.getGroup(i, true, false, false).faces;
	}
}
