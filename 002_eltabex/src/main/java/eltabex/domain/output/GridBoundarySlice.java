/*
 * A slice fixed to one face of a grid: it adds the grid and an integer face code to what Slice
 * holds, both set once and read-only.
 */
package eltabex.domain.output;

import eltabex.domain.Grid;
import eltabex.domain.measure.Measurement;

/**
 * This class represents a slice output along a face of the grid.
 */
public class GridBoundarySlice extends Slice {

    static final long serialVersionUID= 1L;

    /**
     * Final: a different grid or face needs a new slice.
     */
    private final Grid d_grid;
    private final int d_gridFace;
    
    public GridBoundarySlice(Grid grid, int gridFace, 
                             Measurement measurement,
                             boolean includeFlowVector) {
        super(measurement, includeFlowVector);
        d_grid= grid;
        d_gridFace= gridFace;
    }

    public Grid getGrid() {
        return d_grid;
    }
    
    public int getGridFace() {
        return d_gridFace;
    }
    
}
