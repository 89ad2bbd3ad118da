/*
 * Lists sprinkler link models from the manager, selecting the first in name order, or defaultVal
 * with the second constructor; no null entry is offered.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;

public class SprinklerLinkModelComboBox extends PyroComboBox<SprinklerLinkModel> {
    public SprinklerLinkModelComboBox(SprinklerLinkModelMgr detectorModels) {
        super(detectorModels, SprinklerLinkModel.class);
    }
    
    public SprinklerLinkModelComboBox(SprinklerLinkModelMgr detectorModels, 
                                                SprinklerLinkModel defaultVal) {
        super(detectorModels, defaultVal, SprinklerLinkModel.class);
    }
}
