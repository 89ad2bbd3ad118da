package melvotra.scene3d.nativebuffered;

import java.awt.image.BufferedImage;

import melvotra.image.Image;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

/**
 * An image uploaded to the renderer, for textures and background images. Its data is the width,
 * the height and the ARGB pixels, rows from the top. Shared per image through NativeImageMgr.
 */
public class NativeImage extends ANativelyMirrored
{
    private final Image d_image;

    NativeImage(Image image)
    {
        d_image = image;
        nativeConstructed(NativeImage.class);
    }

    public Class resolveNativeClass()
    {
        return NativeImage.class;
    }

    public void writeNativeData(INativeStream writer)
    {
        BufferedImage bi = d_image.toBufferedImage();
        if (bi == null)
        {
            // An image that cannot be read goes as 0 x 0.
            writer.writeInts(0, 0);
            return;
        }
        int w = bi.getWidth();
        int h = bi.getHeight();
        writer.writeInts(w, h);
        writer.writeInts(bi.getRGB(0, 0, w, h, null, 0, w));
    }

    public Image getBaseImage()
    {
        return d_image;
    }
}
