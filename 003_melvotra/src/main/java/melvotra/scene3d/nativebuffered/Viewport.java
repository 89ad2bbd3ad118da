package melvotra.scene3d.nativebuffered;

/**
 * A pixel rectangle of a surface, x and y from its lower left corner.
 */
public class Viewport
{
    private final int d_x;
    private final int d_y;
    private final int d_w;
    private final int d_h;

    public Viewport(int x, int y, int w, int h)
    {
        d_x = x;
        d_y = y;
        d_w = w;
        d_h = h;
    }

    public int x()
    {
        return d_x;
    }

    public int y()
    {
        return d_y;
    }

    public int w()
    {
        return d_w;
    }

    public int h()
    {
        return d_h;
    }
}
