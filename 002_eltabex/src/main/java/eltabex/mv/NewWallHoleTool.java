/*
 * Supplies the hole-specific parts of the generic wall-object drawing tool: the task description,
 * an add task into the model view's new-obstruction group, the factory that builds the hole from
 * the drawn wall geometry, and the property-panel options, surface filter and title.
 */
package eltabex.mv;

import java.awt.Component;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.mv.displays.GeomDisplayMgr;

import melvotra.geometry.objs.WallGeom;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.util.IObjectFilter;
import melvotra.util.Task;

public class NewWallHoleTool extends ANewWallObjectTool<Hole>
{
	public NewWallHoleTool(Component attachedComponent, ColorMgr colorManager, guiStatusMessage statusMessage, GeomDisplayMgr drawManager, ModelView mv)
	{
		super(attachedComponent, colorManager, statusMessage, drawManager, mv);
	}
	
	
	
	protected String getTaskDesc() {return Intl.__("Add Hole");}
	
	protected Task getAddTask(Hole obj) {return getMV().getNewObstructionGroup().taskAdd(obj);}
	
	/**
	 * Only the name, the geometry and the color from the properties are applied; the properties'
	 * surface is not given to the hole.
	 */
	protected Hole createUnalignedObject(WallGeom geom, FDSObjectProps props)
	{
		Hole hole = new Hole(Intl.__("Wall Hole"), geom);
		hole.setColors(props.getColor());
		return hole;
	}
	
	protected int getEditOptions() {return FDSObjectProps.HOLE_OPTIONS;}
	
	/**
	 * shouldFilter returns true for every surface, so whatever the caller does to filtered
	 * surfaces applies to all of them.
	 */
	protected IObjectFilter<Surface> getSurfFilter()
	{
		return new IObjectFilter<Surface>()
		{
			public boolean shouldFilter(Surface o) {return true;}
		};
	}
	
	protected String getPropsDescription() {return Intl.__("New Wall Hole Properties");}
}
