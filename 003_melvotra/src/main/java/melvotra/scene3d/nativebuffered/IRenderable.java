package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeStream;

/**
 * An object a scene draws in its render pass.
 */
public abstract class IRenderable extends Object3D implements IDisplayable
{
    /**
     * Writes nothing: a renderable whose state lives in its peer, set through method calls, has
     * no data to mirror.
     */
    public void writeNativeData(INativeStream writer)
    {
    }
}
