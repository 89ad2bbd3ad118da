/*
 * Wraps a native scene that renders model objects with a given MVDrawProps and an optional
 * transform. Draw props and transform reach native code by marking the object dirty and
 * serializing it in writeNativeData, while object lists and cull boxes change through numbered
 * native method calls whose argument arrays are built here. addObjects and removeObjects pass
 * their input, filtered by interface, to the renderable and scene-object calls, and only Keyable
 * items are put in the arrays sent.
 */
package merlin.mv;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Matrix4d;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ISceneObject;
import melvotra.scene3d.nativebuffered.Scene;
import melvotra.util.FilteredCollection;
import melvotra.util.Keyable;
import melvotra.util.theUtil;

public class ModelScene extends Scene {
  //
  // MEMBERS
  //

  private MVDrawProps d_drawProps = new MVDrawProps();
  private Matrix4d d_xform = null;  // optional scene transform, sent to native together with its inverse

  //
  // NATIVE METHODS
  //

  // METHOD:
  //   addRenderableObjects

  private static final int method_addRenderableObjects = 0;

  // METHOD:
  //   removeRenderableObjects

  private static final int method_removeRenderableObjects = 1;

  // METHOD:
  //   addSceneObjects

  private static final int method_addSceneObjects = 2;

  // METHOD:
  //   removeSceneObjects

  private static final int method_removeSceneObjects = 3;

  // METHOD:
  //   removeAllObjects

  private static final int method_removeAllObjects = 4;

  // METHOD:
  //   forceImmediate

  private static final int method_forceImmediate = 5;

  // METHOD:
  //   addCullBox

  private static final int method_addCullBox = 6;

  // METHOD:
  //   removeCullBox

  private static final int method_removeCullBox = 7;

  // METHOD:
  //   removeAllCullBoxes

  private static final int method_removeAllCullBoxes = 8;

    public ModelScene () {

    super();
    init();
    // nativeConstructed comes last, after init has set the background and marked the object dirty.
    nativeConstructed(ModelScene.class);

  }

  public void setTransform(Matrix4d xform_) {
    // An equal matrix returns early, so setting the same transform again does not mark the object
    // dirty.
    if (theUtil.equal(d_xform, xform_)) {
      return;
    }
    // The caller's matrix is kept by reference, not copied, so later edits to it change what the
    // next writeNativeData sends.
    d_xform = xform_;
    markNativeDirty();
  }

  //
  // NATIVE I/O

  public Class resolveNativeClass () { return(ModelScene.class); }

  //
  // INITIALIZATION

  private void init () {

    initBackground();
    markNativeDirty();

  }

    private void initBackground () {

    final ClearableBackground d_bg = new ClearableBackground();
    // With both flags off, this background clears neither color nor depth.
    d_bg.setColorClearEnabled(false);
    d_bg.setDepthClearEnabled(false);
    setBackground(d_bg);

  }

  //
  // MUTATORS

  public void setDrawProps (final MVDrawProps d_drawProps_) {

    // Checked only when assertions are enabled; otherwise a null is stored and reaches
    // writeNativeData.
    assert(d_drawProps_ != null);
    d_drawProps = d_drawProps_;
    markNativeDirty();

  }

  //
  // ACCESSORS

  public MVDrawProps getDrawProps () { return(d_drawProps); }

  //
  // NATIVE I/O

  public void writeNativeData (final INativeStream d_stream_) {

    super.writeNativeData(d_stream_);
    // Layout: base scene data, draw props, a presence flag for the transform, then the transform
    // and its inverse as 16 doubles each.
    d_stream_.write(d_drawProps);
    d_stream_.writeBoolean(d_xform != null);
    if (d_xform != null) {
      Matrix4d d_xformInv = new Matrix4d(d_xform);
      // Matrix4d.invert throws SingularMatrixException for a singular matrix, so a non-invertible
      // transform makes this write fail.
      d_xformInv.invert();
      write(d_stream_, d_xform);
      write(d_stream_, d_xformInv);
    }

  }

  private static void write (final INativeStream d_stream_, Matrix4d d_mat_) {
    // Row-major order: m00 to m03 form the first row, m30 to m33 the last.
    d_stream_.writeDoubles(new double[] {
        d_mat_.m00, d_mat_.m01, d_mat_.m02, d_mat_.m03,
        d_mat_.m10, d_mat_.m11, d_mat_.m12, d_mat_.m13,
        d_mat_.m20, d_mat_.m21, d_mat_.m22, d_mat_.m23,
        d_mat_.m30, d_mat_.m31, d_mat_.m32, d_mat_.m33 });
  }

  //
  // METHODS

  public void forceImmediate (final boolean b_enabled_) {

    Native.manager.execMethod(ModelScene.class, this, method_forceImmediate, new Object[] { b_enabled_ });
    // flush is called only here in this class, right after the request.
    Native.manager.flush();

  }

  public void addObjects (final IDisplayable ... ad_objects_) {

    // The varargs overloads wrap the array with Arrays.asList and delegate to the collection form.
    addObjects(Arrays.asList(ad_objects_));

  }

  public void addObjects (final Collection<? extends IDisplayable> cd_objects_) {

    // Each call receives the input filtered by FilteredCollection to one interface, IRenderable or
    // ISceneObject.
    addRenderableObjects(new FilteredCollection(cd_objects_, IRenderable.class));
    addSceneObjects(new FilteredCollection(cd_objects_, ISceneObject.class));

  }

  public void removeObjects (final IDisplayable ... ad_objects_) {

    removeObjects(Arrays.asList(ad_objects_));

  }

  public void removeObjects (final Collection<? extends IDisplayable> cd_objects_) {

    removeRenderableObjects(new FilteredCollection(cd_objects_, IRenderable.class));
    removeSceneObjects(new FilteredCollection(cd_objects_, ISceneObject.class));

  }

  public void addRenderableObjects (final IRenderable ... ad_objects_) {

    addRenderableObjects(Arrays.asList(ad_objects_));

  }

  public void addRenderableObjects (final Collection<? extends IRenderable> cd_objects_) {

    final Object[] ad_nativeObjects = getKeyableArray(cd_objects_);
    // Arguments are the count followed by the array, so the native method gets the length
    // explicitly.
    Native.manager.execMethod(ModelScene.class, this, method_addRenderableObjects, new Object[] { ad_nativeObjects.length, ad_nativeObjects });

  }

  public void removeRenderableObjects (final IRenderable ... ad_objects_) {

    removeRenderableObjects(Arrays.asList(ad_objects_));

  }

  public void removeRenderableObjects (final Collection<? extends IRenderable> cd_objects_) {

    final Object[] ad_nativeObjects = getKeyableArray(cd_objects_);
    Native.manager.execMethod(ModelScene.class, this, method_removeRenderableObjects, new Object[] { ad_nativeObjects.length, ad_nativeObjects });

  }

  public void addSceneObjects (final ISceneObject ... ad_objects_) {

    addSceneObjects(Arrays.asList(ad_objects_));

  }

  public void addSceneObjects (final Collection<? extends ISceneObject> cd_objects_) {

    final Object[] ad_nativeObjects = getKeyableArray(cd_objects_);
    Native.manager.execMethod(ModelScene.class, this, method_addSceneObjects, new Object[] { ad_nativeObjects.length, ad_nativeObjects });

  }

  public void removeSceneObjects (final ISceneObject ... ad_objects_) {

    removeSceneObjects(Arrays.asList(ad_objects_));

  }

  public void removeSceneObjects (final Collection<? extends ISceneObject> cd_objects_) {

    final Object[] ad_nativeObjects = getKeyableArray(cd_objects_);
    Native.manager.execMethod(ModelScene.class, this, method_removeSceneObjects, new Object[] { ad_nativeObjects.length, ad_nativeObjects });

  }

  public void removeAllObjects () {

    Native.manager.execMethod(ModelScene.class, this, method_removeAllObjects, new Object[] { });

  }

  private final Object[] getKeyableArray (final Collection<?> cd_src_) {

    // Only Keyable elements pass the filter; the array is typed Keyable[] but returned as
    // Object[].
    final Collection<Keyable> cd_keyables = new FilteredCollection(cd_src_, Keyable.class);
    return(cd_keyables.toArray(new Keyable[cd_keyables.size()]));

  }

  private static Object[] extractCHParams (final ConvexHull d_convexHull_) {

    // One count slot plus four values per plane: e.g. 6 planes give 25 entries, and plane i's x
    // sits at 1 + 4*i, so plane 2's x is at index 9.
    final Object[] ad_params = new Object[1 + (d_convexHull_.getPlanes().length * 4)];
    ad_params[0] = d_convexHull_.getPlanes().length;
    for (int i = 0; i < d_convexHull_.getPlanes().length; i++) {
      final Plane3d d_plane = d_convexHull_.getPlanes()[i];
      // i << 2 equals i * 4, the start of plane i's x, y, z, w block after the count slot.
      ad_params[1 + (i << 2) + 0] = d_plane.x;
      ad_params[1 + (i << 2) + 1] = d_plane.y;
      ad_params[1 + (i << 2) + 2] = d_plane.z;
      ad_params[1 + (i << 2) + 3] = d_plane.w;
    }
    return(ad_params);

  }

  public void addCullBox (final ConvexHull d_convexHull_) {

    final Object[] ad_params = extractCHParams(d_convexHull_);
    Native.manager.execMethod(ModelScene.class, this, method_addCullBox, ad_params);

  }

  public void removeCullBox (final ConvexHull d_convexHull_) {

    final Object[] ad_params = extractCHParams(d_convexHull_);
    // Sends the same parameter layout as addCullBox, built from the given hull's planes.
    Native.manager.execMethod(ModelScene.class, this, method_removeCullBox, ad_params);

  }

  public void removeAllCullBoxes () {

    Native.manager.execMethod(ModelScene.class, this, method_removeAllCullBoxes, new Object[] { });

  }

}
