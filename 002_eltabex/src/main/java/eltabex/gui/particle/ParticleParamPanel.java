/*
 * Builds an editor for one particle, with a description field, a particle-type combo box and tab
 * pages whose set depends on the selected type. init resets every page to the domain classes'
 * default values and then loads the particle's description into the matching pages. saveParticle
 * reads the pages back and replaces the particle's description with a new object of the selected
 * type. Pages nest: property and fuel pages wrap thermal and pyrolysis panels, and the injection
 * page wraps an output panel. Every load method writes defaults before the given data, so a null
 * argument leaves defaults showing.
 */
package eltabex.gui.particle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedHashSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.Unit;

import eltabex.Actions;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.particle.ConstColoring;
import eltabex.domain.particle.DropletColoring;
import eltabex.domain.particle.FuelPartDesc;
import eltabex.domain.particle.FuelPyrolysis;
import eltabex.domain.particle.GenericPartDesc;
import eltabex.domain.particle.IColoring;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.particle.Pyrolysis;
import eltabex.domain.particle.SizeDistribution;
import eltabex.domain.particle.ThermalProps;
import eltabex.domain.particle.TracerPartDesc;
import eltabex.domain.particle.WaterPartDesc;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;

/**
 * A panel that displays and manages particle descriptions
 */
public class ParticleParamPanel extends guiPanel implements IEditor<Particle> {

    /** Description text field. */
    private final guiTextField d_fyi;

    /** Tabbed pane for property groups. */
    private final JTabbedPane d_tabs;

    /** The dialog this panel is in. */
    private final guiDialog d_parent;

    /** A reference to the ParticleList. */
    private final ParticleList d_partList;

    /** A combo box for particle descriptions. */
    private final PartDescCombo d_particleCombo;

    /** Droplets panel. */
    private DropletsPanel d_dropletsPanel;

    /** Size distribution panel. */
    private SizeDistPanel d_sizeDistPanel;

    /** Water particle panel. */
    private PropertiesPanel d_waterPanel;

    /** Generic particle panel. */
    private PropertiesPanel d_genericPanel;

    /** Fuel panel. */
    private FuelPanel d_fuelPanel;

    /** Injection panel. */
    private InjectionPanel d_injectionPanel;

    /** Tracer panel. */
    private TracerPropsPanel d_tracerPropsPanel;

    /** Current unit system. */
    private UnitSystem d_currentUS;

    /** Category names. */
    private final String WATER;
    /**
     * These hold translated tab titles set once in the constructor; the constructor and updateTabs
     * both pass these same strings to addTab, so a page keeps its title each time the tab set is
     * rebuilt.
     */
    private final String FUEL;
    private final String COLORING;
    private final String SIZE_DISTRIBUTION;
    private final String PROPERTIES;
    private final String INJECTION;

    /**
     * Create panel to configure particles
     */
    public ParticleParamPanel(guiDialog parent) {

        super();

        // initialize
        d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

        // The unit system is read just above, before any sub-panel exists, because every sub-panel
        // constructor below reads d_currentUS for its unit fields and unit labels; the titles are
        // translated here before any tab is added.
        WATER = Intl.__("Water");
        FUEL = Intl.__("Fuel");
        COLORING = Intl.__("Coloring");
        SIZE_DISTRIBUTION = Intl.__("Size Distribution");
        PROPERTIES = Intl.__("Properties");
        INJECTION = Intl.__("Injection");

        // shorthands
        final EltaBex pySim = EltaBex.getApp_2();
        // The particle list is taken from the mediator once and kept for the life of the panel.
        final PyroMod pyMod = pySim.getMediator();
        d_partList = pyMod.getPartList();
                
        // panel stuff
        setLayout(new GridBagLayout());

        // save the parent
        d_parent = parent;

        d_fyi = new guiTextField();

        // Every page is built once and reused; updateTabs only moves pages in and out of d_tabs,
        // so values typed on a page survive a change of particle type. The water page is built
        // without the evaporate check box and the generic page with it.
        d_dropletsPanel = new DropletsPanel();
        d_waterPanel = new PropertiesPanel(false);
        d_genericPanel = new PropertiesPanel(true);
        d_fuelPanel = new FuelPanel();
        d_injectionPanel = new InjectionPanel();
        d_tracerPropsPanel = new TracerPropsPanel();
        d_sizeDistPanel = new SizeDistPanel();

        d_tabs = new JTabbedPane();

        // The size is measured before any page is added to d_tabs: the measurement puts each page
        // into a throwaway tabbed pane, and adding a component to a container removes it from its
        // previous parent, so measuring after addTab would pull pages back out of d_tabs.
        d_tabs.setPreferredSize(determineMinimumTabbedPaneSize());

        // The initial tab set is the generic particle set; updateTabs replaces it whenever the
        // combo selection changes.
        d_tabs.addTab(PROPERTIES, d_genericPanel);
        d_tabs.addTab(COLORING, d_dropletsPanel);
        d_tabs.addTab(SIZE_DISTRIBUTION, d_sizeDistPanel);
        d_tabs.addTab(INJECTION, d_injectionPanel);

        d_particleCombo = new PartDescCombo();
        // JComboBox reports an item event for the deselected item and another for the selected
        // one, so updateTabs may run twice per change; rebuilding the same tab set twice gives the
        // same result.
        d_particleCombo.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                updateTabs();
            }
        });
        final guiLabel partLab = new guiLabel(Intl.__("Particle Type")
                + ":");
        final guiLabel fyiLbl = new guiLabel(Intl.__("Description:"));

        // top
        GridBagUtil.add(this, fyiLbl, 0, 0, 1, 1, 0, 0, 6, 12,  // inset
                GridBagConstraints.NONE, 0.0, 0.0,
                GridBagConstraints.WEST);
        // The description field spans five columns and takes all horizontal weight, so it
        // stretches with the dialog while the labels in column 0 keep their natural width.
        GridBagUtil.add(this, d_fyi, 1, 0, 5, 1, 0, 0, 6, 0,  // inset
                GridBagConstraints.HORIZONTAL,
                1.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(this, partLab, 0, 1, 1, 1, 0, 0, 6, 12,  // inset
                GridBagConstraints.NONE, 0.0, 0.0,
                GridBagConstraints.WEST);
        // The combo takes no horizontal weight, so it keeps its preferred width instead of
        // stretching like the description field.
        GridBagUtil.add(this, d_particleCombo, 1, 1, 1, 1, 0, 0, 6, 0,  // inset
                GridBagConstraints.HORIZONTAL,
                0.0, 0.0, GridBagConstraints.WEST);

        // middle
        GridBagUtil.add(this, d_tabs, 0, 2, 3, 1, 0, 0, 0, 0,
                GridBagConstraints.BOTH, 1.0, 1.0);

        // The editor starts disabled; init enables it only when given a non-null particle.
        setEnabled(false);
        setModified(false);
    }

    /**
     * Update internal state with current GUI settings of particle
     * 
     * @param dataObj the particle to apply the edit results to
     * 
     * @return the edited particle
     */
    @Override
    public Particle commit(Particle dataObj) {

        // The pages are written into the particle first; afterwards the task manager's history is
        // cleared and the modified flag reset. The same dataObj is returned, so callers get their
        // own object changed in place.
        saveParticle(dataObj);
        
        // shorthands
        final EltaBex pySim = EltaBex.getApp_2();
        final PyroMod pyMod = pySim.getMediator();
        
        pyMod.getTaskManager().clearHistory();
        setModified(false);
        return dataObj;
    }

    /**
     * Returns the editor panel
     */
    @Override
    public guiPanel getEditorPanel() {
        return this;
    }
    
    /**
     * Initializes the GUI with the contents of the param object
     * 
     * @param dataObj the particle to edit
     */
    @Override
    public void init(Particle dataObj) {

        // The enabled state follows dataObj, and clearPanels runs before loading so any page the
        // particle's type does not use shows default values rather than those of the previously
        // edited particle.
        setEnabled(dataObj != null);        
        clearPanels();

        // load data into appropriate interface, but only if particle exists
        if (dataObj != null) {
            loadParticle(dataObj);
        }

        // The flag is reset last so the freshly loaded state counts as unchanged.
        setModified(false);
    }

    /**
     * Update internal state with current GUI settings of particle
     * 
     * @param particle the particle to apply the edit results to
     * 
     * @return the edited particle
     */
    @Override
    public Particle preview(Particle particle) {

        // validate without warnings; the preview is applied either way
        validateData(false, false);

        // Unlike commit, this leaves the modified flag and the task manager history alone, and
        // returns the very particle it was given.
        saveParticle(particle);

        return particle;
    }

    /**
     * Change tabs.
     */
    private void updateTabs() {

        // grab handle to current tab
        final guiPanel selTab = (guiPanel) d_tabs.getSelectedComponent();
        // The selected page was captured before removeAll so it can be reselected below if the new
        // type's tab set still contains it.
        final String selection = (String) d_particleCombo.getSelectedItem();
        // removeAll only detaches the pages; the page objects stay in their fields and are
        // re-added below.
        d_tabs.removeAll();

        // Selections are compared by reference with PartDescCombo's constants, so the combo's
        // items must be those same String objects; an equal string built elsewhere would fall
        // through to the final branch.
        if (selection == PartDescCombo.GENERIC) {

            d_tabs.addTab(PROPERTIES, d_genericPanel);
            d_tabs.addTab(COLORING, d_dropletsPanel);
            d_tabs.addTab(SIZE_DISTRIBUTION, d_sizeDistPanel);
            d_tabs.addTab(INJECTION, d_injectionPanel);
        }

        else if (selection == PartDescCombo.FUEL) {

            // Fuel swaps the Properties page for the fuel page; the coloring, size and injection
            // pages are the same objects for generic, fuel and water, so their values carry over
            // when the type changes among those three.
            d_tabs.addTab(FUEL, d_fuelPanel);
            d_tabs.addTab(COLORING, d_dropletsPanel);
            d_tabs.addTab(SIZE_DISTRIBUTION, d_sizeDistPanel);
            d_tabs.addTab(INJECTION, d_injectionPanel);
        }

        else if (selection == PartDescCombo.MASSLESS_TRACER) {

            // A massless tracer gets only its own page, which holds its color and output settings.
            d_tabs.addTab(PROPERTIES, d_tracerPropsPanel);
        }

        else if (selection == PartDescCombo.WATER) {

            d_tabs.addTab(WATER, d_waterPanel);
            d_tabs.addTab(COLORING, d_dropletsPanel);
            d_tabs.addTab(SIZE_DISTRIBUTION, d_sizeDistPanel);
            d_tabs.addTab(INJECTION, d_injectionPanel);
        }

        else {

            // Any other selection, including none, shows an empty placeholder page; saveParticle
            // then leaves the description as it was.
            d_tabs.addTab(PROPERTIES, new guiPanel());
        }

        try {
            // JTabbedPane throws IllegalArgumentException when the earlier page is not among the
            // new tabs; the exception is dropped and the first tab, selected when it was added,
            // stays selected. Example: Coloring selected under Generic, then Fuel chosen keeps
            // Coloring; choosing Massless Tracer instead selects its Properties page.
            d_tabs.setSelectedComponent(selTab);
        }

        catch (IllegalArgumentException e) {
        }
    }

    /**
     * Put the contents of a particle into the GUI.
     * 
     * @param dataObj the particle to load
     */
    private void loadParticle(Particle dataObj) {
        
        // FYI
        d_fyi.setText(dataObj.getFYI());

        // based on object of particle description, load data as appropriate
        if (dataObj.getDescription() instanceof WaterPartDesc) {

            // The instanceof tests run in the order water, tracer, fuel, generic and only the
            // first match loads, so a description that passes more than one test is loaded as the
            // earliest of these types.
            WaterPartDesc wpd = (WaterPartDesc) dataObj.getDescription();
            d_waterPanel.loadPyrolysis(wpd.d_pyrolysis);
            d_waterPanel.loadThermProps(wpd.d_thermalProps);
            d_dropletsPanel.loadColorPanel(wpd.d_coloring);
            d_sizeDistPanel.loadData(wpd.d_sizeDist);
            // false means the stored droplet rate is shown rather than the default rate.
            d_injectionPanel.loadInjRate(wpd.d_dropsPerSec, false);
            d_injectionPanel.loadOutput(wpd.d_output);
        }

        else if (dataObj.getDescription() instanceof TracerPartDesc) {

            // Only the tracer page is loaded; the other pages keep the defaults written by
            // clearPanels.
            d_tracerPropsPanel.loadData((TracerPartDesc) dataObj.getDescription());
        }

        else if (dataObj.getDescription() instanceof FuelPartDesc) {

            FuelPartDesc fpd = (FuelPartDesc) dataObj.getDescription();
            // The fuel description's pyrolysis is cast to FuelPyrolysis, so a fuel description
            // must carry one or this line throws ClassCastException.
            d_fuelPanel.loadFuelPyrolysis((FuelPyrolysis) fpd.d_pyrolysis);
            d_fuelPanel.loadThermProps(fpd.d_thermalProps);
            d_dropletsPanel.loadColorPanel(fpd.d_coloring);
            d_sizeDistPanel.loadData(fpd.d_sizeDist);
            d_injectionPanel.loadInjRate(fpd.d_dropsPerSec, false);
            d_injectionPanel.loadOutput(fpd.d_output);
        }

        else if (dataObj.getDescription() instanceof GenericPartDesc) {

            GenericPartDesc gpd = (GenericPartDesc) dataObj.getDescription();
            d_genericPanel.loadPyrolysis(gpd.d_pyrolysis);
            d_genericPanel.loadThermProps(gpd.d_thermalProps);
            d_dropletsPanel.loadColorPanel(gpd.d_coloring);
            d_sizeDistPanel.loadData(gpd.d_sizeDist);
            d_injectionPanel.loadInjRate(gpd.d_dropsPerSec, false);
            d_injectionPanel.loadOutput(gpd.d_output);
        }

        // The combo is set after every page holds the particle's values; its selection decides
        // which tabs updateTabs shows and which branch saveParticle takes.
        d_particleCombo.initDesc(dataObj.getDescription());
    }

    /**
     * Clear all panels to default settings.
     */
    private void clearPanels() {

        // reset fields
        d_fyi.setText("");

        // reset all panels
        d_dropletsPanel.loadColorPanel(null);
        // Every page is reset, not just those for one type, because the combo can later switch to
        // any type and each page should then show defaults. Passing null makes each load method
        // stop after writing its defaults.
        d_sizeDistPanel.loadData(null);
        d_waterPanel.loadPyrolysis(null);
        d_waterPanel.loadThermProps(null);
        d_genericPanel.loadPyrolysis(null);
        d_genericPanel.loadThermProps(null);
        d_fuelPanel.loadFuelPyrolysis(null);
        d_fuelPanel.loadThermProps(null);
        // The 0 is ignored because isClear is true; the rate of a freshly built GenericPartDesc is
        // shown instead.
        d_injectionPanel.loadInjRate(0, true);
        d_injectionPanel.loadOutput(null);
        d_tracerPropsPanel.loadData(null);
    }

    /**
     * Save the contents of the GUI into a particle object.
     * 
     * @param part
     */
    private void saveParticle(Particle part) {

        part.setFYI(d_fyi.getText());
        
        // If the selection matches none of the four constants no branch runs, and the particle
        // keeps its old description with only its FYI text changed.
        final String selection = (String) d_particleCombo.getSelectedItem();

        if (selection == PartDescCombo.GENERIC) {

            // A new description object is built on every save from the type's own properties page
            // plus the shared size, injection and coloring pages; the arguments go in the order
            // thermal props, pyrolysis, size distribution, output, coloring, droplet rate.
            part.setDescription(new GenericPartDesc(
                    d_genericPanel.saveThermProps(),
                    d_genericPanel.savePyrolysis(), d_sizeDistPanel.saveData(),
                    d_injectionPanel.saveOutput(), d_dropletsPanel.saveIColoring(),
                    d_injectionPanel.saveInjRate()));
        }

        else if (selection == PartDescCombo.FUEL) {

            // Same argument order as the generic branch, with thermal and pyrolysis values taken
            // from the fuel page, whose pyrolysis is a FuelPyrolysis.
            part.setDescription(new FuelPartDesc(d_fuelPanel.saveThermProps(),
                    d_fuelPanel.savePyrolysis(), d_sizeDistPanel.saveData(),
                    d_injectionPanel.saveOutput(), d_dropletsPanel.saveIColoring(),
                    d_injectionPanel.saveInjRate()));
        }

        else if (selection == PartDescCombo.MASSLESS_TRACER) {
            // The tracer page builds the whole description itself, since a tracer uses none of the
            // shared pages.
            part.setDescription(d_tracerPropsPanel.saveData());
        }

        else if (selection == PartDescCombo.WATER) {

            // The water page has no evaporate check box, so its pyrolysis always comes back with
            // evaporation on and a null vaporization species.
            part.setDescription(new WaterPartDesc(d_waterPanel.saveThermProps(),
                    d_waterPanel.savePyrolysis(), d_sizeDistPanel.saveData(),
                    d_injectionPanel.saveOutput(), d_dropletsPanel.saveIColoring(),
                    d_injectionPanel.saveInjRate()));
        }
    }

    /**
     * Returns a socially acceptable JTabbedPane size.
     */
    private Dimension determineMinimumTabbedPaneSize() {

        // iterate over all the panels to get max height and max width among all panels
        final Dimension largestDim = new Dimension(0, 0);
        guiPanel largestPanelX = null;

        // The list holds every page that can appear in d_tabs, so the resulting size fits the
        // largest page and the pane keeps this size when the type changes.
        final Vector allPanels = new Vector();
        
        allPanels.add(d_dropletsPanel);
        allPanels.add(d_waterPanel);
        allPanels.add(d_genericPanel);
        allPanels.add(d_fuelPanel);
        allPanels.add(d_injectionPanel);
        allPanels.add(d_tracerPropsPanel);
        allPanels.add(d_sizeDistPanel);

        // Width and height maxima are tracked separately and may come from different pages: if the
        // coloring page measures 400 by 300 and the fuel page 350 by 420, the result is 400 by
        // 420.
        for (int m = 0; m < allPanels.size(); m++) {

            // compute the preferred size of the tabbed pane if the panel at index m were added to it
            // the returned tabbed pane's dimensions will be the largest possible dimensions if that panel were added to the tabbed pane
            final JTabbedPane testTabs = new JTabbedPane();

            final guiPanel panel = (guiPanel) allPanels.get(m);
            // Measuring the page inside a tabbed pane makes the result include the tab strip and
            // borders, not only the page itself.
            testTabs.add(panel, "");

            final Dimension prefferedPanelSize = testTabs.getPreferredSize();

            // if this panel makes dimensions larger, make note of it
            if (prefferedPanelSize.width > largestDim.width) {
                largestDim.width = prefferedPanelSize.width;
                largestPanelX = panel;
            }

            if (prefferedPanelSize.height > largestDim.height) {
                largestDim.height = prefferedPanelSize.height;
            }
        }

        return largestDim;
    }

    /**
     * PropertiesPanel displays particle thermal and pyrolysis properties.
     */
    private class PropertiesPanel extends guiPanel {

        /** A ThermPropsPanel. */
        private ThermPropsPanel d_thermPropsPanel;

        /** A PyrolysisPanel. */
        private PyrolysisPanel d_pyrolysisPanel;

        /**
         * Create panel to display thermal and pyrolysis properties.
         */
        public PropertiesPanel(boolean evapOptional) {

            // evapOptional is passed on to the pyrolysis panel, where true adds the evaporate
            // check box and the vaporization species row.
            setLayout(new GridBagLayout());
            int row = 0;
            d_thermPropsPanel = new ThermPropsPanel();
            d_pyrolysisPanel = new PyrolysisPanel(evapOptional);

            final TitleSeparator thermPropsTitle = new TitleSeparator(Intl.__("Thermal Properties"));
            final TitleSeparator pyrolysisPanel = new TitleSeparator(Intl.__("Pyrolysis"));
            
            // Rows follow the running counter: thermal title at 0, thermal fields at 1, pyrolysis
            // title at 2, pyrolysis fields at 3.
            GridBagUtil.add(this, thermPropsTitle, 0, row++, 1, 1, 12, 12, 6, 12, // inset
                    GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_thermPropsPanel, 0, row++, 1, 1, 0, 30, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, pyrolysisPanel, 0, row++, 1, 1, 0, 12, 6, 12, // inset
                    GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_pyrolysisPanel, 0, row++, 1, 1, 0, 30, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            
            // leave no room at the bottom
            GridBagUtil.addGlue(this);
        }

        /**
         * Given existing thermal properties, load the GUI.
         * 
         * @param thermProps input ThermalProps
         */
        public void loadThermProps(ThermalProps thermProps) {

            // The load and save methods here pass straight through to the sub-panels; null
            // handling and defaults belong to each sub-panel's loadData.
            d_thermPropsPanel.loadData(thermProps);
        }

        /**
         * Given an existing pyrolysis, load the GUI.
         * 
         * @param pyro input pyrolysis
         */
        public void loadPyrolysis(Pyrolysis pyro) {

            d_pyrolysisPanel.loadData(pyro);
        }

        /**
         * Save thermal properties panel options to a ThermalProps object.
         * 
         * @return a ThermalProps
         */
        public ThermalProps saveThermProps() {

            return d_thermPropsPanel.saveData();
        }

        /**
         * Save pryolysis panel options to a Pyrolysis object.
         * 
         * @return a Pyrolysis
         */
        public Pyrolysis savePyrolysis() {

            return d_pyrolysisPanel.saveData();
        }
    }

    /**
     * Thermal Properties panel displays particle thermal settings
     */
    private class ThermPropsPanel extends guiPanel {

        /**
         * Each field shows values in a unit taken from d_currentUS at construction, and the
         * matching unit label is built once from the same unit.
         */
        private guiConstUnitDoubleField d_initTemp;
        private guiConstUnitDoubleField d_density;
        private guiConstUnitDoubleField d_specHeat;

        
        /**
         * Create panel to display thermal properties.
         */
        public ThermPropsPanel() {

            setLayout(new GridBagLayout());

            int row = 0;

            d_initTemp = new guiConstUnitDoubleField(d_currentUS.getTempUnit());
            d_initTemp.aliasValue(null, new String[] { "TMPA", "" });
            d_density = new guiConstUnitDoubleField(d_currentUS.getDensityUnit());
            d_specHeat = new guiConstUnitDoubleField(d_currentUS.getSpecHeatUnit());

            final guiLabel densityLab = new guiLabel(Intl.__("Density") + ":");
            final guiLabel densityUnitLab = new guiLabel(d_currentUS.getDensityUnit()
                    .toString());
            final guiLabel specHeatLab = new guiLabel(Intl.__("Specific Heat")
                    + ":");
            final guiLabel specHeatUnitLab = new guiLabel(d_currentUS.getSpecHeatUnit()
                    .toString());
            final guiLabel initTempUnitLab = new guiLabel(d_currentUS.getTempUnit()
                    .toString());
            final guiLabel initTempLab = new guiLabel(Intl.__("Initial Temperature:"));

            GridBagUtil.add(this, initTempLab, 0, row, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_initTemp, 1, row, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, initTempUnitLab, 2, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, densityLab, 0, row, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_density, 1, row, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, densityUnitLab, 2, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, specHeatLab, 0, row, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_specHeat, 1, row, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, specHeatUnitLab, 2, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            // leave no room at the bottom
            GridBagUtil.addGlue(this);
        }

        /**
         * Load the panel UI with the data from the provide ThermalProps.
         * 
         * @param thermProps input ThermalProps
         */
        public void loadData(ThermalProps thermProps) {

            // load defaults
            ThermalProps defProps = new ThermalProps();
            
            // Defaults from a new ThermalProps are written first so a null argument still leaves
            // all three fields filled; a non-null argument then overwrites all three.
            d_density.setValue(defProps.d_density);
            d_specHeat.setValue(defProps.d_specificHeat);
            d_initTemp.setValue(defProps.d_initTemp);
            
            if (thermProps == null) {
                return;
            }

            d_density.setValue(thermProps.d_density);
            d_specHeat.setValue(thermProps.d_specificHeat);
            d_initTemp.setValue(thermProps.d_initTemp);
        }

        /**
         * Save thermal properties panel options to a ThermalProps object.
         * 
         * @return a ThermalProps
         */
        public ThermalProps saveData() {

            // ThermalProps receives density, specific heat and initial temperature in that order,
            // each cast to UnitDouble.
            final UnitDouble initTemp = (UnitDouble) d_initTemp.getValue();

            return new ThermalProps((UnitDouble) d_density.getValue(),
                    (UnitDouble) d_specHeat.getValue(), initTemp);
        }
    }

    /**
     * Create a panel to display and set pyrolysis properties.
     */
    private class PyrolysisPanel extends guiPanel {

        /**
         * d_evaporate, d_evapSpec and d_editExSpecBtn are created only when evapOptional is true
         * and stay null otherwise; loadExplicit and saveData test d_evaporate for null to tell the
         * two variants apart.
         */
        private guiCheckBox d_evaporate;

        private ExSpecComboBox d_evapSpec;

        private guiConstUnitDoubleField d_meltTemp;

        private guiConstUnitDoubleField d_vaporTemp;

        private guiConstUnitDoubleField d_hov;

        private JButton d_editExSpecBtn;

        
        /**
         * Builds rows for melting temperature, vaporization temperature and heat of vaporization;
         * when evapOptional is true it also adds an evaporate check box above the vaporization
         * rows and a species row with an Edit button below them.
         */
        public PyrolysisPanel(boolean evapOptional) {

            setLayout(new GridBagLayout());
            int row = 0;

            d_meltTemp = new guiConstUnitDoubleField(d_currentUS.getTempUnit());
            d_vaporTemp = new guiConstUnitDoubleField(d_currentUS.getTempUnit());
            d_hov = new guiConstUnitDoubleField(d_currentUS.getHeatOfVaporization());

            final guiLabel meltTempLab = new guiLabel(Intl.__("Melting Temperature:"));
            final guiLabel meltTempUnitLab = new guiLabel(d_currentUS.getTempUnit()
                    .toString());
            final guiLabel vaporTempLab = new guiLabel(Intl.__("Vaporization Temperature")
                    + ":");
            final guiLabel vaporTempUnitLab = new guiLabel(d_currentUS.getTempUnit()
                    .toString());
            final guiLabel hovLab = new guiLabel(Intl.__("Heat of Vaporization")
                    + ":");
            final guiLabel hovUnitLab = new guiLabel(d_currentUS.getHeatOfVaporization()
                    .toString());

            guiLabel evapSpecLbl = null;

            if (evapOptional) {
            
                d_evaporate = new guiCheckBox(Intl.__("Evaporate"));
                evapSpecLbl = new guiLabel(Intl.__("Vaporization Species") + ":");
                d_evapSpec = new ExSpecComboBox(EltaBex.getApp_2().getMediator().getExSpecList(), null,
                        Intl.__("None"));

                // The check box drives the listed vaporization components, so clearing it disables
                // those rows; the melting temperature row is not listed and stays usable.
                LinkStatus.link(d_evaporate, new Component[] { evapSpecLbl, d_evapSpec,
                        vaporTempLab, d_vaporTemp, vaporTempUnitLab, hovLab, d_hov,
                        hovUnitLab });

                d_editExSpecBtn = new JButton(Intl.__("Edit..."));

                d_editExSpecBtn.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {

                        // The Edit button forwards its own event to the application's shared
                        // species-list action.
                        Actions.getExSpecListAction().actionPerformed(e);
                    }

                    private guiDialog findDialog(Container cont) {

                        if (cont instanceof guiDialog) {
                            return (guiDialog) cont;
                        }
                        return findDialog(cont.getParent());
                    }
                });
            }

            GridBagUtil.add(this, meltTempLab, 0, row, 1, 1, 0, 0, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_meltTemp, 1, row, 1, 1, 0, 0, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, meltTempUnitLab, 2, row++, 1, 1, 0, 0, 6, 0, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            // vapIndent is 18 only in the optional variant, indenting the vaporization rows under
            // the check box. Rows with evapOptional true: melting 0, check box 1, vaporization
            // temperature 2, heat of vaporization 3, species 4; without it: 0, 1, 2.
            int vapIndent = 0; // no indent
            if (evapOptional) {

                GridBagUtil.add(this, d_evaporate, 0, row++, 1, 1, 0, 0, 6, 0, // inset
                        GridBagConstraints.NONE, 0.0, 0.0,
                        GridBagConstraints.WEST);

                vapIndent = 18; // indent
            }

            GridBagUtil.add(this, vaporTempLab, 0, row, 1, 1, 0, vapIndent, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_vaporTemp, 1, row, 1, 1, 0, 0, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, vaporTempUnitLab, 2, row++, 1, 1, 0, 0, 6, 0, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, hovLab, 0, row, 1, 1, 0, vapIndent, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_hov, 1, row, 1, 1, 0, 0, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, hovUnitLab, 2, row++, 1, 1, 0, 0, 6, 0, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            if (evapOptional) {

                GridBagUtil.add(this, evapSpecLbl, 0, row, 1, 1, 0, vapIndent, 6, 12, // inset
                        GridBagConstraints.NONE, 0.0, 0.0,
                        GridBagConstraints.WEST);
                GridBagUtil.add(this, d_evapSpec, 1, row, 1, 1, 0, 0, 6, 12, // inset
                        GridBagConstraints.HORIZONTAL,
                        1.0, 0.0, GridBagConstraints.WEST);
                GridBagUtil.add(this, d_editExSpecBtn, 2, row++, 1, 1, 0, 0, 6, 0, // inset
                        GridBagConstraints.NONE, 0.0, 0.0,
                        GridBagConstraints.WEST);
            }

            // leave no room at the bottom
            GridBagUtil.addGlue(this);

            // Runs after the layout is built so that the frozen size is the one computed with the
            // initial items.
            if (evapOptional) {

                // keep the combo box from resizing with its selection
                d_evapSpec.setPreferredSize(d_evapSpec.getPreferredSize());
            }
        }

        /**
         * Load the panel UI with the data from the provide Pyrolysis.
         * 
         * @param pyro input Pyrolysis
         */
        public void loadData(Pyrolysis pyro) {

            // load defaults first
            final Pyrolysis defPyro = new Pyrolysis();

            // Defaults are written first so fields a given pyrolysis does not set still show
            // default values.
            loadExplicit(defPyro);

            // load potentially null data
            if (pyro == null) {

                return;
            }

            loadExplicit(pyro);
        }

        /**
         * Writes one pyrolysis into the fields; for a pyrolysis that does not evaporate, the
         * vaporization temperature, heat of vaporization and species are skipped, so they keep
         * what the earlier defaults call put there while the check box is cleared.
         */
        private void loadExplicit(Pyrolysis pyro) {

            d_meltTemp.setValue(pyro.d_meltingTemp);
            if (d_evaporate != null) {
                d_evaporate.setSelected(pyro.evaporates());
            }
            if (pyro.evaporates()) {
                d_vaporTemp.setValue(pyro.d_vapTemp);
                d_hov.setValue(pyro.d_heatOfVap);
                if (d_evaporate != null) {
                    // d_evapSpec exists exactly when d_evaporate does, so the same null test
                    // guards it.
                    d_evapSpec.setSelectedItem(pyro.getVaporizationSpecies());
                }
            }
        }

        /**
         * Save pryolysis panel options to a Pyrolysis object.
         * 
         * @return a Pyrolysis
         */
        public Pyrolysis saveData() {

            // Three outcomes: optional variant with the box checked gives evapOn with the chosen
            // species; optional variant unchecked gives evapOff with only the melting temperature;
            // the variant without a check box always gives evapOn with a null species.
            if (d_evaporate != null) {
                if (d_evaporate.isSelected()) {
                    return Pyrolysis.evapOn((UnitDouble) d_meltTemp.getValue(), 
                            (UnitDouble) d_vaporTemp.getValue(),
                            (UnitDouble) d_hov.getValue(), (ExSpec) d_evapSpec
                            .getSelectedItem());
                }
                return Pyrolysis.evapOff((UnitDouble) d_meltTemp.getValue());
            }
            return Pyrolysis.evapOn((UnitDouble) d_meltTemp.getValue(), 
                    (UnitDouble) d_vaporTemp.getValue(),
                    (UnitDouble) d_hov.getValue(), null);

        }
    }

    /**
     * Create a panel to display and set fuel pyrolysis properties.
     */
    private class FuelPyrolysisPanel extends guiPanel {

        private guiConstUnitDoubleField d_hoc;

        private PyrolysisPanel d_pyrolysisPanel;

        /**
         * Create panel to display and set fuel properties.
         */
        public FuelPyrolysisPanel() {

            setLayout(new GridBagLayout());
            int row = 0;

            // The embedded pyrolysis panel has no check box, so its rows are melting temperature
            // 0, vaporization temperature 1 and heat of vaporization 2.
            d_pyrolysisPanel = new PyrolysisPanel(false);
            d_hoc = new guiConstUnitDoubleField(d_currentUS.getHeatOfCombustion());

            final guiLabel hocLab = new guiLabel(Intl.__("Heat of Combustion")
                    + ":");
            final guiLabel hocUnitLab = new guiLabel(d_currentUS.getHeatOfCombustion()
                    .toString());

            GridBagUtil.add(this, d_pyrolysisPanel, 0, row++, 3, 1, 0, 0, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            // The heat-of-combustion row goes into the pyrolysis panel's own grid at row 3,
            // directly below heat of vaporization, so all four rows share the same label, field
            // and unit columns.
            GridBagUtil.add(d_pyrolysisPanel, hocLab, 0, 3, 1, 1, 0, 0, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(d_pyrolysisPanel, d_hoc, 1, 3, 1, 1, 0, 0, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(d_pyrolysisPanel, hocUnitLab, 2, 3, 1, 1, 0, 0, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            // leave no room at the bottom
            GridBagUtil.addGlue(this);
        }

        /**
         * Load the panel UI with the data from the provide FuelPyrolysis.
         * 
         * @param fp input FuelPyrolysis
         */
        public void loadData(FuelPyrolysis fp) {

            // load defaults first
            final FuelPyrolysis defFP = new FuelPyrolysis();

            // Defaults from a new FuelPyrolysis fill both the heat of combustion and the inherited
            // pyrolysis fields; the FuelPyrolysis is handed to the pyrolysis panel as a Pyrolysis.
            d_hoc.setValue(defFP.d_heatOfCombustion);
            d_pyrolysisPanel.loadData(defFP);

            // load potentially null data
            if (fp == null) {
                return;
            }

            d_hoc.setValue(fp.d_heatOfCombustion);
            d_pyrolysisPanel.loadData(fp);
        }

        /**
         * Save panel options to a FuelPyrolysis object.
         * 
         * @return a FuelPyrolysis
         */
        public FuelPyrolysis saveData() {

            // The embedded panel returns evapOn with a null species here, and only its melting
            // temperature, vaporization temperature and heat of vaporization are copied into the
            // new FuelPyrolysis with the heat of combustion.
            final Pyrolysis pyro = d_pyrolysisPanel.saveData();

            return new FuelPyrolysis(pyro.d_meltingTemp, pyro.d_vapTemp, pyro.d_heatOfVap, 
                    (UnitDouble) d_hoc.getValue());
        }
    }

    /**
     * Fuel page: a thermal properties group above a fuel pyrolysis group, laid out like
     * PropertiesPanel but with heat of combustion below the pyrolysis fields.
     */
    private class FuelPanel extends guiPanel {

        private ThermPropsPanel d_thermPropsPanel;

        private FuelPyrolysisPanel d_fuelPyrolysisPanel;

        
        /**
         * Create panel to display and modify fuel properties.
         */
        public FuelPanel() {

            setLayout(new GridBagLayout());
            int row = 0;
            d_thermPropsPanel = new ThermPropsPanel();
            d_fuelPyrolysisPanel = new FuelPyrolysisPanel();

            final TitleSeparator thermPropsTitle = new TitleSeparator(Intl
                    .__("Thermal Properties"));
            final TitleSeparator fuelPyrolysisPanel = new TitleSeparator(Intl
                    .__("Fuel Pyrolysis"));

            GridBagUtil.add(this, thermPropsTitle, 0, row++, 1, 1, 12, 12, 6, 12, // inset
                    GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_thermPropsPanel, 0, row++, 1, 1, 0, 30, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, fuelPyrolysisPanel, 0, row++, 1, 1, 0, 12, 6, 12, // inset
                    GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_fuelPyrolysisPanel, 0, row++, 1, 1, 0, 30, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            // leave no room at the bottom
            GridBagUtil.addGlue(this);
        }

        /**
         * Given existing thermal properties, load the GUI.
         * 
         * @param thermProps input ThermalProps
         */
        public void loadThermProps(ThermalProps thermProps) {

            d_thermPropsPanel.loadData(thermProps);
        }

        /**
         * Given an existing FuelPyrolysis, load the GUI.
         * 
         * @param fpyro input FuelPyrolysis
         */
        public void loadFuelPyrolysis(FuelPyrolysis fpyro) {

            d_fuelPyrolysisPanel.loadData(fpyro);
        }

        /**
         * Save thermal properties panel options to a ThermalProps object.
         * 
         * @return a ThermalProps
         */
        public ThermalProps saveThermProps() {

            return d_thermPropsPanel.saveData();
        }

        /**
         * Save fuel pyrolysis panel options to a FuelPyrolsis object.
         * 
         * @return a FuelPyrolysis
         */
        public FuelPyrolysis savePyrolysis() {

            return d_fuelPyrolysisPanel.saveData();
        }
    }

    /**
     * Panel used to modify injection data
     */
    private class InjectionPanel extends guiPanel {

        /** Output panel. */
        private OutputPanel d_outputPanel;

        /** Injection rate field. */
        private guiIntField d_injRate;

        /**
         * Create a panel for injection display and modification.
         */
        public InjectionPanel() {

            setLayout(new GridBagLayout());
            int row = 0;

            d_outputPanel = new OutputPanel();
            d_injRate = new guiIntField();

            final guiLabel injRateLab = new guiLabel(Intl.__("Droplets per Second")
                    + ":");
            final guiLabel injRateUnitLab = new guiLabel(Intl.__("Droplets/s"));

            // The droplet-rate row goes into the output panel's grid at row 0, which OutputPanel
            // leaves free by starting its own rows at 1, so rate, duration, insertion interval and
            // sampling factor line up in one set of columns.
            GridBagUtil.add(d_outputPanel, injRateLab, 0, 0, 1, 1, 0, 0, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, d_injRate, 1, 0, 1, 1, 0, 0, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(d_outputPanel, injRateUnitLab, 2, 0, 1, 1, 0, 0, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            GridBagUtil.add(this, d_outputPanel, 0, row++, 3, 1, 12, 12, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            // leave no room at the bottom
            GridBagUtil.addGlue(this);
        }

        /**
         * Given an existing Output object, load the panel.
         * 
         * @param output input Output
         */
        public void loadOutput(Output output) {

            d_outputPanel.loadData(output);
        }

        /**
         * Given an existing injection rate, load the panel.
         * 
         * @param injRate injection rate in droplets per second
         * @param isClear if true then use default rate
         */
        public void loadInjRate(int injRate, boolean isClear) {

            // With isClear true the injRate argument is ignored and the rate of a freshly built
            // GenericPartDesc is shown.
            if (isClear) {
                // use default
                GenericPartDesc gpd = new GenericPartDesc();
                d_injRate.setValue(gpd.d_dropsPerSec);
            } else {
                d_injRate.setValue(injRate);
            }
        }

        /**
         * Save output panel options to an Output object.
         * 
         * @return an Output object
         */
        public Output saveOutput() {

            return d_outputPanel.saveData();
        }

        /**
         * Save injection rate options to an integer.
         * 
         * @return the number of drops per second
         */
        public int saveInjRate() {

            // The field's value is narrowed to an int with intValue.
            return d_injRate.getValue().intValue();
        }
    }

    /**
     * Tracer page: an optional constant color above output settings under an Injection heading.
     * Its OutputPanel is a separate instance without a rate row, so that panel's row 0 stays
     * empty.
     */
    private class TracerPropsPanel extends guiPanel {

        private OutputPanel d_outputPanel;

        private ColorButton d_colorButton;

        private guiCheckBox d_colorCB;

        public TracerPropsPanel() {

            setLayout(new GridBagLayout());
            int row = 0;
            d_outputPanel = new OutputPanel();
            d_colorButton = new ColorButton();
            d_colorCB = new guiCheckBox(Intl.__("Color") + ":");

            final TitleSeparator outputTitle = new TitleSeparator(Intl.__("Injection"));

            GridBagUtil.add(this, d_colorCB, 0, row, 1, 1, 12, 12, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_colorButton, 1, row++, 1, 1, 12, 12, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, outputTitle, 0, row++, 2, 1, 0, 12, 6, 12, // inset
                    GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_outputPanel, 0, row++, 2, 1, 0, 30, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            // leave no room at the bottom
            GridBagUtil.addGlue(this);

            // if color check box is enabled enable the color button
            LinkStatus.link(d_colorCB, new Component[] { d_colorButton });
        }

        /**
         * Given an existing TracerPartDesc, load the GUI.
         * 
         * @param trace input TracerPartDesc
         */
        public void loadData(TracerPartDesc trace) {

            // load defaults first
            final TracerPartDesc defTrace = new TracerPartDesc();

            // Defaults first: a default color checks the box and shows that color; without one,
            // the button shows the panel background and the box is cleared.
            if (defTrace.d_color != null) {
                d_colorButton.setColor(defTrace.d_color);
                d_colorCB.setSelected(true);
            } else {
                d_colorButton.setColor(getBackground());
                d_colorCB.setSelected(false);
            }
            d_outputPanel.loadData(defTrace.d_output);

            // load potentially null data
            if (trace == null) {
                return;
            }

            // When the tracer has no color only the check box is cleared; the button keeps the
            // color set in the defaults step.
            if (trace.d_color != null) {
                d_colorButton.setColor(trace.d_color);
                d_colorCB.setSelected(true);
            } else {
                d_colorCB.setSelected(false);
            }

            d_outputPanel.loadData(trace.d_output);
        }

        /**
         * Save panel options to a TracerPartDesc object.
         * 
         * @return a TracerPartDesc
         */
        public TracerPartDesc saveData() {

            Color col = null;

            // The button's color is saved only while the box is selected; otherwise the tracer
            // gets a null color, which loadData shows as an unchecked box.
            if (d_colorCB.isSelected()) {
                col = d_colorButton.getColor();
            }

            return new TracerPartDesc(col, d_outputPanel.saveData());
        }
    }

    /**
     * Create a panel to display and set output properties.
     */
    private class OutputPanel extends guiPanel {

        private guiConstUnitDoubleField d_duration;

        private guiConstUnitDoubleField d_dtInsert;

        private guiIntField d_samplingFactor;

        /**
         * Create a panel for output display and modification.
         */
        public OutputPanel() {

            setLayout(new GridBagLayout());
            // Rows start at 1 because InjectionPanel adds its droplet-rate row into this panel's
            // row 0.
            int row = 1;

            // Duration and insertion interval both use the time unit; the sampling factor is a
            // plain integer field.
            d_duration = new guiConstUnitDoubleField(d_currentUS.getTimeUnit());
            d_dtInsert = new guiConstUnitDoubleField(d_currentUS.getTimeUnit());
            d_samplingFactor = new guiIntField();

            final guiLabel durationLab = new guiLabel(Intl.__("Duration") + ":");
            final guiLabel insertIntervalLab = new guiLabel(Intl
                    .__("Insertion Interval")
                    + ":");
            final guiLabel samplingFactorLab = new guiLabel(Intl
                    .__("Sampling Factor")
                    + ":");
            final guiLabel durationUnitLab = new guiLabel(d_currentUS.getTimeUnit()
                    .toString());
            final guiLabel insertIntervalUnitLab = new guiLabel(d_currentUS
                    .getTimeUnit().toString());

            GridBagUtil.add(this, durationLab, 0, row, 1, 1, 0, 0, 6, 12,  // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_duration, 1, row, 1, 1, 0, 0, 6, 12,  // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, durationUnitLab, 2, row++, 1, 1, 0, 0, 6, 12,  // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, insertIntervalLab, 0, row, 1, 1, 0, 0, 6, 12,  // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_dtInsert, 1, row, 1, 1, 0, 0, 6, 12,  // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, insertIntervalUnitLab, 2, row++, 1, 1, 0, 0, 6, 12,  // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, samplingFactorLab, 0, row, 1, 1, 0, 0, 6, 12,  // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_samplingFactor, 1, row++, 1, 1, 0, 0, 6, 12,  // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            // leave no room at the bottom
            GridBagUtil.addGlue(this);
        }

        /**
         * Given an existing Output object, load the panel.
         * 
         * @param o input Output
         */
        public void loadData(Output o) {

            // load defaults first
            final Output defO = new Output();

            // Defaults from a new Output are written first so a null argument still fills all
            // three fields.
            d_duration.setValue(defO.d_age);
            d_dtInsert.setValue(defO.d_dtInsert);
            d_samplingFactor.setValue(defO.d_samplingFactor);

            // load potentially null data
            if (o == null) {
                return;
            }

            d_duration.setValue(o.d_age);
            d_dtInsert.setValue(o.d_dtInsert);
            d_samplingFactor.setValue(o.d_samplingFactor);
        }

        /**
         * Save panel options to an Output object.
         * 
         * @return an Output
         */
        public Output saveData() {

            // Output receives duration, insertion interval and the sampling factor narrowed to
            // int, in that order.
            return new Output((UnitDouble) d_duration.getValue(), (UnitDouble) d_dtInsert
                    .getValue(), d_samplingFactor.getValue().intValue());
        }
    }

    /**
     * Create a panel to display and set droplet coloring properties.
     */
    private class DropletsPanel extends guiPanel {

        private ColorPanel d_colorPanel;
        
        /**
         * Create a droplet panel to display and set droplet coloring properties.
         */
        public DropletsPanel() {

            setLayout(new GridBagLayout());
            int row = 0;
            d_colorPanel = new ColorPanel();
            final TitleSeparator colorTitle = new TitleSeparator(Intl.__("Color"));

            GridBagUtil.add(this, colorTitle, 0, row++, 1, 1, 12, 12, 6, 12, // inset
                    GridBagConstraints.HORIZONTAL, 0.0, 0.0,
                    GridBagConstraints.WEST);
            // The color options sit one row below their heading, like the content rows on the
            // other pages.
            GridBagUtil.add(this, d_colorPanel, 0, row++, 1, 1, 0, 30, 6, 12, // inset
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            // leave no room at the bottom
            GridBagUtil.addGlue(this);
        }

        /**
         * Given an existing coloring, load the panel.
         * 
         * @param color input IColoring
         */
        public void loadColorPanel(IColoring color) {

            d_colorPanel.loadData(color);
        }

        /**
         * Save droplet panel options to an IColoring object.
         * 
         * @return IColoring object
         */
        public IColoring saveIColoring() {

            return d_colorPanel.saveData();
        }
    }

    /**
     * Create a panel to display and set color options.
     */
    private class ColorPanel extends guiPanel {

        /**
         * The button holds the constant color saved when Specify is chosen.
         */
        private ColorButton d_colorButton;

        private guiRadioButton d_defaultRB;

        private guiRadioButton d_specifyRB;

        private guiRadioButton d_byDropletRB;

        private guiCheckBox d_ageCB;

        private guiCheckBox d_tempCB;

        private guiCheckBox d_diamCB;

        private guiCheckBox d_velCB;

        private guiCheckBox d_massCB;

        
        /**
         * Create a panel to display and set the coloring options.
         */
        public ColorPanel() {

            setLayout(new GridBagLayout());
            int row = 0;
            d_colorButton = new ColorButton();
            d_defaultRB = new guiRadioButton(Intl.__("Default"));
            // Default starts selected; once the group below holds all three radios, selecting any
            // one deselects the others, so exactly one stays selected.
            d_defaultRB.setSelected(true); // default option
            d_specifyRB = new guiRadioButton(Intl.__("Specify") + ":");
            d_byDropletRB = new guiRadioButton(Intl.__("By Droplet Property") + ":");

            final ButtonGroup group = new ButtonGroup();

            group.add(d_defaultRB);
            group.add(d_specifyRB);
            group.add(d_byDropletRB);

            d_ageCB = new guiCheckBox(Intl.__("Age"));
            d_tempCB = new guiCheckBox(Intl.__("Temperature"));
            d_diamCB = new guiCheckBox(Intl.__("Diameter"));
            d_velCB = new guiCheckBox(Intl.__("Velocity"));
            d_massCB = new guiCheckBox(Intl.__("Mass"));

            guiPanel colorOpts = new guiPanel();
            // put checkboxes into 2 rows and 3 columns
            colorOpts.setLayout(new GridLayout(2, 3));
            // A 2 by 3 grid fills row by row, so the boxes appear as Age, Velocity, Temperature in
            // the first row and Mass, Diameter in the second, leaving the last cell empty.
            colorOpts.add(d_ageCB);
            colorOpts.add(d_velCB);
            colorOpts.add(d_tempCB);
            colorOpts.add(d_massCB);
            colorOpts.add(d_diamCB);

            GridBagUtil.add(this, d_defaultRB, 0, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_specifyRB, 0, row, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_colorButton, 1, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, d_byDropletRB, 0, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(this, colorOpts, 0, row++, 2, 1, 0, 12, 6, 0,
                    GridBagConstraints.NONE, 1.0, 0.0,
                    GridBagConstraints.WEST);

            // leave no room at the bottom
            GridBagUtil.addGlue(this);

            // ~~~ enable relations
            // if "by droplet property" is selected, enable the check boxes.
            LinkStatus.link(d_byDropletRB, new Component[] { colorOpts });

            // if specify button is selected enable the button color.
            LinkStatus.link(d_specifyRB, new Component[] { d_colorButton });
        }

        /**
         * Given an existing color, load the GUI.
         * 
         * @param color input IColoring
         */
        public void loadData(IColoring color) {

            // Boxes and button are reset first so nothing from the previous coloring remains; the
            // button shows the panel background until a ConstColoring supplies a color.
            d_ageCB.setSelected(false);
            d_tempCB.setSelected(false);
            d_diamCB.setSelected(false);
            d_velCB.setSelected(false);
            d_massCB.setSelected(false);
            d_colorButton.setColor(getBackground());

            // A ConstColoring selects Specify; a DropletColoring selects By Droplet Property;
            // anything else, null included, selects Default.
            if (color instanceof ConstColoring) {
                d_colorButton.setColor(((ConstColoring) color).d_color);
                d_specifyRB.setSelected(true);
            }

            else if (color instanceof DropletColoring) {

                final DropletColoring dropCol = (DropletColoring) color;
                d_byDropletRB.setSelected(true);

                // Membership is tested with boxed Integer values, the same form saveData puts into
                // the set.
                d_ageCB.setSelected(dropCol.d_properties.contains(Integer.valueOf(DropletColoring.AGE)));
                d_tempCB.setSelected(dropCol.d_properties.contains(Integer.valueOf(DropletColoring.TEMPERATURE)));
                d_diamCB.setSelected(dropCol.d_properties.contains(Integer.valueOf(DropletColoring.DIAMETER)));
                d_velCB.setSelected(dropCol.d_properties.contains(Integer.valueOf(DropletColoring.VELOCITY)));
                d_massCB.setSelected(dropCol.d_properties.contains(Integer.valueOf(DropletColoring.MASS)));
            }

            else {
                // default color.
                d_defaultRB.setSelected(true);
            }
        }

        /**
         * Save panel options to an IColoring object.
         * 
         * @return an IColoring
         */
        public IColoring saveData() {

            if (d_specifyRB.isSelected()) {
                // The button's current color becomes the constant color.
                return new ConstColoring(d_colorButton.getColor());
            }

            else if (d_byDropletRB.isSelected()) {

                // this line initializes the collection with a capacity of 5 as there
                // are at most 5 properties
                final LinkedHashSet<Integer> colorProps = new LinkedHashSet<Integer>(5);

                // add all the properties of the droplet checkboxes that were checked
                if (d_tempCB.isSelected()) {
                    // Properties are added in the fixed order temperature, diameter, velocity,
                    // mass, age, so the set's iteration order never depends on click order or grid
                    // position: checking Age and Mass gives the set {MASS, AGE}. With no box
                    // checked the set is empty but a DropletColoring is still returned.
                    colorProps.add(Integer.valueOf(DropletColoring.TEMPERATURE));
                }

                if (d_diamCB.isSelected()) {
                    colorProps.add(Integer.valueOf(DropletColoring.DIAMETER));
                }

                if (d_velCB.isSelected()) {
                    colorProps.add(Integer.valueOf(DropletColoring.VELOCITY));
                }

                if (d_massCB.isSelected()) {
                    colorProps.add(Integer.valueOf(DropletColoring.MASS));
                }

                if (d_ageCB.isSelected()) {
                    colorProps.add(Integer.valueOf(DropletColoring.AGE));
                }

                return new DropletColoring(colorProps);
            }

            // default - return null.
            return null;
        }
    }

    /**
     * SizeDistPanel - panel to set particle size properties
     */
    private class SizeDistPanel extends guiPanel {

        private guiConstUnitDoubleField d_medianDiam;

        private guiRadioButton d_constantRB;

        private guiRadioButton d_rosinRB;

        private guiDoubleField d_dist;

        private guiConstUnitDoubleField d_minDiam;

        private guiConstUnitDoubleField d_maxDiam;

        private guiCheckBox d_sigmaCB;

        private guiDoubleField d_sigmaFld;

        public SizeDistPanel() {

            setLayout(new GridBagLayout());
            int row = 0;

            // 61 is the diameter unit kind
            final Unit diamU = d_currentUS.getUnit(UnitSystem.DIAMETER);
            d_medianDiam = new guiConstUnitDoubleField(diamU);
            d_constantRB = new guiRadioButton(Intl.__("Constant"));
            d_rosinRB = new guiRadioButton(Intl.__("Rosin-Rammler"));
            d_dist = new guiDoubleField();
            d_minDiam = new guiConstUnitDoubleField(diamU);
            d_maxDiam = new guiConstUnitDoubleField(diamU);
            // Maximum diameter may be left empty; getMaxDiam turns an empty value into positive
            // infinity.
            d_maxDiam.setEmptyAllowed(true);

            // One exclusive range shared by all three diameter fields rejects zero and negative
            // diameters; 0.0 itself lies outside it.
            final UnitDoubleVR diamRange = UnitDoubleVR.above(0.0, diamU, 
                    false /* not inclusive */ );

            d_medianDiam.setValueRange(diamRange);
            d_minDiam.setValueRange(diamRange);
            d_maxDiam.setValueRange(diamRange);

            d_sigmaCB = new guiCheckBox(Intl.__("Sigma D") + ":");
            d_sigmaFld = new guiDoubleField();
            // The sigma field follows its check box, so it is usable only while sigma is to be
            // saved.
            LinkStatus.link(d_sigmaCB, new Component[] { d_sigmaFld });

            final guiLabel medianDiamLab = new guiLabel(Intl.__("Median Diameter")
                    + ":");
            final guiLabel medianDiamUnitLab = new guiLabel(diamU.toString());
            final guiLabel distLab = new guiLabel(Intl.__("Distribution (gamma)") + ":");
            final guiLabel minDiamLab = new guiLabel(Intl.__("Minimum Diameter:"));
            final guiLabel maxDiamLab = new guiLabel(Intl.__("Maximum Diameter:"));
            final guiLabel minDiamUnitLab = new guiLabel(diamU.toString());
            final guiLabel maxDiamUnitLab = new guiLabel(diamU.toString());

            final ButtonGroup rbGroup = new ButtonGroup();
            rbGroup.add(d_constantRB);
            rbGroup.add(d_rosinRB);
            // Selecting Rosin-Rammler enables the gamma, minimum and maximum rows; selecting
            // Constant disables them.
            LinkStatus.link(d_rosinRB,
                    new Component[] { distLab, d_dist, minDiamLab, d_minDiam,
                            minDiamUnitLab, maxDiamLab, d_maxDiam, maxDiamUnitLab });

            // The fields go into an inner options panel, which is then added to this page with
            // full weight in both directions so it takes any extra space.
            guiPanel optionsPanel = new guiPanel(new GridBagLayout());

            GridBagUtil.add(optionsPanel, medianDiamLab, 0, row, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, d_medianDiam, 1, row, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0,
                    0.0, GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, medianDiamUnitLab, 2, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0,
                    0.0, GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, d_constantRB, 0, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, d_rosinRB, 0, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);

            // The Rosin-Rammler rows use the same 18 indent as the vaporization rows in
            // PyrolysisPanel, placing them under their radio button.
            GridBagUtil.add(optionsPanel, distLab, 0, row, 1, 1, 0, 18, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, d_dist, 1, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0,
                    0.0, GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, minDiamLab, 0, row, 1, 1, 0, 18, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, d_minDiam, 1, row, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0,
                    0.0, GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, minDiamUnitLab, 2, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0,
                    0.0, GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, maxDiamLab, 0, row, 1, 1, 0, 18, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, d_maxDiam, 1, row, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0,
                    0.0, GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, maxDiamUnitLab, 2, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0,
                    0.0, GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, d_sigmaCB, 0, row, 1, 1, 0, 18, 6, 12,
                    GridBagConstraints.NONE, 0.0, 0.0,
                    GridBagConstraints.WEST);
            GridBagUtil.add(optionsPanel, d_sigmaFld, 1, row++, 1, 1, 0, 0, 6, 12,
                    GridBagConstraints.NONE, 0.0,
                    0.0, GridBagConstraints.WEST);

            // leave no room at the bottom
            GridBagUtil.addGlue(optionsPanel);

            GridBagUtil.add(this, optionsPanel, 0, 0, 1, 1, 12, 12, 0, 0, // inset
                    GridBagConstraints.BOTH, 
                    1.0 /* xglue */, 1.0 /* yglue */, GridBagConstraints.WEST);
        }

        /**
         * @return the max diameter or infinity.
         */
        private UnitDouble getMaxDiam() {

            // An empty field yields null; falling back to positive infinity in the diameter unit
            // lets comparisons and the saved distribution treat the maximum as unbounded.
            final UnitDouble max = (UnitDouble) d_maxDiam.getValue();

            return (max != null) ? max : SIUS.newud(Double.POSITIVE_INFINITY, UnitSystem.DIAMETER);
        }

        /**
         * Check panel options for validity.
         * <li> The minimum diameter must be less than or equal to the maximum diameter.
         * 
         * @param showWarn If warning dialog is to be displayed.
         * @param allowModify override the inability to modify components.
         * 
         * @return true iff the user input was valid
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {

            // The inherited checks run first and a failure returns at once, so the range dialog
            // appears only for input the fields themselves accept.
            if (!super.validateData(showWarn, allowModify)) {
                return false;
            }

            final UnitDouble max = getMaxDiam();
            final UnitDouble min = (UnitDouble) d_minDiam.getValue();

            // compareTo below zero means the maximum is smaller than the minimum. Example: min 50
            // with max 20 fails; min 50 with max empty compares against infinity and passes; equal
            // values pass.
            if (max.compareTo(min) < 0) {

                if (showWarn) {
                    // The dialog is parented to the outer editor panel.
                    JOptionPane.showMessageDialog(ParticleParamPanel.this, Intl
                            .__("The minimum diameter must be less than or equal to the maximum diameter."),
                            Intl.__("Diameter Range Error"), JOptionPane.ERROR_MESSAGE);
                }

                if (allowModify) {
                    // Focus moves to the minimum field only when allowModify is true.
                    d_minDiam.grabFocus();
                }

                return false;
            }

            return true;
        }

        /**
         * Given an existing SizeDistribution object with defaults, load the panel.
         * 
         * @param sd an existing SizeDistribution
         */
        public void loadData(SizeDistribution sd) {

            // load defaults
            final SizeDistribution defSD = new SizeDistribution();

            // Defaults first: median diameter and radio come from a new SizeDistribution and the
            // Rosin-Rammler fields from a new RosinRammler, so switching to Rosin-Rammler later
            // shows default parameters even when a Constant distribution was loaded.
            d_medianDiam.setValue(defSD.d_medianDiameter);

            if (defSD.d_type instanceof SizeDistribution.Constant) {
                d_constantRB.setSelected(true);
            }

            else {
                d_rosinRB.setSelected(true);
            }

            final SizeDistribution.RosinRammler defRosin = new SizeDistribution.RosinRammler();
            d_dist.setValue(defRosin.d_gammaD);
            d_minDiam.setValue(defRosin.d_minDiameter);
            d_maxDiam.setValue(defRosin.d_maxDiameter);
            // Sigma starts unchecked; the sigma field's own value is not reset here.
            d_sigmaCB.setSelected(false);

            // load potentially null data
            if (sd == null) {
                return;
            }

            d_medianDiam.setValue(sd.d_medianDiameter);

            // false if a Rosin-Rammler
            if (sd.d_type instanceof SizeDistribution.Constant) {
                d_constantRB.setSelected(true);
            }

            else {

                // Any type that is not Constant is cast to RosinRammler.
                final SizeDistribution.RosinRammler rosin = (SizeDistribution.RosinRammler) sd.d_type;
                d_rosinRB.setSelected(true);
                d_dist.setValue(rosin.d_gammaD);
                d_minDiam.setValue(rosin.d_minDiameter);
                d_maxDiam.setValue(rosin.d_maxDiameter);
                // A null sigma leaves the box unchecked and the sigma field keeps its earlier
                // content.
                d_sigmaCB.setSelected(rosin.d_sigma != null);

                if (rosin.d_sigma != null) {
                    d_sigmaFld.setValue(rosin.d_sigma);
                }
            }

        }

        /**
         * Save panel options to a SizeDistribution object.
         * 
         * @return a SizeDistribution
         */
        public SizeDistribution saveData() {

            final SizeDistribution.Type type;

            // constant or Rosin-Rammler
            if (d_constantRB.isSelected()) {
                // Constant takes no parameters, so the gamma, minimum, maximum and sigma fields
                // are not saved.
                type = new SizeDistribution.Constant();
            }

            else {

                // build a RosinRammler object from the settings in the panel;
                // sigma is null unless its check box is selected
                type = new SizeDistribution.RosinRammler(
                        ((Double) d_dist.getValue()).doubleValue(), (UnitDouble) d_minDiam
                                .getValue(), getMaxDiam(), d_sigmaCB.isSelected()
                                ? (Double) d_sigmaFld.getValue() : null);
            }

            // The median diameter is saved for both distribution types.
            return new SizeDistribution((UnitDouble) d_medianDiam.getValue(), type);
        }
    }
}
