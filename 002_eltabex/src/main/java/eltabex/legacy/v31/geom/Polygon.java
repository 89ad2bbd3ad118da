package eltabex.legacy.v31.geom;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.geom.PrimProps;

import melvotra.geometry.AABox;

/**
 * <p>
 * Title: Polygon
 * </p>
 * 
 * <p>
 * Description: A set of points lying in a plane.
 * </p>
 */
public class Polygon implements Serializable {
    private static final long serialVersionUID = 1L;
    protected Point3d[] d_points;
    protected Vector3d d_normal;
    protected PrimProps d_props;

    public void getBoundingBox(AABox aabb) {
	// Adds the points to the caller's box instead of returning a new box.
	aabb.add(d_points);
    }
}
