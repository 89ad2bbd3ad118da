package eltabex.mv.manipulators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.mv.ModelScene;
import eltabex.mv.ModelView;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.EventResult;
import eltabex.mv.displays.HandleDisplay;
import eltabex.mv.displays.ManipulatorDisplay;
import eltabex.mv.displays.ManipulatorDisplayManager;
import eltabex.mv.snappers.PointSnapper;

import melvotra.geometry.AABox;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;

//----------------------------------------------------------------------------

/**
 * A central class for managing 3D manipulation of geometry.  It knows about the
 * manipulation tool and the results of showing that manipulation tool applied
 * to the selected geometry (an assembly of manipulators).
 *
 */
public class ManipulatorManager
{

  /**
   * Remember who we are working for.
   */
  private final PyroMod d_mediator;

  /**
   * The 3D view into the model scene.
   */
  private View d_view;

  /**
   * The set of manipulators which are currently being
   * shown for the selected objects.
   */
  private IManipulator d_currentManip;
  
  /**
   * What we use to show the manipulation tools.
   */
  private ManipulatorDisplay d_manipDisp;

  /**
   * The display manager that holds displays for manipulators.
   */
  private final ManipulatorDisplayManager d_manipDispMan;

  /**
   * The main display manager.
   */
  private final DisplayManager d_origDisplayMan;

  /**
   * A temporary display manager for manipulation previewing.
   */
  private final DisplayManager d_tempDisplayMan;

  /**
   * Snapper used for snapping to grips only.
   */
  private final PointSnapper d_gripSnapper = new PointSnapper();

  /**
   * The current manipulation tool.
   */
  private IManipulationTool d_currentManipTool;

  /**
   * The model view
   */
  private final ModelView d_mv;

  /**
   * The quicksave/restore layer we can use for speedy screen updates during manipulations.
   */
  private final QuickSaveRestoreLayer d_qsr;

  //------------------------------------------------------------------------

  /**
   * Constructor.
   * @param   mediator            the parent mediator.
   * @param   mv                  the view to which to add manipulation helper
   *                              displays.
   * @param   manipScene          the scene containing the manipulation objects.
   * @param   saveRestoreLayer    the QuickSave/Restore layer we can use for
   *                              speedy screen updates during manipulations.
   * @param   origDisplayMan      the original display manager, for when we capture things for
   *                              transformation previewing.
   */
  public ManipulatorManager(
    PyroMod mediator,
    ModelView   mv,
    ModelScene  manipScene,
    ModelScene  manipToolScene,
    QuickSaveRestoreLayer saveRestoreLayer,
    DisplayManager origDisplayMan
    )
  {
    d_mediator = mediator;
    d_mv = mv;
    d_manipDispMan = new ManipulatorDisplayManager(manipToolScene);
    d_qsr = saveRestoreLayer;
    d_origDisplayMan = origDisplayMan;
    // The preview display manager draws into manipScene, apart from the main scene, but shares the
    // main display manager's material display manager.
    d_tempDisplayMan = new DisplayManager( mediator, mv, manipScene, false, d_origDisplayMan.d_materialDispMan );
  }

  //------------------------------------------------------------------------

  public void setManipTool( IManipulationTool tool )
  {
    d_currentManipTool = tool;
    // Setting the tool rebuilds the manipulators at once; a null tool leaves none shown.
    regenManipulators();
  }

  //------------------------------------------------------------------------

  public QuickSaveRestoreLayer getQSR()
  {
    return d_qsr;
  }

  //------------------------------------------------------------------------

  public PointSnapper getGripSnapper()
  {
    return d_gripSnapper;
  }

  //------------------------------------------------------------------------

  /**
   * Process a set of events.  Most changes will be marked as
   * having been processed.
   *
   * @param events  set of events to process
   * @param result  area where we post event processing result
   */
  public void processEvents( Events events, EventResult result )
  {
    boolean regenManips = false;

    // Any geometry-source change regenerates the manipulator, because handle and grip positions
    // are read from the geometry.
    if (!events.getAffectedChannels( IGeomSrc.class ).isEmpty()) {
      result.eventProcessed();
      regenManips = true;
    }

    // Every PyroMod channel is marked processed; only a model change forces regeneration, and
    // other changes ask for no redraw.
    for (Iterator it = events.getAffectedChannels( PyroMod.class ).iterator(); it.hasNext();) {
      EventChannel channel = (EventChannel) it.next();
      result.eventProcessed();

      if (channel.containsChange( PyroMod.EVT_MODEL_CHANGED )) {
        regenManips = true;
      }
      else {
        result.noRedrawOnEvent();
      }
    }

    if (regenManips) {
      regenManipulators();
    }

    // This runs after any regeneration, so the manipulator displays handle these events with the
    // rebuilt displays in place.
    d_manipDispMan.processEvents( events, result );
  }

  //------------------------------------------------------------------------

  public void setView( View view )
  {
    d_view = view;
    d_manipDispMan.setView( view );
    d_gripSnapper.setView( view );
  }

  //------------------------------------------------------------------------

  /**
   * Regenerate the selectable manipulators for the currently selected object(s).
   */
  public void regenManipulators()
  {
    // Everything is cleared first, so a null tool, a null manipulator or an empty selection leaves
    // no stale displays or grip snap points.
    d_manipDispMan.removeAll();
    d_currentManip = null;
    d_manipDisp = null;

    d_gripSnapper.clearPoints();

    if (d_currentManipTool == null) {
      return;
    }

    // Get the set of currently selected objects
    Collection<IGeomSrc> selectedObjs = d_mediator.getDeeplySelectedObjs( IGeomSrc.class );

    // The tool may return null, for example when it has nothing to manipulate; the early return
    // below then leaves the manager with no manipulator.
    d_currentManip = d_currentManipTool.createManipulator( selectedObjs, IGeomSrc.class );

    if (d_currentManip == null) {
      return;
    }

    d_manipDispMan.addDisplays( new IManipulator[] { d_currentManip } );
    // d_manipDisp is only available after the manipulator's displays have been added.
    d_manipDisp = d_manipDispMan.getDisplay( d_currentManip );
    addManipulatorSnapPoints( d_currentManip );
  }

  //------------------------------------------------------------------------

  /**
   * Adds the grips of the given manipulator to the snapper
   * in order to facilitate grip point snapping.
   */
  private void addManipulatorSnapPoints( IManipulator<?> manip )
  {
    for (IHandle<?> handle : manip.getHandles()) {
      for (IHandleGrip<?> grip : handle.getGrips()) {
        // Each grip location is copied, so the snapper holds its own point.
        d_gripSnapper.addPoint( new Point3d( grip.getLocation() ) );
      }
    }
  }

  //------------------------------------------------------------------------

  /**
   * Quick repaint for speedy display update during tool editing.
   */
  private void quickRepaint()
  {
    // Without a quicksave/restore layer this is just a plain repaint.
    if (d_qsr != null) {
      d_qsr.scheduleColorRestore();
    }
    d_view.getSurface().repaint();
  }

  //------------------------------------------------------------------------

  /**
   * Full repaint for all-screen update..
   */
  private void repaint()
  {
    d_view.getSurface().repaint();
  }

  //------------------------------------------------------------------------

  /**
   * Update the displays for the the manipulators.
   * Show the updated location using the display of
   * the currently selected manipulator.
   */
  public void updateManipulators()
  {
    // No-op until a manipulator and its display exist.
    if (d_currentManip == null || d_manipDisp == null) {
      return;
    }

    // Update the manipulator displays
    d_manipDispMan.updateDisplays( new IManipulator[] { d_currentManip } );
    // Snap points are rebuilt because the grips have moved with the geometry.
    d_gripSnapper.clearPoints();
    addManipulatorSnapPoints( d_currentManip );
    repaint();
  }

  //------------------------------------------------------------------------

  /**
   * In the case of an orthogonal view, ensure that the extremes of the
   * given manipulator are visible in the view.
   *
   * @param manip the manipulator to keep visible
   */
  private void ensureManipulatorVisible( IManipulator<?> manip )
  {
    // Perspective cameras are left unchanged.
    if (!(d_view.getCamera() instanceof OrthoCamera)) {
      return;
    }

    OrthoCamera cam = (OrthoCamera) d_view.getCamera();
    List<Point3d> points = new ArrayList<Point3d>();
    for (IHandle<?> handle : manip.getHandles()) {
      for (IHandleGrip<?> grip : handle.getGrips()) {
        points.add( grip.getLocation() );
      }
    }

    cam.ensureVisible( points.toArray( new Point3d[ points.size() ] ) );
  }

  //------------------------------------------------------------------------

  /**
   * Get the handle grip from the given collection of <code>IHandleGrip</code>s
   * that is nearest to the given mouse position.  The Z coordinate of
   * <code>mousePos</code> is ignored, since it is assumed to represent the
   * position of the mouse on the screen.
   *
   * @param mousePos    the screen mouse position; only the XY coordinates of this
   *                    point are considered in determining which handle grip is closest
   * @param tolerance   the tolerance, in screen pixels
   * @param gripsWithinTol  where we maintain the set of grips whose 2D position
   *                        falls within the given
   *                        <code>tolerance</code> of <code>mousePos</code>;
   *                        if <code>null</code>, nothing is recorded
   * @param distsFromGrips  where we associate with each handle grip its
   *                        distance (in view units) from <code>mousePos</code>;
   *                        if <code>null</code>, nothing is recorded
   */
  public IHandleGrip getClosestHandleGrip(
    Collection<? extends IHandle>     handles,
    Point2d                           mousePos,
    double                            tolerance,
    Set<IHandleGrip>                  gripsWithinTol,
    Map<IHandleGrip,Double>           distsFromGrips
    )
  {
    // We could include the near and far clipping plane here to avoid grabbing things behind the camera
    final AABox viewVolume = getViewVolume( 1e-05 );
    // The pixel tolerance is converted to view units and squared, so candidates are compared
    // without a square root.
    double tolView = d_view.screenToView( tolerance );
    double tolSquaredView = tolView * tolView;
    IHandleGrip closestHandleGrip = null;
    // Starting at MAX_VALUE means the first grip within tolerance always becomes the closest.
    double closestDistSquared = Double.MAX_VALUE;
    double closestZ = Double.MAX_VALUE;
    // Only the XY of the mouse position matters; Z is fixed at 0.
    Point3d mouseLocV = d_view.screenToView( new Point3d( mousePos.x, mousePos.y, 0.0 ) );

    for (IHandle h: handles) {
      for (Iterator gripIt = h.getGrips().iterator(); gripIt.hasNext();) {
        final IHandleGrip g = (IHandleGrip) gripIt.next();
        Point3d gripLocV = d_view.worldToView( g.getLocation() );
        // Grips outside the padded view volume are never picked or recorded.
        if (viewVolume.cull( gripLocV )) {
          continue;
        }

        double dx = gripLocV.x - mouseLocV.x;
        double dy = gripLocV.y - mouseLocV.y;
        double distSquared = dx * dx + dy * dy;

        // Only the XY distance counts; depth is used just to break ties.
        if (distSquared <= tolSquaredView) {
          // Grips whose directions all line up with the view vector are skipped here and are not
          // recorded in gripsWithinTol either.
          if (gripAlongCamNormal( g )) {
            continue;
          }

          if (gripsWithinTol != null) {
            gripsWithinTol.add( g );
          }
          if (distsFromGrips != null) {
            // The true distance in view units is only computed for grips within tolerance.
            distsFromGrips.put( g, new Double( Math.sqrt( distSquared ) ) );
          }

          // On equal distance the grip with the smaller view Z wins; with equal Z as well, the
          // first one found stays.
          final boolean closer = (distSquared < closestDistSquared)
                                 || (distSquared == closestDistSquared
                                     && gripLocV.z < closestZ);

          if (closer) {
            closestDistSquared = distSquared;
            closestHandleGrip = g;
            closestZ = gripLocV.z;
          }
        }
      }
    }

    return closestHandleGrip;
  }

  //------------------------------------------------------------------------

  /**
   * Determines whether the given handle grip 'g' is aligned along the current
   * camera's normal direction.
   */
  private boolean gripAlongCamNormal( final IHandleGrip g )
  {
    // Don't show handle grips that are aligned along the camera's view vector, to avoid having them clutter up the screen.
    final Vector3d camNorm = d_view.getCamera().getViewVector();
    // The grip counts as aligned only if every constraining direction is within 0.01 rad (about
    // 0.57 degrees) of parallel or antiparallel to the view vector. A grip with no constraining
    // directions therefore always counts as aligned.
    final Collection constrainingDirs = g.getConstrainingDirections();

    for (Iterator it = constrainingDirs.iterator(); it.hasNext();) {
      // Compute the angle between the camera normal and the current grip direction
      Vector3d direction = (Vector3d) it.next();
      // angle() returns a value in [0, PI], so both ends are tested.
      double angle = camNorm.angle( direction );
      if (angle >= 0.01 && angle <= Math.PI - 0.01) {
        return false;
      }
    }

    return true;
  }

  //------------------------------------------------------------------------

  /**
   * Add the handles that returned at least one grip within the
   * specified tolerance to the provided set.
   */
  public void getHandlesWithGripsWithinTolerance(
    Point2d     mousePos,
    double      tolerance,
    Set<IHandle> handlesWithGripsWithinTolerance
    )
  {
    // Without a manipulator the given set is left untouched.
    if (d_currentManip == null || d_manipDisp == null) {
      return;
    }

    Collection<IHandle> tempHandles = new ArrayList<IHandle>();
    // An identity set, so grips are counted by instance and not by equals().
    Set<IHandleGrip> gripsWithinTol = new IdentityHashSet();
    Collection<? extends IHandle> handles = d_currentManip.getHandles();

    for (IHandle h: handles) {
      HandleDisplay hd = d_manipDisp.getDisplay( h );

      // Skip invisible handles.
      if (!hd.isVisible()) {
        continue;
      }

      // Both collections are reused and cleared for each handle, so the closest-grip search runs
      // over exactly one handle at a time.
      gripsWithinTol.clear();
      tempHandles.clear();
      tempHandles.add( h );
      getClosestHandleGrip(
        tempHandles,
        mousePos,
        tolerance,
        gripsWithinTol,
        null  // don't need distances
        );

      // A handle counts only if one of its grips survived the view-volume cull and the alignment
      // filter.
      if (!gripsWithinTol.isEmpty()) {
        handlesWithGripsWithinTolerance.add( h );
      }
    }
  }

  //------------------------------------------------------------------------

  /**
   * Get the handle whose origin is nearest to the given mouse position.
   *
   * @param mouseX      the screen mouse X position
   * @param mouseY      the screen mouse Y position
   * @param tolerance   the tolerance, in screen pixels
   */
  public IHandle getClosestHandle( int mouseX, int mouseY, double tolerance )
  {
    // Same search with nothing recorded.
    return getClosestHandle( mouseX, mouseY, tolerance, null, null );
  }
  
  //------------------------------------------------------------------------

  /**
   * Get the handle whose origin is nearest to the given mouse position.
   *
   * @param mouseX      the screen mouse X position
   * @param mouseY      the screen mouse Y position
   * @param tolerance   the tolerance, in screen pixels
   * @param handlesWithinTol where we maintain the set of handles whose 2D
   *                         location falls within the given
   *                         <code>tolerance</code> of the mouse position;
   *                         if <code>null</code>, nothing is recorded
   * @param distsFromHandles where we associate with each handle its distance
   *                         (in view units) from the mouse position;
   *                         if <code>null</code>, nothing is recorded
   */
  public IHandle getClosestHandle(
    int                       mouseX,
    int                       mouseY,
    double                    tolerance,
    Set<IHandle>              handlesWithinTol,
    Map<IHandle,Double>       distsFromHandles
    )
  {
    // Callers must only use this while a manipulator and its display exist; with assertions
    // disabled a null manipulator fails with a NullPointerException below.
    assert d_currentManip != null && d_manipDisp != null;

    IRenderSurface surface = d_view.getSurface();
    // These are the same view bounds as getViewVolume with no padding; the cast avoids integer
    // division.
    double maxX = (double) surface.getWidth() / surface.getHeight();
    double minX = -maxX;
    double minY = -1.0;
    double maxY = 1.0;
    double minZ = 0.0;
    double maxZ = 1.0;

    double tolView = d_view.screenToView( tolerance );
    double tolSquaredView = tolView * tolView;
    IHandle closestHandle = null;
    double closestDistSquared = Double.MAX_VALUE;
    double closestZ = Double.MAX_VALUE;
    Point3d mouseLocV = d_view.screenToView( new Point3d( mouseX, mouseY, 0.0 ) );

    Collection<? extends IHandle> handles = d_currentManip.getHandles();

    for (IHandle h: handles) {
      HandleDisplay hd = d_manipDisp.getDisplay( h );

      // Skip invisible handles.
      if (!hd.isVisible()) {
        continue;
      }

      // Only the handle origin is tested, and unlike the grip search there is no alignment filter.
      Point3d handleLocV = d_view.worldToView( h.getLocation() );
      if (handleLocV.x < minX
          || handleLocV.x > maxX
          || handleLocV.y < minY
          || handleLocV.y > maxY
          || handleLocV.z < minZ
          || handleLocV.z > maxZ)
      {
        continue;
      }

      double dx = handleLocV.x - mouseLocV.x;
      double dy = handleLocV.y - mouseLocV.y;
      double distSquared = dx * dx + dy * dy;

      if (distSquared <= tolSquaredView) {
        if (handlesWithinTol != null) {
          handlesWithinTol.add( h );
        }
        if (distsFromHandles != null) {
          distsFromHandles.put(h, new Double( Math.sqrt( distSquared ) ) );
        }

        // On equal distance the handle with the smaller view Z wins; otherwise the first found
        // stays.
        final boolean closer = (distSquared < closestDistSquared)
                               || (distSquared == closestDistSquared
                                   && handleLocV.z < closestZ);

        if (closer) {
          closestDistSquared = distSquared;
          closestHandle = h;
          closestZ = handleLocV.z;
        }
      }
    }
    return closestHandle;
  }

  //------------------------------------------------------------------------

  /**
   * Get the handle grip of the given handles that is nearest to the given
   * mouse position.
   *
   * @param mousePos    the screen mouse position; only the XY coordinates of this
   *                    point are considered in determining which handle grip is closest
   * @param tolerance   the tolerance, in screen pixels
   */
  public IHandleGrip getClosestHandleGrip(
    Collection  handles,
    Point2d  mousePos,
    double      tolerance
    )
  {
    return getClosestHandleGrip(
             handles,
             mousePos,
             tolerance,
             null,    // we don't need to know that the grips that were within tolerance
             null     // no distances
             );
  }

  //------------------------------------------------------------------------

  /**
   * Get the view volume as an AABox.
   * @param tol   tolerance to apply to view volume.
   */
  public AABox getViewVolume( double tol )
  {
    IRenderSurface surface = d_view.getSurface();
    // View X runs from -aspect to +aspect. For an 800x600 surface maxX is 1.3333, and with tol
    // 1e-05 the box spans X from -1.33334 to 1.33334, Y from -1.00001 to 1.00001 and Z from
    // -0.00001 to 1.00001.
    double maxX = (double) surface.getWidth() / surface.getHeight();
    double minX = -maxX;
    double minY = -1.0;
    double maxY = 1.0;
    double minZ = 0.0;
    double maxZ = 1.0;
    return new AABox( minX - tol, maxX + tol, minY - tol, maxY + tol, minZ - tol, maxZ + tol );
  }

  //------------------------------------------------------------------------

  /**
   * Begin live display of object transformation.  The given objects to be changed
   * will get a temporary projected copy for display while the normal display will
   * be removed from the scene.
   *
   * @param objsToTransform   map of original objects to transform to their
   *                          temporary display counterparts
   * @param type              the type of objects being transformed
   * @param cloneMode         true if in clone mode, false if not
   * @param transformOnly     true if the transformation should be applied as a transform to the
   *                          original display rather than projecting, false if not
   * @param liveTransform     the live transform to apply when <code>transformOnly</code> is <code>true</code>
   * @param liveInvTransform  the inverse of the live transform to apply when <code>transformOnly</code> is <code>true</code>
   */
  public <T extends IGeomSrc> void beginManipulationDisplay(
    Map<T, T> objsToTransform,
    Class<T>  type,
    boolean   cloneMode,
    boolean   transformOnly,
    Matrix4d  liveTransform,
    Matrix4d  liveInvTransform
    )
  {
    // Keys are the original objects and values their temporary counterparts. When not cloning, the
    // originals are taken out of the main scene so only the preview shows; in clone mode they stay
    // visible beside it.
    if (!cloneMode) {
      // Move the original objects to the side so that we can play with them without seeing them.
      d_origDisplayMan.removeFromScene( objsToTransform.keySet() );
    }

    // In transform-only mode the original displays themselves are put in the preview scene and
    // moved by the scene transform; otherwise displays are built for the temporary copies.
    if (transformOnly) {
      d_tempDisplayMan.getScene().addObjects(
        d_origDisplayMan.getDisplays( objsToTransform.keySet() )
        );
    }
    else {
      // Now add our "temporary" display objects to the display manager.
      d_tempDisplayMan.add( objsToTransform.values() );
    }

    // An initial update so the preview appears at once.
    updateManipulationDisplay( objsToTransform, type, cloneMode, transformOnly, liveTransform, liveInvTransform );
  }

  //------------------------------------------------------------------------

  /**
   * This should be called while manipulating objects; it updates the display
   * and manipulators to reflect new positions of transformed objects.
   *
   * @param objsToTransform   map of original objects to transform to their
   *                          temporary display counterparts
   * @param type              the type of objects being transformed
   * @param cloneMode         true if in clone mode, false if not
   * @param transformOnly     true if the transformation should be applied as a transform to the
   *                          original display rather than projecting, false if not
   * @param liveTransform     the live transform to apply when <code>transformOnly</code> is <code>true</code>
   * @param liveInvTransform  the inverse of the live transform to apply when <code>transformOnly</code> is <code>true</code>
   */
  public <T> void updateManipulationDisplay(
    Map<T, T> objsToTransform,
    Class<T>  type,
    boolean   cloneMode,
    boolean   transformOnly,
    Matrix4d  liveTransform,
    Matrix4d  liveInvTransform
    )
  {
    // Update the transformed objects.
    if (transformOnly) {
      // One transform moves every object in the preview scene; no display is rebuilt.
      d_tempDisplayMan.getScene().setTransform( liveTransform, liveInvTransform );
    }
    else {
      // Displays are rebuilt from the current state of the temporary copies.
      d_tempDisplayMan.updateDisplays( objsToTransform.values() );
    }

    // Now update manipulators for transformed objects.
    updateManipulators();

    // Finally, do a quick repaint.
    quickRepaint();
  }

  //------------------------------------------------------------------------

  /**
   * Call this to terminate live display of a transformation.  The transformed objects will
   * disappear, and the original untransformed objects will get drawn.
   *
   * @param objsToTransform   map of original objects to transform to their
   *                          temporary display counterparts
   * @param type              the type of objects being transformed
   * @param changesCommitted  true if the changes were committed, false if aborted instead
   * @param cloneMode         true if in clone mode, false otherwise
   * @param transformOnly     true if the transformation was applied as a transform to the
   *                          original display, false if not
   */
  public <T> void endManipulationDisplay(
    Map<T, T> objsToTransform,
    Class<T>  type,
    boolean   changesCommitted,
    boolean   cloneMode,
    boolean   transformOnly
    )
  {
    // Remove move/copy display objects
    if (transformOnly) {
      // This must be called with the same cloneMode and transformOnly used to begin, so it removes
      // exactly what was added.
      d_tempDisplayMan.getScene().removeObjects( d_origDisplayMan.getDisplays( objsToTransform.keySet() ) );
    }
    else {
      d_tempDisplayMan.remove( objsToTransform.values() );
    }

    // Outside clone mode the originals were removed at the start and are put back here.
    if (!cloneMode) {
      // Place the original objects back into the "real" scene.
      d_origDisplayMan.addToScene( objsToTransform.keySet() );
    }

    // If an abort is taking place, then we need to restore the original objects display.
    d_tempDisplayMan.getScene().setTransform( null, null );
    // The preview transform has been reset just above, whether committed or not, so the next
    // manipulation starts untransformed. On abort in transform-only mode the original displays
    // were only moved, so refreshing the manipulators is enough; otherwise the original objects'
    // displays are rebuilt.
    if (!changesCommitted) {
      if (transformOnly) {
        updateManipulators();
      }
      else {
        d_origDisplayMan.updateDisplays(objsToTransform.keySet());
      }
    }

    // Finally, do a quick repaint.
    quickRepaint();
  }

}
