/*
 * Lists heat link models from the manager, selecting the first one or, when given, defObj; no null
 * entry is offered.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;

public class HeatLinkModelComboBox extends PyroComboBox<HeatLinkModel> {
    public HeatLinkModelComboBox(HeatLinkModelMgr hlms) {
        super(hlms, HeatLinkModel.class);
    }
    
    public HeatLinkModelComboBox(HeatLinkModelMgr hlms, HeatLinkModel defObj) {
        super(hlms, defObj, HeatLinkModel.class);
    }
}
