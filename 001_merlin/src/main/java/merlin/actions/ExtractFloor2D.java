package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.EgressRoom;
import merlin.data.MerlinData;
import merlin.data.geom.IGeom;
import merlin.data.geom.IOutline2D;
import merlin.data.geom.PolyLine3d;
import merlin.geom.GeomLocator;
import merlin.geom.ModelConstrictor;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Util;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.util.IdentityHashSet;
import melvotra.util.theUtil;

/**
 * Implements the extract floor2d from click
 */
public class ExtractFloor2D extends AMerlinOp
{
	/**
	 * Pick location in world coordinates
	 */
	private Point3d d_pickLoc = null;
	/**
	 * When true, hidden geometry is searched as well; when false, only geometry that
	 * data.isVisible accepts is used.
	 */
	private boolean d_searchHidden = true;

	public ExtractFloor2D(Point3d pickLoc, boolean searchHidden)
	{
		d_pickLoc = pickLoc;
		d_searchHidden = searchHidden;
	}

	@Override
	public String getMessage()
	{
		return Intl.__("Extracting Room");
		
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		// With no pick location the op returns before taking the write lock, so nothing is changed
		// or recorded for undo.
		if (d_pickLoc == null)
			return;

		data.beginWrite();

		try
		{
			Face face = extract(data);
			// When no face is found the op returns before Undo.begin, so no undo step is recorded;
			// the finally block still releases the write lock.
			if (face == null)
				return;

			// add as edge group
			Model m = new Model();
			m.addFace(face, new int[]{0});	// keep all the edges

			// color edges
			int[] boundary = new int[]{1};
			int[] other = new int[]{0};
			// Edges in group 0 that touch at least one face, and edges outside group 0 that touch
			// exactly one face, go into group 1; every other edge goes into group 0.
			for (Edge e : m.getEdges())
				e.groups = isBoundaryEdge(e) ? boundary : other;

			// set to non-boundary groups
			for (Vertex v : m.getVerts())
				v.groups = other;

			Undo.begin(Intl.__("Extract Floor"));
			boolean done = false;
			try
			{
				EgressRoom room = new EgressRoom(data.roomNameGen.getCurrentName(), m);
				room.setColor(theUtil.newRandomColor());
				data.roomNameGen.nextName();

				SubtractAction.subtract(app, data, new EgressRoom[]{room});

				Composite floor = data.floors.getActive();
				// The undo entry is inserted before floor.add, so undoing deletes the room again.
				Undo.insertUndoEntry_delete(data, floor, room);
				floor.add(room);
				data.selection.set(room);

				done = true;
			}
			finally
			{
				// A failed subtraction ends the undo step too, rolling back what it recorded.
				Undo.end(data, done);
			}
		}
		catch (CancelledException ex)
		{
		}
		finally
		{
			data.endWrite();
		}
	}

	/**
	 * Determine if e is a boundary edge for the location finding model or a room
	 * @param e edge to test
	 * @return true if the edge is a boundary edge, false otherwise
	 */
	private static boolean isBoundaryEdge(Edge e)
	{
		// Mirrors isBoundaryEdge in ExtractFloor2DSel, with group 0 in place of
		// STEP_ADDING_CURVES, which also equals 0.
		return e.partOfGroup(0) && !e.faces.isEmpty() ||
			 (!e.partOfGroup(0) && e.faces.size() == 1);
	}
	
	/**
	 * Constricts the model into the smallest face it can
	 * @param model different mesh!
	 * @return face
	 */
	private Face constrict(Model model)
		throws CancelledException
	{
		// Edges in group 1 count as boundary and no edge counts as internal. The one-inch value is
		// passed in meters.
		List<List<Point3d>> ret = ModelConstrictor.findConstrictionEdges(model,
			new ModelConstrictor.IEdgeClassifier()
		{
			public boolean isBoundary(Edge e)
			{
				return e.partOfGroup(1);
			}

			public boolean isInternal(Edge e)
			{
				return false;
			}
		}, Util.inchesToMeters(1));

		for (List<Point3d> cedge : ret)
		{
			// Each point list adds one segment fewer than it has points, so a list with a single
			// point adds nothing.
			for (int i = 0; i < cedge.size() - 1; ++i)
			{
				Point3d v1 = cedge.get(i);
				Point3d v2 = cedge.get(i + 1);

				model.addEdge(1, new LineSeg3D(v1, v2));
			}
		}

		// May return null if no face contains the pick location.
		return model.findFace(d_pickLoc);
	}

	/**
	 * Core method that implements algorithm
	 * @return face, null if none found
	 * @throws CancelledException if cancelled
	 */
	private Face extract(MerlinData data)
		throws CancelledException
	{
		setTotal(100);
		setCurrent(0);
		setIndeterminate(true);

		// bounding box of geometry
		AABox bounds = new AABox();

		// initial bounding box
		for (IGeom o : data.floors.getDeepMembers(IGeom.class))
		{
			checkCancelled();

			// Only outlines and polylines widen the box, because getCurves turns only those two
			// types into curves.
			if ((o instanceof IOutline2D) || (o instanceof PolyLine3d))
			{
				if (d_searchHidden || data.isVisible(o))
					bounds.add(o.getBoundingBox());
			}
		}

		// add initial boundary
		Model m = ExtractFloor2DSel.getStartModel(bounds, d_pickLoc.z, 0);
		if (m == null)
			return null;

		// find within bounds
		Face initFace = m.findFace(d_pickLoc);
		if (initFace == null)
			return null;	// tehre always should be one face

		// From here on the search box is the start face's box, which includes the 5% margin added
		// by getStartModel.
		bounds = initFace.getBounds();

		// flattens onto the pick plane
		Matrix4d xformZ = new Matrix4d(1, 0, 0, 0,
												 0, 1, 0, 0,
												 0, 0, 0, d_pickLoc.z,
												 0, 0, 0, 1);

		Set<IGeom> added = new IdentityHashSet();

		final int totalSteps = 100;
		// The search box grows with each step. With bounds 40 wide and 20 deep, step 10 searches 4
		// either side of the pick and step 100 searches 40 either side.
		for (int step = 1; step <= totalSteps; ++step)
		{
			// get objects to examine
			Collection<IGeom> in = getSearchSet(data, bounds, step, totalSteps, added);

			for (IGeom o : sortGeoms(in))	// ensure closest ones added first
			{
				checkCancelled();

				// The object is already in the model, so its curves are not added a second time.
				if (!added.add(o))	// added closed so don't need to readd
					continue;

				// add curves to the model
				List<IParametric3D> pline = getProjCurves(o, xformZ);
				m.addEdges(1, pline);

				Face floor = m.findFace(d_pickLoc);
				// not on boundary, this is a closed unit
				if (!isOuterFace(floor, 0))
					return completeFace(data, m, floor, 1, 0,
						xformZ, bounds, added);

				// keep only floor, delete all faces in model to reduce recalculation time
				if (m.getFaces().size() > 1)	// is this neccessary? it should technically always be one
				{
					// Iterates over a copy because deleteFace changes the face list.
					for (Face f : new ArrayList<Face>(m.getFaces()))
					{
						if (f != floor)
							m.deleteFace(f, true, true);
					}
				}
			}
		}

		// failed to find, enforce constraint
		return constrict(m);
	}
	
	/**
	 * @param floor a face
	 * @param buildingGroup building boundary group that cannot be passed through
	 * @return true if this face is the outer crusts, false if it is an internal one
	 */
	private static boolean isOuterFace(Face floor, int buildingGroup)
	{
		// Only the first edge of the outer loop is checked. An empty outer loop counts as not
		// outer.
		FaceLoop outerLoop = floor.outerLoop();
		return !outerLoop.edges.isEmpty() && outerLoop.edges.get(0).edge.partOfGroup(buildingGroup);
	}
	
	/**
	 * Replaces only the z range of aabox; x and y stay as they were.
	 */
	private static void setZExtents(AABox aabox, double z1, double z2)
	{
		Point3d min = aabox.getMin();
		Point3d max = aabox.getMax();
		min.z = z1;
		max.z = z2;
		aabox.set(min, max);
	}

	/**
	 * Called when floor is found to have a part on the boundary
	 * Sucks in all objects in to attempt to enclose this face
	 */
	private Face completeFace(MerlinData data, Model m, Face floor, int group, int buildingGroup, Matrix4d xformZ, AABox initBounds, Set<IGeom> added)
		throws CancelledException
	{
		// use Z bounds from initial bounds
		AABox faceBounds = new AABox(floor.getBounds());
		// Uses the same z range as getSearchSet, so both searches cover the same slab.
		setZExtents(faceBounds, initBounds.getMinZ(), initBounds.getMaxZ());

		GeomLocator.AABoxFinder<IGeom> finder = new GeomLocator.AABoxFinder<IGeom>(faceBounds, IGeom.class);
		data.geomLocation.getLocator().find(finder, d_searchHidden);

		for (IGeom o : finder.getResult())
		{
			// Objects added here are not put into added.
			if (added.contains(o))	// already added
				continue;

			// add curves to the model
			List<IParametric3D> pline = getProjCurves(o, xformZ);
			m.addEdges(group, pline);

			// only care about finding 1 face
			if (m.getFaces().size() > 1)
			{
				Face floorFace = m.findFace(d_pickLoc);
				for (Face f : new ArrayList<Face>(m.getFaces()))
				{
					if (f != floorFace)
						m.deleteFace(f, true, true);
				}
			}
		}
		
		// constricts the model
		return constrict(m);
	}

	/**
	 * Applies a transformation to a geometry object and returns its curves
	 * @param o geometry
	 * @param xform transformation to apply
	 * @return curves in order
	 */
	private static List<IParametric3D> getProjCurves(IGeom o, Matrix4d xform)
	{
		// Geometry other than outlines and polylines yields an empty list.
		Collection<IParametric3D> oCrv = getCurves(o);
		List<IParametric3D> ret = new ArrayList<IParametric3D>(oCrv.size());
		for (IParametric3D crv : oCrv)
			ret.add(crv.transform(xform));

		return ret;
	}

	/**
	 * Found on step number, returns set of geometry that fit criteria
	 * @param step step number
	 * @param totalSteps total steps
	 * @param added currently added
	 * @return set of new geometries to add
	 */
	private Collection<IGeom> getSearchSet(MerlinData data, AABox bounds, int step, int totalSteps,
		Set<IGeom> added)
		throws CancelledException
	{
		// For example, step 25 of 100 gives size 0.25.
		double size = (double)step / (double)totalSteps;
		double maxSide = Math.max(bounds.getWidth() * size, bounds.getDepth() * size);

		AABox box1 = new AABox(d_pickLoc.x - maxSide, d_pickLoc.y - maxSide, bounds.getMinZ(),
									  d_pickLoc.x + maxSide, d_pickLoc.y + maxSide, bounds.getMaxZ());

		GeomLocator.AABoxFinder<IGeom> finder = new GeomLocator.AABoxFinder<IGeom>(box1, IGeom.class);
		// search for all within mv box
		if (!data.geomLocation.getLocator().find(finder, d_searchHidden))
			return Collections.EMPTY_LIST;

		// Modifies the finder's result in place before returning it.
		finder.getResult().removeAll(added);

		return finder.getResult();
	}

	private static Collection<IParametric3D> getCurves(IGeom o)
	{
		if (o instanceof IOutline2D)
			return ((IOutline2D)o).toWorldParms(0.1);
		else if (o instanceof PolyLine3d)
		{
			Point3d[] pts = ((PolyLine3d)o).getXformedPoints();
			List<IParametric3D> ret = new ArrayList<IParametric3D>(pts.length - 1);
			for (int i = 0; i < pts.length - 1; ++i)
				ret.add(new LineSeg3D(pts[i], pts[i + 1]));

			return ret;
		}
		else
		{
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Sort the geometry according to closest to furthest from the pick location
	 * @param in
	 * @return sorted list
	 */
	private Collection<IGeom> sortGeoms(Collection<IGeom> in)
		throws CancelledException
	{
		// distance vs pick
		SortedMap<Double, List<IGeom>> distMap = new TreeMap<Double, List<IGeom>>();

		// create a ray to determine if could possible possibly contribute to
		// contain pick location
		Point3d pickPt = d_pickLoc;
		// The ray runs vertically through the pick point.
		Vector3d raydir = new Vector3d(0, 0, 1);
		Point3d p1 = new Point3d();
		Point3d p2 = new Point3d();

		for (IGeom o : in)
		{
			double curve2ClosestDist2 = Double.MAX_VALUE;
			for (IParametric3D crv : getCurves(o))
			{
				checkCancelled();

				// test intersection here instead
				if (Inter3D.lineLineSegProximity(p1, p2, pickPt, raydir, crv.get(0), crv.get(1)))
				{
					double dist2 = p1.distanceSquared(p2);
					if (dist2 < curve2ClosestDist2)
						curve2ClosestDist2 = dist2;
				}
			}

			// Objects with no curve that passes the test are left out of the result.
			if (curve2ClosestDist2 != Double.MAX_VALUE)
			{
				List<IGeom> same = distMap.get(curve2ClosestDist2);
				if (same == null)
				{
					same = new ArrayList<IGeom>();
					distMap.put(curve2ClosestDist2, same);
				}
				same.add(o);
			}
		}

		// TreeMap values come out in ascending order of squared distance.
		List<IGeom> ret = new ArrayList<IGeom>();
		for (List<IGeom> same : distMap.values())
			ret.addAll(same);
		return ret;
	}
}
