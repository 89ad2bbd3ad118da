/*
 * Holds geometry as an array of untransformed 3D points and applies the inherited transform on
 * demand in getXformedPoints, whose result feeds both snapping and the bounding box. clone and
 * restoreFrom copy the array, while the constructor and setPoints keep the caller's array as
 * given.
 */
package merlin.data.geom;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;

import merlin.geom.PointSearch;
import merlin.geom.SearchGeomCollector;

/**
 * Geometry composed of a set of points.
 */
public abstract class Geom3D extends AGeom implements Serializable {
    private static final long serialVersionUID = 1L;

    private Point3d[] d_points;

    public Geom3D(Point3d... ps) {
        // A varargs array is stored by reference, so later changes the caller makes to it show
        // through here.
        d_points = ps;
    }

    public void setPoints(Point3d[] points) {
        d_points = points;
        changedEvt();
    }

    @Override
    public void restoreFrom(Object obj) {
        Geom3D saved = beginRestore(Geom3D.class, obj);
        if (saved == null)
            return;

        super.restoreFrom(obj);

        // Array clone is shallow: the Point3d objects are still shared with the saved instance.
        d_points = saved.d_points.clone();
        endRestore();
    }

    @Override
    public boolean equals(Object rhso) {
        if (rhso == this)
            return true;
        if (!(rhso instanceof Geom3D))
            return false;
        Geom3D rho = (Geom3D)rhso;
        return super.equals(rhso) && Arrays.equals(d_points, rho.d_points);
    }

    public Point3d[] getXformedPoints() {
        // With an identity transform the points skip xform, but a cloned array is still returned
        // so callers cannot alter the stored one.
        if (isIdentityXform())
            return d_points.clone();
        return xform(d_points);
    }

    public Point3d[] getUnXformedPoints() {
        // Returns the internal array itself, so edits to it change this geometry without firing
        // changedEvt.
        return d_points;
    }

    /**
     * Add geom to the given collector so they can be snapped to.
     */
    public Point3d[] getPointSnappers(SearchGeomCollector collector) {
        Point3d xformed[] = getXformedPoints();
        for (Point3d pt : xformed)
            collector.add(new PointSearch(this, pt));
        return xformed;
    }

    /**
     * @return Bounding box of transformed points.
     */
    public melvotra.geometry.AABox getBoundingBox() {
        melvotra.geometry.AABox bb = new melvotra.geometry.AABox();
        bb.add(getXformedPoints());
        return bb;
    }

    @Override
    public Object clone() {
        Geom3D ret = (Geom3D)super.clone();
        // Gives the clone its own array, though the Point3d elements are still shared.
        ret.d_points = d_points.clone();
        return ret;
    }
}
