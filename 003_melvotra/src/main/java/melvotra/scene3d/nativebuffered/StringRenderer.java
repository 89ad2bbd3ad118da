package melvotra.scene3d.nativebuffered;

import javax.vecmath.Point3d;

import melvotra.io.nativexfer.Native;

/**
 * Renderable for a single string. The string data is held and rendered on the
 * native side.
 * 
 */
public class StringRenderer extends IRenderable
{
    public StringRenderer()
    {
        nativeConstructed(StringRenderer.class);
    }

    public Class resolveNativeClass()
    {
        return StringRenderer.class;
    }

    /**
     * Set the strings text properties.
     * 
     * @param tr
     */
    public void setRenderer(TextRenderer tr)
    {
        // Only the reference to tr is passed; its font properties reach native through its own
        // mirrored data.
        Native.manager.execMethod(StringRenderer.class, this, method_setRenderer, tr);
    }

    /**
     * Set the location of the string.
     * 
     * @param loc
     *            location of the string
     * @param parent
     *            object whose coordinate space the location is given in
     */
    public void setLocation(Point3d loc, Object3D parent)
    {
        // loc is sent as three doubles, so later changes to loc are not seen. loc must not be
        // null.
        Native.manager.execMethod(StringRenderer.class, this, method_setLocation,
                loc.x, loc.y, loc.z, parent);
    }

    /**
     * Set the text of the string.
     * 
     * @param str
     */
    public void setString(String str)
    {
        Native.manager.execMethod(StringRenderer.class, this, method_setString,
                str);
    }

    public void setVisible(boolean visible)
    {
        Native.manager.execMethod(StringRenderer.class, this, method_setVisible,
                visible);
    }

    /**
     * The ids do not follow the order of the methods above; each must keep the value the native
     * side expects.
     */
    private final static int method_setRenderer = 0;
    private final static int method_setString = 1;
    private final static int method_setLocation = 2;
    private final static int method_setVisible = 3;
}
