package eltabex.mv;

import java.awt.Component;
import java.util.Collection;

import javax.vecmath.Point3d;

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
 * Builds obstruction blocks from the corners of a grid-aligned box and adds them to the model's
 * new obstruction group as one task. The block's surface, colour and thicken, smooth and
 * permit-hole options all come from the shared property set.
 */
public class GridBlockTool extends AGridAlignedObjectTool<Obstruction>
{
	public GridBlockTool( Component attachedComponent, ColorMgr colorManager, guiStatusMessage statusMessage,
						GeomDisplayMgr drawManager, ModelView mv )
	{
		super( attachedComponent, colorManager, statusMessage, drawManager, mv );
	}


	protected String getTaskDesc()
	{
		return Intl.__("Add Blocks");
	}
	
	protected Task getAddTask( Collection<Obstruction> objs )
	{
		return getMV().getNewObstructionGroup().taskAddAll( objs );
	}

	protected Obstruction createAlignedObject( Point3d min, Point3d max, FDSObjectProps p )
	{
		// The surface given here is set again by updateAlignedObject, which keeps creation and
		// later edits on one path.
		Obstruction block = new Obstruction( Intl.__("Obstruction"), new AABoxGeom( min, max, 0 ), new Surface[] { p.getSurface() } );
		updateAlignedObject( block, p );

		return block;
	}

	protected void updateAlignedObject( Obstruction block, FDSObjectProps p )
	{
		block.setSurfaces( new Surface[] { p.getSurface() } );
		block.setColors( p.getColor() );
		block.setOptions( IObstruction.OPTION_THICKEN,  p.isThicken() );
		// The smooth option is the inverse of the sawtooth setting, so a sawtooth block is stored
		// with smooth off.
		block.setOptions( IObstruction.OPTION_SMOOTH, !p.isSawtooth() );

		block.setOptions( IObstruction.OPTION_PERMIT_HOLE,     p.permitsHoles() );
	}

	protected int getEditOptions()
	{
		return FDSObjectProps.BLOCK_OPTIONS;
	}


	protected IObjectFilter<Surface> getSurfFilter()
	{
		// Limits the surfaces offered in the property editor to those Obstruction accepts.
		return Obstruction.getSurfaceFilter();
	}
	
	protected String getPropsDescription()
	{
		return Intl.__("New Block Properties");
	}


}
