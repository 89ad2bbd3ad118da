package merlin.data.geom;

import javax.vecmath.Point3d;

/**
 * Geometry that is a 2D planar but also a solid area.
 */
public interface ISolid2D extends IPlanarGeom {
    /**
     * Get the area's boundary of outline.
     */
    IOutline2D getBoundary();

    /**
     * @return True if the point lies within area bounded by the outline, taking any holes in the area into account.
     */
    boolean contains(Point3d pt);
}
