/*
 * Lets the user drag out a rectangular vent on a plane of the current view and adds a copy of it
 * to the model as a task. A left press styles one preview vent from the new-vent properties and
 * registers it with the draw manager. Drags and event updates rebuild its rectangle from the two
 * dragged points. Release removes the preview and, if the drag passed the tolerance check, clones
 * the preview and runs a task that adds the clone.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.Vent;
import eltabex.domain.tasks.SelectTask;
import eltabex.geom.Geometry;
import eltabex.mv.displays.GeomDisplayMgr;
import eltabex.util.Rectifier;

import melvotra.geometry.objs.AARectangle;
import melvotra.gui.Application;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.util.IObjectFilter;

public class NewVentTool extends AObjectCursorTool
{
	/**
	 * The one preview vent, reused by every drag; each press overwrites its surface and colors,
	 * and each update overwrites its geometry.
	 */
	private Vent d_vent = new Vent("Vent", null);
	
	
	
	public NewVentTool(Component attachedComponent, ColorMgr colorManager, guiStatusMessage statusMessage, GeomDisplayMgr drawManager, ModelView mv)
	{
		super(attachedComponent, colorManager, statusMessage, drawManager, mv);
	}
	
	
	
	@Override
	public void mousePressed(MouseEvent e)
	{
		// Only the left button draws a vent, and event consumption is turned on only for that
		// button.
		if (e.getButton() != MouseEvent.BUTTON1) {return;}
		setConsumeEvents(true);
		
		super.mousePressed(e);
		
		FDSObjectProps props = getProps();
		d_vent.setSurface(props.getSurface());
		d_vent.setColors(props.getColor());
		// The preview is registered before updateVent, which pushes its geometry through
		// updateDisplays with the same one-element list.
		getDrawManager().addDisplays(Arrays.asList(new Vent[]{d_vent}));
		updateVent();
		
		getMV().fitClippingToLayout();
	}
	
	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.getButton() != MouseEvent.BUTTON1) {return;}
		setConsumeEvents(false);
		
		super.mouseReleased(e);
		
		getDrawManager().removeDisplays(Arrays.asList(new Vent[]{d_vent}));
		
		// The preview has already been removed, so a drag that fails the tolerance check leaves
		// nothing on screen and adds nothing to the model.
		if (!aboveTolerance(true)) {return;}
		
		// A clone is added because later drags keep rewriting d_vent; adding d_vent itself would
		// let the next drag change the added vent.
		Vent vent = (Vent)d_vent.clone();
		
		PyroMod pyMod = ((EltaBex)Application.getApp()).getMediator();
		FDSComposite curGroup = getMV().getNewObstructionGroup();
		// The add-to-group task is nested inside a SelectTask for the new vent, and both run
		// through the task manager under one description.
		SelectTask tsk = new SelectTask(pyMod, vent);
		tsk.addTask(curGroup.taskAdd(vent));
		pyMod.getTaskManager().exec(tsk, Intl.__("Add Vent"));
	}
	
	@Override
	public void mouseMoved(MouseEvent e)
	{
		super.mouseMoved(e, false);
		repaintSurface();
	}
	
	@Override
	public void mouseDragged(MouseEvent e)
	{
		// Drags with other buttons get the base behaviour and leave the preview untouched.
		if (getPressedButton() != MouseEvent.BUTTON1)
		{
			super.mouseDragged(e);
			return;
		}
		
		super.mouseDragged(e, false);
		
		updateVent();
		
		repaintSurface();
	}
	
	@Override
	protected void updateCurrentEvent(MouseEvent e)
	{
		super.updateCurrentEvent(e);
		if (getPressedButton() == MouseEvent.BUTTON1) {updateVent();}
	}
	
	/**
	 * Works on copies of the base tool's two points so they are not changed, orders them with
	 * Rectifier, then moves both through convertPointFromDepth using the properties' location in
	 * Geometry.LU units and the closest view axis. The rectangle built from them replaces the
	 * preview's geometry.
	 */
	private void updateVent()
	{
		Unit u = Geometry.LU;
		Point3d ptA = (Point3d)getP0().clone();
		Point3d ptB = (Point3d)getP1().clone();
		Rectifier.rectify(ptA, ptB);
		FDSObjectProps props = getProps();
		double plane = props.getLocation().getValue(u);
		int axis = getClosestViewAxis();
		convertPointFromDepth(ptA, plane, axis);
		convertPointFromDepth(ptB, plane, axis);
		
		AARectangle geom = AARectangle.construct(ptA, ptB);
		d_vent.setGeom(geom);
		getDrawManager().updateDisplays(Arrays.asList(new Vent[]{d_vent}));
	}
	
	protected int getEditOptions() {return FDSObjectProps.VENT_OPTIONS;}
	
	protected IObjectFilter<Surface> getSurfFilter() {return Vent.getSurfaceFilter();}

	/**
	 * Read again on every press and every update, so property changes show up in the next preview.
	 */
	protected FDSObjectProps getProps() {return getMV().getNewVentProps();}
	
	protected String getPropsDescription() {return Intl.__("New Vent Properties");}
}
