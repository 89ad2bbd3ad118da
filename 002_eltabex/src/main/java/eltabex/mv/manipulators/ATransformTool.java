package eltabex.mv.manipulators;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import eltabex.domain.IGeomSrc;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.util.CollectionMetrics;
import melvotra.util.FilteredCollection;
import melvotra.util.Memento;

public abstract class ATransformTool extends AManipulationTool {
	
	/**
	 * Guards the geometry manipulator against concurrent changes of its objects.
	 */
	private final Semaphore d_manipSema;
	private final ATransformManipulator d_geomManip;
	private boolean d_copyMode = false;
	
	public ATransformTool(Component attachedComponent, QuickSaveRestoreLayer qsr, ColorMgr colorManager, guiStatusMessage statusMessage, ManipulatorManager manipMan) {
		super(attachedComponent, qsr, colorManager, statusMessage, manipMan);
		
		// One permit. Whoever holds it keeps createManipulator from replacing the manipulator's
		// objects.
		d_manipSema = new Semaphore(1);
		d_geomManip = createManipulator();
	}
	
	/**
	 * The manipulator to be used to edit the objects.
	 */
	protected abstract ATransformManipulator createManipulator();
	
	/**
	 * The transform manipulator used to manipulate the objects in this tool.
	 */
	protected ATransformManipulator getManipulator() {
		return d_geomManip;
	}
	
	/**
	 * Returns the transform being applied to selected objects for this tool.
	 */
	public Matrix4d getTransform() {
		return d_geomManip.getTransform();
	}
	
	/**
	 * Returns the inverse transform being applied to selected objects for this tool.
	 */
	public Matrix4d getInvTransform() {
		return d_geomManip.getInvTransform();
	}
	
	/**
	 * Always snaps while not manipulating.
	 */
	public boolean shouldSnap() {
		// Snapping is always on for hovering and pressing. Only during a drag does it depend on
		// the forced-snap flag.
		if (!isManipulating()) {
			return true;
		}
		return super.shouldSnap();
	}
	
	/**
	 * Responsible for creating an IManipulator for an object of the given type.
	 * If null is returned, then there is no IManipulator handling the specific
	 * type of object given.
	 */
	public <T extends IGeomSrc> IManipulator<T> createManipulator(Collection<? extends T> objects, Class<T> type) {
		CollectionMetrics<T> metrics = new CollectionMetrics((Collection)objects);
		// The shared manipulator is used only when every object is an IGeomSrc. Anything else
		// yields null.
		if (metrics.isExclusive(IGeomSrc.class)) {
			// the geometry manipulator only handles IGeomSrc types
			if (!d_manipSema.tryAcquire()) {
				// the manipulator is busy, so hand it back without changing its objects
				return (IManipulator<T>)(IManipulator)d_geomManip;
			}
			
			// make a collection that filters out anything not an IGeomSrc so the
			// manipulator only sees objects with geometry and ignores the rest
			
			d_geomManip.setObjects(new FilteredCollection((Collection)objects, IGeomSrc.class));
			
			// The emptiness test comes after setObjects, so the objects are replaced even when
			// null is returned.
			d_manipSema.release();
			
			if (objects.isEmpty()) {
				// don't return an empty manipulator
				return null;
			}
			
			return (IManipulator<T>)(IManipulator)d_geomManip;
		}
		return null;
	}
	
	protected boolean transformsOnly() {
		// matrix transformations are sufficient for handling the geometry types described here
		return true;
	}
	
	/**
	 * A left click away from any grip moves the default handle to the press point, constrained to
	 * the view at its current location, and grabs it. The base call then arms editing.
	 */
	protected void performMousePressed(MouseEvent e) {
		// with no grip under the cursor, move the default handle to the click and grab it
		if (e.getButton() == MouseEvent.BUTTON1) {
			if (getCurrentGrip() == null && d_geomManip != null) {
				Point3d currentLoc = getView().constrainPointToView(d_geomManip.getLocation(), getP0());
				d_geomManip.setLocation(currentLoc);
				manipulateWith(d_geomManip.getDefaultHandle(), d_geomManip.getDefaultGrip());
			}
		}
		
		super.performMousePressed(e);
	}
	
	/**
	 * Copy mode is fixed from Ctrl before the first drag step.
	 */
	protected void startManipulating(InputEvent e) {
		// pick up the copy modifier before the manipulation starts
		checkCopyMode(e);
		
		super.startManipulating(e);
	}
	
	/**
	 * In case clone mode needs to be adjusted dynamically.
	 */
	protected void performKeyPressed(KeyEvent e) {
		super.performKeyPressed(e);
		checkCopyMode(e);
	}
	
	protected void performKeyReleased(KeyEvent e) {
		super.performKeyReleased(e);
		checkCopyMode(e);
	}
	
	private void checkCopyMode(InputEvent e) {
		boolean oldCopyMode = d_copyMode;
		boolean newCopyMode;
		// Holding Ctrl means copy mode. This is re-checked on every key press and release.
		if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK) {
			newCopyMode = true;
		} else {
			newCopyMode = false;
		}
		if (newCopyMode != oldCopyMode) {
			updateAfterCopyModeChange(e, newCopyMode);
		}
	}
	
	/**
	 * Change to and from copy mode as the key dictates.
	 */
	private void updateAfterCopyModeChange(InputEvent e, boolean newCopyMode) {
		// Switching mid-drag cancels and restarts the manipulation. The permit is held meanwhile
		// so createManipulator returns the manipulator untouched.
		if (isManipulating()) {
			// re-edit the same object
			// hold the semaphore so createManipulator leaves the manipulator alone meanwhile
			boolean acquired = d_manipSema.tryAcquire();
			assert acquired;
			
			// cancel the current manipulation, then restart it in the new mode
			Set<? extends IHandle> handles = getCurrentHandles();
			IHandleGrip grip = getCurrentGrip();
			// The handle state is saved before the cancel, which can reset its changes, and
			// restored after so the drag continues from the same transform.
			Memento currentManipState = d_geomManip.memento();
			super.stopManipulating(false);
			d_copyMode = newCopyMode;
			d_geomManip.setCopyMode(d_copyMode);
			d_geomManip.restore(currentManipState);
			
			// resume manipulating with the same handles and grip
			manipulateWith(handles, grip);
			// The base start is called directly so the copy mode is not re-checked.
			super.startManipulating(e);
			
			if (acquired) {
				d_manipSema.release();
			}
		} else {
			// Outside a drag only the flags change, and they take effect at the next start.
			d_copyMode = newCopyMode;
			
			d_geomManip.setCopyMode(d_copyMode);
		}
	}
	
	protected boolean cloneMode() {
		return d_copyMode;
	}
}
