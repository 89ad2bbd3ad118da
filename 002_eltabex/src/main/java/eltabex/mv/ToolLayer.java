/*
 * Holds the cursor tool that is currently active as a layer with a native mirror. The mirror is
 * marked dirty at construction and on every tool change, so the native side rewrites the tool
 * reference.
 */
package eltabex.mv;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.ILayer;

public class ToolLayer extends ANativelyMirrored implements ILayer
{

  private CursorTool d_activeTool = null;

  public ToolLayer() {
    super();
    markNativeDirty();
  }

  public void setActiveTool(CursorTool tool) {
    d_activeTool = tool;
    markNativeDirty();
  }
  public CursorTool getActiveTool() {
    return d_activeTool;
  }

  @Override
  public void writeNativeData(INativeStream writer) {
    writer.write( d_activeTool );
  }

  @Override
  public Class resolveNativeClass() {
    return ToolLayer.class;
  }
}
