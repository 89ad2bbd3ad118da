/*
 * Provides the edit dialog for an aspirator sampler: an alarm panel for soot density, then a
 * point-location panel, placed at grid rows 3 to 5 below the base dialog's rows. save builds a new
 * AspiratorSampler from the name and location when given null; otherwise it runs the base save and
 * updates the location. In both cases it then applies the alarm settings.
 */
package eltabex.gui.devices;

import static eltabex.Intl.__;

import java.awt.GridBagConstraints;

import javax.swing.JFrame;
import javax.swing.JSeparator;

import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.measure.Measurements;
import eltabex.gui.geom.FreePointLocPanel;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;

public class AspiratorSamplerDlg extends ADeviceDlg<AspiratorSampler>
{
	private final AlarmInfoPanel d_alarmPanel;
	private final FreePointLocPanel d_pointLocPanel = new FreePointLocPanel();
	
	public AspiratorSamplerDlg(JFrame f, PyroMod pm) {
		super(f, __("Aspirator Sampler"), pm, __("Sampler Name"), __("ASAMP"));
		// The alarm panel watches the soot density measurement, not a measurement taken from the
		// device.
		d_alarmPanel = new AlarmInfoPanel(Measurements.getExSpecMsr(ExSpec.ID_SOOT, ExSpec.MSR_DENSITY));
		guiPanel pane = this.getDialogPane();
		
		GridBagUtil.add(pane, d_alarmPanel, 0, 3, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, new JSeparator(), 0, 4, 3, 1, 6, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, d_pointLocPanel, 0, 5, 3, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
	}
	
	public void load(AspiratorSampler obj) {
		super.load(obj);
		d_alarmPanel.load(obj.getMeasurement(), obj.getMsrInfo().getAlarmInfo());
		d_pointLocPanel.load(obj.getLocation());
	}
	
	public AspiratorSampler save(AspiratorSampler obj) {
		if(obj == null) {
			obj = new AspiratorSampler(this.getDevcName(), d_pointLocPanel.getFreePointLoc());
		} else {
			super.save(obj);
			obj.setLocation(d_pointLocPanel.getFreePointLoc());
		}
		obj.getMsrInfo().setAlarmInfo(d_alarmPanel.save());
		return obj;
	}
}
