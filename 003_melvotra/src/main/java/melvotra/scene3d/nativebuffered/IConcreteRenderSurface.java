package melvotra.scene3d.nativebuffered;

/**
 * A surface with its own pixels on screen, whose depth buffer can be read.
 */
public interface IConcreteRenderSurface extends IRenderSurface
{
    /**
     * Depth buffer value (0 to 1) at the given pixel, y counted from the bottom.
     */
    public float getZValue(int sx, int sy);
}
