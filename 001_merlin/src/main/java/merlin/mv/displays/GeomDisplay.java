package merlin.mv.displays;

import java.awt.Color;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.geom.AABox;
import merlin.data.geom.ConvexPoly;
import merlin.data.geom.FaceProp;
import merlin.data.geom.GeomCollector;
import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.data.geom.Mesh;
import merlin.data.geom.PlanarGeom;
import merlin.data.geom.Point;
import merlin.data.geom.PolyLine3d;

import melvotra.io.nativexfer.INativeStream;
import melvotra.util.Meta;

/**
 * Displays the given XFormed geometry using different primitives, one per geom.
 * 
 * Do not create actual GeomDisplay objects; create a derived type that defines getGeom().
 */
public abstract class GeomDisplay extends AMerlinDisplay implements IMerlinDisplay {
	// geometry type codes written to the native stream
	private static final int GT_END = 0;
	private static final int GT_POINT = 1;
	private static final int GT_LINE_STRIP = 2;
	private static final int GT_TRIANGLE = 3;
	private static final int GT_QUAD = 4;
	private static final int GT_MESH = 5;

	// display xform applied to every written point
	private Matrix4d d_dispXform = null; // no xform

	/**
	 * Should return a collection of all IGeom to be displayed. It will be iterated through exactly once.
	 */
	protected abstract Collection<? extends IGeom> getGeom(MerlinData data);

	protected abstract Meta getMeta(MerlinData data, IGeom g); // return the meta for the given geom, which may or may not be g.getMeta()

	/**
	 * Every subclass reports GeomDisplay.class, so all of them share one native type and one
	 * stream layout.
	 */
	public Class resolveNativeClass() {
		return GeomDisplay.class;
	}

	@Override
	public void update() {
		markNativeDirty();
	}

	/**
	 * Pass in a transform, or null to transform nothing (default)
	 */
	public void setDisplayXform(Matrix4d newXform) {
		// The matrix reference is kept, not copied. Later edits to it only reach the native side
		// on the next write after a dirty mark.
		d_dispXform = newXform;
		markNativeDirty();
	}

	/**
	 * The default xform is null; or the xform passed into setDisplayXform().
	 */
	public Matrix4d getDisplayXform() {
		return d_dispXform;
	}

	@Override
	public void writeNativeData(INativeStream stream) {
		super.writeNativeData(stream);

		Collection<? extends IGeom> geoms = getGeom(MerlinApp.getApp().getData());
		// The count goes out before the empty check, so an empty collection still sends a zero
		// count. getGeom is called once here, and the result is sized and then iterated.
		stream.writeInt(geoms.size());
		if (geoms.isEmpty()) return;

		for (IGeom i : geoms) {
			writeGeom(stream, i, getMeta(MerlinApp.getApp().getData(), i));
			// Each top-level geom ends with one GT_END, even if it expanded into several records.
			// A geom of an unhandled type writes only the GT_END.
			stream.writeInt(GT_END);
		}
	}

	private void writeGeom(INativeStream s, IGeom geom, Meta m) {
		if (geom instanceof Point) {
			writePoint(s, (Point) geom, m);
		} else if (geom instanceof PolyLine3d) {
			writeLineStrip(s, (PolyLine3d) geom, m);
		} else if (geom instanceof ConvexPoly) {
			writePoly(s, (ConvexPoly) geom, m);
		} else if (geom instanceof Mesh) {
			writeMesh(s, (Mesh) geom, m);
		} else if (geom instanceof AABox) {
			// Each box part gets its meta from getMeta. Tessellated planar parts below instead
			// reuse the parent's meta m.
			AABox box = (AABox) geom;
			GeomCollector collector = new GeomCollector();
			box.getDisplayGeometry(collector);
			for (IGeom g : collector.getGeom()) {
				writeGeom(s, g, getMeta(MerlinApp.getApp().getData(), g));
			}
		} else if (geom instanceof PlanarGeom) {
			PlanarGeom planar = (PlanarGeom) geom;
			GeomCollector collector = new GeomCollector();
			planar.tessellateGeometry(collector, 0.1);
			for (IGeom g : collector.getGeom()) {
				writeGeom(s, g, m);
			}
		}
	}

	private void writePoint(INativeStream s, Point point, Meta m) {
		beginGeom(s, point, GT_POINT, m);
		write(s, point.getXformedPoint());
	}

	private void writeLineStrip(INativeStream s, PolyLine3d line3d, Meta m) {
		beginGeom(s, line3d, GT_LINE_STRIP, m);

		// line is stored as a strip of points
		Point3d[] pts = line3d.getXformedPoints();
		// Line strips and meshes write a point count before their points; triangles and quads do
		// not.
		s.writeInt(pts.length);
		write(s, pts);
	}

	private void writePoly(INativeStream s, ConvexPoly poly, Meta m) {
		Point3d[] pts = poly.getXformedPoints();
		assert pts.length == 3 || pts.length == 4; // sanity check
		// The record type comes from the point count: 3 gives a triangle, and any other count
		// gives a quad when asserts are off. No count is written, since the type implies it.
		beginGeom(s, poly, pts.length == 3 ? GT_TRIANGLE : GT_QUAD, m);

		write(s, pts);
	}

	private void writeMesh(INativeStream s, Mesh mesh, Meta m) {
		beginGeom(s, mesh, GT_MESH, m);

		Point3d[] pts = mesh.getXformedPoints();
		s.writeInt(pts.length);
		write(s, pts);

		// need to pass in mesh topology information
		s.writeInt(mesh.getFaceSets().length);
		Mesh.FaceSet[] faceSets = mesh.getFaceSets();
		for (Mesh.FaceSet f : faceSets) {
			// map the face set's face type to a geometry type code
			switch (f.d_faceType) {
				case Mesh.POLYTYPE_POINTS:
					s.writeInt(GT_POINT);
					break;
				case Mesh.POLYTYPE_LINESEGS:
					s.writeInt(GT_LINE_STRIP);
					break;
				case Mesh.POLYTYPE_TRIANGLES:
					s.writeInt(GT_TRIANGLE);
					break;
				case Mesh.POLYTYPE_QUADS:
					s.writeInt(GT_QUAD);
					break;
				default:
					// A face set of any other type writes nothing at all.
					continue;
			}

			// write this facegroup's indices
			int[] indices = f.d_indices;
			s.writeInt(indices.length);
			s.writeInts(indices);

			// write optional face props. this may be null
			FaceProp[] faceProps = f.getFaceProps();
			// There is one presence flag for the array, then a presence flag per face, followed by
			// RGBA when the face has a prop.
			s.writeBoolean(faceProps != null);
			if (faceProps != null) {
				for (int i = 0; i < faceProps.length; i++) {
					// the i'th indexed face. the prop can be null
					FaceProp prop = faceProps[i];
					s.writeBoolean(prop != null);
					if (prop != null) {
						write(s, prop.color);
					}
				}
			}
		}
	}

	/**
	 * Write common geom metadata. Call this before writing the geom data. For indexed geometry, this is per-facegroup information, not per-vertex.
	 */
	private void beginGeom(INativeStream s, IGeom geom, int geomType, Meta m) {
		// Record layout: the type int, 4 RGBA floats, then line width and point size as floats,
		// then the geometry data.
		s.writeInt(geomType);
		// write optional geom metadata
		writeMeta(s, geom, m);
	}

	private void writeMeta(INativeStream s, IGeom geom, Meta m) {
		// The meta must hold COLOR, LINE_WIDTH and POINT_SIZE. A missing size or width unboxes
		// null and throws NullPointerException.
		Color color = (Color) m.get(GeomMeta.COLOR);
		write(s, color);

		double lineWidth = (Double) m.get(GeomMeta.LINE_WIDTH);
		double pointSize = (Double) m.get(GeomMeta.POINT_SIZE);
		s.writeFloats(new float[] { (float) lineWidth, (float) pointSize });
	}

	private void write(INativeStream s, Color color) {
		float[] f = new float[4];
		// getComponents fills the color's own components with alpha last. For an sRGB color these
		// are 4 floats in 0..1.
		color.getComponents(f);
		s.writeFloats(new float[] { f[0], f[1], f[2], f[3] });
	}

	private void write(INativeStream s, Point3d... points) {
		for (Point3d pt : points)
			write(s, pt);
	}

	private void write(INativeStream s, Point3d point) {
		if (d_dispXform != null) {
			// Transform a copy so the geom's own point is left unchanged. Coordinates are narrowed
			// to float when written.
			point = new Point3d(point);
			d_dispXform.transform(point);
		}
		s.writeFloats(new float[] { (float) point.x, (float) point.y, (float) point.z });
	}
}
