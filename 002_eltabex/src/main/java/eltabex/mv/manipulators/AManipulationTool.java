package eltabex.mv.manipulators;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.mv.CursorTool;

import melvotra.geometry.Util;
import melvotra.gui.Application;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.util.IdentityHashSet;
import melvotra.util.Task;

/**
 * Handles the basics of transforming objects within the manipulation tools.
 * Specific things like group transformations and cloning vs transforming, etc.,
 * are handled in the subclasses.
 * 
 * This handles handle clicking, handle dragging, handle snapping, etc., so that
 * the transforms can be handled in subclasses.
 */
public abstract class AManipulationTool extends CursorTool implements IManipulationTool {
	
	/**
	 * The manager of the manipulators shown in the view.
	 */
	private final ManipulatorManager d_manipMan;
	
	public AManipulationTool(Component attachedComponent, QuickSaveRestoreLayer qsr, ColorMgr colorManager, guiStatusMessage statusMessage, ManipulatorManager manipMan) {
		super(attachedComponent, qsr, colorManager, statusMessage);
		
		d_manipMan = manipMan;
	}
	
	public ManipulatorManager getManipMan() {
		return d_manipMan;
	}
	
	/**
	 * Must not be called mid-drag. Handles and grip are cleared, so manipulationCanStart stays
	 * false until manipulateWith picks a new grip and handles.
	 */
	public <T extends IGeomSrc> void setCurrentManipulator(IManipulator<T> manip) {
		assert !isManipulating();
		d_manipulator = manip;
		d_editHandles = new IdentityHashSet();
		d_editGrip = null;
	}
	
	protected abstract String getTaskDesc();
	
	/**
	 * Whether duplication mode applies to this manipulator object or not.
	 */
	protected boolean cloneMode() {
		return false;
	}
	
	/**
	 * Whether transforms_only mode applies to this manipulator object or not.
	 */
	protected boolean transformsOnly() {
		return false;
	}
	
	/**
	 * Returns the transform being applied to selected objects for this tool.
	 */
	protected Matrix4d getTransform() {
		return null;
	}
	
	/**
	 * Returns the inverse transform being applied to selected objects for this tool.
	 */
	protected Matrix4d getInvTransform() {
		return null;
	}
	
	/**
	 * Whether grip movement should be snapped on this handle grip or not.
	 */
	protected boolean shouldSnapGrip(IHandleGrip grip) {
		return false;
	}
	
	/**
	 * Whether handle location should be snapped on this handle grip or not.
	 */
	protected boolean shouldSnapHandle(IHandle handle) {
		return true;
	}
	
	/**
	 * Whether the cursor movement should be snapped locked to the handle grip.
	 */
	protected boolean shouldLockCursorToGrip(IHandleGrip grip) {
		return true;
	}
	
	/**
	 * The current manipulation state.
	 */
	private boolean d_editingObject = false;
	private IManipulator d_manipulator = null;
	private Set<? extends IHandle> d_editHandles = new IdentityHashSet();
	private IHandleGrip d_editGrip = null;
	private boolean d_snapPoint = false;
	private boolean d_editingCancelled = false;
	private boolean d_editingStarted = false;
	
	
	/**
	 * Returns the currently active manipulator.
	 */
	protected IManipulator getCurrentManipulator() {
		return d_manipulator;
	}
	
	/**
	 * Returns the currently selected handles.
	 */
	protected Set<? extends IHandle> getCurrentHandles() {
		return d_editHandles;
	}
	
	/**
	 * The grip being manipulated.
	 */
	protected IHandleGrip getCurrentGrip() {
		return d_editGrip;
	}
	
	/**
	 * Returns true when the user is currently manipulating an object.
	 */
	protected boolean isManipulating() {
		return d_editingObject;
	}
	
	/**
	 * Returns true when the editing that was going to commit changes is stopped.
	 */
	protected boolean wasEditingCancelled() {
		return d_editingCancelled;
	}
	
	/**
	 * If editing was started.
	 */
	protected boolean wasEditingStarted() {
		return d_editingStarted;
	}
	
	/**
	 * Whether snapping is currently forced on.
	 */
	public boolean shouldSnap() {
		return d_snapPoint;
	}
	
	/**
	 * Returns true since this tool will have a dynamically changing view.
	 * This should just call renderSimpleView() instead of renderView().
	 */
	protected boolean useQuickRepaint() {
		return true;
	}
	
	/**
	 * Update the manipulators when this tool is activated on the view.
	 */
	public void activate() {
		super.activate();
		d_manipMan.regenManipulators();
	}
	
	/**
	 * Update the manipulators when this tool is deactivated on the view.
	 */
	public void deactivate() {
		super.deactivate();
		d_manipMan.regenManipulators();
	}
	
	/**
	 * When the mouse leaves the view, the manipulator is no longer active.
	 */
	public void mouseExited(MouseEvent e, boolean repaint) {
		// The base call is told not to repaint because each branch below repaints on its own.
		super.mouseExited(e, false);
		// During a drag the grip stays active even after the cursor leaves the view, so the drag
		// can continue.
		if (!d_editingObject && d_manipulator != null) {
			stopGripDisplay();
		} else {
			repaintSurface();
		}
	}
	
	/**
	 * The grip is deactivated and handles reset to display mode 0 before the manipulators are
	 * updated. The manipulator reference is cleared last, after the repaint.
	 */
	protected void stopGripDisplay() {
		if (d_editGrip != null) {
			d_editGrip.setActive(false);
			d_editGrip = null;
		}
		for (IHandle h : d_editHandles) {
			h.setDisplayMode(0);
		}
		d_editHandles.clear();
		d_manipMan.updateManipulators();
		repaintSurface();
		d_manipulator = null;
	}
	
	/**
	 * When a key is released.
	 */
	public void keyReleased(KeyEvent e) {
		super.keyReleased(e);
		performKeyReleased(e);
	}
	
	protected void performKeyReleased(KeyEvent e) {
		
	}
	
	/**
	 * When a key is pressed.
	 */
	public void keyPressed(KeyEvent e) {
		super.keyPressed(e);
		performKeyPressed(e);
	}
	
	protected void performKeyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			stopManipulating(false);
		}
	}
	
	protected boolean testMouseCloseToHandles() {
		// Two tolerances are used: handles whose grips are within GRIP_VIEW_TOL are shown, but
		// only a grip within the tighter GRIP_EDIT_TOL becomes the editable grip.
		Set<IHandle> handlesWithinTol = new IdentityHashSet();
		d_manipMan.getHandlesWithGripsWithinTolerance(getCurrentSnappedPos(), GRIP_VIEW_TOL, handlesWithinTol);
		IHandleGrip closestGrip = d_manipMan.getClosestHandleGrip(handlesWithinTol, getCurrentSnappedPos(), GRIP_EDIT_TOL);
		return manipulateWith(handlesWithinTol, closestGrip);
	}
	
	protected void manipulateWith(IHandle handle, IHandleGrip grip) {
		Set<IHandle> handles = new IdentityHashSet(1);
		handles.add(handle);
		manipulateWith(handles, grip);
	}
	
	/**
	 * Handles dropped from the previous set go to display mode 0 and the new set to mode 1. The
	 * given set itself becomes the current handle set. Returns true only when something was
	 * redrawn. With no old or new handles and an unchanged grip it returns false, and the caller
	 * repaints.
	 */
	protected boolean manipulateWith(Set<? extends IHandle> handles, IHandleGrip grip) {
		Set<IManipulator> changedManipulators = new IdentityHashSet();
		
		Set<IHandle> handlesToHide = new IdentityHashSet();
		handlesToHide.addAll(d_editHandles);
		handlesToHide.removeAll(handles);
		for (IHandle handle : handlesToHide) {
			handle.setDisplayMode(0);
			changedManipulators.add(handle.getAttachedManipulator());
		}
		handlesToHide = null;
		
		for (IHandle handle : handles) {
			handle.setDisplayMode(1);
			changedManipulators.add(handle.getAttachedManipulator());
		}
		d_editHandles = handles;
		
		// Identity comparison. The current manipulator is re-derived only when the grip changes; a
		// null grip leaves no current manipulator.
		if (grip != d_editGrip) {
			if (d_editGrip != null) {
				d_editGrip.setActive(false);
				changedManipulators.add(d_editGrip.getAttachedHandle().getAttachedManipulator());
			}
			if (grip != null) {
				grip.setActive(true);
				changedManipulators.add(grip.getAttachedHandle().getAttachedManipulator());
			}
			d_editGrip = grip;
			if (d_editGrip != null) {
				d_manipulator = d_editGrip.getAttachedHandle().getAttachedManipulator();
			} else {
				d_manipulator = null;
			}
		}
		
		if (changedManipulators.size() > 0) {
			d_manipMan.updateManipulators();
			repaintSurface();
			return true;
		}
		return false;
	}
	
	public void mouseMoved(MouseEvent e) {
		// No repaint here, because testMouseCloseToHandles repaints whenever it changed the
		// display.
		super.mouseMoved(e, false);
		if (!testMouseCloseToHandles()) {
			repaintSurface();
		}
	}
	
	/**
	 * When a mouse button is pressed over the tool view.
	 */
	public void mousePressed(MouseEvent e) {
		if (!d_editingObject) {
			super.mousePressed(e);
		}
		performMousePressed(e);
	}
	
	protected boolean manipulationCanStart() {
		if (d_manipulator != null && d_editGrip != null &&
			d_editHandles != null && !d_editHandles.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * A left press only arms editing. The manipulation itself begins on the first drag, so a click
	 * without a drag ends in editingCommitted on release.
	 */
	protected void performMousePressed(MouseEvent e) {
		if (d_editGrip != null) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				if (manipulationCanStart()) {
					d_editingStarted = true;
				}
			}
		}
	}
	
	/**
	 * Events stay consumed until stopManipulating. When the manipulator creates no temp objects,
	 * only the handles are redrawn.
	 */
	protected void startManipulating(InputEvent e) {
		d_editingStarted = true;
		d_editingObject = true;
		
		setConsumeEvents(true);
		
		Map<IGeomSrc, IGeomSrc> tempObjs = d_manipulator.startManipulating(d_editGrip);
		if (tempObjs != null) {
			// temp objects were created, so show them in place of the originals
			d_manipMan.beginManipulationDisplay(
					d_manipulator.getOriginalToTempMap(),
					d_manipulator.getObjectType(),
					cloneMode(),
					transformsOnly(),
					getTransform(),
					getInvTransform()
				);
		} else {
			d_manipMan.updateManipulators();
			repaintSurface();
		}
	}
	
	/**
	 * When the mouse is dragged and the mouse triggers the object editing to be
	 * engaged, engaged is set to true and some initial editing is done.
	 */
	public void mouseDragged(MouseEvent e) {
		super.mouseDragged(e, false);
		performMouseDragged(e);
	}
	
	protected void performMouseDragged(MouseEvent e) {
		// A drag without an armed left press on a grip only repaints.
		if (!d_editingStarted) {
			// no editing currently happening and started
			repaintSurface();
			return;
		}
		
		if (!d_editingObject) {
			startManipulating(e);
		}
		
		// A copy, so snapping never alters the cursor point itself.
		Point3d newGripPos = new Point3d(getP1().x, getP1().y, getP1().z);
		if (shouldSnapGrip(d_editGrip)) {
			// When snapping is not possible, forceSnapPoint gives null and the raw position is
			// kept.
			Point3d snappedGripPos = forceSnapPoint(newGripPos);
			if (snappedGripPos != null) {
				newGripPos = snappedGripPos;
			}
		}
		
		// get a copy of the old grip location
		Point3d oldGripPos = new Point3d(d_editGrip.getLocation());
		
		// constrain the new grip location to a point along the viewing vector for the old grip location
		Point3d viewConstrainedGripPos = getView().constrainPointToView(d_editGrip.getLocation(), newGripPos);
		Vector3d viewingDir = getView().getCamera().getViewVector(viewConstrainedGripPos);
		boolean modified = d_editGrip.modifyGripLocation(viewingDir, viewConstrainedGripPos);
		
		if (modified) {
			// move the handle instead of the grip to actually modify the object
			Point3d handlePos = new Point3d(d_editGrip.getAttachedHandle().getLocation());
			if (shouldSnapHandle(d_editGrip.getAttachedHandle())) {
				Point3d snappedHandlePos = forceSnapPoint(handlePos);
				if (snappedHandlePos != null) {
					handlePos = snappedHandlePos;
				}
			}
			
			Point3d viewConstrainedSnappedHandlePos = getView().constrainPointToView(d_editGrip.getAttachedHandle().getLocation(), handlePos);
			viewingDir = getView().getCamera().getViewVector(viewConstrainedSnappedHandlePos);
			
			d_editGrip.modifyHandleLocation(viewingDir, viewConstrainedSnappedHandlePos);
		}
		
		Point3d cursorPos3d;
		// When locked, the screen cursor is placed where the grip ended up after constraints, not
		// where the mouse is.
		if (shouldLockCursorToGrip(d_editGrip)) {
			cursorPos3d = d_editGrip.getLocation();
		} else {
			cursorPos3d = newGripPos;
		}
		Point3d cursorPos2D = getView().worldToScreen(new Point3d(cursorPos3d.x, cursorPos3d.y, cursorPos3d.z));
		this.setCursorPos(cursorPos2D.x, cursorPos2D.y);
		
		if (modified) {
			// display the changes on all grips
			if (d_editGrip.modifiesObjects()) {
				// only update the display if grip modifies objects
				d_manipMan.updateManipulationDisplay(
						d_manipulator.getOriginalToTempMap(),
						d_manipulator.getObjectType(),
						cloneMode(),
						transformsOnly(),
						getTransform(),
						getInvTransform()
					);
				repaintSurface();
			} else {
				d_manipMan.updateManipulators();
				repaintSurface();
			}
		} else {
			repaintSurface();
		}
	}
	
	/**
	 * When the mouse button is released, editing is complete.
	 */
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e, false);
		performMouseReleased(e);
	}
	
	/**
	 * A non-left release during a drag is ignored and leaves all flags as they are. Only a left
	 * release ends it.
	 */
	protected void performMouseReleased(MouseEvent e) {
		if (d_editingObject) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				return;
			}
			
			stopManipulating(true);
		} else if (!d_editingCancelled) {
			// Reached after a click with no drag, or when nothing was being edited.
			editingCommitted(e);
		}
		
		// Reset after every handled release so the next press starts unarmed.
		d_editingStarted = false;
		d_editingCancelled = false;
		repaintSurface();
	}
	
	/**
	 * Outside a drag this only disarms the press and stops consuming events; Escape on an armed
	 * press does this. prepareForManipulationFinish must run before the display is ended and the
	 * finishing task is built.
	 */
	protected void stopManipulating(boolean commitChanges) {
		d_editingStarted = false;
		if (d_editingObject) {
			d_editingCancelled = !commitChanges;
			
			d_manipulator.prepareForManipulationFinish(commitChanges);
			if (d_editGrip.modifiesObjects()) {
				// only update the display if grip modifies objects
				d_manipMan.endManipulationDisplay(
						d_manipulator.getOriginalToTempMap(),
						d_manipulator.getObjectType(),
						commitChanges,
						cloneMode(),
						transformsOnly()
					);
			}
	
			// commit the changes to the object so it can be saved
			PyroMod mod = ((EltaBex)Application.getApp()).getMediator();
			Task t = d_manipulator.taskFinishManipulating(commitChanges);
			// A null task means nothing changed. It is reported through wasEditingCancelled like a
			// cancel.
			if (t == null) {
				// no changes actually happened
				d_editingCancelled = true;
			} else {
				// run the task to commit the changes
				mod.getTaskManager().exec(t, getTaskDesc());
			}
			
			// Cleared before the hover test so that snapPoint again includes grip snapping when
			// the handles under the cursor are picked.
			d_editingObject = false;
			testMouseCloseToHandles();
		}
		setConsumeEvents(false);
	}
	
	/**
	 * Called when the mouse is released without an active manipulation.
	 */
	protected void editingCommitted(MouseEvent e) {
		
	}
	
	// snaps the point even when snapping is not currently enabled
	protected Point3d forceSnapPoint(Point3d point) {
		// shouldSnap reports true only for the duration of this call, and the previous value is
		// restored afterwards.
		boolean snap = d_snapPoint;
		d_snapPoint = true;
		Point3d snappedPoint = snapPoint(point);
		d_snapPoint = snap;
		return snappedPoint;
	}
	
	/**
	 * Returns the closest of the grid snap point and the grip snap point,
	 * or null when snapping is not possible.
	 */
	protected Point3d snapPoint(Point3d point) {
		if (!canSnap()) {
			return null;
		}
		// While dragging, only the base snap applies, so a dragged grip is never snapped to grip
		// positions.
		if (isManipulating()) {
			// no grip snapping in the middle of manipulating
			return super.snapPoint(point);
		}
		
		Point3d superGridPoint = super.snapPoint(point);
		Point3d snappedGripPoint = d_manipMan.getGripSnapper().getSnapPoint(point, getView().getCamera().getViewVector(), GRIP_EDIT_TOL);
		// Either candidate may be null. The closer one within GRIP_EDIT_TOL wins.
		Point3d closest = Util.getClosestPoint(getView(), point, GRIP_EDIT_TOL, superGridPoint, snappedGripPoint);
		
		return closest;
	}
	
	/**
	 * The view tolerance is larger than the edit tolerance, so handles appear before any grip can
	 * be grabbed.
	 */
	private static final double GRIP_VIEW_TOL = 18;
	private static final double GRIP_EDIT_TOL = 10;
}
