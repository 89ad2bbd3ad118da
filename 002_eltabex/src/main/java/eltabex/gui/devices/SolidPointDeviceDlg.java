/*
 * Builds a dialog for editing a point measuring device in the solid. The dialog stacks three
 * sections: a quantity combo with a card of extra properties for that quantity, an alarm panel,
 * and an attached-location panel. Item listeners on the measurement combo keep both the visible
 * property card and the alarm panel's current measurement in step with the selection. load fills
 * the location, data and alarm panels from an existing measurer. save either builds a new measurer
 * subclass chosen by the selected quantity (when given null) or updates the given one in place,
 * and then stores the alarm info on the result.
 */
package eltabex.gui.devices;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JFrame;
import javax.swing.JSeparator;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.measure.ObjectMsr;
import eltabex.gui.comboboxes.MeasurementComboBox;
import eltabex.gui.geom.AttachedPointLocPanel;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

/**
 * Point device in the solid, e.g. heat guage or pressure
 *
 */
public class SolidPointDeviceDlg extends AMsrDeviceDlg<SolidPointMeasurer>
{
	/**
	 * Panel containing alarm functionality
	 */
	private final AlarmInfoPanel d_alarmPanel;
	
	/**
	 * The data for this device
	 */
	private final SolidPointDeviceDataPanel d_dataPanel;

	/**
	 * Panel for solid-phase location
	 */
	private final AttachedPointLocPanel d_solidPointLocPanel;

	
	public SolidPointDeviceDlg(final JFrame owner, PyroMod pyMod)
	{
		super(owner, Intl.__("Solid-phase Device"), pyMod, Intl.__("Device Name"), Intl.__("SOLID"));
		
		d_dataPanel = new SolidPointDeviceDataPanel(pyMod);
		d_solidPointLocPanel = new AttachedPointLocPanel();
		// The alarm panel must be built after the data panel, because it takes its starting
		// measurement from the combo's initial selection.
		d_alarmPanel = new AlarmInfoPanel((Measurement) d_dataPanel.d_measCombo.getSelectedItem());
		
		// This listener only updates the alarm panel; the data panel registers its own listener on
		// the same combo to switch the property card.
		d_dataPanel.d_measCombo.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e) {
				d_alarmPanel.setCurrentMsr((Measurement) d_dataPanel.d_measCombo.getSelectedItem());
			}
		});

		guiPanel panel = getDialogPane();

		int row = 0;
		
		// Rows start at 1 because ++row pre-increments from 0. Each section spans three columns,
		// and the separators get 6 px of top padding.
		GridBagUtil.add(panel, d_dataPanel,			0, ++row, 3, 1, 0, 0, 6, 
				12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.add(panel, new JSeparator(),	0, ++row, 3, 1, 6, 0, 12, 
				0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(panel, d_alarmPanel,	    0, ++row, 3, 1, 0, 0, 12, 
				0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

		GridBagUtil.add(panel, new JSeparator(),	0, ++row, 3, 1, 6, 0, 12, 
				0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.add(panel, d_solidPointLocPanel, 0, ++row, 3, 1, 0, 0, 0, 
						0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); 

		GridBagUtil.addGlue(panel);
	
		// The extra height is the tallest property card plus padding, so the dialog leaves room
		// for whichever card a later quantity change shows.
		Dimension dim = panel.getPreferredSize();
		dim.height += d_dataPanel.getExtraHeight();
		panel.setPreferredSize(dim);
	}

	public void load(SolidPointMeasurer spm)
	{
		// The superclass loads its part first, then each sub-panel loads its own part of the
		// measurer.
		super.load(spm);
		d_solidPointLocPanel.load(spm.getAttachedLocation());
		d_dataPanel.load(spm);
		
		d_alarmPanel.load(spm.getMeasurement(), spm.getMsrInfo().getAlarmInfo());
	}

	public SolidPointMeasurer save(SolidPointMeasurer msr)
	{
		// The data panel returns a new object when msr is null, so msr is reassigned before the
		// alarm info is set on it.
		msr = d_dataPanel.save(msr, getDevcName(), d_solidPointLocPanel.getAttachedPointLoc());
		msr.getMsrInfo().setAlarmInfo(d_alarmPanel.save());
		
		return msr;
	}
	
	protected Measurement getNewMsr()
	{
		// The new device's measurement is whatever the quantity combo currently shows.
		return (Measurement)d_dataPanel.d_measCombo.getSelectedItem();
	}
	
	//---------------------------------- -PROPS PANELS  -----------------------------------
	
	public static class GuageHeatFluxProps extends guiPanel
	{
		private final UnitSystem d_currentUS;
		private guiConstUnitDoubleField d_temp;
		
		public GuageHeatFluxProps()
		{
			// The unit system is read once here, so the field's unit is fixed to the temperature
			// unit in force when the panel is built.
			d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
			
			guiLabel tempLab = new guiLabel(Intl.__("Guage Temperature")+":");
			
			d_temp = new guiConstUnitDoubleField(d_currentUS.getTempUnit());
			d_temp.aliasValue(null, new String[] { "TMPA", "" });
			// The gauge temperature starts empty until setTemp supplies a value.
			d_temp.setValue(null);
			guiLabel tempUnitLab = new guiLabel(d_temp.getUnit().toString());	
			
			setLayout(new GridBagLayout());
			GridBagUtil.add(this, tempLab,		0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_temp,		1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, tempUnitLab,	2, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			
			GridBagUtil.addGlue(this);
		}
		
		public UnitDouble getTemp() { return (UnitDouble)d_temp.getValue(); }
		
		public void setTemp(UnitDouble temp) { d_temp.setValue(temp); }	
	}
	
	public static class PressureCoeffProps extends guiPanel
	{
		private final UnitSystem d_currentUS;
		private guiConstUnitDoubleField d_vel;
		
		public PressureCoeffProps()
		{
			d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
			
			guiLabel velLab = new guiLabel(Intl.__("Characteristic Velocity")+":");
			
			// The default velocity comes from a temporary PressureCoeffMeasurer, so the field
			// starts from the same value a new measurer would have.
			d_vel = new guiConstUnitDoubleField(d_currentUS.getVelocityUnit(), 
									new PressureCoeffMeasurer("", null).getCharacteristicVel());
			guiLabel velUnitLab = new guiLabel(d_vel.getUnit().toString());	
			
			setLayout(new GridBagLayout());
			GridBagUtil.add(this, velLab,		0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_vel,		1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, velUnitLab,	2, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			
			GridBagUtil.addGlue(this);
		}
		
		public UnitDouble getVel() { return (UnitDouble)d_vel.getValue(); }
		
		public void setVel(UnitDouble vel) { d_vel.setValue(vel); }	
	}
	
	/**
	 * For now similar to PressureCoeffProps
	 */
	public static class DepthProps extends guiPanel
	{
		private final UnitSystem d_currentUS;
		private guiConstUnitDoubleField d_depth;
		
		public DepthProps(UnitDouble defValue)
		{
			d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
			
			setLayout(new GridBagLayout());
			
			guiLabel depthLab = new guiLabel(Intl.__("Surface Depth")+":");
			
			// The default is supplied by the caller; the data panel passes 0 m.
			d_depth = new guiConstUnitDoubleField(d_currentUS.getLengthUnit(),
												  defValue);
			
			guiLabel depthUnitLab = new guiLabel(d_depth.getUnit().toString());		
			
			GridBagUtil.add(this, depthLab,	0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_depth,	1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, depthUnitLab, 2, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			
			GridBagUtil.addGlue(this);
		}
		
		public UnitDouble getDepth() { return (UnitDouble)d_depth.getValue(); }
		
		public void setDepth(UnitDouble depth) { d_depth.setValue(depth); }	
	}
	
	public class SolidPointDeviceDataPanel extends guiPanel
	{
		private final DeviceManager d_mgr;
		
		private final guiComboBox<Measurement> d_measCombo;
		
		/**
		 * Props panels
		 */
		private final GuageHeatFluxProps d_heatFluxPanel;
		private final PressureCoeffProps d_pressCoeffPanel;
		private final DepthProps d_surfDepthPanel;
		
		private guiPanel d_cardPanel;
		private CardLayout d_cardLayout;
		
		/**
		 * This is the card key for the depth card, which inside-wall temperature and solid density
		 * quantities share. The other two cards are keyed by their measurement description, which
		 * is also the name updateCardSelect passes to show.
		 */
		private static final String SURFACE_DEPTH = "SURFACE_DEPTH";
		
		/**
		 * Constructor
		 * @param pyMod model
		 */
		public SolidPointDeviceDataPanel(PyroMod pyMod)
		{
			d_mgr = pyMod.getDevices();
			setLayout(new GridBagLayout());
			
			guiLabel quantLab = new guiLabel(Intl.__("Quantity")+":");
			
			// The combo offers only measurements matching the solid point measurer's output type
			// and its one quantity type.
			d_measCombo = new MeasurementComboBox(pyMod.getMeasurements(),
					SolidPointMeasurer.getOutputType(),
					new int[]{SolidPointMeasurer.getQuantityType()});
			
			// The minimum size is pinned to the preferred size so the grid bag layout does not
			// shrink the combo.
			d_measCombo.setMinimumSize(d_measCombo.getPreferredSize());

			d_cardLayout = new CardLayout();
			d_cardPanel = new guiPanel(d_cardLayout);
			d_heatFluxPanel = new GuageHeatFluxProps();
			d_pressCoeffPanel = new PressureCoeffProps();
			d_surfDepthPanel = new DepthProps(new UnitDouble(0.0, SI.METER));
			
			d_cardPanel.add(d_heatFluxPanel,Measurements.GAUGE_HEAT_FLUX.getDescription());
			d_cardPanel.add(d_pressCoeffPanel, Measurements.PRESSURE_COEFFICIENT.getDescription());
			d_cardPanel.add(d_surfDepthPanel, SURFACE_DEPTH);
			
			d_measCombo.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent arg0) 
				{ updateCardSelect(); }
			});
			
			GridBagUtil.add(this, quantLab,0, 0,1,1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_measCombo,1, 0,1,1, 0, 0, 0, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);		
			
			GridBagUtil.add(this,d_cardPanel,0, 1,2, 1, 6, 0, 0, 0, GridBagConstraints.NONE, 10.0, 0.0, GridBagConstraints.WEST);
			// The card panel starts hidden, and the call below immediately decides its visibility
			// from the initial selection.
			d_cardPanel.setVisible(false);
			
			updateCardSelect();
		}
		
		/**
		 * Called from the item listener on d_measCombo. Looks at what quantity
		 * is currently selected and displays the appropriate properties panel (or 
		 * no panel if there aren't any properties)
		 */
		private void updateCardSelect()
		{			
			// This requires the combo to have a selection, since equals is called on sel.
			Measurement sel = (Measurement)d_measCombo.getSelectedItem();
			
			//determine the appropriate panel and show it
			if (sel.equals(Measurements.GAUGE_HEAT_FLUX) || 
				sel.equals(Measurements.PRESSURE_COEFFICIENT)) 
			{
				// This works because these cards were added under the same description strings.
				// For example, choosing gauge heat flux shows the gauge temperature card.
				d_cardLayout.show(d_cardPanel, sel.getDescription());
				d_cardPanel.setVisible(true);
			}
			else if (sel.equals(Measurements.INSIDE_WALL_TEMPERATURE)
					|| SolidDensityMeasurer.isMeasurementValid(sel))
			{
				d_cardLayout.show(d_cardPanel, SURFACE_DEPTH);
				d_cardPanel.setVisible(true);
			}
			else
				d_cardPanel.setVisible(false);
		}
		
		/**
		 * Load data into this panel from the measurer, allowing any
		 * necessary combo-boxes to be filtered.
		 * @param spm point device measurer
		 */
		public void load(SolidPointMeasurer spm)
		{
			// A gauge, pressure or inner-temperature measurer is edited in place by save and
			// cannot change class, so the combo is disabled for it. A solid density measurer keeps
			// the combo enabled but limited to valid density measurements. A plain measurer loses
			// every special quantity, so it cannot be switched to one that needs a subclass.
			if (spm instanceof GaugeHeatFluxMeasurer)
			{
				d_heatFluxPanel.setTemp(((GaugeHeatFluxMeasurer) spm).getGaugeTemperature());
				d_measCombo.setEnabled(false);
			}
			else if (spm instanceof PressureCoeffMeasurer)
			{
				d_pressCoeffPanel.setVel(((PressureCoeffMeasurer) spm).getCharacteristicVel());
				d_measCombo.setEnabled(false);				
			}			
			else if (spm instanceof InnerTempMeasurer)
			{
				d_surfDepthPanel.setDepth(((InnerTempMeasurer)spm).getDepth());
				d_measCombo.setEnabled(false);
			}
			else if (spm instanceof SolidDensityMeasurer)
			{
				d_surfDepthPanel.setDepth(((SolidDensityMeasurer) spm).getDepth());
				d_measCombo.setItems(SolidDensityMeasurer.getValidMeasurements(getModel().getMeasurements()));
			}
			else
			{
				d_measCombo.removeItem(Measurements.GAUGE_HEAT_FLUX);
				d_measCombo.removeItem(Measurements.PRESSURE_COEFFICIENT);
				d_measCombo.removeItem(Measurements.INSIDE_WALL_TEMPERATURE);
				
				for(Measurement m: SolidDensityMeasurer.getValidMeasurements(getModel().getMeasurements()))
					d_measCombo.removeItem(m);
				
				d_measCombo.setEnabled(true);				
			}

			// Selecting after filtering keeps the device's own measurement shown. The explicit
			// update covers the case where setting the same item fires no item event.
			d_measCombo.setSelectedItem(spm.getMeasurement());
			updateCardSelect();
		}
		
		/**
		 * Save data in this panel to the measurer
		 * @param msr measurer
		 * @param name measurer name
		 * @param apl measurer location
		 * @return saved measurer
		 */
		public SolidPointMeasurer save(SolidPointMeasurer msr, String name, AttachedPointLoc apl)
		{
			// A null measurer means a new device, and the class is picked from the selected
			// quantity. For example, PRESSURE_COEFFICIENT gives a PressureCoeffMeasurer holding
			// the velocity card's value. Any quantity not matched falls through to a plain
			// SolidPointMeasurer.
			if (msr == null)
			{
				Measurement msrt = (Measurement)d_measCombo.getSelectedItem();
				if (msrt.equals(Measurements.GAUGE_HEAT_FLUX))
					return new GaugeHeatFluxMeasurer(name, 
							d_heatFluxPanel.getTemp(), apl);
				else if (msrt.equals(Measurements.PRESSURE_COEFFICIENT))
					return new PressureCoeffMeasurer(name, 
							d_pressCoeffPanel.getVel(), apl);
				else if (msrt.equals(Measurements.INSIDE_WALL_TEMPERATURE))
					return new InnerTempMeasurer(name, 
							d_surfDepthPanel.getDepth(), apl);
				else if (SolidDensityMeasurer.isMeasurementValid(msrt))
					return new SolidDensityMeasurer(name, 
							(ObjectMsr)msrt, 
							d_surfDepthPanel.getDepth(),apl);
				else
					return new SolidPointMeasurer(name,
							(Measurement)d_measCombo.getSelectedItem(),apl);
			}
			
			// For an existing device, the rename task from the device manager is run directly
			// rather than through a task manager.
			d_mgr.taskRename(msr, name).run();
			
			// The subclass branches copy their card value. Solid density and plain measurers also
			// take the selected measurement, since only their combo can be enabled.
			if (msr instanceof GaugeHeatFluxMeasurer)
				((GaugeHeatFluxMeasurer) msr).setGaugeTemperature(d_heatFluxPanel.getTemp());
			else if (msr instanceof PressureCoeffMeasurer)
				((PressureCoeffMeasurer) msr).setCharacteristicVel(d_pressCoeffPanel.getVel());
			else if (msr instanceof InnerTempMeasurer)
				((InnerTempMeasurer)msr).setDepth(d_surfDepthPanel.getDepth());
			else if (msr instanceof SolidDensityMeasurer)
			{
				SolidDensityMeasurer sdm = (SolidDensityMeasurer)msr;
				updateMsr(sdm);
				sdm.setDepth(d_surfDepthPanel.getDepth());
			}
			else
				updateMsr(msr);		
			
			// The location is applied last, for every kind of existing measurer.
			msr.setLocation(apl);
			
			return msr;
		}
		
		/**
		 * Sets the selected measurement and its unit into the measurer
		 * @param devc measuring device
		 */
		private void updateMsr(AMeasuringDevc devc)
		{
			Measurement newMsr = (Measurement)d_measCombo.getSelectedItem();
			
			// The unit is looked up in the application's unit system from the new measurement's
			// unit type and stored with it.
			UnitSystem us = EltaBex.getApp_2().getUnitSystem();
			Unit newUnit = us.getUnit(newMsr.getUnitType());
			
			devc.setMeasurement(newMsr, newUnit);
		}
		
		public int getExtraHeight()
		{
			// Taking the maximum over all three cards makes the reserved space fit any of them.
			// For example, heights of 24, 24 and 26 return 26 + 10 = 36.
			int max = Math.max(d_heatFluxPanel.getPreferredSize().height, 
					d_pressCoeffPanel.getPreferredSize().height);
			
			max = Math.max(max,	d_surfDepthPanel.getPreferredSize().height);
			return max + 10;	//padding
		}
		
	}

}
