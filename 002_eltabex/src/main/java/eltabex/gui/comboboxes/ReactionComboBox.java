/*
 * Lists the manager's reactions with defaultObj selected and no null entry.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;

public class ReactionComboBox extends PyroComboBox<Reaction> {
    public ReactionComboBox(ReactionList manager, Reaction defaultObj) {
        super(manager, defaultObj, Reaction.class);
    }
}
