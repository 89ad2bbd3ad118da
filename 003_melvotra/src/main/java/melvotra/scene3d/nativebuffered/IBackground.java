package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.INativelyMirrored;

/**
 * What a scene clears its viewport with before drawing.
 */
public interface IBackground extends INativelyMirrored
{
    public void setColor(Color color);
}
