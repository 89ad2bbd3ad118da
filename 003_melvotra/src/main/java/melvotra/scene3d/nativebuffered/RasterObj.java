package melvotra.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import melvotra.io.nativexfer.INativeStream;

/**
 * Draws an image on the unit square of its local frame, placed by its transform and tinted by
 * its color (alpha is the opacity). Data: the image reference, the RGBA color, visible and
 * selected, the transform.
 */
public abstract class RasterObj extends IRenderable
{
    private NativeImage d_image = null;
    private Color d_color = Color.WHITE;
    private boolean d_visible = true;
    private boolean d_selected = false;
    private final Matrix4d d_transform = new Matrix4d();

    public RasterObj()
    {
        d_transform.setIdentity();
        nativeConstructed(RasterObj.class);
    }

    public Class resolveNativeClass()
    {
        return RasterObj.class;
    }

    public void writeNativeData(INativeStream writer)
    {
        writer.write(d_image);
        writer.writeFloats(d_color.getComponents(new float[4]));
        writer.writeBooleans(d_visible, d_selected);
        nb3dUtil.write(writer, d_transform);
    }

    public NativeImage getImage()
    {
        return d_image;
    }

    public void setImage(NativeImage image)
    {
        d_image = image;
        markNativeDirty();
    }

    public void setColor(Color color)
    {
        d_color = color;
        markNativeDirty();
    }

    public void setVisible(boolean visible)
    {
        d_visible = visible;
        markNativeDirty();
    }

    public void setSelected(boolean selected)
    {
        d_selected = selected;
        markNativeDirty();
    }

    public void setTransform(Matrix4d transform)
    {
        d_transform.set(transform);
        markNativeDirty();
    }
}
