/*
 * Builds a scene layout whose camera goes to native code through a method call rather than
 * serialized data, which is why writeNativeData writes nothing.
 */
package merlin.mv;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ILayer;
import melvotra.scene3d.nativebuffered.SceneLayout;

public class ZFitLayout extends SceneLayout {
  //
  // NATIVE METHODS
  //

  // METHOD:
  //   setCamera

  private static final int method_setCamera = 0;

  //
  // CONSTRUCTION
  //

  public ZFitLayout (final Camera d_camera_, final ILayer ... ad_layers_) {

    // Starts with no layers, sets the camera, then adds each given layer with the flag true; the
    // camera is not kept on the Java side.
    super(new ILayer[0]);
    setCamera(d_camera_);
    for (final ILayer d_layer : ad_layers_) addLayer(d_layer, true);
    markNativeDirty();

  }

  //
  // NATIVE I/O

  public Class resolveNativeClass () { return(ZFitLayout.class); }

  public void writeNativeData (final INativeStream d_stream_) { }

  //
  // MUTATORS

  public void setCamera (final Camera d_camera_) {

    Native.manager.execMethod(ZFitLayout.class, this, method_setCamera, new Object[] { d_camera_ });

  }

}
