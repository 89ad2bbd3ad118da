/*
 * Draws axis-aligned particle clouds. The box geometry becomes a PartCloud whose particle,
 * density, static flag and initial drop count come from the model view's property set. The cloud
 * is added to the new-obstruction group by a task.
 */
package eltabex.mv;

import java.awt.Component;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.PartCloud;
import eltabex.mv.displays.GeomDisplayMgr;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.util.IObjectFilter;
import melvotra.util.Task;

public class NewPartCloudTool extends ANewAABoxObjectTool<PartCloud>
{
	public NewPartCloudTool(Component attachedComponent, ColorMgr colorManager, guiStatusMessage statusMessage, GeomDisplayMgr drawManager, ModelView mv)
	{
		super(attachedComponent, colorManager, statusMessage, drawManager, mv);
	}

    @Override
    protected String getTaskDesc()
    {
        return Intl.__("Add Particle Cloud");
    }

	@Override
    protected Task getAddTask(PartCloud obj)
	{
		return getMV().getNewObstructionGroup().taskAdd(obj);
	}

	@Override
    protected PartCloud createAlignedBlock(AABoxGeom geom, FDSObjectProps p)
	{
		// The particle is passed to the constructor and then set again by updateAlignedBlock,
		// which copies all four cloud settings from the props.
		PartCloud cloud = new PartCloud(Intl.__("Particle Cloud"), p.getParticle(), geom);
		updateAlignedBlock(cloud, p);
		return cloud;
	}

	@Override
    protected void updateAlignedBlock(PartCloud obj, FDSObjectProps p)
	{
		obj.setParticle(p.getParticle());
        obj.setDensity(p.getDensity());
        obj.setStatic(p.getIsStatic());
        obj.setInitDrops(p.getDropCount());
	}

	@Override
    protected int getEditOptions()
	{
		return FDSObjectProps.PART_CLOUD_OPTIONS;
	}

	@Override
    protected FDSObjectProps getProps()
	{
		return getMV().getNewFloorProps();
	}

	@Override
    protected IObjectFilter<Surface> getSurfFilter()
	{
		// Every surface gets the same true answer, so the surface filter plays no part in choosing
		// a cloud's settings.
		return new IObjectFilter<Surface>() {
			@Override
            public boolean shouldFilter(Surface o)
			{
				return true;
			}
		};
	}

	@Override
    protected String getPropsDescription()
	{
		return Intl.__("New Particle Cloud Properties");
	}
}
