/*
 * Planar outline over a Java2D shape type. fill wraps the outline in a FilledShape, and the vertex
 * and parametric conversion methods pass their arguments unchanged to PlanarGeom.
 */
package merlin.data.geom;

import java.awt.Shape;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.IParametric2D;
import melvotra.geometry.IParametric3D;

public abstract class AOutlinedShape<ShapeT extends Shape> extends PlanarGeom<ShapeT>
        implements
            IOutline2D,
            Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Builds a new FilledShape around this outline on each call.
     */
    public FilledShape fill() {
        return new FilledShape(this);
    }

    public Point3d[] getWorldVerts(double deflection) {
        return super.getWorldVerts(deflection);
    }

    public List<IParametric2D> toLocalParms(double tol) {
        return super.toLocalParms(tol);
    }

    public <T extends IParametric2D> Collection<T> toLocalParms(double tol,
            Class<T> cls) {
        return super.toLocalParms(tol, cls);
    }

    public List<IParametric3D> toWorldParms(double tol) {
        return super.toWorldParms(tol);
    }

    public <T extends IParametric3D> Collection<T> toWorldParms(double tol,
            Class<T> cls) {
        return super.toWorldParms(tol, cls);
    }
}
