/*
 * Small stand-in for the DXF library the code was written against: draws the model space of a DXF
 * file seen from above (world x to the right, y up) with Java2D, in the entities' ACI colours.
 */
package de.caff.dxf.image;

import de.caff.dxf.file.AbstractBasicDxf14Converter;
import de.caff.dxf.file.Dxf3DFACE;
import de.caff.dxf.file.DxfARC;
import de.caff.dxf.file.DxfBLOCK;
import de.caff.dxf.file.DxfCIRCLE;
import de.caff.dxf.file.DxfColors;
import de.caff.dxf.file.DxfELLIPSE;
import de.caff.dxf.file.DxfEntity;
import de.caff.dxf.file.DxfException;
import de.caff.dxf.file.DxfFile;
import de.caff.dxf.file.DxfINSERT;
import de.caff.dxf.file.DxfLINE;
import de.caff.dxf.file.DxfLWPOLYLINE;
import de.caff.dxf.file.DxfPOINT;
import de.caff.dxf.file.DxfPOLYLINE;
import de.caff.dxf.file.DxfSOLID;
import de.caff.dxf.file.DxfTRACE;
import de.caff.dxf.file.DxfVERTEX;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;
import de.caff.trafo.Vector3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DxfImageProvider2D {
	private static final double STEP = Math.PI / 36;

	/** One drawn outline in world x/y. */
	private record Item(Path2D path, Color color, boolean fill) {
	}

	private final List<Item> d_items = new ArrayList<>();
	private final Rectangle2D d_bounds = new Rectangle2D.Double();

	public DxfImageProvider2D(String path) throws DxfException {
		DxfFile dxf = new DxfFile(path);
		new Painter().convert(dxf.getEntities().getModelSpaceEntitySet(), dxf, null);
		for (int i = 0; i < d_items.size(); i++) {
			if (i == 0)
				d_bounds.setRect(d_items.get(i).path.getBounds2D());
			else
				d_bounds.add(d_items.get(i).path.getBounds2D());
		}
	}

	/** Bounds of the drawing in world x/y. */
	public Rectangle2D getBounds() {
		return (Rectangle2D) d_bounds.clone();
	}

	/** Fills the area with bg and draws the drawing centred in it, as large as fits with its proportions kept. */
	public void paint(Graphics2D g, int width, int height, Color bg) {
		g.setColor(bg);
		g.fillRect(0, 0, width, height);
		double scale = Math.min(width / d_bounds.getWidth(), height / d_bounds.getHeight());
		AffineTransform at = new AffineTransform();
		at.translate(width / 2.0, height / 2.0);
		at.scale(scale, -scale);
		at.translate(-d_bounds.getCenterX(), -d_bounds.getCenterY());
		for (Item item : d_items) {
			Shape shape = at.createTransformedShape(item.path);
			g.setColor(item.color);
			if (item.fill)
				g.fill(shape);
			g.draw(shape);
		}
	}

	private static void arc(List<Point3D> out, Point3D c, Vector3D u, Vector3D v, double a0, double a1) {
		int n = Math.max(2, (int) Math.ceil(Math.abs(a1 - a0) / STEP));
		for (int i = 0; i <= n; i++) {
			double a = a0 + (a1 - a0) * i / n, cos = Math.cos(a), sin = Math.sin(a);
			out.add(new Point3D(c.x + u.x * cos + v.x * sin, c.y + u.y * cos + v.y * sin, c.z + u.z * cos + v.z * sin));
		}
	}

	/** Adds the point p and, for a bulge b other than 0, the inner points of the arc from p to q. */
	private static void bulge(List<Point3D> out, Point3D p, Point3D q, double b) {
		out.add(p);
		if (b == 0 || (p.x == q.x && p.y == q.y))
			return;
		double f = (1 - b * b) / (4 * b);
		Point3D c = new Point3D((p.x + q.x) / 2 - (q.y - p.y) * f, (p.y + q.y) / 2 + (q.x - p.x) * f, p.z);
		double r = Math.hypot(p.x - c.x, p.y - c.y), a0 = Math.atan2(p.y - c.y, p.x - c.x);
		List<Point3D> pts = new ArrayList<>();
		arc(pts, c, new Vector3D(r, 0, 0), new Vector3D(0, r, 0), a0, a0 + 4 * Math.atan(b));
		out.addAll(pts.subList(1, pts.size() - 1));
	}

	private static Transformation3D translation(double x, double y, double z) {
		return new Transformation3D(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1);
	}

	/** Collects the outlines of the entities it is handed, inserts resolved. */
	private class Painter extends AbstractBasicDxf14Converter {
		private Transformation3D d_xform = new Transformation3D();
		private Color d_blockColor = color(7);

		private Color color(int aci) {
			return new Color(DxfColors.red[aci], DxfColors.green[aci], DxfColors.blue[aci]);
		}

		/** The colour to draw the entity in, or null when it is invisible or on a layer that is off. */
		private Color color(DxfEntity ent) {
			if (ent.isInvisible() || ent.getLayer().getColor() < 0)
				return null;
			int c = ent.getColor();
			if (c == 0)
				return d_blockColor;
			return color(Math.abs(c == 256 ? ent.getLayer().getColor() : c));
		}

		/** Object coordinates at the entity's elevation to world coordinates. */
		private Transformation3D ocs(DxfEntity ent) {
			return new Transformation3D(ent.getArbitraryAxisTransformationOrUnity(), translation(0, 0, ent.getElevation()));
		}

		private void add(DxfEntity ent, Transformation3D local, List<Point3D> points, boolean closed, boolean fill) {
			Color color = color(ent);
			if (color == null || points.isEmpty())
				return;
			Transformation3D t = local == null ? d_xform : new Transformation3D(d_xform, local);
			Path2D path = new Path2D.Double();
			for (Point3D p : points) {
				Point3D q = new Point3D(p);
				t.transform(q);
				if (path.getCurrentPoint() == null)
					path.moveTo(q.x, q.y);
				path.lineTo(q.x, q.y);
			}
			if (closed)
				path.closePath();
			d_items.add(new Item(path, color, fill));
		}

		@Override
		public void convert(DxfLINE ent, DxfFile dxf, Object coll) {
			add(ent, null, Arrays.asList(ent.getStartPoint(), ent.getEndPoint()), false, false);
		}

		@Override
		public void convert(DxfPOINT ent, DxfFile dxf, Object coll) {
			add(ent, null, Arrays.asList(ent.getPosition()), false, false);
		}

		@Override
		public void convert(Dxf3DFACE ent, DxfFile dxf, Object coll) {
			add(ent, null, Arrays.asList(ent.getCorners()), true, false);
		}

		private void solid(DxfEntity ent, Point3D[] c) {
			add(ent, ocs(ent), Arrays.asList(c[0], c[1], c[3], c[2]), true, true);
		}

		@Override
		public void convert(DxfSOLID ent, DxfFile dxf, Object coll) {
			solid(ent, ent.getCorners());
		}

		@Override
		public void convert(DxfTRACE ent, DxfFile dxf, Object coll) {
			solid(ent, ent.getCorners());
		}

		private void arc(DxfCIRCLE ent, double a0, double a1) {
			List<Point3D> pts = new ArrayList<>();
			double r = ent.getRadius();
			DxfImageProvider2D.arc(pts, ent.getCenter(), new Vector3D(r, 0, 0), new Vector3D(0, r, 0), a0, a1);
			add(ent, ocs(ent), pts, false, false);
		}

		@Override
		public void convert(DxfCIRCLE ent, DxfFile dxf, Object coll) {
			arc(ent, 0, 2 * Math.PI);
		}

		@Override
		public void convert(DxfARC ent, DxfFile dxf, Object coll) {
			double a0 = ent.getStartAngle(), a1 = ent.getEndAngle();
			arc(ent, a0, a1 < a0 ? a1 + 2 * Math.PI : a1);
		}

		@Override
		public void convert(DxfELLIPSE ent, DxfFile dxf, Object coll) {
			Vector3D n = ent.getUpwardDirection();
			n.normalize();
			Vector3D u = ent.getAxisDir();
			double k = ent.getAspectRatio(), a0 = ent.getStartAngle(), a1 = ent.getEndAngle();
			Vector3D v = new Vector3D((n.y * u.z - n.z * u.y) * k, (n.z * u.x - n.x * u.z) * k, (n.x * u.y - n.y * u.x) * k);
			List<Point3D> pts = new ArrayList<>();
			DxfImageProvider2D.arc(pts, ent.getCenter(), u, v, a0, a1 < a0 ? a1 + 2 * Math.PI : a1);
			add(ent, null, pts, false, false);
		}

		@Override
		public void convert(DxfLWPOLYLINE ent, DxfFile dxf, Object coll) {
			DxfLWPOLYLINE.LwVertex[] vs = ent.getVertices();
			boolean closed = (ent.getType() & 1) != 0;
			List<Point3D> pts = new ArrayList<>();
			for (int i = 0; i < vs.length; i++) {
				DxfLWPOLYLINE.LwVertex v = vs[i], w = vs[(i + 1) % vs.length];
				bulge(pts, new Point3D(v.getX(), v.getY(), 0), new Point3D(w.getX(), w.getY(), 0),
						i < vs.length - 1 || closed ? v.getBulge() : 0);
			}
			add(ent, ocs(ent), pts, closed, false);
		}

		@Override
		public void convert(DxfPOLYLINE ent, DxfFile dxf, Object coll) {
			int type = ent.getType();
			List<Point3D> points = new ArrayList<>();
			List<DxfVERTEX> vertices = new ArrayList<>();
			List<int[]> faces = new ArrayList<>();
			for (DxfEntity e : ent.getVertices().getEntities()) {
				DxfVERTEX v = (DxfVERTEX) e;
				if ((type & 64) != 0 && (v.getType() & 192) == 128)
					faces.add(v.getReferences());
				else if ((v.getType() & 16) == 0) {
					points.add(v.getPosition());
					vertices.add(v);
				}
			}
			if ((type & 64) != 0) {
				// polyface mesh: the outline of each face
				for (int[] face : faces) {
					List<Point3D> pts = new ArrayList<>();
					for (int ref : face)
						if (ref != 0)
							pts.add(points.get(Math.abs(ref) - 1));
					add(ent, null, pts, true, false);
				}
			} else if ((type & 16) != 0) {
				// polygon mesh of M x N vertices: its M rows and N columns
				int m = ent.getNrCtrlU(), n = ent.getNrCtrlV();
				for (int i = 0; i < m; i++)
					add(ent, null, points.subList(i * n, i * n + n), (type & 32) != 0, false);
				for (int j = 0; j < n; j++) {
					List<Point3D> column = new ArrayList<>();
					for (int i = 0; i < m; i++)
						column.add(points.get(i * n + j));
					add(ent, null, column, (type & 1) != 0, false);
				}
			} else if ((type & 8) != 0) {
				add(ent, null, points, (type & 1) != 0, false);
			} else {
				// 2-D polyline: the arcs of the bulges lie in its object coordinates
				Transformation3D ocs = ent.getArbitraryAxisTransformationOrUnity(), inv = ocs.getInverse();
				List<Point3D> pts = new ArrayList<>();
				int n = points.size();
				for (int i = 0; i < n; i++) {
					Point3D p = new Point3D(points.get(i)), q = new Point3D(points.get((i + 1) % n));
					inv.transform(p);
					inv.transform(q);
					bulge(pts, p, q, i < n - 1 || (type & 1) != 0 ? vertices.get(i).getBulge() : 0);
				}
				add(ent, ocs, pts, (type & 1) != 0, false);
			}
		}

		@Override
		public void convert(DxfINSERT ent, DxfFile dxf, Object coll) {
			Color color = color(ent);
			if (color == null)
				return;
			Transformation3D outer = d_xform;
			Color outerColor = d_blockColor;
			Transformation3D base = new Transformation3D(outer, ocs(ent));
			Point3D p = ent.getInsertPoint();
			double cos = Math.cos(ent.getRotation()), sin = Math.sin(ent.getRotation());
			double sx = ent.getScaleX(), sy = ent.getScaleY(), sz = ent.getScaleZ();
			d_blockColor = color;
			for (int row = 0; row < ent.getRows(); row++) {
				for (int col = 0; col < ent.getColumns(); col++) {
					// insert point x rotation x offset of the copy x scale
					double x = col * ent.getColumnDistance(), y = row * ent.getRowDistance();
					d_xform = new Transformation3D(base, new Transformation3D(cos * sx, -sin * sy, 0, p.x + cos * x - sin * y,
							sin * sx, cos * sy, 0, p.y + sin * x + cos * y, 0, 0, sz, p.z, 0, 0, 0, 1));
					convert(ent.getSubEntities(dxf), dxf, coll);
				}
			}
			d_xform = outer;
			d_blockColor = outerColor;
		}

		@Override
		public void convert(DxfBLOCK ent, DxfFile dxf, Object coll) {
			Transformation3D outer = d_xform;
			Point3D b = ent.getBasePoint();
			d_xform = new Transformation3D(outer, translation(-b.x, -b.y, -b.z));
			convert(ent.getEntities(), dxf, coll);
			d_xform = outer;
		}
	}
}
