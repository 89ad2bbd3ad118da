/*
 * Builds a closed region from scene outlines around a clicked point and adds it to the scene as a
 * blue filled shape. On the first mouse move it seeds three overlapping red test rectangles on the
 * z = 0 plane. On a left-button release it hits the z = 0 plane with the pick ray and hands the
 * region search to a worker operation. The search projects every outline to 2D segments, splits
 * them where they cross, rounds them and links them by shared endpoints. It then casts a random
 * ray from the point, walks the segment graph from the nearest crossed segments to closed loops,
 * and merges those loops into one Area.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.geom.FilledShape;
import merlin.data.geom.GeneralShape;
import merlin.data.geom.IGeom;
import merlin.data.geom.IOutline2D;
import merlin.geom.AreaUtil;
import merlin.mv.ModelScene;

import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg2D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.util.FilteredCollection;
import melvotra.util.IHasher;
import melvotra.util.theHashMap;
import melvotra.util.theUtil;

public class DeveloperTool
extends CursorTool
{
	/**
	 * True until the first mouseMoved, which clears it so the test geometry is added only once.
	 */
	private boolean d_init = true;
	private final MerlinData d_data;
	private final ModelScene d_scene;
	/**
	 * Yellow stippled line and point actor; it is in the scene only between activate and
	 * deactivate.
	 */
	private final GenericActor d_actor;

	private Plane3d d_isectPlane = null;
	private Point3d d_p1 = new Point3d();
	private Point3d d_p2 = new Point3d();
	private List<Point3d> d_isects = new ArrayList<Point3d>();

	public DeveloperTool(IToolController xactiveTool, MerlinData data)
	{
		super(xactiveTool);
		d_data = data;
		d_scene = xactiveTool.getMainScene();
		d_actor = new GenericActor();
		d_actor.setColor(Color.YELLOW);
		d_actor.setLineWidth(3.0);
		d_actor.setLineStipplePattern(0xFF00FF00);
		d_actor.setPointSize(10.0);
	}

	@Override
	public void activate()
	{
		d_scene.addRenderableObjects(d_actor);
		super.activate();
	}

	@Override
	public void deactivate()
	{
		d_scene.removeRenderableObjects(d_actor);
		super.deactivate();
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		pauseRepaint();
		super.mouseMoved(e);

		if (d_init)
		{	d_init = false;
			// Test outlines: a 0..6 square, a nested 1..5 square, and a rectangle spanning x 4..7,
			// y 2..4 that crosses the right edges of both squares.
			List<Shape> shapes = new ArrayList<Shape>();
			shapes.add(new Rectangle2D.Double(0,0,6,6));
			shapes.add(new Rectangle2D.Double(1,1,4,4));
			shapes.add(new Rectangle2D.Double(4,2,3,2));
			for (Shape shape : shapes)
			{	GeneralShape geom = new GeneralShape(shape);
				geom.setName("test geom");
				// Plane3d(0,0,1,0) is the z = 0 plane, the same plane the click is projected onto
				// and the search projects outlines onto.
				geom.setPlane(new Plane3d(0,0,1,0));
				geom.setMeta(d_data.geomMeta.get(true, Color.RED));
				d_data.sceneGeom.add(geom);
			}
		}

		resumeRepaint(true);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		super.mousePressed(e);
		if (e.getButton() != MouseEvent.BUTTON1) return;
		d_isectPlane = null;
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		super.mouseReleased(e);
		if (e.getButton() != MouseEvent.BUTTON1) return;

		// isect is final so the anonymous Runnable below can capture it after this handler
		// returns.
		Ray ray = getPickRay(getP1());
		final Point3d isect = new Point3d();
		Inter3D.linePlaneIntersection(
				isect, ray.begin, ray.dir, new Plane3d(0,0,1,0), 1e-9);
		d_data.pushWorkerOp(new Runnable(){ @Override public void run()
		{
			Area area = findEnclosingPath(
					new Point2d(isect.x, isect.y),
					d_data.sceneGeom.getDeepMembers(IGeom.class));
			// A null area means no enclosing loop was found, so nothing is added and no undo step
			// is opened.
			if (area != null)
			{
				Undo.begin(Intl.__("Developer Tool"));
				FilledShape shape = new FilledShape(area);
				shape.setName("blah");
				shape.setPlane(new Plane3d(0,0,1,0));
				shape.setMeta(d_data.geomMeta.get(true, Color.BLUE));
				d_data.pauseUpdates();
				// The delete entry is recorded before the add, so undoing this step removes the
				// new shape; pauseUpdates/resumeUpdates hold back data updates until the shape is
				// in place.
				Undo.insertUndoEntry_delete(d_data, d_data.sceneGeom, shape);
				d_data.sceneGeom.add(shape);
				d_data.resumeUpdates();
				Undo.end(d_data);
			}
		}});
	}

	@SuppressWarnings("unused")
	private Point2d[] xformPoints(Matrix4d xform)
	{
		Point3d p1 = ShapeUtil.invXform(xform, d_p1);
		Point3d p2 = ShapeUtil.invXform(xform, d_p2);
		return new Point2d[] { new Point2d(p1.x, p1.y), new Point2d(p2.x, p2.y) };
	}

	private void updateActor()
	{
		d_actor.resetData();
		d_actor.addLine(d_p1, d_p2);
		for (Point3d p : d_isects)
			d_actor.addPoint(p);
		d_actor.finalizeData();
	}

	/**
	 * Fixed seed 0, so the sequence of ray directions is the same on every run.
	 */
	private static Random s_random = new Random(0);

	/**
	 * Prints the task name and stores the start time in the shared static d_lastTime; endSubTask
	 * prints the elapsed nanoseconds times 1e-9, i.e. seconds.
	 */
	private static void beginSubTask(String taskName)
	{
		System.out.println(taskName);
		d_lastTime = System.nanoTime();
	}

	private static long d_lastTime;

	private static void endSubTask()
	{
		long thisTime = System.nanoTime();
		System.out.println("took " + ((thisTime - d_lastTime) * 1e-9));
	}

	/**
	 * Returns null when the ray from pt crosses no segment or when the combined area is empty.
	 * Segments are rounded to 2 decimals before linking, and links are matched at 6 decimals, so
	 * endpoints that round together join.
	 */
	private static Area findEnclosingPath(
			Point2d pt,
			Collection<? extends IGeom> geoms)
	{
		// Segments are rebuilt from geoms on every call and kept in allSegs.
		allSegs = null;
		if (allSegs == null)
		{
			System.out.println("getting segs...");
			allSegs = getProjectedSegs(geoms, new Plane3d(0,0,1,0));
			beginSubTask("breaking segs...");
			allSegs = breakSegs(allSegs);
			endSubTask();
			System.out.println("rounding segs...");
			allSegs = roundSegs(allSegs, 2);
		}

		System.out.println("getting conn...");
		Map<Point2d, List<LineSeg2D>> conn = getSegConnectivity(allSegs, 6);

		// Crossings are keyed by a signed value from getLineIsects, and getFirstCrossings reads
		// keys below zero as one side of pt and the rest as the other.
		Vector2d randomDir = getRandomVec2d();
		System.out.println("getting crossings...");
		SortedMap<Double, LineSeg2D> crossings = getCrossings(pt, randomDir, allSegs);

		if (crossings.isEmpty()) return null;
		LineSeg2D[] crossingSeg = getFirstCrossings(crossings);
		assert (crossingSeg.length > 0);

		System.out.println("getting enclosures...");
		List<EncloseSearchNode> encloseSearches = new ArrayList<EncloseSearchNode>();
		// Each crossed segment seeds two walks, one with turning angles as computed and one with
		// them negated.
		encloseSearches.addAll(findEnclosures(crossingSeg[0], pt, conn));
		if (crossingSeg.length > 1)
			encloseSearches.addAll(findEnclosures(crossingSeg[1], pt, conn));

		System.out.println("getting areas...");
		List<Area> areasInside = new ArrayList<Area>();
		List<Area> areasOutside = new ArrayList<Area>();
		// Loops that contain pt go to areasInside; the rest go to areasOutside and are cut away
		// below.
		for (EncloseSearchNode snode : encloseSearches)
		{	Area area = convertToArea(snode);
			if (area.contains(pt.x, pt.y))
				areasInside.add(area);
			else
				areasOutside.add(area);
		}

		System.out.println("calculating final area...");
		// Result = first inside loop, intersected with every other inside loop, minus every
		// outside loop; with no inside loop it stays empty and null is returned.
		Area finalArea = new Area();
		Iterator<Area> areaIt = areasInside.iterator();
		if (areaIt.hasNext())
			finalArea = AreaUtil.union(finalArea, areaIt.next());
		while (areaIt.hasNext())
			finalArea.intersect(areaIt.next());
		for (Area area : areasOutside)
			finalArea.subtract(area);
		System.out.println("done");

		return finalArea.isEmpty() ? null : finalArea;
	}

	/**
	 * Static and shared across calls; findEnclosingPath resets it to null and rebuilds it each
	 * time.
	 */
	private static List<LineSeg2D> allSegs = null;

	/**
	 * Only IOutline2D geoms contribute; of their toWorldParms(0.1) pieces only LineSeg3D members
	 * are kept, each projected into the plane's local 2D frame.
	 */
	private static List<LineSeg2D> getProjectedSegs(
			Collection<? extends IGeom> geoms,
			Plane3d plane)
	{
		Matrix4d worldToLocal = Util.getWorldToLocalXform(plane);
		List<LineSeg2D> segs = new ArrayList<LineSeg2D>();
		for (IGeom geom : geoms)
		{	if (!(geom instanceof IOutline2D)) continue;
			IOutline2D outline = (IOutline2D)geom;
			for (LineSeg3D seg : new FilteredCollection<LineSeg3D>(
					outline.toWorldParms(0.1),
					LineSeg3D.class))
				segs.add(seg.projectToPlane(plane, worldToLocal));
		}
		return segs;
	}

	/**
	 * Returns a new list; endpoints closer than the rounding step can become equal, which lets
	 * getSegConnectivity treat them as one vertex.
	 */
	private static List<LineSeg2D> roundSegs(List<LineSeg2D> segs, int decimals)
	{
		List<LineSeg2D> newSegs = new ArrayList<LineSeg2D>(segs.size());
		for (LineSeg2D seg : segs)
		{	newSegs.add(new LineSeg2D(
				Util2D.round(seg.p1, decimals),
				Util2D.round(seg.p2, decimals)));
		}
		return newSegs;
	}

	/**
	 * Follows parent links back to the root, inserting at the front so segments run root to leaf;
	 * the path starts at the first segment's p1, and Area treats the path as closed.
	 */
	private static Area convertToArea(EncloseSearchNode snode)
	{
		ArrayList<LineSeg2D> segs = new ArrayList<LineSeg2D>();
		while (snode.parent != null)
		{	segs.add(0, snode.appendSeg);
			snode = snode.parent;
		}
		segs.add(0, snode.appendSeg);
		segs.trimToSize();
		Path2D path = new Path2D.Double();
		path.moveTo(
			segs.get(0).p1.x,
			segs.get(0).p1.y);
		for (LineSeg2D seg : segs)
			path.lineTo(seg.p2.x, seg.p2.y);
		return new Area(path);
	}

	private static Collection<EncloseSearchNode> findEnclosures(
			LineSeg2D crossing,
			Point2d origin,
			Map<Point2d, List<LineSeg2D>> conn)
	{
		List<EncloseSearchNode> results = new ArrayList<EncloseSearchNode>(2);
		results.addAll(findEnclosures(crossing, origin, conn, true));
		results.addAll(findEnclosures(crossing, origin, conn, false));
		return results;
	}

	// Depth-first walk along connected segments until the path returns to the crossing segment.
	private static Collection<EncloseSearchNode> findEnclosures(
			LineSeg2D crossing,
			Point2d origin,
			Map<Point2d, List<LineSeg2D>> conn,
			boolean negateAngles)
	{
		Comparator<Double> comp = newNonUniqueComp();
		Collection<EncloseSearchNode> results = new ArrayList<EncloseSearchNode>(1);
		Stack<EncloseSearchNode> stack = new Stack<EncloseSearchNode>();
		// At the root, originalSeg is the crossing itself, so the first check skips it and only a
		// later step can close the loop through it.
		stack.push(new EncloseSearchNode(null, origin, crossing, crossing));
		while (!stack.isEmpty())
		{
			EncloseSearchNode snode = stack.pop();
			Vector2d seed = snode.appendSeg.getTangent(1);
			SortedMap<Double, LineSeg2D> appendChoices = new TreeMap<Double, LineSeg2D>(comp);
			for (LineSeg2D choice : conn.get(snode.appendSeg.p2))
			{	if (choice == snode.originalSeg) continue;
				if (choice == crossing)
				{	results.add(snode);
					return results;
				}
				// Orients the neighbour so its p1 is the current end point, giving a consistent
				// walking direction.
				choice = snode.appendSeg.p2.equals(choice.p1) ?
						choice : choice.reverse();
				// Skips choices whose end is already a vertex of this path, which stops the walk
				// from circling inside a loop that does not return to the crossing.
				if (snode.isInPath(choice.p2)) continue;

				Vector2d tan = choice.getTangent(0);
				double angle = Util2D.angle(seed, tan);
				if (negateAngles) angle = -angle;
				appendChoices.put(angle, choice);
			}
			for (LineSeg2D choice : appendChoices.values())
			{	stack.push(new EncloseSearchNode(snode, origin, choice, choice));
			}
		}
		return results;
	}

	/**
	 * Node in a parent-linked chain from the current segment back to the root; origin is accepted
	 * but not stored.
	 */
	private static class EncloseSearchNode
	{
		public final EncloseSearchNode parent;
		public final LineSeg2D originalSeg;
		public final LineSeg2D appendSeg;

		public EncloseSearchNode(
				EncloseSearchNode parent,
				Point2d origin,
				LineSeg2D originalSeg,
				LineSeg2D appendSeg)
		{
			this.parent = parent;
			this.originalSeg = originalSeg;
			this.appendSeg = appendSeg;
		}

		/**
		 * Checks the p2 of each segment in the chain, including the root's, but not the root's p1.
		 */
		public boolean isInPath(Point2d p)
		{
			if (appendSeg.p2.equals(p))
				return true;
			return parent != null ? parent.isInPath(p) : false;
		}
	}

	/**
	 * Components are drawn in [-1, 1); the zero vector is rejected so normalize never divides by
	 * zero length.
	 */
	private static Vector2d getRandomVec2d()
	{
		double x = 0, y = 0;
		while (x == 0 && y == 0)
		{	x = s_random.nextDouble() * 2 - 1;
			y = s_random.nextDouble() * 2 - 1;
		}
		Vector2d vec = new Vector2d(x,y);
		vec.normalize();
		return vec;
	}

	/**
	 * Entries arrive in ascending key order. If all keys are >= 0 the smallest is returned, if all
	 * are < 0 the largest, otherwise the pair straddling zero; keys {-2, -0.5, 1.2, 3} give the
	 * segments at -0.5 and 1.2.
	 */
	private static LineSeg2D[] getFirstCrossings(
			SortedMap<Double, LineSeg2D> crossingsUnsorted)
	{
		if (crossingsUnsorted.isEmpty()) return new LineSeg2D[0];
		Map.Entry<Double, LineSeg2D>[] crossings =
			crossingsUnsorted.entrySet().toArray(
					new Map.Entry[crossingsUnsorted.size()]);
		if (crossings[0].getKey() >= 0)
		{	return new LineSeg2D[]{ crossings[0].getValue() };
		}
		else if (crossings[crossings.length - 1].getKey() < 0)
		{	return new LineSeg2D[]{ crossings[crossings.length-1].getValue() };
		}
		List<LineSeg2D> results = new ArrayList<LineSeg2D>(2);
		for (int i = 0 ; i < crossings.length - 1 ; i++)
		{	if (crossings[i].getKey() < 0 && crossings[i+1].getKey() >= 0)
			{	return new LineSeg2D[]{
					crossings[i].getValue(), crossings[i+1].getValue() };
			}
		}
		assert false;
		return null;
	}

	@SuppressWarnings("unchecked")
	private static SortedMap<Double, LineSeg2D> getCrossings(
			Point2d pt,
			Vector2d dir,
			Collection<LineSeg2D> segs)
	{
		// Plain TreeMap: when a second segment lands on a key already present, it replaces the
		// earlier entry.
		SortedMap<Double, LineSeg2D> crossings =
			new TreeMap<Double, LineSeg2D>();
		for (LineSeg2D seg : segs)
		{	for (double[] result : (List<double[]>) (List) seg.getLineIsects(pt, dir, 1e-6))
				crossings.put(result[1], seg);
		}
		return crossings;
	}

	/**
	 * Builds a map from endpoint to every segment touching it, each segment listed under both its
	 * p1 and p2. The custom hasher rounds points to numDecimals for both hashing and equality, so
	 * (1.0000001, 2) and (1, 2) share an entry at 6 decimals.
	 */
	@SuppressWarnings("unchecked")
	private static Map<Point2d, List<LineSeg2D>> getSegConnectivity(
			Collection<LineSeg2D> segs,
			final int numDecimals)
	{
		// Points are matched after rounding to numDecimals places.
		theHashMap conn = new theHashMap(new IHasher<Point2d>()
		{
			public boolean equal(Point2d o1, Object o2)
			{	if (!(o2 instanceof Point2d)) return false;
				return Util2D.round(o1, numDecimals).equals(Util2D.round((Point2d)o2, numDecimals));
			}
			public int hash(Object o)
			{	if (!(o instanceof Point2d)) return o.hashCode();
				return Util2D.round((Point2d)o, numDecimals).hashCode();
			}
		});
		for (LineSeg2D seg : segs)
		{	addConn((Map)conn, seg, seg.p1);
			addConn((Map)conn, seg, seg.p2);
		}
		return (Map)conn;
	}

	private static void addConn(
			Map<Point2d, List<LineSeg2D>> conn,
			LineSeg2D seg,
			Point2d p)
	{
		List<LineSeg2D> list = conn.get(p);
		if (list == null)
		{	list = new ArrayList<LineSeg2D>(1);
			conn.put(p, list);
		}
		list.add(seg);
	}

	// Never reports equality, so entries with equal keys are all kept.
	private static Comparator<Double> newNonUniqueComp()
	{
		// With ties reported as less, TreeMap.put with an equal angle inserts a new entry instead
		// of replacing, so choices at the same angle all get pushed.
		return new Comparator<Double>()
		{
			public int compare(Double o1, Double o2)
			{	int d = Double.compare(o1, o2);
				return d == 0 ? -1 : d;
			}
		};
	}

	/**
	 * For each pair, uses the two points Inter2D.extendSeg returns for one segment against the
	 * other's line, and replaces a segment only when both its endpoints would move less than
	 * distTol; squared distances avoid a square root.
	 */
	private static void snapSegs(List<LineSeg2D> segs, double distTol)
	{
		double distTolSq = distTol * distTol;
		for (int i = 0 ; i < segs.size() ; i++)
		{	LineSeg2D s1 = segs.get(i);
			Vector2d v1 = Util2D.vector(s1.p1, s1.p2);
			for (int j = i + 1 ; j < segs.size() ; j++)
			{	LineSeg2D s2 = segs.get(j);
				Vector2d v2 = Util2D.vector(s2.p1, s2.p2);
				Point2d[] xs1 = Inter2D.extendSeg(s1.p1, s1.p2, s2.p1, v2, 1e-6);
				Point2d[] xs2 = Inter2D.extendSeg(s2.p1, s2.p2, s1.p1, v1, 1e-6);
				if (xs1[0].distanceSquared(s1.p1) < distTolSq
						&& xs1[1].distanceSquared(s1.p2) < distTolSq)
				{	s1 = new LineSeg2D(xs1[0], xs1[1]);
				}
				if (xs2[0].distanceSquared(s2.p1) < distTolSq
						&& xs2[1].distanceSquared(s2.p2) < distTolSq)
				{	segs.set(j, new LineSeg2D(xs2[0], xs2[1]));
				}
			}
			segs.set(i, s1);
		}
	}

	// Splits every segment at its intersections and overlaps with the others.
	private static List<LineSeg2D> breakSegs(List<LineSeg2D> segs)
	{
		// Break parameters within 1e-6 compare as equal, so near-duplicate cuts merge into one.
		final Comparator<Double> comp = new Comparator<Double>()
		{
			public int compare(Double a, Double b)
			{	return theUtil.compare(a, b, 1e-6);
			}
		};
		List<TreeSet<Double>> breaks = new ArrayList<TreeSet<Double>>(segs.size());
		for (LineSeg2D seg : segs)
		{	TreeSet<Double> set = new TreeSet<Double>(comp);
			// Parameters 0 and 1 are the segment's own ends; a set that stays at size 2 means the
			// segment is kept whole.
			set.add(0.0);
			set.add(1.0);
			breaks.add(set);
		}
		for (int i = 0 ; i < segs.size() ; i++)
		{	LineSeg2D s1 = segs.get(i);
			TreeSet<Double> b1 = breaks.get(i);
			for (int j = i + 1 ; j < segs.size() ; j++)
			{	LineSeg2D s2 = segs.get(j);
				TreeSet<Double> b2 = breaks.get(j);
				// Collinear overlap adds the overlap range on both segments; otherwise a single
				// crossing, found with tolerance 0.01, adds one parameter on each.
				double[][] result = Inter2D.lineSeglineSegOverlap(
						s1.p1, s1.p2, s2.p1, s2.p2, 1e-6);
				if (result != null)
				{	b1.add(result[0][0]);
					b1.add(result[0][1]);
					b2.add(result[1][0]);
					b2.add(result[1][1]);
				}
				else
				{	double[] result2 = Inter2D.isectLineSegLineSeg(
							s1.p1, s1.p2, s2.p1, s2.p2, 0.01);
					if (result2 != null)
					{	b1.add(result2[0]);
						b2.add(result2[1]);
					}
				}
			}
		}
		List<LineSeg2D> newSegs = new ArrayList<LineSeg2D>();
		for (int i = 0 ; i < segs.size() ; i++)
		{	LineSeg2D seg = segs.get(i);
			TreeSet<Double> b = breaks.get(i);
			if (b.size() == 2)
			{	newSegs.add(seg);
			}
			else
			{	double[] bArray = theUtil.toDoubleArray(b);
				// Cuts between consecutive sorted parameters; a segment from (4,2) to (7,2)
				// meeting x = 5 and x = 6 gets {0, 1/3, 2/3, 1} and becomes three pieces.
				for (int j = 0 ; j < bArray.length - 1 ; j++)
				{	Point2d p1 = seg.get(bArray[j]);
					Point2d p2 = seg.get(bArray[j+1]);
					newSegs.add(new LineSeg2D(p1, p2));
				}
			}
		}
		return newSegs;
	}
}
