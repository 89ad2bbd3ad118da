/*
 * Turns a drawn axis-aligned box into an Obstruction with one surface, colors and three option
 * flags, all taken from the model view's property set. The obstruction is added to the
 * new-obstruction group by a task.
 */
package eltabex.mv;

import java.awt.Component;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.mv.displays.GeomDisplayMgr;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.util.IObjectFilter;
import melvotra.util.Task;

/**
 * A tool to support adding individual axis-aligned obstructions
 */
public class NewObstructionTool extends ANewAABoxObjectTool<Obstruction>
{
	public NewObstructionTool(Component attachedComponent, ColorMgr colorManager, guiStatusMessage statusMessage, GeomDisplayMgr drawManager, ModelView mv)
	{
		super(attachedComponent, colorManager, statusMessage, drawManager, mv);
	}

    @Override
    protected String getTaskDesc()
    {
        return Intl.__("Add Block");
    }

	@Override
    protected Task getAddTask(Obstruction obj)
	{
		return getMV().getNewObstructionGroup().taskAdd(obj);
	}

	@Override
    protected Obstruction createAlignedBlock(AABoxGeom geom, FDSObjectProps p)
	{
		// updateAlignedBlock sets the surface array again. Both places use a one-element array
		// holding the props' current surface.
		Obstruction obst = new Obstruction(Intl.__("Obstruction"), geom, new Surface[] { p.getSurface() });
		updateAlignedBlock(obst, p);
		return obst;
	}

	@Override
    protected void updateAlignedBlock(Obstruction obj, FDSObjectProps p)
	{
		obj.setSurfaces(new Surface[] { p.getSurface() });
		obj.setColors(p.getColor());
		// Each option flag mirrors one property, except OPTION_SMOOTH, which is the inverse of the
		// sawtooth setting: sawtooth true gives smooth false.
		obj.setOptions(IObstruction.OPTION_THICKEN, p.isThicken());
		obj.setOptions(IObstruction.OPTION_SMOOTH, !p.isSawtooth());
		obj.setOptions(IObstruction.OPTION_PERMIT_HOLE, p.permitsHoles());
	}

	@Override
    protected int getEditOptions()
	{
		return FDSObjectProps.DRAWN_BLOCK_OPTIONS;
	}

	@Override
    protected FDSObjectProps getProps()
	{
		return getMV().getNewFloorProps();
	}

	@Override
    protected IObjectFilter<Surface> getSurfFilter()
	{
		// Unlike the hole and cloud tools, which answer alike for every surface, this tool takes
		// its filter from Obstruction.
		return Obstruction.getSurfaceFilter();
	}

	@Override
    protected String getPropsDescription()
	{
		return Intl.__("New Obstruction Properties");
	}
}
