package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.util.theTimer;

/**
 * Mirror of a native on-screen surface: its size and layout are the data of the peer, and
 * render(Viewport) renders the layout into it at once.
 */
public abstract class ConcreteRenderSurface extends ANativelyMirrored implements
        IConcreteRenderSurface
{
    /**
     * Times one frame between start and stop.
     */
    public static class FPSTimer
    {
        private final theTimer d_timer = new theTimer();
        private double d_fps = 0;

        public void start()
        {
            d_timer.reset();
        }

        public void stop()
        {
            d_fps = 1.0 / d_timer.curr();
        }
    }

    private int d_width = 0;
    private int d_height = 0;
    private SceneLayout d_layout = null;
    private final FPSTimer d_fpsTimer = new FPSTimer();

    private final ARenderCounter d_renderCounter = new ARenderCounter()
    {
        protected void forceRender(Viewport vp)
        {
            ConcreteRenderSurface.this.render(vp);
        }

        protected Viewport getFullVP()
        {
            return new Viewport(0, 0, d_width, d_height);
        }
    };

    protected ConcreteRenderSurface()
    {
        // The peer must exist before the native surface resources are created under its key.
        nativeConstructed(resolveNativeClass());
    }

    public void writeNativeData(INativeStream writer)
    {
        writer.writeInts(d_width, d_height);
        writer.write(d_layout);
    }

    public FPSTimer getFPSTimer()
    {
        return d_fpsTimer;
    }

    public void setSize(int width, int height)
    {
        d_width = width;
        d_height = height;
        markNativeDirty();
    }

    public int getWidth()
    {
        return d_width;
    }

    public int getHeight()
    {
        return d_height;
    }

    public void setLayout(SceneLayout layout)
    {
        d_layout = layout;
        markNativeDirty();
    }

    public SceneLayout getLayout()
    {
        return d_layout;
    }

    public void updateLayout()
    {
        d_layout.setSize(d_width, d_height);
    }

    public float getZValue(int sx, int sy)
    {
        Native.manager.execMethod(ConcreteRenderSurface.class, this, method_getZValue, sx, sy);
        Native.manager.flush();
        return Native.manager.readFloat();
    }

    public void render(Viewport clippingVP)
    {
        Native.manager.execMethod(ConcreteRenderSurface.class, this, method_render, clippingVP);
        Native.manager.flush();
    }

    public void render()
    {
        d_renderCounter.render();
    }

    public void repaint()
    {
        render();
    }

    public void pauseRender()
    {
        d_renderCounter.pauseRender();
    }

    public void resumeRender()
    {
        d_renderCounter.resumeRender();
    }

    public void resumeRender(boolean render)
    {
        d_renderCounter.resumeRender(render);
    }

    private final static int method_render = 0;
    private final static int method_getZValue = 1;
}
