/*
 * Lists spray models and can preselect the first one whose particle description is of a requested
 * kind.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.particle.IParticleDesc;

/** Shows a combo box listing all the spray models in the simulation. */
public class SprayModelComboBox extends PyroComboBox<SprayModel> {
    public SprayModelComboBox(SprayModelMgr fireModels) {
        super(fireModels, SprayModel.class);
    }
    
    public SprayModelComboBox(SprayModelMgr fireModels, SprayModel defObj) {
        super(fireModels, defObj, SprayModel.class);
    }
    
    /**
     * Scans the entries in their name-sorted order and selects the first one whose description
     * class is descType or a subclass of it. If none matches, the first item is selected. An empty
     * list leaves the selection unchanged.
     */
    public void selectFirstOfType(Class<? extends IParticleDesc> descType) {
        for (int m = 0; m < getItemCount(); m++) {
            SprayModel model = getItemAt(m);
            IParticleDesc desc = model.getParticle().getDescription();
            if (descType.isAssignableFrom(desc.getClass())) {
                setSelectedIndex(m);
                return;
            }
        }
        if (getItemCount() > 0)
            setSelectedIndex(0);
    }
}
