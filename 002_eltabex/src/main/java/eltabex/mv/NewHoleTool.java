/*
 * Specializes the axis-aligned box drawing tool for holes. It names the task and the properties
 * panel, builds a Hole from the drawn box geometry, colors it from the model view's property set,
 * and adds it to the model view's new-obstruction group.
 */
package eltabex.mv;

import java.awt.Component;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.mv.displays.GeomDisplayMgr;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.util.IObjectFilter;
import melvotra.util.Task;

public class NewHoleTool extends ANewAABoxObjectTool<Hole>
{
	public NewHoleTool(Component attachedComponent, ColorMgr colorManager, guiStatusMessage statusMessage, GeomDisplayMgr drawManager, ModelView mv)
	{
		super(attachedComponent, colorManager, statusMessage, drawManager, mv);
	}

    @Override
    protected String getTaskDesc()
    {
        return Intl.__("Add Hole");
    }

	@Override
    protected Task getAddTask(Hole obj)
	{
		// Holes go into the same group that the obstruction and particle cloud tools add to.
		return getMV().getNewObstructionGroup().taskAdd(obj);
	}

	@Override
    protected Hole createAlignedBlock(AABoxGeom geom, FDSObjectProps p)
	{
		Hole ab = new Hole(Intl.__("Hole"), geom);
		// Creation goes through updateAlignedBlock, so a new hole gets its color from the same
		// code that updates an existing one.
		updateAlignedBlock(ab, p);
		return ab;
	}

	@Override
    protected void updateAlignedBlock(Hole obj, FDSObjectProps props)
	{
		obj.setColors(props.getColor());
	}

	@Override
    protected int getEditOptions()
	{
		return FDSObjectProps.DRAWN_HOLE_OPTIONS;
	}

	@Override
    protected FDSObjectProps getProps()
	{
		return getMV().getNewFloorProps();
	}

	@Override
    protected IObjectFilter<Surface> getSurfFilter()
	{
		return new IObjectFilter<Surface>() {
			@Override
            public boolean shouldFilter(Surface o)
			{
				// Every surface gets the same answer, so this filter makes no distinction between
				// surfaces.
				return true;
			}
		};
	}

	@Override
    protected String getPropsDescription()
	{
		return Intl.__("New Hole Properties");
	}
}
