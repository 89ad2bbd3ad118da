package melvotra.scene3d.nativebuffered;

/**
 * A surface a SceneLayout is rendered into. Sizes are in pixels.
 */
public interface IRenderSurface
{
    public Integer getKey();

    public int getWidth();

    public int getHeight();

    public void repaint();

    /**
     * Gives the surface's layout the surface's current size.
     */
    public void updateLayout();

    public void render();

    public void render(Viewport clippingVP);

    public void pauseRender();

    public void resumeRender();

    public void resumeRender(boolean render);
}
