/*
 * Supplies the wall-specific parts of the generic wall-object drawing tool, building an
 * Obstruction from the drawn wall geometry. The new wall is added to the model view's
 * new-obstruction group, and the property panel uses the block options and the obstruction surface
 * filter.
 */
package eltabex.mv;

import java.awt.Component;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.mv.displays.GeomDisplayMgr;

import melvotra.geometry.objs.WallGeom;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.util.IObjectFilter;
import melvotra.util.Task;

public class NewWallTool extends ANewWallObjectTool<Obstruction>
{
	public NewWallTool(Component attachedComponent, ColorMgr colorManager, guiStatusMessage statusMessage, GeomDisplayMgr drawManager, ModelView mv)
	{
		super(attachedComponent, colorManager, statusMessage, drawManager, mv);
	}
	
	
	
	protected String getTaskDesc() {return Intl.__("Add Wall");}
	
	protected Task getAddTask(Obstruction obj) {return getMV().getNewObstructionGroup().taskAdd(obj);}
	
	/**
	 * The wall gets a single surface taken from the properties. Thicken and permit-hole are copied
	 * as they are, while the smooth option is the inverse of the sawtooth setting: sawtooth on
	 * gives smooth off.
	 */
	protected Obstruction createUnalignedObject(WallGeom geom, FDSObjectProps props)
	{
		Obstruction obst = new Obstruction(Intl.__("Wall"), geom, new Surface[]{props.getSurface()});
		obst.setColors(props.getColor());
		obst.setOptions(IObstruction.OPTION_THICKEN, props.isThicken());
		obst.setOptions(IObstruction.OPTION_SMOOTH, !props.isSawtooth());
		obst.setOptions(IObstruction.OPTION_PERMIT_HOLE, props.permitsHoles());
		return obst;
	}
	
	protected int getEditOptions()
	{
		return FDSObjectProps.BLOCK_OPTIONS;
	}
	
	protected IObjectFilter<Surface> getSurfFilter() {return Obstruction.getSurfaceFilter();}
	
	protected String getPropsDescription() {return Intl.__("New Wall Properties");}
}
