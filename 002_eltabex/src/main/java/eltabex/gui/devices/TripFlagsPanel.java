/*
 * Shows two trip flags as checkboxes: load sets them from a bit mask using TripFlags, and save
 * rebuilds a mask from INIT_ON and LATCH.
 */
package eltabex.gui.devices;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.devices.TripFlags;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;

/**
 * Trip flags UI.
 */

public class TripFlagsPanel extends guiPanel {
	
	public TripFlagsPanel() {
		super(new GridBagLayout());

		// The boxes start from mask 1 as interpreted by TripFlags.
		load(1);
		
		// Pre-increment places the boxes in rows 2 and 3.
		int row = 1;
		GridBagUtil.add(this, d_latchCB, 0, ++row, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_initStateCB, 0, ++row, 2, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
	}
	
	public void load(int tripFlags) {
		d_initStateCB.setSelected(TripFlags.initiallyOn(tripFlags));
		d_latchCB.setSelected(TripFlags.latch(tripFlags));
	}
	
	public int save() {
		// Both boxes ticked give INIT_ON | LATCH, and neither gives 0; no other bits are kept.
		int flags = 0;
	
		if (d_initStateCB.isSelected())
			flags|= TripFlags.INIT_ON;
		if (d_latchCB.isSelected())
			flags|= TripFlags.LATCH;
			
		return flags;
	}
	
	private final guiCheckBox	d_initStateCB	= new guiCheckBox(Intl.__("Initially activated"));
	private final guiCheckBox	d_latchCB		= new guiCheckBox(Intl.__("Trigger only once"));
}
