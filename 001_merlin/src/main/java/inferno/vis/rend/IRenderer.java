package inferno.vis.rend;

import inferno.geom.Bounds3D;
import inferno.sim.KB;

/**
 * Draws objects of type T in separate opaque and translucent passes and reports their bounds.
 */
public interface IRenderer<T>
{
    /**
     * Render opaque parts of the given object.
     *
     * @param o the object to render.
     */
    void renderOpaque(KB kb, T o) throws Exception;

    /**
     * Render translucent parts of the given object.
     *
     * @param o the object to render.
     */
    void renderTranslucent(KB kb, T o) throws Exception;

    Bounds3D getBounds(T o);
}
