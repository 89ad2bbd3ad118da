package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativelyMirrored;

/**
 * One layer of a SceneLayout, drawn in the layout's order.
 */
public interface ILayer extends INativelyMirrored
{
}
