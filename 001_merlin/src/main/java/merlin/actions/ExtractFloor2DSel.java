package merlin.actions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.EgressRoom;
import merlin.data.Floor;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.geom.ConvexPoly;
import merlin.data.geom.FilledShape;
import merlin.data.geom.IGeom;
import merlin.data.geom.IOutline2D;
import merlin.data.geom.PolyLine3d;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Vertex;
import melvotra.gui.guiInputDlg;
import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.IEventObserver;
import melvotra.util.IObjectFilter;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * Converts PolyLine3D and IOutline2D objects in the selection into rooms
 */
public class ExtractFloor2DSel extends AMerlinOp
{
	public static final UIHook UI_HOOK;
	// held here, since the model's events keep their observers only weakly
	private static final IEventObserver s_selObserver;
	
	/**
	 * Runs when the class loads and needs MerlinApp.getApp() with its data already available.
	 */
	static
	{
		UI_HOOK = new UIHook(new ExtractFloor2DSel(),
			Intl.__("Extract Rooms...,-,Extract rooms from selected 2D imported geomtry"));
		
		// updates the uihook enabled
		s_selObserver = new IEventObserver()
		{
			public void update(Events events)
			{
				for (EventChannel ch : events.getAffectedChannels(IGeom.class))
				{
					if (ch.containsChange(MerlinData.SELECTION_CHANGED))
					{
						// Enabled only while the selection holds at least one outline or polyline;
						// hidden ones count.
						UI_HOOK.setEnabled(!getSelGeom(MerlinApp.getApp().getData(), true).isEmpty());
						break;
					}
				}
			}
		};
		
		MerlinApp.getApp().getData().getEvents().addObserver(s_selObserver);
	}

	public ExtractFloor2DSel()
	{
		// Stays disabled until the first selection change runs the observer.
		setEnabled(false);	// disabled on startup
	}

	@Override
	public String getMessage()
	{
		switch (d_step)
		{
			case STEP_ADDING_CURVES:
				return Intl.__("Step 1: Adding 2D curves");
			case STEP_ADDING_ROOMS:
				return Intl.__("Step 2: Preparing and adding rooms");
			default:
				return "";
		}
	}

	@Override
	public String getNote()
	{
		switch (d_step)
		{
			case STEP_ADDING_CURVES:
				return String.format(Intl.__("Adding curve %d / %d"), getCurrent(), getTotal());
			case STEP_ADDING_ROOMS:
				return String.format(Intl.__("Adding room %d / %d"), getCurrent(), getTotal());
		}

		return "";
	}

	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		setTotal(0);
		setCurrent(0);

		// input in real world with defaults being first floor
		UnitDouble existing = new UnitDouble(0, SI.METER);


		UnitDouble nv = guiInputDlg.getUnitDouble(app.getMainFrame(),
			Intl.__("Enter Z Location"),
			Intl.__("Enter the z location on which to place the extracted rooms."),
			existing);

		// A null result means the dialog was cancelled, so nothing is extracted.
		if (nv == null)
			return;	// cancelled

		long start = System.nanoTime();

		try
		{
			// Cancellation ends the extraction quietly, and the elapsed time is still printed.
			extract(app, data, nv);
		}
		catch (CancelledException ex)
		{
		}

		long end = System.nanoTime();

		// Converts nanoseconds to seconds; for example, 2.5e9 ns prints 2.5 s.
		System.out.println("Extraction took " + (end - start) * 1.e-9 + " s");
	}

	private static Collection<IGeom> getSelGeom(MerlinData data, boolean searchHidden)
	{
		Set<IGeom> orig = data.selection.getDeepSelected(IGeom.class);

		if (orig.isEmpty())
			return orig;

		// Keeps only outlines and polylines, and drops invisible ones when searchHidden is false.
		return new FilteredCollection<IGeom>(orig, IGeom.class, new ObjFilter(data, searchHidden));
	}

	private void extract(MerlinApp app, MerlinData data, UnitDouble z)
		throws CancelledException
	{
		d_step = STEP_ADDING_CURVES;

		Model m = extractModel(data, getSelGeom(data, true), true, z);
		if (m == null)
			return;

		d_step = STEP_ADDING_ROOMS;
		addRooms(app, data, m, z);
	}

	/**
	 * Default boundary to start segmentation off
	 * @param aabox bounding box to find offset boundary
	 * @param z the z location for the model
	 * @return new model with the correct boundary or null on failure
	 */
	public static Model getStartModel(AABox aabox, double z, int buildingGroup)
	{
		// An empty box, for example one with no geometry added, gives no model.
		if (!aabox.isValid())
			return null;

		Point3d min = aabox.getMin();
		Point3d max = aabox.getMax();

		// For example, min (0, 0) and max (30, 40) give a diagonal of 50 and a margin of 2.5.
		double diag = new Point2d(min.x, min.y).distance(new Point2d(max.x, max.y));
		// A zero diagonal means all geometry lies at one x/y point, so no rectangle can be built.
		if (diag == 0)
			return null;

		// 5% away, don't want degeneracies
		double buf = 0.05 * diag;
		Point3d[] poly = new Point3d[]
		{
			new Point3d(min.x - buf, min.y - buf, z),
			new Point3d(max.x + buf, min.y - buf, z),
			new Point3d(max.x + buf, max.y + buf, z),
			new Point3d(min.x - buf, max.y + buf, z)
		};

		// build model to contain segmented bounds
		ConvexPoly initShape = new ConvexPoly(poly);
		Model m = new Model();
		// always has a face
		m.addPolygonFace(buildingGroup, new Plane3d(0, 0, 1, -z), poly);
		return m;
	}

	private Model extractModel(MerlinData data, Collection<IGeom> geom, boolean showHidden,
		UnitDouble z)
		throws CancelledException
	{
		if (geom.isEmpty())
			return null;

		double zd = z.getValue(Geometry.LENGTH_UNIT);

		AABox aabox = new AABox();

		for (IGeom g : geom)
			aabox.add(g.getBoundingBox());

		// store as edges
		Model m = getStartModel(aabox, zd, STEP_ADDING_CURVES);
		if (m == null)
			return null;

		// flattens onto the chosen z plane
		Matrix4d xform = new Matrix4d(1, 0, 0, 0,
												 0, 1, 0, 0,
												 0, 0, 0, zd,
												 0, 0, 0, 1);

		// Counts every selected object, including hidden ones skipped below.
		setTotal(geom.size());
		int step = 1;

		for (IGeom g : geom)
		{
			setCurrent(step++);

			if (!showHidden && !data.isVisible(g))
				continue;

			// convert to polyline :/
			if (g instanceof IOutline2D)
			{
				Collection<IParametric3D> curves = ((IOutline2D)g).toWorldParms(0.1);
				for (IParametric3D crv : curves)
				{
					checkCancelled();
					IParametric3D crv1 = crv.transform(xform);
					m.addEdges(STEP_ADDING_CURVES, Arrays.asList(crv1));
				}
			}
			else if (g instanceof PolyLine3d)
			{
				Point3d[] pts = ((PolyLine3d)g).getXformedPoints();
				for (int i = 0; i < pts.length - 1; ++i)
				{
					// The matrix keeps x and y and replaces z; for example, (1, 2, 9) becomes (1,
					// 2, zd).
					Point3d v1 = Util3D.xform(xform, pts[i]);
					Point3d v2 = Util3D.xform(xform, pts[i+  1]);
					m.addEdges(STEP_ADDING_CURVES, Arrays.asList(new LineSeg3D(v1, v2)));
				}
			}
		}

		return m;
	}

	/**
	 * Adds rooms from the faces of the model
	 * @param m model describing the boundaries of the building
	 * @param z
	 */
	private void addRooms(MerlinApp app, MerlinData data, Model m, UnitDouble z)
		throws CancelledException
	{
		// With no faces the method returns before taking the lock or starting an undo step.
		if (m.getFaces().isEmpty())
			return;

		data.beginWrite();
		boolean done = false;
		try
		{
			Undo.begin(Intl.__("Extract Floor"));


			// color edges
			int[] boundary = new int[]{1};
			int[] other = new int[]{0};
			for (Edge e : m.getEdges())
				e.groups = isBoundaryEdge(e) ? boundary : other;

			// set to non-boundary groups
			for (Vertex v : m.getVerts())
				v.groups = other;

			// Keeps rooms in face order and compares them by identity.
			Set<EgressRoom> rooms = new LinkedIdentityHashSet(m.getFaces().size());

			Composite group = new GeomComposite<>(Intl.__("2D Floor Extraction"));
			// for adding rooms
			setTotal(m.getFaces().size());
			int i = 1;
			for (Face f : m.getFaces())
			{
				setCurrent(i++);
				checkCancelled();

				f.groups = other;
				Model roomModel = new Model();
				// The room model receives only this face, with an empty group array.
				roomModel.addFace(f, new int[0]);	// keep only the face

				EgressRoom room = new EgressRoom(data.roomNameGen.getCurrentName(), roomModel);
				room.setColor(theUtil.newRandomColor());
				data.roomNameGen.nextName();

				rooms.add(room);
			}

			// check for collision
			SubtractAction.subtract(app, data, rooms);
			
			// add to group
			group.addAll(rooms);

			// A new floor gets the group before it is inserted, so one undo entry covers both.
			Floor existingFloor = data.floors.getFloor(z);
			if (existingFloor == null)
			{
				existingFloor = new Floor(z);
				existingFloor.add(group);

				Undo.insertUndoEntry_delete(data, data.floors, existingFloor);
				data.floors.add(existingFloor);
			}
			else
			{
				Undo.insertUndoEntry_delete(data, existingFloor, group);
				existingFloor.add(group);
			}

			done = true;
		}
		finally
		{
			// A cancel or failure ends the undo step too, rolling back what it recorded.
			Undo.end(data, done);
			data.endWrite();
		}
	}

	private static boolean isBoundaryEdge(Edge e)
	{
		return e.partOfGroup(STEP_ADDING_CURVES) && !e.faces.isEmpty() ||
			 (!e.partOfGroup(STEP_ADDING_CURVES) && e.faces.size() == 1);
	}

	private static Collection<Edge> getBoundaryEdges(Model m)
	{
		List<Edge> ret = new ArrayList<Edge>();
		for (Edge e : m.getEdges())
		{
			if (isBoundaryEdge(e))
				ret.add(e);
		}

		return ret;
	}

	/**
	 * Creates polyline3D objects describing the edges corresponding to e
	 * @param label
	 * @param e edges to describe
	 */
	@SuppressWarnings("unused")
	private static void createEdgeTestGeom(MerlinData data, String label, Collection<Edge> e)
	{
		List<IGeom> new_geoms = new ArrayList<IGeom>(e.size());

		for (Edge v : e)
		{
			// Builds one red segment per edge.
			PolyLine3d line = new PolyLine3d(v.v1.loc, v.v2.loc);
			// add scene geom
			line.setMeta(data.geomMeta.get(true, Color.RED, 2., 1.));

			new_geoms.add(line);
		}

		addTestGeom(data, label, new_geoms);
	}

	/**
	 * Creates a filledshape for every face corresponding to f
	 * @param label
	 * @param f faces to describe
	 */
	@SuppressWarnings("unused")
	private static void createFaceTestGeom(MerlinData data, String label, Collection<Face> f)
	{
		List<IGeom> new_geoms = new ArrayList<IGeom>(f.size());

		for (Face face : f)
		{
			FilledShape line = new FilledShape(face);
			// add scene geom
			line.setMeta(data.geomMeta.get(true, theUtil.newRandomColor()));
			new_geoms.add(line);
		}

		addTestGeom(data, label, new_geoms);
	}

	/**
	 * Add collection to the world
	 * @param name name to give the composite
	 * @param new_geoms collection of geomobjects
	 */
	private static void addTestGeom(MerlinData data, String name, Collection<? extends IGeom> new_geoms)
	{
		// An empty collection adds nothing and records no undo step.
		if (new_geoms.isEmpty())
			return;

		GeomComposite testgeom = new GeomComposite<>(name);
		testgeom.addAll(new_geoms);

		// Shifts each object 0.01 along +z.
		Matrix4d m4 = Util.translateMat(0, 0, .01);
		// set location
		for (IGeom obj : new_geoms)
			obj.postXform(m4);

		Undo.begin(Intl.__("Extract Floor"));
		Undo.insertUndoEntry_delete(data, data.sceneGeom, testgeom);
		data.sceneGeom.add(testgeom);
		Undo.end(data);
	}


	/**
	 * Determines if an object should be filtered
	 */
	private static class ObjFilter implements IObjectFilter<IGeom>
	{
		public final MerlinData d_md;
		public final boolean d_searchHidden;

		public ObjFilter(MerlinData md, boolean searchHidden)
		{
			d_md = md;
			d_searchHidden = searchHidden;
		}

		public boolean shouldFilter(IGeom obj)
		{
			// True for anything that is not an outline or polyline, and for invisible objects when
			// hidden objects are excluded.
			return !((obj instanceof IOutline2D) || (obj instanceof PolyLine3d)) ||
				(!d_searchHidden && !d_md.isVisible(obj));
		}
	}

	// current step, shown in the progress messages
	private int d_step = STEP_ADDING_CURVES;

	/**
	 * These values double as edge group ids in extractModel and isBoundaryEdge.
	 */
	private static final int STEP_ADDING_CURVES = 0;
	private static final int STEP_ADDING_ROOMS = 1;
}
