/*
 * Edits a DoorBuilder in stacked sections: the first point's location, the maximum width and
 * depth, an empty section and a Create Door button. setProps hands the builder to each sub-panel.
 * The outer panel itself keeps the button enabled only while the builder reports a valid door,
 * rechecking on both property changes and observer updates. Pressing the button adds the door once
 * validateData accepts the entries.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.util.Observable;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.DoorBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;

public class NewDoorPanel extends APropEditPanel<DoorBuilder>
{
	private final CenterPanel	d_center;
	private final PropPanel		d_prop;
	private final CreatePanel	d_create;
	private final JButton		d_createBtn;

	public NewDoorPanel()
	{
		d_prop = new PropPanel();

		addSection(d_prop);
		addSeparator();
		d_center = new CenterPanel();
			addSection(d_center);
		addSeparator();

		d_create = new CreatePanel();
			addSection(d_create);
		// The button sits in a BorderLayout centre slot, so it stretches across the section width.
		d_createBtn = initButton(
			new JButton(Intl.__("Create Door")),
			new IPropEditCommand()
			{
				@Override public void updateProp(boolean success)
				{
					if(!validateData(success, success))
						return;
					props().addDoor();
				}
			});
		guiPanel btnPnl = new guiPanel(new BorderLayout());
		btnPnl.add(d_createBtn, BorderLayout.CENTER);

		addSection(btnPnl);
	}
	/**
	 * The button panel is not a props panel, so only the three sub-panels receive the builder.
	 */
	@Override public void setProps(DoorBuilder props)
	{
		super.setProps(props);
		d_center.setProps(props);
		d_prop.setProps(props);
		d_create.setProps(props);
	}
	@Override protected void propsChanged(DoorBuilder props)
	{
		d_createBtn.setEnabled(props.isValidDoor());
	}
	@Override public void update(Observable o, Object arg)
	{
		d_createBtn.setEnabled(props().isValidDoor());
	}

	/**
	 * Holds no controls and ignores every change. It only takes a slot between the size section
	 * and the button.
	 */
	private static class CreatePanel extends APropEditPanel<DoorBuilder>
	{
		private CreatePanel()
		{
			
		}
		@Override protected void propsChanged(DoorBuilder props) { }
		@Override public void update(Observable o, Object arg) { }
	};
	/**
	 * Edits the builder's first point, P1, as a location on the LOC_CHANGED channel.
	 */
	private static class PropPanel extends LocationPanel<DoorBuilder>
	{
		public PropPanel()
		{
			super(DoorBuilder.LOC_CHANGED);
		}
		@Override protected void updateFromProps(DoorBuilder props)
		{
			setValue(props().getP1());
		}
		@Override protected void updateToProps(DoorBuilder props)
		{
			props().setP1(getValue());
		}
	};
	private static class CenterPanel extends APropEditPanel<DoorBuilder>
	{
		/**
		 * Both size fields start at 0 inches and go through initValueField before layout.
		 */
		private final guiUnitDoubleField	d_maxWidth
			= initValueField(new MerlinUDF(0d, NonSI.INCH));
		private final guiUnitDoubleField	d_maxDepth
			= initValueField(new MerlinUDF(0d, NonSI.INCH));

		public CenterPanel()
		{
			// Labels sit in column 0 and fields in column 1, with one row per size.
			super(DoorBuilder.WIDTH_CHANGED,
					DoorBuilder.DEPTH_CHANGED);
			GridBagUtil.add(this, new guiLabel(Intl.__("Max Width:")),
									0, 0, 1, 1,
									0, 0, 6, 6,
									GridBagConstraints.NONE,
									0d, 0d,
									GridBagConstraints.WEST);
			GridBagUtil.add(this, d_maxWidth,
									1, 0, 1, 1,
									0, 0, 6, 0,
									GridBagConstraints.NONE,
									0d, 0d,
									GridBagConstraints.WEST);

			GridBagUtil.add(this, new guiLabel(Intl.__("Max Depth:")),
									0, 1, 1, 1,
									0, 0, 6, 6,
									GridBagConstraints.NONE,
									0d, 0d,
									GridBagConstraints.WEST);
			GridBagUtil.add(this, d_maxDepth,
									1, 1, 1, 1,
									0, 0, 6, 0,
									GridBagConstraints.NONE,
									0d, 0d,
									GridBagConstraints.WEST);
		}
		@Override protected void updateFromProps(DoorBuilder props)
		{
			d_maxWidth.setValue(props().getMaxWidth());
			d_maxDepth.setValue(props().getMaxDepth());
		}
		@Override protected void updateToProps(DoorBuilder props)
		{
			props().setMaxWidth(d_maxWidth.getValue());
			props().setMaxDepth(d_maxDepth.getValue());
		}
	};
}
