package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;

/**
 * Bounding box of the scenes and objects added, computed by the renderer from its own data.
 */
public class BoundsCalculator extends ANativeObject
{
    public Class resolveNativeClass()
    {
        return BoundsCalculator.class;
    }

    public void add(Scene scene)
    {
        Native.manager.execMethod(BoundsCalculator.class, this, method_addScene, scene);
    }

    public void add(Object3D... objs)
    {
        Native.manager.execMethod(BoundsCalculator.class, this, method_addObjects, objs.length, objs);
    }

    public AABox getBounds()
    {
        Native.manager.execMethod(BoundsCalculator.class, this, method_getBounds);
        Native.manager.flush();
        double[] b = new double[6];
        Native.manager.readDoubles(b);
        return new AABox(new Point3d(b[0], b[1], b[2]), new Point3d(b[3], b[4], b[5]));
    }

    private final static int method_addScene = 0;
    private final static int method_addObjects = 1;
    private final static int method_getBounds = 2;
}
