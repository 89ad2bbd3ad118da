package eltabex.legacy_2006_2.geom;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;

/** A drawable polygon of the 2006 geometry: its corner points and how it is drawn. */
public abstract class Primitive implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	protected Point3d[] d_points;
	protected PrimProps d_props;

	protected Primitive(Point3d[] points, PrimProps props) {
		d_points = points;
		d_props = props;
	}

	public Point3d[] getPoints() {
		return d_points;
	}

	public Point3d getPoint(int index) {
		return d_points[index];
	}

	public PrimProps getProps() {
		return d_props;
	}

	public void setProps(PrimProps props) {
		d_props = props;
	}

	public void translate(double dx, double dy, double dz) {
		for (Point3d p : d_points) {
			p.x += dx;
			p.y += dy;
			p.z += dz;
		}
	}

	/** A copy with copies of the points; the props are shared. */
	public Object clone() {
		try {
			Primitive clone = (Primitive) super.clone();
			clone.d_points = new Point3d[d_points.length];
			for (int m = 0; m < d_points.length; m++)
				clone.d_points[m] = new Point3d(d_points[m]);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Equal points in the same order; the props are not compared. */
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && Arrays.equals(d_points, ((Primitive) obj).d_points);
	}

	public int hashCode() {
		return Arrays.hashCode(d_points);
	}
}
