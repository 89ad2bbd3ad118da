/*
 * A tool that draws a straight wall with the left button: the press sets both endpoints to the
 * press point, and each drag step moves the second endpoint to the cursor's x and y. Bottom, top
 * and thickness come from the unaligned obstruction properties when the press happens. Holding
 * Shift negates the thickness, and the sign is checked again on press and on every key event. On
 * release the wall is submitted as a selecting add task only if the drag passed the tolerance, and
 * d_wall is cleared in both cases.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.tasks.SelectTask;
import eltabex.geom.Geometry;
import eltabex.mv.displays.IDisplayManager;

import melvotra.geometry.objs.WallGeom;
import melvotra.gui.Application;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.util.Task;

/**
 * Base class for creating new walls
 *
 */
public abstract class ANewWallObjectTool<T extends IGeomSrc>
extends AObjectCursorTool {
	
	/**
	 * Exists only between a left press and its release. Each press builds a new one.
	 */
	private T d_wall;
	
	/**
	 * The Shift state as of the last thickness update, used to spot changes.
	 */
	private boolean d_wasShifted;

	public ANewWallObjectTool(
		Component attachedComponent,
		ColorMgr colorManager,
		guiStatusMessage statusMessage,
		IDisplayManager drawManager,
		ModelView mv
	) {
		super(attachedComponent,colorManager,statusMessage,drawManager,mv);
	}

	protected abstract Task getAddTask(T obj);

	protected abstract T createUnalignedObject(WallGeom geom, FDSObjectProps props);

	public void mousePressed(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) return;
		
		setConsumeEvents(true);
		
		super.mousePressed(e);
		
		FDSObjectProps props = getProps();
		Unit u = Geometry.LU;
		
		// Both endpoints start at the press point, so the wall has zero length until the first
		// drag.
		WallGeom geom = new WallGeom(
				new Point2d(getP0().x, getP0().y),
				new Point2d(getP0().x, getP0().y),
				props.getMinView().getValue(Geometry.LU),
				props.getMaxView().getValue(Geometry.LU),
				props.getThickness().getValue(Geometry.LU)
		);
		
		d_wall = createUnalignedObject(geom, props);
		d_wasShifted = false;
		
		getDrawManager().addDisplays(Arrays.asList(d_wall));
				
		// Since d_wasShifted was just reset, holding Shift at the moment of the press flips the
		// new wall's thickness right away.
		updateThickness();
		
		getMV().fitClippingToLayout();
	}

	protected abstract String getTaskDesc();

	public void mouseReleased(MouseEvent e) {
		if (e.getButton() != MouseEvent.BUTTON1) return;
		
		setConsumeEvents(false);
		
		super.mouseReleased(e);
		
		getDrawManager().removeDisplays(Arrays.asList(d_wall));
		
		// Only add this object to the drawing if it exceeds the tolerance.
		if (! aboveTolerance()) {
			// A wall that is too short is dropped without creating a task.
			d_wall = null;
			return;
		}
		
		PyroMod pyMod = ((EltaBex) Application.getApp()).getMediator(); 
		// d_wall itself is submitted, not a clone. This works because the field is cleared below
		// and the next press makes a new wall.
		SelectTask tsk = new SelectTask(pyMod, d_wall);
		tsk.addTask(getAddTask(d_wall));
		
		pyMod.getTaskManager().exec(tsk, getTaskDesc());
		
		d_wall = null;
	}


	public void keyPressed(KeyEvent e) {
		super.keyPressed(e, false);
		
		// Pressing or releasing Shift while dragging flips the wall at once, without waiting for a
		// mouse move.
		if (getPressedButton() == MouseEvent.BUTTON1) {
			updateThickness();
		}
		
		repaintSurface();
	}


	public void keyReleased(KeyEvent e) {
		super.keyReleased(e, false);
		
		if (getPressedButton() == MouseEvent.BUTTON1) {
			updateThickness();
		}
		repaintSurface();
	}

	/**
	 * The condition below is an exclusive-or of the current Shift state and d_wasShifted. For
	 * example, with d_wasShifted false and Shift held, a thickness of 0.3 becomes -0.3 and
	 * d_wasShifted becomes true; letting go of Shift turns it back to 0.3.
	 */
	private void updateThickness() {
		if (getPressedButton() != MouseEvent.BUTTON1) return;
		
		// Check whether the shift state has changed since the last
		// invocation. If so, update the thickness according to the
		// new shift state. Otherwise, do nothing.
		if (isShiftPosition() && ! d_wasShifted 
				|| (! isShiftPosition()) && d_wasShifted) {
			Unit u = Geometry.LU;
			
			// Reverse the thickness.
			WallGeom geom = (WallGeom) d_wall.getGeom();
			// A new WallGeom is built with the other fields copied, rather than the existing
			// geometry being edited.
			geom = new WallGeom(geom.a, geom.b, geom.bottom, geom.top, -geom.thickness);
			d_wall.setGeom(geom);
			
			d_wasShifted = isShiftPosition();
			
			updateStatusMessage();
			
			getDrawManager().updateDisplays(Arrays.asList(d_wall));
		}
	}
	
	public void mouseMoved(MouseEvent e) {
		super.mouseMoved(e, false);
		
		repaintSurface();
	}

	public void mouseDragged(MouseEvent e) {
		if (getPressedButton() != MouseEvent.BUTTON1) {
			super.mouseMoved(e);
			return;
		}
		
		super.mouseMoved(e, false);
		
		Unit u = Geometry.LU;
		
		// Only the second endpoint changes. Bottom, top and thickness, including any Shift flip,
		// are carried over.
		WallGeom geom = (WallGeom) d_wall.getGeom();
		
		geom = new WallGeom(geom.a,
				new Point2d(getP1().x, getP1().y),
				geom.bottom,
				geom.top,
				geom.thickness
		);
		d_wall.setGeom(geom);
		
		getDrawManager().updateDisplays(Arrays.asList(d_wall));
		
		repaintSurface();
	}
	

	protected String getStatusMessage() {
		if (getPressedButton() != MouseEvent.BUTTON1)
			return super.getStatusMessage();
		else {
			return super.getStatusMessage();
		}
	}

	/**
	 * Walls use the unaligned obstruction properties, while the grid tool uses the aligned ones.
	 */
	protected FDSObjectProps getProps() {
		return getMV().getNewUnalignedObstructionProps();
	}
	
	
}
