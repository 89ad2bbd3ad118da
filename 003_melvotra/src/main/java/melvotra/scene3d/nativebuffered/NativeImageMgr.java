package melvotra.scene3d.nativebuffered;

import java.util.HashMap;
import java.util.Map;

import melvotra.image.Image;

/**
 * Uploads each image once: every display of the same image shares one NativeImage.
 */
public class NativeImageMgr
{
    private static final Map<Image, NativeImage> s_images = new HashMap<Image, NativeImage>();

    public static NativeImage getImage(Image image)
    {
        return s_images.computeIfAbsent(image, NativeImage::new);
    }
}
