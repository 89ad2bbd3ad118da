/*
 * Builds one non-manifold model from a set of axis-aligned grid boxes and reports which merged
 * faces and boundary edges belong to each grid. mergeGrids turns each grid into a box. mergeBoxes
 * adds the boxes one at a time, removing faces that end up inside the union or between two
 * touching boxes, then cuts the vent polygons out of the result. Every box face is tagged with a
 * group id that packs the grid's list index and its box side. getGridBoundary decodes those ids to
 * sort faces and edges back to their grids, so the box list and the grid list must keep the same
 * order.
 */
package eltabex.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.geometry.objs.IPolygon;

/**
 * a set of utils for handling that algorhitm for marking stuff on the edges of
 * grids. and also the stuf that returns tje informations about the boundaries
 * of the grids.
 */
public class GridMergeUtil {

	public static class MergeResult {
		public MergeResult(Model model, Map<Grid, BoundaryInfo> faces) {
			this.model = model;
			this.faces = faces;
		}

		final public Model model;
		final public Map<Grid, BoundaryInfo> faces;
	}

	/**
	 * Faces of the merged model tagged with one grid, and the edges where that grid's surface
	 * bends, meets a neighbour at an angle or meets a vent outline.
	 */
	public static class BoundaryInfo {
		public BoundaryInfo(List<Face> faces, List<Edge> bedges) {
			this.faces = faces;
			this.boundaryEdges = bedges;
		}

		final public List<Face> faces;
		final public List<Edge> boundaryEdges;
	}

	public static MergeResult mergeGrids(Collection<? extends Grid> grids,Collection<? extends IGeomSrc> vents) {
		List<Grid> gridsList = new ArrayList<Grid>(grids);

		// The list position m becomes the grid id encoded into the face groups, and
		// getGridBoundary later maps that id back to gridsList.get(m).
		List<AABox> boxes = new ArrayList<AABox>(grids.size());

		for (int m = 0; m < grids.size(); m++) {
			Grid g = gridsList.get(m);
			boxes.add(new AABox(g.getMinPoint().getPoint3dValue(Geometry.LU), g
					.getMaxPoint().getPoint3dValue(Geometry.LU)));
		}
		Model model = mergeBoxes(boxes,vents);

		return new MergeResult(model, getGridBoundary(gridsList, model));
	}

	/**
	 * Grows the union box by box: box m becomes a six-face model tagged with id m, and faces the
	 * merge makes interior are removed before the next box is added.
	 */
	public static Model mergeBoxes(List<AABox> gridBBs,Collection<? extends IGeomSrc> vents) {
		Model mergeModel = null;
		List<Face> delFaces = new ArrayList<Face>();
		for (int m = 0; m < gridBBs.size(); m++) {
			Model model2 = modelFromGrid(gridBBs.get(m), m);
			if (m != 0) {
				// The clone is taken before merge because merge changes mergeModel in place, and
				// model1 must stay the union of boxes 0 to m-1 for the inside tests.
				Model model1 = (Model) mergeModel.clone();
				mergeModel.merge(model2);

				// Faces are collected first and deleted afterwards so the face collection is not
				// changed while it is iterated.
				delFaces.clear();
				for (Face face : mergeModel.getFaces()) {
					if (GridMergeUtil
							.isMergeDeleteFace(model1, model2, m, mergeModel,
									face)) {
						delFaces.add(face);
					}
				}

				for (Face delFace : delFaces) {
					mergeModel.deleteFace(delFace, true, true);
				}
			} else {
				mergeModel = model2;
			}
		}

		if(mergeModel!=null){
			deleteVents(mergeModel,vents);
		}
		if (mergeModel==null){
			// no grids were given: hand back an empty model instead of null
			mergeModel = new Model();
		}
		return mergeModel;
	}

	/**
	 * Group id that tags vent polygons so their faces and edges can be told apart from grid faces;
	 * getGridBoundary skips it when it hands edges to grids.
	 */
	private static final int VENT_GROUPID = Integer.MAX_VALUE;

	/**
	 * Imprints each vent polygon into the model as a face in VENT_GROUPID, then removes every face
	 * carrying that group, which takes out any region of a grid face that coincides with a vent.
	 */
	private static void deleteVents(Model model,Collection<? extends IGeomSrc> vents) {
		for(IGeomSrc vent:vents){
			List<IPolygon> polys=melvotra.geometry.objs.GeomUtil.explodeToType(vent.getGeom(), IPolygon.class);
			for(IPolygon poly:polys){
				if(poly==null){
					continue;
				}
				Point3d[] verts=melvotra.geometry.objs.GeomUtil.getVerts(poly);
				model.addPolygonFace(VENT_GROUPID, Util3D.simplePolygonPlane(Arrays.asList(verts)), verts);
			}
		}
		List<Face> delFaces=new ArrayList<Face>(vents.size());
		for(Face face:model.getFaces()){
			if(face.partOfGroup(VENT_GROUPID)){
				delFaces.add(face);
			}
		}
		for(Face delFace:delFaces){
			model.deleteFace(delFace, false, false);
		}
		// Edges left with no faces are dropped when they belong only to grids or only to the vent;
		// an edge tagged with the vent and another group survives, so the vent outline stays
		// available as a boundary edge.
		for(Face delFace:delFaces){
			for(FaceLoop loop:delFace.edgeLoops){
				for(EdgeUse eu:loop.edges){
					if(eu.edge.faces.isEmpty() && (!eu.edge.partOfGroup(VENT_GROUPID) || eu.edge.groups.length==1)){
						model.deleteEdge(eu.edge,true);
					}
				}
			}
			
		}
		
	}

	public static final int GRIDFACE_MINX = 0, GRIDFACE_MAXX = 1,
			GRIDFACE_MINY = 2, GRIDFACE_MAXY = 3, GRIDFACE_MINZ = 4,
			GRIDFACE_MAXZ = 5;

	/**
	 * Puts the side in bits 29 to 31 and the grid id in the low 29 bits: grid 5, side MAXY (3)
	 * gives 3<<29 | 5 = 1610612741, and sides 4 and 5 set the sign bit, so encoded ids can be
	 * negative.
	 */
	public static int encodeModelId(int gridid, int faceid) {
		assert faceid < 6 && faceid >= 0;
		assert gridid < (int) Math.pow(2.0, 29.0) && gridid >= 0;
		int id = faceid << 29;
		id |= gridid;
		return id;
	}

	/**
	 * Reverses encodeModelId; the unsigned shift keeps the side right for negative ids, so a side
	 * stored as 4<<29 comes back as 4 and not -4.
	 */
	public static int[] extractGridFaceId(int encodedModelId) {
		int gridid = 0x1fffffff & encodedModelId;
		int faceid = encodedModelId >>> 29;

		return new int[] { gridid, faceid };
	}

	private static Model modelFromGrid(AABox grid, int gridid) {

		Model model = new Model();

		// Side ids are paired by position with the face arrays from AABox.getFaces.
		int faceids[] = new int[] { GRIDFACE_MINX, GRIDFACE_MAXX,
				GRIDFACE_MINY, GRIDFACE_MAXY, GRIDFACE_MINZ, GRIDFACE_MAXZ, };

		Point3d faces[][] = grid.getFaces();

		assert faces.length == faceids.length;

		for (int m = 0; m < 6; m++) {
			Point3d[] face = faces[m];
			Plane3d plane = new Plane3d(face);

			int id = encodeModelId(gridid, faceids[m]);

			model.addPolygonFace(id, plane, face);
		}

		return model;
	}

	/**
	 * Membership comes from group ids: a face belongs to the new box if any of its groups names
	 * mod2Id, and to the old union if no group names mod2Id or it has more than one group.
	 */
	private static boolean isMergeDeleteFace(Model model1, Model model2,
			int mod2Id, Model mergeModel, Face mergeFace) {
		boolean partOfMod2 = false;
		for (int groupid : mergeFace.groups) {
			if (GridMergeUtil.extractGridFaceId(groupid)[0] == mod2Id) {
				partOfMod2 = true;
				break;
			}
		}
		boolean partOfMod1 = !partOfMod2 || mergeFace.groups.length > 1;

		// A face from only one side is removed when it lies inside the other side's solid.
		if (partOfMod1 && !partOfMod2
				&& NmtUtil.faceInSolid(model2, mergeModel, mergeFace)
				|| !partOfMod1 && partOfMod2
				&& NmtUtil.faceInSolid(model1, mergeModel, mergeFace)) {
			return true;
		}

		// For a face shared by both sides, points are taken just off each side of it; if one point
		// is inside the old union and the other is inside the new box, the face separates two
		// solids and is removed.
		if (partOfMod2 && partOfMod1) {
			// the face is shared by both models:
			// find a point in this face that is not on an edge
			Point3d pInFace = mergeModel.findPointInFace(mergeFace);

			// cast rays (+/- the normal) through two models and find out if
			// both are being erased from one model
			Vector3d normal = mergeFace.plane.getNormal();

			Point3d testPoint1 = findTestPoint(mergeModel, mergeFace, pInFace,
					normal);
			// When no test point is found, the face is kept.
			if (testPoint1 == null) {
				return false;
			}
			normal.negate();
			Point3d testPoint2 = findTestPoint(mergeModel, mergeFace, pInFace,
					normal);
			if (testPoint2 == null) {
				return false;
			}
			if ((model1.contains(testPoint1) && model2.contains(testPoint2))
					|| ((model1.contains(testPoint2) && model2
							.contains(testPoint1)))) {

				return true;
			}
		}

		return false;
	}

	/**
	 * The segment runs twice the bounding-box diagonal, so it passes every face. The smallest hit
	 * parameter over all faces except ignoreFace is taken, and the point halfway to that hit lies
	 * between the face and its nearest neighbour along the ray.
	 */
	private static Point3d findTestPoint(Model model, Face ignoreFace,
			Point3d raysrc, Vector3d raydir) {
		// into the domain...
		// make sure the direction is long enough, so that the intersection
		// is outside of any planes. only cut it shorter later (1/2 * distance)
		AABox bb = model.getBoundingBox();
		double extents = bb.getMin().distance(bb.getMax()) * 2;

		Vector3d scaledDir = Util3D.scale(raydir, extents);
		Point3d p2 = Util3D.add(raysrc, scaledDir);
		LineSeg3D testCurve = new LineSeg3D(raysrc, p2);

		double neart = Double.MAX_VALUE;
		for (Face face : model.getFaces()) {
			if (face == ignoreFace)
				continue;
			double[] isects = model.isect(testCurve, face);
			if (isects != null && isects.length > 0) {
				if (isects[0] < neart) {
					neart = isects[0];
				}
			}
		}
		return testCurve.get(neart * 0.5);
	}

	public static List<Face> getGridFaces(Model mergedGrids, int gridid) {
		List<Face> faces = new ArrayList<Face>();
		for (Face face : mergedGrids.getFaces()) {
			for (int groupid : face.groups) {
				int[] idinfo = extractGridFaceId(groupid);

				// The break keeps a face from being added twice when several of its groups name
				// the same grid.
				if (idinfo[0] == gridid) {
					faces.add(face);
					break;
				}
			}
		}
		return faces;
	}

	public static Map<Grid, BoundaryInfo> getGridBoundary(List<Grid> grids,
			Model mergedGrids) {
		List<BoundaryInfo> faces = new ArrayList<BoundaryInfo>();
		for (int m = 0; m < grids.size(); m++) {
			faces.add(new BoundaryInfo(new ArrayList<Face>(0),
					new ArrayList<Edge>(0)));
		}

		for (Face face : mergedGrids.getFaces()) {
			for (int groupid : face.groups) {
				int grid = GridMergeUtil.extractGridFaceId(groupid)[0];
				assert grid >= 0 && grid < grids.size();
				faces.get(grid).faces.add(face);
			}
		}

		for (Edge edge : mergedGrids.getEdges()) {
			boolean isBoundary = true;
			// An edge is a boundary unless it is not a vent edge and joins exactly two faces whose
			// planes match within 1e-6 in either orientation, which is a seam lying flat across a
			// merged surface.
			if (!edge.partOfGroup(VENT_GROUPID) && edge.faces.size() == 2) {
				// an edge between two coplanar faces is not a boundary
				Plane3d plane1=edge.faces.get(0).plane;
				Plane3d plane2=edge.faces.get(1).plane;
				if(plane1.epsilonEquals(plane2, 0.000001) || new Plane3d(plane1).negate().epsilonEquals(plane2, 0.000001)){
					isBoundary=false;
				}
			}
			if (isBoundary) {
				// The edge goes to every grid named by its own non-vent groups and by the groups
				// of its faces, so a seam between two grids reaches both lists.
				for (int groupid : edge.groups) {
					if (groupid == VENT_GROUPID) {
						continue;
					}
					int grid = GridMergeUtil.extractGridFaceId(groupid)[0];
					faces.get(grid).boundaryEdges.add(edge);
				}
				for (Face attachedFace : edge.faces) {
					for (int groupid : attachedFace.groups) {
						int grid = GridMergeUtil.extractGridFaceId(groupid)[0];
						faces.get(grid).boundaryEdges.add(edge);
					}
				}
			}
		}

		// Identity keys keep grids apart even when their equals would call them equal.
		Map<Grid, BoundaryInfo> gridFaces = new IdentityHashMap<Grid, BoundaryInfo>(
				grids.size());
		for (int m = 0; m < grids.size(); m++) {
			gridFaces.put(grids.get(m), faces.get(m));
		}

		return gridFaces;
	}
}
