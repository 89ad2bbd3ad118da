/*
 * Edits one Material in a Swing panel. The panel has an ID row, a description row, a Solid/Liquid
 * type combo and a tabbed pane. The tabbed pane always shows the shared thermal-properties panel
 * and swaps its pyrolysis tab between a liquid and a solid panel. init loads a material through
 * loadSurface into the sub-panels. preview and commit write the widgets back through saveMaterial,
 * and commit also clears the task manager's undo history. Each sub-panel pairs loadData with
 * saveData, and every loadData first writes the defaults of a newly built domain object, so a null
 * argument leaves those defaults showing.
 */
package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sourceforge.jeuclid.swing.JMathComponent;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpecList;
import eltabex.domain.IHeatBasedValue;
import eltabex.domain.Ramp;
import eltabex.domain.boundcond.mat.LiquidPyrolysis;
import eltabex.domain.boundcond.mat.LiquidReaction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.gui.RampFuncDlg;
import eltabex.gui.comboboxes.MaterialComboBox;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;
import melvotra.util.IObjectFilter;

/**
 * The public init, preview, commit and getEditorPanel methods are the entry points a host dialog
 * uses. getEditorPanel hands back this panel itself.
 */
public class MaterialPanel extends guiPanel
                           implements IEditor<Material> {
    /*
    A panel for editing a material.
    Just a collection of tabs which show the thermal properties, liquid
    pyrolysis, and solid pyrolysis panels.
    */

    private final guiTextField d_matID;
    /**
     * Written into the material only by commit; preview leaves the material's description
     * untouched.
     */
    private final guiTextField d_fyi;
    /**
     * Holds the SOLID and LIQUID constant objects themselves, so the listener's identity
     * comparisons against those constants match.
     */
    private final guiComboBox<String> d_profileListBox;

    /**
     * Holds either one blank "Properties" tab, before a material is loaded, or exactly two tabs:
     * thermal properties plus the pyrolysis panel for the chosen type.
     */
    private final JTabbedPane d_tabs;

    private final guiDialog d_parent;
    /**
     * A reference to the outer panel for the anonymous listeners inside SolidPyrolysisPanel.
     * Inside those listeners a bare setModified would reach the nested panel's own method rather
     * than this editor's.
     */
    private final MaterialPanel d_matPanel;

    /**
     * Built once in the constructor and reused; switching type only removes the tabs and re-adds
     * these same instances, so they keep their widget state.
     */
    private final ThermPropsPanel d_thermPropsPanel;
    private final LiquidPyrolysisPanel d_liquidPyrolysisPanel;
    private final SolidPyrolysisPanel d_solidPyrolysisPanel;

    /**
     * Initialised before the constructor body runs. That order is needed because every sub-panel
     * constructor reads its units from here, which fixes each field's unit for the panel's
     * lifetime.
     */
    private UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();

    // PyroMod
    private final MaterialManager d_matMgr;
    private ExSpecList d_exSpecList;

    // Current Material
    private Material d_currentMaterial;

    /**
     * These strings serve both as display text and as the identity keys compared with == in the
     * combo listener and in saveMaterial.
     */
    public static final String LIQUID = Intl.__("Liquid Fuel");
    public static final String SOLID = Intl.__("Solid");
    public static final String THERMAL_PROPERTIES = Intl.__("Thermal Properties");
    public static final String PYROLYSIS = Intl.__("Pyrolysis");

    /**
     * The order of construction matters: the material manager must be set before the sub-panels
     * are built, because ByproductsPanel passes it to MaterialComboBox. The sub-panels must exist
     * before determineMinimumTabbedPaneSize reads their preferred sizes.
     */
    public MaterialPanel(guiDialog parent){
        EltaBex pySim = EltaBex.getApp_2();
        PyroMod pyMod = pySim.getMediator();
        d_matMgr = pyMod.getMaterialMgr();
        d_exSpecList = pyMod.getExSpecList();

        d_matPanel = this;

        setLayout(new GridBagLayout());

        d_parent = parent;

        guiLabel labID = new guiLabel(Intl.__("Material ID:"));
        d_matID = new guiTextField();
        d_matID.setEditable(false);

        guiLabel labFYI = new guiLabel(Intl.__("Description:"));
        d_fyi = new guiTextField();
        d_fyi.setToolTipText("FYI");

        d_thermPropsPanel = new ThermPropsPanel();
        d_liquidPyrolysisPanel = new LiquidPyrolysisPanel();
        d_solidPyrolysisPanel = new SolidPyrolysisPanel();

        // Rows 0 and 1 use r with post-increment, so r is 2 after the description row. That is the
        // row the type combo is later placed on explicitly.
        int r = 0;
        GridBagUtil.add(this, labID, 0, r, 1, 1,  0, 0, 6, 12, GridBagConstraints.NONE,   0., 0., GridBagConstraints.WEST);
        GridBagUtil.add(this, d_matID, 1, r++, 3, 1,  0, 0, 6, 1, GridBagConstraints.HORIZONTAL,    1.,  0., GridBagConstraints.WEST);

        GridBagUtil.add(this, labFYI, 0, r, 1, 1,  0, 0, 6, 12, GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fyi, 1, r++, 3, 1,  0, 0, 6, 1, GridBagConstraints.HORIZONTAL, 1., 0., GridBagConstraints.WEST);

        //------ Profile Panel ---------------//
        //------------------------------------//

        guiPanel cardPanel = null;

        // Built with its items already in place, so the first item is selected before the listener
        // is attached, and no item event fires during construction.
        d_profileListBox = new guiComboBox(new Object[]{SOLID, LIQUID});
        // The body reads d_tabs, which is assigned further down. That is safe only because item
        // events come from later selection changes. Swing delivers a deselect event for the old
        // item and then a select event for the new one, so the tabs are rebuilt twice and end
        // matching the newly chosen type.
        d_profileListBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e){
                String choice = e.getItem().toString();
                // Captured before removeAll so that the same tab, Thermal Properties or Pyrolysis,
                // is reselected after the tabs are rebuilt.
                int tabSel = d_tabs.getSelectedIndex();
                d_tabs.removeAll();
                // Every rebuild marks the editor modified, including rebuilds triggered
                // programmatically by loadSurface. That is why init clears the flag afterwards.
                setModified(true);
                if(choice == LIQUID){
                    d_tabs.addTab(THERMAL_PROPERTIES, d_thermPropsPanel);
                    d_tabs.addTab(PYROLYSIS, d_liquidPyrolysisPanel);
                } else if (choice == SOLID){
                    d_tabs.addTab(THERMAL_PROPERTIES, d_thermPropsPanel);
                    d_tabs.addTab(PYROLYSIS, d_solidPyrolysisPanel);
                } else {
                    // Any item other than the two constants falls back to the single blank tab
                    // used before a material is loaded.
                    d_tabs.addTab(Intl.__("Properties"), getEmptyPanel());
                }
                // Reset the selected tab index to that which was
                // previously selected.
                if(d_tabs.getTabCount() > 1)
                    d_tabs.setSelectedIndex(tabSel);
            }
        });

        guiLabel surfTypeLab =
            new guiLabel(Intl.__("Material Type") + ":");
        // Row 2 is written out here instead of r, and it matches r's value after the two rows
        // above.
        GridBagUtil.add(this, surfTypeLab, 0, 2, 1, 1, 0,0,6,12,
                GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
        GridBagUtil.add(this, d_profileListBox, 1, 2, 3, 1, 0, 0,6,12, GridBagConstraints.NONE,
                0., 0., GridBagConstraints.WEST);

        //------ Tabs -------------------------//
        //-------------------------------------//

        d_tabs = new JTabbedPane();
        d_tabs.addTab(Intl.__("Properties"), getEmptyPanel());
        // Before the pane is laid out its size is 0 by 0. The comparisons below therefore end up
        // taking the computed minimum, and any larger existing size is kept.
        Dimension currentTabSize = d_tabs.getSize();
        // For example, if the widest sub-panel prefers 400 pixels and the probe pane adds 20, the
        // width becomes 420. Height is derived the same way, independently of width.
        Dimension minTabSize = determineMinimumTabbedPaneSize();
        d_tabs.setPreferredSize(currentTabSize);
        if (minTabSize.width > currentTabSize.width)
            currentTabSize.width = minTabSize.width;
        if (minTabSize.height > currentTabSize.height)
            currentTabSize.height = minTabSize.height;
        d_tabs.setPreferredSize(currentTabSize);
        // A grid width of 100 spans every column used above, and weights of 1 in both directions
        // let the tabs absorb all extra space when the dialog grows.
        GridBagUtil.add(this, d_tabs, 0, 3, 100, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1., 1.);

        // Stays disabled until init receives a non-null material.
        setEnabled(false);
        setModified(false);
    }

    /**
     * A null material only disables the panel and leaves the previous widget contents in place.
     * The modified flag is cleared last because loadSurface changes the type combo, and its
     * listener sets the flag.
     */
    public void init(Material mat){
        setEnabled(mat != null);
        if(mat != null){
            loadSurface(mat);
            d_matID.setText(mat.getName());
            d_fyi.setText(mat.getFYI());
        }
        setModified(false);
    }

    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
    }

    /**
     * Runs validateData without warnings and without permission to switch tabs. On failure it
     * returns null and leaves mat unchanged; otherwise it fills the given object and returns that
     * same object.
     */
    public Material preview(Material mat){
        if(!validateData(false,false)){
            return null;
        }
        saveMaterial(mat);
        return mat;
    }

    /**
     * Performs no validation of its own, so the caller is expected to validate first. After
     * writing the data and description it clears the shared task history and resets the modified
     * flag.
     */
    public Material commit(Material mat){
        saveMaterial(mat);
        mat.setFYI(d_fyi.getText());
        //----------undo/redo-------------//
        EltaBex pySim = EltaBex.getApp_2();
        PyroMod pyMod = pySim.getMediator();
        pyMod.getTaskManager().clearHistory();
        //---------------------------------//
        setModified(false);
        return mat;
    }

    /**
     * Writes only the thermal properties and the pyrolysis of the currently chosen type. If the
     * combo held neither constant, the material would be left untouched.
     */
    private void saveMaterial(Material mat){
        String choice = (String)d_profileListBox.getSelectedItem();
        d_matID.getText();
        d_fyi.getText();

        if(choice == SOLID){
            mat.setThermalProps(
                    d_thermPropsPanel.saveData());
            mat.setPyrolysis(d_solidPyrolysisPanel.saveData());
        } else if(choice == LIQUID){
            mat.setThermalProps(
                    d_thermPropsPanel.saveData());
            mat.setPyrolysis(d_liquidPyrolysisPanel.saveData());
        }
    }

    private Dimension determineMinimumTabbedPaneSize(){
        /*
         * This helper method helps size the tabbed pane in its default state.
         * To do this, we determine the largest sub-panel height and width.
         * We create the JTabbedPane and view what this would be at its minimal
         * state and add that to our largest width and height.
         */

        Dimension largestDim = new Dimension(0,0);
        // Lists all three sub-panels, so the result fits whichever pair of tabs is shown later
        // without resizing.
        Vector allPanels = new Vector();

        // Collect all panels in the tabbed pane
        allPanels.add(d_thermPropsPanel);
        allPanels.add(d_liquidPyrolysisPanel);
        allPanels.add(d_solidPyrolysisPanel);

        // Determine the largest of all sub-panels
        for(int m = 0; m < allPanels.size(); m++){
            // The maximum width and maximum height are tracked separately, so they can come from
            // different panels. For example, thermal at 300x200 and solid at 250x350 give 300x350.
            guiPanel panel = (guiPanel) allPanels.get(m);
            Dimension prefferedPanelSize = panel.getPreferredSize();
            if (prefferedPanelSize.width > largestDim.width){
                largestDim.width = prefferedPanelSize.width;
            }
            if (prefferedPanelSize.height > largestDim.height){
                largestDim.height = prefferedPanelSize.height;
            }
        }

        // Create empty tabbed pane
        JTabbedPane testTabs = new JTabbedPane();

        // Compute default preferred size of a JTabbedPane
        // this is like tabs areas and view taken
        // note that this is empirical
        testTabs.add(null,"blah");
        // The preferred size of a pane holding a single tab stands for the space the tab strip and
        // borders add beyond the content. That overhead is added to the largest panel size.
        Dimension preferredTabSize = testTabs.getPreferredSize();

        // Add the computed static tabbed pane dimensions to the largest
        // width and height of sub-panels
        largestDim.width += preferredTabSize.width;
        largestDim.height += preferredTabSize.height;
        return largestDim;
    }

    /**
     * Rebuilds the tabs for the material's type, loads every field and sets the type combo.
     * Together with init it forms the only path that fills the editor from a material.
     */
    private void loadSurface(Material mat){
        // Saved before removeAll so that the same tab position is reselected after the rebuild.
        int tabSel = d_tabs.getSelectedIndex();

        d_tabs.removeAll();

        // Must be set before clearPanels. The liquid panel's loadData hands this material to
        // ByproductsPanel, whose residue filter calls isValidResidue on it.
        d_currentMaterial = mat;

        // Resets all three panels to defaults first, so the panel for the other type does not keep
        // values from a previously loaded material.
        clearPanels();

        if(mat.isSolid()){
            d_tabs.add(THERMAL_PROPERTIES, d_thermPropsPanel);
            d_thermPropsPanel.loadData(mat.getThermalProps());
            d_tabs.add(PYROLYSIS, d_solidPyrolysisPanel);
            // The cast relies on isSolid agreeing with the runtime type of getPyrolysis: solid
            // materials must carry SolidPyrolysis, and all others LiquidPyrolysis.
            d_solidPyrolysisPanel.loadData((SolidPyrolysis)mat.getPyrolysis());
            // If this changes the combo's selection, the item listener rebuilds the same two tabs
            // and marks the editor modified. init clears that flag afterwards.
            d_profileListBox.setSelectedItem(SOLID);
        } else {
            d_tabs.add(THERMAL_PROPERTIES, d_thermPropsPanel);
            d_thermPropsPanel.loadData(mat.getThermalProps());
            d_tabs.addTab(PYROLYSIS, d_liquidPyrolysisPanel);
            d_liquidPyrolysisPanel.loadData((LiquidPyrolysis)mat.getPyrolysis());
            d_profileListBox.setSelectedItem(LIQUID);
        }

        // Reset the selected tab index to that which was
        // previously selected.
        if(d_tabs.getTabCount() > 1)
            d_tabs.setSelectedIndex(tabSel);
    }

    /**
     * Passing null to each panel's loadData leaves only the defaults built inside that method.
     */
    private void clearPanels(){
        d_thermPropsPanel.loadData(null);
        d_liquidPyrolysisPanel.loadData(null);
        d_solidPyrolysisPanel.loadData(null);
    }


    public guiPanel getEditorPanel(){
        return this;
    }

    // Thermal Properties ---------------------------------------------------------------
    private class ThermPropsPanel extends guiPanel {
        private final guiConstUnitDoubleField d_density;
        private final guiConstUnitDoubleField d_specHeat;
        private final guiConstUnitDoubleField d_conductivity;
        private final guiConstUnitDoubleField d_absCoef;
        private final guiDoubleField d_emissivity;

        // Spec/Cond items
        private final JButton d_specHeatButton;
        private final JButton d_conductivityButton;
        private final RampAction d_specHeatAction;
        private final RampAction d_condAction;
        /**
         * The combo items are these same string objects, so the listeners' == checks against
         * d_constantID identify the constant mode.
         */
        private final String d_constantID = Intl.__("Constant");
        private final String d_fromTableID = Intl.__("Function of Temperature");
        private final guiComboBox d_specHeatComboBox;
        private final guiComboBox d_condComboBox;
        private final guiPanel d_specHeatPanel;
        private final guiPanel d_condPanel;

        public ThermPropsPanel(){
            setLayout(new GridBagLayout());

            int row = 0;

            // Each unit field is bound to the unit current in d_currentUS at construction, and the
            // label beside it shows that unit's text.
            d_density = new guiConstUnitDoubleField(d_currentUS.getDensityUnit());
            guiLabel densLab = new guiLabel(Intl.__("Density") + ":");
            guiLabel densUnitLab = new guiLabel(d_currentUS.getDensityUnit().toString());

            GridBagUtil.add(this, densLab, 0, row, 2,1, 12, 12, 6, 12,
                    GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
            GridBagUtil.add(this, d_density, 2, row, 1, 1, 12, 0, 6, 12,
                    GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, densUnitLab, 3, row++, 1, 1, 12, 0, 6, 12,
                    GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            // Spec Heat
            d_specHeat = new guiConstUnitDoubleField(d_currentUS.getSpecHeatUnit());
            d_specHeatButton = new JButton(Intl.__("Edit table") + "...");
            d_specHeatAction = new RampAction(UnitSystem.TEMPERATURE, UnitSystem.SPECIFIC_HEAT,
                                              Intl.__("Temperature"),
                                              Intl.__("Specific heat"));
            d_specHeatButton.addActionListener(d_specHeatAction);

            d_specHeatPanel = new guiPanel();
            guiLabel specHeatLab = new guiLabel(Intl.__("Specific Heat"));
            guiLabel specHeatUnitLab = new guiLabel(d_currentUS.getSpecHeatUnit().toString());

            d_specHeatPanel.setLayout(new GridBagLayout());
            // Starts with the constant field shown, matching the combo's initial index 0.
            d_specHeatPanel.add(d_specHeat);

            d_specHeatComboBox = new guiComboBox(new Object[]{d_constantID, d_fromTableID});
            // Swaps the holder panel's single child between the constant field and the Edit table
            // button, and hides the unit label in table mode. The deselect event runs first and
            // the select event last, so the final state follows the new choice.
            d_specHeatComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e){
                    String choice = e.getItem().toString();
                    d_specHeatPanel.removeAll();
                    if(choice == d_constantID){
                        d_specHeatPanel.add(d_specHeat);
                        specHeatUnitLab.setVisible(true);
                    } else {
                        d_specHeatPanel.add(d_specHeatButton);
                        specHeatUnitLab.setVisible(false);
                    }
                }
            });

            GridBagUtil.add(this, specHeatLab, 0, row, 1, 1, 0, 12, 6, 12,
                    GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
            GridBagUtil.add(this, d_specHeatComboBox, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                            0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_specHeatPanel, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                            0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, specHeatUnitLab, 3, row++, 1, 1, 0, 0, 6, 12,
                            GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            //Conductivity
            d_conductivity = new guiConstUnitDoubleField(
                                            d_currentUS.getConductivityUnit());
            d_conductivityButton = new JButton(Intl.__("Edit table") + "...");
            d_condAction = new RampAction(UnitSystem.TEMPERATURE, UnitSystem.CONDUCTIVITY,
                                          Intl.__("Temperature"),
                                          Intl.__("Conductivity"));
            d_conductivityButton.addActionListener(d_condAction);

            d_condPanel = new guiPanel();
            d_condPanel.setLayout(new GridBagLayout());
            d_condPanel.add(d_conductivity);

            guiLabel conductivityLab = new guiLabel(Intl.__("Conductivity"));
            guiLabel condUnitLab = new guiLabel(
                                d_currentUS.getConductivityUnit().toString());

            d_condComboBox = new guiComboBox(new Object[]{d_constantID, d_fromTableID});
            // Same swap as for specific heat, applied to the conductivity field, button and unit
            // label.
            d_condComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e){
                    String choice = e.getItem().toString();
                    d_condPanel.removeAll();
                    if(choice == d_constantID){
                        d_condPanel.add(d_conductivity);
                        condUnitLab.setVisible(true);
                    } else {
                        d_condPanel.add(d_conductivityButton);
                        condUnitLab.setVisible(false);
                    }
                }
            });

            GridBagUtil.add(this, conductivityLab, 0, row, 1, 1, 0, 12, 6, 12,
                                GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
            GridBagUtil.add(this, d_condComboBox, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                                0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_condPanel, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                            0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, condUnitLab, 3, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE,
                      0, 0, GridBagConstraints.WEST);

            //Emissivity
            d_emissivity = new guiDoubleField();
            guiLabel emissivityLab = new guiLabel(Intl.__("Emissivity") + ":");
            GridBagUtil.add(this, emissivityLab, 0, row, 2, 1, 0, 12, 6, 12,
                        GridBagConstraints.NONE, 0., 0., GridBagConstraints.WEST);
            GridBagUtil.add(this, d_emissivity, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                        0, 0, GridBagConstraints.WEST);

            //Absorption Coefficient
            d_absCoef = new guiConstUnitDoubleField(
                            d_currentUS.getAbsorptionCoefficientUnit());
            guiLabel absCoefLab = new guiLabel(Intl.__("Absorption Coefficient") + ":");
            guiLabel absCoefUnitLab = new guiLabel(
                            d_currentUS.getAbsorptionCoefficientUnit().toString());
            GridBagUtil.add(this, absCoefLab, 0, row, 2,1,0,12,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this, d_absCoef, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
                        GridBagUtil.add(this, absCoefUnitLab, 3, row++, 1, 1, 0, 0, 6, 12,
                                        GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        /**
         * Resets everything to the defaults of a new ThermalProps before applying tp, including
         * clearing both held tables. The casts assume the default specific heat and conductivity
         * are Constant values.
         */
        public void loadData(ThermalProps tp){
            //Set all of the default values of the local variables
            ThermalProps deftp = new ThermalProps();

            d_density.setValue(deftp.d_density);
            d_specHeatAction.d_holdRamp = null;
            // Setting index 0 fires the listener only when the index actually changes. The
            // explicit removeAll and add that follow cover the case where it was already 0.
            d_specHeatComboBox.setSelectedIndex(0);
            d_specHeatPanel.removeAll();
            d_specHeatPanel.add(d_specHeat);
            d_specHeat.setValue(((IHeatBasedValue.Constant)deftp.d_specificHeat).value);
            d_condAction.d_holdRamp = null;
            d_condComboBox.setSelectedIndex(0);
            d_condPanel.removeAll();
            d_condPanel.add(d_conductivity);
            d_conductivity.setValue(((IHeatBasedValue.Constant)deftp.d_conductivity).value);
            d_emissivity.setValue(deftp.d_emissivity);
            d_absCoef.setValue(deftp.d_absorptionCoeff);

            if(tp == null)
                return;

            // Reset the values for thermal properties
            d_density.setValue(tp.d_density);
            //Spec Heat
            if(tp.d_specificHeat instanceof IHeatBasedValue.Constant) {
                d_specHeat.setValue(((IHeatBasedValue.Constant) tp.d_specificHeat).value);
            } else {
                // In table mode the table goes into the RampAction, and the constant field keeps
                // the default value set above.
                d_specHeatAction.d_holdRamp = ((IHeatBasedValue.Custom) tp.d_specificHeat).value;
                // As with index 0, the panel swap is repeated explicitly in case no item event
                // fires.
                d_specHeatComboBox.setSelectedIndex(1);
                d_specHeatPanel.removeAll();
                d_specHeatPanel.add(d_specHeatButton);
            }
            //Conductivity
            if(tp.d_conductivity instanceof IHeatBasedValue.Constant){
                d_conductivity.setValue(((IHeatBasedValue.Constant)tp.d_conductivity).value);
            } else {
                d_condAction.d_holdRamp = ((IHeatBasedValue.Custom) tp.d_conductivity).value;
                d_condComboBox.setSelectedIndex(1);
                d_condPanel.removeAll();
                d_condPanel.add(d_conductivityButton);
            }
            d_emissivity.setValue(tp.d_emissivity);
            d_absCoef.setValue(tp.d_absorptionCoeff);
        }

        /**
         * Index 0 wraps the field value in a Constant. Index 1 wraps the held ramp in a Custom,
         * and that ramp is still null if no table was ever entered; validateData rejects that
         * case.
         */
        public ThermalProps saveData(){
            IHeatBasedValue conductivity = null;
            IHeatBasedValue specificheat = null;

            if(d_specHeatComboBox.getSelectedIndex() == 0){
                specificheat = new IHeatBasedValue.Constant(
                        (UnitDouble)d_specHeat.getValue());
            } else {
                specificheat = new IHeatBasedValue.Custom(d_specHeatAction.d_holdRamp);
            }

            if(d_condComboBox.getSelectedIndex() == 0){
                conductivity = new IHeatBasedValue.Constant((UnitDouble) d_conductivity.getValue());
            } else {
                conductivity = new IHeatBasedValue.Custom(d_condAction.d_holdRamp);
            }

            return new ThermalProps(conductivity,
                                    (UnitDouble)d_density.getValue(),
                                    specificheat,
                                    (Double)d_emissivity.getValue(),
                                    (UnitDouble)d_absCoef.getValue());
        }

        /**
         * Runs the inherited checks first, then rejects table mode with no table entered, for
         * either specific heat or conductivity.
         */
        public boolean validateData(boolean showWarn, boolean allowModify){
            if(!super.validateData(showWarn, allowModify))
                return false;
            if( (d_specHeatComboBox.getSelectedIndex() == 1 &&
                    d_specHeatAction.d_holdRamp == null)
                || (d_condComboBox.getSelectedIndex() == 1 &&
                    d_condAction.d_holdRamp == null)){
                if(showWarn)
                    guiDialog.showInvalidEntryMessage(
                            this, Intl.__("The table cannot be empty if From Table is chosen.")
                    );
                return false;
            }
            return true;
        }
    }


    // Liquid Pyrolysis -----------------------------------------------------------------
    private class LiquidPyrolysisPanel extends guiPanel {
        private final guiConstUnitDoubleField d_boilTemp;
        private final guiCheckBox d_heatOfCombustCB;
        private final guiConstUnitDoubleField d_heatOfCombust;
        private final guiConstUnitDoubleField d_iniVaporFlux;
        private final ByproductsPanel d_byproductsPanel;

        public LiquidPyrolysisPanel(){
            setLayout(new GridBagLayout());

            int row = 0;

            //Boiling Temperature
            d_boilTemp = new guiConstUnitDoubleField(d_currentUS.getTempUnit());
            guiLabel boilTempLab = new guiLabel(Intl.__("Boiling Temperature") + ":");
            guiLabel boilTempUnitLab = new guiLabel(d_currentUS.getTempUnit().toString());

            // Heat of Combustion
            d_heatOfCombustCB = new guiCheckBox(Intl.__("Heat of Combustion:"));

            d_heatOfCombust = new guiConstUnitDoubleField(
                                                d_currentUS.getHeatOfCombustion());
            // Allowing an empty value lets the field stay blank while the check box is off.
            // saveData then ignores the field and stores null.
            d_heatOfCombust.setEmptyAllowed(true);
            guiLabel hocUnitLab = new guiLabel(
                    d_currentUS.getHeatOfCombustion().toString()
            );

            // LinkStatus ties the heat-of-combustion field and its unit label to the check box
            // that precedes them.
            LinkStatus.link(d_heatOfCombustCB, new Component[]{d_heatOfCombust,
                    hocUnitLab});

            //Initial Vapor Flux
            d_iniVaporFlux = new guiConstUnitDoubleField(
                    d_currentUS.getUnit(UnitSystem.VAPOR_FLUX));
            guiLabel iniVaporFluxLbl =
                    new guiLabel(Intl.__("Initial Vapor Flux") + ":");
            guiLabel iniVaporFluxUnitLbl =
                    new guiLabel(d_iniVaporFlux.getUnit().toString());
            //                                          gridx, gridy, gridwidth, gridheight, top, left, bottom, right
            GridBagUtil.add(this, d_heatOfCombustCB, 0, row, 2, 1, 12, 12, 6, 12,
                                   GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_heatOfCombust, 2, row, 1, 1, 12,  0, 6, 12,
                                                                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, hocUnitLab, 3, row++, 1, 1, 12, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, boilTempLab, 0, row, 2, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_boilTemp, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, boilTempUnitLab, 3, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, iniVaporFluxLbl, 0, row, 2, 1, 0, 12, 6, 12,
                                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_iniVaporFlux, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE,
                                                                0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, iniVaporFluxUnitLbl, 3, row++, 1, 1, 0, 0, 6, 12,
                                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            TitleSeparator byproducts = new TitleSeparator(Intl.__("Byproducts"));
            GridBagUtil.add(this, byproducts, 0, row++, 4, 1,
                    0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);

            // Built with false, so the panel shows "Heat of Vaporization" as a plain label with no
            // check box. The negative top inset pulls it up under the Byproducts separator.
            d_byproductsPanel = new ByproductsPanel(false);
            GridBagUtil.add(this, d_byproductsPanel, 0, row++, 4, 1,
                                -12, 18, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        /**
         * Defaults come from a new LiquidPyrolysis and are then overwritten. In both passes the
         * check box is ticked exactly when the heat of combustion is non-null.
         */
        public void loadData(LiquidPyrolysis liqPyro){
            LiquidPyrolysis defPyro = new LiquidPyrolysis();

            d_heatOfCombustCB.setSelected(defPyro.d_heatOfCombust != null);
            d_heatOfCombust.setValue(defPyro.d_heatOfCombust);
            d_boilTemp.setValue(defPyro.d_reaction.d_rate.d_boilingTemp);
            d_byproductsPanel.loadData(defPyro.d_reaction.d_byproducts, d_currentMaterial);
            d_iniVaporFlux.setValue(defPyro.d_iniVaporFlux);

            if(liqPyro == null)
                return;

            d_heatOfCombustCB.setSelected(liqPyro.d_heatOfCombust != null);
            d_heatOfCombust.setValue(liqPyro.d_heatOfCombust);

            d_boilTemp.setValue(liqPyro.d_reaction.d_rate.d_boilingTemp);
            d_byproductsPanel.loadData(liqPyro.d_reaction.d_byproducts,d_currentMaterial);

            d_iniVaporFlux.setValue(liqPyro.d_iniVaporFlux);
        }

        /**
         * An unticked check box yields a null heat of combustion, whatever the field contains. The
         * other values are cast directly from the fields.
         */
        public LiquidPyrolysis saveData(){
            UnitDouble hoc =
                    d_heatOfCombustCB.isSelected() ?
                    (UnitDouble) d_heatOfCombust.getValue() : null;

            return new LiquidPyrolysis(
                hoc,
                (UnitDouble)d_iniVaporFlux.getValue(),
                new LiquidReaction(
                    new LiquidReaction.Rate((UnitDouble)d_boilTemp.getValue()),
                    d_byproductsPanel.saveData())
            );
        }
    }


    // Byproducts Panel (used in Liquid and Solid Pyrolysis Panel) ----------------------
    public class ByproductsPanel extends guiPanel {
        private final guiLabel d_heatUnitLab;
        private final guiLabel d_residueMatLab;
        private final guiLabel d_residueLab;

        private final guiCheckBox d_heatCB;
        private final guiRadioButton d_endo;
        private final guiRadioButton d_exo;
        private final guiConstUnitDoubleField d_heat;

        private final guiDoubleField d_fuelYield;
        private final guiDoubleField d_waterYield;
        private final guiDoubleField d_residueYield;

        private MaterialComboBox d_matCombo;

        /**
         * Besides choosing the heat row, this flag controls whether validateData may switch to the
         * liquid pyrolysis tab.
         */
        private boolean d_isSolid;


        public ByproductsPanel(boolean isSolid){
            setLayout(new GridBagLayout());

            int row = 0;
            d_isSolid = isSolid;

            guiLabel heatLbl = null;

            if(d_isSolid){
                //---------------------solid pyrolysis panel--------
                d_heatCB = new guiCheckBox(Intl.__("Heat of Reaction") + ":");
                d_heatUnitLab = new guiLabel(d_currentUS.getHeatOfReaction().toString());
                // The field holds only a magnitude bounded by DoubleVR.above(0.0, true).
                // Endothermic or exothermic is chosen by the radio buttons, and saveData applies
                // the sign.
                d_heat = new guiConstUnitDoubleField(d_currentUS.getHeatOfReaction(), DoubleVR.above(0.0, true));
                d_heat.setEmptyAllowed(true);

            } else {
                //---------------------liquid pyrolysis panel-------
                d_heatCB = null;
                heatLbl = new guiLabel(Intl.__("Heat of Vaporization") + ":");
                d_heatUnitLab = new guiLabel(d_currentUS.getHeatOfVaporization().toString());
                // In the liquid variant the field does not allow an empty value, unlike the solid
                // variant above.
                d_heat = new guiConstUnitDoubleField(d_currentUS.getHeatOfVaporization(), DoubleVR.above(0.0, true));
                //-------------------------------------------------
            }

            // Yields
            d_fuelYield = new guiDoubleField(DoubleVR.between(0.0,1.0, true, true));
            d_waterYield = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
            d_residueYield = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
            // Runs on every caret move, so typing updates the residue widgets live. For example,
            // "0" disables the material combo, "0.2" enables it, and unparsable text disables it.
            d_residueYield.addCaretListener(new CaretListener(){
                public void caretUpdate(CaretEvent event){
                    boolean enabled = false;
                    if(d_residueYield.validateData(false, false)){
                        Double x = (Double)d_residueYield.getValue();
                        enabled = (x != null && x > 0.0);
                    }
                    d_residueMatLab.setEnabled(enabled);
                    d_matCombo.setEnabled(enabled);
                }
            });

            d_endo = new guiRadioButton(Intl.__("Endothermic"));
            d_exo = new guiRadioButton(Intl.__("Exothermic"));
            // The group keeps at most one of Endothermic and Exothermic selected. loadData always
            // selects one.
            ButtonGroup group = new ButtonGroup();
            group.add(d_endo);
            group.add(d_exo);

            // The solid variant places its check box in the first column, and the liquid variant
            // places the plain label there.
            Component heatCmp = d_heatCB != null ? d_heatCB : heatLbl;
            GridBagUtil.add(this, heatCmp, 0, row, 2, 1, 12, 12, 6, 6,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this, d_heat, 2, row, 1, 1, 12, 0, 6, 6,GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this, d_heatUnitLab, 3,	row, 1, 1, 12, 0, 6, 6,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this, d_endo,4,row, 1,1, 12,0,6,6,GridBagConstraints.NONE, 0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this, d_exo,5,row++, 1,1, 12,0,6,6,GridBagConstraints.NONE, 0,0,GridBagConstraints.WEST);

            guiLabel fuelLab = new guiLabel(Intl.__("Fuel Vapor Yield") + ":");
            GridBagUtil.add(this, fuelLab,0,row,2,1,0,12,6,6,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this, d_fuelYield,2,row++,1,1,0,0,6,6,GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.WEST);

            guiLabel waterLab = new guiLabel(Intl.__("Water Vapor Yield") + ":");
            GridBagUtil.add(this, waterLab, 0, row, 2, 1, 0, 12, 6, 6, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_waterYield, 2, row++, 1, 1, 0, 0, 6, 6, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);

            d_residueLab = new guiLabel(Intl.__("Residue Yield")  + ":");
            GridBagUtil.add(this, d_residueLab, 0, row, 2, 1, 0, 12, 6, 6, GridBagConstraints.NONE, 0, 0,
                        GridBagConstraints.WEST);
            GridBagUtil.add(this, d_residueYield, 2, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.HORIZONTAL, 0, 0,
                        GridBagConstraints.WEST);

            d_residueMatLab = new guiLabel(Intl.__("Residue") + ":");
            d_matCombo = new MaterialComboBox(d_matMgr);
            GridBagUtil.add(this, d_residueMatLab, 3, row, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_matCombo, 4, row++, 2, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);

            // The residue material widgets start disabled until a positive residue yield is
            // entered or loaded.
            d_matCombo.setEnabled(false);
            d_residueMatLab.setEnabled(false);

            GridBagUtil.addGlue(this);

            // Enable widgets based on heatCB check state
            if(d_heatCB != null) {
                LinkStatus.link(d_heatCB, new Component[]{d_heat, d_heatUnitLab,
                        d_endo, d_exo});
            }
         }

        /**
         * After the inherited checks, it enforces two rules: yields sum to at most one, and a
         * positive residue yield needs a selected material. With allowModify, the liquid variant
         * first brings its tab forward so the problem is visible.
         */
        public boolean validateData(boolean showWarn, boolean allowModify){
            if(!super.validateData(showWarn, allowModify))
                return false;
            // Example: residue 0.2, water 0.3 and fuel 0.5 sum to exactly 1.0 and pass. Raising
            // fuel to 0.6 fails. The tolerance lets 0.34 + 0.56 + 0.1, whose floating-point sum
            // lies just above 1, pass too.
            if( (double)(Double)d_residueYield.getValue() +
                (double)(Double)d_waterYield.getValue() +
                (double)(Double)d_fuelYield.getValue() > 1.0 + 1e-8 ) {
                if(!d_isSolid && allowModify){
                    d_tabs.setSelectedComponent(d_liquidPyrolysisPanel);
                }
                if(showWarn){
                    guiDialog.showInvalidEntryMessage(
                            this,
                            Intl.__("All yield values must add up to one or less.")
                    );
                }
                return false;
            }

            // For example, a residue yield of 0.2 with no material chosen fails here, while a
            // residue yield of 0 passes with any combo state.
            if((Double) d_residueYield.getValue() > 0.0 && d_matCombo.getSelectedItem() == null) {
                if(!d_isSolid && allowModify){
                    d_tabs.setSelectedComponent(d_liquidPyrolysisPanel);
                }
                if(showWarn){
                    guiDialog.showInvalidEntryMessage(
                            this,
                            Intl.__("A residue material must be chosen with a residue yield."));
                }
                return false;
            }
            return true;
        }

        /**
         * Resets to a new ReacByproducts's defaults and then applies rb if it is non-null. Before
         * that it rebuilds the residue candidates for currentMat, so currentMat must not be null
         * when the filter runs.
         */
        public void loadData(ReacByproducts rb, Material currentMat){
            ReacByproducts defrb = new ReacByproducts();

            d_matCombo.setEnabled(false);
            d_residueMatLab.setEnabled(false);
            if(d_heatCB != null)
                d_heatCB.setSelected(false);

            // Hides every material that currentMat does not accept as its residue. Null entries
            // are never filtered out.
            d_matCombo.setFilter(new IObjectFilter<Material>(){
                public boolean shouldFilter(Material o){
                    if(o != null && !currentMat.isValidResidue(o))
                        return true;
                    return false;
                }
            });

            // Counted after the filter is installed. With no acceptable residue material, the
            // residue yield field and the material widgets stay disabled.
            boolean hasMaterials = d_matCombo.getItemCount() > 0;
            if(hasMaterials)
                d_matCombo.setSelectedIndex(0);
            d_residueLab.setEnabled(hasMaterials);
            d_residueYield.setEnabled(hasMaterials);
            d_matCombo.setEnabled(hasMaterials);
            d_residueMatLab.setEnabled(hasMaterials);

            if(d_heatCB != null)
                d_heatCB.setSelected(false);
            d_endo.setSelected(true);
            d_fuelYield.setValue(defrb.d_nuFuel);
            d_waterYield.setValue(defrb.d_nuWater);
            d_residueYield.setValue(defrb.d_nuResidue);
            if(defrb.getResidue() != null){
                d_matCombo.setEnabled(true);
                d_residueMatLab.setEnabled(true);
                d_matCombo.setSelectedItem(defrb.getResidue());
            }

            if(rb == null)
                return;

            // A stored heat is split into magnitude and sign. For example, -500 shows 500 with
            // Exothermic and 200 shows 200 with Endothermic. The comparison uses the field's own
            // unit.
            if(rb.d_heat != null){
                if(d_heatCB != null)
                    d_heatCB.setSelected(true);
                UnitDouble heat;
                if(rb.d_heat.getValue(d_heat.getUnit()) < 0.0){
                    heat = rb.d_heat.negate();
                    d_exo.setSelected(true);
                } else {
                    heat = rb.d_heat;
                    d_endo.setSelected(true);
                }
                d_heat.setValue(heat);
            }
            else{
                // A missing heat clears the field, and the solid variant's check box stays
                // unticked from the reset above.
                d_heat.setValue(null);
            }
            d_fuelYield.setValue(rb.d_nuFuel);
            d_waterYield.setValue(rb.d_nuWater);
            d_residueYield.setValue(rb.d_nuResidue);
            if(rb.getResidue() != null){
                d_matCombo.setEnabled(true);
                d_residueMatLab.setEnabled(true);
                d_matCombo.setSelectedItem(rb.getResidue());
            }
        }

        /**
         * The liquid variant, which has no check box, always reads the heat. The solid variant
         * reads it only when ticked. Exothermic turns a typed 500 into -500.
         */
        public ReacByproducts saveData(){
            UnitDouble heat = null;
            if(d_heatCB == null || d_heatCB.isSelected()){
                heat = (UnitDouble)d_heat.getValue();
                // If Exo (exothermic) is chosen then we need to make
                // enthalpy negative
                if(d_exo.isSelected() && heat != null)
                    heat = heat.negate();
            }

            double residueYield = 0.;
            Material mat = null;
            // A zero residue yield stores yield 0 and a null material even if a material is
            // selected in the combo.
            if((Double)d_residueYield.getValue() > 0.0){
                residueYield = (Double)d_residueYield.getValue();
                mat = (Material)d_matCombo.getSelectedItem();
            }

            return new ReacByproducts(
                (Double)d_fuelYield.getValue(),
                (Double)d_waterYield.getValue(),
                residueYield,
                mat,
                heat);
        }

    }


    // Solid Pyrolysis ------------------------------------------------------------------
    private class SolidPyrolysisPanel extends guiPanel
                                      implements ListSelectionListener{
        private final guiConstUnitDoubleField d_heatOfComb;
        private final guiCheckBox d_heatOfCombCB;

        /**
         * The list model is a DefaultListModel whose elements are SolidReaction objects in saved
         * order.
         */
        private final JList d_list;
        private final JScrollPane d_jsp;
        private guiLabel d_reacLab;
        private guiLabel d_dispByprodLab;
        /**
         * Holds four slots for the display lines of heat, fuel, water and residue. They are filled
         * in that order, skipping absent items, so visible lines never leave gaps.
         */
        private guiLabel[] d_dispByprodLabList;
        private ByproductsPanel d_byproductsPanel;

        private guiPanel d_reacDispl;

        private final JButton d_addButton;
        private final JButton d_deleteButton;
        private final JButton d_editButton;
        /**
         * The override adds 10 pixels to the preferred height reported by the math component.
         */
        private final JMathComponent d_equation;

        public SolidPyrolysisPanel(){
            setLayout(new GridBagLayout());

            int row = 0;

            // Heat of Combustion
            d_heatOfCombCB = new guiCheckBox(Intl.__("Heat of Combustion") + ":");
            d_heatOfComb = new guiConstUnitDoubleField(
                    d_currentUS.getHeatOfCombustion()
            );
            d_heatOfComb.setEmptyAllowed(true);
            guiLabel heatOfCombLab = new guiLabel(
                    d_currentUS.getHeatOfCombustion().toString()
            );

            GridBagUtil.add(this, d_heatOfCombCB, 0, row, 2, 1, 12, 12, 6, 12,
                    GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_heatOfComb, 2, row, 1, 1, 12, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                    GridBagConstraints.WEST);

            GridBagUtil.add(this, heatOfCombLab, 3, row++, 1, 1, 12, 0, 6, 12, GridBagConstraints.NONE, 0,
                    0, GridBagConstraints.WEST);


            // Reactions
            TitleSeparator reacTitle = new TitleSeparator(
                    Intl.__("Reactions"));
            GridBagUtil.add(this, reacTitle, 0, row++, 4, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                    GridBagConstraints.WEST);

            // This will be a list of all the reactions
            // coupled with buttons for adding a reaction, deleteing a reaction,
            // as well as editing a reaction
            d_list = new JList();
            d_list.addListSelectionListener(this);
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_list.setModel(new DefaultListModel());
            d_list.setCellRenderer(new ListRenderer());

            d_jsp = new JScrollPane(d_list);
            d_jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            // Gives the list a fixed preferred size; the always-visible vertical scroll bar keeps
            // the width steady as entries are added.
            d_jsp.setPreferredSize(new Dimension(80,120));
            guiPanel listPanel = new guiPanel(new GridBagLayout());

            d_reacDispl = new guiPanel();

            GridBagUtil.add(this, listPanel, 0, row, 1, 1, 0, 12, 6, 0, GridBagConstraints.VERTICAL, 0., 1.,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_reacDispl, 1, row, 3, 1, 0, 0, 6, 12, GridBagConstraints.NONE,    0., 0.,
                    GridBagConstraints.NORTHWEST);

            guiPanel buttonPanel = new guiPanel(new GridBagLayout());
            GridBagUtil.add(listPanel, d_jsp, 0, 0, 1, 1, 0,  0, 12, 12, GridBagConstraints.BOTH, 1., 1.);
            GridBagUtil.add(listPanel, buttonPanel, 0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.BOTH, 1., 0.);

            d_addButton = new JButton(Intl.__("Add") + "...");
            d_deleteButton = new JButton(Intl.__("Delete") + "...");
            d_editButton = new JButton(Intl.__("Edit") + "...");

            // Glue placed at a far grid row with full weight pushes the three buttons to the top
            // of their column.
            GridBagUtil.add(buttonPanel, Box.createGlue(), 0, 100, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1., 1.);
            GridBagUtil.add(buttonPanel, d_addButton, 0, 0,	1, 1, 0, 0, 6, 0,GridBagConstraints.HORIZONTAL,1.,0.);
            GridBagUtil.add(buttonPanel, d_deleteButton, 0, 1, 1, 1, 0, 0, 6, 0,GridBagConstraints.HORIZONTAL,1.,0.);
            GridBagUtil.add(buttonPanel, d_editButton, 0, 2, 1, 1, 0, 0, 6, 0,GridBagConstraints.HORIZONTAL,1.,0.);

            d_reacDispl.setLayout(new GridBagLayout());
            int dispRow = 0;
            // Placeholder text, replaced with the reaction's name whenever updateReacDisplay runs
            // with a selection.
            d_reacLab = new guiLabel("Reac Name");
            guiLabel dispRateLab = new guiLabel(Intl.__("Rate") + ":");
            d_equation = new JMathComponent() {
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    return new Dimension(d.width, d.height + 10);
                }
            };
            d_dispByprodLab = new guiLabel(Intl.__("Byproducts") + ":");
            d_dispByprodLabList = new guiLabel[4];
            d_dispByprodLabList[0] = new guiLabel("");
            d_dispByprodLabList[1] = new guiLabel("");
            d_dispByprodLabList[2] = new guiLabel("");
            d_dispByprodLabList[3] = new guiLabel("");

            GridBagUtil.add(d_reacDispl, d_reacLab,0,dispRow++,1,1,12,0,6,12,GridBagConstraints.NONE,
                            0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(d_reacDispl, dispRateLab,0,dispRow++,1,1,0,0,6,12,GridBagConstraints.NONE,
                            0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(d_reacDispl, d_equation, 0,dispRow++,2,1,0,0,6,12,GridBagConstraints.NONE,
                            0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(d_reacDispl, d_dispByprodLab,0,dispRow,1,1,0,0,6,12,
                            GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(d_reacDispl, d_dispByprodLabList[0], 1,dispRow++,1,1,
                    0,0,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(d_reacDispl, d_dispByprodLabList[1], 1,dispRow++,1,1,
                    0,0,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(d_reacDispl, d_dispByprodLabList[2], 1,dispRow++, 1,1,
                    0,0,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(d_reacDispl, d_dispByprodLabList[3], 1,dispRow++,1,1,
                    0,0,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
            GridBagUtil.addGlue(d_reacDispl);

            GridBagUtil.addGlue(this);
            // Both the field and its unit label are tied to the heat-of-combustion check box.
            LinkStatus.link(d_heatOfCombCB, new Component[]{d_heatOfComb});
            LinkStatus.link(d_heatOfCombCB, new Component[]{heatOfCombLab});

            // One panel instance is reused by every Add and Edit dialog. Each dialog reloads it
            // with loadByproducts before showing, so no values leak between reactions.
            d_byproductsPanel = new ByproductsPanel(true);

            d_addButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent event) {
                    String num = Intl.__("Reaction ");
                    // The number is appended only when the list already holds a reaction, so
                    // with an empty list the title carries no number.
                    if (d_list.getModel().getSize() > 0)
                        num += d_list.getModel().getSize() + 1;
                    // A null byproducts argument loads the defaults. Cancel leaves the list
                    // untouched.
                    SolidPyrolysisReacDlg dlg = new SolidPyrolysisReacDlg(num, d_byproductsPanel);
                    dlg.loadByproducts(null, d_currentMaterial);
                    // On OK the new reaction is appended and selected, which fires valueChanged to
                    // refresh the display. The outer editor is then marked modified.
                    if(dlg.doModal() == guiDialog.BUTTON_OK){
                        //Create new solid reaction and save it...
                        SolidReaction newReac = new SolidReaction(dlg.saveRate(),dlg.saveByproducts());
                        ((DefaultListModel)d_list.getModel()).addElement(newReac);
                        d_list.setSelectedValue(newReac,false);
                        //mark as dirty
                        d_matPanel.setModified(true);
                        updateAction();
                    }
                }
            });
            d_editButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent event){
                    // Edit is enabled only when a row is selected, so location is a valid index
                    // here.
                    int location = d_list.getSelectedIndex();
                    String num = Intl.__("Reaction ");

                    // For example, with three reactions and the second selected, the title is
                    // "Reaction 2". A lone reaction's title carries no number.
                    if(d_list.getModel().getSize() > 1) {
                        num += (location + 1);
                    }

                    SolidReaction reac = (SolidReaction)d_list.getSelectedValue();
                    SolidPyrolysisReacDlg dlg =new SolidPyrolysisReacDlg(num, d_byproductsPanel);
                    dlg.loadByproducts(reac.d_byproducts, d_currentMaterial);
                    dlg.loadRate(reac.d_rate);
                    // The old entry is replaced by removing it and inserting the new reaction at
                    // the same index, so list order and numbering are preserved.
                    if(dlg.doModal() == guiDialog.BUTTON_OK){
                        //Create new solid reaction and save it...
                        SolidReaction newReac = new SolidReaction(dlg.saveRate(), dlg.saveByproducts());
                        ((DefaultListModel)d_list.getModel()).removeElementAt(location);
                        ((DefaultListModel)d_list.getModel()).add(location,newReac);
                        d_list.setSelectedValue(newReac,false);
                        //mark as dirty
                        d_matPanel.setModified(true);
                        updateAction();
                    }
                }

            });
            d_deleteButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent event){

                    int location = d_list.getSelectedIndex();
                    int size = d_list.getModel().getSize();

                    // A lone reaction is named without a number, matching the list renderer.
                    String num = "Reaction";

                    if(size > 1){
                        num = Intl.__("Reaction ") +  (location + 1);
                    }

                    String msg = Intl.__("Delete reaction") + ": " + num;

                    int option = JOptionPane.showConfirmDialog(
                            d_matPanel,
                            msg,
                            Intl.__("Confirm Delete"),
                            JOptionPane.OK_CANCEL_OPTION);

                    if(option != JOptionPane.OK_OPTION)
                        return;

                    ((DefaultListModel)d_list.getModel()).removeElementAt(location);

                    //select the above reaction
                    if(size > 1)
                        d_list.setSelectedIndex(location - 1);

                    d_matPanel.setModified(true);

                    updateAction();
                }
            });

            updateAction();
        }

        /**
         * Labels each row "Reaction N" by its position rather than by the reaction's own text, and
         * shows no number when only one row exists. This keeps the list labels consistent with the
         * dialog titles.
         */
        public class ListRenderer
               extends DefaultListCellRenderer
               implements ListCellRenderer<Object>{

           public Component getListCellRendererComponent(JList list,
                                                        Object value,
                                                        int index,
                                                        boolean isSelected,
                                                        boolean cellHasFocus){
               Component c =  super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

               String num = "";
               if(d_list.getModel().getSize() > 1)
                   num = "" + (index + 1);

               ((JLabel)c).setText(Intl.__("Reaction ") + num);

               return c;
           }

        }

        /**
         * Empties the list and hides the reaction display before applying sp. The check box is
         * ticked only when the heat of combustion is non-null and positive in the field's unit.
         */
        public void loadData(SolidPyrolysis sp){
            SolidPyrolysis defsp = new SolidPyrolysis();
            //Set this all back to square 1.

            d_heatOfCombCB.setSelected(false);
			d_heatOfComb.setValue(defsp.d_heatOfCombustion);

            if(defsp.d_heatOfCombustion != null
                    && defsp.d_heatOfCombustion.getValue(d_heatOfComb.getUnit()) > 0.0)
            d_heatOfCombCB.setSelected(true);

            ((DefaultListModel)d_list.getModel()).removeAllElements();
            d_reacDispl.setVisible(false);

            if(sp == null)
                return;

            if(sp.d_heatOfCombustion != null
                    && sp.d_heatOfCombustion.getValue(d_heatOfComb.getUnit()) > 0.0){
                d_heatOfCombCB.setSelected(true);
            }
            d_heatOfComb.setValue(sp.d_heatOfCombustion);

            for(SolidReaction sr : sp.getReactions()){
                ((DefaultListModel)d_list.getModel()).addElement(sr);
            }

            int size = d_list.getModel().getSize();
            // Selecting the first reaction fires valueChanged, which draws its display and updates
            // the buttons.
            if(size > 0)
                d_list.setSelectedIndex(0);

            // Still needed when the list stays empty, since no selection event then refreshes the
            // buttons.
            updateAction();
        }

        /**
         * A null heat is stored unless the box is ticked. Reactions are copied out in list order
         * into a new ArrayList.
         */
        public SolidPyrolysis saveData(){
            UnitDouble heatofComb = null;
            if(d_heatOfCombCB.isSelected()){
                heatofComb = (UnitDouble) d_heatOfComb.getValue();
            }
            Enumeration reacs = ((DefaultListModel)d_list.getModel()).elements();

            ArrayList<SolidReaction> reacsList = new ArrayList<>(d_list.getModel().getSize());
            while(reacs.hasMoreElements()){
                reacsList.add((SolidReaction)reacs.nextElement());
            }

            return new SolidPyrolysis(heatofComb, reacsList);
        }

        /**
         * Add stays enabled below ten reactions, so with ten listed it is disabled. Delete and
         * Edit need a selected row.
         */
        public void updateAction(){
            d_addButton.setEnabled(d_list.getModel().getSize() < 10);
            d_deleteButton.setEnabled(d_list.getSelectedIndex() > -1);
            d_editButton.setEnabled(d_list.getSelectedIndex() > -1);
        }

        /**
         * Hides the display, then rebuilds it from the selected reaction if there is one. Text and
         * MathML are regenerated on every selection change.
         */
        public void updateReacDisplay(){
            int location = d_list.getSelectedIndex();
            d_reacDispl.setVisible(false);

            if(location > -1){

                d_reacDispl.setVisible(true);

                int size = d_list.getModel().getSize();

                String name = "Reaction";

                if(size > 1){
                    name = Intl.__("Reaction ") + (location + 1);
                }

                d_reacLab.setText(name);

                SolidReaction sr = (SolidReaction)((DefaultListModel)d_list.getModel()).getElementAt(location);

                d_dispByprodLab.setVisible(false);
                // The slot counter advances only for shown items. For example, no heat, fuel 0.5,
                // water 0 and residue 0.2 fill slot 0 with "0.5 Fuel" and slot 1 with the residue
                // line.
                int labelnum = 0;
                d_dispByprodLabList[0].setVisible(false);
                d_dispByprodLabList[1].setVisible(false);
                d_dispByprodLabList[2].setVisible(false);
                d_dispByprodLabList[3].setVisible(false);

                UnitDouble heat = sr.d_byproducts.d_heat;
                // The heat is shown in the unit system's heat-of-combustion unit.
                Unit heatUnit = d_currentUS.getHeatOfCombustion();
                String heatText;

                if(heat != null){
                    heatText = ( "" + heat.getValue(heatUnit) );
                    heatText += " " + heatUnit.toString();
                    d_dispByprodLabList[labelnum].setVisible(true);
                    d_dispByprodLabList[labelnum++].setText(heatText);
                    d_dispByprodLab.setVisible(true);
                }

                double fuel = sr.d_byproducts.d_nuFuel;
                if(fuel > 0.0){
                    d_dispByprodLabList[labelnum].setVisible(true);
                    d_dispByprodLabList[labelnum++].setText(fuel + " Fuel");
                    d_dispByprodLab.setVisible(true);
                }

                double water = sr.d_byproducts.d_nuWater;
                if(water > 0.0){
                    d_dispByprodLabList[labelnum].setVisible(true);
                    d_dispByprodLabList[labelnum++].setText(water + " Water");
                    d_dispByprodLab.setVisible(true);
                }

                double residue = sr.d_byproducts.d_nuResidue;
                if(residue > 0.0){
                    d_dispByprodLabList[labelnum].setVisible(true);
                    d_dispByprodLabList[labelnum++].setText(residue + " " + sr.d_byproducts.getResidue().getName() + " Residue");
                    d_dispByprodLab.setVisible(true);
                }

                // These stay as the literal symbols A and E unless the rate spec is an AESpec. In
                // that case they are replaced by its numeric values in the current unit system.
                String Ahold = "A";
                String Ehold = "E";

                String A = "<mstyle mathcolor=\"blue\"><mo>";
                String E = "<mrow><mo>-</mo><mstyle mathcolor=\"blue\"><mo>";

                if(sr.d_rate.d_spec instanceof SolidReaction.Rate.AESpec){
                    Ahold = ""+
                            (((SolidReaction.Rate.AESpec)sr.d_rate.d_spec).
                                    d_a.getValue(
                                            d_currentUS.getExtinguishingCoefficientUnit()));
                    Ehold = ""+
                            (((SolidReaction.Rate.AESpec)sr.d_rate.d_spec).
                                    d_e.getValue(
                                            d_currentUS.getActivationEnergy()));
                }
                A += Ahold + "</mo></mstyle>";
                E += Ehold + "</mo></mstyle><mo> </mo></mrow>";

                // The assembled expression is the mass-fraction ratio raised to its exponent,
                // times A, times exp(-E/(R T_s)). Reaction values are drawn in blue.
                String massFracN = "<mstyle mathcolor=\"blue\"><mo>" + sr.d_rate.d_massFracExponent+ "</mo></mstyle>";
                String masFrac = "<mfenced><mfrac><msub><mi>p</mi><mrow><mo>s,i</mo></mrow></msub><msub><mi>p</mi><mrow><mo>s</mo><mi>0</mi></mrow></msub></mfrac></mfenced>";
                String massFracWexp = "<msup>" + masFrac + massFracN + "</msup>";
                String exponent = "<mrow><mo>exp</mo><mfenced><mrow><mfrac>" + E  + "<msub><mo>RT</mo><mo>s</mo></msub></mfrac></mrow></mfenced></mrow>";
                String max = "";
                // The max[0, T_s minus threshold] term raised to the temperature exponent is added
                // only when that exponent is nonzero.
                if(sr.d_rate.d_tempExponent != 0.0){
                    String ignTemp = "<mstyle mathcolor=\"blue\"><mo>" + sr.d_rate.d_thresholdTemp.getValue(d_currentUS.getTempUnit()) + "</mo></mstyle>";
                    String ignTempN = "<mstyle mathcolor=\"blue\"><mo>" + sr.d_rate.d_tempExponent + "</mo></mstyle>";
                    max = "<mrow><mo>max</mo><msup><mfenced open=\"[\" close=\"]\"><mo>0</mo><mrow><msub><mo>T</mo><mo>s</mo></msub><mo>-</mo>" + ignTemp +"</mrow></mfenced>" + ignTempN + "</msup></mrow>";
                }
                d_equation.setContent("<mstyle mathsize=\"4mm\"><mrow>" + massFracWexp + A + exponent + max + "</mrow></mstyle>");

            }
        }
        /**
         * Skips intermediate adjusting events, so the display is rebuilt once per completed
         * selection change. The display is refreshed first, then the buttons.
         */
        public void valueChanged(ListSelectionEvent e){
            if(e.getValueIsAdjusting())
                return;
            updateReacDisplay();
            updateAction();
        }
    }



    /**
     * Returns a new blank panel on each call, so each placeholder tab gets its own component.
     */
    private guiPanel getEmptyPanel(){
        guiPanel panel = new guiPanel();
        return panel;
    }




    /**
     * Listens on one Edit table button. d_holdRamp is the current table for that property; it is
     * null until a table is loaded or entered, and ThermPropsPanel reads and resets it directly.
     */
    private class RampAction implements ActionListener {
        /**
         * These are unit identifiers from UnitSystem, passed both to a new empty Ramp and to the
         * dialog, together with the column headers.
         */
        private int d_unit1, d_unit2;
        private String d_header1, d_header2;
        public Ramp d_holdRamp;

        public RampAction(int unit1, int unit2, String header1, String header2){
            d_unit1 = unit1;
            d_unit2 = unit2;
            d_holdRamp = null;
            d_header1 = header1;
            d_header2 = header2;
        }

        /**
         * Opens the table dialog on the held table, or on an empty one built with the two unit
         * ids. A table is stored only when OK is pressed and the result differs from the starting
         * table.
         */
        public void actionPerformed(ActionEvent e){
            Ramp preRamp = null;

            if(d_holdRamp != null)
                preRamp = d_holdRamp;
            else
                preRamp = new Ramp(new ArrayList(0), d_unit1, d_unit2);

            RampFuncDlg rampDlg =
                    new RampFuncDlg(preRamp, d_unit1, d_unit2, d_header1, d_header2);

            if(rampDlg.doModal() == guiDialog.BUTTON_OK){
                Ramp postRamp = rampDlg.getRamp();

                if(   (   preRamp == null && postRamp != null)
                   || (   preRamp != null && postRamp == null)
                   || (   preRamp != null && postRamp != null && !preRamp.equals(postRamp) )) {

                    d_holdRamp = postRamp;

                    // Because RampAction is not itself a panel, this call reaches the enclosing
                    // MaterialPanel's setModified. Confirming a table that Ramp.equals reports
                    // unchanged leaves the flag alone.
                    setModified(true);
                }

            }
        }
    }
}
