package melvotra.scene3d.nativebuffered;

/**
 * An object a scene holds as model content: drawn by the scene itself and found by picking.
 */
public abstract class ISceneObject extends Object3D implements IDisplayable
{
}
