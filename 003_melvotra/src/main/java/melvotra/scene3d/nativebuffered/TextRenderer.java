package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import melvotra.io.nativexfer.INativeStream;

/**
 * Class to manage native text rendering properties from Java.
 * <p>
 * A StringRenderer uses an instance of this class for its font, color, size,
 * padding and camera.
 * 
 */
public class TextRenderer extends IRenderable
{

    /**
     * Return the default font.
     * 
     * @return path of the default font
     */
    static String getDefaultFont()
    {
        // Looked up through the system class loader. When the font is not found, the relative name
        // itself is returned as the path.
        URL fonturl = ClassLoader.getSystemResource(DEFAULT_FACE_NAME);
        if (fonturl == null)
        {
            return DEFAULT_FACE_NAME;
        }
        String rawPath = fonturl.getFile();
        File defaultFont = null;
        try
        {
            // URL paths are percent-encoded, so a space appears as %20. A plus sign is escaped
            // first, as URLDecoder would turn it into a space.
            defaultFont = new File(URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8"));
            return defaultFont.getPath();
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is supported on every Java platform, so this branch is not expected to run.
            e.printStackTrace();
            return DEFAULT_FACE_NAME;
        }
    }

    public TextRenderer()
    {
        super();
        d_face = getDefaultFont();
        d_fontColor = Color.BLACK;
        d_fontSize = 12;
        d_camera = null;
        // Four zero entries, matching the length setPadding asserts.
        d_padding = new int[4];
        nativeConstructed(TextRenderer.class);
    }

    public void writeNativeData(INativeStream writer)
    {
        writer.writeString(d_face);
        // getComponents(null) returns the color components plus alpha, e.g. {0, 0, 0, 1} for
        // black.
        writer.writeFloats(d_fontColor.getComponents(null));
        writer.writeInt(d_fontSize);
        writer.writeInts(d_padding);
        // d_camera may be null, as it is by default.
        writer.write(d_camera);
    }

    public Class resolveNativeClass()
    {
        return TextRenderer.class;
    }

    /**
     * Set the font the text renderer will use.
     * 
     * @param fontPath
     *            path to local font file, like .ttf
     */
    public void setFace(String fontPath)
    {
        d_face = fontPath;
        markNativeDirty();
    }

    /**
     * The color of the font provided to the renderer
     * 
     * @param color
     */
    public void setFontColor(Color color)
    {
        d_fontColor = color;
        markNativeDirty();
    }

    /**
     * The font size of the text.
     * 
     * @param sz
     */
    public void setFontSize(int sz)
    {
        d_fontSize = sz;
        markNativeDirty();
    }

    /**
     * Set the camera the renderer uses.
     * 
     * @param cam
     */
    public void setCamera(Camera cam)
    {
        d_camera = cam;
        markNativeDirty();
    }

    /**
     * The string padding; must have four entries.
     * 
     * @param padding
     */
    public void setPadding(int[] padding)
    {
        // Checked only when assertions are enabled.
        assert (padding.length == 4);
        // The array is kept by reference, so later changes to it are not marked dirty.
        d_padding = padding;
        markNativeDirty();
    }

    private static final String DEFAULT_FACE_NAME = "lib/kochi-gothic-subst.ttf";

    private String d_face;
    private Color d_fontColor;
    private int d_fontSize;
    private Camera d_camera;
    private int[] d_padding;
}
