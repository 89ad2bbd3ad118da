/*
 * Edits one measurement statistic: a read-only quantity field, one checkbox per statistic type
 * keyed by an output ID, and a card area for the recording geometry. Ticking Time Integral shows
 * the point card, otherwise ticking Area Integral shows the rectangle card, otherwise the volume
 * card offers a box or a whole mesh. init loads a statistic, hides checkboxes its quantity cannot
 * output, ticks its stored IDs, switches the card and loads the geometry. save, called by commit
 * and preview, writes the visible ticked IDs and the geometry of the current card back;
 * d_currentCard links the two.
 */
package eltabex.gui.output;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.AbstractButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.measure.Measurement;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.StatGeom;
import eltabex.geom.Geometry;
import eltabex.gui.comboboxes.GridComboBox;
import eltabex.gui.geom.AABoxGeomEditor;
import eltabex.gui.geom.AARectangleEditor;
import eltabex.gui.geom.Point3DPanel;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.units.UnitPoint3D;

public class StatisticsPanel extends guiPanel 
                             implements IEditor<IMeasurementStat> {
    
    private final PyroMod d_model;
    
    private final guiTextField d_msrField;
    
    /**
     * Keyed by output ID in insertion order, so the checkboxes are laid out, and their IDs saved,
     * in the order of the addStatCB calls.
     */
    private final LinkedHashMap<Integer, StatCB> d_stats;
    
    private final guiRadioButton d_boxRB;
    private final guiRadioButton d_gridRB;
    private final GridComboBox d_gridCombo;
    
    private final AABoxGeomEditor d_boxPanel;
    private final AARectangleEditor d_rectPanel;
    private final Point3DPanel d_pointPanel;
    
    private final guiPanel d_geomPanel;
    private final CardLayout d_geomLayout;
    
    /**
     * Name of the card last shown; save reads it to decide which editor supplies the geometry.
     */
    private String d_currentCard;
    
    
    private static final String CARD_VOL = "CV";
    private static final String CARD_AREA = "CA";
    private static final String CARD_POINT = "CP";
    
    
    public StatisticsPanel(final PyroMod model) {
        setLayout(new GridBagLayout());
        
        d_model = model;
        
        d_msrField = new guiTextField();
        d_msrField.setEnabled(false);
        d_msrField.setColumns(30);
        
        d_gridRB = new guiRadioButton(Intl.__("Record in an entire mesh:"));
        d_boxRB = new guiRadioButton(Intl.__("Record in a volume:"));
        
        d_gridCombo = new GridComboBox(model.getGridManager());
        d_boxPanel = new AABoxGeomEditor(false, true);
        
        TitleSeparator rectTitle = new TitleSeparator(Intl.__("Recording Area"));
        d_rectPanel = new AARectangleEditor(false);
        
        d_pointPanel = new Point3DPanel(Intl.__("Recording Location"));
        
        // Grouping makes the mesh and box radio buttons mutually exclusive.
        new guiButtonGroup(new AbstractButton[] {d_gridRB, 
                                                 d_boxRB});
        
        LinkStatus.link(d_gridRB, new Component[]{ d_gridCombo });
        LinkStatus.link(d_boxRB, new Component[]{ d_boxPanel });
        
        d_stats = new LinkedHashMap<Integer, StatCB>();
        
        // These IDs are the keys of d_stats and the values written by save; updateGasGeomVis looks
        // up 16777216 and 4194304 directly, so those two must stay registered.
        addStatCB(Intl.__("Minimum"), 65536);
        addStatCB(Intl.__("Maximum"), 131072);
        addStatCB(Intl.__("Mean"), 262144);
        addStatCB(Intl.__("Volume Mean"), 524288);
        addStatCB(Intl.__("Mass Mean"), 1048576);
        addStatCB(Intl.__("Volume Integral"), 
                  2097152);
        addStatCB(Intl.__("Area Integral"),
                  4194304);
        addStatCB(Intl.__("Surface Integral"),
                  8388608);
        addStatCB(Intl.__("Time Integral"), 
                  16777216);
        
        
        guiLabel msrLbl = new guiLabel(Intl.__("Quantity:"));
        TitleSeparator statLbl = new TitleSeparator(Intl.__("Statistics"));
        
        // Row is pre-incremented before each use, so the first component goes in row 1.
        int row = 0;
        
        GridBagUtil.add(this, msrLbl,
                0, ++row, 1, 1, 0, 0, 6, 6, 
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        GridBagUtil.add(this, d_msrField,
                1, row, 1, 1, 0, 0, 6, 0, 
                GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        
        GridBagUtil.add(this, statLbl,
                0, ++row, 10, 1, 0, 0, 6, 0, 
                GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        
        
        // One row per checkbox, in d_stats order.
        for (StatCB cb : d_stats.values()) {   
            GridBagUtil.add(this, cb,
                    0, ++row, 2, 1, 0, 12, 6, 0, 
                    GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        }
        
        
        guiPanel volPanel = new guiPanel(new GridBagLayout());
        
        GridBagUtil.add(volPanel, d_boxRB,
                0, 0, 10, 1, 0, 0, 6, 0, 
                GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        
        GridBagUtil.add(volPanel, d_boxPanel,
                0, 1, 10, 1, 0, 12, 6, 0, 
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        GridBagUtil.add(volPanel, d_gridRB,
                0, 2, 1, 1, 0, 0, 0, 6, 
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        GridBagUtil.add(volPanel, d_gridCombo,
                1, 2, 10, 1, 0, 0, 0, 0, 
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        GridBagUtil.addGlue(volPanel);
        
        
        guiPanel rectPanel = new guiPanel(new GridBagLayout());
        
        GridBagUtil.add(rectPanel, rectTitle,
                0, 0, 10, 1, 0, 0, 6, 0, 
                GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        
        GridBagUtil.add(rectPanel, d_rectPanel,
                0, 1, 10, 1, 0, 12, 0, 0, 
                GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        GridBagUtil.addGlue(rectPanel);
        
        
        // Glue is added only when the point panel uses a GridBagLayout.
        if (d_pointPanel.getLayout() instanceof GridBagLayout)
            GridBagUtil.addGlue(d_pointPanel);
        
        
        d_geomLayout = new CardLayout(0, 0);
        
        d_geomPanel = new guiPanel(d_geomLayout);
        // Each card is added to the panel and registered with the layout under the same name that
        // show() later uses.
        d_geomPanel.add(volPanel, CARD_VOL);
        d_geomLayout.addLayoutComponent(volPanel, CARD_VOL);
        
        d_geomPanel.add(rectPanel, CARD_AREA);
        d_geomLayout.addLayoutComponent(rectPanel, CARD_AREA);
        
        d_geomPanel.add(d_pointPanel, CARD_POINT);
        d_geomLayout.addLayoutComponent(d_pointPanel, CARD_POINT);
        
        // The starting state, volume card with box selected, matches the default branch of
        // updateGasGeomVis.
        d_currentCard = CARD_VOL;
        d_boxRB.setSelected(true);
        
        GridBagUtil.add(this, d_geomPanel,
                0, ++row, 10, 1, 0, 0, 0, 0, 
                GridBagConstraints.HORIZONTAL, 1, 1, GridBagConstraints.WEST);
        
        GridBagUtil.addGlue(this);
        // init(null) leaves the panel disabled with every checkbox visible and unticked; the
        // minimum size is then taken from that full layout.
        init(null);
        
        setMinimumSize(getPreferredSize());
    }
    
    
    public IMeasurementStat preview(IMeasurementStat previewObj) {
        // Both validation flags are false; invalid input yields null and leaves previewObj
        // unchanged, otherwise the panel values are written into previewObj.
        if (!validateData(false, false)) return null;
        save(previewObj);
        
        return previewObj;
    }   
    
    
    /**
     * Every checkbox toggle re-runs card selection, so the card always follows the current ticks.
     */
    private final ItemListener d_cbList = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            updateGasGeomVis();
        }
    };
    
    
    
    private void addStatCB(String name, int outputID) {
        StatCB cb = new StatCB(name, outputID);
        
        d_stats.put(outputID, cb);
        cb.addItemListener(d_cbList);
    }
    
    
    /**
     * Time Integral takes precedence: with both it and Area Integral ticked the point card is
     * shown.
     */
    private void updateGasGeomVis() {
        // time integral checkbox
        boolean ptSelected = d_stats.get(16777216)
                                    .isSelected();
        
        // area integral checkbox
        boolean areaSelected = d_stats.get(4194304)
                                      .isSelected();
        
        if (ptSelected) {
            d_geomLayout.show(d_geomPanel, CARD_POINT);
            d_currentCard = CARD_POINT;
        }
        else if (areaSelected) {
            d_geomLayout.show(d_geomPanel, CARD_AREA);
            d_currentCard = CARD_AREA;
        }
        else {
            d_geomLayout.show(d_geomPanel, CARD_VOL);
            d_currentCard = CARD_VOL;
        }
        
        // The mesh radio button is enabled only when the model has at least one mesh; the tooltip
        // is set when it is disabled.
        d_gridRB.setEnabled(d_model.getGridManager().size() > 0);
        
        if (!d_gridRB.isEnabled()) {
            d_gridRB.setToolTipText(
                     Intl.__("There are no meshes currently in the model."));
        }
    }


    public guiPanel getEditorPanel() {
        return this;
    }
    
    
    public void init(IMeasurementStat dataObj) {
        // A null statistic disables the panel and leaves it blank.
        setEnabled(dataObj != null);
        
        Measurement msr = (dataObj == null) ? null : dataObj.getMeasurement();
        
        d_msrField.setEnabled(false);
        d_msrField.setValue("");
        
        for (StatCB cb : d_stats.values()) {
            // With no measurement every checkbox shows; otherwise a checkbox shows only if the
            // quantity's canOutputAll accepts its ID.
            boolean visible = (msr == null) ? true
                                            : msr.canOutputAll(cb.outputID);
            
            cb.setVisible(visible);
            cb.setSelected(false);
        }
        
        if (dataObj != null) {
            d_msrField.setValue(dataObj.getMeasurement().getDescription());
            
            // Each stored ID must be a registered key, since get on an unknown ID returns null.
            for (Integer statid : dataObj.getStats()) {
                StatCB cb = d_stats.get(statid);
                cb.setSelected(true);
            }
            
            // The card is switched before the geometry loads, so the editor matching the ticked
            // statistics is shown.
            updateGasGeomVis();
            
            IGeom geom = dataObj.getGeom();
            if (geom instanceof AARectangle) {
                assert d_rectPanel.isVisible();
                d_rectPanel.load((AARectangle) geom);
            }
            else if (geom instanceof AABoxGeom) {
                assert d_boxPanel.isVisible();
                d_boxPanel.load((AABoxGeom) geom);
                d_boxRB.setSelected(true);
            }
            else if (geom instanceof StatGeom.GridGeom) {
                assert d_boxPanel.isVisible();
                // A mesh geometry selects that mesh in the combo box and the mesh radio button.
                d_gridCombo.setSelectedItem(((StatGeom.GridGeom) geom).grid);
                d_gridRB.setSelected(true);
            }
            else if (geom instanceof Point) {
                assert d_pointPanel.isVisible();
                Point p = (Point) geom;
                // The stored point location is wrapped as a UnitPoint3D in Geometry.LU for the
                // panel.
                d_pointPanel.load(new UnitPoint3D(p.loc, 
                                                  Geometry.LU));
            }
           
        }
        
        // Cleared after loading so the values set above are not counted as user edits.
        setModified(false);
    }
    
    
    
    public IMeasurementStat commit(IMeasurementStat dataObj) {
        save(dataObj);
        
        setModified(false);
        return dataObj;
    }
    
    
    private void save(IMeasurementStat dataObj) {
        // Only checkboxes that are both visible and ticked are saved, in d_stats order.
        List<Integer> stats = new ArrayList<Integer>(d_stats.size());
        for (StatCB cb : d_stats.values()) {
            if (cb.isVisible() && cb.isSelected())
                stats.add(cb.outputID);
        }
        dataObj.setStats(stats);
        
        IGeom geom = null;
        // d_currentCard is only ever assigned one of the three card constants, so reference
        // comparison picks the branch.
        if (d_currentCard == CARD_POINT) {
            UnitPoint3D pt = d_pointPanel.save();
            geom = new Point(pt.getPoint3dValue(Geometry.LU));
        }
        else if (d_currentCard == CARD_AREA) {
            geom = d_rectPanel.saveData();
        }
        else if (d_currentCard == CARD_VOL) {
            // In the volume card the box radio button chooses the box editor; otherwise the
            // selected mesh is wrapped in a GridGeom.
            if (d_boxRB.isSelected()) {
                geom = d_boxPanel.save();
            }
            else {
                Grid grid = (Grid) d_gridCombo.getSelectedItem();
                geom = new StatGeom.GridGeom(grid);
            }
        }
        
        dataObj.setGeom(geom);
    }
    
    
    /**
     * Checkbox that carries the output ID it stands for, used as its key in d_stats and as the
     * value saved.
     */
    private static class StatCB extends guiCheckBox {
        public final int outputID;
        
        public StatCB(String text, int outputID) {
            super(text);
            this.outputID = outputID;
        }
    }

}
