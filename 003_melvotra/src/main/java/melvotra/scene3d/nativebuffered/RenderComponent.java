/*
 * An AWT canvas that draws through a native surface owned by a helper RenderWindow, which also
 * supplies its key, size, layout and depth reads. Render requests pass through a pausable render
 * counter to forceRender, which runs the Painter on the event dispatch thread. Native resources
 * are created lazily, on the first paint or by initResources, and freed in removeNotify so they
 * can be created again.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;

import melvotra.io.nativexfer.Native;

/**
 * Java wrapper for a Canvas render surface. Rendering is delegated to a
 * helper RenderWindow and performed on the event dispatch thread.
 * 
 */
public class RenderComponent extends Canvas implements IConcreteRenderSurface
{
    /**
     * The helper surface's key names this component's native surface in every native call here.
     */
    public Integer getKey()
    {
        return d_helperSurface.getKey();
    }

    /**
     * helper class for thread safety when rendering in swing
     */
    private class Painter implements Runnable
    {
        /**
         * Volatile because forceRender writes it on any thread while run reads it on the event
         * thread; only the latest value is kept, so queued runs all use the last viewport set.
         */
        private volatile Viewport d_clippingVP;

        public void run()
        {
            // Returns before addNotify, after removeNotify, or while a paint is already running;
            // the flag stays false until this render ends.
            if (!d_canRender)
            {
                return;
            }

            d_canRender = false;
            // Pending native calls are flushed so the native side is current before the surface is
            // created or drawn.
            Native.manager.flush();

            // lazily create the native surface on the event thread
            if (!d_nativeSurfaceCreated)
            {
                IRenderSurface sharingSurf = d_helperSurface.getSharingSurface();
                d_resourcesValid = initResources(getKey().intValue(),
                        sharingSurf != null ? sharingSurf.getKey().intValue()
                                : 0);
                d_nativeSurfaceCreated = true;
            }
            d_helperSurface.getFPSTimer().start();
            // The native surface stays locked while the helper renders.
            lock(getKey());
            d_helperSurface.render(d_clippingVP);
            unlock(getKey());
            d_helperSurface.getFPSTimer().stop();
            d_canRender = true;
        }
    };

    private final Painter d_painter;

    private final RenderWindow d_helperSurface;

    private boolean d_nativeSurfaceCreated = false;
    /**
     * True only between addNotify and removeNotify, and false while a Painter run is in progress.
     */
    private boolean d_canRender = false;
    private boolean d_resourcesValid = false;

    private native boolean initResources(int pckey, int sharingKey);

    private native void freeResources(int pckey);

    private native void lock(int pckey);

    private native void unlock(int pckey);

    public RenderComponent()
    {
        // A zero minimum size lets layout managers shrink the canvas fully.
        this(null);
        setMinimumSize(new Dimension(0, 0));
    }

    public RenderComponent(IRenderSurface sharingSurface)
    {
        d_helperSurface = new RenderWindow(sharingSurface);
        d_painter = new Painter();
    }

    /**
     * initialize native resources for this component. Returns success/fail
     */
    public boolean initResources()
    {
        if (!d_nativeSurfaceCreated)
        {
            // Pending native calls are flushed first, so the peer exists, as in Painter.run.
            Native.manager.flush();
            IRenderSurface sharingSurf = d_helperSurface.getSharingSurface();
            d_resourcesValid = initResources(getKey().intValue(),
                    sharingSurf != null ? sharingSurf.getKey().intValue() : 0);
            d_nativeSurfaceCreated = true;
        }

        // Cached result of the first creation attempt; a failure is not retried until removeNotify
        // clears the flags.
        return d_resourcesValid;
    }

    public float getZValue(int sx, int sy)
    {
        return d_helperSurface.getZValue(sx, sy);
    }

    // Container overrides
    public void setSize(int width, int height)
    {
        super.setSize(width, height);
        // The helper surface is kept the same size as the canvas so native rendering matches it.
        d_helperSurface.setSize(width, height);
    }

    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        d_helperSurface.setSize(width, height);
    }

    // ILayout surface stubs
    public void setLayout(SceneLayout s)
    {
        d_helperSurface.setLayout(s);
    }

    public SceneLayout getLayout()
    {
        return d_helperSurface.getLayout();
    }

    public void updateLayout()
    {
        d_helperSurface.updateLayout();
    }

    // Component stubs
    public void addNotify()
    {
        super.addNotify();
        // Rendering is allowed only once super.addNotify has created the peer.
        d_canRender = true;
        // toggle visibility to refresh the component
        setVisible(false);
        setVisible(true);
    }

    public void removeNotify()
    {
        // Rendering stops and queued native calls are flushed before freeing, and the flags reset
        // so the next paint creates the surface again.
        d_canRender = false;
        Native.manager.flush();

        freeResources(getKey());
        d_nativeSurfaceCreated = false;
        d_resourcesValid = false;

        super.removeNotify();
    }

    public void redraw()
    {
        render();
    }

    public void update(Graphics g)
    {
        // paint directly without clearing the background
        paint(g);
    }

    public void repaint()
    {
        super.repaint();
    }

    public void paint(Graphics g)
    {
        render(new Viewport(0, 0, getWidth(), getHeight()));
    }

    /*
     * Uses settable clipping view port
     */
    protected synchronized void forceRender(Viewport clippingVP)
    {
        d_painter.d_clippingVP = clippingVP;

        // On the event thread the Painter runs at once; from other threads it is queued with
        // invokeLater.
        if (EventQueue.isDispatchThread())
        {
            d_painter.run();
        }
        else
        {
            try
            {
                EventQueue.invokeLater(d_painter);
            }
            catch (Exception e)
            {
                System.err.println("Render thread interrupted.");
            }
        }
    }

    private final Viewport rectToVp(Rectangle r)
    {
        if (r == null)
        {
            return new Viewport(0, 0, getWidth(), getHeight());
        }
        else
        {
            int width = r.width;
            int height = r.height;
            int x = r.x;
            int y = getHeight() - (r.y + r.height + 1);
            return new Viewport(x, y, width, height);
        }
    }

    /**
     * Render requests are routed through this counter, whose full viewport is always the canvas's
     * current size.
     */
    private final ARenderCounter d_renderCounter = new ARenderCounter()
    {
        protected void forceRender(Viewport vp)
        {
            RenderComponent.this.forceRender(vp);
        }

        protected Viewport getFullVP()
        {
            return new Viewport(0, 0, RenderComponent.this.getWidth(),
                    RenderComponent.this.getHeight());
        }
    };

    public void pauseRender()
    {
        d_renderCounter.pauseRender();
    }

    public void render()
    {
        d_renderCounter.render();
    }

    public void render(Viewport clippingVP)
    {
        d_renderCounter.render(clippingVP);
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
