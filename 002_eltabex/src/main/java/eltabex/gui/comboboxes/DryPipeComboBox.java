/*
 * Lists the device manager's dry pipes after a "None" entry, preselects the first pipe, and labels
 * each pipe with its delay.
 */
package eltabex.gui.comboboxes;

import eltabex.Intl;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.managers.IPyroManager;

public class DryPipeComboBox extends PyroComboBox<DryPipe> {
    public DryPipeComboBox(DeviceManager dm) {
        super(dm.toManager(DryPipe.class), "None", DryPipe.class);
    }
    
    @Override
    protected String getObjName(IPyroManager<DryPipe> manager, DryPipe val) {
        String name = super.getObjName(manager, val);
        // The inherited name sorter also calls getObjName, so this delay suffix is part of the
        // sort key.
        name += String.format(Intl.__(" (%s delay)"), val.getDelay().toString());
        return name;
    }
}
