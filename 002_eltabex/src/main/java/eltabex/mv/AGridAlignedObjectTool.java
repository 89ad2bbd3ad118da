/*
 * A cursor tool that stamps grid-aligned blocks: a preview block follows the mouse, each left
 * press and every drag step add a clone of it at its current box, and the left release submits all
 * the clones as one selecting add task. activate must run before any mouse or property event,
 * because updateBlock and the property observer work on d_block, which is built there and set back
 * to null in deactivate. The preview box comes from the snapper when it gives one, and otherwise
 * from a cube of the current thickness around the cursor point. In both cases the depth along the
 * axis closest to the view is then replaced by the min and max view values.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.tasks.SelectTask;
import eltabex.geom.Geometry;
import eltabex.mv.displays.GeomDisplayMgr;
import eltabex.mv.snappers.Snapper;
import eltabex.util.Rectifier;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.Application;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.util.Task;

/**
 * Base class for grid-aligned tools
 *
 */
public abstract class AGridAlignedObjectTool<T extends IGeomSrc> extends AObjectCursorTool {

	private final EltaBex d_pySim = (EltaBex) Application.getApp();
	private final PyroMod d_pyMod = d_pySim.getMediator();
	
	/**
	 * The preview object. It is shown and hidden by mouseEntered and mouseExited, and its geometry
	 * is rewritten on every move.
	 */
	private T d_block;
	/**
	 * Min corners of the boxes already stamped during the current press. Point3d compares by
	 * value, so dragging within one grid cell adds only a single copy.
	 */
	private final Set<Point3d> d_coordsUsed = new HashSet<Point3d>();
	/**
	 * Clones waiting to be submitted on release. Each one is also displayed until then.
	 */
	private final List<T> d_blocksToAdd = new ArrayList<T>();
	
	/**
	 * Stops showBlock and hideBlock from adding or removing the preview display twice.
	 */
	private boolean d_blockVis = false;

	public AGridAlignedObjectTool(
			Component attachedComponent,
			ColorMgr colorManager,
			guiStatusMessage statusMessage,
			GeomDisplayMgr drawManager,
			ModelView mv
	) {
		super(attachedComponent, colorManager, statusMessage, drawManager, mv);
		
		// Ensure the object is updated with the latest properties whenever
		// they change.
		getProps().addObserver(new Observer() {
			public void update(Observable o, Object arg) {
				// The observer is registered on the props object returned at construction, and
				// d_block is null while the tool is inactive, so changes made then are skipped.
				if (d_block != null) {
					updateAlignedObject(d_block, getProps());
					updateBlock();
					getMV().fitClippingToLayout();
				}
			}
		});
	}
	
	protected abstract Task getAddTask(Collection<T> objs);
	protected abstract T createAlignedObject(Point3d minPt, Point3d maxPt,
		FDSObjectProps props);
	
	protected abstract void updateAlignedObject(T obj, FDSObjectProps props);

	public boolean shouldSnap() {
		return false;
	}

	public void mouseEntered(MouseEvent e) {
		super.mouseEntered(e, false);
		
		// showBlock comes before the property refresh so the display the update goes to is already
		// registered.
		showBlock();
		
		updateAlignedObject(d_block, getProps());
		updateBlock();
		
		getMV().fitClippingToLayout();
		
		repaintSurface();
	}

	public void mouseExited(MouseEvent e) {
		super.mouseExited(e, false);
		
		hideBlock();
		repaintSurface();
	}
	
	private void showBlock() {
		if (! d_blockVis) {
			getDrawManager().addDisplays(Arrays.asList(d_block));
			d_blockVis = true;
		}
	}

	private void hideBlock() {
		if (d_blockVis) {
			getDrawManager().removeDisplays(Arrays.asList(d_block));
			d_blockVis = false;
		}
	}
	
	public void activate() {
		// Create the initial 'd_block'.
		d_block = createAlignedObject(
			new Point3d(0.0, 0.0, 0.0),
			new Point3d(0.0, 0.0, 0.0),
			getProps()
		);
		
		super.activate();
	}

	public void deactivate() {
		super.deactivate();
		
		d_block = null;
	}

	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e, false);
		
		updateBlock();
		repaintSurface();
	}

	/**
	 * Updates the location of 'd_block'.
	 */
	private void updateBlock() {
		// Clamp the block to the desired region of interest.
		Point3d min = new Point3d(), max = new Point3d();
		// min and max are filled in place. The order is: snapper or thickness cube, then depth
		// substitution, then rectify.
		getBlockCoordsGeom(min, max);
		
		d_block.setGeom(new AABoxGeom(min, max, 0));
		
		getDrawManager().updateDisplays(Arrays.asList(d_block));
	}
	
	/**
	 * Gets the AABox geom to use at the current mouse location.
	 * @param min
	 * @param max
	 */
	private void getBlockCoordsGeom(Point3d min, Point3d max) {
		final Unit u = Geometry.LU;
		FDSObjectProps props = getProps();
		AABox b;
		
		Snapper snapper = getSnapper();
		Camera c = getView().getCamera();
		Vector3d viewNorm = c.getViewVector();
		viewNorm.normalize();
		
		boolean useThickness = true;
		
		// When the snapper returns a box, the thickness setting is ignored, which matches the
		// "snapping off" wording in getThicknessDescription.
		if (snapper != null) {
			b = snapper.getSnapBox(getP1(), viewNorm, 1e-6);
			if (b != null) {
				min.set(b.getMin());
				max.set(b.getMax());
				useThickness = false;
			}
		}
		
		if (useThickness) {
			// Example: a thickness of 0.2 and P1 at (1,2,3) give min (0.9,1.9,2.9) and max
			// (1.1,2.1,3.1) before the depth is applied.
			double halfThickness = props.getThickness().getValue(u) * 0.5;
		
			min.set(getP1().x - halfThickness,
					getP1().y - halfThickness,
					getP1().z - halfThickness);
	
			max.set(getP1().x + halfThickness,
					getP1().y + halfThickness,
					getP1().z + halfThickness);
		}
		
		double depthMin = props.getMinView().getValue(u);
		double depthMax = props.getMaxView().getValue(u);
		
		// The closest axis is taken from the raw view vector, while the snapper gets a normalized
		// copy of it.
		int closestAxis = Util.getClosestAxis(c.getViewVector());
		
		convertPointFromDepth(min, depthMin, closestAxis);		
		convertPointFromDepth(max, depthMax, closestAxis);
				
		Rectifier.rectify(min, max);
	}
	
	/**
	 * Adds a copy of the current block to the blocks to be added and draws it.
	 */
	private void addBlock() {
		getProps();
		d_pySim.getUnitSystem();
		// The min corner of the preview's bounding box is used as the key for the duplicate check.
		AABox b = d_block.getGeom().getBoundingBox(new AABox());
		Point3d pmin = b.getMin();
		
		if (d_coordsUsed.contains(pmin)) return;
		
		d_coordsUsed.add(pmin);
		
		// A clone is queued so that later moves of d_block leave the stamped copy unchanged.
		T newBlock = (T) d_block.clone();
		d_blocksToAdd.add(newBlock);
		getDrawManager().addDisplays(Arrays.asList(newBlock));
	}
	
	public void mousePressed(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) return;
		
		super.mousePressed(e);
		// The press stamps a block right away, so a click without a drag still adds one.
		setConsumeEvents(true);
		
		addBlock();
		repaintSurface();
	}


	protected abstract String getTaskDesc();

	public void mouseReleased(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) return;
		
		super.mouseReleased(e, false);
		
		// This also stamps the release position, and the duplicate check drops it if it matches
		// the last drag step.
		addBlock();
		
		SelectTask tsk = new SelectTask(d_pyMod, d_blocksToAdd);
		tsk.addTask(getAddTask(d_blocksToAdd));
		
		d_pyMod.getTaskManager().exec(tsk, getTaskDesc());
		
		// The temporary displays for the clones are removed and both collections are emptied, so
		// the next press starts fresh.
		getDrawManager().removeDisplays(d_blocksToAdd);
		d_blocksToAdd.clear();
		d_coordsUsed.clear();
		repaintSurface();
		
		setConsumeEvents(false);
	}


	/**
	 * Drags with other buttons go to the default handler without updating the preview.
	 */
	public void mouseDragged(MouseEvent e) {
		if (getPressedButton() != MouseEvent.BUTTON1) {
			super.mouseDragged(e);
			return;
		}
		
		super.mouseDragged(e, false);
		
		updateBlock();
		addBlock();
		
		repaintSurface();
	}


	protected String getStatusMessage() {
		Point3d min = new Point3d();
		Point3d max = new Point3d();
		getBlockCoordsGeom(min, max);
		// Shows the min corner followed by the box size, formatted as [dx x dy x dz].
		return pointToString(min) + " Dim=" + pointToString(getDim(min, max), "[", "x", "]"); 
	}
	
	protected FDSObjectProps getProps() {
		return getMV().getNewAlignedObstructionProps();
	}
	
	protected String getThicknessDescription() {
		return Intl.__("Size (snapping off)");
	}
}
