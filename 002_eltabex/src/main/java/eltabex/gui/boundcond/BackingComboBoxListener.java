package eltabex.gui.boundcond;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

	/** on the event of a ItemEvent occurring from an internally bound combo box, update 
     *  the visibility of its components. */
	class BackingComboBoxListener implements ItemListener {
		
        /**
         * Item events fire for both selection and deselection, so a change of selection refreshes
         * visibility twice.
         */
        final SurfacePanel.BackingComboBox box;
		
        BackingComboBoxListener(SurfacePanel.BackingComboBox box) {
            this.box = box;
        }
		
        @Override
        public void itemStateChanged(ItemEvent e) {
            box.updateVisibility();
        }
	}
