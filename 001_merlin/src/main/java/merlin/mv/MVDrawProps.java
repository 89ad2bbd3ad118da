/*
 * Holds the rendering switches for a model view and mirrors them to native code: each setter
 * stores one flag and calls markNativeDirty, writeNativeData serializes all seven flags, and
 * forceUpdate also notifies registered Observers through a private Observable helper. Observers
 * hear of changes only through forceUpdate, never directly from a setter. clone keeps the flag
 * values but starts with no observers.
 */
package merlin.mv;

import java.util.Observable;
import java.util.Observer;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

public class MVDrawProps extends ANativelyMirrored implements Cloneable {
  //
  // MEMBERS
  //

  private boolean d_lightingEnabled = true;
  private boolean d_smoothLighting = true;

  private boolean d_drawOutlines = true;
  private boolean d_drawWireframe = false;
  private boolean d_drawTextures = true;

  private boolean d_depthTestEnabled = true;

  private boolean d_drawSelectedFaceOutlines = true;

  private ObservableHelper d_observableHelper = new ObservableHelper();

  //
  // CONSTRUCTION
  //

  public MVDrawProps () {

    super();
    nativeConstructed(MVDrawProps.class);

  }

  //
  // ATTRIB OBSERVATION
  //

  public void addObserver (final Observer d_observer_) {

    d_observableHelper.addObserver(d_observer_);

  }

  //
  // CLONING
  //

  public Object clone () {

    final MVDrawProps d_clone = (MVDrawProps)super.clone();
    // A fresh helper stops the clone from sharing, and being notified through, the original's
    // observer list.
    d_clone.d_observableHelper = new ObservableHelper();
    return(d_clone);

  }

  //
  // NATIVE I/O
  //

  public void writeNativeData (final INativeStream d_stream_) {

    d_stream_.writeBoolean(d_lightingEnabled);
    d_stream_.writeBoolean(d_smoothLighting);
    // Write order is the wire layout, and it differs from field order here: wireframe comes before
    // outlines, then textures.
    d_stream_.writeBooleans(new boolean[] { d_drawWireframe, d_drawOutlines, d_drawTextures });
    d_stream_.writeBoolean(d_depthTestEnabled);
    d_stream_.writeBoolean(d_drawSelectedFaceOutlines);

  }

  public Class resolveNativeClass () {

    return(MVDrawProps.class);

  }

  //
  // UTILITY
  //

  protected void forceUpdate () {

    super.forceUpdate();
    // setChanged must come first, because Observable.notifyObservers does nothing while the
    // changed flag is clear.
    d_observableHelper.setChanged();
    d_observableHelper.notifyObservers(this);

  }

  //
  // MUTATORS
  //

  public void setDepthTestEnabled (final boolean b_enabled_) {

    d_depthTestEnabled = b_enabled_;
    // Only marks the native copy dirty; no observer is notified from this or any other setter.
    markNativeDirty();

  }

  public boolean isDepthTestEnabled () { return(d_depthTestEnabled); }

  public void setLightingEnabled (final boolean b_enabled_) {

    d_lightingEnabled = b_enabled_;
    markNativeDirty();

  }

  public boolean isLightingEnabled () { return(d_lightingEnabled); }

  public void setSmoothLightingEnabled (final boolean b_enabled_) {

    d_smoothLighting = b_enabled_;
    markNativeDirty();

  }

  public boolean useSmoothLighting () { return(d_smoothLighting); }

  public void setDrawOutlines (final boolean b_enabled_) {

    d_drawOutlines = b_enabled_;
    markNativeDirty();

  }

  public boolean drawOutlines () { return(d_drawOutlines); }

  public void setShowTextures (final boolean b_enabled_) {

    d_drawTextures = b_enabled_;
    markNativeDirty();

  }

  public boolean showTextures () { return(d_drawTextures); }

  public void setDrawWireframe (final boolean b_enabled_) {

    d_drawWireframe = b_enabled_;
    markNativeDirty();

  }

  public boolean drawWireframe () { return(d_drawWireframe); }

  public boolean drawSelectedFaceOutlines () {return d_drawSelectedFaceOutlines; }

  public void setDrawSelectedFaceOutlines (final boolean selected){
    d_drawSelectedFaceOutlines = selected;
    markNativeDirty();
  }


  //
  // UTILITY CLASSES
  //

  private static class ObservableHelper extends Observable {
    /**
     * Widens the protected Observable method to public so the enclosing class can call it on the
     * helper.
     */
    public void setChanged () { super.setChanged(); }
  }

}
