package eltabex.gui.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.geom.Geometry;
import eltabex.gui.ManagerDlg;
import eltabex.gui.NewDlg;
import eltabex.gui.RenameAction;
import eltabex.util.GeomUtil;

import melvotra.geometry.AABox;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiAction;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitPoint3D;
import melvotra.util.TaskManager;

/**
 * A dialog for managing meshes
 */
public class GridManagerDlg extends ManagerDlg<Grid,GridList> {

    /**
     * The order is fixed: updateActions uses indices 0-2, and init casts index 1 to RenameAction.
     */
    private final Action d_actions[] = {
            new NewAction(),
            new RenameAction(this, Intl.__("mesh")),
            new DeleteAction()
    };
    private final IEditor d_editor = new GridEditor();

    public void updateActions() {
        // New needs only a list. Rename and Delete also need a selected row (index above -1).
        d_actions[0].setEnabled(d_mgr != null);
        d_actions[1].setEnabled(d_mgr != null && this.getList().getSelectedIx() > -1);
        d_actions[2].setEnabled(d_mgr != null && this.getList().getSelectedIx() > -1);
    }

    private GridList d_mgr;

    @Override
    protected Collection<? extends Grid> getModelColl(GridList manager) {
        return manager.toCollection();
    }

    private static final int DEF_NX = 20; // default number of cells in the x direction
    private static final int DEF_NY = 20; // default number of cells in the y direction
    private static final int DEF_NZ = 6; // default number of cells in the z direction

    /**
     * The editor for the geometric element selected in the list
     */
    public class GridEditor implements IEditor<Grid>, ChangeListener {
        /**
         * Panel where all changes are made
         */
        private final guiPanel d_editorPanel;

        private final guiTextField d_fyi;

        /**
         * Spinner for reordering grids
         */
        private final JSpinner d_spinner;
        /**
         * Checkbox for specifying mesh color
         */
        private final guiCheckBox d_colorCB;
        /**
         * Button to edit mesh color
         */
        private final ColorButton d_colorBtn;
        private final guiCheckBox d_syncCB;

        private final GridPanel d_panel;

        private final guiLabel d_alignQ;

        private final guiCheckBox d_ckEvacuation;

        private final guiCheckBox d_ckEvacHumans;

        private final guiUnitDoubleField d_fldEvacZOffset;

        public GridEditor() {
            // pyMod is read once here, so the evacuation row is decided when the editor is built
            // and is not re-evaluated later.
            final EltaBex pySim = EltaBex.getApp_2();
            final PyroMod pyMod = pySim.getMediator();
            d_panel = new GridPanel(0,1);
            d_editorPanel = new guiPanel(new GridBagLayout());
            final int indent = 12;

            d_fyi = new guiTextField();

            // create spinner for the mesh order
            d_spinner = new JSpinner();
            // Size the spinner like a one-letter button so it stays narrow, since positions are
            // small numbers.
            d_spinner.setPreferredSize(new JButton("M").getPreferredSize());
            d_spinner.addChangeListener(this);
            final Component spinLab = new guiLabel(Intl.__("Order / Priority") + ":");

            // create checkbox and colour button
            d_colorCB = new guiCheckBox(Intl.__("Specify Color:"));
            d_colorBtn = new ColorButton();
            // Color changes are reported to the editor panel's observers, the same ones that
            // addObserver registers.
            d_colorBtn.addObserver(d_editorPanel.getComm());

            // create sync time step box
            d_syncCB = new guiCheckBox(Intl.__("Synchronize time step for tighter connection between meshes"));

            guiLabel labAlignQ = new guiLabel(Intl.__("Mesh Alignment Test:"));
            d_alignQ = new guiLabel();
            d_alignQ.setFont(d_alignQ.getFont().deriveFont(Font.BOLD));

            final guiLabel fyiLbl = new guiLabel(Intl.__("Description:"));

            // create evac grid selection box
            d_ckEvacuation = new guiCheckBox(Intl.__("Evacuation Grid"));
            d_ckEvacHumans = new guiCheckBox(Intl.__("Evac Humans"));
            final guiLabel lblEvacZOffset = new guiLabel(Intl.__("Z Offset:"));
            d_fldEvacZOffset = new guiUnitDoubleField(pySim.getUnitSystem().getLengthUnit());

            // The humans checkbox and the Z offset fields are tied to the Evacuation checkbox.
            LinkStatus.link(d_ckEvacuation, new Component[] { d_ckEvacHumans, lblEvacZOffset, d_fldEvacZOffset });

            final guiPanel evacPanel = new guiPanel(new GridBagLayout());
            GridBagUtil.add(evacPanel, d_ckEvacuation,        0, 0, 1, 1, 0, 0, 0, indent, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(evacPanel, d_ckEvacHumans,        1, 0, 1, 1, 0, 0, 0, indent, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(evacPanel, lblEvacZOffset,        2, 0, 1, 1, 0, 0, 0, indent, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
            GridBagUtil.add(evacPanel, d_fldEvacZOffset,      3, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

            // layout using grid-bag layout
            { // put all widgets into the editor panel
                int r = 0;

                GridBagUtil.add(d_editorPanel, fyiLbl,                      0, r, 1, 1, 0, 0, 6, indent, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(d_editorPanel, d_fyi,                       1, r, 5, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
                r++;
                GridBagUtil.add(d_editorPanel, spinLab,                     0, r, 1, 1, 0, 0, 6, indent, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(d_editorPanel, d_spinner,                   1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                r++;
                GridBagUtil.add(d_editorPanel, d_colorCB,                   0, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(d_editorPanel, d_colorBtn,                  1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                r++;
                GridBagUtil.add(d_editorPanel, d_syncCB,                0, r, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                r++;

                // The evacuation row is added only when FDS evacuation is enabled. r advances only
                // then, so the rows below stay contiguous.
                if (pyMod.getFdsEvacEnabled()) {
                    GridBagUtil.add(d_editorPanel, evacPanel,               0, r, 6, 1, 0, 0, indent, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                    r++;
                }

                GridBagUtil.add(d_editorPanel, labAlignQ,                   0, r, 1, 1, 0, 0, 6, indent, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(d_editorPanel, d_alignQ,                    1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
                r++;

                // The grid panel takes all the spare space in both directions.
                GridBagUtil.add(d_editorPanel, d_panel,                     0, r, 3, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
            }

            // link up widget status
            LinkStatus.link(d_colorCB, new Component[] {d_colorBtn});

            // Start with no mesh shown, so the panel is disabled until a mesh is selected.
            init(null);

        }

        /**
         * @param grid the element to display in the editor
         */
        public void init(Grid grid) {
            // A null grid disables the panel and shows an empty description. The per-mesh widgets
            // below keep their earlier values.
            d_editorPanel.setEnabled(grid != null);
            d_panel.setValues(grid);
            d_fyi.setText("");
            if (grid != null) {
                d_fyi.setText(grid.getFYI());
                // update current spinner number
                updateSpinner(grid);
                // update color widgets
                Color color = grid.getColor();
                d_colorCB.setSelected(color != null);
                // With no color, the button keeps its last color so that ticking the box offers it
                // again.
                if (color != null) d_colorBtn.setColor(color);

                d_ckEvacuation.setSelected(grid.getEvacuation());
                d_ckEvacHumans.setSelected(grid.getEvacHumans());
                d_fldEvacZOffset.setValue(grid.getEvacZOffset());

                d_syncCB.setSelected(grid.syncTimeStep());

                updateAlignmentQuality(grid);
            }
            // Reset only after every widget has been filled, so that loading a mesh does not count
            // as an edit.
            d_editorPanel.setModified(false);
            getGridPanel().giveFocus();
        }

        /**
         * Special preview for mesh generated from single selected mesh in the list
         * @param g mesh to preview
         * @return the previewed mesh, or null if the data is not valid
         */
        public Grid preview(Grid g) {
            // If validation fails, g is left untouched. Otherwise it is overwritten in place with
            // the editor values and returned.
            if (!validateData(false, false)) {
                return null;
            }
            saveGrid(g);

            return g;
        }

        /**
         * Updates the label above the grid panel that indicates the alignment status of the grid
         * with the rest of the grids
         * @param g The current grid being displayed in the editor
         */
        private void updateAlignmentQuality(Grid g) {
            // build a list of all the grids currently in the model
            List<Grid> gs = new ArrayList<Grid>(d_mgr.toCollection());
            gs.indexOf(g);

            Validator.Alignment iResult = Validator.getValidity(gs, g);
            if (iResult.isValid()) {
                // Green shows a pass. A failure below is shown in orange.
                d_alignQ.setForeground(new Color(0, 0x7c, 0x24));
                d_alignQ.setText(Intl.__("Passed"));
                d_alignQ.setToolTipText("");

            } else {
                // Touching and overlapping meshes that are out of alignment are reported together
                // under a single "Unaligned" heading.
                List<Grid> unaligned = new ArrayList<Grid>(iResult.unalignedTouch);
                unaligned.addAll(iResult.unalignedOverlap);
                String shrtMsg = Intl.__("Failed: "); // string to be displayed in small label
                String longMsg = ""; // long warning string to be displayed in tooltip over label
                int maxNumToPrint = 2;
                // The short text for the label lists at most maxNumToPrint names and then ",..."
                // once. The tooltip lists them all. Example: a, b, c, d gives "a,b,..." and
                // "a,b,c,d".
                if (!iResult.alignedOverlap.isEmpty()) {
                    String shrtOverlapStr = "";
                    String longOverlapStr = "";
                    for (int m = 0; m < iResult.alignedOverlap.size(); m++) {
                        String append = "";
                        if (m != 0) append += ",";
                        append += iResult.alignedOverlap.get(m).getName();
                        longOverlapStr += append;
                        if (m < maxNumToPrint) shrtOverlapStr += append;
                        else if (m == maxNumToPrint) shrtOverlapStr += ",...";
                    }
                    shrtMsg += String.format(Intl.__("Overlaps with %s"), shrtOverlapStr);
                    longMsg += String.format(Intl.__("Overlaps with %s"), longOverlapStr);
                }
                if (!unaligned.isEmpty()) {
                    String shrtOverlapStr = "";
                    String longOverlapStr = "";
                    for (int m = 0; m < unaligned.size(); m++) {
                        String append = "";
                        if (m != 0) append += ",";
                        append += unaligned.get(m).getName();
                        longOverlapStr += append;
                        if (m < maxNumToPrint) shrtOverlapStr += append;
                        else if (m == maxNumToPrint) shrtOverlapStr += ",...";
                    }
                    // The separator is added only when both the overlap part and the unaligned
                    // part are present.
                    if (!iResult.alignedOverlap.isEmpty()) {
                        shrtMsg += "    ";
                        longMsg += "    ";
                    }
                    shrtMsg += String.format(Intl.__("Unaligned with %s"), shrtOverlapStr);
                    longMsg += String.format(Intl.__("Unaligned with %s"), longOverlapStr);
                }
                d_alignQ.setForeground(new Color(0xd9, 0x80, 0x0d));
                d_alignQ.setText(shrtMsg);
                d_alignQ.setToolTipText(longMsg);
            }
        }

        /**
         * Take a mesh object and update the mesh spinner.
         * The spinner is limited to the positions directly before and after
         * the current position of the mesh in the list.
         *
         * @param g The mesh to try to find the order of.
         */
        private void updateSpinner(Grid g) {
            // Convert the 0-based list index to the 1-based position shown in the spinner, and let
            // it move only one step either way. Example: the first of three meshes gives order 1,
            // min 1, max 2; the middle one gives 2, 1, 3. A single mesh gives 1, 1, 1.
            int order = d_mgr.indexOf(g) + 1;
            int min = Math.max(1, order - 1);
            int max = Math.min(d_mgr.size(), order + 1);
            d_spinner.setModel(new SpinnerNumberModel(order, min, max, -1));
        }

        /**
         * @return <tt>true</tt> if the element holder in the editor has been modified
         */
        public boolean isModified() {
           return d_editorPanel.isModified();
        }

        /**
         * Copy values from the grid panel in the editor
         * @param dest Grid to copy to
         */
        public void saveGrid(Grid dest) {
            // Start from the mesh built from the panel's bounds and divisions, then copy the other
            // fields onto it before a single imprint into dest.
            Grid grid = d_panel.getGrid();

            // also copy the name, fyi, color
            grid.taskSetName(dest.getName()).run();
            grid.setFYI(d_fyi.getText());
            // An unchecked color box stores null, which init reads back as "no color specified".
            Color color = d_colorCB.isSelected() ? d_colorBtn.getColor() : null;
            grid.setColor(color);

            grid.setEvacuation(d_ckEvacuation.isSelected());
            grid.setEvacHumans(d_ckEvacHumans.isSelected());
            grid.setEvacZOffset(d_fldEvacZOffset.getValue());

            grid.setSyncTimeStep(d_syncCB.isSelected());

            // copy whole grid into destination
            dest.taskImprint(grid).run();
        }

        /**
         * Apply editted grid to selected grid in model
         * @return The mesh that was modified and saved (the selected mesh in the model)
         */
        public Grid commit(Grid dataObj) {
            assert dataObj != null;
            Grid dest = dataObj;
            // Build the edited values in a temporary mesh so that dest changes only through one
            // task executed by the task manager.
            Grid tmp = new Grid(dest.getName());
            saveGrid(tmp); // resolves bounds and number of divisions

            // exec task and reset modified status of editor
            PyroMod domain = d_mgr.getDomain();
            domain.getTaskManager().exec(dest.taskImprint(tmp), Intl.__("Apply Mesh Changes"));
            // Clear the flag only after the task has run, so the editor no longer reports unsaved
            // edits for the applied values.
            d_editorPanel.setModified(false);

            updateAlignmentQuality(dest);

            // return grid that's being committed to the model
            return dest;
        }

        public guiPanel getEditorPanel() {
            return d_editorPanel;
        }
        public void addObserver(Observer o) {
            d_editorPanel.addObserver(o);
        }
        public void removeObserver(Observer o) {
            d_editorPanel.removeObserver(o);
        }

        /**
         * Called when the spinner changes; moves the selected mesh to the new position in the list
         * @param e
         */
        @Override
        public void stateChanged(ChangeEvent e) {
            // The spinner shows 1-based positions, so subtract one to get the list index passed to
            // taskReorder and stored in d_edix.
            int newIx  = ((Integer)d_spinner.getValue()) - 1;
            Grid g = getList().getItem(getList().getSelectedIx());
            // execute task and update the list
            PyroMod domain = d_mgr.getDomain();
            final TaskManager tMan = domain.getTaskManager();
            tMan.exec(d_mgr.taskReorder(g, newIx), Intl.__("Reorder Meshes"));
            d_edix = newIx;
            getList().updateModelView(d_mgr);
            // The mesh has moved, so rebuild the spinner range around its new position. Alignment
            // is rechecked below because the order of the list has changed.
            updateSpinner(g);
            updateAlignmentQuality(g);
        }

        public GridPanel getGridPanel() {
            return d_panel;
        }
    }

    /**
     * Constructor
     */
    public GridManagerDlg(JFrame owner) {
        super(owner, Intl.__("Edit Meshes"), true);
        d_mgr = null;
        // d_mgr is still null here, so every action starts disabled until init supplies a list.
        updateActions(); // update menu items
    }


    /**
     * Reflects the user's selection of an item in the list. If the select item
     * is null, then all item-specific actions are disabled; otherwise, the
     * actions (with the exception of the New action) are enabled.
     */
    public void valueChanged(ListSelectionEvent evt) {
        super.valueChanged(evt);
        updateActions();
    }

    /**
     * @return Smallest cell dimension
     */
    private double getSmallCellLen(final UnitPoint3D min, final UnitPoint3D max, final int nx, final int ny, final int nz) {

        final Unit uLen = max.getUnit();

        final double dx = max.x(uLen) - min.x(uLen);
        final double dy = max.y(uLen) - min.y(uLen);
        final double dz = max.z(uLen) - min.z(uLen);

        return Math.min(dx / nx, Math.min(dy / ny, dz / nz));
    }

    /**
     * Update handler for observed objects
     */
    public void update(Observable o, Object evt) {
        super.update(o, evt);
    }

    /**
     * Initializes the dialog
     * @param mgr The grid list managed by this dialog.
     * @param init The grid that should be selected by default
     */
    public void init(GridList mgr, Grid init) {
        // Set the list before super.init, because the editor and the actions read d_mgr once the
        // dialog is initialised.
        d_mgr = mgr;
        // rename needs access to the manager

        ((RenameAction)d_actions[1]).init(mgr);
        super.init(mgr, d_editor, d_actions, init);
        updateActions();
    }

    /**
     * Action for creating new grids
     */
    private class NewAction extends guiAction {
        public NewAction() {
            super(Intl.__("New"));
        }
        public void actionPerformed(ActionEvent e) {
            if (!preSave()) return;
            // show new element dialog
            final NewDlg<Grid, GridList> dlg = new NewDlg<Grid, GridList>(d_mgr, Intl.__("MESH"), Intl.__("mesh"));
            final PyroMod domain = d_mgr.getDomain();
            if (dlg.doModal() == BUTTON_OK) {
                // if domain has no meshes, create new default grid
                Grid grid = null;

                // Fit to the model geometry only for the first mesh. Later meshes always use the
                // default constructor.
                if (d_mgr.size() == 0 && domain != null) {
                    final AABox box = GeomUtil.getBounds(domain.getAllGeom(false));

                    if (box.isValid()) {
                        final double dx = box.getWidth();
                        final double dy = box.getDepth();
                        final double dz = box.getHeight();
                        final double tol = 0.01;

                        // Bounds thinner than the tolerance on any axis fall back to the default
                        // mesh below, which avoids very large cell counts from a near-zero size.
                        if (dx > tol && dy > tol && dz > tol) {
                            // create grid by dividing geometry bounds into dim X by dim Y by dim Z cubes
                            final double szSmall = Math.min(dx / DEF_NX, Math.min(dy / DEF_NY, dz / DEF_NZ));
                            final int nx = (int) Math.round(dx / szSmall);
                            final int ny = (int) Math.round(dy / szSmall);
                            final int nz = (int) Math.round(dz / szSmall);

                            grid = new Grid(
                                    dlg.getName(),
                                    new UnitPoint3D(box.getMin(), Geometry.LU),
                                    new UnitPoint3D(box.getMax(), Geometry.LU),
                                    nx, ny, nz);

                        }
                    }
                }

                // always fallback to default
                if (grid == null) {
                    grid = new Grid(dlg.getName());
                }

                final TaskManager tMan = domain.getTaskManager();
                tMan.exec(d_mgr.taskAdd(grid), Intl.__("New Mesh"));
                // finally create new element and set selection
                getList().updateModelView(d_mgr); // update list view
                getList().select(grid);
                updateActions(); // sync actions
            }
        }
    }
}
