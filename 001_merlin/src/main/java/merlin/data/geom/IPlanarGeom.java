package merlin.data.geom;

import java.awt.geom.AffineTransform;

import javax.vecmath.Matrix4d;

import melvotra.geometry.Plane3d;

/**
 * Interface for geometry that in 3D are always on a plane.  The plane can change.
 */
public interface IPlanarGeom extends IGeom {
    /**
     * Bidirectional transform from the (flat) local space into the local *plane* space.
     * Intended top be transient.
     */
    AffineTransform getLocalToPlaneXform();

    /**
     * Bidirectional transform from the local *plane* space into the flatland space.
     * Intended top be transient.
     */
    AffineTransform getPlaneToLocalXform();

    /**
     * Bidirectional transform from the world into the plane space.
     * Intended top be transient.
     */
    Matrix4d getWorldToPlaneXform();

    /**
     * Bidirectional transform from the plane into the world space.
     * Intended top be transient.
     */
    Matrix4d getPlaneToWorldXform();

    /**
     * @return Plane this geometry is a part of.
     */
    Plane3d getPlane();
}
