/*
 * Java-side handle to a native renderer that draws grid displays; the constructor builds the
 * native object, and addDisplay and removeDisplay forward to native methods chosen by index.
 */
package eltabex.mv.displays;

import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.IRenderable;

public class GridRenderer extends IRenderable {
    /**
     * These indices tell execMethod which native method to call.
     */
    private static final int method_addDisplay = 0;
    private static final int method_removeDisplay = 1;


    public GridRenderer() {
        nativeConstructed(GridRenderer.class);
    }

    public Class resolveNativeClass() {
        return GridRenderer.class;
    }

    public void addDisplay(GridDisplay gd) {
        Native.manager.execMethod(GridRenderer.class, this, method_addDisplay, gd);
    }

    public void removeDisplay(GridDisplay gd) {
        Native.manager.execMethod(GridRenderer.class, this, method_removeDisplay, gd);
    }
}
