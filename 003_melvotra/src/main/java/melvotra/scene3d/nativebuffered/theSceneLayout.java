package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.Native;

/**
 * SceneLayout that also reports the bounds of everything its layers hold.
 */
public class theSceneLayout extends SceneLayout
{
    public AABox getBoundingBox()
    {
        Native.manager.execMethod(SceneLayout.class, this, method_getBounds);
        Native.manager.flush();
        double[] b = new double[6];
        Native.manager.readDoubles(b);
        return new AABox(new Point3d(b[0], b[1], b[2]), new Point3d(b[3], b[4], b[5]));
    }
}
