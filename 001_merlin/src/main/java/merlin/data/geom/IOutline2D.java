package merlin.data.geom;

import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.IParametric2D;
import melvotra.geometry.IParametric3D;

/**
 * Geometry that is 2D in nature, though may be bound to a plane in 3D space.
 */
public interface IOutline2D extends IPlanarGeom {
    /**
     * Create a set of parametrics to represent the geom's edges in 2D local
     * space.
     * @param chordLenErr Chord length error.
     */
    List<IParametric2D> toLocalParms(double chordLenErr);

    /**
     * Create a set of parametrics to represent the geom's edges in 3D world
     * space.
     * @param chordLenErr Chord length error.
     */
    List<IParametric3D> toWorldParms(double chordLenErr);

    /**
     * Takes the same chord length error as the parametric methods.
     */
    Point3d[] getWorldVerts(double chordLenErr);
}
