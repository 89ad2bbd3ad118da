/*
 * Edits a MirrorManip. The base transform panel gets a separator, then the mirror-plane section,
 * then a completion panel. On every property change the base class handles it first and the plane
 * section is refreshed after.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.MirrorManip;

public class MirrorPanel extends ATransformPanel<MirrorManip>
{
	private final PlanePnl		d_planePnl	= new PlanePnl();
	
	public MirrorPanel(MerlinData md)
	{
		super(md, 1);
		addSeparator();
		addSection(d_planePnl);
		addCompletionPanel();
	}
	
	@Override protected void propsChanged(MirrorManip props) 
	{
		super.propsChanged(props);
		d_planePnl.setProps(props);
	}

	@Override protected String getXformName() { return Intl.__("Mirror"); }

	private static class PlanePnl extends PlanePanel<MirrorManip>
	{
		public PlanePnl()
		{
			super(Intl.__("Mirror Plane"), 
					MirrorManip.TRANSFORM_CHANGED, 
					MirrorManip.CANCELLED, 
					MirrorManip.OBJS_TRANSFORMED);
		}
		/**
		 * Reads and writes only the plane. The three MirrorManip channels are handed to the base
		 * class.
		 */
		@Override protected void updateFromProps(MirrorManip props) 
			{ setValue(props.getPlane()); }
		@Override protected void updateToProps(MirrorManip props) 
			{ props.setPlane(getValue()); }
	};
}
