/*
 * Edits a non-uniform grid as table rows of axis, cell count and cell length, moving data both
 * ways between the table and a Grid. setValues fills the rows from an existing grid, and
 * createGrid reads the cell sizes back into a new grid between two corner points. validateData
 * must pass before a grid is built: it checks that each axis's cell total factors by 2, 3 and 5,
 * then that each axis's lengths add up to the domain span from the grid panel. Lengths are read
 * and written in the application's current length unit.
 */
package eltabex.gui.grid;

import java.util.Observer;

import javax.swing.JOptionPane;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Grid;

import melvotra.gui.Comm;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/**
 * This class lets the user create their own non-uniform grid from a table
 * of cell counts and cell sizes.
 */
public class MeshmakerGridCreatorFDS extends MeshmakerGridCreator
{
    /**
     * Panel that supplies the domain minimum and maximum per axis for the length-sum check.
     */
    private GridPanel d_gridDlg;
    /**
     * Last grid passed to setValues; null after construction.
     */
    private Grid d_currentGrid;
    /**
     * Per-axis cell totals the user already chose to keep despite the 2-3-5 warning, so the same
     * total does not prompt again. Integer.MIN_VALUE means none, since no array length can equal
     * it.
     */
    private int d_acceptX, d_acceptY, d_acceptZ;
    /**
     * Listens for key presses on the table; observers added through this class are registered on
     * it.
     */
    private final Comm d_comm;

    //--------------------------------------------------------------------
    public MeshmakerGridCreatorFDS(GridPanel gridDlg)
    {
        super();

        // Start with no accepted totals, so the first odd total on any axis is warned about.
        d_acceptX = Integer.MIN_VALUE;
        d_acceptY = Integer.MIN_VALUE;
        d_acceptZ = Integer.MIN_VALUE;
        d_comm = new Comm();
        // Routes the table's key events to the Comm that observers subscribe to.
        d_table.addKeyListener(d_comm);

        d_gridDlg = gridDlg;
        // A null grid only clears the table, so the editor starts empty.
        setValues(null);
    }

    //--------------------------------------------------------------------
    public void addObserver(Observer o) {d_comm.addObserver(o);}
    public void deleteObserver(Observer o) {d_comm.deleteObserver(o);}

    //--------------------------------------------------------------------
    public String getPanelName() {return Intl.__("Non-uniform");}

    //--------------------------------------------------------------------
    /**
     * Clears the table and sets values from the supplied grid.
     */
    public void setValues(Grid g)
    {
        // The table is always cleared, even when g is null, so old rows never mix with new ones.
        d_currentGrid = g;
        clearTable();

        // Cell lengths are converted into the display unit, the same unit createGrid reads them
        // back in.
        Unit unit = EltaBex.getApp_2().getUnitSystem().getLengthUnit();
        if (g != null)
        {
            // Get the sets of cell lengths for all the cell positions.
            double[] xs = new double[g.getXDivisions().length];
            double[] ys = new double[g.getYDivisions().length];
            double[] zs = new double[g.getZDivisions().length];
            for (int i = 0; i < xs.length; ++i)
                xs[i] = g.getXDivisions()[i].getValue(unit);
            for (int i = 0; i < ys.length; ++i)
                ys[i] = g.getYDivisions()[i].getValue(unit);
            for (int i = 0; i < zs.length; ++i)
                zs[i] = g.getZDivisions()[i].getValue(unit);

            // Build the entry lists of cell counts and cell lengths.
            MeshmakerEntry xEntries = buildEntryList(xs, 0, null, null);
            MeshmakerEntry yEntries = buildEntryList(ys, 0, null, null);
            MeshmakerEntry zEntries = buildEntryList(zs, 0, null, null);

            // After building the entries lists, now write them to the
            // table.
            MeshmakerEntry e = xEntries;
            // One row counter is shared by all three loops, so Y rows follow the X rows and Z rows
            // follow the Y rows. Column 0 holds the axis, column 1 the cell count and column 2 the
            // cell length.
            int row = 0;
            while (e != null)
            {
                d_table.getModel().setValueAt(new String("X"), row, 0);
                d_table.getModel().setValueAt(new Integer(e.numCells), row, 1);
                d_table.getModel().setValueAt(new Double(e.value), row, 2);
                e = e.next;
                ++row;
            }

            e = yEntries;
            while (e != null)
            {
                d_table.getModel().setValueAt(new String("Y"), row, 0);
                d_table.getModel().setValueAt(new Integer(e.numCells), row, 1);
                d_table.getModel().setValueAt(new Double(e.value), row, 2);
                e = e.next;
                ++row;
            }

            e = zEntries;
            while (e != null)
            {
                d_table.getModel().setValueAt(new String("Z"), row, 0);
                d_table.getModel().setValueAt(new Integer(e.numCells), row, 1);
                d_table.getModel().setValueAt(new Double(e.value), row, 2);
                e = e.next;
                ++row;
            }
        }
    }

    //--------------------------------------------------------------------
    /**
     * Return a grid that was created based on the values that are in the table.
     */
    public Grid createGrid(UnitPoint3D minPt, UnitPoint3D maxPt)
    {
        // Refreshes the per-axis cell size arrays from the table before they are read.
        calcCellSizes();

        // Table values are taken to be in the application's current length unit.
        Unit unit = EltaBex.getApp_2().getUnitSystem().getLengthUnit();
        UnitDouble[] xs = new UnitDouble[d_XCells.length];
        UnitDouble[] ys = new UnitDouble[d_YCells.length];
        UnitDouble[] zs = new UnitDouble[d_ZCells.length];
        for (int i = 0; i < xs.length; ++i)
            xs[i] = new UnitDouble(d_XCells[i], unit);
        for (int i = 0; i < ys.length; ++i)
            ys[i] = new UnitDouble(d_YCells[i], unit);
        for (int i = 0; i < zs.length; ++i)
            zs[i] = new UnitDouble(d_ZCells[i], unit);
        // The new grid takes its bounds from the given points, not from the panel used in
        // validateData.
        Grid g = new Grid("Mesh", minPt, maxPt, xs, ys, zs);
        return g;
    }

    //--------------------------------------------------------------------
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // Run the base class checks first.
        if (!super.validateData(showWarn, allowModify)) return false;

        // Compute the cell sizes.
        calcCellSizes();

        // Verify that the number of cells is factorable by 2, 3, and 5.
        if (d_XCells.length != d_acceptX &&
            !RegularGridCreator.div235(d_XCells.length))
        {
            // With warnings off, a total that has not been accepted fails at once, with no chance
            // to keep it.
            if (!showWarn) return false;
            String msg = (Intl.__("The number of cells in the x direction is potentially inefficient: ") +
                          d_XCells.length + "\n" +
                          Intl.__("The number must be factorable by 2, 3 and 5.") + "\n" +
                          "Valid totals include " +
                          RegularGridCreator.getNextDiv235Down(d_XCells.length)
                          + " and " +
                          RegularGridCreator.getNextDiv235Up(d_XCells.length) + ".\n" +
                          Intl.__("Press OK to ignore this warning."));
            // The dialog uses OK_CANCEL_OPTION, and OK_OPTION has the same value as YES_OPTION, so
            // pressing OK keeps the total and any other choice rejects it.
            if (JOptionPane.showConfirmDialog(null, msg,
                                              Intl.__("Invalid Cell Count"),
                                              JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.YES_OPTION)
            {
                // A refusal also clears any earlier acceptance, so the next check warns again.
                d_acceptX = Integer.MIN_VALUE;
                return false;
            }
            // Remember this total so later checks with the same count skip the dialog; changing
            // the count brings the warning back.
            d_acceptX = d_XCells.length;
        }
        // Same rule as for x, kept in its own accepted value.
        if (d_YCells.length != d_acceptY &&
            !RegularGridCreator.div235(d_YCells.length))
        {
            if (!showWarn) return false;
            String msg = (Intl.__("The number of cells in the y direction is potentially inefficient: ") +
                          d_YCells.length + "\n" +
                          Intl.__("The number must be factorable by 2, 3 and 5.") + "\n" +
                          "Valid totals include " +
                          RegularGridCreator.getNextDiv235Down(d_YCells.length)
                          + " and " +
                          RegularGridCreator.getNextDiv235Up(d_YCells.length) + ".\n" +
                          Intl.__("Press OK to ignore this warning."));
            if (JOptionPane.showConfirmDialog(null, msg, "Invalid Cell Count",
                                              JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.YES_OPTION)
            {
                d_acceptY = Integer.MIN_VALUE;
                return false;
            }
            d_acceptY = d_YCells.length;
        }
        // Same rule as for x, kept in its own accepted value.
        if (d_ZCells.length != d_acceptZ &&
            !RegularGridCreator.div235(d_ZCells.length))
        {
            if (!showWarn) return false;
            String msg = (Intl.__("The number of cells in the z direction is potentially inefficient: ") +
                          d_ZCells.length + "\n" +
                          Intl.__("The number must be factorable by 2, 3 and 5.") +
                          "\n" +
                          "Valid totals include " +
                          RegularGridCreator.getNextDiv235Down(d_ZCells.length)
                          + " and " +
                          RegularGridCreator.getNextDiv235Up(d_ZCells.length) + ".\n" +
                          Intl.__("Press OK to ignore this warning."));
            if (JOptionPane.showConfirmDialog(null, msg, "Invalid Cell Count",
                                              JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.YES_OPTION)
            {
                d_acceptZ = Integer.MIN_VALUE;
                return false;
            }
            d_acceptZ = d_ZCells.length;
        }

        // Check that the sum of the x, y, and z cell lengths is at least
        // close to the domain length.
        double sum = 0.0;
        double dx = d_gridDlg.getMax(GridPanel.X) - d_gridDlg.getMin(GridPanel.X);
        double dy = d_gridDlg.getMax(GridPanel.Y) - d_gridDlg.getMin(GridPanel.Y);
        double dz = d_gridDlg.getMax(GridPanel.Z) - d_gridDlg.getMin(GridPanel.Z);
        for (int i = 0; i < d_XCells.length; ++i)
            sum += d_XCells[i];
        // Absolute difference, so a sum that is too large fails the same way as one that is too
        // small.
        if (Math.abs(sum-dx) > TOL)
        {
            if (showWarn) showDimensionError("X", sum, dx, TOL);
            return false;
        }

        // The sum is reset for each axis because one variable serves all three checks.
        sum = 0.0;
        for (int i = 0; i < d_YCells.length; ++i)
            sum += d_YCells[i];
        if (Math.abs(sum-dy) > TOL)
        {
            if (showWarn) showDimensionError("Y", sum, dy, TOL);
            return false;
        }

        sum = 0.0;
        for (int i = 0; i < d_ZCells.length; ++i)
            sum += d_ZCells[i];
        if (Math.abs(sum-dz) > TOL)
        {
            if (showWarn) showDimensionError("Z", sum, dz, TOL);
            return false;
        }

        // Reached only when the base checks, the three factor checks and the three length sums
        // have all passed.
        return true;
    }
}
