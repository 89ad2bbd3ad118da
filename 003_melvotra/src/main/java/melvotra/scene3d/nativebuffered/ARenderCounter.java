package melvotra.scene3d.nativebuffered;

/**
 * Render requests of a surface. While paused (pauses nest), a request is only remembered; the
 * last resume renders it, the whole surface if several differing viewports were asked for.
 */
public abstract class ARenderCounter
{
    private int d_pauseCount = 0;
    private Viewport d_pending = null;

    protected abstract void forceRender(Viewport vp);

    protected abstract Viewport getFullVP();

    public void pauseRender()
    {
        d_pauseCount++;
    }

    public void render()
    {
        render(getFullVP());
    }

    public void render(Viewport vp)
    {
        if (d_pauseCount > 0)
        {
            d_pending = (d_pending == null) ? vp : getFullVP();
        }
        else
        {
            forceRender(vp);
        }
    }

    public void resumeRender()
    {
        resumeRender(true);
    }

    /**
     * @param render false drops a request made while paused
     */
    public void resumeRender(boolean render)
    {
        if (--d_pauseCount == 0)
        {
            Viewport vp = d_pending;
            d_pending = null;
            if (render && vp != null)
            {
                forceRender(vp);
            }
        }
    }
}
