/*
 * Lists the given ExSpec entries, either selecting the first one, or selecting defObj below a
 * leading nullName entry.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;

public class ExSpecComboBox extends PyroComboBox<ExSpec> {
    public ExSpecComboBox(ExSpecList exSpecs) {
        super(exSpecs, ExSpec.class);
    }
    
    public ExSpecComboBox(ExSpecList exSpecs, ExSpec defObj, String nullName) {
        super(exSpecs, defObj, nullName, ExSpec.class);
    }
}
