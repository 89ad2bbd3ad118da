/*
 * Lists smoke link models from any manager of that type, selecting the first model, or defaultVal
 * with the second constructor; no null entry is added.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.managers.IPyroManager;

public class SmokeLinkModelComboBox extends PyroComboBox<SmokeLinkModel> {
    public SmokeLinkModelComboBox(IPyroManager<SmokeLinkModel> detectorModels) {
        super(detectorModels, SmokeLinkModel.class);
    }
    
    public SmokeLinkModelComboBox(IPyroManager<SmokeLinkModel> detectorModels, 
                                                SmokeLinkModel defaultVal) {
        super(detectorModels, defaultVal, SmokeLinkModel.class);
    }
}
