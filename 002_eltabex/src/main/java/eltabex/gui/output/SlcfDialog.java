/*
 * Edits the model's planar slices as a four-column table of plane, location in the current length
 * unit, gas-phase quantity and a YES/NO vector flag, inside a modal OK/Cancel dialog. The
 * constructor installs combo-box cells and option-limited clipboards for columns 0, 2 and 3, then
 * fills the rows from the model with loadData. validateData commits any open cell edit, then
 * rejects blank cells and rows repeating the same plane, location and quantity (via SliceHash).
 * When doModal ends with OK, getSlices turns the rows into PlanarSlice objects and saveData
 * replaces the model's slice list with them in a single task, with updates paused.
 */
package eltabex.gui.output;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.ComboBoxTableCell;
import melvotra.gui.table.LimitedTableClipboard;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;

public class SlcfDialog extends guiDialog {
    /**
     * Mediator from the running application; supplies the slice list, the measurements offered in
     * column 2 and the task manager that saveData uses.
     */
    private PyroMod d_pyroMod = null;

    private guiTableEditor d_editor;

    private guiTable table;

    /**
     * Captured once at construction; used for the column 1 header and to convert stored locations
     * in loadData, whereas getSlices reads the unit system again when it builds slices.
     */
    private Unit d_lengthUnit;

    /**
     * Column 3 holds one of these two localized strings, and getSlices sets the flag only when the
     * cell equals OPT_YES.
     */
    private static final String OPT_YES = Intl.__("YES");

    private static final String OPT_NO = Intl.__("NO");

    public SlcfDialog(JFrame parent) {
        super(parent, Intl.__("Animated Planar Slices"),
                BUTTON_OK | BUTTON_CANCEL);

        d_pyroMod = ((EltaBex) Application.getApp()).getMediator();

        UnitSystem system = ((EltaBex) Application.getApp()).getUnitSystem();
        d_lengthUnit = system.getLengthUnit();

        guiPanel dlgPanel = getDialogPane();
        dlgPanel.setLayout(new GridBagLayout());

        String[] headers = { Intl.__("XYZ Plane"),
                Intl.__("Plane Value") + " (" + d_lengthUnit + ")",
                Intl.__("Gas Phase Quantity"),
                Intl.__("Use Vector?") };

        // Column classes are fixed as String, Double, Measurement, String; guiTableUtil.getDouble
        // later reads column 1 and the casts in getSlices and noTwoPointsSame rely on column 2
        // holding Measurement objects.
        d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers,
                new Class[] { String.class, Double.class,
                        Measurement.class, String.class }),
                guiTableEditor.ADD | guiTableEditor.INSERT | guiTableEditor.CLIPBOARD | guiTableEditor.DELETE);

        table = d_editor.getTable();
        // these lines make sure the combo-boxes work as desired
        // (i.e. select the new value immediately, as opposed to only when
        // the combo-box loses focus)

        table.setSurrendersFocusOnKeystroke(true);
        String[] xyzOpts = { "X", "Y", "Z" };
        ComboBoxTableCell xyzCell = new ComboBoxTableCell(xyzOpts);
        table.getColumnModel().getColumn(0).setCellRenderer(xyzCell);
        table.getColumnModel().getColumn(0).setCellEditor(xyzCell);
        // The clipboard for column 0 is given the same X/Y/Z list as the combo box, so the editor
        // and clipboard work from one option set.
        table.setClipboard(0, new LimitedTableClipboard(Arrays.asList(xyzOpts)));

        // Quantities come from the model's measurements via getQuantities(128), are sorted, and
        // the same collection feeds both the combo cell and the clipboard of column 2.
        Collection<Measurement> sortedMsr =
                Measurements.sort(d_pyroMod.getMeasurements().getQuantities(
                        128));
        ComboBoxTableCell quanCell = new ComboBoxTableCell(sortedMsr);
        table.getColumnModel().getColumn(2).setCellRenderer(quanCell);
        table.getColumnModel().getColumn(2).setCellEditor(quanCell);
        table.setClipboard(2, new LimitedTableClipboard(sortedMsr));

        String[] yesNoOpts = { OPT_YES, OPT_NO };
        ComboBoxTableCell yesNoCell = new ComboBoxTableCell(yesNoOpts);
        table.getColumnModel().getColumn(3).setCellRenderer(yesNoCell);
        table.getColumnModel().getColumn(3).setCellEditor(yesNoCell);
        table.setClipboard(3, new LimitedTableClipboard(Arrays.asList(yesNoOpts)));

        // Rows are loaded after the cell editors are installed and before autoSizeColumns, so the
        // column widths take the loaded contents into account.
        loadData();

        table.autoSizeColumns(200);

        // --- Layout ---

        GridBagUtil.add(dlgPanel, d_editor, 0, 0, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH,
                1.0, 1.0, GridBagConstraints.WEST);
        int height = table.getRowHeight();
        table.setRowHeight(height + 1);

        setResizable(true);
        setMinimumSizeEnabled(true);

        // Uses the same two size keys that doModal passes to savePreferredSize, so the dialog
        // reopens at its last size.
        loadPreferredSize("Dialog.size.x.slcf", "Dialog.size.y.slcf");
    }

    /**
     * Validates the user input. Returns <code>true</code> if the data has
     * been validated and may be applied.
     *
     * @return <code>true</code> if the data is to be applied
     */
    public boolean validateData() {
        // The base result is held back: the table checks below can still return false, and
        // lowLevel is returned only after they pass.
        boolean lowLevel = super.validateData();

        TableModel model = d_editor.getTable().getModel();

        // commit any outstanding editing
        if (!d_editor.getTable().commitEditing())
            return false;

        if (guiTableUtil.containsNull(model)) {
            String msg = Intl.__("Error: Blank cell values are not permitted.") + "\n";
            msg += Intl.__("Please enter all data for each Slice record.");
            showMessageBox(msg);

            requestFocusHack();

            return false;
        }

        if (!noTwoPointsSame()) {
            String msg =
                    Intl.__("Error: Duplicate values of the same quantity are not permitted.");

            showMessageBox(msg);

            requestFocusHack();

            return false;
        }

        return lowLevel;
    }

    /**
     * Selects every column and, for each slice found in the model's slice list, the row at that
     * slice's list index; slices not in the list are skipped.
     */
    public void setInitialSel(Collection<? extends Slice> slices) {
        table.clearSelection();

        table.setColumnSelectionInterval(0, 3);

        for (Slice slice: slices) {
            int ix = d_pyroMod.getSlcfList().indexOf(slice);
            if (ix < 0)
                continue;
            table.addRowSelectionInterval(ix, ix);
        }
    }

    /**
     * Loads the Slice table with the data from the current model.
     */
    public void loadData() {
        // Only the PlanarSlice entries of the slice list are loaded, written to rows 0, 1, 2 and
        // on in iteration order; with no such entries nothing is written.
        Collection<PlanarSlice> slices = d_pyroMod.getSlcfList().toCollection(
                PlanarSlice.class);

        int numRows = slices.size();

        if (numRows > 0) {

            guiDefaultTableModel model =
                    (guiDefaultTableModel) table.getModel();

            int i = 0;
            for (PlanarSlice slice: slices) {
                boolean yesNoBool = slice.includeFlowVector();

                String yesNo = yesNoBool ? OPT_YES : OPT_NO;

                String plane;

                int planeid = slice.getPlane();

                // A plane id other than X, Y or Z leaves an empty string in column 0.
                switch (planeid) {
                case PlanarSlice.X:
                    plane = "X";
                    break;
                case PlanarSlice.Y:
                    plane = "Y";
                    break;
                case PlanarSlice.Z:
                    plane = "Z";
                    break;
                default:
                    plane = "";
                }

                model.setValueAt(plane, i, 0);

                model.setValueAt(slice.getLocation().getValue(d_lengthUnit),
                        i, 1);
                model.setValueAt(slice.getMeasurement(), i, 2);

                model.setValueAt(yesNo, i, 3);

                i++;
            }
        }
    }

    /**
     * Replaces the model's slices with the Slices from the table.
     */
    public void saveData() {
        // The rows are read into an array before the task is queued, so the task works from this
        // snapshot and not from the live table.
        final PlanarSlice[] slices = getSlices();

        d_pyroMod.getTaskManager().exec(
                new AOneTimeTask() {
                    public void run() {
                        // Clearing before adding leaves the list holding exactly the table's rows
                        // in table order; the whole sequence runs between pauseUpdates and
                        // resumeUpdates as one "Save Slices" task.
                        d_pyroMod.pauseUpdates();
                        d_pyroMod.getSlcfList().taskClear().run();
                        for (int i = 0; i < slices.length; i++) {
                            d_pyroMod.getSlcfList().taskAdd(slices[i]).run();
                        }
                        d_pyroMod.resumeUpdates();
                    }
                }, Intl.__("Save Slices"));
    }

    /**
     * Returns the Slices from the table.
     *
     * @return array with the data from the table
     */
    private PlanarSlice[] getSlices() {
        // Assumes validateData has passed: a null cell in column 0 or 3 would make the equals
        // calls below throw.
        TableModel tm = d_editor.getTable().getModel();

        int numRows = tm.getRowCount();

        PlanarSlice[] records = new PlanarSlice[numRows];
        UnitSystem currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

        for (int i = 0; i < numRows; i++) {
            Object opt = tm.getValueAt(i, 3);
            // Only the exact OPT_YES string yields true; OPT_NO or any other value yields false.
            boolean yesNo = opt.equals(SlcfDialog.OPT_YES);

            String strplane = (String) tm.getValueAt(i, 0);

            int plane;
            // Any string other than "X" or "Y" becomes the Z plane.
            if (strplane.equals("X"))
                plane = PlanarSlice.X;
            else if (strplane.equals("Y"))
                plane = PlanarSlice.Y;
            else
                plane = PlanarSlice.Z;

            // The location is wrapped in the unit system's length unit as of now, matching the
            // unit the value was typed in when the unit system is unchanged.
            records[i] =
                    new PlanarSlice(plane, new UnitDouble(guiTableUtil.getDouble(
                            tm, i, 1), currentUS.getLengthUnit()),
                            (Measurement) tm.getValueAt(i, 2), yesNo);
        }

        return records;
    }

    /** Immutable hash code class. */
    private static class SliceHash {
        private final String d_plane;
        private final Double d_loc;
        private final Measurement d_measurement;

        public SliceHash(String plane, double loc, Measurement measurement) {
            d_plane = plane;
            d_loc = loc;  // Autoboxes.
            d_measurement = measurement;
        }

        public int hashCode() {
            // Let the contained objects generate their own hash codes!
            return d_plane.hashCode() + d_loc.hashCode() +
                        d_measurement.hashCode();
        }

        public boolean equals(Object obj) {
            // The unchecked cast matches its one use, the HashSet in noTwoPointsSame, whose
            // elements are all SliceHash.
            SliceHash hash2 = (SliceHash) obj;
            if (hash2.d_plane.equals(d_plane) && hash2.d_loc.equals(d_loc) &&
                hash2.d_measurement.equals(d_measurement)) {

                return true;
            }
            return false;
        }
    }

    /**
     * Rows clash when plane, location and quantity all match; the vector flag is ignored, so (X,
     * 1.0, T, YES) and (X, 1.0, T, NO) make add return false on the second row. validateData calls
     * this only after the blank check, so no cell is null here.
     */
    private boolean noTwoPointsSame() {
        Set<SliceHash> hashes = new HashSet<SliceHash>();

        TableModel model = d_editor.getTable().getModel();

        for (int m = 0; m < model.getRowCount(); m++) {
            SliceHash hash = new SliceHash((String) model.getValueAt(m, 0),
                    guiTableUtil.getDouble(model, m, 1),
                    (Measurement) model.getValueAt(m, 2));
            if (!hashes.add(hash))
                return false;
        }
        return true;
    }

    public int doModal() {
        int result = super.doModal();
        // The size is saved whatever button closed the dialog, while the slices are written only
        // on OK.
        savePreferredSize("Dialog.size.x.slcf", "Dialog.size.y.slcf");

        if (result == BUTTON_OK)
            saveData();

        return result;
    }
}
