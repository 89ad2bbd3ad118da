/*
 * Dialog asking for the Z location of a new floor, prefilled with a guess taken from the existing
 * floors, plus a checkbox for making it the active floor. The constructor builds the length field,
 * seeds it through predictNextFloorLoc and lays out both rows. Callers read the answer back
 * through getFloorLoc and setActive after the dialog closes.
 */
package merlin.gui;

import static merlin.Intl.__;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JFrame;

import merlin.MerlinApp;
import merlin.data.Floor;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;

public class NewFloorDlg extends guiDialog {

	private final MerlinUDF d_zlocFld;
	private final guiCheckBox d_setActiveCB;
	
	public NewFloorDlg(JFrame parent) {
		super(parent, __("New Floor"), BUTTON_OK | BUTTON_CANCEL);
		
		d_zlocFld = new MerlinUDF(UnitSystem.LENGTH);
		d_zlocFld.setValue(predictNextFloorLoc());
		
		d_setActiveCB = new guiCheckBox(__("Set as active floor"));

		guiPanel my = getDialogPane();
		my.setLayout(new GridBagLayout());
		GridBagUtil.add(my, new guiLabel(__("Enter Floor Location:")), 0, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.CENTER);
		GridBagUtil.add(my, d_zlocFld, 1, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(my, d_setActiveCB, 0, 1, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
	}

	/**
	 * Expects at least one floor in the data, as the assert states. With one floor the guess is
	 * that floor's working Z plus 3 m. Otherwise floors are sorted by working Z, and the gap
	 * between the top two is repeated above the top one: floors at 0, 3.5 and 7 m give 7 + (7 -
	 * 3.5) = 10.5 m.
	 */
	private UnitDouble predictNextFloorLoc() {
		UnitDouble ret;
		
		MerlinData mediator = MerlinApp.getApp().getData();
		
		if (mediator.floors.getMembers().size() == 1) {
			// just punch in a good guess
			Floor f = (Floor) mediator.floors.getMembers().iterator().next();
			ret = f.getWorkingZ().add(new UnitDouble(3, SI.METER));
		} else {
			assert(mediator.floors.getMembers().size() > 1);
			Floor[] arr = mediator.floors.getMembers().toArray(new Floor[mediator.floors.getMembers().size()]);
			Arrays.sort(arr, new Comparator<Floor>() {
				public int compare(Floor o1, Floor o2) {
					return o1.getWorkingZ().compareTo(o2.getWorkingZ());
				}});
			
			UnitDouble z1 = arr[arr.length-1].getWorkingZ();
			UnitDouble z0 = arr[arr.length-2].getWorkingZ();
			ret = z1.add(z1.sub(z0));
			// A zero gap would put the new floor on the highest one, so the code falls back to the
			// fixed 3 m step.
			if (ret.equals(z1)) {
				// top two floors share the same Z
				// just punch in a good guess
				ret = z1.add(new UnitDouble(3, SI.METER));
			}
		}
		
		return ret;
	}

	public void setFloorLoc(UnitDouble zloc) {
		d_zlocFld.setValue(zloc);
	}
	
	public UnitDouble getFloorLoc() {
		return d_zlocFld.getValue();
	}

	/**
	 * Only reports the checkbox state; nothing here changes any floor.
	 */
	public boolean setActive() {
		return d_setActiveCB.isSelected();
	}
}
