package eltabex.mv;

import java.awt.Component;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.mv.displays.GeomDisplayMgr;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.util.IObjectFilter;
import melvotra.util.Task;

/**
 * Builds hole boxes from the corners of a grid-aligned box and adds them through the model's new
 * obstruction group, like blocks. A hole takes only its colour from the property set, with no
 * surfaces or options.
 */
public class GridHoleTool extends AGridAlignedObjectTool<Hole>
{
	public GridHoleTool( Component attachedComponent, ColorMgr colorManager, guiStatusMessage statusMessage,
						 GeomDisplayMgr drawManager, ModelView mv )
	{
		super( attachedComponent, colorManager, statusMessage, drawManager, mv );
	}


	protected String getTaskDesc()
	{
		return Intl.__("Add Holes");
	}
	
	protected Task getAddTask( Collection<Hole> objs )
	{
		// Holes go into the same new obstruction group as blocks.
		return getMV().getNewObstructionGroup().taskAddAll( objs );
	}

	protected Hole createAlignedObject( Point3d min, Point3d max, FDSObjectProps p )
	{
		Hole block = new Hole( Intl.__("Hole"), new AABoxGeom( min, max, 0 ) );
		updateAlignedObject( block, p );

		return block;
	}

	protected void updateAlignedObject( Hole block, FDSObjectProps p )
	{
		// Colour is the only property copied, so edits made through the property set change
		// nothing else on a hole.
		block.setColors( p.getColor() );
	}

	protected int getEditOptions()
	{
		return FDSObjectProps.HOLE_OPTIONS;
	}


	protected IObjectFilter<Surface> getSurfFilter()
	{
		// shouldFilter returns true for every surface, so no surface gets through for holes.
		return new IObjectFilter<Surface>() {
				public boolean shouldFilter( Surface o )
				{
					return true;
				}
			};
	}
	
	protected String getPropsDescription()
	{
		return Intl.__("New Block Hole Properties");
	}


}
