package merlin.gui;

import merlin.data.OccArea;
import merlin.data.OccAreaMgr;

import melvotra.gui.guiComboBox;

/**
 * A {@link guiComboBox}&lt;{@link OccArea}&gt; that sets itself
 * to contain all occupancy area types supported by a given {@link OccAreaMgr}.
 */
public class OccTypeCB extends guiComboBox<OccArea> {
	
	public OccTypeCB(OccAreaMgr mgr) {
		// The default is selected only after the combo box holds all the types.
		super(new ToStringSortedSet(mgr.getTypes()));
		setSelectedItem(mgr.getDefault());
	}
}
