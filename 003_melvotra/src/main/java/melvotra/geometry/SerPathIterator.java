package melvotra.geometry;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The segments of a path, kept so that they can be stored and edited, and turned back into a path.
 */
public class SerPathIterator implements Serializable {
	private static final long serialVersionUID = 1L;

	/** One path segment: its PathIterator type and the points it carries. */
	public static class PathSegment implements Serializable {
		private static final long serialVersionUID = 1L;

		public final int type;
		private final double[] d_coords;

		PathSegment(int type, double[] coords) {
			this.type = type;
			d_coords = coords;
		}

		public int getNumPoints() {
			return d_coords.length / 2;
		}

		public void getPoint(int i, double[] xy) {
			xy[0] = d_coords[2 * i];
			xy[1] = d_coords[2 * i + 1];
		}

		public void setPoint(int i, double[] xy) {
			d_coords[2 * i] = xy[0];
			d_coords[2 * i + 1] = xy[1];
		}
	}

	private final int d_windingRule;
	final List<PathSegment> d_segs = new ArrayList<PathSegment>();

	public SerPathIterator(PathIterator pi) {
		d_windingRule = pi.getWindingRule();
		double[] c = new double[6];
		for (; !pi.isDone(); pi.next()) {
			int type = pi.currentSegment(c);
			int n = type == PathIterator.SEG_CLOSE ? 0 : type == PathIterator.SEG_QUADTO ? 2 : type == PathIterator.SEG_CUBICTO ? 3 : 1;
			double[] coords = new double[2 * n];
			System.arraycopy(c, 0, coords, 0, coords.length);
			d_segs.add(new PathSegment(type, coords));
		}
	}

	public Shape toPath() {
		Path2D.Double path = new Path2D.Double(d_windingRule);
		for (PathSegment s : d_segs) {
			double[] c = s.d_coords;
			switch (s.type) {
				case PathIterator.SEG_MOVETO: path.moveTo(c[0], c[1]); break;
				case PathIterator.SEG_LINETO: path.lineTo(c[0], c[1]); break;
				case PathIterator.SEG_QUADTO: path.quadTo(c[0], c[1], c[2], c[3]); break;
				case PathIterator.SEG_CUBICTO: path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]); break;
				default: path.closePath();
			}
		}
		return path;
	}
}
