/*
 * Editor panel for a FloorExtractor3D with three sections: a pick-point location, search and limit
 * settings, and an Extract button. The outer panel listens for search-hidden, head-height and
 * slope changes, and propsChanged hands the extractor to each section. When the location section
 * writes back, it looks up geometry at the entered point and stores the point with the first
 * geometry found, or with none. The Extract button calls extractFloor and is enabled only while
 * the extractor reports it can extract.
 */
package merlin.mv.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.MerlinData;
import merlin.data.geom.IGeom;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;

public class FloorExtractor3DPanel
	extends APropEditPanel<FloorExtractor3D>
{
	private final LocationPanel<FloorExtractor3D> d_locPanel =
		new LocationPanel<FloorExtractor3D>(FloorExtractor3D.PICK_POINT_CHANGED)
		{
			protected void updateFromProps(FloorExtractor3D props)
			{
				setValue(props.getPickPoint());
			}

			protected void updateToProps(FloorExtractor3D props)
			{
				UnitPoint3D pickPoint = getValue();

				MerlinData data = MerlinApp.getApp().getData();

				// Searches for any IGeom within 1e-6 of the point, after converting the point to
				// Geometry.LENGTH_UNIT.
				PointGeomFinder<IGeom> pgf = new PointGeomFinder<IGeom>(pickPoint.getPoint3dValue(
					Geometry.LENGTH_UNIT), 1e-6, IGeom.class);

				if (!data.geomLocation.getLocator().find(pgf, false))
					props.setPickPoint(pickPoint, null);
				else
				{
					// When several geometries match, the first key of the results map is used, so
					// the choice follows that map's iteration order.
					IGeom geom = pgf.getResults().keySet().iterator().next();

					props.setPickPoint(pickPoint, geom);
				}
			}
		};

	public FloorExtractor3DPanel()
	{
		super(FloorExtractor3D.SEARCH_HIDDEN_CHANGED, FloorExtractor3D.HEAD_HEIGHT_CHANGED,
			FloorExtractor3D.SLOPE_CHANGED);

		addSection(d_locPanel);
		addSeparator();
		// d_propPanel and d_extractPnl are declared below the constructor, but field initializers
		// run before the constructor body, so both already exist here.
		addSection(d_propPanel);
		addSeparator();
		addSection(d_extractPnl);
	}

	private final PropPanel d_propPanel = new PropPanel();
	private final ExtractPanel d_extractPnl = new ExtractPanel();

	protected void propsChanged(FloorExtractor3D props)
	{
		super.propsChanged(props);

		d_locPanel.setProps(props);
		d_propPanel.setProps(props);
		d_extractPnl.setProps(props);
	}

	private static class ExtractPanel
		extends APropEditPanel<FloorExtractor3D>
	{
		private final JButton d_extractBtn = initButton(new JButton(Intl.__("Extract")));

		public ExtractPanel()
		{
			// Refreshes on PICK_POINT_CHANGED so the button's enabled state is rechecked whenever
			// the pick point moves.
			super(FloorExtractor3D.PICK_POINT_CHANGED);

			d_extractBtn.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						props().extractFloor();
					}
				});

			add(d_extractBtn);
		}

		protected void updateFromProps(FloorExtractor3D props)
		{
			d_extractBtn.setEnabled(props.canExtractFloor());
		}
	}

	private static class PropPanel
		extends APropEditPanel<FloorExtractor3D>
	{
		private final guiCheckBox d_searchHidden = initButton(
			new guiCheckBox(Intl.__("Search Hidden Geometry")));

		/**
		 * Slope is entered in degrees bounded by 0 and 90, and head height in metres bounded below
		 * by 0.
		 */
		private final guiUnitDoubleField d_maxSlopeFld = initValueField(
			new MerlinUDF(NonSI.DEGREE_ANGLE, DoubleVR.between(0, 90, true, false)), true);

		private final guiUnitDoubleField d_maxHeadHeight = initValueField(
			new MerlinUDF(SI.METER, DoubleVR.above(0, true)), true);

		public PropPanel()
		{
			super();

			guiLabel slopeLbl = new guiLabel(Intl.__("Max Slope: "));
			guiLabel headLbl = new guiLabel(Intl.__("Max Head Height:"));

			setLayout(new GridBagLayout());

			// y is pre-incremented, so the rows land at 1, 2 and 3, and the check box spans both
			// columns of the last row.
			int y = 0;

			GridBagUtil.add(this, slopeLbl, 0, ++y, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_maxSlopeFld, 1, y, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, headLbl, 0, ++y, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_maxHeadHeight, 1, y, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_searchHidden, 0, ++y, 2, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0,
				GridBagConstraints.WEST);
		}

		protected void updateToProps(FloorExtractor3D props)
		{
			// The three setters run between pause() and resume(); any further setting written here
			// belongs inside that bracket too.
			props.pause();

			props.setSearchHidden(d_searchHidden.isSelected());
			props.setMaxHeadHeight(d_maxHeadHeight.getValue());
			props.setMaxSlope(d_maxSlopeFld.getValue());

			props.resume();
		}

		protected void updateFromProps(FloorExtractor3D props)
		{
			d_searchHidden.setSelected(props.searchHidden());
			d_maxSlopeFld.setValue(props.getMaxSlope());
			d_maxHeadHeight.setValue(props.getMaxHeadHeight());
		}
	}
}
