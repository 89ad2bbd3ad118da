package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

/**
 * SceneLayout keeps a list of layers and forwards layout calls to them. The
 * layer list itself is kept on the native side.
 * 
 */
public class SceneLayout extends IRenderable implements ILayer
{
    private int d_width;
    private int d_height;

    public Class resolveNativeClass()
    {
        return SceneLayout.class;
    }

    public SceneLayout(ILayer... layers)
    {
        super();
        // Called before any layer is added, since each addLayer is a native call on this object.
        nativeConstructed(SceneLayout.class);

        for (ILayer layer : layers)
        {
            // Layers given to the constructor are added in argument order, always with
            // listenToChanges true. With no arguments, nothing is added.
            addLayer(layer, true);
        }
    }

    public void writeNativeData(INativeStream writer)
    {
        // Only width and height are mirrored; the layer list is kept only on the native side.
        writer.writeInts(d_width, d_height);
    }

    /**
     * Set the current layout dimensions.
     * 
     * @param width
     * @param height
     */
    public void setSize(int width, int height)
    {
        d_width = width;
        d_height = height;
        markNativeDirty();
    }

    /**
     * Get the current layout width
     */
    public int getWidth()
    {
        return d_width;
    }

    /**
     * Get the current layout height
     */
    public int getHeight()
    {
        return d_height;
    }

    /**
     * Refresh layout.
     */
    public void layoutScenes()
    {
        Native.manager.execMethod(SceneLayout.class, this, method_layoutScenes);
    }

    /**
     * Add a layer to the end of the layer list.
     * 
     * @param layer
     */
    public void addLayer(ILayer layer, boolean listenToChanges)
    {
        Native.manager.execMethod(SceneLayout.class, this, method_addLayer,
                layer, listenToChanges);
    }

    /**
     * Insert a layer at the given index, like Java vectors
     * 
     * @param layer
     * @param insertAt
     */
    public void insertLayer(ILayer layer, int insertAt, boolean listenToChanges)
    {
        Native.manager.execMethod(SceneLayout.class, this, method_insertLayer,
                layer, insertAt, listenToChanges);
    }

    /**
     * Remove the given layer from the layer list.
     * 
     * @param layer
     * @return whether the layer was removed
     */
    public boolean removeLayer(ILayer layer)
    {
        Native.manager.execMethod(SceneLayout.class, this, method_removeLayer,
                layer);
        // The call must be flushed before its result can be read, and the read must follow
        // directly so that it belongs to this call.
        Native.manager.flush();
        return Native.manager.readBoolean();
    }

    /**
     * These ids select the native method for execMethod and must match the native side.
     */
    private final static int method_layoutScenes = 0;
    private final static int method_addLayer = 1;
    private final static int method_insertLayer = 2;
    private final static int method_removeLayer = 3;
    final static int method_getBounds = 4;
}
