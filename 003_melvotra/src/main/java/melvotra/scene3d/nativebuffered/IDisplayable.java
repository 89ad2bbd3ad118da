package melvotra.scene3d.nativebuffered;

/**
 * Anything a scene can show, mirrored itself (IRenderable, ISceneObject) or a holder of such
 * displays. dispose releases what it holds in the renderer.
 */
public interface IDisplayable
{
    public void dispose();
}
