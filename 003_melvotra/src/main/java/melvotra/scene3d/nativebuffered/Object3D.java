package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;

/**
 * A mirrored object placed in 3-D space: it has bounds (BoundsCalculator) and can be the parent
 * frame of a location (StringRenderer).
 */
public abstract class Object3D extends ANativelyMirrored
{
}
