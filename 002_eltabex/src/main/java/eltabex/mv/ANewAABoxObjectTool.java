/*
 * A rubber-band tool that creates one box-shaped object per left drag. A single preview block,
 * made in the constructor, is shown on press. Each drag step resizes it to the box spanned by the
 * press point and the current point, with its depth taken from the min and max view settings. On
 * release the preview is hidden; if the drag passed the tolerance, a clone is submitted as a
 * selecting add task and the preview collapses to a zero box at the origin.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.tasks.SelectTask;
import eltabex.geom.Geometry;
import eltabex.mv.displays.IDisplayManager;
import eltabex.util.Rectifier;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Util;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.Application;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.util.Task;

/**
 * Base class for aabox-based object creation tasks.
 *
 */
public abstract class ANewAABoxObjectTool<T extends IGeomSrc>
extends AObjectCursorTool<T> {

	/**
	 * Reused for every drag. It is never null, because it is built in the constructor.
	 */
	private final T d_block;
	
	public ANewAABoxObjectTool(
			Component attachedComponent,
			ColorMgr colorManager,
			guiStatusMessage statusMessage,
			IDisplayManager<? super T> drawManager,
			ModelView mv
	) {
		super(attachedComponent, colorManager, statusMessage, drawManager, mv);
		
		// Create an initial 'd_block'.
		d_block = createAlignedBlock(
				new AABoxGeom(
						GeomConstants.PNT3D_ORIGIN,
						GeomConstants.PNT3D_ORIGIN,
						0
				),
				getProps()
		);
	}
	
	protected abstract Task getAddTask(T obj);
	protected abstract T createAlignedBlock(AABoxGeom geom, FDSObjectProps props);
	protected abstract void updateAlignedBlock(T block, FDSObjectProps props);

	public void mousePressed(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) return;
		
		// This is set before super.mousePressed so that the drag and release events that follow
		// are kept by this tool.
		setConsumeEvents(true); // consume subsequent drag/release events.
		
		super.mousePressed(e);
		
		FDSObjectProps props = getProps();
		
		// The current properties are applied on each press, so changes made between drags take
		// effect.
		updateAlignedBlock(d_block, props);
		getDrawManager().addDisplays(Arrays.asList(d_block));
		
		updateBlock();
		getMV().fitClippingToLayout();
	}

	protected abstract String getTaskDesc();

	public void mouseReleased(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) return;
		
		setConsumeEvents(false);
		
		super.mouseReleased(e);
		
		// The preview is removed before the tolerance check, so it disappears even when the drag
		// is too small to create an object.
		getDrawManager().removeDisplays(Arrays.asList(d_block));
		
		// If the tolerance has not been met, then abort.
		if (! aboveTolerance()) return;
		
		// Execute a task to add the newly rendered object.
		T obj = (T) d_block.clone();

		// The submitted object is a clone, so resetting d_block below and later drags leave it
		// unchanged.
		PyroMod pyMod = ((EltaBex) Application.getApp()).getMediator(); 
		SelectTask tsk = new SelectTask(pyMod, obj);
		tsk.addTask(getAddTask(obj));
		
		pyMod.getTaskManager().exec(tsk, getTaskDesc());
		
		// The preview collapses to a zero-size box at the origin until the next press.
		d_block.setGeom(new AABoxGeom(
				GeomConstants.PNT3D_ORIGIN,
				GeomConstants.PNT3D_ORIGIN,
				0
		));
	}

	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e, false);
		
		repaintSurface();
	}

	public void mouseDragged(MouseEvent e) {
		if (getPressedButton() != MouseEvent.BUTTON1) {
			super.mouseDragged(e);
			return;
		}
		
		super.mouseDragged(e, false);
		
		updateBlock();
		
		repaintSurface();
	}
	
	/**
	 * Updates the block from the current press/release position.
	 */
	private void updateBlock() {
		final Unit u = Geometry.LU;
		// Clones keep rectify and the depth conversion from changing the tool's own P0 and P1.
		Point3d ptA = (Point3d) getP0().clone();
		Point3d ptB = (Point3d) getP1().clone();
		
		// This first rectify decides which point is given depthMin and which depthMax. The second
		// rectify runs after the depths are written.
		Rectifier.rectify(ptA, ptB);
		
		FDSObjectProps props = getProps();
		double depthMin = props.getMinView().getValue(u);
		double depthMax = props.getMaxView().getValue(u);
		
		int closestAxis = Util.getClosestAxis(getView().getCamera().getViewVector());
		
		convertPointFromDepth(ptA, depthMin, closestAxis);
		convertPointFromDepth(ptB, depthMax, closestAxis);
				
		Rectifier.rectify(ptA, ptB);
		
		d_block.setGeom(new AABoxGeom(ptA, ptB, 0));
		
		getDrawManager().updateDisplays(Arrays.asList(d_block));
	}
}
