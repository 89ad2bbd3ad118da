package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * Mirror of an offscreen surface that renders with the resources of a backing on-screen surface.
 * Its data is the backing surface's key, its size and its layout.
 */
public abstract class VirtualRenderSurface extends ANativelyMirrored implements
        IRenderSurface
{
    private final IConcreteRenderSurface d_backingSurface;
    private int d_width = 0;
    private int d_height = 0;
    private SceneLayout d_layout = null;

    private final ARenderCounter d_renderCounter = new ARenderCounter()
    {
        protected void forceRender(Viewport vp)
        {
            VirtualRenderSurface.this.render(vp);
        }

        protected Viewport getFullVP()
        {
            return new Viewport(0, 0, d_width, d_height);
        }
    };

    public VirtualRenderSurface(IConcreteRenderSurface backingSurface)
    {
        d_backingSurface = backingSurface;
    }

    public void writeNativeData(INativeStream writer)
    {
        writer.writeInt(d_backingSurface.getKey().intValue());
        writer.writeInts(d_width, d_height);
        writer.write(d_layout);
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
}
