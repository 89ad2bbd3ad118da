/*
 * Provides the edit dialog for a dry pipe, adding one depressurize-delay field in the current time
 * unit at grid row 1. The field starts at the delay of a newly constructed DryPipe. save creates a
 * new DryPipe from the name and delay when given null; otherwise it runs the base save and sets
 * the delay.
 */
package eltabex.gui.devices;

import static eltabex.Intl.__;

import java.awt.GridBagConstraints;

import javax.swing.JFrame;

import org.jscience.physics.units.SI;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.ValueRange;

public class DryPipeDlg extends ADeviceDlg<DryPipe>
{
	private final guiConstUnitDoubleField d_delayFld;

	public DryPipeDlg(JFrame f, PyroMod pm) {
		super(f, __("Dry Pipe"), pm, __("Pipe Name"), __("DRYPIPE"));
		guiLabel delayLbl = new guiLabel(__("Depressurize delay:"));
		UnitSystem d_currentUS = EltaBex.getApp().getUnitSystem();
		d_delayFld = new guiConstUnitDoubleField(d_currentUS.getTimeUnit());
		// The lower bound is given in SI seconds, while the field displays the unit system's time
		// unit; the false flag is passed to UnitDoubleVR.above as it stands.
		d_delayFld.setValueRange((ValueRange) UnitDoubleVR.above(0, SI.SECOND, false));
		guiLabel delayUnitLbl = new guiLabel(d_currentUS.getTimeUnit().toString());

		guiPanel pane = this.getDialogPane();
		GridBagUtil.add(pane, delayLbl, 0, 1, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, d_delayFld, 1, 1, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(pane, delayUnitLbl, 2, 1, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

		// A DryPipe with an empty name is built only to read its default delay.
		DryPipe defaultPipe = new DryPipe("");
		d_delayFld.setValue(defaultPipe.getDelay());
	}

	public void load(DryPipe obj) {
		super.load(obj);
		d_delayFld.setValue(obj.getDelay());
	}

	public DryPipe save(DryPipe obj) {
		if (obj == null) {
			obj = new DryPipe(getDevcName(), (UnitDouble) d_delayFld.getValue());
		} else {
			super.save(obj);
			obj.setDelay((UnitDouble) d_delayFld.getValue());
		}
		return obj;
	}
}
