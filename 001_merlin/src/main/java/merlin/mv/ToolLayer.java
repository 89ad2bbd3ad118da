/*
 * Exposes the active CursorTool as a natively mirrored layer: setActiveTool marks the object dirty
 * and writeNativeData sends the tool, or null when none is set.
 */
package merlin.mv;

import merlin.mv.tools.CursorTool;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.ILayer;

public class ToolLayer extends ANativelyMirrored implements ILayer {
  //
  // MEMBERS
  //

  private CursorTool d_activeTool = null;

  //
  // CONSTRUCTION
  //

  public ToolLayer () {

    super();
    // Marked dirty at construction so the initial null tool is written too.
    markNativeDirty();

  }

  //
  // MUTATORS

  public void setActiveTool (final CursorTool d_activeTool_) {

    d_activeTool = d_activeTool_;
    markNativeDirty();

  }

  //
  // ACCESSORS

  public CursorTool getActiveTool () { return(d_activeTool); }

  //
  // NATIVE I/O

  public void writeNativeData (final INativeStream d_stream_) {

    d_stream_.write(d_activeTool);

  }

  public Class resolveNativeClass () { return(ToolLayer.class); }

}
