package merlin.data.geom;

import java.util.Collection;

/**
 * Geometry that is 3D in nature.
 */
public interface ISolid3D extends IGeom {
    /** @return Faces that surround the solid. */
    Collection<? extends ISolid2D> getFaces(double pixelTol);
}
