package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * A layer that clears with its background and draws its objects through its camera. Its data is
 * the camera and the background, as references.
 */
public class Scene extends ANativelyMirrored implements ILayer
{
    private Camera d_camera = null;
    private IBackground d_background = null;

    public Scene()
    {
        nativeConstructed(Scene.class);
    }

    public Class resolveNativeClass()
    {
        return Scene.class;
    }

    public void writeNativeData(INativeStream writer)
    {
        writer.write(d_camera);
        writer.write(d_background);
    }

    public Camera getCamera()
    {
        return d_camera;
    }

    public void setCamera(Camera camera)
    {
        d_camera = camera;
        markNativeDirty();
    }

    public IBackground getBackground()
    {
        return d_background;
    }

    public void setBackground(IBackground background)
    {
        d_background = background;
        markNativeDirty();
    }
}
