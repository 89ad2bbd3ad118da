package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * Clears to a gradient from the first color to the second along the given orientation
 * (SwingConstants.VERTICAL runs bottom to top, HORIZONTAL left to right). start and end are the
 * fractions of the viewport where the blend begins and ends; it is white until colors are set.
 */
public class GradientBG extends ANativelyMirrored implements IBackground
{
    private final int d_orientation;
    private final float d_start;
    private final float d_end;
    private Color d_color0 = Color.WHITE;
    private Color d_color1 = Color.WHITE;

    public GradientBG(int orientation, float start, float end)
    {
        d_orientation = orientation;
        d_start = start;
        d_end = end;
        nativeConstructed(GradientBG.class);
    }

    public Class resolveNativeClass()
    {
        return GradientBG.class;
    }

    public void writeNativeData(INativeStream writer)
    {
        writer.writeInt(d_orientation);
        writer.writeFloats(d_start, d_end);
        writer.writeFloats(d_color0.getComponents(new float[4]));
        writer.writeFloats(d_color1.getComponents(new float[4]));
    }

    public void setColors(Color c0, Color c1)
    {
        d_color0 = c0;
        d_color1 = c1;
        markNativeDirty();
    }

    /**
     * One plain color.
     */
    public void setColor(Color color)
    {
        setColors(color, color);
    }
}
