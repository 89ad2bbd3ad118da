package eltabex.gui.comboboxes;

import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;

public class MaterialComboBox extends PyroComboBox<Material> {
    public MaterialComboBox(MaterialManager manager) {
        // Selects the first material, if any.
        super(manager, Material.class);
    }
}
