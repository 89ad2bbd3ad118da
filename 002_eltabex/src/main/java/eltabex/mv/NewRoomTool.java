/*
 * Lets the user drag out a rectangular room made of four wall obstructions. A button-1 press
 * creates four preview walls and shows them through the display manager. While button 1 is held,
 * drags and key changes recompute the corners and reshape the same walls. On release the previews
 * are removed, and if the drag passed the tolerance and the last bounds were valid, copies of the
 * walls are grouped under a new Room composite and added by a task.
 */
package eltabex.mv;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.SelectTask;
import eltabex.geom.Geometry;
import eltabex.mv.displays.GeomDisplayMgr;
import eltabex.util.Rectifier;

import melvotra.geometry.objs.WallGeom;
import melvotra.gui.Application;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.util.IObjectFilter;
import melvotra.util.Task;

public class NewRoomTool extends AObjectCursorTool
{
	/**
	 * Preview walls in bottom, right, top, left order. mousePressed fills them and updateRoom and
	 * mouseReleased read them, so they are null until the first press.
	 */
	private Obstruction[] d_drawingWalls = new Obstruction[4];

	/**
	 * Holds the result of the latest updateRoom call; a release commits the room only when it is
	 * true.
	 */
	private boolean d_validBounds = false;

	public NewRoomTool(Component attachedComponent, ColorMgr colorManager, guiStatusMessage statusMessage, GeomDisplayMgr drawManager, ModelView mv)
	{
		super(attachedComponent, colorManager, statusMessage, drawManager, mv);
	}

	/**
	 * @param ptA [out] zero-thickness corner 0
	 * @param ptB [out] zero-thickness corner 1
	 * @param ptC [out] zero-thickness corner 2
	 * @param ptD [out] zero-thickness corner 3
	 * @return true iff the coordinates of the room have non-zero width and height
	 */
	private boolean getRoomCoordsGeom(Point2d ptA, Point2d ptB, Point2d ptC, Point2d ptD)
	{
		Unit geomU = Geometry.LU;

		//adjust the bounds of the room if we're constructing an interior room
		Point3d p0 = (Point3d)getP0().clone();
		Point3d p1 = (Point3d)getP1().clone();
		Rectifier.rectify(p0, p1);
		// Without shift the dragged rectangle is the inside of the room, so it grows by one wall
		// thickness on every side. With thickness 0.2 and corners (0,0) and (4,3), the walls run
		// from (-0.2,-0.2) to (4.2,3.2). Only this branch also sets z to zero.
		if (!isShiftPosition())
		{
			FDSObjectProps props = getProps();
			double wallThickness = props.getThickness().getValue(geomU);
			p0.set(p0.x - wallThickness, p0.y - wallThickness, 0);
			p1.set(p1.x + wallThickness, p1.y + wallThickness, 0);
		}

		// A zero width or height leaves the out points untouched and reports an invalid room.
		if (p0.x == p1.x || p0.y == p1.y)
		{
			return false;
		}
		ptA.set(p0.x, p0.y);	//bottom-left
		ptB.set(p1.x, p0.y);		//bottom-right
		ptC.set(p1.x, p1.y);		//top-right
		ptD.set(p0.x, p1.y);		//top-left

		return true;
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
		//dragging with any button other than the first falls back to the default behaviour
        if (getPressedButton() != MouseEvent.BUTTON1)
        {
        	super.mouseDragged(e);
        	return;
        }

		super.mouseDragged(e, false);

		// Stored on every drag so that the release can see whether the final rectangle was usable.
		d_validBounds = updateRoom();

		repaintSurface();
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		super.keyPressed(e, false);

		// While button 1 is held, key changes rebuild the room, so anything getRoomCoordsGeom
		// reads, such as isShiftPosition, shows without further mouse motion.
		if (getPressedButton() == MouseEvent.BUTTON1)
		{
			d_validBounds = updateRoom();
			repaintSurface();
		}
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		super.keyReleased(e, false);

	    if (getPressedButton() == MouseEvent.BUTTON1)
	    {
		    d_validBounds = updateRoom();

	    	repaintSurface();
	    }
	}

	private WallGeom constructGeom(Point2d a, Point2d b)
	{
		FDSObjectProps props = getProps();
		// Properties are read on each call, and the min view, max view and thickness are converted
		// to Geometry.LU before the wall is built from a to b.
		return new WallGeom(a, b, props.getMinView().getValue(Geometry.LU), props.getMaxView().getValue(Geometry.LU), props.getThickness().getValue(Geometry.LU));
	}

	private boolean updateRoom()
	{
		Unit geomU = Geometry.LU;
		Point2d ptA = new Point2d();
		Point2d ptB = new Point2d();
		Point2d ptC = new Point2d();
		Point2d ptD = new Point2d();
		boolean validCoords = getRoomCoordsGeom(ptA, ptB, ptC, ptD);
		if (!validCoords)
		{
			return false;
		}

		// The edges run A to B, B to C, C to D and D to A, matching the order in which
		// mousePressed named the walls, so index m reshapes the correctly named wall.
		WallGeom geoms[] = {
				constructGeom(ptA, ptB),
				constructGeom(ptB, ptC),
				constructGeom(ptC, ptD),
				constructGeom(ptD, ptA)
		};

		for (int m = 0; m < geoms.length; m++)
		{
			d_drawingWalls[m].setGeom(geoms[m]);
		}

		//push updates to the geometry
		getDrawManager().updateDisplays(Arrays.asList(d_drawingWalls));

		return true;
	}

	@Override
    protected String getStatusMessage()
	{
		if (!isDragging())
			return super.getStatusMessage();
		String tag = null;

		// While dragging, the status reads "Drawing Room:" plus the base message, followed by "
		// (exterior)" when isShiftPosition is true or " (interior)" otherwise.
		if (isShiftPosition())
			tag = " (exterior)";
		else
			tag = " (interior)";
		return "Drawing Room:" + super.getStatusMessage() + tag;
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		if (e.getButton() != MouseEvent.BUTTON1)
			return;
		setConsumeEvents(true);
		super.mousePressed(e);


		//create temporary OBSTs
		Unit geomU = Geometry.LU;
		Point2d ptA = new Point2d();
		Point2d ptB = new Point2d();
		Point2d ptC = new Point2d();
		Point2d ptD = new Point2d();
		// The return value is ignored here. With degenerate corners the points stay as
		// constructed, and the walls start from them until a drag reshapes them.
		getRoomCoordsGeom(ptA, ptB, ptC, ptD);

		//create our series of WALL geometries
		FDSObjectProps props = getProps();
		d_drawingWalls[0] = createWall(ptA, ptB, Intl.__("Bottom Wall (Min Y)"));
		d_drawingWalls[1] = createWall(ptB, ptC, Intl.__("Right Wall (Max X)"));
		d_drawingWalls[2] = createWall(ptC, ptD, Intl.__("Top Wall (Max Y)"));
		d_drawingWalls[3] = createWall(ptD, ptA, Intl.__("Left Wall (Min X)"));

		//make sure we're displayed
		getDrawManager().addDisplays(Arrays.asList(d_drawingWalls));

		getMV().fitClippingToLayout();
	}

	private Obstruction createWall(Point2d a, Point2d b, String name)
	{
		FDSObjectProps props = getProps();
		WallGeom geom = constructGeom(a, b);
		Obstruction w = new Obstruction(name, geom, new Surface[] { props.getSurface() });
		w.setColors(props.getColor());
		w.setOptions(IObstruction.OPTION_THICKEN, props.isThicken());
		w.setOptions(IObstruction.OPTION_SMOOTH, !props.isSawtooth());
		w.setOptions(IObstruction.OPTION_PERMIT_HOLE, props.permitsHoles());
		return w;
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.getButton() != MouseEvent.BUTTON1)
			return;
		setConsumeEvents(false);

		super.mouseReleased(e);

		// Previews are removed on every button-1 release, whether or not a room is then added.
		getDrawManager().removeDisplays(Arrays.asList(d_drawingWalls));

		if (!aboveTolerance() || !d_validBounds)
			return;

		Obstruction[] walls = new Obstruction[d_drawingWalls.length];
		// Clones become part of the model, not the preview instances.
		for (int i = 0; i < d_drawingWalls.length; i++)
			walls[i] = (Obstruction)d_drawingWalls[i].clone();

		PyroMod pyMod = ((EltaBex)Application.getApp()).getMediator();
		FDSComposite parent = getMV().getNewObstructionGroup();
		Task tsk = taskAddRoom(parent, walls);
		pyMod.getTaskManager().exec(tsk, Intl.__("Add Room"));
	}

	public Task taskAddRoom(FDSComposite parent, Obstruction[] walls)
	{
		FDSComposite room = new FDSComposite("Room");
		for (Obstruction wall : walls)
		{
			// Each wall's add task runs at once on the new composite; only adding the room to
			// parent goes into the returned task.
			Task addWallTask = room.taskAdd(wall);
			addWallTask.run();
		}

        PyroMod pyMod = ((EltaBex)Application.getApp()).getMediator();
        SelectTask tsk = new SelectTask(pyMod, room);	//we use a SelectTask so that new rooms are automatically selected
		tsk.addTask(parent.taskAdd(room));
		return tsk;
	}

	@Override
    protected int getEditOptions()
	{
		return FDSObjectProps.BLOCK_OPTIONS;
	}

	@Override
    protected IObjectFilter<Surface> getSurfFilter()
	{
		return Obstruction.getSurfaceFilter();
	}

	@Override
    protected FDSObjectProps getProps()
	{
		return getMV().getNewAlignedObstructionProps();
	}

	@Override
    protected String getThicknessDescription()
	{
		return Intl.__("Wall Thickness");
	}

	@Override
    protected String getPropsDescription()
	{
		return Intl.__("New Room Properties");
	}

}
