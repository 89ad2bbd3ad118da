/*
 * Builds a form of stacked sections for entering a new stair's parameters into a StairBuilder:
 * location, width, tread rise and run, an optional termination section and a Create button. The
 * constructor flag picks the layout. When it is set, there is one location section plus the
 * termination section; otherwise there are start and end location sections and no termination
 * section. propsChanged hands one builder to every section. Each section copies builder values
 * into its fields in updateFromProps and writes them back in updateToProps. The Create section
 * enables its button from the builder's validity and calls finish when pressed.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.OnePtStairBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.TwoPtStairBuilder;
import merlin.data.EgressStair.ITermCriteria;
import merlin.data.EgressStair.LengthTermCrit;
import merlin.data.EgressStair.RiseTermCrit;
import merlin.data.EgressStair.RunTermCrit;
import merlin.data.EgressStair.StepCountTermCrit;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;

/**
 * Panel for specifying new stair parameters
 */
public class NewStairPanel<T extends StairBuilder> extends APropEditPanel<T> {

	/**
	 * Fixed by the constructor; when true the builder must be a OnePtStairBuilder, because the
	 * termination section casts to it.
	 */
	private boolean d_onePointOption;
	/**
	 * Holds one entry in one-point mode and two (start, then end) otherwise, so propsChanged can
	 * loop over either layout the same way.
	 */
	private final LocationPanel d_locPanels[];
	private final WidthPanel d_widthPanel;
	private final RiseRunPanel d_slopePanel;
	private final TerminationPanel d_termPanel;
	private final CreatePanel d_createPanel;
	
	public NewStairPanel(boolean onePointOption) {
		d_onePointOption = onePointOption;
		
		if ( d_onePointOption ) {
			d_locPanels = new LocationPanel[] { new Loc1Panel() };
		}
		else {
			d_locPanels = new LocationPanel[] { new Loc1Panel(Intl.__("X1"), Intl.__("Y1"), Intl.__("Z1")),
					new Loc2Panel() };
		}
		
		for (LocationPanel locPan : d_locPanels) {
			addSection(locPan);
		}
		
		d_widthPanel = new WidthPanel();
		addSeparator();
		addSection(d_widthPanel);
		
		d_slopePanel = new RiseRunPanel();
		addSeparator();
		addSection(d_slopePanel);
		
		// Null in two-point mode; propsChanged checks for null before using it, and any new use
		// must do the same.
		d_termPanel = ( d_onePointOption ) ? new TerminationPanel() : null;
		if (d_termPanel != null) {
			addSeparator();
			addSection(d_termPanel);
		}

		d_createPanel = new CreatePanel();
		addSeparator();
		addSection(d_createPanel);

	}

	@Override
	protected void propsChanged(StairBuilder props) {

		// Every section receives the same builder object, so edits in any section land on one
		// shared StairBuilder.
		for (LocationPanel locPan : d_locPanels) {
			locPan.setProps(props);
		}
		d_widthPanel.setProps(props);
		d_slopePanel.setProps(props);
		if ( d_termPanel != null ) d_termPanel.setProps(props);
		d_createPanel.setProps(props);
	}

	private abstract class LocPanel extends APropEditPanel<StairBuilder> {
		public LocPanel(Object changeEvents) {
			super(changeEvents);
		}
	}
	/**
	 * Edits the first point in both layouts, labelled X1/Y1/Z1 in two-point mode, and branches on
	 * the builder's concrete type because getP0 and setP0 are reached through two different
	 * builder classes.
	 */
	private class Loc1Panel extends LocationPanel<StairBuilder> {
		public Loc1Panel() {
			this(Intl.__("X"), Intl.__("Y"), Intl.__("Z"));
		}
		public Loc1Panel(String xlab, String ylab, String zlab) {
			super(xlab, ylab, zlab, StairBuilder.POINT_SET);
		}
		public void updateFromProps(StairBuilder props) {
			UnitPoint3D p0;
			if ( props instanceof OnePtStairBuilder ) {
				p0 = ((OnePtStairBuilder) props).getP0();
			}
			else { 
				p0 = ((TwoPtStairBuilder) props).getP0();
			}
			// A null start point leaves the fields untouched instead of overwriting what they
			// currently show.
			if ( p0 != null ) {
				setValue(p0);
			}
		}
		public void updateToProps(StairBuilder props) {
			// Mirrors updateFromProps: any builder that is not a OnePtStairBuilder is cast to
			// TwoPtStairBuilder, so a third StairBuilder subclass would throw ClassCastException
			// here.
			if ( props instanceof OnePtStairBuilder ) {
				((OnePtStairBuilder) props).setP0(getValue());
			}
			else {
				((TwoPtStairBuilder) props).setP0(getValue());
			}
		}
	}
	
	/**
	 * Edits the end point, read and written through getP2 and setP2; it is only created in
	 * two-point mode, where the builder is a TwoPtStairBuilder.
	 */
	private class Loc2Panel extends LocationPanel<StairBuilder> {
		public Loc2Panel() {
			super(Intl.__("X2"), Intl.__("Y2"), Intl.__("Z2"), StairBuilder.POINT_SET);
		}
		public void updateFromProps(StairBuilder props) {
			assert ( props instanceof TwoPtStairBuilder );
			UnitPoint3D p0 = ((TwoPtStairBuilder) props).getP2();
			if ( p0 != null ) {
				setValue(p0);
			}
		}
		public void updateToProps(StairBuilder props) {
			assert ( props instanceof TwoPtStairBuilder );
			((TwoPtStairBuilder) props).setP2(getValue());
		}
	}
	
	/**
	 * Edits the stair width (default 48 in) and the two door widths, and listens for the three
	 * width change events.
	 */
	private class WidthPanel extends APropEditPanel<StairBuilder> {
		public WidthPanel() {
			super(StairBuilder.WIDTH_CHANGED, 
					StairBuilder.DOOR1_WIDTH_CHANGED,
					StairBuilder.DOOR2_WIDTH_CHANGED);

			// Width
			d_width = initValueField(new MerlinUDF(48.0,NonSI.INCH));

			// Width door 1
			d_door1Width = initValueField(new MerlinUDF(1.0,NonSI.INCH));
			// Registers display strings for a null value, then starts the field at null, so an
			// unset door width stays separate from the 1 inch construction value.
			d_door1Width.aliasValue(null, new String[] { Intl.__("STAIR_WIDTH"), "" });
			d_door1Width.setValue(null);
			
			// Width door 2
			d_door2Width = initValueField(new MerlinUDF(1.0, NonSI.INCH));
			d_door2Width.aliasValue(null, new String[] { Intl.__("STAIR_WIDTH"), "" });
			d_door2Width.setValue(null);

			d_door1Width.setColumns(9);
			d_door2Width.setColumns(9);
			// Each label sits in column 0 and its field in column 1; the post-increment on the
			// field's add moves the next pair down one row.
			int row = 0;
			GridBagUtil.add(this, new guiLabel(Intl.__("Stair Width:")), 0,row,1,1,0,0,6,6,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(this, d_width,1,row++,1,1,0,0,6,0,GridBagConstraints.HORIZONTAL,0.0,0.0,GridBagConstraints.WEST);

			GridBagUtil.add(this, new guiLabel(Intl.__("Door1 Width:")), 0,row,1,1,0,0,6,6,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(this, d_door1Width,1,row++,1,1,0,0,6,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);

			GridBagUtil.add(this, new guiLabel(Intl.__("Door2 Width:")), 0,row,1,1,0,0,6,6,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(this, d_door2Width,1,row++,1,1,0,0,6,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
		
		}

		@Override protected void updateToProps(StairBuilder wc) {
			// The three setters sit between pause and resume; a new setter added here should stay
			// inside that pair so it is grouped with the others.
			wc.pause();
			wc.setWidth(d_width.getValue());
			wc.setDoor1Width(d_door1Width.getValue());
			wc.setDoor2Width(d_door2Width.getValue());
			wc.resume();
		}
		@Override protected void updateFromProps(StairBuilder wc) {
			d_width.setValue(wc.getWidth());
			d_door1Width.setValue(wc.getDoor1Width());
			d_door2Width.setValue(wc.getDoor2Width());
		}
		private final guiUnitDoubleField d_width,d_door1Width,d_door2Width;
	}

	/**
	 * Edits the tread rise and tread run, defaulting to 7 in and 11 in, and listens for the two
	 * tread change events.
	 */
	private class RiseRunPanel extends APropEditPanel<StairBuilder> {

		public RiseRunPanel() {
			super(StairBuilder.TRISE_CHANGED, StairBuilder.TRUN_CHANGED);

			// Tread Rise
			d_rise = initValueField(new MerlinUDF(7.0,NonSI.INCH));

			// Tread Run
			d_run = initValueField(new MerlinUDF(11.0,NonSI.INCH));
			
			int row = 0;
			GridBagUtil.add(this, new guiLabel(Intl.__("Tread Rise:")), 0,row,1,1,0,0,6,6,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(this, d_rise,1,row,1,1,0,0,6,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			row++;

			GridBagUtil.add(this, new guiLabel(Intl.__("Tread Run:")), 0,row,1,1,0,0,6,6,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(this, d_run,1,row,1,1,0,0,6,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			row++;
		}

		@Override protected void updateToProps(StairBuilder wc) {
			wc.pause();
			wc.setTreadRise(d_rise.getValue());
			wc.setTreadRun(d_run.getValue());
			wc.resume();
		}
		@Override protected void updateFromProps(StairBuilder wc) {
			d_rise.setValue(wc.getTreadRise());
			d_run.setValue(wc.getTreadRun());
		}
		private final guiUnitDoubleField d_rise,d_run;		
	}

	private class TerminationPanel extends APropEditPanel<StairBuilder> {
		/**
		 * Holds the criterion last read from or written to the builder; it starts as 17 steps,
		 * matching the step-count field's default.
		 */
		private ITermCriteria d_termCriteria = new StepCountTermCrit(17.0);
		
		public TerminationPanel() {
			super(StairBuilder.TERM_CRITERIA_CHANGED);

			d_stepCountRB = new guiRadioButton(Intl.__("Step Count:"));
			d_totalRiseRB = new guiRadioButton(Intl.__("Total Rise:"));
			d_totalRunRB = new guiRadioButton(Intl.__("Total Run:"));
			d_totalLengthRB = new guiRadioButton(Intl.__("Total Length"));
			
			// All four fields are limited by DoubleVR.above(0.0, false). The step count is a plain
			// number, while the three lengths carry units and default to metres.
			d_stepCountFld = initValueField(new guiDoubleField(17.0,DoubleVR.above(0.0,false)));
			d_totalRiseFld = initValueField(new MerlinUDF(10.0, DoubleVR.above(0.0,false), SI.METER));
			d_totalRunFld = initValueField(new MerlinUDF(5.0, DoubleVR.above(0.0,false), SI.METER));
			d_totalLengthFld = initValueField(new MerlinUDF(5.0,DoubleVR.above(0.0,false), SI.METER));

			d_stepCountFld.setColumns(6);
			d_totalRiseFld.setColumns(6);
			d_totalRunFld.setColumns(6);
			d_totalLengthFld.setColumns(6);
			
			// Pairs each radio button with its own input field through LinkStatus.
			LinkStatus.link(d_stepCountRB, new Component[] { d_stepCountFld });
			LinkStatus.link(d_totalRiseRB, new Component[] { d_totalRiseFld });
			LinkStatus.link(d_totalRunRB, new Component[] { d_totalRunFld });
			LinkStatus.link(d_totalLengthRB, new Component[] { d_totalLengthFld });
			
			// The group allows only one button to be selected, so updateToProps takes exactly one
			// branch.
			ButtonGroup bg = new ButtonGroup();
			bg.add(d_stepCountRB);
			bg.add(d_totalRiseRB);
			bg.add(d_totalRunRB);
			bg.add(d_totalLengthRB);
			
			// Matches the initial selection to the 17-step default criterion.
			d_stepCountRB.setSelected(true);

			// Lays the options out as a 2×2 grid: step count and total rise in rows 0 and 1 at
			// columns 0/2, total run and total length at columns 3/5.
			GridBagUtil.add(this, d_stepCountRB,0,0,1,1,0,0,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(this, d_stepCountFld,2,0,1,1,0,3,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			
			GridBagUtil.add(this, d_totalRiseRB,0,1,1,1,6,0,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(this, d_totalRiseFld,2,1,1,1,6,3,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			
			GridBagUtil.add(this, d_totalRunRB,3,0,1,1,0,9,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(this, d_totalRunFld,5,0,1,1,0,3,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			
			GridBagUtil.add(this, d_totalLengthRB,3,1,1,1,6,9,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);
			GridBagUtil.add(this, d_totalLengthFld,5,1,1,1,6,3,0,0,GridBagConstraints.NONE,0.0,0.0,GridBagConstraints.WEST);

		}

		@Override protected void updateToProps(StairBuilder wc) {
			assert ( wc instanceof OnePtStairBuilder);
			
			OnePtStairBuilder opsb = (OnePtStairBuilder)wc;
			// Length criteria are converted to metres and passed as bare doubles. For example, a
			// total rise entered as 120 in becomes RiseTermCrit(3.048).
			if ( d_stepCountRB.isSelected() ) {
				d_termCriteria = new StepCountTermCrit((Double) d_stepCountFld.getValue());
			}
			else if ( d_totalRiseRB.isSelected() ) {
				UnitDouble udRise = d_totalRiseFld.getValue().convert(SI.METER);
				d_termCriteria = new RiseTermCrit(udRise.getValueNoUnit());
			}
			else if ( d_totalRunRB.isSelected() ) {
				UnitDouble udRun = d_totalRunFld.getValue().convert(SI.METER);
				d_termCriteria = new RunTermCrit(udRun.getValueNoUnit());
			}
			else if ( d_totalLengthRB.isSelected() ) {
				UnitDouble udLen = d_totalLengthFld.getValue().convert(SI.METER);
				d_termCriteria = new LengthTermCrit(udLen.getValueNoUnit());
			}
			// If no button is selected, the criterion kept from before is written back unchanged.
			opsb.setTermCriteria(d_termCriteria);
		}
		
		@Override protected void updateFromProps(StairBuilder wc) {
			assert (	wc instanceof OnePtStairBuilder);
			OnePtStairBuilder opsb = (OnePtStairBuilder)wc;
			// Reading each criterion's public field and tagging it with SI.METER reverses the
			// conversion in updateToProps. A criterion of any other type, or null, leaves the
			// buttons and fields as they were.
			d_termCriteria = opsb.getTermCriteria();
			
			if ( d_termCriteria instanceof StepCountTermCrit) {
				d_stepCountRB.setSelected(true);
				d_stepCountFld.setValue(((StepCountTermCrit)d_termCriteria).d_numSteps);
			}
			else if ( d_termCriteria  instanceof RiseTermCrit) {
				d_totalRiseRB.setSelected(true);
				double riseNoUnits = ((RiseTermCrit)d_termCriteria).d_rise;
				d_totalRiseFld.setValue(new UnitDouble(riseNoUnits, SI.METER));
			}
			else if ( d_termCriteria instanceof RunTermCrit) {
				d_totalRunRB.setSelected(true);
				double runNoUnits= ((RunTermCrit)d_termCriteria).d_maxRun;
				d_totalRunFld.setValue(new UnitDouble(runNoUnits, SI.METER));
			}
			else if ( d_termCriteria instanceof LengthTermCrit) {
				d_totalLengthRB.setSelected(true);
				double lenNoUnits = ((LengthTermCrit)d_termCriteria).d_maxLength;
				d_totalLengthFld.setValue(new UnitDouble(lenNoUnits, SI.METER));
			}
		}
		
		private guiRadioButton d_stepCountRB;
		private guiRadioButton d_totalRiseRB;
		private guiRadioButton d_totalRunRB;
		private guiRadioButton d_totalLengthRB;
		
		private guiDoubleField d_stepCountFld;
		private guiUnitDoubleField d_totalRiseFld;
		private guiUnitDoubleField d_totalRunFld;
		private guiUnitDoubleField d_totalLengthFld;
	};

	/**
	 * Enables or disables the Create button from the builder's validity and listens for
	 * VALIDITY_CHANGES; it sends nothing back to the builder.
	 */
	private class CreatePanel extends APropEditPanel<StairBuilder> {
		public CreatePanel() {
			super(StairBuilder.VALIDITY_CHANGES);
			d_createButton = new JButton(Intl.__("Create"));
			d_createButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Calls finish on the panel's current builder, as returned by props() when the
					// button is clicked.
					props().finish();
				}});
			GridBagUtil.add(this, d_createButton, 0, 1, 1,1,6,6,0,0, GridBagConstraints.NONE, 0.0,0.0,GridBagConstraints.WEST);
 		}
		@Override
		public void updateFromProps(StairBuilder props) {
		    d_createButton.setEnabled(props.isStairValid());
		}
		@Override
		public void updateToProps(StairBuilder props) {}

		private final JButton d_createButton;
	}
};
