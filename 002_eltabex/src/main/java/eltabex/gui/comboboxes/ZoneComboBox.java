package eltabex.gui.comboboxes;

import eltabex.domain.managers.IPyroManager;
import eltabex.domain.zones.Zone;

/** Shows all the zones defined in a simulation. */
public class ZoneComboBox extends PyroComboBox<Zone> {
    public ZoneComboBox(IPyroManager<Zone> manager) {
        super(manager, Zone.class);
    }
    
    public ZoneComboBox(IPyroManager<Zone> manager, Zone defObj) {
        // Preselects defObj instead of the first zone; no empty entry is offered.
        super(manager, defObj, Zone.class);
    }
}
