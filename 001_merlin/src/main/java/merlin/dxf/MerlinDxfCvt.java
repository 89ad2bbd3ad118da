/*
 * Turns the DXF entities reported through the ADxfImportCvt callbacks into merlin geometry and
 * files it into two composite trees, one for 2D and one for 3D. EntryPoint holds one SingleEP per
 * tree and forwards every insert, group and matrix call to both, so their stacks and insert
 * matrices move in step. Each geometry picks its tree by type: convex polygons and meshes with
 * triangle or quad faces go to 3D, everything else to 2D. 2D polylines are assembled across a
 * begin, segment and end sequence of callbacks in a shared field.
 */
package merlin.dxf;

import de.caff.dxf.file.Dxf3DFACE;
import de.caff.dxf.file.DxfELLIPSE;
import de.caff.dxf.file.DxfEntity;
import de.caff.dxf.file.DxfLINE;
import de.caff.dxf.file.DxfPOINT;
import de.caff.dxf.file.DxfPOLYLINE;
import de.caff.dxf.file.DxfSOLID;
import de.caff.dxf.file.DxfTRACE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.geom.Circle;
import merlin.data.geom.CircularArc;
import merlin.data.geom.ConvexPoly;
import merlin.data.geom.Ellipse;
import merlin.data.geom.EllipticalArc;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.data.geom.Mesh;
import merlin.data.geom.Mesh.FaceSet;
import merlin.data.geom.Point;
import merlin.data.geom.PolyLine2d;
import merlin.data.geom.PolyLine3d;

import melvotra.geometry.Util;
import melvotra.util.Meta;

public class MerlinDxfCvt extends ADxfImportCvt
	{
	/**
	 * One output tree: its root, the layer composites created on demand, and a stack of the
	 * composites opened by inserts and groups; the insert matrix comes from AEntryPoint.
	 */
	public static class SingleEP extends AEntryPoint
		{
		public final Composite d_root;
		public final Map<String, Composite> d_layerMap;
		public final Stack<Composite> d_compStack;
		public SingleEP(Settings settings, Composite root, Matrix4d initXform)
			{
			super(settings, initXform);
			d_root = root;
			d_layerMap = new HashMap<String, Composite>();
			d_compStack = new Stack<Composite>();
			}
		/**
		 * The first request for a name creates a composite, adds it to the root and caches it;
		 * later requests for the same name return that composite and add nothing.
		 */
		public Composite getLayer(String name)
			{
			Composite layer = d_layerMap.get(name);
			if (layer == null)
				{
				layer = new GeomComposite<Composite>(name);
				d_root.add(layer);
				d_layerMap.put(name, layer);
				}
			return layer;
			}
		/**
		 * An open insert or group wins over the entity's own layer, so entities inside a block
		 * land in the node the insert chose; only with an empty stack does the layer decide, and
		 * the root is used when the layer name is null.
		 */
		public Composite getInsertNode(DxfEntity ent)
			{
			if (!d_compStack.isEmpty())
				{
				return d_compStack.peek();
				}
			else if (ent.getLayerName() != null)
				{
				return getLayer(ent.getLayerName());
				}
			else
				{
				return d_root;
				}
			}

		@Override
		public void beginInsert(DxfEntity ent)
			{
			// Pushes an existing node rather than a new one, so block contents land where the
			// insert entity itself would go; each call must be matched by endInsert.
			d_compStack.push(getInsertNode(ent));
			}

		@Override
		public void endInsert()
			{
			d_compStack.pop();
			}

		/**
		 * The new group is attached under the current node and then pushed, so entities until
		 * endGroup nest inside it.
		 */
		public void beginGroup(DxfEntity ent, String name)
			{
			GeomComposite<Composite> g = new GeomComposite<Composite>(name);
			getInsertNode(ent).add(g);
			d_compStack.push(g);
			}

		@Override
		public void endGroup()
			{
			d_compStack.pop();
			}
		}

	/**
	 * Keeps both trees in step by passing each call to the 3D side first and then to the 2D side.
	 */
	public static class EntryPoint implements IEntryPoint
		{
		private final SingleEP d_ep2d;
		private final SingleEP d_ep3d;

		public EntryPoint(Settings settings, Composite root2d, Composite root3d)
			{
			// The 3D tree always starts from identity, while the 2D tree starts from the
			// INIT_TRANSFORM setting.
			Matrix4d identity = new Matrix4d();
			identity.setIdentity();
			Matrix4d initXform = settings.getVal(Settings.INIT_TRANSFORM);
			d_ep3d = new SingleEP(settings, root3d, identity);
			d_ep2d = new SingleEP(settings, root2d, initXform);
			}

		public SingleEP get3dEntryPoint()
			{
			return d_ep3d;
			}

		public SingleEP get2dEntryPoint()
			{
			return d_ep2d;
			}

		@Override
		public void pushInsertMatrix()
			{
			d_ep3d.pushInsertMatrix();
			d_ep2d.pushInsertMatrix();
			}

		@Override
		public void popInsertMatrix()
			{
			d_ep3d.popInsertMatrix();
			d_ep2d.popInsertMatrix();
			}

		@Override
		public void multInsertMatrix(Matrix4d xform)
			{
			d_ep3d.multInsertMatrix(xform);
			d_ep2d.multInsertMatrix(xform);
			}

		public void beginInsert(DxfEntity ent)
			{
			d_ep3d.beginInsert(ent);
			d_ep2d.beginInsert(ent);
			}

		public void endInsert()
			{
			d_ep3d.endInsert();
			d_ep2d.endInsert();
			}

		public void beginGroup(DxfEntity ent, String name)
			{
			d_ep3d.beginGroup(ent, name);
			d_ep2d.beginGroup(ent, name);
			}

		public void endGroup()
			{
			d_ep3d.endGroup();
			d_ep2d.endGroup();
			}
		}

	private final GeomMeta d_meta;
	/**
	 * Polyline under construction between beginPolyline2D and endPolyline2D; null outside that
	 * span.
	 */
	private PolyLine2d t_pline;

	public MerlinDxfCvt(Settings settings, Composite root2d, Composite root3d, GeomMeta meta)
		{
		super(settings, new EntryPoint(settings, root2d, root3d));
		d_meta = meta;
		}

	private EntryPoint ep()
		{
		return (EntryPoint) getEntryPoint();
		}

	private SingleEP ep2d()
		{
		return ep().d_ep2d;
		}

	private SingleEP ep3d()
		{
		return ep().d_ep3d;
		}

	private Meta getMeta(DxfEntity ent)
		{
		return d_meta.get(!ent.isInvisible(), getColor(ent));
		}

	/**
	 * A mesh goes to 3D as soon as one face set holds triangles or quads, so a mesh of only points
	 * and line segments stays in 2D; every other type except ConvexPoly goes to 2D.
	 */
	private SingleEP getEntryPoint(DxfEntity ent, IGeom geom)
		{
		if (geom instanceof ConvexPoly)
			{
			return ep().d_ep3d;
			}
		else if (geom instanceof Mesh)
			{
			Mesh m = (Mesh) geom;
			FaceSet[] fa = m.getFaceSets();
			for (FaceSet f : fa)
				{
				// quad and triangle faces hold surfaces and belong to the 3d tree
				if (f.d_faceType == Mesh.POLYTYPE_QUADS || f.d_faceType == Mesh.POLYTYPE_TRIANGLES)
					{
					return ep().d_ep3d;
					}
				}
			return ep().d_ep2d;
			}
		else
			{
			return ep().d_ep2d;
			}
		}

	/**
	 * The geometry is named by the entity's DXF class, given meta from visibility and colour,
	 * transformed by the insert matrix only, and added to the insert node.
	 */
	private void add3DGeom(DxfEntity ent, IGeom geom)
		{
		SingleEP ep = getEntryPoint(ent, geom);
		geom.setName(ent.getMainAutocadClassName());
		geom.setMeta(getMeta(ent));
		geom.postXform(ep.getInsertMatrix());
		Composite c = ep.getInsertNode(ent);
		c.add(geom);
		}

	private void add2DGeom(DxfEntity ent, IGeom geom)
		{
		SingleEP ep = getEntryPoint(ent, geom);
		geom.setName(ent.getMainAutocadClassName());
		geom.setMeta(getMeta(ent));
		// The insert matrix is copied so multiplying in the entity's plane transform on its right
		// leaves the shared insert matrix unchanged.
		Matrix4d m = new Matrix4d(ep.getInsertMatrix());
		m.mul(Util.getLocalToWorldXform(getPlane(ent)));
		geom.postXform(m);
		Composite c = ep.getInsertNode(ent);
		c.add(geom);
		}

	@Override
	protected void add3DFace(Dxf3DFACE ent, Point3d... p)
		{
		add3DGeom(ent, new ConvexPoly(p));
		}

	@Override
	protected void addLine(DxfLINE ent, Point3d p0, Point3d p1)
		{
		add3DGeom(ent, new PolyLine3d(p0, p1));
		}

	@Override
	protected void addTrace(DxfTRACE ent, Point3d... p)
		{
		add3DGeom(ent, new ConvexPoly(p));
		}

	@Override
	protected void addPoint(DxfPOINT ent, Point3d p)
		{
		add3DGeom(ent, new Point(p));
		}

	@Override
	protected void addPolygonMesh(DxfPOLYLINE ent, Point3d[] pts, int[] data)
		{
		Mesh m = new Mesh(pts, data, (byte) 3);
		add3DGeom(ent, m);
		}

	@Override
	protected void add3DPolyline(DxfPOLYLINE ent, Point3d... pts)
		{
		PolyLine3d l = new PolyLine3d(pts);
		add3DGeom(ent, l);
		}

	@Override
	protected void addPolyfaceMesh(DxfPOLYLINE ent, Point3d[] pts, int[][] data)
		{
		// Slots 0 to 3 hold points, line segments, triangles and quads; null slots are skipped, so
		// the mesh carries only the face sets present, and data needs at least four slots.
		List<FaceSet> fl = new ArrayList<FaceSet>(data.length);
		if (data[0] != null)
			{
			fl.add(new FaceSet(Mesh.POLYTYPE_POINTS, data[0]));
			}
		if (data[1] != null)
			{
			fl.add(new FaceSet(Mesh.POLYTYPE_LINESEGS, data[1]));
			}
		if (data[2] != null)
			{
			fl.add(new FaceSet(Mesh.POLYTYPE_TRIANGLES, data[2]));
			}
		if (data[3] != null)
			{
			fl.add(new FaceSet(Mesh.POLYTYPE_QUADS, data[3]));
			}
		Mesh m = new Mesh(pts, fl.toArray(new FaceSet[fl.size()]));
		add3DGeom(ent, m);
		}

	@Override
	protected void beginPolyline2D(DxfEntity ent, Matrix4d plane, Point2d p0)
		{
		// Calls must run begin, then any mix of segment and bulge calls, then end; the assertions
		// in those calls check that a polyline is open.
		t_pline = new PolyLine2d();
		t_pline.postXform(plane);
		t_pline.moveTo(p0);
		}

	@Override
	protected void addPolyline2DSeg(DxfEntity ent, Point2d p1)
		{
		assert t_pline != null;
		t_pline.lineTo(p1);
		}

	@Override
	protected void addPolyline2DBulge(DxfEntity ent, Point2d p1, double dBulge)
		{
		assert t_pline != null;
		t_pline.bulgeTo(p1, dBulge);
		}

	@Override
	protected void endPolyline2D(DxfEntity ent, boolean closed)
		{
		assert t_pline != null;
		if (closed)
			{
			t_pline.close();
			}
		// After handing the polyline to the tree, the field is cleared so a stray segment call
		// without a new begin trips the assertions.
		add2DGeom(ent, t_pline);
		t_pline = null;
		}

	@Override
	protected void addSolid(DxfSOLID ent, Point3d... p)
		{
		add2DGeom(ent, new ConvexPoly(p));
		}

	@Override
	protected void addCircle(DxfEntity ent, Matrix4d mat, double rad)
		{
		// The curve is built in local coordinates and placed by the given matrix before add2DGeom
		// applies the insert and plane transforms.
		Circle c = new Circle(rad);
		c.setLocalToWorldXform(mat);
		add2DGeom(ent, c);
		}

	@Override
	protected void addCirclularArc(DxfEntity ent, Matrix4d mat, double rad, double start, double end)
		{
		CircularArc a = new CircularArc(rad, start, end, true);
		a.setLocalToWorldXform(mat);
		add2DGeom(ent, a);
		}

	@Override
	protected void addEllipse(DxfELLIPSE ent, Matrix4d mat, double maj, double min)
		{
		Ellipse e = new Ellipse(maj, min);
		e.setLocalToWorldXform(mat);
		add2DGeom(ent, e);
		}

	@Override
	protected void addEllipticalArc(DxfELLIPSE ent, Matrix4d mat, double maj, double min, double start, double end)
		{
		EllipticalArc a = new EllipticalArc(maj, min, start, end, true);
		a.setLocalToWorldXform(mat);
		add2DGeom(ent, a);
		}
	}
