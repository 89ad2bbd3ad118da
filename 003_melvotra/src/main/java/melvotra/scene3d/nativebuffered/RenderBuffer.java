/*
 * An offscreen surface layered on a concrete backing surface; rendering is a native call that
 * carries the clipping viewport.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.Native;

/**
 * A render wrapper for rendering offscreen.
 * 
 */
public class RenderBuffer extends VirtualRenderSurface
{

    @Override
    public Class resolveNativeClass()
    {
        return RenderBuffer.class;
    }

    public RenderBuffer(IConcreteRenderSurface backingSurface)
    {
        super(backingSurface);
        markNativeDirty();
    }

    @Override
    public void render(Viewport clippingVP)
    {
        Native.manager.execMethod(RenderBuffer.class, this, method_render,
                clippingVP);
        // Flushing makes the queued render call reach the native side before render returns.
        Native.manager.flush();
    }

    private final static int method_render = 0;
}
