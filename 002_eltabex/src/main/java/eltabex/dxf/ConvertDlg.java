/*
 * Shows a modal dialog for importing the model-space entities of a DXF file. The user picks layers
 * in a tree drawn as checkboxes and picks the length unit the file was drawn in. The hover and
 * press fields are written by MouseHandler and read by LayerCBRenderer on each repaint, and
 * d_importLayers is toggled on release and read by the renderer and getImportLayers. UnitPanel and
 * EditPrefs both write into the shared Settings object. Callers read getImportLayers and
 * getSettings after the dialog closes.
 */
package eltabex.dxf;

import de.caff.dxf.file.DxfEntity;
import de.caff.dxf.file.DxfEntitySet;
import de.caff.dxf.file.DxfFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiAction;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.Global;

/**
 * Dialog for convert settings and feedback.
 */
public class ConvertDlg extends guiDialog {

    private final int LIST_HEIGHT = 500;
    //---MEMBERS---
    private final PyroMod d_pyMod;
    private final DxfFile d_dxf;
    private final Layers d_layers;
    /**
     * Names of the layers checked for import; it starts as every layer and a click adds or removes
     * one name.
     */
    private final Set<String> d_importLayers;
    /**
     * Tree row under the pointer, or -1 when the pointer is over no row, since getRowForLocation
     * returns -1 there.
     */
    private int d_overRow;
    /**
     * Row where button 1 was pressed, or -1 when no press is in progress; the renderer uses it to
     * draw the pressed look.
     */
    private int d_mouseDown;
    /**
     * Row where button 1 was last released; a toggle happens only when it equals d_mouseDown.
     */
    private int d_mouseUp;
    /**
     * Shared by UnitPanel, which writes dxf.import.unit, and by EditPrefs, which saves the values
     * from SettingsDlg.
     */
    private final Settings d_prefs;
    private final File d_dxfFile;

    /**
     * By default set all layers visible
     * 
     * @param pane
     * @param pyMod
     * @param dxfFile
     * @param dxf
     * @param aabox
     */
    public ConvertDlg(JFrame pane, PyroMod pyMod, File dxfFile, DxfFile dxf, AABox aabox) {
        super(pane, Intl.__("Import DXF"), BUTTON_OK | BUTTON_CANCEL);

        setResizable(true);
        d_pyMod = pyMod;
        d_dxf = dxf;
        d_dxfFile = dxfFile;

        // Only model-space entities are grouped into layers, so entities outside model space are
        // never offered.
        DxfEntitySet cvtEnts = dxf.getEntities().getModelSpaceEntitySet();

        d_overRow = -1;
        d_mouseDown = -1;
        d_mouseUp = -1;
        d_importLayers = new HashSet<String>();
        d_layers = new Layers(cvtEnts);
        d_prefs = new Settings();
        // Set before UnitPanel and EditPrefs are built, so both start from a Settings object that
        // already has this storage unit.
        d_prefs.set("dxf.store.unit", Geometry.LU);//default storage space in LU

        JButton editPrefs = new JButton(new EditPrefs(this, d_prefs));

        Container dlgPane = getDialogPane();
        dlgPane.setLayout(new GridBagLayout());
        int y = 1;

        LayerPanel treePanel = new LayerPanel(d_layers);
        JTree tree = treePanel.getTree();
        // The renderer reads the dialog's hover, press and layer-set fields rather than the tree's
        // own selection.
        tree.setCellRenderer(new LayerCBRenderer(tree.getBackground()));
        // One handler serves both motion and button events, because hover and press state must
        // change together.
        MouseHandler mouse = new MouseHandler(tree);
        tree.addMouseMotionListener(mouse);
        tree.addMouseListener(mouse);

        UnitPanel uPan = new UnitPanel(d_prefs, aabox);
        
        TitleSeparator layerLab = new TitleSeparator("Layers to Import");
        // Rows y = 1 to 4 stack the title, tree, unit panel and button; only the tree has vertical
        // weight 1.0, so any extra height from resizing goes to the layer list.
        GridBagUtil.add(dlgPane, layerLab, 0, y++, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(dlgPane, treePanel, 0, y++, 1, 1, 0, 12, 12, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
        GridBagUtil.add(dlgPane, uPan, 0, y++, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(dlgPane, editPrefs, 0, y++, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.CENTER);

        // Every layer starts checked, so closing with OK and no clicks imports all layers.
        d_importLayers.addAll(Arrays.asList(d_layers.getLayers()));
    }

    public SortedMap<String, List<DxfEntity>> getImportLayers() {
        // A new map is built on each call, with keys ordered ignoring case; names that differ only
        // in case share one key, and the later put replaces the earlier list.
        SortedMap<String, List<DxfEntity>> map = new TreeMap<String, List<DxfEntity>>(new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        for (String layer : d_importLayers) {
            map.put(layer, d_layers.getEntities(layer));
        }
        return map;
    }

    public Settings getSettings() {
        return d_prefs;
    }

    /**
     * Needed so scroll over can cause the selected widget to change.
     */
    private class MouseHandler implements MouseMotionListener, MouseListener {

        private final JTree d_tree;

        public MouseHandler(JTree tree) {
            d_tree = tree;
        }

        /**
         * Leaving every row stores -1, which clears the rollover look; the repaint makes the
         * renderer read the new value.
         */
        private void over(int x, int y) {
            d_overRow = d_tree.getRowForLocation(x, y);
            d_tree.repaint();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            over(e.getX(), e.getY());
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            over(e.getX(), e.getY());
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Only the left button takes part in toggling; other buttons leave the press state
            // alone.
            if (e.getButton() == MouseEvent.BUTTON1) {
                d_mouseDown = d_tree.getRowForLocation(e.getX(), e.getY());
                d_mouseUp = -1;
                d_tree.repaint();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                d_mouseUp = d_tree.getRowForLocation(e.getX(), e.getY());

                // Press and release must land on the same valid row, so pressing row 2 and
                // releasing on row 3 changes nothing. The row number indexes d_layers.getLayers(),
                // so the tree's rows must be in that array's order.
                if (d_mouseUp >= 0 && d_mouseUp == d_mouseDown) {
                    String key = d_layers.getLayers()[d_mouseUp];
                    if (d_importLayers.contains(key)) {
                        d_importLayers.remove(key);
                    } else {
                        d_importLayers.add(key);
                    }
                }
                // Clearing the press row stops the renderer from drawing any row as pressed.
                d_mouseDown = -1;
                d_tree.repaint();
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Pointer coordinates outside the tree map to no row, so the hover highlight is
            // cleared on exit.
            over(e.getX(), e.getY());
        }
    }

    /**
     * Renderer for layer checkbox list.
     */
    private class LayerCBRenderer extends guiCheckBox implements TreeCellRenderer {

        public LayerCBRenderer(Color bgColor) {
            super("");
            Insets margin = getMargin();
            margin.left = 3;
            setMargin(margin);
            setBackground(bgColor);
            setBorderPaintedFlat(true);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // One checkbox instance paints every row, so each call resets all model flags;
            // otherwise state from the previous row would remain.
            setText(value.toString());
            // A row shows rollover only when it is hovered and is not the pressed row. The pressed
            // row shows armed and pressed only while the pointer stays on it, which matches the
            // rule for toggling on release.
            getModel().setRollover(d_mouseDown != row && d_overRow == row);
            getModel().setArmed(d_mouseDown == row && d_overRow == row);
            getModel().setPressed(d_mouseDown == row && d_overRow == row);
            // The check mark comes from the layer set by label text, so a node's toString must
            // equal its layer name.
            getModel().setSelected(d_importLayers.contains(value.toString()));
            return this;
        }
    }

    private static class EditPrefs extends guiAction {

        private final Settings d_prefs;
        private final JDialog d_parent;

        public EditPrefs(JDialog parent, Settings prefs) {
            super(Intl.__("Additional Settings") + "...");
            d_prefs = prefs;
            d_parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SettingsDlg dlg = new SettingsDlg(d_parent);
            dlg.init(d_prefs);
            // A return of BUTTON_OK means the dialog was accepted. Any other result leaves d_prefs
            // unchanged and sends no notification.
            if (dlg.doModal() == BUTTON_OK) {
                dlg.saveInto(d_prefs);
                d_prefs.notifyObservers();
            }
        }
    }

    static class UnitPanel extends guiPanel {

        final guiComboBox<Unit> d_unitsCB;
        private final Settings d_settings;
        private final guiLabel d_widthLbl;
        private final guiLabel d_heightLbl;
        private final guiLabel d_depthLbl;
        private final guiUnitDoubleField d_customUnitFld;
        private final AABox d_modelBounds;
        /**
         * Placed last in the combo box and always compared by identity; it marks that the unit
         * comes from d_customUnitFld.
         */
        static final Unit CUSTOM_UNIT = Unit.ONE.alternate(Intl.__("Custom"));

        public UnitPanel(Settings settings, AABox modelBounds) {
            super(new GridBagLayout());
            d_settings = settings;
            d_modelBounds = modelBounds;
            d_unitsCB = getLengthUnitCB();
            // The custom multiplier starts at 1.0 metre, and the field's range check is above 0.0.
            d_customUnitFld = new guiUnitDoubleField(1.0, DoubleVR.above(0.0, false), SI.METER);

            guiLabel unitLbl = new guiLabel(Intl.__("Please specify the dxf's units."));
            guiLabel customLbl1 = new guiLabel(Intl.__("1 model unit = "));
            final guiPanel customPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            customPnl.add(customLbl1); customPnl.add(d_customUnitFld);
            

            d_widthLbl = new guiLabel();
            d_heightLbl = new guiLabel();
            d_depthLbl = new guiLabel();

            d_unitsCB.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Changing the combo box shows or hides the custom entry, refreshes the size
                    // labels and saves at once. For CUSTOM_UNIT with an invalid field, the saved
                    // unit is null.
                    customPnl.setVisible(d_unitsCB.getSelectedItem() == CUSTOM_UNIT);
                    updateBoundsLbl();
                    saveSettings();
                }
            });
            d_customUnitFld.addKeyListener(new KeyAdapter() {

                @Override
                public void keyReleased(KeyEvent e) {
                    // The size labels update on every keystroke, and the settings are saved on
                    // every keystroke that leaves a valid custom size.
                    updateBoundsLbl();
                    if (getSourceLengthUnit() != null)
                        saveSettings();
                }
            });
            int y = 0;
            GridBagUtil.add(this, unitLbl, 0, ++y, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
            GridBagUtil.add(this, d_unitsCB, 0, ++y, 1, 1, 0, 12, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
            GridBagUtil.add(this, customPnl, 1, y, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
            GridBagUtil.add(this, d_widthLbl, 0, ++y, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
            GridBagUtil.add(this, d_depthLbl, 0, ++y, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
            GridBagUtil.add(this, d_heightLbl, 0, ++y, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);

            GridBagUtil.addGlue(this);
            loadSettings(); //got to load after ComboBox is filled
            // The preferred size is measured with the custom panel visible and then fixed, so
            // showing or hiding that panel later never changes the layout's height.
            customPnl.setVisible(true);//want preferred height to have this visible
            setPreferredSize(getPreferredSize());
            customPnl.setVisible(d_unitsCB.getSelectedItem() == CUSTOM_UNIT);//hidden until the custom unit is chosen
            
        }

        private void loadSettings() {
            Unit u = d_settings.getUnitVal("dxf.import.unit");
            // A stored unit that is not among the fixed entries selects CUSTOM_UNIT; the field
            // keeps its 1.0 metre default and is not filled from the stored unit.
            if (!d_unitsCB.contains(u)) {
                u = CUSTOM_UNIT;
            }
            d_unitsCB.setSelectedItem(u);
            updateBoundsLbl();
        }

        private static String toString(double v, Unit srcUnit, Unit dstUnit) {
            // Converts v into dstUnit and appends that unit's name, e.g. 120 from inches to metres
            // gives 3.048 and the metre name.
            return Global.format(UnitDouble.convert(v, srcUnit, dstUnit)) + " " + dstUnit.toString();
        }

        final void updateBoundsLbl() {
            Unit srcUnit = getSourceLengthUnit();
            // Sizes are shown in the application's current length unit, not in the file's unit.
            Unit dstUnit = EltaBex.getApp_2().getUnitSystem().getLengthUnit();
            String xstr;
            String ystr;
            String zstr;

            // A null source unit means the custom entry is invalid, so every size shows "?" with
            // the target unit.
            if (srcUnit == null) {
                xstr = ystr = zstr = "? " + dstUnit.toString();
            } else {
                AABox bounds = d_modelBounds;
                Point3d min = bounds.getMin();
                Point3d max = bounds.getMax();
                // Each extent is the max minus min along one axis; x is shown as width, y as depth
                // and z as height.
                xstr = toString(max.x - min.x, srcUnit, dstUnit);
                ystr = toString(max.y - min.y, srcUnit, dstUnit);
                zstr = toString(max.z - min.z, srcUnit, dstUnit);
            }
            d_widthLbl.setText(String.format(Intl.__("Model Width:  %s"), xstr));
            d_depthLbl.setText(String.format(Intl.__("Model Depth:  %s"), ystr));
            d_heightLbl.setText(String.format(Intl.__("Model Height: %s"), zstr));
        }

        private static guiComboBox<Unit> getLengthUnitCB() {
            guiComboBox<Unit> lengthUnitCB = new guiComboBox(new Object[]{SI.MILLI(SI.METER), SI.CENTI(SI.METER),
                        SI.METER, SI.KILO(SI.METER), NonSI.INCH, NonSI.FOOT, NonSI.YARD, CUSTOM_UNIT});
            // Inch is selected when no stored setting overrides it in loadSettings.
            lengthUnitCB.setSelectedItem(NonSI.INCH);
            lengthUnitCB.setEditable(false);
            return lengthUnitCB;
        }

        private Unit getSourceLengthUnit() {
            Unit selUnit = (Unit) d_unitsCB.getSelectedItem();
            if (selUnit != CUSTOM_UNIT) {
                return selUnit;
            }

            // Returns null for an invalid custom entry so callers can skip saving and show "?".
            if (!d_customUnitFld.validateData(false, false)) {
                return null; //custom unit not valid
            }

            UnitDouble mult = d_customUnitFld.getValue();
            // Entering 2.5 cm yields centimetre times 2.5, so one model unit equals 2.5 cm; the
            // alias gives it the label Custom.
            return mult.getUnit().multiply(mult.getValueNoUnit()).alias(Intl.__("Custom"));
        }

        public void saveSettings() {
            // Stores whatever getSourceLengthUnit returns, then notifies observers so listeners of
            // the Settings object see the new unit.
            d_settings.set("dxf.import.unit", getSourceLengthUnit());
            d_settings.notifyObservers();
        }
    }
}
