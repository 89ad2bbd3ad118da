/*
 * Dialog for a layer zoning measurer. It shows three output rows (layer height, upper temperature,
 * lower temperature), each a checkbox with an alarm panel that is visible only while the box is
 * checked, then a Path separator and a beam line segment editor. The constructor loads a default
 * measurer named LAYER so the widgets have a starting state. load copies the measurer's three
 * output infos and its beam into the panels. save builds a new measurer when given null or updates
 * the given one, and on both paths writes back the alarm info of all three outputs.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JFrame;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.MeasureOutInfo;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.gui.geom.LineSeg3DPanel;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;

//******************************************************************
public class LayerInformationMeasurerDlg extends ADeviceDlg<LayerMeasurer>
{
	private final LayerInfoDataPanel d_dataPanel = new LayerInfoDataPanel();
	private final LineSeg3DPanel d_beamLocPanel = new LineSeg3DPanel();

	//******************************************************************
	public LayerInformationMeasurerDlg(JFrame owner, PyroMod pyMod)
	{
//	Initialize the dialog
		super(owner, Intl.__("Layer Zoning Device"), pyMod
			, Intl.__("Device Name"), Intl.__("LAYER"));

		guiPanel panel = this.getDialogPane();

		GridBagUtil.add(panel, this.d_dataPanel, 
			0, 1,
			2, 1,
			0, 0,
			6, 12, GridBagConstraints.NONE,
			0.0, 0.0, GridBagConstraints.WEST);
		
		TitleSeparator path = new TitleSeparator(Intl.__("Path"));
		GridBagUtil.add(panel, path, 
			0, 2,
			2, 1,
			0, 0,
			6, 0, GridBagConstraints.HORIZONTAL,
			0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, this.d_beamLocPanel, 
			0, 3,
			2, 1,
			0, 12,
			0, 0, GridBagConstraints.NONE,
			0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.addGlue(panel);
		
		// Loading a fresh measurer here gives every checkbox, every alarm panel and the beam panel
		// a starting state before the caller loads a real device.
		this.load(new LayerMeasurer(Intl.__("LAYER")));
	}

	//******************************************************************
	public void load(LayerMeasurer lm)
	{
		super.load(lm);
				
		// These calls reach into the private fields of the nested panels, which Java allows within
		// one top-level class.
		this.d_dataPanel.d_heightInfo.load(lm.getHeightInfo());
		this.d_dataPanel.d_lowerTempInfo.load(lm.getLowerTempInfo());
		this.d_dataPanel.d_upperTempInfo.load(lm.getUpperTempInfo());
		
		this.d_beamLocPanel.load(lm.getBeam());
	}

	//******************************************************************
	public LayerMeasurer save(LayerMeasurer lm)
	{
		// A null measurer means a new device, created from the name and the three enabled flags.
		// For an existing device, the else branch goes through super.save and the setters instead.
		if (lm == null)
		{
			lm = new LayerMeasurer(this.getDevcName()
				, this.d_dataPanel.d_heightInfo.d_enabled.isSelected()
				, this.d_dataPanel.d_upperTempInfo.d_enabled.isSelected()
				, this.d_dataPanel.d_lowerTempInfo.d_enabled.isSelected()
				, this.d_beamLocPanel.getBeamLoc());
		}
		else
		{
			super.save(lm);
			
			lm.setMeasures(this.d_dataPanel.d_heightInfo.d_enabled.isSelected()
				, this.d_dataPanel.d_lowerTempInfo.d_enabled.isSelected()
				, this.d_dataPanel.d_upperTempInfo.d_enabled.isSelected());

			lm.setBeam(this.d_beamLocPanel.getBeamLoc());
		}
		
		// This runs on both paths, so a newly created measurer also gets the alarm settings
		// entered before it existed.
		lm.getHeightInfo().setAlarmInfo(this.d_dataPanel.d_heightInfo.d_alarmPanel.save());
		lm.getLowerTempInfo().setAlarmInfo(this.d_dataPanel.d_lowerTempInfo.d_alarmPanel.save());
		lm.getUpperTempInfo().setAlarmInfo(this.d_dataPanel.d_upperTempInfo.d_alarmPanel.save());

		return lm;
	}

	//******************************************************************
	public class LayerInfoDataPanel extends guiPanel
	{
		private final OutputInfo d_heightInfo;
		private final OutputInfo d_lowerTempInfo;
		private final OutputInfo d_upperTempInfo;

		//******************************************************************
		public LayerInfoDataPanel()
		{
			this.setLayout(new GridBagLayout());
			
			// The three outputs are created in height, upper, lower order and laid out in the same
			// order in rows 1 to 3.
			this.d_heightInfo = new OutputInfo(Intl.__("Measure Layer Height"), Measurements.LAYER_HEIGHT);
			this.d_upperTempInfo = new OutputInfo(Intl.__("Measure Upper Temperature"), Measurements.UPPER_TEMPERATURE);
			this.d_lowerTempInfo = new OutputInfo(Intl.__("Measure Lower Temperature"), Measurements.LOWER_TEMPERATURE);
							
			GridBagUtil.add(this, this.d_heightInfo, 
				0, 1,
				2, 1,
				0, 0,
				6, 12, GridBagConstraints.NONE,
				0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, this.d_upperTempInfo, 
				0, 2,
				2, 1,
				0, 0,
				6, 12, GridBagConstraints.NONE,
				0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, this.d_lowerTempInfo, 
				0, 3,
				2, 1,
				0, 0,
				0, 12, GridBagConstraints.NONE,
				0.0, 0.0, GridBagConstraints.WEST);
			
			GridBagUtil.addGlue(this);
		}
		
		/**
		 * A checkbox enabling one layer output, with its alarm settings.
		 */
		private class OutputInfo extends guiPanel
		{
			private final guiCheckBox d_enabled;
			private final AlarmInfoPanel d_alarmPanel;
			/**
			 * Kept so that load can hand this row's measurement to the alarm panel.
			 */
			private final Measurement d_msr;
			
			public OutputInfo(String name, Measurement msr)
			{				
				super(new GridBagLayout());
				
				this.d_msr = msr;
				
				this.d_enabled = new guiCheckBox(name);

				this.d_alarmPanel = new AlarmInfoPanel(msr, AlarmInfoPanel.LAYOUT_HORIZONTAL);
				// Hidden until the checkbox is ticked. The item listener below keeps the panel's
				// visibility in step with the box.
				this.d_alarmPanel.setVisible(false);
				
				this.d_enabled.addItemListener(new ItemListener()
				{
					public void itemStateChanged(ItemEvent e)
					{
						OutputInfo.this.d_alarmPanel.setVisible(OutputInfo.this.d_enabled.isSelected());
						
						// Showing or hiding an alarm panel changes the dialog's preferred size, so
						// the whole dialog is packed again.
						LayerInformationMeasurerDlg.this.pack();
					}
				});
				
				// Apart from visibility, the alarm panel is also tied to the checkbox through
				// LinkStatus.
				LinkStatus.link(this.d_enabled, new Component[] { this.d_alarmPanel });
				
			//	Layout the panel
				GridBagUtil.add(this, this.d_enabled, 
					0, 1,
					1, 1,
					0, 0,
					6, 0, GridBagConstraints.NONE,
					0.0, 0.0, GridBagConstraints.WEST);
					
				GridBagUtil.add(this, this.d_alarmPanel, 
					0, 2,
					1, 1,
					0, 18,
					0, 0, GridBagConstraints.NONE,
					0.0, 0.0, GridBagConstraints.WEST);
					
		//	Add a glue component so we have left alignment for the widgets
				GridBagUtil.addGlue(this);
			}

			//*******************************************************************************
			private void load(MeasureOutInfo info)
			{
				// The alarm panel is loaded for disabled outputs too, since save writes the alarm
				// info of all three outputs back.
				this.d_enabled.setSelected(info.isEnabled());

				this.d_alarmPanel.load(this.d_msr, info.getAlarmInfo());
			}
			
		}
	}
}
