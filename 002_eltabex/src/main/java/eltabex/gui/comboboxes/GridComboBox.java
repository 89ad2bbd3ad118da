package eltabex.gui.comboboxes;

import eltabex.domain.Grid;
import eltabex.domain.GridList;

/** Shows all the grids defined in a simulation. */
public class GridComboBox extends PyroComboBox<Grid> {
    public GridComboBox(GridList grids) {
        // Selects the first grid, or nothing when the list is empty.
        super(grids, Grid.class);
    }
}
