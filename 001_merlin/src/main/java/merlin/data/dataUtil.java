/*
 * Decides whether a point should count as visible for a target: anything that is not an IGeom
 * under the scene geometry in the hierarchy is treated as visible, while imported geometry is
 * visible only if the point lies in the clipping region of at least one visible floor.
 */
package merlin.data;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.data.geom.IGeom;

public class dataUtil {
    public static boolean isImportedGeom(MerlinData data, Object o) {
        return o instanceof IGeom && (data.hierarchy.isDescendent(data.sceneGeom, o));
    }

    public static boolean isPointVisible(Object target, Point3d point) {
        return isPointVisible(MerlinApp.getApp().getData(),target,point);
    }

    public static boolean isPointVisible(MerlinData d, Object target, Point3d point) {
        if (!isImportedGeom(d, target))
            return true;
        for (Floor f : d.floors.getMembers(Floor.class)) {
            if (f.isVisible()) {
                if (d.floors.getClippingRegion(f).contains(point))
                    return true;
            }
        }

        return false;
    }

}
