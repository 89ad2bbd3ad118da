package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * Clears color and depth, each only while enabled. Both are enabled at first, to black and 1.
 */
public class ClearableBackground extends ANativelyMirrored implements IBackground
{
    private boolean d_colorClearEnabled = true;
    private boolean d_depthClearEnabled = true;
    private Color d_clearColor = Color.BLACK;
    private double d_clearDepth = 1.0;

    public ClearableBackground()
    {
        nativeConstructed(ClearableBackground.class);
    }

    public Class resolveNativeClass()
    {
        return ClearableBackground.class;
    }

    public void writeNativeData(INativeStream writer)
    {
        writer.writeBooleans(d_colorClearEnabled, d_depthClearEnabled);
        writer.writeFloats(d_clearColor.getComponents(new float[4]));
        writer.writeDouble(d_clearDepth);
    }

    public void setColor(Color color)
    {
        setClearColor(color);
    }

    public void setClearColor(Color color)
    {
        d_clearColor = color;
        markNativeDirty();
    }

    public void setClearDepth(double depth)
    {
        d_clearDepth = depth;
        markNativeDirty();
    }

    public void setColorClearEnabled(boolean enabled)
    {
        d_colorClearEnabled = enabled;
        markNativeDirty();
    }

    public void setDepthClearEnabled(boolean enabled)
    {
        d_depthClearEnabled = enabled;
        markNativeDirty();
    }
}
