/*
 * Provides the edit dialog for a cable-failure detector: cable properties, trip flags and a point
 * location. The constructor fills the cable fields from a default CableInfo, and load replaces
 * them with the device's values. save builds a new detector from the name, location and cable info
 * when given null; otherwise it runs the base save and updates the location and cable info. In
 * both cases it then applies the trip flags.
 */
package eltabex.gui.devices;

import static eltabex.Intl.__;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;
import javax.swing.JSeparator;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.CableFailDetector;
import eltabex.domain.devices.detectors.CableFailDetector.CableInfo;
import eltabex.gui.geom.FreePointLocPanel;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.util.DoubleVR;

public class CableFailDetectorDlg extends ADeviceDlg<CableFailDetector>
{
	private final TripFlagsPanel d_tripPanel = new TripFlagsPanel();
	private final FreePointLocPanel d_pointLocPanel = new FreePointLocPanel();
	private final CableInfoPnl d_ciPnl = new CableInfoPnl();
	
	public CableFailDetectorDlg(JFrame f, PyroMod pm) {
		super(f, __("Cable Measurer"), pm, __("Device Name"), __("CABLE"));
		guiPanel pane = this.getDialogPane();
		
		// The panels start at grid row 3, below the base dialog's rows, and each later add moves
		// down one row.
		int row = 3;
		GridBagUtil.add(pane, d_ciPnl, 0, row, 3, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, new JSeparator(), 0, ++row, 3, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, d_tripPanel, 0, ++row, 3, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, new JSeparator(), 0, ++row, 3, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, d_pointLocPanel, 0, ++row, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		
		// Shows the values of a newly constructed CableInfo, so a new device starts from those
		// defaults.
		d_ciPnl.load(new CableInfo());
	}
	
	public void load(CableFailDetector cm) {
		super.load(cm);
		d_tripPanel.load(cm.getTripFlags());
		d_pointLocPanel.load(cm.getLocation());
		d_ciPnl.load(cm.getCableInfo());
	}
	
	public CableFailDetector save(CableFailDetector cm) {
		if(cm == null) {
			cm = new CableFailDetector(this.getDevcName(), d_pointLocPanel.getFreePointLoc(), d_ciPnl.save());
		} else {
			super.save(cm);
			cm.setLocation(d_pointLocPanel.getFreePointLoc());
			cm.setCableInfo(d_ciPnl.save());
		}
		cm.setTripFlags(d_tripPanel.save());
		return cm;
	}
	
	/**
	 * Lays out four labelled cable fields, one per row. save returns a new CableInfo built from
	 * the four current field values on each call.
	 */
	private static class CableInfoPnl extends guiPanel
	{
		/**
		 * Mass per length, diameter and jacket thickness are limited by DoubleVR.above(0, true);
		 * failure temperature has no bound.
		 */
		private final UnitDoublePnl d_massPerLen = new UnitDoublePnl(__("Cable Mass Per Length"), UnitSystem.MASS_PER_LENGTH, DoubleVR.above(0, true));
		private final UnitDoublePnl d_failureTemp = new UnitDoublePnl(__("Cable Failure Temperature"), UnitSystem.TEMPERATURE);
		private final UnitDoublePnl d_diameter = new UnitDoublePnl(__("Cable Diameter"), UnitSystem.LENGTH, DoubleVR.above(0, true));
		private final UnitDoublePnl d_jacketThickness = new UnitDoublePnl(__("Cable Jacket Thickness"), UnitSystem.LENGTH, DoubleVR.above(0, true));
		
		public CableInfoPnl() {
			super(new GridBagLayout());
			int row = 0;
			d_massPerLen.addToPanel(this, row, 0, 0, 6, 0);
			d_failureTemp.addToPanel(this, ++row, 0, 0, 6, 0);
			d_diameter.addToPanel(this, ++row, 0, 0, 6, 0);
			d_jacketThickness.addToPanel(this, ++row, 0, 0, 0, 0);
		}
		
		public CableInfo save() {
			return new CableInfo(
				d_massPerLen.d_fld.getValue(),
				d_failureTemp.d_fld.getValue(),
				d_diameter.d_fld.getValue(),
				d_jacketThickness.d_fld.getValue()
			);
		}
		
		public void load(CableInfo ci) {
			d_massPerLen.d_fld.setValue(ci.massPerLength);
			d_failureTemp.d_fld.setValue(ci.failureTemp);
			d_diameter.d_fld.setValue(ci.diameter);
			d_jacketThickness.d_fld.setValue(ci.jacketThickness);
		}
	}
	
	/**
	 * Holds a label and a unit field but is not itself a component. addToPanel puts the label in
	 * column 0 and the field in column 1 of a given row.
	 */
	private static class UnitDoublePnl
	{
		private final guiUnitDoubleField d_fld;
		private final guiLabel d_lbl;
		
		public UnitDoublePnl(String label, int unit) {
			this(label, unit, DoubleVR.UNBOUNDED);
		}
		
		public UnitDoublePnl(String label, int unit, DoubleVR vr) {
			// The field's unit is looked up from the unit-system code, so values appear in the
			// application's current units.
			d_fld = new guiUnitDoubleField(EltaBex.getApp().getUnitSystem().getUnit(unit), vr);
			d_lbl = new guiLabel(label + ":");
		}
		
		public void addToPanel(guiPanel pnl, int row, int top, int left, int bottom, int right) {
			// The label's right inset is fixed at 6 to keep a gap before the field; the caller's
			// left inset goes to the label and its right inset to the field.
			GridBagUtil.add(pnl, d_lbl, 0, row, 1, 1, top, left, bottom, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(pnl, d_fld, 1, row, 1, 1, top, 0, bottom, right, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		}
	}
}
