/*
 * Native render surface holding an optional sharing surface, whose key RenderComponent passes on
 * native resource creation, or 0 when it is null.
 */
package melvotra.scene3d.nativebuffered;

/**
 * Class that wraps a native render surface.
 * 
 */
public class RenderWindow extends ConcreteRenderSurface
{
    public Class resolveNativeClass()
    {
        return RenderWindow.class;
    }

    public RenderWindow()
    {
        this(null);
    }

    public RenderWindow(IRenderSurface sharingSurface)
    {
        d_sharingSurface = sharingSurface;
    }

    public IRenderSurface getSharingSurface()
    {
        return d_sharingSurface;
    }

    private IRenderSurface d_sharingSurface = null;
}
