/*
 * Edits one Surface in a Swing panel with a fixed header and a tabbed area whose tabs depend on
 * the surface type. The header holds the ID, description, color, texture and a type combo box.
 * init calls loadSurface, which resets every sub-panel through clearPanels, fills the panels that
 * belong to the surface's description and selects the matching type. Changing the type fires
 * d_surfTypeItemListener, which rebuilds the tabs and reads d_currentSurf, so init must run first.
 * preview and commit call saveSurface, which builds a new description from the selected type and
 * the panels' saveData results; validateData checks only the panels shown in d_tabs.
 */
package eltabex.gui.boundcond;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Actions;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Ramp;
import eltabex.domain.SimParams;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.AirDuct;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.ConstantTempSurfDesc;
import eltabex.domain.boundcond.surf.FanSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.LeakSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SpeciesInjection;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.SurfDescStatic;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.boundcond.surf.TempRegulation;
import eltabex.domain.boundcond.surf.ZonePath;
import eltabex.domain.particle.Particle;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.TextureButton;
import eltabex.gui.TextureDlg;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.comboboxes.ParticleComboBox;
import eltabex.gui.comboboxes.ZoneComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.Intl;
import melvotra.gui.ComponentGroup;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.table.ComboBoxTableCell;
import melvotra.gui.table.ResizableTableModel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.CSVLineParser;
import melvotra.util.DoubleVR;
import melvotra.util.Global;
import melvotra.util.Pair;
import melvotra.util.ValueRange;

// Editor panel for surfaces. Each surface type shows its own set of tabs,
// built from the inner panel classes below.
public class SurfacePanel extends guiPanel implements IEditor<Surface>
{
    /**
     * Read-only field showing the surface name. init fills it, and saveSurface never writes it
     * back, so the name cannot be changed here.
     */
    private final guiTextField d_surfID;
    /**
     * Free-text description; saveSurface copies it back with setFYI.
     */
    private final guiTextField d_fyi;
    /**
     * Color chosen for the surface; its observer registration in the constructor routes edits
     * through d_comm like the texture button.
     */
    private final ColorButton d_color;
    private final TextureButton d_texture;
    /**
     * Surface type selector. Its items are the String constants declared below, and the rest of
     * the class compares the selection with == against those constants, so the combo must hold
     * these exact instances and not equal copies.
     */
    private final guiComboBox<String> d_profileListBox;
    /**
     * Holds only the panels for the current type. validateData uses indexOfComponent on this pane
     * to decide which sub-panel checks apply, so a panel that is not shown is not checked.
     */
    private final JTabbedPane d_tabs;
    /**
     * Owner passed to the modal texture dialog.
     */
    private final guiDialog d_parent;
    /**
     * Reference to this panel, kept so the inner cell editors can pass it as the parent of
     * invalid-entry messages.
     */
    private final SurfacePanel d_surfPanel;
    /**
     * The sub-panels below are created once and reused for every surface and type. The same
     * instance can sit in several type layouts; for example, d_partInjPanel is shown for layered,
     * supply, heater/cooler and burner surfaces. Switching the type therefore keeps whatever
     * values the panel currently holds.
     */
    private final BurnerPanel d_burnerPanel;
    private final SpecInjPanel d_specInjPanel;
    private final PartInjPanel d_partInjPanel;
    private final TempRegPanel d_tempRegPanel;
    private final AirFlowPanel d_airFlowPanel;
    private final ReactionPanel d_reactionPanel;
    private final LayersPanel d_layersPanel;
    private final LayersPropPanel d_layerPropPanel;
    /**
     * Kept as a field so the listener built in the constructor can be attached to d_profileListBox
     * after the combo exists.
     */
    private final ItemListener d_surfTypeItemListener;
    private final LeakPanel d_leakPanel;
    private final AirDuctPanel d_airDuctPanel;
    /**
     * Unit system read once at construction. Every unit-bearing field and column header is built
     * from it, so later changes to the application's unit system do not reach this panel.
     */
    private UnitSystem d_currentUS = EltaBex.getApp().getUnitSystem();
    private final SurfaceManager d_surfMgr;
    private final MaterialManager d_matMgr;
    /**
     * Surface passed to the last loadSurface. The type listener dereferences it to decide whether
     * a type change is a real modification, so a selection change before the first non-null init
     * would fail.
     */
    private Surface d_currentSurf;
    /**
     * Species list that SpecInjPanel.loadData turns into one table row per species.
     */
    private ExSpecList d_exSpecList;
    /**
     * Localized type labels. Several of them double as tab titles, and INERT through LEAK are
     * compared by identity in the listener, saveSurface and loadSurface.
     */
    public static final String INERT = Intl.__("Inert");
    /**
     * ADIABATIC is the first combo item, so loadSurface's fallback setSelectedIndex(0) selects it.
     */
    public static final String ADIABATIC = Intl.__("Adiabatic");
    /**
     * MIRROR and OPEN are offered only when the loaded surface already has a Mirror or Open
     * description; they are not in the default list.
     */
    public static final String MIRROR = Intl.__("Mirror");
    public static final String OPEN = Intl.__("Open");
    public static final String BURNER = Intl.__("Burner");
    /**
     * CONSTANT_TEMP is also offered in the reduced list used for Mirror and Open surfaces.
     */
    public static final String CONSTANT_TEMP = Intl.__("Heater/Cooler");
    public static final String LAYERED = Intl.__("Layered");
    public static final String SUPPLY = Intl.__("Supply");
    public static final String EXHAUST = Intl.__("Exhaust");
    public static final String FAN = Intl.__("Fan");    
    public static final String AIR_FLOW = Intl.__("Air Flow");
    public static final String AIR_DUCT = Intl.__("Air Duct");
    public static final String LEAK = Intl.__("Air Leak");
    public static final String SPECIES_INJECTION = Intl.__("Species Injection");
    public static final String PARTICLE_INJECTION = Intl.__("Particle Injection");
    public static final String HEAT_RELEASE = Intl.__("Heat Release");
    public static final String TEMPERATURE = Intl.__("Temperature");
    public static final String ADVANCED = Intl.__("Advanced");
    public static final String LAYERS = Intl.__("Material Layers");

    /**
     * Builds the header rows, creates every sub-panel, installs the type listener and sizes the
     * tabbed pane to fit the largest sub-panel. The panel ends disabled and unmodified until init
     * supplies a surface.
     */
    public SurfacePanel(guiDialog parent)
    {
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        d_surfMgr = pyMod.getSurfaceMgr();
        d_matMgr = pyMod.getMaterialMgr();
        d_exSpecList = pyMod.getExSpecList();
        // Stored before any inner panel is built, because the inner editors read d_surfPanel when
        // they show messages.
        d_surfPanel = this;
        setLayout(new GridBagLayout());
        d_parent = parent;
        
        // d_surfID Row
        guiLabel labSurfID = new guiLabel(Intl.__("Surface ID:"));
        labSurfID.setToolTipText("ID");
        d_surfID = new guiTextField();
        d_surfID.setEditable(false);

        // d_fyi Row
        guiLabel labFYI = new guiLabel(Intl.__("Description:"));
        labFYI.setToolTipText("FYI");
        d_fyi = new guiTextField();

        // d_color Row
        guiLabel labColor = new guiLabel(Intl.__("Color:"));
        labColor.setToolTipText("COLOR");
        guiLabel labTexture = new guiLabel(Intl.__("Texture:"));
        labTexture.setToolTipText("TEXTURE_MAP");
        d_color = new ColorButton();
        // Attaches the inherited d_comm observer so a color change is reported the same way as
        // other edits.
        d_color.addObserver(d_comm);
        
        // Create the panels
        d_burnerPanel = new BurnerPanel();
        d_specInjPanel = new SpecInjPanel();
        d_partInjPanel = new PartInjPanel();
        // This heater/cooler temperature panel is separate from the one inside BurnerPanel, so the
        // two types keep independent values.
        d_tempRegPanel = new TempRegPanel(Intl.__("Temperature"));
        d_airFlowPanel = new AirFlowPanel();
        d_reactionPanel = new ReactionPanel();
        d_layersPanel = new LayersPanel();
        d_layerPropPanel = new LayersPropPanel();
        d_leakPanel = new LeakPanel();
        d_airDuctPanel = new AirDuctPanel();
        // Starts with no texture; init later sets the surface's texture.
        d_texture = new TextureButton(null);
        // Opens the modal texture dialog with the current texture preselected. Only BUTTON_OK
        // replaces the texture; any other result leaves the button unchanged.
        d_texture.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TextureDlg dlg = new TextureDlg(d_parent, pyMod.getTextureDBMgr(),d_texture.getTexture());
                if (dlg.doModal()==guiDialog.BUTTON_OK)
                {
                    d_texture.setTexture(dlg.getTexture());
                }
            }
            
        });
        d_texture.addObserver(d_comm);
        
        // Running grid row. Each header row advances it with r++ on its last component, so the
        // rows stack in the order they are added.
        int r = 0;
        
        // Labels sit in column 0, and the value fields span columns 1 to 3 with horizontal fill.
        GridBagUtil.add(this, labSurfID, 0, r, 1, 1, 0, 0,
                        6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_surfID, 1, r++, 3, 1, 0, 0,
                        6, 1, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        
        GridBagUtil.add(this, labFYI, 0, r, 1, 1, 0, 0,
                        6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fyi, 1, r++, 3, 1, 0, 0,
                        6, 1, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);

        GridBagUtil.add(this, labColor, 0, r, 1, 1, 0, 0,
                        6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        // Color and texture share one row: color button in column 1, texture label in column 2 and
        // texture button in column 3.
        GridBagUtil.add(this, d_color, 1, r, 1, 1, 0, 0,
                        6, 12, GridBagConstraints.NONE, 0, 0);
        GridBagUtil.add(this,labTexture,2,r,1,1,0,0,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
        GridBagUtil.add(this, d_texture,3,r++,1,1,0,0,6,12,GridBagConstraints.NONE,1,0);
                
        guiPanel cardPanel = null;
        
        // This is the comboBox action that determines how the tabs change
        d_surfTypeItemListener = new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Compared by identity against the constants below.
                String choice = e.getItem().toString();
                // getStateChange is not checked, so the listener runs for the deselected item and
                // then for the selected one. JComboBox reports deselection first, so the tabs end
                // up matching the new selection. loadSurface's setSelectedItem calls also trigger
                // this rebuild whenever the selection actually changes.
                d_tabs.removeAll();
                setModified(true);
                if (choice==LAYERED)
                {
                    d_tabs.addTab(LAYERS,d_layersPanel);
                    d_tabs.addTab(Intl.__("Surface Props"),d_layerPropPanel);
                    d_tabs.addTab(Intl.__("Reaction"), d_reactionPanel);
                    d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    // A layered surface allows both mass-fraction and mass-flux injection, so both
                    // radio buttons stay visible.
                    d_specInjPanel.setInjectionOptions(true, true);
                    // Requires d_currentSurf to be non-null, which loadSurface guarantees before
                    // the user can reach the combo.
                    if (d_currentSurf.getSurfDesc() instanceof LayeredSurfDesc)
                    {
                        setModified(false);
                    }
                }
                else if (choice == FAN)
                {
                    d_tabs.add(AIR_FLOW, d_airFlowPanel);
                    // Fan: the individual-species mass flux option is hidden and switched off, and
                    // the rate fields get an unbounded range, so negative values are accepted.
                    d_airFlowPanel.enableExSpecMassFlux(false);
                    d_airFlowPanel.setVelAboveZeroOnly(false);
                    d_tabs.add(AIR_DUCT, d_airDuctPanel);
                    if (d_currentSurf.getSurfDesc() instanceof FanSurfDesc)
                    {
                        setModified(false);
                    }
                }
                else if (choice == EXHAUST)
                {
                    d_tabs.add(AIR_FLOW, d_airFlowPanel);
                    // Exhaust shares the fan layout but limits the rate fields with
                    // UnitDoubleVR.above(0.0, ...).
                    d_airFlowPanel.enableExSpecMassFlux(false);
                    d_airFlowPanel.setVelAboveZeroOnly(true);
                    d_tabs.add(AIR_DUCT, d_airDuctPanel);
                    // Exhaust is stored as InFlowSurfDesc, matching the mapping in saveSurface and
                    // loadSurface.
                    if (d_currentSurf.getSurfDesc() instanceof InFlowSurfDesc)
                    {
                        setModified(false);
                    }
                }
                else if (choice == SUPPLY)
                {
                    d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
                    d_tabs.addTab(TEMPERATURE,d_tempRegPanel);
                    d_tabs.add(AIR_DUCT, d_airDuctPanel);                    
                    d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    // The combo already reports SUPPLY as selected here, so updateBlower sets the
                    // species injection mode from the current air flow radio button.
                    d_airFlowPanel.updateBlower();
                    // Supply is the only type that shows the individual-species mass flux option.
                    d_airFlowPanel.enableExSpecMassFlux(true);
                    d_airFlowPanel.setVelAboveZeroOnly(true);
                    if (d_currentSurf.getSurfDesc() instanceof BlowerSurfDesc)
                    {
                        setModified(false);
                    }
                }
                else if (choice == CONSTANT_TEMP){
                    // Heater/cooler uses the shared d_tempRegPanel plus particle injection.
                    d_tabs.addTab(TEMPERATURE,d_tempRegPanel);
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    if (d_currentSurf.getSurfDesc() instanceof ConstantTempSurfDesc)
                    {
                        setModified(false);
                    }
                }
                else if (choice == BURNER){
                    // Burner shows BurnerPanel, which holds its own heat release and temperature
                    // sub-panels.
                    d_tabs.addTab(HEAT_RELEASE,d_burnerPanel);                    
                    d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
                    if (d_currentSurf.getSurfDesc() instanceof BurnerSurfDesc)
                    {
                        setModified(false);
                    }

                }
                else if (choice == LEAK){
                    d_tabs.addTab(LEAK, d_leakPanel);
                    if (d_currentSurf.getSurfDesc() instanceof LeakSurfDesc)
                    {
                        setModified(false);
                    }
                }
                else {
                    // Adiabatic, inert, mirror and open have nothing to edit. These choices never
                    // clear the modified flag, so selecting one always counts as a change.
                    d_tabs.addTab(Intl.__("Properties"), SurfacePanel.this.getEmptyPanel());
                }
            }};
        
        // set up list box to add items
        d_profileListBox = new guiComboBox(new Object[]{
                ADIABATIC,INERT,
                BURNER,
                CONSTANT_TEMP,
                SUPPLY,EXHAUST,FAN,
                LAYERED,
                LEAK});
    
        // The listener is attached after the items are set, so building the combo fires no type
        // change.
        d_profileListBox.addItemListener(d_surfTypeItemListener);
        // Add combobox title and combo box to layout
        guiLabel surfTypeLab = new guiLabel(Intl.__("Surface Type")+":");
        GridBagUtil.add(this, surfTypeLab, 0, r, 1, 1, 0, 0,
                        6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_profileListBox, 1, r++, 3, 1, 0, 0,
                        6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        // Create tabbed pane, add empty panel for now
        d_tabs = new JTabbedPane();
        // Placeholder tab so the pane has a tab header before any surface is loaded.
        d_tabs.add(getEmptyPanel(), Intl.__("Properties"));
        
         // Get the size of the tabbed pane
        Dimension currentTabSize = d_tabs.getSize();
        // Get the minimum size of the tabbed pane
        Dimension minTabSize = determineMinimumTabbedPaneSize();
        d_tabs.setPreferredSize(currentTabSize);
        // Grow to at least the minimum size
        if (minTabSize.width > currentTabSize.width)
        {
            currentTabSize.width = minTabSize.width;
        }
        if (minTabSize.height > currentTabSize.height)
        {
            currentTabSize.height = minTabSize.height;
        }
        // Assign the new minimum size to the tabbed pane
        d_tabs.setPreferredSize(currentTabSize);
        // Add the actual tabbed pane to the layout
        GridBagUtil.add(this, d_tabs, 0, r++, 100, 1, 0, 0,
                        0, 0, GridBagConstraints.BOTH, 1, 1);
        
        // Stays disabled and unmodified until init receives a surface.
        setEnabled(false);
        setModified(false);
    }
    
    // Size needed to fit the largest panel plus the tab header
    private Dimension determineMinimumTabbedPaneSize()
    {
        Dimension largestDim = new Dimension(0,0);
        guiPanel[] panels = new guiPanel[] {d_burnerPanel,d_specInjPanel,
        d_partInjPanel,
        d_tempRegPanel,
        d_airFlowPanel,
        d_airDuctPanel,d_reactionPanel,d_layersPanel,
        d_layerPropPanel,
        d_airDuctPanel,
        d_leakPanel };
        
        // Loop through each panel and find the panel with the largest height/width
        for (guiPanel panel : panels)
        {
            Dimension prefferedPanelSize = panel.getPreferredSize();
            if (prefferedPanelSize.width>largestDim.width)
                largestDim.width = prefferedPanelSize.width;
            if (prefferedPanelSize.height>largestDim.height)
                largestDim.height = prefferedPanelSize.height;
        }
        
        // Add the size of the tab to the largest panel size
        JTabbedPane testTabs = new JTabbedPane();
        // The test pane holds one tab and no content, so its preferred size reflects only the tab
        // header and the pane border.
        testTabs.add(null,"blah");
        Dimension preferredTabSize = testTabs.getPreferredSize();

        largestDim.width += preferredTabSize.width;
        largestDim.height += preferredTabSize.height;
        
        return largestDim;
    }
    
    @Override
    public void init(Surface surf)
    {
        // A null surface disables the editor and the tabs and leaves the fields showing whatever
        // was last loaded.
        setEnabled(surf != null);
        d_tabs.setEnabled(surf != null);

        if(surf != null)
        {
            // Must run before the header fields are filled, because it sets d_currentSurf, which
            // the type listener triggered during loading reads.
            loadSurface(surf);                        

            // Load the textfield and colorbutton
            d_surfID.setText(surf.getName());            
            d_fyi.setText(surf.getFYI());
    
            // Load color button based on selected surface
            d_color.setColor(surf.getColor());
            d_texture.setTexture(surf.getTextureInfo());
            
            // Predefined surfaces are shown but the whole panel is disabled, so they cannot be
            // edited.
            boolean readOnly = surf.isPredefined();
            if (readOnly)
            {
                this.setEnabled(false);
            }
        }
        // Cleared last, so the events fired while loading do not leave the editor flagged as
        // modified.
        setModified(false);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
    }
    @Override
    public Surface preview(Surface surf)
    {
        // Validates with no warnings and no edits: no tab switching and no committing of open
        // table cells. Any failure returns null.
        if (!validateData(false, false))
        {
            return null;
        }
        // Writes the panel state into the caller's surface and returns that same object, not a
        // copy.
        saveSurface(surf);
    
        return surf;
    }
    
    @Override
    public Surface commit(Surface surf)
    {
        // Predefined surfaces must never reach commit; the assert only checks this when assertions
        // are enabled. commit does not call validateData.
        assert(!surf.isPredefined());
        saveSurface(surf);
        EltaBex pySim = EltaBex.getApp();
        PyroMod pyMod = pySim.getMediator();
        // clear history
        pyMod.getTaskManager().clearHistory();
        setModified(false);
        return surf;
    }
    
    /**
     * Copies the header fields, then replaces the surface's description with a new one built for
     * the selected type. MIRROR and OPEN have no branch here, so for those choices the existing
     * description is left in place.
     */
    public void saveSurface(Surface surf)
    {
        surf.setFYI(d_fyi.getText());
        surf.setColor(d_color.getColor());
        surf.setTexture(d_texture.getTexture());
        // The selected label is compared by identity with the constants in each branch.
        String choice =  (String)d_profileListBox.getSelectedItem();
		
        d_color.getColor();
        d_texture.getTexture();
        if (choice==INERT)
        {
            // SurfDescStatic.Inert and Adiabatic carry no data, so no panel is read.
            surf.setSurfDesc(new SurfDescStatic.Inert());
        } else if (choice==ADIABATIC)
        {
            surf.setSurfDesc(new SurfDescStatic.Adiabatic());
        } else if (choice==EXHAUST)
        {
            // Exhaust becomes an InFlowSurfDesc. AirFlowPanel.saveData skips species injection
            // while EXHAUST is selected.
            surf.setSurfDesc(new InFlowSurfDesc(d_airFlowPanel.saveData()));
        } else if (choice==LAYERED)
        {
            // The pair holds the layer list in v1 and the layer divide in v2. SurfComposition
            // takes v2 before v1, so the argument order below matters.
            Pair<List<SurfComposition.SurfLayer>, Double> layerData=d_layersPanel.saveData();
            SurfComposition sc = new SurfComposition(d_layerPropPanel.internalTemp(), 
                                                        d_layerPropPanel.tempRamp(),
                                                        d_layerPropPanel.backing(), 
                                                        d_layerPropPanel.porous(), 
                                                        layerData.v2, layerData.v1);
            // A layered description combines the properties, reaction, species injection and
            // particle injection panels, which are the five layered tabs.
            surf.setSurfDesc(new LayeredSurfDesc(d_layerPropPanel.geometry(),
                                                    d_reactionPanel.saveData(), sc, 
                                                    d_specInjPanel.saveData(), 
                                                    d_partInjPanel.saveData(), 
                                                    d_reactionPanel.burnAway(), 
                                                    d_layerPropPanel.leakPath(), 
                                                    d_layerPropPanel.surfDensity()));
        } else if (choice==LEAK)
        {
            // LeakPanel builds the whole LeakSurfDesc itself.
            surf.setSurfDesc(d_leakPanel.save());
        } else if (choice==SUPPLY)
        {
            // Supply species injection is not passed here. It travels inside the air flow rate,
            // because AirFlowPanel.saveData reads d_specInjPanel for every type except exhaust.
            surf.setSurfDesc(new BlowerSurfDesc(d_tempRegPanel.saveData(),
                                                d_airFlowPanel.saveData(),
                                                d_partInjPanel.saveData()));
        } else if (choice==FAN)
        {
            surf.setSurfDesc(new FanSurfDesc(d_airFlowPanel.saveData()));
                
        }
        else if (choice==CONSTANT_TEMP)
        {
            // Heater/cooler uses the shared d_tempRegPanel, while the burner below uses the
            // temperature panel inside BurnerPanel.
            surf.setSurfDesc(new ConstantTempSurfDesc(d_tempRegPanel.saveData(),d_partInjPanel.saveData()));
        } else if (choice==BURNER)
        {
            // Burner reads BurnerPanel's own temperature and heat release panels, so its values
            // are independent of the heater/cooler tab.
            surf.setSurfDesc(new BurnerSurfDesc(d_burnerPanel.getTempRegulation(),
            d_burnerPanel.getHeatRelease(), d_partInjPanel.saveData()));
        }
    }
    
    /**
     * Resets all panels, then shows and fills the tabs that belong to the
     * surface's description.
     * @param surf
     */
    private void loadSurface(Surface surf)
    {
        // Remember the active tab so it can be selected again afterwards
        guiPanel selectedPanel = (guiPanel)d_tabs.getSelectedComponent();
        // Removing every tab and then resetting all panels through clearPanels keeps a newly
        // loaded surface from inheriting values left by the previous one in panels its type does
        // not show.
        d_tabs.removeAll();
        // Set before any setSelectedItem below, because those calls can fire the type listener,
        // which reads this field.
        d_currentSurf = surf;
        clearPanels();
        ISurfDesc surfDesc = surf.getSurfDesc();
        // Restores the full type list every time, because Mirror and Open surfaces replace it with
        // a three-item list that would otherwise persist for the next surface.
        this.d_profileListBox.setItems(new String[]{
                ADIABATIC,INERT,
                BURNER,
                CONSTANT_TEMP,
                SUPPLY,EXHAUST,FAN,
                LAYERED,
                LEAK});
        // Static descriptions have nothing to edit and get a single empty Properties tab.
        if (surfDesc instanceof SurfDescStatic)
        {
            d_tabs.addTab(Intl.__("Properties"), getEmptyPanel());
            if (surfDesc instanceof SurfDescStatic.Adiabatic)
                d_profileListBox.setSelectedItem(ADIABATIC);
            else if (surfDesc instanceof SurfDescStatic.Mirror)
            {
                // Mirror and Open may only switch among mirror, open and heater/cooler, so the
                // list is narrowed to those three.
                d_profileListBox.setItems(new String[]{MIRROR,OPEN,CONSTANT_TEMP});
                d_profileListBox.setSelectedItem(MIRROR);
            }
            else if (surfDesc instanceof SurfDescStatic.Open)
            {
                d_profileListBox.setItems(new String[]{MIRROR,OPEN,CONSTANT_TEMP});
                d_profileListBox.setSelectedItem(OPEN);
            }
            else // inert
            {
                d_profileListBox.setSelectedItem(INERT);
            }    
        } else if (surfDesc instanceof LayeredSurfDesc)
        {
            LayeredSurfDesc desc = (LayeredSurfDesc)surfDesc;
            d_tabs.addTab(LAYERS, d_layersPanel);
            // The layers table is loaded from the composition, while the properties panel is given
            // the whole description because it also needs geometry, leak path and surface density.
            d_layersPanel.loadData(desc.d_surfComp);
            d_layerPropPanel.loadData(desc);
            d_tabs.addTab(Intl.__("Reaction"), d_reactionPanel);
            d_reactionPanel.loadData(desc.d_iReac,desc.d_burnAway);
            d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
            d_specInjPanel.loadData(desc.d_specInj);
            d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
            d_partInjPanel.loadData(desc.d_partInj);
            d_profileListBox.setSelectedItem(LAYERED);
        } else if (surfDesc instanceof LeakSurfDesc)
        {
            // The leak tab is loaded from the description's zone path and porous flag.
            d_tabs.addTab(LEAK, d_leakPanel);
            d_leakPanel.loadData((LeakSurfDesc) surfDesc);
            d_profileListBox.setSelectedItem(LEAK);
        } else if (surfDesc instanceof FanSurfDesc)
        {
            d_tabs.add(AIR_FLOW, d_airFlowPanel);
            d_tabs.add(AIR_DUCT, d_airDuctPanel);
            // false removes the positive-only range on the rate fields, matching what the type
            // listener does for FAN.
            d_airFlowPanel.loadData(((FanSurfDesc) surfDesc).d_airFlow, false);
            d_profileListBox.setSelectedItem(FAN);
        } else if (surfDesc instanceof InFlowSurfDesc)
        {
            d_tabs.add(AIR_FLOW, d_airFlowPanel);
            d_tabs.add(AIR_DUCT, d_airDuctPanel);
            // true keeps the rate fields limited to values above zero, matching the listener's
            // EXHAUST case.
            d_airFlowPanel.loadData(((InFlowSurfDesc) surf.getSurfDesc()).d_airFlow, true);
            d_profileListBox.setSelectedItem(EXHAUST); 
        } else if (surfDesc instanceof BlowerSurfDesc)
        {
            d_tabs.addTab(AIR_FLOW, d_airFlowPanel);
            d_tabs.add(AIR_DUCT, d_airDuctPanel);
            // Supply also loads the duct panel and, unless the combo currently shows EXHAUST, the
            // species injection panel, both from inside AirFlowPanel.loadData.
            BlowerSurfDesc desc = (BlowerSurfDesc)surfDesc;
            d_tabs.addTab(TEMPERATURE,d_tempRegPanel);
            d_tempRegPanel.loadData(desc.d_tempReg);
            d_tabs.addTab(SPECIES_INJECTION, d_specInjPanel);
            d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
            d_partInjPanel.loadData(desc.d_partInj);
            // Air flow is loaded after the particle panel; its loadData also resets and then loads
            // the air duct panel from the flow's duct.
            d_airFlowPanel.loadData(desc.d_airFlow, true);
            d_profileListBox.setSelectedItem(SUPPLY);
        }
        else if (surfDesc instanceof BurnerSurfDesc)
        {
            d_tabs.addTab(HEAT_RELEASE, d_burnerPanel);  
            // Reads the description again through surf; it is the same object as surfDesc.
            BurnerSurfDesc burnerSurf = (BurnerSurfDesc)surf.getSurfDesc();
            // Heat release goes to BurnerPanel's own HRPanel and temperature to its own
            // TempRegPanel.
            d_burnerPanel.loadData(burnerSurf.d_heatRelease,
                                    burnerSurf.d_temperature);
            d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
            d_partInjPanel.loadData(burnerSurf.d_partInj);
            d_profileListBox.setSelectedItem(BURNER);            
        }
        else if (surf.getSurfDesc() instanceof ConstantTempSurfDesc)
        {
            d_tabs.addTab(TEMPERATURE, d_tempRegPanel);
            // The same ConstantTempSurfDesc supplies both the temperature and the particle
            // injection.
            d_tempRegPanel.loadData(((ConstantTempSurfDesc) surf.getSurfDesc()).d_tempReg);
            d_tabs.addTab(PARTICLE_INJECTION, d_partInjPanel);
            d_partInjPanel.loadData(((ConstantTempSurfDesc) surf.getSurfDesc()).d_partInj);
            d_profileListBox.setSelectedItem(CONSTANT_TEMP);
        }
        else
        {
            // An unrecognised description shows an empty tab and selects the first item,
            // ADIABATIC.
            d_tabs.addTab(Intl.__("Properties"), getEmptyPanel());
            d_profileListBox.setSelectedIndex(0);
        }

        // setSelectedComponent throws IllegalArgumentException when the component is not in the
        // pane, including when nothing was selected. That case is expected whenever the new type
        // lacks the previous tab, and the first tab then stays selected.
        try{
            d_tabs.setSelectedComponent(selectedPanel);
        } catch (IllegalArgumentException e)
        {
            // Previous tab is not shown for this surface type; ignore
        }
        // Relays out the combo after its item list may have been replaced.
        d_profileListBox.revalidate();
    }

    /**
     * Passing null makes each panel load its own defaults. Air flow is reset with velAboveZero
     * true, so its rate fields start limited to positive values until a fan surface changes that.
     */
    private void clearPanels() {
        d_tempRegPanel.loadData(null);
        // This call also resets the air duct panel and calls updateBlower, so those side effects
        // happen before the explicit duct reset below.
        d_airFlowPanel.loadData(null, true);
        d_specInjPanel.loadData(null);
        d_partInjPanel.loadData(null);
        d_reactionPanel.loadData(null, false);
        d_layerPropPanel.loadData(null);
        d_layersPanel.loadData(null);
        d_burnerPanel.loadData(null, null);
        d_airDuctPanel.loadData(null);
        d_leakPanel.loadData(null);
    }
    
    @Override
    public guiPanel getEditorPanel()
    {
        // The editor is itself the panel shown by the hosting dialog.
        return this;
    }

    /**
     * Burner tab: a heat release section above a temperature section, each a private instance that
     * is separate from the top-level heater/cooler panel.
     */
    private class BurnerPanel extends guiPanel
    {
        private final HRPanel d_hrPanel;
        private final TempRegPanel d_tempPanel;

        public BurnerPanel()
        {
            setLayout(new GridBagLayout());
            d_hrPanel = new HRPanel(Intl.__("Heat Release"));
            d_tempPanel = new TempRegPanel(Intl.__("Temperature"));

            GridBagUtil.add(this, d_hrPanel, 0, 0, 1, 1, 0, 0,
                            0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_tempPanel, 0, 1, 1, 1, 0, 0,
                            0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        /**
         * Delegates to HRPanel.saveData, which returns a new HeatRelease each time.
         */
        public HeatRelease getHeatRelease()
        {
            return d_hrPanel.saveData();
        }

        public TempRegulation getTempRegulation()
        {
            return d_tempPanel.saveData();
        }

        /**
         * null for either argument resets that section to its defaults.
         */
        public void loadData(HeatRelease hr, TempRegulation tr)
        {
            d_hrPanel.loadData(hr);
            d_tempPanel.loadData(tr);
        }
    }

    /**
     * Heat release editor used by the burner tab and by the manual reaction section. One radio
     * button picks whether the rate is given as heat release or as mass loss per area. A ramp and
     * an extinguishing coefficient are shared by both modes.
     */
    private class HRPanel extends guiPanel
    {
        private JRadioButton d_hrrpuaRB; // heat release rate per unit area
        private JRadioButton d_mlrpuaRB; // mass loss rate per unit area
        private guiConstUnitDoubleField d_hrrpua;
        private guiConstUnitDoubleField d_mlrpua;
        private guiConstUnitDoubleField d_extCoeff;
        private final TimeFunctionEditor d_RampTimeEditor;
        public HRPanel(String title)
        {
            setLayout(new GridBagLayout());
            int row = 0;
            TitleSeparator velocityTitle= new TitleSeparator(title);
            GridBagUtil.add(this, velocityTitle, 0, row++, 4, 1, 12,
                            12, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
            
            // Row #1
            d_hrrpuaRB = new JRadioButton(Intl.__("Heat Release Rate (HRR)") + ":");
            d_hrrpuaRB.setToolTipText("HRRPUA");
            // Units come from the outer d_currentUS at construction time, so this must be built
            // after that field is set.
            d_hrrpua = new guiConstUnitDoubleField(d_currentUS.getHRRPUAUnit());
            guiLabel hrrpuaUnitLab = new guiLabel(
                d_currentUS.getHRRPUAUnit().toString());
                GridBagUtil.add(this, d_hrrpuaRB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,d_hrrpua,2,row,1,1,0,0,6,12,GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this, hrrpuaUnitLab, 3, row++, 1, 1, 0, 0,
                            6, 12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            
            // Row #1.5
            d_mlrpuaRB = new JRadioButton(Intl.__("Mass Loss Rate")+":");
            d_mlrpuaRB.setToolTipText("MLRPUA");
            d_mlrpua = new guiConstUnitDoubleField(d_currentUS.getMLRPUA());
            guiLabel mlrpuaUnitLab = new guiLabel(
                d_currentUS.getMLRPUA().toString());
            GridBagUtil.add(this, d_mlrpuaRB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0,0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,d_mlrpua,2,row,1,1,0,0,6,12,GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this, mlrpuaUnitLab, 3, row++, 1, 1, 0, 0,
                            6, 12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            
            // Row #2
            d_RampTimeEditor = newTimeFuncEditor();
            // The ramp editor places its own label, combo and value widgets starting at column 0
            // of this row.
            d_RampTimeEditor.addToPanel(this, 0, row, 0, 30, 6, 0);
            row++;
            
            
            // Row #3
            guiLabel extCoeffLab = new guiLabel(Intl.__("Extinguishing Coefficient")+":");
            extCoeffLab.setToolTipText("E_COEFFICIENT");
            d_extCoeff = new guiConstUnitDoubleField(d_currentUS.getExtinguishingCoefficientUnit());
            guiLabel extCoeffUnitLab = new guiLabel(
                d_currentUS.getExtinguishingCoefficientUnit().toString());
            GridBagUtil.add(this, extCoeffLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0,0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this,d_extCoeff,2,row,1,1,0,0,6,12,GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this, extCoeffUnitLab, 3, row++, 1, 1, 0, 0,
                            6, 12, GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);      
            GridBagUtil.addGlue(this);
            // Default state: heat release mode, with the mass loss field disabled until its radio
            // button is chosen.
            d_hrrpuaRB.setSelected(true);
            d_mlrpua.setEnabled(false);
            // Group the two button together since they should be mutually exclusive
            ButtonGroup group = new ButtonGroup();
            group.add(d_hrrpuaRB);
            group.add(d_mlrpuaRB);
            // Fires for both the deselected and the selected button, marking the panel modified
            // and passing the event to the communicator each time.
            ItemListener rbChangeListener = new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    setModified(true);
                    getComm().touch(e);
                }
            };
            d_hrrpuaRB.addItemListener(rbChangeListener);
            d_mlrpuaRB.addItemListener(rbChangeListener);
            // LinkStatus ties each value field's enabled state to its radio button, so only the
            // active mode's field can be edited.
            LinkStatus.link(d_mlrpuaRB, new Component[] {d_mlrpua});
            LinkStatus.link(d_hrrpuaRB, new Component[] {d_hrrpua});
        }
        
        /**
         * First fills both fields with the defaults from new HRRType, MLRType and HeatRelease
         * objects, so the unused mode still shows a value. A null argument stops there, and in
         * that case the ramp editor is not reloaded.
         */
        public void loadData(HeatRelease hr)
        {
            d_hrrpuaRB.setSelected(true);
            d_hrrpua.setValue((UnitDouble)new HeatRelease.HRRType().val);
            d_mlrpua.setValue((UnitDouble)new HeatRelease.MLRType().val);
            d_extCoeff.setValue(new HeatRelease().d_extingCoeff);

            if (hr == null)               
                return;
            // Any rate type other than HRRType is treated as mass loss and its value goes to the
            // mass loss field.
            if (hr.d_type instanceof HeatRelease.HRRType)
            {
                d_hrrpuaRB.setSelected(true);
                d_hrrpua.setValue((UnitDouble)hr.d_type.val);
            }
            else{
                d_mlrpuaRB.setSelected(true);
                d_mlrpua.setValue((UnitDouble)hr.d_type.val);
            }
            d_RampTimeEditor.loadFunction(hr.d_type.func);
            d_extCoeff.setValue(hr.d_extingCoeff);
        }
        
        /**
         * Saves only the selected mode's value. The ramp and the extinguishing coefficient go with
         * either mode.
         */
        public HeatRelease saveData()
        {
            TimeFunction rateRampup = d_RampTimeEditor.saveFunction();
            if (d_hrrpuaRB.isSelected())
            {
                return new HeatRelease(
                    new HeatRelease.HRRType((UnitDouble)d_hrrpua.getValue(),rateRampup),
                    (UnitDouble)d_extCoeff.getValue());
            }
            else
            {
                return new HeatRelease(
                    new HeatRelease.MLRType((UnitDouble)d_mlrpua.getValue(),rateRampup),
                    (UnitDouble)d_extCoeff.getValue());
            }
        }
    }

    /**
     * Species injection tab. The table has one row per species: column 0 is the species, column 1
     * a mass fraction or mass flux depending on the radio button, column 2 the ramp type, and
     * column 3 either a time value or, for custom ramps, that row's edit button. The background
     * mass flux widgets are active only in flux mode.
     */
    private class SpecInjPanel extends guiPanel
    {
        private final guiTableEditor d_editor;
        private final guiTable d_table;
        private final guiRadioButton d_massFracRB;
        private final guiRadioButton d_massFluxRB;
        private final guiConstUnitDoubleField d_bgMassFlux;
        private final TimeFunctionEditor d_bgMFRampEditor;
        private final ComponentGroup d_bgMFGroup;
        
        /**
         * These are the TimeFunctionEditor constants themselves, and the code compares table cells
         * with == against them. The ramp combo cells must therefore hold these exact instances.
         */
        private final String DEFAULT = TimeFunctionEditor.STR_DEFAULT;
        private final String TANH = TimeFunctionEditor.STR_TANH;
        private final String TSQUARED = TimeFunctionEditor.STR_TSQUARED;
        private final String CUSTOM = TimeFunctionEditor.STR_CUSTOM;
        private final String MASSFRAC = Intl.__("Mass Fraction");
        private final String MASSFLUX = Intl.__("Mass Flux");
        final ComboBoxTableCell d_rampCell;
        /**
         * Row i of the table uses d_tableButton[i] and d_rampAction[i]. loadData reallocates both
         * arrays to the species count, so these one-element arrays only cover the time before the
         * first load.
         */
        private JButton[] d_tableButton = new JButton[1];
        private TimeFunctionEditor.RampAction[] d_rampAction = new TimeFunctionEditor.RampAction[1];
        /**
         * Identity map from species to table row. Injections can only be matched when they refer
         * to the same ExSpec instances that are in d_exSpecList.
         */
        private Map<ExSpec,Integer> d_esMap = null;
        private ExSpec[] d_availExSpec = null;
        public SpecInjPanel()
        {
            setLayout(new GridBagLayout());
            
            // Each radio label embeds its unit so the user sees what the column 1 values mean.
            d_massFracRB = new guiRadioButton(String.format(Intl.__("Inject by Mass Fraction (%1$s)"), 
                    d_currentUS.getMassFractionUnit().toString()));
            d_massFluxRB = new guiRadioButton(String.format(Intl.__("Inject by Mass Flux (%1$s)"), 
                    d_currentUS.getMLRPUA().toString()));
            d_massFracRB.setSelected(true);
            ButtonGroup group = new ButtonGroup();
            group.add(d_massFluxRB);
            group.add(d_massFracRB);
            // Starts at 0.0 in the MASS_FLUX unit, with a range of above(0.0, true).
            d_bgMassFlux = new guiConstUnitDoubleField(d_currentUS.getUnit(UnitSystem.MASS_FLUX), 
                                                        0.0,
                                                        DoubleVR.above(0.0, true));
            d_bgMFRampEditor = newTimeFuncEditor(Intl.__("Background Species Ramp"));
            
            // Keeps the column 1 header in step with the selected mode; SpecInjTable.getColumnName
            // produces the same text. d_table is assigned below, which is fine because this
            // listener runs only on later radio changes.
            ItemListener rbListener = new ItemListener(){
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    if (d_massFracRB.isSelected())
                    {
                        d_table.getColumnModel().getColumn(1).setHeaderValue(MASSFRAC + " (" + d_currentUS.getMassFractionUnit().toString() + ")");
                    }
                    else
                    {
                        d_table.getColumnModel().getColumn(1).setHeaderValue(MASSFLUX + " (" + d_currentUS.getMLRPUA().toString() + ")");
                    }
                    // Refreshes the table after the header value has changed.
                    d_table.addNotify();
                }
            };
            d_massFluxRB.addItemListener(rbListener);
            d_massFracRB.addItemListener(rbListener);
            
            // The table is created with option flags 0.
            d_table = new guiTable(new SpecInjTable(), 0);
            d_table.getColumnModel().getColumn(0).setCellRenderer(new ExSpecRenderer());
            d_table.getColumnModel().getColumn(1).setCellEditor(new MassEditor());
            d_table.getColumnModel().getColumn(1).setCellRenderer(new MassRenderer());
            String[] rampOpts = new String [] {DEFAULT,TANH,TSQUARED,CUSTOM};
            d_rampCell = new ComboBoxTableCell(rampOpts);
            
            // When a ramp type is picked, column 3 is changed to suit it. Custom puts in the row's
            // edit button. Tanh and t-squared keep an existing time value and otherwise get 1.0 in
            // the time unit. Anything else resets the row to DEFAULT with 1.0. Example: moving
            // from custom to tanh replaces the button with 1.0 s, while moving from tanh to
            // t-squared keeps the old time.
            d_rampCell.addCellEditorListener(new CellEditorListener() {
                @Override
                public void editingCanceled(ChangeEvent arg0)
                {
                }

                @Override
                public void editingStopped(ChangeEvent arg0)
                {
                    // The edited row comes from the combo cell, because the table's own editing
                    // row may already be cleared when this listener runs.
                    int row = d_rampCell.getEditedRow();
                    String selection = (String)d_table.getValueAt(row,2);
                    if (selection == CUSTOM)
                    {
                        d_table.setValueAt(d_tableButton[row], row, 3);
                    }
                    else if (selection == TANH && !(d_table.getValueAt(row,3) instanceof UnitDouble))
                        d_table.setValueAt(new UnitDouble(1.0,d_currentUS.getTimeUnit()), row, 3);
                    else if (selection == TANH && (d_table.getValueAt(row,3) instanceof UnitDouble))
                        return;
                    else if (selection == TSQUARED && !(d_table.getValueAt(row,3) instanceof UnitDouble))
                        d_table.setValueAt(new UnitDouble(1.0,d_currentUS.getTimeUnit()), row, 3);
                    else if (selection == TSQUARED && (d_table.getValueAt(row,3) instanceof UnitDouble))
                        return;
                    else
                    {
                        // The default ramp stores a plain Double 1.0, which RampValueRenderer
                        // shows as "1.0" and isCellEditable locks.
                        d_table.setValueAt(1.0, row, 3);
                        d_table.setValueAt(DEFAULT, row, 2);
                    }                                     
                }
            });
            
            
            // Add combo box that allows user to select a ramp
            d_table.getColumnModel().getColumn(2).setCellEditor(d_rampCell);
            d_table.getColumnModel().getColumn(2).setCellRenderer(d_rampCell);
            d_table.getColumnModel().getColumn(3).setCellEditor(new RampValueEditor());
            d_table.getColumnModel().getColumn(3).setCellRenderer(new RampValueRenderer());
            
            d_table.getColumnModel().getColumn(0).setPreferredWidth(120);
            d_table.getColumnModel().getColumn(1).setPreferredWidth(50);
            d_table.getColumnModel().getColumn(2).setPreferredWidth(50);
            d_table.getColumnModel().getColumn(3).setPreferredWidth(100);
            // Wraps the table with no extra editing buttons.
            d_editor = new guiTableEditor(d_table, 0);

            // Fits the column widths to the content within a limit of 100.
            d_table.autoSizeColumns(100);
            
            guiLabel bgMassFluxLbl = new guiLabel( Intl.__("Mass Flux of Background Species:"));

            GridBagUtil.add(this, d_massFracRB, 0, 0, 2, 1, 12, 12, 6, 0, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFluxRB, 0, 1, 2, 1, 0, 12, 0, 0, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            // Background species row
            GridBagUtil.add(this, bgMassFluxLbl, 0, 2, 2, 1, 6, 30, 0, 0, GridBagConstraints.NONE, 0, 0,  GridBagConstraints.WEST);
            GridBagUtil.add(this, d_bgMassFlux, 2, 2, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0, 0,  GridBagConstraints.WEST);
            // The background ramp editor fills row 3, under the background mass flux field.
            d_bgMFRampEditor.addToPanel(this, 0, 3, 6, 30, 0, 0);
            GridBagUtil.add(this, d_editor, 0, 4, 10, 1, 12, 12, 12, 12, GridBagConstraints.BOTH, 1, 1);

            // Background flux widgets are grouped so LinkStatus can enable them with the flux
            // radio button and setInjectionOptions can hide them when flux is not allowed.
            d_bgMFGroup = new ComponentGroup(new Component[] {bgMassFluxLbl, 
                                            d_bgMassFlux,
                                            d_bgMFRampEditor.getLabel(),
                                            d_bgMFRampEditor.getCombo(),
                                            d_bgMFRampEditor.getEditor()});
            LinkStatus.link(d_massFluxRB, d_bgMFGroup);
        }
        
        /**
         * At least one mode must be allowed, which the assert checks only when assertions are on.
         * When exactly one is allowed, its radio button is selected and both radio buttons are
         * hidden. Example: supply with individual-species flux calls (true, false), so flux is
         * forced, the radios vanish and the background widgets show.
         */
        public void setInjectionOptions(boolean massFlux, 
                                        boolean massFraction)
        {
            assert(massFlux || massFraction);
            d_massFluxRB.setEnabled(massFlux);
            d_massFracRB.setEnabled(massFraction);
            
            // If only one option is allowed, don't
            // show the radio buttons.
            boolean vis = true;
            if (massFlux && !massFraction)
            {   
                d_massFluxRB.setSelected(true);
                vis = false;    
            }
            else if (!massFlux && massFraction)
            {
                d_massFracRB.setSelected(true);    
                vis = false;
            }
            d_massFluxRB.setVisible(vis);
            d_massFracRB.setVisible(vis);
            // Background injection exists only in flux mode, so its widgets are shown only when
            // flux is allowed.
            d_bgMFGroup.setVisible(massFlux);
            // Lets the ramp editor refresh its widgets after becoming visible.
            if (massFlux) d_bgMFRampEditor.updateComponents();
        }
        
        /**
         * Adds a check that any open cell edit can be committed, but only when modification is
         * allowed. On failure it brings this tab to the front so the bad cell can be seen.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!super.validateData(showWarn, allowModify))
                return false;

            if (allowModify && !d_table.commitEditing())
            {
                d_tabs.setSelectedComponent(d_specInjPanel);
                return false;
            }
                
            return true;
        }
        
        /**
         * Rebuilds the table from the species list, sorted by name, with every row at value 0,
         * ramp DEFAULT and ramp value 1.0. Each row gets a new edit button and ramp action, and
         * the injections in sil are then written over those defaults. The table therefore has one
         * row per species even when sil is null.
         */
        public void loadData(SpecInjList sil)
        {
            // Delete all rows first
            d_table.selectAll();
            d_table.removeSelectedRows();
            d_massFracRB.setSelected(true);
            
            // New arrays sized to the species count, so row i, button i and action i stay aligned.
            d_tableButton = new JButton[d_exSpecList.size()];
            d_rampAction = new TimeFunctionEditor.RampAction[d_exSpecList.size()];
            int es = 0;
            
            Collection<ExSpec> sortedMeasurements = d_exSpecList.sortByName();
            // Row order follows the name-sorted species list.
            d_availExSpec = sortedMeasurements.toArray(new ExSpec[sortedMeasurements.size()]);
            d_esMap = new IdentityHashMap<ExSpec,Integer>();
            for (ExSpec e : d_availExSpec)
            {
                d_table.setValueAt(e, es, 0);
                d_table.setValueAt(0.0, es, 1); // init everything to zero
                d_table.setValueAt(1.0, es, 3); // init everything to one for ramp
                d_table.setValueAt(DEFAULT, es, 2); // init all default for ramp
                d_tableButton[es] = new JButton(Intl.__("Edit Values") + "...");
                d_rampAction[es] = new TimeFunctionEditor.RampAction(this, true);
                d_tableButton[es].addActionListener(d_rampAction[es]);
                // The post-increment stores the current row in the map and then moves to the next
                // row.
                d_esMap.put(e,es++);
            }
    
            // Fraction unit used only for the column header below.
            Unit massFracUnit = d_currentUS.getMassFractionUnit();
            // Flux values are read and written in this unit in both loadData and saveData, so
            // stored fluxes round-trip in the same unit.
            Unit massFluxUnit = d_currentUS.getUnit(UnitSystem.MASS_FLUX);
            // Nothing more to load if there are no species injections
            if (sil == null || sil.getInjections() == null)
                return;
    
            // MASS_FRACTION means mass fraction and any other value means mass flux. saveData writes
            // MASS_FRACTION and MASS_FLUX.
            if (sil.injType == SpecInjList.MASS_FRACTION)
            {
                d_table.getColumnModel().getColumn(1).setHeaderValue(MASSFRAC +
                    " (" + massFracUnit + ")");
                d_massFracRB.setSelected(true);
            }
            else
            {
                d_massFluxRB.setSelected(true);
                d_table.getColumnModel().getColumn(1).setHeaderValue(MASSFLUX + 
                " (" + massFluxUnit + ")");
            }
            
            // Set all the values using the List
            for (SpeciesInjection si : sil.getInjections())
            {
                // The Integer is unboxed, so every injected species must be one of the instances
                // in d_exSpecList.
                int row = d_esMap.get(si.species);
                // A UnitDouble value is a flux and is converted to the MASS_FLUX unit. A plain
                // Double is a fraction and is used as it is.
                double dval = (si.val instanceof UnitDouble)?
                    (((UnitDouble)si.val).getValue(massFluxUnit)):
                    (Double)si.val;
                d_table.setValueAt(dval, row, 1);
                TimeFunction func = si.func;
                // A custom ramp is stored in the row's RampAction, and the row's button goes into
                // column 3 so the ramp can be edited.
                if (func instanceof TimeFunction.Custom)
                {
                    d_rampAction[row].setRamp((Ramp)si.func.val);
                    d_table.setValueAt(CUSTOM,row,2);
                    d_table.setValueAt(d_tableButton[row],row,3);
                }
                else if (func instanceof TimeFunction.TanH &&
                ((UnitDouble)si.func.val).getValue(d_currentUS.getTimeUnit())==1.0)
                {
                    d_table.setValueAt(DEFAULT,row,2);
                    d_table.setValueAt(1.0,row,3);
		        }
                else if (func instanceof TimeFunction.TanH)
                {
                    d_table.setValueAt(TANH,row,2); 
                    d_table.setValueAt((UnitDouble)func.val,row,3);
                }
                else if (func instanceof TimeFunction.TSquared)
                {
                    d_table.setValueAt(TSQUARED,row,2);
                    d_table.setValueAt((UnitDouble)func.val, row, 3);
                }
            }
        
            // The background injection is loaded only in flux mode and only when present;
            // otherwise the field keeps its previous value.
            TimeBasedValue<Object> bgInj = sil.d_bgInjection;
            if (bgInj != null && sil.injType == SpecInjList.MASS_FLUX)
            {
                d_bgMassFlux.setValue((UnitDouble)bgInj.val);
                d_bgMFRampEditor.loadFunction(bgInj.func);
                    
            }
        } 
        
        /**
         * Builds the injection list from the table. A row is kept when its value is non-zero or
         * its ramp is not the default. Example: value 0 with TANH 2 s is kept, while value 0 with
         * DEFAULT is dropped. The result is null when nothing is kept and there is no background
         * injection.
         */
        public SpecInjList saveData()
        {
            List<SpeciesInjection> list = new ArrayList<SpeciesInjection>(d_table.getRowCount());
            // Flux is assumed unless the fraction radio button is selected.
            int type = SpecInjList.MASS_FLUX;
            if (d_massFracRB.isSelected())
            {
                type = SpecInjList.MASS_FRACTION;
            }
            d_currentUS.getMassFractionUnit();
            Unit massFluxUnit = d_currentUS.getUnit(UnitSystem.MASS_FLUX);
            for (int i = 0; i < d_table.getRowCount(); i++)
            {
                // Column 1 always holds a Double, because loadData and MassEditor store only
                // Doubles there.
                double dval = ((Double)d_table.getValueAt(i, 1)).doubleValue();
                String selection = (String)d_table.getValueAt(i, 2);
                TimeFunction func;
                // Ramp labels are compared by identity with the constants that the combo cell and
                // loadData write.
                if (selection == CUSTOM)
                    func = new TimeFunction.Custom(d_rampAction[i].getRamp());
                else if (selection == TANH)
                    func = new TimeFunction.TanH((UnitDouble)d_table.getValueAt(i, 3));
                else if (selection == TSQUARED)
                    func = new TimeFunction.TSquared((UnitDouble)d_table.getValueAt(i, 3));
                else
                    func = TimeFunction.newDefault();
                    
                // Comparing with a new default function by equals is what decides whether a
                // zero-valued row still matters.
                if (dval != 0.0 || !func.equals(TimeFunction.newDefault()))
                {
                    ExSpec species = (ExSpec)d_table.getValueAt(i, 0);
                    // Flux values are wrapped in the MASS_FLUX unit, and fractions are stored as
                    // plain Doubles, matching what loadData expects.
                    Object val = (type == SpecInjList.MASS_FLUX)?
                        new UnitDouble(dval, massFluxUnit) :
                        Double.valueOf(dval);
                    list.add(new SpeciesInjection(species, val, func));
                }
            }
            
            TimeBasedValue<Object> bgInj = null;
            // The background injection is considered only in flux mode, so a value typed into the
            // field and then hidden by switching to fraction mode is dropped.
            if (d_massFluxRB.isSelected())
            {
                UnitDouble mf = (UnitDouble)d_bgMassFlux.getValue();
                // The value is converted with SIUS.unit(UnitSystem.MASS_FLUX) before the comparison,
                // so the check does not depend on the display unit. Only a positive flux creates a
                // background injection.
                if (mf.getValue(SIUS.unit(UnitSystem.MASS_FLUX))>0.0)
                {
                    bgInj = new TimeBasedValue<Object>(mf,d_bgMFRampEditor.saveFunction());  
                }
            }
            // null tells the callers that there is no species injection at all.
            if (list.isEmpty() && bgInj == null)
                return null;
            else
                return new SpecInjList(type, bgInj, list);
        }
        
        /**
         * Fails only for a row whose ramp is custom and whose ramp table has not been set yet.
         * Such a row is saved even when its value is zero, so it is checked whatever its value.
         */
        public boolean isRampTableSet()
        {
            for (int i = 0; i < d_table.getRowCount(); i++)
            {
                double dval = ((Double)d_table.getValueAt(i, 1)).doubleValue();    
                if (dval>0.0 || d_table.getValueAt(i, 2) == CUSTOM)
                {
                    String selection = (String)d_table.getValueAt(i, 2);
                    // A custom row's ramp stays null until its edit button has been used or
                    // loadData has set it.
                    if (selection == CUSTOM && d_rampAction[i].getRamp()==null)
                    {
                        return false;
                    }
                }
            }
            return true;
        }
        
        /**
         * In fraction mode the column 1 values must sum to at most 1 + 1e-8; flux mode is not
         * checked. Example: 0.6 + 0.5 = 1.1 fails, while 0.4 + 0.6 = 1.0 and an all-zero table
         * both pass.
         */
        public boolean isMassFracOK()
        {
            if (d_massFracRB.isSelected())
            {
                double sum = 0;
                for (int i=0; i<d_table.getRowCount(); ++i)
                {
                    sum += ((Double)d_table.getValueAt(i,1)).doubleValue();   
                }
                if (sum < 1.0e-8)
                {
                    return true;   
                }
                else if (sum > 1.0+1e-8)
                {
                    return false;   
                }
                else
                {
                    return true;   
                }
            }
            return true;
        }

        /**
         * Four-column model: column 0 is the species, column 1 the value, column 2 the ramp type
         * and column 3 the ramp value or button.
         */
        private class SpecInjTable extends guiDefaultTableModel
        {
            @Override
            public String getColumnName(int col)
            {
                switch (col)
                {
                    case 0: return Intl.__("Species");
                    case 1: 
                        // Reads the radio button on each call, so the header follows the current
                        // mode.
                        if (d_massFluxRB.isSelected())
                            return MASSFLUX + " (" + d_currentUS.getMLRPUA().toString() + ")";
                        else
                            return MASSFRAC + " (" + d_currentUS.getMassFractionUnit() + ")";
                    case 2: return Intl.__("Ramp-Up Type");
                    case 3: return Intl.__("Ramp Value");
                    default: return null;
                }
            }

            @Override
            public Class getColumnClass(int c)
            {
                switch (c)
                {
                    case 0: return ExSpec.class;
                    case 1: return Double.class;
                    case 2: return String.class;
                    // Column 3 must accept a UnitDouble, a JButton or the plain Double 1.0 used
                    // for default ramps.
                    case 3: return Object.class; // Either a UnitDouble or a JButton
                }
                assert(false);
                return null;
            }

            @Override
            public int getColumnCount()
            {
                return 4;
            }

            @Override
            public boolean isCellEditable(int row, int column)
            {
                // The species column is never editable.
                if (column == 0)
                {
                    return false;
                }
                // A ramp value cannot be edited while the ramp type is DEFAULT, null or empty.
                if (column == 3)
                {
                    String selection = (String)d_table.getValueAt(row,2);
                    if (selection == null || selection == DEFAULT || selection == "")
                        return false;
                }
                return true;
            }
            
        }
        
        /**
         * Renders the value converted to unit u, using Double's own string form. Example: 2
         * seconds in seconds gives "2.0", and null gives an empty string.
         */
        private String renderUD(JTable table, int row, int col, UnitDouble value, Unit u)
        {
                    StringBuffer buffer = new StringBuffer();
                    if (value != null)
                        return value.getValue(u) + "";
                    else
                        return "";
                
        }

        /**
         * Returns null for text Global.parseDouble rejects; RampValueEditor treats that null as an
         * invalid entry.
         */
        private UnitDouble parseUD(String text, Unit u)
        {
            try{
                double value = Global.parseDouble(text);
                return new UnitDouble(value, u);
            } catch (ParseException e)
            {
                return null;
            }
        }

        /**
         * Forces left alignment of the value column text whenever the table sets an alignment.
         */
        private class MassRenderer extends DefaultTableCellRenderer
        {
            @Override
            public void setAlignmentX(float alignmentX)
            {
                this.setHorizontalAlignment(SwingConstants.LEFT);
            }
        }
        
        /**
         * Editor for column 1. An empty field stores 0.0. Text that cannot be parsed keeps the
         * editor open with no message. A negative value shows a message and keeps it open.
         * Example: "0.25" stores 0.25.
         */
        private class MassEditor extends AbstractCellEditor implements TableCellEditor
        {
            private JTextField d_field;
            private double d_value;
            private int d_row;
            public MassEditor()
            {
                d_field = new JTextField();
                d_value = 0.0;
            }

            @Override
            public Component getTableCellEditorComponent(JTable table,
                                                         Object value,
                                                         boolean isSelected,
                                                         int row, int column)
            {
                // The row is remembered because stopCellEditing writes straight into the table.
                d_row = row;
                if (value != null)
                {
                    d_value = ((Double)value).doubleValue();
                    d_field.setText(d_value + "");
                }
                else
                {
                    d_field.setText("");
                }
                return d_field;
            }

            @Override
            public boolean stopCellEditing()
            {
                // An empty entry counts as zero, so clearing a cell removes that species from
                // saveData unless its ramp is non-default.
                if (d_field.getText().length() < 1)
                {
                    d_value = 0.0;
                    d_table.setValueAt(d_value, d_row, 1);
                    return super.stopCellEditing();
                }
                try{
                    double hold = Global.parseDouble(d_field.getText());
                    d_value = hold; 
                    d_table.setValueAt(d_value, d_row, 1);
                } catch (ParseException e) {
                    return false;
                }
                if (d_value < 0.0)
                {
                    guiDialog.showInvalidEntryMessage(d_surfPanel, Intl.__("The value must be positive."));
                    return false;
                }
                else
                    return super.stopCellEditing();
            }

            @Override
            public Object getCellEditorValue()
            {
                return d_value;
            }
        }       
        
        /**
         * Shows the species name. Every column 0 cell holds an ExSpec, set by loadData.
         */
        private class ExSpecRenderer extends DefaultTableCellRenderer
        {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                            Object value,
                                                            boolean isSelected,
                                                            boolean hasFocus,
                                                            int row, int column)
            {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected,
                                                        hasFocus, row, column);
                setText(((ExSpec)value).getName());
                return comp;
            }
        }

        /**
         * A time value is shown in the time unit, and a button cell returns that row's button so
         * the button itself is painted. Anything else, such as the Double used for default ramps,
         * is shown as "1.0".
         */
        private class RampValueRenderer extends DefaultTableCellRenderer
        {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                            Object value,
                                                            boolean isSelected,
                                                            boolean hasFocus,
                                                            int row, int column)
            {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected,
                                                        hasFocus, row, column);
                if (value instanceof UnitDouble)
                {
                    setText(renderUD(table, row, column, (UnitDouble)value,
                        d_currentUS.getTimeUnit()));

                    return comp;
                }
                else if (value instanceof JButton)
                    return d_tableButton[row];
                else
                {
                    setText("1.0");
                    return comp;
                }
            }            
        }
                
        /**
         * Editor for the ramp value. For custom ramps it returns the row's button and accepts at
         * once. For the other types it parses the text in the time unit: blank or unreadable text
         * and negative values show a message and keep the editor open.
         */
        private class RampValueEditor extends AbstractCellEditor implements TableCellEditor
        {
            private JTextField d_field;
            private boolean isButton = false;
            private UnitDouble d_ud;
            private int d_row;
            public RampValueEditor()
            {
                d_field = new JTextField();
            }

            @Override
            public Component getTableCellEditorComponent(JTable table,
                                                         Object value,
                                                         boolean isSelected,
                                                         int row, int column)
            {
                d_row = row;
                // The ramp type in column 2 decides which component to return.
                String selection = (String)d_table.getValueAt(row,2);
                if (selection == DEFAULT)
                    d_field.setText("1.0");
                else if (selection==TANH)
                {
                    d_ud = (UnitDouble)value;
                    d_field.setText(renderUD(table, row, column, d_ud, d_currentUS.getTimeUnit()));
                }
                else if (selection==TSQUARED)
                {
                    d_ud = (UnitDouble)value;
                    d_field.setText(renderUD(table, row, column, d_ud, d_currentUS.getTimeUnit()));
                }
                else if (selection==CUSTOM)
                {
                    // Clicking the button in edit mode runs its RampAction, which edits the row's
                    // custom ramp.
                    isButton = true;
                    return d_tableButton[d_row];
                }
                // Reset for every non-custom row, because one editor instance serves all rows.
                isButton = false;
                return d_field;
            }

            @Override
            public boolean stopCellEditing()
            {
                if (isButton)
                    return true;
                UnitDouble value = parseUD(d_field.getText(), d_currentUS.getTimeUnit());
                if (value == null)
                {
                    guiDialog.showInvalidEntryMessage(d_surfPanel, Intl.__("The ramp value cannot be blank."));
                    return false;
                }
                // Example: entering "-1" gives -1 in the time unit and is rejected, while "0" is
                // accepted.
                double val = value.getValue(d_currentUS.getTimeUnit());
                if (val < 0.0)
                {
                    guiDialog.showInvalidEntryMessage(d_surfPanel, Intl.__("The ramp value must be greater than or equal to 0."));
                    return false;
                }
                d_ud = value;
                // Notifies the table so it reads getCellEditorValue and stores the new time.
                super.stopCellEditing();
                return true;
            }

            @Override
            public Object getCellEditorValue()
            {
                if (isButton)
                    return d_tableButton[d_row];
                return d_ud;
            }
        }
    }

    /**
     * Particle injection tab. The checkbox enables every other widget through LinkStatus. The mass
     * flux widgets are further limited to particles that have mass, and saveData returns null when
     * the checkbox is clear.
     */
    private class PartInjPanel extends guiPanel
    {
        private guiCheckBox d_emitPartCB;
        private guiIntField d_nppc;
        private final guiLabel d_massFluxLab;
        private final guiConstUnitDoubleField d_massFlux;
        private final guiLabel d_massFluxUnitLab;
        private final ParticleComboBox d_particleCombo;
        public PartInjPanel()
        {
            setLayout(new GridBagLayout());
            int row = 0;

            d_emitPartCB = new guiCheckBox(Intl.__("Emit Particles"));
            guiLabel partTypeLab = new guiLabel(Intl.__("Particle Type")+":");
            // Lists the particles of the mediator's particle list.
            d_particleCombo = new ParticleComboBox(
                                                        EltaBex.getApp().getMediator().getPartList(), 
                                                        null, null);
            JButton editParticles = new JButton(Intl.__("Edit Particles")+"...");
            guiLabel nppcLab = new guiLabel(Intl.__("Number of Particles Per Cell")+":");
            d_nppc = new guiIntField(1);
            

            d_massFluxLab = new guiLabel(Intl.__("Mass Flux")+":");
            d_massFluxLab.setToolTipText("PARTICLE_MASS_FLUX");
            d_massFlux = new guiConstUnitDoubleField(d_currentUS.getMLRPUA());
            d_massFluxUnitLab = new guiLabel(d_currentUS.getMLRPUA().toString());
            // Mass flux starts disabled because no massive particle is selected yet.
            d_massFluxLab.setEnabled(false);
            d_massFlux.setEnabled(false);

            // Opens the particle editor for the button, then updates the mass flux fields
            ActionListener massAction = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    if (arg0.getSource() instanceof JButton)
                    {
                        Actions.editParticles((Particle)d_particleCombo.getSelectedItem());
                        if (d_particleCombo.getSelectedItem() == null && d_particleCombo.getItemCount() > 0)
                        {
                            d_particleCombo.setSelectedIndex(0);
                        }
                    }                                    
                    updateMassFluxStatus();
                }
            };
                
            GridBagUtil.add(this, d_emitPartCB, 0, row++, 2, 1, 12, 12, 6,
                            12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            // Particle type row
            GridBagUtil.add(this, partTypeLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE,
                            0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this,d_particleCombo,2,row,1,1,0,0,6,12,GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this, editParticles, 3, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE,
                            0, 0, GridBagConstraints.WEST);

            
            // Particles per unit cell row
            GridBagUtil.add(this, nppcLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE,
                            0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_nppc, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            
            // Mass Flux row
            GridBagUtil.add(this, d_massFluxLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE,
                            0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFlux, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFluxUnitLab, 3, row++, 1, 1, 0, 0, 6, 12,
                            GridBagConstraints.NONE, 0,0, GridBagConstraints.WEST);
            
            GridBagUtil.addGlue(this);
            
            // The checkbox drives all widgets on or off; updateMassFluxStatus then narrows the
            // mass flux part.
            LinkStatus.link(d_emitPartCB, new Component[] 
                    {partTypeLab, d_particleCombo, editParticles, 
                    nppcLab, d_nppc,
                    d_massFluxLab, d_massFlux, d_massFluxUnitLab});    
            d_emitPartCB.addActionListener(massAction);
            d_particleCombo.addActionListener(massAction);
            editParticles.addActionListener(massAction);
        }
        /**
         * Mass flux can be edited only while emitting and with a selected particle that is not
         * massless.
         */
        private void updateMassFluxStatus()
        {
            Particle part = (Particle)d_particleCombo.getSelectedItem();
            if (d_emitPartCB.isSelected()&&
                part != null &&
                !part.isMassless())
            {
                d_massFluxLab.setEnabled(true);
                d_massFlux.setEnabled(true);
                d_massFluxUnitLab.setEnabled(true);
            }
            else
            {
                d_massFluxLab.setEnabled(false);
                d_massFlux.setEnabled(false);
                d_massFluxUnitLab.setEnabled(false);
            }
        }
        
        /**
         * Fields first take the defaults of a new ParticleInjection. With no injection or no
         * particle the checkbox is cleared and the first massless particle in the combo is
         * selected, if there is one. Otherwise the injection's particle, count and any mass flux
         * are shown.
         */
        public void loadData(ParticleInjection pInj)
        {
            d_nppc.setValue(new ParticleInjection().d_numPartsPerCell);
            d_massFlux.setValue(new ParticleInjection().d_massFlux);
            if (pInj == null || pInj.getParticle()== null)
            {
                d_emitPartCB.setSelected(false);

                // Massless by default
                for (int m = 0; m<d_particleCombo.getItemCount(); m++)
                    if (d_particleCombo.getItemAt(m).isMassless())
                    {
                        d_particleCombo.setSelectedIndex(m);
                        break;
                    }
            }
            else
            {
                d_emitPartCB.setSelected(true);
                d_particleCombo.setSelectedItem(pInj.getParticle());
                d_nppc.setValue(pInj.d_numPartsPerCell);
                // A missing mass flux keeps the default loaded above.
                if (pInj.d_massFlux != null)
                {
                    d_massFlux.setValue(pInj.d_massFlux);
                }
                // Called only in this branch; in the null branch the checkbox is cleared, which
                // leaves these widgets disabled.
                updateMassFluxStatus();
            }
        }
        
        public ParticleInjection saveData()
        {
            if (d_emitPartCB.isSelected())
            {
                // Uses the values shown even when the mass flux field is disabled for a massless
                // particle.
                return new ParticleInjection((Particle)d_particleCombo.getSelectedItem(), 
                            d_nppc.getValue().intValue(),
                            (UnitDouble)d_massFlux.getValue());
            }
            else return null;
        }
    }

    /**
     * Temperature tab with two exclusive modes. Net heat flux uses one field. Fixed heat flux uses
     * surface temperature, convective flux, a ramp and emissivity. LinkStatus enables each mode's
     * widgets from its radio button.
     */
    private class TempRegPanel extends guiPanel
    {
        private final guiRadioButton d_netFluxBtn; // Net Heat Flux
        private final guiRadioButton d_fixedFluxBtn; // Fixed flux + temp
        private final guiUnitDoubleField d_netFluxFld;
        private final guiUnitDoubleField d_surfTemp;        
        private final guiUnitDoubleField d_convHF;
        private final TimeFunctionEditor d_RampTimeEditor;
        private final guiDoubleField d_emissivityFld;

        public TempRegPanel(String title)
        {
            setLayout(new GridBagLayout());
            int row = 0;
            
            TitleSeparator velocityTitle= new TitleSeparator(title);
            GridBagUtil.add(this, velocityTitle, 0, row++, 4, 1, 12,
                            12, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
            
            d_netFluxBtn = new guiRadioButton(Intl.__("Net Heat Flux") + ":");
            d_fixedFluxBtn = new guiRadioButton(Intl.__("Fixed Heat Flux"));
            // The guiButtonGroup makes the two radio buttons mutually exclusive; it needs no
            // reference afterwards.
            new guiButtonGroup(new AbstractButton[] {
                d_netFluxBtn, d_fixedFluxBtn});
            d_netFluxFld = new guiUnitDoubleField(
                d_currentUS.getUnit(UnitSystem.HEAT_FLUX));
            d_surfTemp = new guiUnitDoubleField(
                d_currentUS.getTempUnit());
            // Gives the temperature field the alias values listed here, matching the other
            // temperature fields in this file.
            d_surfTemp.aliasValue(null,new String[]{"TMPA",""});
            d_convHF = new guiUnitDoubleField(
                d_currentUS.getHeatFlux());
            d_RampTimeEditor = newTimeFuncEditor();
            d_emissivityFld = new guiDoubleField();

            
            guiLabel tempLab = new guiLabel(Intl.__("Surface Temperature:"));
            guiLabel heatFluxLab = new guiLabel(Intl.__("Convective Heat Flux:"));
            guiLabel emissLab = new guiLabel(Intl.__("Emissivity:"));            

            LinkStatus.link(d_netFluxBtn, new Component[] {d_netFluxFld});
            LinkStatus.link(d_fixedFluxBtn, new Component[] {
                    d_surfTemp, d_convHF, d_emissivityFld,
                    tempLab, heatFluxLab,
                    emissLab});
                    
            // The ramp editor's widgets are also enabled only in fixed-flux mode.
            LinkStatus.link(d_fixedFluxBtn,d_RampTimeEditor.getComponents());
            // Row #1
            GridBagUtil.add(this, d_fixedFluxBtn, 0, row++, 2, 1, 0, 30, 6, 12,
                            GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            
            // Row #2
            GridBagUtil.add(this, tempLab, 0, row, 2, 1, 0, 42, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_surfTemp, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            
            // Row #3
            GridBagUtil.add(this, heatFluxLab, 0, row, 2, 1, 0, 42, 6, 12, GridBagConstraints.NONE, 0,
                            0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_convHF, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);

            d_RampTimeEditor.addToPanel(this, 0, row++, 0, 42, 6, 12);

            GridBagUtil.add(this, emissLab, 0, row, 2, 1, 0, 42, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_emissivityFld, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);

            GridBagUtil.add(this, d_netFluxBtn, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE,
                            0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_netFluxFld, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL,
                            0, 0, GridBagConstraints.WEST);
            
            GridBagUtil.addGlue(this);
            
        }
        
        /**
         * Loads the defaults first and then tr on top of them, because forceLoad writes only the
         * fields of tr's own mode. Example: a net heat flux regulation leaves the fixed-flux
         * fields at their default values.
         */
        public void loadData(TempRegulation tr)
        {
            TempRegulation defTempReg = TempRegulation.newDefault();
            forceLoad(defTempReg);
            if (tr == null)
                return;
            forceLoad(tr);
        }   
        
        /**
         * Selects the radio button for tr's mode and fills only that mode's fields.
         */
        private void forceLoad(TempRegulation tr)
        {
            if (tr.isNetHeatFluxTR())
            {
                d_netFluxBtn.setSelected(true);
                d_netFluxFld.setValue(tr.d_netHeatFlux);
            } else
            {
                d_fixedFluxBtn.setSelected(true);
                d_surfTemp.setValue(tr.d_temperature);
                d_convHF.setValue(tr.d_heatFlux);
                d_RampTimeEditor.loadFunction(tr.d_rampup);
                d_emissivityFld.setValue(tr.d_emissivity);
            }
            
        }
        
        /**
         * Only the selected mode's fields are saved, and the other mode's values are dropped.
         */
        public TempRegulation saveData()
        {
            if (d_fixedFluxBtn.isSelected())
            {
                TimeFunction rampup = d_RampTimeEditor.saveFunction();
                return TempRegulation.newFixedHeatFluxTR(
                                  d_surfTemp.getValue(), 
                                  d_convHF.getValue(),
                                  rampup, 
                                  (Double)d_emissivityFld.getValue());
            }
            else
                return TempRegulation.newNetHeatFluxTR(
                                  d_netFluxFld.getValue());
        }
    }

    /**
     * Air flow tab shared by fan, exhaust and supply. It has four rate modes, tangential
     * velocities with a slip choice, a ramp and a wind profile. loadData and saveData also handle
     * d_specInjPanel (except for exhaust) and d_airDuctPanel, so one call covers the air flow,
     * species and air duct tabs.
     */
    private class AirFlowPanel extends guiPanel
    {
        private guiRadioButton d_velRB;
        private guiRadioButton d_volumeFluxRB;
        private guiRadioButton d_massFluxTotalRB;
        private guiRadioButton d_exSpecMassFluxRB;
        private final guiConstUnitDoubleField d_vel;
        private final guiConstUnitDoubleField d_volumeFlux;
        private final guiConstUnitDoubleField d_massFluxTotal;
        private final guiConstUnitDoubleField d_velT;
        private final guiConstUnitDoubleField d_velBT;
        private final guiConstUnitDoubleField d_atmProfOrig;
        private guiDoubleField d_atmProfExp;
        private guiComboBox<String> d_slipCB;
        private guiComboBox d_windCombo;
        private final ComponentGroup d_windGroup;
        private final TimeFunctionEditor d_RampTimeEditor;
        private final String FREE_SLIP = Intl.__("Free Slip");
        private final String NO_SLIP = Intl.__("No Slip");
        private final String CALC_SLIP = Intl.__("Auto-calculate Slip");

        public AirFlowPanel()
        {
            setLayout(new GridBagLayout());
            d_velRB = new guiRadioButton(Intl.__("Specify Velocity") + ":");
            d_vel = new guiConstUnitDoubleField(d_currentUS.getVelocityUnit());
            d_volumeFluxRB = new guiRadioButton(Intl.__("Specify Volume Flux") + ":");
            d_volumeFlux = new guiConstUnitDoubleField(d_currentUS.getVolumeFluxUnit());
            d_massFluxTotalRB = new guiRadioButton(Intl.__("Specify Total Mass Flux") + ":");
            d_massFluxTotal = new guiConstUnitDoubleField(d_currentUS.getMLRPUA());
            // Gives the total mass flux field a fixed preferred size of 150 by 20.
            d_massFluxTotal.setPreferredSize(new Dimension(150, 20));
            d_exSpecMassFluxRB = new guiRadioButton(Intl.__("Specify Mass Flux of Individual Species"));
            d_velT = new guiConstUnitDoubleField(d_currentUS.getVelocityUnit());
            d_velBT = new guiConstUnitDoubleField(d_currentUS.getVelocityUnit());
            // Narrows the two tangential velocity fields to 6 columns so they fit side by side.
            setColumns(6, d_velT, d_velBT);

            // Slip is only selectable while both tangential velocities are zero
            KeyListener updateSlipKeyListener = new KeyListener()
            {
                @Override
                public void keyPressed(KeyEvent e)
                {
                    updateSlip();
                }

                @Override
                public void keyReleased(KeyEvent e)
                {
                    updateSlip();
                }

                @Override
                public void keyTyped(KeyEvent e)
                {
                    updateSlip();
                }
            };
            d_velT.addKeyListener(updateSlipKeyListener);
            d_velBT.addKeyListener(updateSlipKeyListener);
            d_RampTimeEditor = newTimeFuncEditor();
            guiLabel slipIndexLab = new guiLabel(Intl.__("Slip Index") + ":");
            // Order here does not matter for saving, because loadData and saveData compare the
            // selected item with the three strings by identity.
            d_slipCB = new guiComboBox(new Object[] {NO_SLIP, CALC_SLIP, FREE_SLIP});

            guiLabel atmProfExpLab = new guiLabel(Intl.__("Atmospheric Profile Exponent") + ":");
            // Initial exponent; loadData replaces it with the AtmosphericProf default.
            d_atmProfExp = new guiDoubleField(0.3);
            guiLabel atmProfOrigLab = new guiLabel(Intl.__("Atmospheric Profile Origin") + ":");
            d_atmProfOrig = new guiConstUnitDoubleField(d_currentUS.getLengthUnit());
            guiLabel atmProfOrigUnit = new guiLabel(d_currentUS.getLengthUnit().toString());
            // Atmospheric exponent and origin widgets, shown only for the atmospheric profile.
            d_windGroup = new ComponentGroup();
            d_windGroup.add(atmProfExpLab);
            d_windGroup.add(d_atmProfExp);
            d_windGroup.add(atmProfOrigLab);
            d_windGroup.add(d_atmProfOrig);
            d_windGroup.add(atmProfOrigUnit);
            d_windGroup.setVisible(false);

            guiLabel windLab = new guiLabel(Intl.__("Wind Profile") + ":");
            String topHatID = Intl.__("Top Hat (Default)");
            String parabolicID = Intl.__("Parabolic");
            String atmosphericID = Intl.__("Atmospheric");
            String[] windOpts = new String[] {topHatID, parabolicID, atmosphericID};
            d_windCombo = new guiComboBox(windOpts);
            // Runs for both the deselected and the selected item. JComboBox reports deselection
            // first, so the final call sets visibility for the new choice.
            d_windCombo.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    String choice = e.getItem().toString();
                    if (choice == atmosphericID)
                        d_windGroup.setVisible(true);
                    else
                        d_windGroup.setVisible(false);
                }
            });

            // Units used only for the label texts beside the fields.
            Unit velU = d_currentUS.getVelocityUnit();
            Unit volFluxU = d_currentUS.getVolumeFluxUnit();
            Unit mFluxU = d_currentUS.getUnit(UnitSystem.MASS_FLUX);

            int row = 0;
            TitleSeparator velocityTitle = new TitleSeparator(Intl.__("Normal Flow Rate"));
            GridBagUtil.add(this, velocityTitle, 0, row++, 10, 1, 12, 12, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_velRB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_vel, 2, row, 2, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, new guiLabel(velU.toString()), 4, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_volumeFluxRB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_volumeFlux, 2, row, 2, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, new guiLabel(volFluxU.toString()), 4, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFluxTotalRB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFluxTotal, 2, row, 2, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, new guiLabel(mFluxU.toString()), 4, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_exSpecMassFluxRB, 0, row++, 10, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);

            // Tangential velocity row
            guiPanel tanVelPanel = new guiPanel(new GridBagLayout());
            GridBagUtil.add(tanVelPanel, d_velT, 0, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.HORIZONTAL, 1, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(tanVelPanel, d_velBT, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, new guiLabel(Intl.__("Tangential Velocity:")), 0, row, 2, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0,
                            0, GridBagConstraints.WEST);
            GridBagUtil.add(this, tanVelPanel, 2, row, 2, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, new guiLabel(velU.toString()), 4, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);

            GridBagUtil.add(this, slipIndexLab, 0, row, 2, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_slipCB, 2, row++, 2, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            d_RampTimeEditor.addToPanel(this, 0, row++, 0, 12, 6, 12);

            // Wind profile rows
            GridBagUtil.add(this, windLab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_windCombo, 1, row++, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, new JSeparator(JSeparator.HORIZONTAL), 0, row++, 10, 1, 0, 12, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, atmProfExpLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_atmProfExp, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, atmProfOrigLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_atmProfOrig, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, atmProfOrigUnit, 3, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);

            // The four rate modes are mutually exclusive; only the first three have a value field.
            ButtonGroup bg = new ButtonGroup();
            bg.add(d_velRB);
            bg.add(d_volumeFluxRB);
            bg.add(d_massFluxTotalRB);
            bg.add(d_exSpecMassFluxRB);
            d_velRB.setSelected(true);
            LinkStatus.link(d_velRB, new Component[] {d_vel});
            LinkStatus.link(d_volumeFluxRB, new Component[] {d_volumeFlux});
            LinkStatus.link(d_massFluxTotalRB, new Component[] {d_massFluxTotal});

            // Any rate mode change calls updateBlower, so for supply surfaces the species
            // injection mode follows the rate mode.
            ActionListener blowerMassFluxListener = new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    updateBlower();
                }
            };
            d_volumeFluxRB.addActionListener(blowerMassFluxListener);
            d_velRB.addActionListener(blowerMassFluxListener);
            d_massFluxTotalRB.addActionListener(blowerMassFluxListener);
            d_exSpecMassFluxRB.addActionListener(blowerMassFluxListener);
        }

        /**
         * Only when warnings are shown, checks the atmospheric origin against the ground level
         * from the simulation parameters, whichever profile is selected. A lower origin asks for
         * confirmation, and anything but OK fails validation. Example: origin -1 m with ground
         * level 0 m shows the dialog.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!super.validateData(showWarn, allowModify))
                return false;

            if (showWarn)
            {
                PyroMod pyMod = EltaBex.getApp().getMediator();
                SimParams sp = pyMod.getSimParams();
                SimParams.Environment env = sp.getEnvironment();
                UnitDouble udGroundLevel = env.getGroundLevel();
                UnitDouble udZ0 = (UnitDouble)d_atmProfOrig.getValue();
                if (udZ0.compareTo(udGroundLevel) < 0)
                {
                    String msg = Intl.__("Warning: Atmospheric prifile origin below simulation\nparameter GROUND_LEVEL.");
                    int choice = JOptionPane.showConfirmDialog(this, msg, Intl.__("Warning"),
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                    if (choice != JOptionPane.OK_OPTION)
                        return false;
                }
            }
            return true;
        }

        /**
         * Hides the individual-species radio button. If it was selected, velocity mode is chosen
         * first, so a hidden radio button is never left selected.
         */
        private void enableExSpecMassFlux(boolean enable)
        {
            if (!enable && d_exSpecMassFluxRB.isSelected())
            {
                d_velRB.setSelected(true);
            }
            d_exSpecMassFluxRB.setVisible(enable);
        }

        /**
         * Enables slip only when both tangential velocities are valid and exactly zero. If either
         * field is invalid the combo keeps its current state.
         */
        private void updateSlip()
        {
            if (d_velT.validateData(false, false) && d_velBT.validateData(false, false))
            {
                double valT = ((UnitDouble)d_velT.getValue()).getValueNoUnit();
                double valBT = ((UnitDouble)d_velBT.getValue()).getValueNoUnit();
                d_slipCB.setEnabled(valT == 0.0 && valBT == 0.0);
            }
        }

        /**
         * Components that are not text fields are skipped.
         */
        private void setColumns(int numCols, Component... components)
        {
            for (Component c : components)
            {
                if (c instanceof JTextField)
                    ((JTextField)c).setColumns(numCols);
            }
        }

        /**
         * Acts only for supply surfaces. Individual-species flux switches species injection to
         * flux-only mode; every other rate mode switches it to fraction-only. It uses equals here,
         * unlike the identity checks elsewhere.
         */
        public void updateBlower()
        {
            if (((String)d_profileListBox.getSelectedItem()).equals(SUPPLY))
            {
                if (d_exSpecMassFluxRB.isSelected())
                    d_specInjPanel.setInjectionOptions(true, false);
                else
                    d_specInjPanel.setInjectionOptions(false, true);
            }
        }

        /**
         * true limits the three rate fields with UnitDoubleVR.above(0.0, ...); false makes them
         * unbounded.
         */
        private void setVelAboveZeroOnly(boolean velAboveZero)
        {
            if (velAboveZero)
            {
                d_vel.setValueRange((ValueRange)UnitDoubleVR.above(0.0,
                        d_currentUS.getVelocityUnit(), true));
                d_volumeFlux.setValueRange((ValueRange)UnitDoubleVR.above(0.0,
                        d_currentUS.getVolumeFluxUnit(), true));
                d_massFluxTotal.setValueRange((ValueRange)UnitDoubleVR.above(0.0,
                        d_currentUS.getMLRPUA(), true));
            }
            else
            {
                d_vel.setValueRange((ValueRange)UnitDoubleVR.UNBOUNDED);
                d_volumeFlux.setValueRange((ValueRange)UnitDoubleVR.UNBOUNDED);
                d_massFluxTotal.setValueRange((ValueRange)UnitDoubleVR.UNBOUNDED);
            }
        }

        /**
         * First resets everything: auto slip, default values taken from new AirFlow objects,
         * velocity mode, top-hat profile, rate ranges and no duct. A null flow stops there.
         * Otherwise it restores the rate mode, species injection (skipped while EXHAUST is
         * selected), tangential velocities, ramp, slip, profile and duct, and then re-evaluates
         * the slip combo.
         */
        public void loadData(AirFlow af, boolean velAboveZero)
        {
            AirFlow defAirFlow = new AirFlow();
            d_slipCB.setSelectedItem(CALC_SLIP);
            d_vel.setValue(new AirFlow.NormalVel().val);
            d_velT.setValue(((AirFlow.NormalVel)defAirFlow.d_rate).tanVelU);
            d_velBT.setValue(((AirFlow.NormalVel)defAirFlow.d_rate).tanVelV);
            d_volumeFlux.setValue(new AirFlow.VolumeFlux().val);
            d_massFluxTotal.setValue(new AirFlow.TotalMassFlux().val);
            d_atmProfExp.setValue(new AirFlow.AtmosphericProf().d_exponent);
            d_atmProfOrig.setValue(new AirFlow.AtmosphericProf().d_origin);
            d_velRB.setSelected(true);
            // Runs with velocity mode selected, so a supply surface first gets fraction-only
            // species injection; the loaded rate mode does not call updateBlower again here.
            updateBlower();
            d_windCombo.setSelectedIndex(0);
            setVelAboveZeroOnly(velAboveZero);
            d_airDuctPanel.loadData(null);
            if (af == null)
                return;

            if (af.d_rate instanceof AirFlow.NormalVel)
            {
                d_velRB.setSelected(true);
                d_vel.setValue(((AirFlow.NormalVel)af.d_rate).val);
            }
            else if (af.d_rate instanceof AirFlow.VolumeFlux)
            {
                d_volumeFluxRB.setSelected(true);
                d_volumeFlux.setValue(((AirFlow.VolumeFlux)af.d_rate).val);
            }
            else if (af.d_rate instanceof AirFlow.TotalMassFlux)
            {
                d_massFluxTotalRB.setSelected(true);
                d_massFluxTotal.setValue(((AirFlow.TotalMassFlux)af.d_rate).val);
            }
            else
            {
                // Any other rate type is individual-species mass flux, which has no value field.
                d_exSpecMassFluxRB.setSelected(true);
            }
            if (d_profileListBox.getSelectedItem() != EXHAUST)
            {
                d_specInjPanel.loadData(af.d_rate.specInj);
            }
            d_velT.setValue(af.d_rate.tanVelU);
            d_velBT.setValue(af.d_rate.tanVelV);
            d_RampTimeEditor.loadFunction(af.d_rate.func);
            // The slip factor becomes a choice: -1 or less is no slip, 1 or more is free slip, and
            // anything in between keeps auto-calculate. Example: 0.0 stays auto.
            if (af.d_slipFactor <= -1.0)
                d_slipCB.setSelectedItem(NO_SLIP);
            else if (af.d_slipFactor >= 1.0)
                d_slipCB.setSelectedItem(FREE_SLIP);

            if (af.d_profile instanceof AirFlow.ParabolicProf)
            {
                d_windCombo.setSelectedIndex(1);
                d_windGroup.setVisible(false);
            }
            else if (af.d_profile instanceof AirFlow.AtmosphericProf)
            {
                d_windCombo.setSelectedIndex(2);
                d_windGroup.setVisible(true);
                AirFlow.AtmosphericProf atmProf = (AirFlow.AtmosphericProf)af.d_profile;
                d_atmProfExp.setValue(atmProf.d_exponent);
                d_atmProfOrig.setValue(atmProf.d_origin);
            }
            else
            {
                d_windCombo.setSelectedIndex(0);
                d_windGroup.setVisible(false);
            }
            d_airDuctPanel.loadData(af.d_duct);
            // Brings the slip combo's enabled state in line with the velocities just loaded.
            updateSlip();
        }

        /**
         * Builds a new AirFlow from the selected rate mode, the shared tangential velocities and
         * ramp, the slip factor, the wind profile and the duct panel. Species injection is
         * attached to the rate for every type except exhaust.
         */
        public AirFlow saveData()
        {
            SpecInjList specInj = null;
            if (d_profileListBox.getSelectedItem() != EXHAUST)
            {
                specInj = d_specInjPanel.saveData();
            }
            TimeFunction rateRampup = d_RampTimeEditor.saveFunction();
            UnitDouble tanVelU = (UnitDouble)d_velT.getValue();
            UnitDouble tanVelV = (UnitDouble)d_velBT.getValue();
            AirFlow.Rate rate;
            if (d_velRB.isSelected())
            {
                rate = new AirFlow.NormalVel((UnitDouble)d_vel.getValue(), tanVelU, tanVelV,
                        rateRampup, specInj);
            }
            else if (d_volumeFluxRB.isSelected())
            {
                rate = new AirFlow.VolumeFlux((UnitDouble)d_volumeFlux.getValue(), tanVelU, tanVelV,
                        rateRampup, specInj);
            }
            else if (d_massFluxTotalRB.isSelected())
            {
                rate = new AirFlow.TotalMassFlux((UnitDouble)d_massFluxTotal.getValue(), tanVelU, tanVelV,
                        rateRampup, specInj);
            }
            else
            {
                rate = new AirFlow.ExSpecMassFlux(tanVelU, tanVelV, rateRampup, specInj);
            }

            // The slip choice only applies when there is no tangential velocity
            double slipFactor;
            if (tanVelU.getValueNoUnit() == 0.0 && tanVelV.getValueNoUnit() == 0.0
                    && d_slipCB.getSelectedItem() != CALC_SLIP)
            {
                if (d_slipCB.getSelectedItem() == FREE_SLIP)
                    slipFactor = 1.0;
                else
                    slipFactor = -1.0;
            }
            else
            {
                slipFactor = 0.0;
            }

            // Index 1 is parabolic and index 2 atmospheric, following windOpts; index 0 and
            // anything else give top hat.
            int index = d_windCombo.getSelectedIndex();
            AirFlow.IProfile profile;
            if (index == 1)
            {
                profile = new AirFlow.ParabolicProf();
            }
            else if (index == 2)
            {
                profile = new AirFlow.AtmosphericProf(((Double)d_atmProfExp.getValue()).doubleValue(),
                        (UnitDouble)d_atmProfOrig.getValue());
            }
            else
            {
                profile = new AirFlow.TopHatProf();
            }
            AirDuct duct = d_airDuctPanel.save();
            return new AirFlow(rate, slipFactor, profile, duct);
        }
    }

    /**
     * Reaction tab for layered surfaces. It chooses between reactions governed by material and
     * manual ones. The manual choice enables a heat release section, an ignition choice and an
     * optional heat of vaporization. The burn-away checkbox is independent of both.
     */
    private class ReactionPanel extends guiPanel
    {
        private guiRadioButton d_matRB;
        private guiRadioButton d_manualRB;
        private guiRadioButton d_burnImRB;
        private guiRadioButton d_igniteAtRB;
        private guiConstUnitDoubleField d_igniteAt;
        private guiConstUnitDoubleField d_hov;
        private guiCheckBox d_hovCB;
        private HRPanel d_hrReactionPanel;
        private guiCheckBox d_burnAwayCB;

        public ReactionPanel()
        {
            setLayout(new GridBagLayout());
            d_matRB = new guiRadioButton(Intl.__("Governed by Material"));
            d_manualRB = new guiRadioButton(Intl.__("Governed Manually"));
            guiLabel ignitionLab = new guiLabel(Intl.__("Ignition"));
            d_burnImRB = new guiRadioButton(Intl.__("Burn Immediately"));
            d_igniteAtRB = new guiRadioButton(Intl.__("Ignite at") + ":");
            d_igniteAt = new guiConstUnitDoubleField(d_currentUS.getTempUnit());
            d_hovCB = new guiCheckBox(Intl.__("Heat of Vaporization") + ":");
            d_hov = new guiConstUnitDoubleField(d_currentUS.getHeatOfVaporization());
            d_hrReactionPanel = new HRPanel(Intl.__("Heat Release"));
            d_burnAwayCB = new guiCheckBox(Intl.__("Allow obstruction to burn away"));
            guiPanel extraPanel = new guiPanel();
            extraPanel.setLayout(new GridBagLayout());

            int row = 0;
            GridBagUtil.add(this, d_matRB, 0, row++, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_manualRB, 0, row++, 1, 1, 0, 12, 0, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_hrReactionPanel, 0, row++, 4, 1, 0, 30, 0, 12, GridBagConstraints.BOTH, 1, 0);

            // Ignition and heat of vaporization rows
            int row2 = 0;
            GridBagUtil.add(extraPanel, ignitionLab, 0, row2++, 1, 1, 6, 12, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(extraPanel, d_burnImRB, 0, row2++, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(extraPanel, d_igniteAtRB, 0, row2, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(extraPanel, d_igniteAt, 1, row2, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(extraPanel, new guiLabel(d_igniteAt.getUnit().toString()), 2, row2++, 1, 1,
                            0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(extraPanel, d_hovCB, 0, row2, 1, 1, 0, 12, 6, 52, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(extraPanel, d_hov, 1, row2, 1, 1, 0, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(extraPanel, new guiLabel(d_hov.getUnit().toString()), 2, row2++, 1, 1,
                            0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.addGlue(extraPanel);

            // The -6 top inset pulls the ignition block up under the heat release section.
            GridBagUtil.add(this, extraPanel, 0, row++, 4, 1, -6, 30, 6, 12, GridBagConstraints.BOTH, 1, 0);
            GridBagUtil.add(this, d_burnAwayCB, 0, row++, 4, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0);
            GridBagUtil.addGlue(this);

            ButtonGroup group = new ButtonGroup();
            group.add(d_matRB);
            group.add(d_manualRB);
            d_matRB.setSelected(true);
            ButtonGroup group2 = new ButtonGroup();
            group2.add(d_burnImRB);
            group2.add(d_igniteAtRB);
            d_burnImRB.setSelected(true);
            // Both the heat release panel and the ignition block are enabled only for manual
            // reactions.
            LinkStatus.link(d_manualRB, new Component[] {d_hrReactionPanel});
            LinkStatus.link(d_manualRB, new Component[] {extraPanel});
            LinkStatus.link(d_igniteAtRB, new Component[] {d_igniteAt});
            LinkStatus.link(d_hovCB, new Component[] {d_hov});
        }

        /**
         * Resets to material mode with immediate ignition and default ignition temperature and
         * heat of vaporization, but burn-away always takes the argument. A null reaction stops
         * there. Any reaction that is not MaterialReac must be a ManualReac because of the cast.
         */
        public void loadData(Fuel.IReaction reac, boolean burnAway)
        {
            d_hrReactionPanel.loadData(null);
            d_matRB.setSelected(true);
            d_burnImRB.setSelected(true);
            d_igniteAt.setValue(new Fuel.ManualReac.TemperatureIgnite().d_temperature);
            d_hov.setValue(new Fuel.ManualReac().d_heatOfVap);
            d_hovCB.setSelected(false);
            d_burnAwayCB.setSelected(burnAway);
            if (reac == null)
                return;

            if (reac instanceof Fuel.MaterialReac)
            {
                d_matRB.setSelected(true);
                // Material mode shows the default manual heat release, so switching to manual
                // starts from the defaults.
                d_hrReactionPanel.loadData(new Fuel.ManualReac().d_heatRelease);
                d_burnImRB.setSelected(true);
            }
            else
            {
                Fuel.ManualReac mr = (Fuel.ManualReac)reac;
                d_manualRB.setSelected(true);
                d_hrReactionPanel.loadData(mr.d_heatRelease);
                if (mr.d_ignition instanceof Fuel.ManualReac.ImmediateIgnite)
                {
                    d_burnImRB.setSelected(true);
                }
                else
                {
                    d_igniteAtRB.setSelected(true);
                    d_igniteAt.setValue(((Fuel.ManualReac.TemperatureIgnite)mr.d_ignition).d_temperature);
                }
                // A null heat of vaporization means the checkbox stays clear.
                if (mr.d_heatOfVap != null)
                {
                    d_hovCB.setSelected(true);
                    d_hov.setValue(mr.d_heatOfVap);
                }
                else
                {
                    d_hovCB.setSelected(false);
                }
            }
        }

        /**
         * Material mode saves a MaterialReac with no parameters, dropping the manual fields.
         * Manual mode saves heat release, an optional heat of vaporization (null when unchecked)
         * and the ignition choice.
         */
        public Fuel.IReaction saveData()
        {
            if (d_matRB.isSelected())
                return new Fuel.MaterialReac();

            UnitDouble hov = d_hovCB.isSelected() ? (UnitDouble)d_hov.getValue() : null;
            if (d_burnImRB.isSelected())
            {
                return new Fuel.ManualReac(d_hrReactionPanel.saveData(), hov,
                        new Fuel.ManualReac.ImmediateIgnite());
            }
            return new Fuel.ManualReac(d_hrReactionPanel.saveData(), hov,
                    new Fuel.ManualReac.TemperatureIgnite((UnitDouble)d_igniteAt.getValue()));
        }

        public boolean burnAway()
        {
            return d_burnAwayCB.isSelected();
        }
    }

    /**
     * Air duct tab. The checkbox enables the duct path and the pressure limit, and save returns
     * null when it is clear. Being static, it reads the application's unit system directly instead
     * of the outer d_currentUS.
     */
    private static class AirDuctPanel extends guiPanel
    {
        private final guiCheckBox d_enableCB = new guiCheckBox(Intl.__("Enable Air Duct"));
        /**
         * The path is not disableable, so it is always saved while the duct is enabled.
         */
        private final ZonePathPanel d_ductPath = new ZonePathPanel(Intl.__("Duct Path:"), false);
        private final guiUnitDoubleField d_maxPressure =
                new guiUnitDoubleField(EltaBex.getApp().getUnitSystem().getUnit(UnitSystem.PRESSURE));

        public AirDuctPanel()
        {
            super(new GridBagLayout());
            guiLabel pressureLbl =
                    new guiLabel(Intl.__("Maximum Over-pressure:"));

            LinkStatus.link(d_enableCB, new Component[] {d_ductPath,
                                                        d_maxPressure,
                                                        pressureLbl});
            GridBagUtil.add(this, d_enableCB, 0, 0, 2, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_ductPath, 0, 1, 2, 1, 0, 24, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, pressureLbl, 0, 2, 1, 1, 0, 24, 12, 0, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_maxPressure, 1, 2, 1, 1, 0, 6, 12, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }

        public void loadData(AirDuct airDuct)
        {
            d_enableCB.setSelected(airDuct != null);
            if (airDuct == null)
            {
                d_ductPath.loadData(null);
                // With no duct the pressure limit is shown as 1e12 Pa.
                d_maxPressure.setValue(new UnitDouble(1e12, SI.PASCAL));
            } else
            {
                d_ductPath.loadData(airDuct.d_ductPath);
                d_maxPressure.setValue(airDuct.d_maxPressure);
            }
        }

        /**
         * A new AirDuct is built from the current path and pressure only when the checkbox is set.
         */
        public AirDuct save()
        {
            return d_enableCB.isSelected() ?
                    new AirDuct(d_ductPath.saveData(),
                                d_maxPressure.getValue()) :
                    null;
        }
    }

    /**
     * Leak tab: a zone path that is not disableable and a porous flag. Validation adds the
     * leakage-area check.
     */
    private static class LeakPanel extends guiPanel
    {
        private final ZonePathPanel d_leakPath;
        private final guiCheckBox d_porous =
                new guiCheckBox(Intl.__("Porous (Thin obstructions only)"));

        public LeakPanel()
        {
            super(new GridBagLayout());
            d_leakPath = new ZonePathPanel(Intl.__("Leak Path:"), false);
            GridBagUtil.add(this, d_leakPath, 0, 0, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_porous, 0, 1, 1, 1, 0, 12, 12, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.addGlue(this);
        }
        
        /**
         * null clears the porous flag and both zone selections.
         */
        public void loadData(LeakSurfDesc desc)
        {
            if (desc == null)
            {
                d_porous.setSelected(false);
                d_leakPath.loadData(null);
            } else
            {
                d_porous.setSelected(desc.d_porous);
                d_leakPath.loadData(desc.d_leak);
            }
        }
        
        /**
         * Always builds a description, even when no zones are chosen; validation does not require
         * zones here.
         */
        public LeakSurfDesc save()
        {
            return new LeakSurfDesc(d_leakPath.saveData(), d_porous.isSelected());
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!super.validateData(showWarn, allowModify))
                return false;

            if (!d_leakPath.validateLeakage(showWarn, allowModify))
                return false;

            return true;
        }
    }

    /**
     * Pair of zone combos joined by a connector label. When disableable, the label is a checkbox
     * that enables the combos, and saveData returns null while it is clear.
     */
    private static class ZonePathPanel extends guiPanel
    {
        private final ZoneComboBox d_zone1;
        private final ZoneComboBox d_zone2;
        private final Component d_label;

        public ZonePathPanel(String label, boolean disableable)
        {
            super(new GridBagLayout());
            ZoneMgr zones = EltaBex.getApp().getMediator().getZoneMgr();
            d_zone1 = new ZoneComboBox(zones);
            d_zone2 = new ZoneComboBox(zones);

            d_label = disableable ? (Component)(new guiCheckBox(label)) :
                    (Component)(new guiLabel(label));
            guiLabel connectorLbl = new guiLabel("<->");

            if (disableable)
            {
                LinkStatus.link((guiCheckBox)d_label, new Component[] {
                        d_zone1, d_zone2, connectorLbl});
            }

            GridBagUtil.add(this, d_label, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_zone1, 1, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, connectorLbl, 2, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_zone2, 3, 0, 1, 1, 0, 6, 0, 0, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
        }

        /**
         * The checkbox follows whether a path exists. The zones array must hold at least two
         * entries, the first for the left combo and the second for the right.
         */
        public void loadData(ZonePath path)
        {
            if (d_label instanceof guiCheckBox)
            {
                ((guiCheckBox)d_label).setSelected(path != null);
            }

            if (path == null)
            {
                // Index -1 clears the selection, which saveData later returns as null zones.
                d_zone1.setSelectedIndex(-1);
                d_zone2.setSelectedIndex(-1);
            } else
            {
                Zone[] zones = path.getZones();
                d_zone1.setSelectedItem(zones[0]);
                d_zone2.setSelectedItem(zones[1]);
            }
        }

        /**
         * A disabled path gives null; otherwise a new ZonePath is built even when one or both
         * zones are unselected.
         */
        public ZonePath saveData()
        {
            if (d_label instanceof guiCheckBox &&
                    !((guiCheckBox)d_label).isSelected())
            {
                return null;
            }

            return new ZonePath((Zone)d_zone1.getSelectedItem(),
                                (Zone)d_zone2.getSelectedItem());
        }

        /**
         * Skipped when the panel is disabled or its checkbox is clear. Otherwise the two zones
         * must not be the same instance; the dialog appears only with showWarn, but the check
         * fails either way. Unselected zones pass.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!super.validateData(showWarn, allowModify))
            {
                return false;
            }

            if (!isEnabled() || (d_label instanceof guiCheckBox &&
                    !((guiCheckBox)d_label).isSelected()))
            {
                return true;
            }

            Zone zone1 = (Zone)d_zone1.getSelectedItem();
            Zone zone2 = (Zone)d_zone2.getSelectedItem();

            if (zone1 != null && zone2 != null && zone1 == zone2)
            {
                if (showWarn)
                {
                    JOptionPane.showMessageDialog(
                            EltaBex.getApp().getActiveFrame(),
                            Intl.__("The selected zones must be different."),
                            Intl.__("Invalid Zones"), JOptionPane.ERROR_MESSAGE);
                }

                return false;
            }

            return true;
        }

        /**
         * Warns when no leakage area is defined between the two zones. The lookup happens only
         * when both zones are set and warnings are shown, and the answer YES accepts. Without
         * warnings this always passes.
         */
        public boolean validateLeakage(boolean showWarn, boolean allowModify)
        {
            ZonePath path = saveData();
            if (path == null)
                return true;

            Zone[] zones = path.getZones();
            Zone zone1 = zones[0];
            Zone zone2 = zones[1];

            if (zone1 != null && zone2 != null && showWarn)
            {
                Leak leak = EltaBex.getApp().getMediator().getZoneLeakMgr()
                        .getLeak(zone1, zone2);
                
                if (leak == null)
                {
                    int sel = JOptionPane.showConfirmDialog(
                            EltaBex.getApp().getActiveFrame(),
                            String.format(Intl.__("No leakage area has been specified between zones %1$s and %2$s.\nWould you still like to save this leakage path?"),
                                            zone1.getName(), zone2.getName()),
                            Intl.__("Warning"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);

                    return sel == JOptionPane.YES_OPTION;
                }
            }

            return true;
        }
    }

    /**
     * Surface properties tab for layered surfaces. It holds geometry, porous flag, an optional
     * leak path, optional surface density, initial internal temperature, backing and a temperature
     * ramp. saveSurface reads each value through the getters below instead of one save method.
     */
    private class LayersPropPanel extends guiPanel
    {
        private final guiComboBox<LayeredSurfDesc.Geometry> d_geomCB;
        private final guiCheckBox d_surfDensCB;
        private final guiUnitDoubleField d_surfDensFld;
        private final guiCheckBox d_porousCB;
        private final ZonePathPanel d_leakPath;
        private final guiUnitDoubleField d_initInternTemp;
        private final TimeFunctionEditor d_tempRampEditor;
        private final BackingComboBox d_backingCombo;

        public LayersPropPanel()
        {
            setLayout(new GridBagLayout());
            
            guiLabel geomLbl = new guiLabel(Intl.__("Geometry")+":");
            // Items are the three Geometry constants; geometry() casts the selection back.
            d_geomCB = new guiComboBox
                    (new Object[] {LayeredSurfDesc.Geometry.FLAT,
                                   LayeredSurfDesc.Geometry.CYLINDRICAL,
                                   LayeredSurfDesc.Geometry.SPHERICAL});
            // Surface Density Part
            d_surfDensCB = new guiCheckBox(Intl.__("Surface Density")+":");
            // Surface density must be above zero and only counts when its checkbox is set.
            d_surfDensFld = new guiUnitDoubleField(d_currentUS.getSurfaceDensityUnit(),
                    DoubleVR.above(0.0, true));
            LinkStatus.link(d_surfDensCB, new Component[] {d_surfDensFld});
            
            d_porousCB = new guiCheckBox(Intl.__("Porous (Thin obstructions only)"));
            // The leak path here is disableable, so its checkbox decides whether leakPath()
            // returns a path or null.
            d_leakPath = new ZonePathPanel(Intl.__("Enable Leakage"), true);
            // Temperature Portion of dialog
            guiLabel initInternTempLab = new guiLabel(
                Intl.__("Initial Internal Temperature") + ":");
            d_initInternTemp = new guiUnitDoubleField(
                d_currentUS.getTempUnit());
            // Internal temperature gets the same alias values as the other temperature fields.
            d_initInternTemp.aliasValue(null, new String[]{"TMPA", ""});
            d_tempRampEditor = newTimeFuncEditor(Intl.__("Temperature Ramp"));

            TitleSeparator tempSep = new TitleSeparator(Intl.__("Temperature"));
            
            // Row #0
            int row = 0;
            GridBagUtil.add(this, geomLbl, 0, row, 2, 1, 12, 12,
                            6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_geomCB, 2, row++, 1, 1, 12, 0,
                            6, 6, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);

            // Porous and leakage rows
            GridBagUtil.add(this, d_porousCB, 0, row++, 3, 1, 0, 12,
                            6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_leakPath, 0, row++, 5, 1, 0, 12,
                            6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            
            // Surface density row
            GridBagUtil.add(this, d_surfDensCB, 0, row,
                            2,1,0,12,6,6,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
            GridBagUtil.add(this, d_surfDensFld, 2, row++,
                            1,1, 0,0,6,6,GridBagConstraints.HORIZONTAL,0,0,GridBagConstraints.WEST);
            
            // Internal temperature row
            GridBagUtil.add(this, tempSep, 0, row++, 10, 1, 0, 12,
                            6, 6, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, initInternTempLab, 0, row, 2, 1, 0, 24,
                            6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_initInternTemp, 2, row++,
                            1, 1, 0, 0, 6, 6, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            // Backing row
            guiLabel backingLab = new guiLabel(Intl.__("Backing") + ":");
            // The backing combo owns its gap temperature label and field; they are placed in
            // columns 3 and 4 of the same row.
            d_backingCombo = new BackingComboBox(d_currentUS);
            GridBagUtil.add(this, backingLab, 0, row, 2, 1, 0, 24,
                            6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_backingCombo, 2, row,
                            1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_backingCombo.d_airTempLab, 3, row,
                            1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0, 0,
                            GridBagConstraints.WEST);
            GridBagUtil.add(this, d_backingCombo.d_airTempFld, 4, row++,
                            1, 1, 0, 0, 6, 6, GridBagConstraints.HORIZONTAL, 0, 0,
                            GridBagConstraints.WEST);
            // Temperature ramp
            d_tempRampEditor.addToPanel(this, 0, row++, 0, 24, 6, 6);
            GridBagUtil.addGlue(this);
        }

        /**
         * Loads the defaults from a new SurfComposition and Backing, no leak path, unchecked
         * density at 0 and flat geometry, then the description's values when it is not null. The
         * temperature ramp is loaded only from a description, so a null argument leaves the
         * previous ramp.
         */
        public void loadData(LayeredSurfDesc sd)
        {
            SurfComposition defComp = new SurfComposition();
            d_porousCB.setSelected(defComp.d_porous);
            d_initInternTemp.setValue(defComp.d_initInnerTemp);
            d_backingCombo.setBacking(Backing.newDefault());
            d_leakPath.loadData(null);
            d_surfDensCB.setSelected(false);
            d_surfDensFld.setValue(new UnitDouble(0.0, d_currentUS.getSurfaceDensityUnit()));
            d_geomCB.setSelectedItem(LayeredSurfDesc.Geometry.FLAT);
            
            // Keep the defaults when there is no surface description
            if (sd == null)
            {
                return;
            }

            d_geomCB.setSelectedItem(sd.d_geom);
            d_porousCB.setSelected(sd.d_surfComp.d_porous);
            d_initInternTemp.setValue(sd.d_surfComp.d_initInnerTemp);
            d_backingCombo.setBacking(sd.d_surfComp.d_backing);
            d_leakPath.loadData(sd.d_leakPath);
            d_surfDensCB.setSelected(sd.d_surfDensity!=null);
            if (sd.d_surfDensity != null)
                d_surfDensFld.setValue(sd.d_surfDensity);
            List<SurfComposition.SurfLayer> layerList = sd.d_surfComp.d_layers;
            d_tempRampEditor.loadFunction(sd.d_surfComp.d_tempRamp);
        }

        public LayeredSurfDesc.Geometry geometry()
        {
            return (LayeredSurfDesc.Geometry)d_geomCB.getSelectedItem();
        }

        public ZonePath leakPath()
        {
            return d_leakPath.saveData();
        }

        public UnitDouble surfDensity()
        {
            // The value is returned only when the checkbox is set; otherwise null means no surface
            // density.
            return d_surfDensCB.isSelected()
                ?d_surfDensFld.getValue()
                :null;
        }
        
        public UnitDouble internalTemp()
        {
            return d_initInternTemp.getValue();
        }

        public TimeFunction tempRamp()
        {
            return d_tempRampEditor.saveFunction();
        }

        public Backing backing()
            { return d_backingCombo.getBacking(); }

        public boolean porous()
        {
            return d_porousCB.isSelected();
        }

        /**
         * Adds the leakage-area confirmation for an enabled leak path.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!super.validateData(showWarn, allowModify))
                return false;

            if (!d_leakPath.validateLeakage(showWarn, allowModify))
                return false;

            return true;
        }
    }

    /**
     * Returns a new empty panel on each call, so loadSurface can never reselect a previous empty
     * tab; its setSelectedComponent then throws and the exception is ignored.
     */
    private guiPanel getEmptyPanel()
    {
        guiPanel panel = new guiPanel();
        return panel;
        
    }
    /**
     * Layer table for layered surfaces, limited to 20 rows. Column 0 is the thickness in the
     * length unit, column 1 the material composition and column 2 a per-row edit button. The
     * message label shows errors from the composition editor, and the layer divide is optional.
     */
    private class LayersPanel extends guiPanel
    {
        private final guiTable d_table;
        private final guiCheckBox d_layerDivideCB;
        private final guiDoubleField d_layerDivideFld;
        private final JButton[] d_compEditButtons;
        /**
         * This limit is used three times: the table's row limit, the number of edit buttons and
         * the most materials allowed in one layer.
         */
        private final int d_rowLimit = 20;
        /// Used to display parse and material messages
        private final guiLabel d_messageLabel;

        public LayersPanel()
        {
            setLayout(new GridBagLayout());
            
            // Layer Divide part
            d_layerDivideCB = new guiCheckBox(Intl.__("Layer Divide")+":");
            d_layerDivideFld = new guiDoubleField(DoubleVR.above(0.0, true));
            LinkStatus.link(d_layerDivideCB, new Component[] {d_layerDivideFld});

            d_messageLabel = new guiLabel("");
            d_messageLabel.setForeground(Color.red);
            
            // The material count is checked once when the panel is built. With no materials the
            // table is disabled and gets no clipboard or delete keys, and this does not change
            // later.
            if (d_matMgr.size() > 0)
                d_table = new guiTable(new SurfLayersTable(), guiTable.CLIPBOARD_KEYS | guiTable.DELETE_KEY);
            else
            {
                d_table = new guiTable(new SurfLayersTable(), 0);
                d_table.setEnabled(false);
            }

            // One button per possible row; each has its own CompositionEditAction bound to its row
            // index.
            d_compEditButtons = new JButton[d_rowLimit];

            for (int i = 0; i < d_rowLimit; i++)
            {
                d_compEditButtons[i] = new JButton(Intl.__("Edit") + "...");
                d_compEditButtons[i].addActionListener(
                        new CompositionEditAction(d_matMgr, d_table, i));
            }

            d_table.setRowLimit(d_rowLimit);

            // Set edit and renderer for SurfLayersTable

            d_table.getColumnModel().getColumn(0).setCellEditor(
                new UnitDoubleEditor());
            d_table.getColumnModel().getColumn(0).setCellRenderer(
                new UnitDoubleRenderer());
            d_table.getColumnModel().getColumn(1).setCellEditor(
                    new SurfCompCollectionEditor(d_surfMgr, d_matMgr));
            d_table.getColumnModel().getColumn(1).setCellRenderer(
                    new SurfCompCollectionRenderer());
            d_table.getColumnModel().getColumn(2).setCellEditor(
                new EditCompEditor());
            d_table.getColumnModel().getColumn(2).setCellRenderer(
                new EditCompRenderer());
            d_table.getColumnModel().getColumn(0).setPreferredWidth(40);
            d_table.getColumnModel().getColumn(1).setPreferredWidth(150);
            d_table.getColumnModel().getColumn(2).setPreferredWidth(40);
            
            // The viewport width comes from the auto-sized columns, with a nominal height of 10
            // that the layout stretches.
            int width = d_table.autoSizeColumns(10);
            d_table.setPreferredScrollableViewportSize(
                    new Dimension(width,10));

            // Adds editor buttons for adding, inserting, clipboard use and deleting rows.
            guiTableEditor editor = new guiTableEditor(d_table, guiTableEditor.ADD | guiTableEditor.INSERT | guiTableEditor.CLIPBOARD | guiTableEditor.DELETE);
            
            int row = 0;

            GridBagUtil.add(this, d_layerDivideCB, 0, row,
                            1, 1, 12, 12, 6, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_layerDivideFld, 1, row++,
                            1, 1, 12, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            
            // Row #1
            GridBagUtil.add(this, new TitleSeparator(LAYERS),
                    0, row++, 2, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1, 0,
                    GridBagConstraints.WEST);

            // Row #2
            GridBagUtil.add(this, editor, 0, row++, 2, 1, 0, 30, 6, 12, GridBagConstraints.BOTH, 1, 1,
                            GridBagConstraints.WEST);
                            
            GridBagUtil.add(this, d_messageLabel, 0, row++, 1, 1,
                            0, 12, 12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        }

        /**
         * Clears all rows and the divide checkbox; a null composition stops there. Each layer
         * becomes a row holding its thickness, components and that row's button, so the
         * composition may have at most d_rowLimit layers. The message label then reports when
         * there are no materials.
         */
        public void loadData(SurfComposition sc)
        {
            d_table.selectAll();
            d_table.removeSelectedRows();
            d_table.clearSelection();

            d_layerDivideCB.setSelected(false);
            if (sc == null)
            {
                return;
            }

            d_layerDivideCB.setSelected(sc.d_layerDivide!=null);
            if (sc.d_layerDivide != null)
            {
                d_layerDivideFld.setValue(sc.d_layerDivide);
            }
            List<SurfComposition.SurfLayer> layerList = sc.d_layers;
            ResizableTableModel mod = (ResizableTableModel)d_table.getModel();
            for (int i = 0; i < layerList.size(); i++)
            {
                Object[] row = new Object[3];
                row[0] = layerList.get(i).d_thickness;
                row[1] = layerList.get(i).getComponents();
                row[2] = d_compEditButtons[i];
                mod.insertRow(i, row);
            }
            // Checks the current material manager, so the message can change after construction
            // even though the table's enabled state does not.
            if (EltaBex.getApp().getMediator().getMaterialMgr().size() == 0)
                d_messageLabel.setText(Intl.__("No materials currently exist in the model."));
            else
                d_messageLabel.setText("");
        }

        /**
         * Skips rows missing a thickness or a composition. The layer divide is kept only when
         * checked and not larger than the number of kept layers; otherwise it is null. Example:
         * with 3 kept layers a divide of 2.5 is saved, and 4 becomes null.
         */
        public Pair<List<SurfComposition.SurfLayer>, Double> saveData()
        {
            ArrayList<SurfComposition.SurfLayer> layerList =
                    new ArrayList<SurfComposition.SurfLayer>(d_table.getRowCount());
            
            for (int i = 0; i < d_table.getRowCount(); i++)
            {
                if (d_table.getValueAt(i, 0) != null &&
                    d_table.getValueAt(i, 1) != null)
                    layerList.add(new SurfComposition.SurfLayer(
                            (UnitDouble)d_table.getValueAt(i, 0),
                            (Collection<SurfComposition.SurfLayer.SurfComponent>)d_table.
                            getValueAt(i, 1)));
            }
            Double layerDivide = d_layerDivideCB.isSelected() &&
                    (Double)d_layerDivideFld.getValue() <= layerList.size() ?
                    (Double)d_layerDivideFld.getValue() : null;

            return new Pair<List<SurfComposition.SurfLayer>,Double>(
                    layerList, layerDivide);
        }

        /**
         * Commits open edits when allowed. It then counts rows that have a thickness, fails on any
         * such row without a composition, and fails when the checked layer divide exceeds that
         * count. Example: 2 layers with a divide of 3 reports that the divide must be at most 2.
         * Rows with no thickness are not counted.
         */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!super.validateData(showWarn, allowModify))
                return false;

            if (allowModify && !d_table.commitEditing())
            {
                d_tabs.setSelectedComponent(d_layersPanel);
                return false;
            }

            int numLayers = 0;
            for (int i = 0; i < d_table.getRowCount(); i++)
            {
                if (d_table.getValueAt(i ,0) != null)
                {
                    numLayers++;
                    if (d_table.getValueAt(i, 1) == null ||
                        (d_table.getValueAt(i, 0) == null &&
                         d_table.getValueAt(i, 1) != null))
                    {
                        if(allowModify)
                            d_tabs.setSelectedComponent(d_layersPanel);
                        error(showWarn, Intl.__("Blank fields are not allowed"));
                        return false;
                    }
                }
            }

            if (d_layerDivideCB.isSelected() &&
                (Double)d_layerDivideFld.getValue() > numLayers)
            {
                if (showWarn)
                {
                    String msg = String.format(Intl.__("Layer Divide must be less than or equal to %d (the number of layers)."),numLayers);
                    error(true,msg);
                }
                return false;
            }

            return true;
        }
        
        /**
         * Shows the error dialog only when asked; callers still return false either way.
         */
        private void error(boolean show, String msg)
        {
            if (show)
                JOptionPane.showMessageDialog(this, msg, Intl.__("Layer Error"),
                                              JOptionPane.ERROR_MESSAGE);
        }

        /**
         * Puts each row's own button into column 2, so rows added through the table editor also
         * get one. The row limit keeps m inside d_compEditButtons.
         */
        private void setEditColumn()
        {
            for (int m = 0; m < d_table.getRowCount(); m++)
            {
                d_table.setValueAt(d_compEditButtons[m], m, 2);
            }
        }

        private class SurfLayersTable extends guiDefaultTableModel
        {
            @Override
            public String getColumnName(int col)
            {
                switch (col)
                {
                    case 0:
                        return String.format(Intl.__("Thickness (%s)"),
                            d_currentUS.getLengthUnit().toString());
                    case 1:
                        return Intl.__("Material Composition");
                    case 2:
                        return Intl.__("Edit");
                    default:
                        return null;
                }
            }

            @Override
            public Class getColumnClass(int c)
            {
                switch (c)
                {
                    case 0:
                        return UnitDouble.class;
                    case 1:
                        return Collection.class;
                    case 2:
                        return JButton.class;
                }

                assert(false);
                return null;
            }

            @Override
            public int getColumnCount()
            {
                return 3;
            }

            @Override
            public boolean isCellEditable(int row, int column)
            {
                // Refreshes the button column before Swing decides whether a cell can be edited,
                // so a newly added row has its button before the first click.
                setEditColumn();
                return super.isCellEditable(row, column);
            }
        }

        /**
         * Wraps a name in double quotes when it contains a space, semicolon or comma, so
         * parseSCCollection, which uses " as its quote character, reads it back as one token.
         * Example: My Mat becomes "My Mat".
         */
        private String sanitizeNameIfNeeded(String name)
        {
            String nastyChars = " ;,";
                
            boolean hit = false;
            for (char c : nastyChars.toCharArray())
            {
                if (name.indexOf(c) != -1)
                {
                    hit = true;
                    break;
                }
            }
            return hit ? '"' + name + '"' : name;
        }
        
        /**
         * Writes each component as its formatted fraction, a space and its possibly quoted name,
         * separated by "; ". Example: 0.7 of A and 0.3 of B gives 0.7 A; 0.3 B. Null or empty
         * gives an empty string.
         */
        private String renderSCCollection(JTable table, int row, int col,
                            Collection<SurfComposition.SurfLayer.SurfComponent> list)
        {
            StringBuffer buffer = new StringBuffer();
            if (list != null && list.size() > 0)
            {
                int m =0;
                for (SurfComposition.SurfLayer.SurfComponent sc : list)
                {
                    if (m>0)
                        buffer.append("; ");
                    buffer.append(Global.format(sc.d_massFraction) + " " +
                        sanitizeNameIfNeeded(sc.d_material.getName()));
                    // m only marks that one entry has been written, so later entries get a
                    // separator.
                    m=2;
                }
            }
            return buffer.toString();
        }
        
        // Parses "fraction material" pairs into surface components
        private Collection<SurfComposition.SurfLayer.SurfComponent> parseSCCollection(String text,
                MaterialManager matMgr)
        {
            Collection<SurfComposition.SurfLayer.SurfComponent> result =
                    new ArrayList<SurfComposition.SurfLayer.SurfComponent>();
            
            // Clears any earlier message; every failure path below sets a new one and returns
            // null.
            d_messageLabel.setText("");
            // Splits on spaces and semicolons, with " as the quote character.
            List<String> toks = CSVLineParser.parse(text, " ;", "\"");
                
            // A single material name means the whole layer is that material
            if (toks.size() == 1)
            {
                String matName = toks.get(0);
                Material mat = matMgr.get(matName);
                if (mat != null)
                {
                    result.add(new SurfComposition.SurfLayer.SurfComponent(1.0,mat));
                    return result;
                }
            }
    
            // Reads the tokens as value then material. On a match i gets an extra increment, so
            // the loop moves two tokens at a time. Example: 0.5 A 0.5 B reads (0.5, A), then (0.5,
            // B).
            for (int i = 0; i < toks.size() - 1; i++)
            {
                String sVal = toks.get(i);
                String sMATL = toks.get(i + 1);
                    
                try{
                    double value = Global.parseDouble(sVal);
                    // Fractions outside (0, 1] reuse the parse failure path, so they get the
                    // invalid mass fraction message.
                    if (value <= 0.0 ||  value > 1.0)
                        throw new ParseException("",0);
                        
                    Material mat = matMgr.get(sMATL);
                    if (mat != null)
                    {
                        result.add(new SurfComposition.SurfLayer.SurfComponent(value, mat));
                        i++;
                    }
                    else
                    {
                        d_messageLabel.setText(
                            String.format(Intl.__("%1$s is not a valid material"),sMATL));
                        return null;
                    }
                } catch (ParseException e)
                {
                    d_messageLabel.setText(String.format(
                        Intl.__("%1$s is not a valid mass fraction"), sVal));
                    return null;
                }
            }
            // A trailing value without a material
            if (toks.size() % 2 == 1)
            {
                String lastVal = toks.get(toks.size()-1);
                d_messageLabel.setText(String.format(
                    Intl.__("A material is needed after the value %1$s"), lastVal));
                return null;
            }
                
            return result;        
        }
        
        /**
         * Shows a composition collection as text through renderSCCollection; empty or null shows
         * nothing.
         */
        private class SurfCompCollectionRenderer extends DefaultTableCellRenderer
        {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                            Object value,
                                                            boolean isSelected,
                                                            boolean hasFocus,
                                                            int row, int column)
            {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected,
                                                        hasFocus, row, column);
                @SuppressWarnings("unchecked")
                Collection<SurfComposition.SurfLayer.SurfComponent> list =
                        (Collection<SurfComposition.SurfLayer.SurfComponent>)value;
                setText(renderSCCollection(table,row,column,list));
                return comp;
            }
        }

        /**
         * Text editor for a composition. Parse errors keep the field focused and editing open. A
         * non-empty result must sum to 1 within 1e-6. Repeated materials are merged by adding
         * their fractions, in the order first seen: 0.3 A 0.2 B 0.5 A becomes 0.8 A and 0.2 B.
         * More than 20 materials restores the previous list and keeps editing. An empty result
         * stores null.
         */
        private class SurfCompCollectionEditor extends AbstractCellEditor
            implements TableCellEditor
        {
            private JTextField d_field = new JTextField();
            private Collection<SurfComposition.SurfLayer.SurfComponent> d_list;
            private SurfaceManager d_surfMgr;
            private MaterialManager d_matMgr;

            public SurfCompCollectionEditor(SurfaceManager surfMgr,
                                    MaterialManager matMgr)
            {
                d_surfMgr = surfMgr;
                d_matMgr = matMgr;
            }


            @Override
            public Component getTableCellEditorComponent(JTable table,
                                                         Object value,
                                                         boolean isSelected,
                                                         int row, int column)
            {
                d_list = (Collection<SurfComposition.SurfLayer.SurfComponent>)value;
                d_field.setText(renderSCCollection(table, row, column, d_list));
                return d_field;
            }
            
          
            @Override
            public boolean stopCellEditing()
            {
                Collection<SurfComposition.SurfLayer.SurfComponent> result = parseSCCollection(
                        d_field.getText(), d_matMgr);
                // Kept so the cell value can be restored when the material limit is exceeded.
                Collection<SurfComposition.SurfLayer.SurfComponent> hold = d_list;
                if (result == null)
                {
                    d_field.grabFocus();
                    return false;
                }
                else if (result.size() >= 1 )
                {
                    double sum =0;
                    for (SurfComposition.SurfLayer.SurfComponent sc : result)
                    {
                        sum+=sc.d_massFraction;
                    }
                    
                    // Example: 0.33 + 0.33 + 0.33 = 0.99 is rejected, and the message asks for a
                    // total of 1.
                    if (sum<0.999999 || sum>1.000001)
                    {
                        d_messageLabel.setText(Intl.__("Mass fraction values must add up to 1"));
                        return false;
                    }

                    d_list = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(result.size());
                    ArrayList<Material> mats = new ArrayList<Material>(result.size());
                    for (SurfComposition.SurfLayer.SurfComponent sc : result)
                    {
                        // Duplicates are detected with equals on Material.
                        if (!mats.contains(sc.d_material))
                            mats.add(sc.d_material);
                    }
                    
                    // The same material was entered more than once:
                    // merge the duplicates and add up their mass fractions
                    if (mats.size() != result.size())
                    {
                        for (Material mat : mats)
                        {
                            double massFraction = 0.0;
                            for (SurfComposition.SurfLayer.SurfComponent sc : result)
                                if (mat.equals(sc.d_material))
                                    massFraction+=sc.d_massFraction;
                            d_list.add(new SurfComposition.SurfLayer.SurfComponent(
                                massFraction, mat));
                        }
                    }
                    else
                    {
                        d_list = result;
                    }
                    // Limit the number of materials in one layer
                    if (d_list.size() > d_rowLimit)
                    {
                        d_messageLabel.setText(Intl.__("No more than 20 materials are allowed"));
                        d_list = hold;
                        return false;
                    }
                }
                else {
                    // A composition with no components is stored as null, which saveData and
                    // validateData treat as missing.
                    d_list = null;
                }
                super.stopCellEditing();
                return true;
            }

            
            @Override
            public Object getCellEditorValue()
            {
                return d_list;
            }
        }

        /**
         * A non-null cell is drawn as that row's own button; an empty cell uses the default
         * renderer.
         */
        private class EditCompRenderer extends DefaultTableCellRenderer
        {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                            Object value,
                                                            boolean isSelected,
                                                            boolean hasFocus,
                                                            int row, int column)
            {
                if (value != null)
                    return d_compEditButtons[row];
                return super.getTableCellRendererComponent(table, value, isSelected,
                                                        hasFocus, row, column);
            }
        }

        /**
         * Editing column 2 returns the row's button so it can be clicked; the cell value stays
         * that same button.
         */
        private class EditCompEditor extends AbstractCellEditor
            implements TableCellEditor
        {
            private int d_row;

            @Override
            public Component getTableCellEditorComponent(JTable table,
                                                         Object value,
                                                         boolean isSelected,
                                                         int row, int column)
            {
                d_row = row;
                return d_compEditButtons[row];
            }

            @Override
            public Object getCellEditorValue()
            {
                return d_compEditButtons[d_row];
            }
        }
                
        /**
         * Renders a thickness in the length unit with Global.format; null gives an empty string.
         */
        private String renderUD(JTable table, int row, int col, UnitDouble value)
        {
            if (value != null)
            {
                return Global.format(value.getValue(d_currentUS.getLengthUnit()))+"";

            }
            else
                return "";

        }
        
        /**
         * Reads the text as a thickness in the length unit, or returns null when
         * Global.parseDouble rejects it.
         */
        private UnitDouble parseUD(String text)
        {
            Unit u = d_currentUS.getLengthUnit();
            try{
                double value = Global.parseDouble(text);
                return new UnitDouble(value, u);
            } catch (ParseException e)
            {
                return null;
            }
        }
        
        private class UnitDoubleRenderer extends DefaultTableCellRenderer
        {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                            Object value,
                                                            boolean isSelected,
                                                            boolean hasFocus,
                                                            int row, int column)
            {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected,
                                                        hasFocus, row, column);
                if (value == null)
                {
                    this.setText("");
                }
                else
                {
                    UnitDouble ud = (UnitDouble)value;
                    setText(renderUD(table, row, column, ud));
                }
                return comp;
            }
        }

        /**
         * Thickness editor. An empty field stores null, and such rows are then skipped by saveData
         * and not counted by validateData. Text that cannot be parsed keeps the editor open with
         * no message. There is no sign check.
         */
        private class UnitDoubleEditor extends AbstractCellEditor
            implements TableCellEditor
        {
            private JTextField d_field = new JTextField();
            private UnitDouble d_ud;

            @Override
            public Component getTableCellEditorComponent(JTable table,
                                                         Object value,
                                                         boolean isSelected,
                                                         int row, int column)
            {
                d_ud = (UnitDouble)value;
                d_field.setText(renderUD(table, row, column, d_ud));
                return d_field;
            }

            @Override
            public boolean stopCellEditing()
            {
                // An empty field stores a null thickness
                if (d_field.getText().equals(""))
                {
                    d_ud = null;
                    super.stopCellEditing();
                    return true;
                }
                
                UnitDouble result = parseUD(d_field.getText());
                if (result == null)
                {
                    return false;
                }
                d_ud = result;
                super.stopCellEditing();
                return true;
            }

            @Override
            public Object getCellEditorValue()
            {
                return d_ud;
            }
        }
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // The base checks run first. The checks below apply only to panels that are currently
        // tabs, so hidden panels cannot block saving.
        if (!super.validateData(showWarn, allowModify))
            return false;

        // A particle type must be chosen when particles are emitted
        if (d_tabs.indexOfComponent(d_partInjPanel)>-1)
        {
            // Emitting particles needs a particle type; the combo can be empty when no particles
            // are defined.
            if (d_partInjPanel.d_emitPartCB.isSelected() &&
                d_partInjPanel.d_particleCombo.getSelectedItem() == null)
            {
                // With allowModify the failing tab is brought to the front; with showWarn a
                // message is shown. Each check fails whether or not either happens.
                if(allowModify)
                    d_tabs.setSelectedComponent(d_partInjPanel);
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(this,
                        Intl.__("A Particle Type must be chosen if Emit Particles is selected."));
                return false;
            }
        }
        if (d_tabs.indexOfComponent(d_specInjPanel)>-1)
        {
            // Only fraction mode is checked; see isMassFracOK for the 1 + 1e-8 limit.
            if (!d_specInjPanel.isMassFracOK())
            {
                if(allowModify)
                    d_tabs.setSelectedComponent(d_specInjPanel);
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(this,
                        Intl.__("The values for mass fraction must add up to 1 or less."));
                return false;
            }
        }
        if (d_tabs.indexOfComponent(d_specInjPanel)>-1)
        {
            // Every custom ramp row needs its ramp table before saving.
            if (!d_specInjPanel.isRampTableSet())
            {
                if(allowModify)
                    d_tabs.setSelectedComponent(d_specInjPanel);
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(this,
                        Intl.__("Included species cannot have empty ramp value tables."));
                return false;
            }
        }
        return true;
    }

    // Each edit button gets its own listener so it knows which row it edits.
    private class CompositionEditAction implements ActionListener
    {
        /**
         * Row fixed when the button is created; the button always edits that row.
         */
        private int d_row;
        private MaterialManager d_matMgr;
        private guiTable d_table;

        public CompositionEditAction(MaterialManager matMgr, guiTable table, int row)
        {
            d_matMgr = matMgr;
            d_table = table;
            d_row = row;
        }
                        
        /**
         * Opens the composition dialog on the row's current components. On OK it writes the result
         * back, storing null for an empty result so the row counts as missing a composition;
         * cancelling changes nothing.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            SurfacePanelEditCompDlg compDlg =
                    new SurfacePanelEditCompDlg(
                    (Collection<SurfComposition.SurfLayer.SurfComponent>)d_table.
                    getValueAt(d_row, 1), d_matMgr);

            if (compDlg.doModal() == guiDialog.BUTTON_OK)
            {
                Collection<SurfComposition.SurfLayer.SurfComponent> sc =
                        compDlg.getSurfComponent();
                if (sc.size() > 0)
                    d_table.setValueAt(sc, d_row, 1);
                else
                    d_table.setValueAt(null, d_row, 1);
                d_table.revalidate();
            }
        }
    }

    /**
     * Backing selector with three choices. The gap temperature label and field are shown only for
     * the air gap, and the owning panel places them.
     */
    static class BackingComboBox extends guiComboBox<String>
    {
        private final static String AIR_GAP = Intl.__("Air Gap (Default)");
        private final static String EXPOSED = Intl.__("Exposed");
        private final static String INSULATED = Intl.__("Insulated");

        public final guiLabel d_airTempLab;
        public final guiUnitDoubleField d_airTempFld;

        public BackingComboBox(UnitSystem currentUS)
        {
            super(new String[] {AIR_GAP, EXPOSED, INSULATED});

            // The minimum size equals the preferred size so the layout cannot shrink the combo.
            setMinimumSize(getPreferredSize());

            d_airTempLab = new guiLabel("Gap Temperature:");
            d_airTempFld = new guiUnitDoubleField(currentUS.getTempUnit());
            // The gap temperature gets the same alias values as the other temperature fields.
            d_airTempFld.aliasValue(null, new String[]{"TMPA", ""});
            d_airTempFld.setMinimumSize(d_airTempFld.getPreferredSize());

            // Each selection change updates the visibility of the gap widgets.
            addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    updateVisibility();
                }
            });
        }

        @Override
        public void setVisible(boolean aFlag)
        {
            // Showing or hiding the combo also reruns updateVisibility, which sets the gap widgets
            // from the selected item.
            super.setVisible(aFlag);
            updateVisibility();
        }

        public void updateVisibility()
        {
            // The selected item is compared by identity with the AIR_GAP constant.
            boolean visible = getSelectedItem() == AIR_GAP;
            d_airTempLab.setVisible(visible);
            d_airTempFld.setVisible(visible);
        }

        /**
         * Air gap carries the gap temperature field's value. Exposed and insulated are shared
         * constants, and any other selection is saved as insulated.
         */
        public Backing getBacking()
        {
            String sel = (String)getSelectedItem();
            if (sel == AIR_GAP)
            {
                return new Backing.AirGap(d_airTempFld.getValue());
            } else if (sel == EXPOSED)
            {
                return Backing.EXPOSED;
            } else
            {
                return Backing.INSULATED;
            }
        }

        /**
         * Any backing that is neither AirGap nor Exposed is shown as insulated. The gap
         * temperature field changes only for an air gap.
         */
        public void setBacking(Backing backing)
        {
            if (backing instanceof Backing.AirGap)
            {
                setSelectedItem(AIR_GAP);
                d_airTempFld.setValue(((Backing.AirGap)backing).d_airTemp);
            } else if (backing instanceof Backing.Exposed)
            {
                setSelectedItem(EXPOSED);
            } else
            {
                setSelectedItem(INSULATED);
            }
        }
    }

    /**
     * Ramp editor with the default title used by the heat release, temperature and air flow
     * panels.
     */
    private TimeFunctionEditor newTimeFuncEditor()
    {
        return newTimeFuncEditor(Intl.__("Ramp-Up Time"));
    }
    
    /**
     * Every editor built here offers all four function types, which matches the four ramp labels
     * used in the species table.
     */
    private TimeFunctionEditor newTimeFuncEditor(String title)
    {
        int options = TimeFunctionEditor.DEFAULT | TimeFunctionEditor.TANH | TimeFunctionEditor.TSQUARED | TimeFunctionEditor.CUSTOM;
        return new TimeFunctionEditor(title,options);
    }
}
