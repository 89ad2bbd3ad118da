/*
 * Provides the edit dialog for an aspirator: a bypass flow-rate field, a table of every aspirator
 * sampler in the model, an alarm panel and a location panel, stacked below the base dialog's own
 * rows. load copies an aspirator's values into each panel. save either builds a new Aspirator from
 * those panels or writes them back into the one passed in, and in both cases it then applies the
 * alarm info and the sampler lines. The sampler table holds per-row enabled flags, delays and
 * flowrates in arrays whose order matches the sorted sampler list built once, when the dialog is
 * created.
 */
package eltabex.gui.devices;

import static eltabex.Intl.__;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.Aspirator.SamplerLine;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.gui.geom.FreePointLocPanel;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.NamedSorter;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.units.UnitDouble;
import melvotra.util.FilteredCollection;
import melvotra.util.SortCache;

public class AspiratorDlg extends ADeviceDlg<Aspirator>
{
	private final AspiratorDataPanel d_dataPanel = new AspiratorDataPanel();
	private final FreePointLocPanel d_pointLocPanel = new FreePointLocPanel();
	private final SamplerPanel d_samplerPanel;
	private final AlarmInfoPanel d_alarmPanel;
	
	public AspiratorDlg(JFrame f, PyroMod pm) {
		super(f, __("Aspirator"), pm, __("Aspirator Name"), __("ASP"));
		// The alarm panel is tied to the Aspirator.ASPIRATION measurement, so its alarm settings
		// apply to that measurement.
		d_alarmPanel = new AlarmInfoPanel(Aspirator.ASPIRATION);
		guiPanel pane = this.getDialogPane();
		TitleSeparator samplersLbl = new TitleSeparator(__("Input Samplers"));
		d_samplerPanel = new SamplerPanel(pm);
		
		// Each add pre-increments row, so the components fill grid rows 2 to 8 in order: data
		// panel, "Input Samplers" title, sampler table, separator, alarm panel, separator,
		// location.
		int row = 1;
		GridBagUtil.add(pane, d_dataPanel, 0, ++row, 3, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		++row;
		GridBagUtil.add(pane, samplersLbl, 0, row, 3, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		// This is the only component that fills in both directions with both weight arguments at
		// 1, so it takes any extra space when the dialog grows.
		GridBagUtil.add(pane, d_samplerPanel, 0, ++row, 3, 1, 0, 12, 6, 12, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);
		GridBagUtil.add(pane, new JSeparator(), 0, ++row, 3, 1, 6, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, d_alarmPanel, 0, ++row, 3, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, new JSeparator(), 0, ++row, 3, 1, 6, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, d_pointLocPanel, 0, ++row, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
	}
	
	public void load(Aspirator asp) {
		super.load(asp);
		d_dataPanel.setFlowRate(asp.getBypassFlowrate());
		d_pointLocPanel.load(asp.getLocation());
		d_alarmPanel.load(asp.getMeasurement(), asp.getMsrInfo().getAlarmInfo());
		d_samplerPanel.load(asp);
	}
	
	/**
	 * A null argument means a new device, which is built from the name and panel values; the base
	 * save runs only for an existing aspirator. Alarm info and sampler lines are applied in both
	 * cases.
	 */
	public Aspirator save(Aspirator obj) {
		if(obj == null) {
			obj = new Aspirator(this.getDevcName(), d_dataPanel.getFlowRate(), d_pointLocPanel.getFreePointLoc());
		} else {
			super.save(obj);
			obj.setBypassFlowrate(d_dataPanel.getFlowRate());
			obj.setLocation(d_pointLocPanel.getFreePointLoc());
		}
		obj.getMsrInfo().setAlarmInfo(d_alarmPanel.save());
		d_samplerPanel.save(obj);
		return obj;
	}
	
	/**
	 * Shows the sampler table only when the model has at least one sampler; otherwise it shows a
	 * message and d_table stays null.
	 */
	private class SamplerPanel extends guiPanel
	{
		private final SamplerTableModel d_tableModel;
		private guiTable d_table;
		
		public SamplerPanel(PyroMod pm) {
			super(new BorderLayout());
			d_tableModel = new SamplerTableModel(pm);
			//check to see if there are any samplers in the model
			if(d_tableModel.getRowCount() > 0) {
				d_table = new guiTable(d_tableModel, JTable.AUTO_RESIZE_OFF);
				guiTableEditor scroll = new guiTableEditor(d_table, 0);
				// autoSizeColumns returns the total column width, which becomes the scroll pane's
				// preferred width at a fixed height of 100.
				int w = d_table.autoSizeColumns(true, 100);
				scroll.setPreferredSize(new Dimension(w, 100));
				add(scroll, BorderLayout.CENTER);
			} else {
				add(new guiLabel(__("There are currently no samplers in the model.")),
									BorderLayout.CENTER);
			}
		}
		
		public void load(Aspirator asp) {
			d_tableModel.load(asp);
		}
		
		public void save(Aspirator asp) {
			d_tableModel.save(asp);
		}
		
		/**
		 * Commits any cell still being edited into the model before validation, so a value typed
		 * but not confirmed is not lost. With no table (d_table null) or modify false, it only
		 * runs the base validation.
		 */
		public boolean validateData(boolean isFinal, boolean modify) {
			if(d_table != null && modify) {
				d_table.commitEditing();
			}
			return super.validateData(isFinal, modify);
		}
		
		/**
		 * Row m always refers to d_samplers.get(m); the three arrays are sized to the sampler
		 * count at construction and are indexed by the same row.
		 */
		private class SamplerTableModel extends AbstractTableModel
		{
			private final Unit d_frUnit;
			private final Unit d_delayUnit;
			private final boolean d_enabled[];
			private final Double d_delays[];
			private final Double d_flowrates[];
			private final SortCache<AspiratorSampler> d_samplers;
			
			public SamplerTableModel(PyroMod pm) {
				// Keeps only the AspiratorSampler devices from the model and orders them with
				// NamedSorter; that order fixes which row each sampler gets.
				d_samplers = new SortCache<AspiratorSampler>(new FilteredCollection(pm.getDevices().toCollection(),
						AspiratorSampler.class), new NamedSorter());
				d_enabled = new boolean[d_samplers.size()];
				UnitSystem us = EltaBex.getApp().getUnitSystem();
				d_frUnit = us.getUnit(UnitSystem.MASS_FLOW);
				d_delayUnit = us.getUnit(UnitSystem.TIME);
				// A SamplerLine built with no sampler supplies the default delay and flowrate.
				// These are converted into the display units so that rows which are not enabled
				// still show starting values.
				SamplerLine defSampLine = new SamplerLine(null);
				Arrays.fill(d_enabled, false);
				d_delays = new Double[d_samplers.size()];
				Arrays.fill(d_delays, defSampLine.d_delay.getValue(d_delayUnit));
				d_flowrates = new Double[d_samplers.size()];
				Arrays.fill(d_flowrates, defSampLine.d_flowrate.getValue(d_frUnit));
			}
			
			/**
			 * Builds a fresh line list from the rows that are enabled and have both a delay and a
			 * flowrate. For example, with three samplers where row 0 is enabled, row 1 is enabled
			 * but its delay is cleared, and row 2 is not enabled, only row 0's sampler is saved.
			 * The line list replaces the aspirator's existing lines.
			 */
			public void save(Aspirator asp) {
				List<SamplerLine> lines = new ArrayList<SamplerLine>();
				for(int m = 0; m < d_enabled.length; ++m) {
					if(d_enabled[m] && d_flowrates[m] != null && d_delays[m] != null) {
						// The table values are plain numbers in the display units, so they are
						// wrapped back with those same units.
						UnitDouble flowrate = new UnitDouble(d_flowrates[m], d_frUnit);
						UnitDouble delay = new UnitDouble(d_delays[m], d_delayUnit);
						lines.add(new SamplerLine(d_samplers.get(m), flowrate, delay));
					}
				}
				asp.setSamplerLines(lines);
			}
			
			/**
			 * Marks each of the aspirator's samplers as enabled in its row and shows its delay and
			 * flowrate in the display units. Rows with no matching line keep their current values.
			 */
			public void load(Aspirator asp) {
				for(SamplerLine line : asp.getSamplerLines()) {
					int i = d_samplers.indexOf(line.d_sampler);
					d_enabled[i] = true;
					d_delays[i] = line.d_delay.getValue(d_delayUnit);
					d_flowrates[i] = line.d_flowrate.getValue(d_frUnit);
				}
			}
			
			public int getRowCount() { return d_samplers.size(); }
			public int getColumnCount() { return 4; }
			
			public String getColumnName(int column) {
				switch(column) {
					case 0: return __("Enabled");
					case 1: return __("Sampler");
					// The delay and flowrate headers show the active unit, so users know which
					// units they are entering.
					case 2: return String.format(__("Transfer Delay (%s)"), d_delayUnit.toString());
					case 3: return String.format(__("Flowrate (%s)"), d_frUnit.toString());
				}
				return null;
			}
			
			public Class<?> getColumnClass(int columnIndex) {
				switch(columnIndex) {
					case 0: return Boolean.class;
					case 1: return String.class;
					case 2: return Double.class;
					case 3: return Double.class;
				}
				return null;
			}
			
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				// The sampler name column is read-only; the enabled flag, delay and flowrate
				// columns can be edited.
				if(columnIndex == 0 || columnIndex == 2 || columnIndex == 3)
					return true;
				return false;
			}
			
			public Object getValueAt(int rowIndex, int columnIndex) {
				switch(columnIndex) {
					case 0: return d_enabled[rowIndex];
					case 1: return d_samplers.get(rowIndex).getName();
					case 2: return d_delays[rowIndex];
					case 3: return d_flowrates[rowIndex];
				}
				return null;
			}
			
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				switch(columnIndex) {
					// A null Boolean is ignored because unboxing it would throw. A null delay or
					// flowrate is stored, and save then skips that row.
					case 0: if(aValue != null) d_enabled[rowIndex] = (Boolean)aValue; break;
					case 2: d_delays[rowIndex] = (Double)aValue; break;
					case 3: d_flowrates[rowIndex] = (Double)aValue; break;
				}
				// Fires a change event for the edited row so that the table redraws it.
				this.fireTableChanged(new TableModelEvent(this, rowIndex));
			}
		}
	}
	
	/**
	 * Holds the single bypass flow-rate field, shown in the unit system's mass flowrate unit.
	 */
	public static class AspiratorDataPanel extends guiPanel
	{
		private final UnitSystem d_currentUS;
		private final guiConstUnitDoubleField d_flowRate;
		
		public AspiratorDataPanel() {
			d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
			this.setLayout(new GridBagLayout());
			guiLabel lbl = new guiLabel(__("Bypass Flow Rate") + ":");
			// Starts with the bypass flowrate of a newly constructed Aspirator, so a new device
			// shows that default.
			d_flowRate = new guiConstUnitDoubleField(d_currentUS.getMassFlowrateUnit(), new Aspirator("", null).getBypassFlowrate());
			guiLabel flowRateU = new guiLabel(d_flowRate.getUnit().toString());
			GridBagUtil.add(this, lbl, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_flowRate, 1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, flowRateU, 2, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}
		
		public UnitDouble getFlowRate() {
			return (UnitDouble)d_flowRate.getValue();
		}
		
		public void setFlowRate(UnitDouble flowRate) {
			d_flowRate.setValue(flowRate);
		}
	}
}
