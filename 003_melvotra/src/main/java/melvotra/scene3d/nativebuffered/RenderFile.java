package melvotra.scene3d.nativebuffered;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import melvotra.io.nativexfer.Native;

/**
 * Renders its layout offscreen, with the resources of a render component, and writes the image
 * to a file whose extension names the format (png, jpg, bmp, gif).
 */
public class RenderFile extends VirtualRenderSurface
{
    /**
     * Largest side of an image rendered to a file.
     */
    private static final int MAX_SIZE = 4096;

    public Class resolveNativeClass()
    {
        return RenderFile.class;
    }

    public RenderFile(RenderComponent component)
    {
        super(component);
        markNativeDirty();
    }

    public Dimension getMaximumSize()
    {
        return new Dimension(MAX_SIZE, MAX_SIZE);
    }

    public void render(Viewport clippingVP)
    {
        Native.manager.execMethod(RenderFile.class, this, method_render, clippingVP);
        Native.manager.flush();
    }

    public void writeFile(String filename)
    {
        int width = getWidth();
        int height = getHeight();
        updateLayout();
        render(new Viewport(0, 0, width, height));
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        Native.readPixels(getKey().intValue(), pixels);
        // Rows arrive bottom up.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int i = 4 * (y * width + x);
                int rgb = (pixels.get(i) & 0xff) << 16 | (pixels.get(i + 1) & 0xff) << 8 | (pixels.get(i + 2) & 0xff);
                image.setRGB(x, height - 1 - y, rgb);
            }
        }
        String format = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
        try
        {
            if (!ImageIO.write(image, format, new File(filename)))
            {
                throw new IOException("No image writer for " + format);
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private final static int method_render = 0;
}
