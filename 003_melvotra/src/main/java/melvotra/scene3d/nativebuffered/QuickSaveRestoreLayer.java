package melvotra.scene3d.nativebuffered;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;

/**
 * The flags are mirrored to the native object through writeNativeData. The schedule methods are
 * native calls and check no flags on the Java side.
 */
public class QuickSaveRestoreLayer extends ANativelyMirrored implements
        ILayer
{
    /**
     * With these defaults the layer is enabled but restores neither color nor depth until
     * setColorEnabled or setDepthEnabled turns one on.
     */
    private boolean d_enabled = true;
    private boolean d_colorEnabled = false;
    private boolean d_depthEnabled = false;

    private boolean d_colorScheduleEnabled = true;
    private boolean d_depthScheduleEnabled = true;

    public void writeNativeData(INativeStream writer)
    {
        // The order written is enabled, depth, color, depth schedule, color schedule, which is not
        // the field order. This order is the layout of the native stream.
        writer.writeBooleans(d_enabled, d_depthEnabled, d_colorEnabled,
                d_depthScheduleEnabled, d_colorScheduleEnabled);
    }

    public Class resolveNativeClass()
    {
        return QuickSaveRestoreLayer.class;
    }

    public QuickSaveRestoreLayer()
    {
        // Marks the new object dirty so the default flags get written.
        markNativeDirty();
    }

    /**
     * Scenegraph can ask QuickSaveRestoreLayer to schedule a recycle which can
     * include color, depth, or all (see the corresponding method calls below).
     * 
     * If this enabled flag is false, nothing happens in native, otherwise the
     * individual color and depth flags set below these can disable that part of
     * the process.
     * 
     * To fully disable all active flags, use this method or
     * setColorEnabled(false), setDepthEnabled(false)
     * 
     * @param enabled
     */
    public void setEnabled(boolean enabled)
    {
        this.d_enabled = enabled;
        markNativeDirty();
    }

    /**
     * Part of the enabled state for QuickSaveRestoreLayer.
     */
    public boolean isEnabled()
    {
        return this.d_enabled;
    }

    /**
     * Turn on the color recycle part of this layer. Color will be recycled to
     * the current renderbuffer when scheduleFullRestore or scheduleColorRestore
     * is called if this value is true.
     * 
     * To turn on the recycling for color, this method and isEnabled should both
     * return true.
     * 
     * @param enabled
     */
    public void setColorEnabled(boolean enabled)
    {
        this.d_colorEnabled = enabled;
        markNativeDirty();
    }

    /**
     * @see QuickSaveRestoreLayer#setColorEnabled(boolean)
     */
    public boolean isColorEnabled()
    {
        return this.d_colorEnabled;
    }

    /**
     * Turn on the depth recycle part of this layer. Depth will be recycled to
     * the current renderbuffer when scheduleFullRestore or scheduleDepthRestore
     * is called if this value is true.
     * 
     * To turn on the recycling for depth, this method and isEnabled should both
     * return true.
     * 
     * @param enabled
     */
    public void setDepthEnabled(boolean enabled)
    {
        this.d_depthEnabled = enabled;
        markNativeDirty();
    }

    public boolean isDepthEnabled()
    {
        return this.d_depthEnabled;
    }

    /**
     * This will allow the scenegraph to call into this object to not allow any
     * scheduleColorRestore calls. The current restore will complete, but future
     * attempts to call scheduleColorRestore will not schedule it.
     * 
     * @param enabled
     */
    public void setColorScheduleEnabled(boolean enabled)
    {
        d_colorScheduleEnabled = enabled;
        markNativeDirty();
    }

    /**
     * This will allow the scenegraph to call into this object to not allow any
     * scheduleDepthRestore calls. The current restore will complete, but future
     * attempts to call scheduleDepthRestore will not schedule it.
     * 
     * @param enabled
     */
    public void setDepthScheduleEnabled(boolean enabled)
    {
        d_depthScheduleEnabled = enabled;
        markNativeDirty();
    }

    /**
     * Schedule this layer to restore both color and depth.
     */
    public void scheduleFullRestore()
    {
        // No flag is checked here; whether anything is restored follows the flag rules described
        // above, applied on the native side.
        Native.manager.execMethod(QuickSaveRestoreLayer.class, this,
                method_scheduleFullRestore);
    }

    /**
     * Schedule this layer to recycle back buffer without reusing depth
     * isEnabled() && isColorEnabled() == true to actually perform this
     * operation.
     */
    public void scheduleColorRestore()
    {
        Native.manager.execMethod(QuickSaveRestoreLayer.class, this,
                method_scheduleColorRestore);
    }

    /**
     * Schedule this layer to restore depth.
     * isEnabled() && isDepthEnabled() == true to actually perform this
     * operation.
     */
    public void scheduleDepthRestore()
    {
        Native.manager.execMethod(QuickSaveRestoreLayer.class, this,
                method_scheduleDepthRestore);
    }

    /**
     * These ids select the native method for execMethod; changing a value changes which native
     * call runs.
     */
    private final static int method_scheduleFullRestore = 0;
    private final static int method_scheduleColorRestore = 1;
    private final static int method_scheduleDepthRestore = 2;
}
