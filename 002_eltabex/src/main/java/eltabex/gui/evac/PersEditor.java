/*
 * Provides a Swing panel for editing one Pers object's evacuation parameters: a description, five
 * statistical distributions, and several fixed values with units. init copies the Pers properties
 * into the plain fields and into five maps, one per distribution. Each distribution row shows a
 * read-only summary and an Edit button; its StatListener opens a dialog on that row's map, merges
 * the result back, and marks the editor modified. commit writes the fields and maps back onto a
 * Pers under the same property names and clears the modified flag. The maps are shared between the
 * editor and its listeners, so init is expected before commit or any Edit click; until then the
 * maps are empty.
 */
package eltabex.gui.evac;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.evac.Pers;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

public class PersEditor 
extends guiPanel 
implements IEditor
{
    /**
     * Free-text description, saved and loaded under the property "FYI".
     */
    private guiTextField d_fldFyi;
    /**
     * Read-only summary of the detection-time distribution, rebuilt from d_mapDet by getString
     * after init and after each accepted dialog.
     */
    private guiTextField d_fldDet;
    /**
     * Parameter map behind d_fldDet, using the keys dist, dist_mean, dist_low, dist_high,
     * dist_para and dist_para2; commit maps them to DET_EVAC_DIST, DET_MEAN, DET_LOW, DET_HIGH,
     * DET_PARA and DET_PARA2. The other four maps follow the same scheme with their own prefixes.
     */
    private Map<String,Object> d_mapDet;
    private guiTextField d_fldPre;
    private Map<String,Object> d_mapPre;
    private guiTextField d_fldDia;
    private Map<String,Object> d_mapDia;
	/**
	 * Mean torso and shoulder sizes are single values in the length unit, not distributions, so
	 * they have no map.
	 */
	private guiUnitDoubleField d_fldTorsoMean;
    private guiUnitDoubleField d_fldShoulderMean;
    private guiTextField d_fldVel;
    private Map<String,Object> d_mapVel;
    private guiTextField d_fldTau;
    private Map<String,Object> d_mapTau;
    private guiUnitDoubleField d_fldTauRot;
    private guiUnitDoubleField d_fldMInertia;
    private guiUnitDoubleField d_fldFConstA;
    private guiUnitDoubleField d_fldFConstB;
    /**
     * Holds a plain number with no unit; init and commit pass it as a Double under L_NON_SP.
     */
    private guiDoubleField d_fldLNonSp;
    private guiUnitDoubleField d_fldCYoung;
    private guiUnitDoubleField d_fldKappa;
    
    /**
     * Builds every field with the units of the application's current unit system, then lays out
     * one grid row per parameter group. The panel starts disabled until init is given an object.
     */
    public PersEditor(JDialog owner) 
    {
        // The unit system is read once here, so the fields and dialogs keep these units for the
        // life of the editor.
        EltaBex pySim = EltaBex.getApp_2();
        UnitSystem uSys = pySim.getUnitSystem();
        
        guiLabel lblFyi = new guiLabel(Intl.__("Description:"));
        lblFyi.setToolTipText("FYI");
        d_fldFyi = new guiTextField();
        
        // Each distribution gets a summary field and its own empty map; the map is filled by init
        // and edited through the dialog.
        d_fldDet = createStatField();
        d_mapDet = new HashMap<String,Object>();
        d_fldPre = createStatField();
        d_mapPre = new HashMap<String,Object>();
        d_fldDia = createStatField();
        d_mapDia = new HashMap<String,Object>();
        d_fldTorsoMean = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldShoulderMean = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldVel = createStatField();
        d_mapVel = new HashMap<String,Object>();
        d_fldTau = createStatField();
        d_mapTau = new HashMap<String,Object>();
        d_fldTauRot = new guiUnitDoubleField(uSys.getTimeUnit());
        d_fldMInertia = new guiUnitDoubleField(uSys.getMomentOfInertia());
        
        d_fldFConstA = new guiUnitDoubleField(uSys.getForce());
        d_fldFConstB = new guiUnitDoubleField(uSys.getLengthUnit());
        d_fldLNonSp = new guiDoubleField();
        
        d_fldCYoung = new guiUnitDoubleField(uSys.getForce());
        d_fldKappa = new guiUnitDoubleField(uSys.getForce());
        
        setLayout(new GridBagLayout());
        
        guiLabel lblDet = new guiLabel(Intl.__("Detection Time:"));
        lblDet.setToolTipText("DET_EVAC_DIST");
        JButton btnDet = new JButton(Intl.__("Edit..."));
        // The listener receives the same map object that commit reads, so values accepted in the
        // dialog reach the Pers without any extra copying. The unit tells the dialog how to show
        // this row's values.
        btnDet.addActionListener(new StatListener(owner, this, d_fldDet, 
                                 d_mapDet, uSys.getTimeUnit()));
        
        // r is the current grid row. Each distribution row puts its label, summary and button in
        // columns 0 to 2, and grouped single-value fields sit on a nested panel spanning all three
        // columns.
        int r = 0;
        GridBagUtil.add(this, lblFyi, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldFyi, 1, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
        
        ++r;
        GridBagUtil.add(this, lblDet, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldDet, 1, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, btnDet, 2, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        ++r;
        guiLabel lblPre = new guiLabel(Intl.__("Reaction Time:"));
        lblPre.setToolTipText("PRE_EVAC_DIST");
        JButton btnPre = new JButton(Intl.__("Edit..."));
        btnPre.addActionListener(new StatListener(owner, this, d_fldPre,
                                 d_mapPre, uSys.getTimeUnit()));
        
        GridBagUtil.add(this, lblPre, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldPre, 1, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, btnPre, 2, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        ++r;
        guiLabel lblDia = new guiLabel(Intl.__("Diameter (Bounding):"));
        lblDia.setToolTipText("DIAMETER_DIST");
        JButton btnDia = new JButton(Intl.__("Edit..."));
        btnDia.addActionListener(new StatListener(owner, this, d_fldDia, 
                                 d_mapDia, uSys.getLengthUnit()));
        
        guiLabel lblTorsoMean = new guiLabel(Intl.__("Torso (Mean):"));
        lblTorsoMean.setToolTipText("D_TORSO_MEAN");
        
        guiLabel lblShoulderMean = new guiLabel(Intl.__("Shoulder (Mean):"));
        lblShoulderMean.setToolTipText("D_SHOULDER_MEAN");
        
        GridBagUtil.add(this, lblDia, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldDia, 1, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, btnDia, 2, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        ++r;
        // The nested panel gives the torso and shoulder fields their own GridBagLayout columns, so
        // their widths do not affect the label, summary and button columns of the main grid.
        guiPanel diaFields = new guiPanel(new GridBagLayout());
        GridBagUtil.add(diaFields, lblTorsoMean, 0, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(diaFields, d_fldTorsoMean, 1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(diaFields, lblShoulderMean, 2, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(diaFields, d_fldShoulderMean, 3, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, diaFields, 0, r, 3, 1, 0, 18, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        ++r;
        guiLabel lblVel = new guiLabel(Intl.__("Velocity:"));
        lblVel.setToolTipText("VELOCITY_DIST");
        JButton btnVel = new JButton(Intl.__("Edit..."));
        btnVel.addActionListener(new StatListener(owner, this, d_fldVel, 
                                 d_mapVel, uSys.getVelocityUnit()));
        
        GridBagUtil.add(this, lblVel, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldVel, 1, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, btnVel, 2, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        ++r;
        guiLabel lblTau = new guiLabel(Intl.__("Relaxation Time:"));
        lblTau.setToolTipText("TAU_EVAC_DIST");
        JButton btnTau = new JButton(Intl.__("Edit..."));
        btnTau.addActionListener(new StatListener(owner, this, d_fldTau, 
                                 d_mapTau, uSys.getTimeUnit()));
        
        // Each tooltip is the property key under which init and commit load and save that field.
        guiLabel lblTauRot = new guiLabel(Intl.__("\u03c4:"));
        lblTauRot.setToolTipText("TAU_ROT");
        guiLabel lblMInertia = new guiLabel(Intl.__("I:"));
        lblMInertia.setToolTipText("M_INERTIA");
        
        GridBagUtil.add(this, lblTau, 0, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fldTau, 1, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, btnTau, 2, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        ++r;
        guiPanel tauFields = new guiPanel(new GridBagLayout());
        GridBagUtil.add(tauFields, lblTauRot, 0, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(tauFields, d_fldTauRot, 1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(tauFields, lblMInertia, 2, 0, 1, 1, 0, 0, 0, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(tauFields, d_fldMInertia, 3, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, tauFields, 0, r, 3, 1, 0, 18, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        ++r;
        guiLabel lblSocForce = new guiLabel(Intl.__("Social Force Parameters:"));
        guiLabel lblFConstA = new guiLabel(Intl.__("A:"));
        lblFConstA.setToolTipText("FCONST_A");
        guiLabel lblFConstB = new guiLabel(Intl.__("B:"));
        lblFConstB.setToolTipText("FCONST_B");
        guiLabel lblLNonSp = new guiLabel(Intl.__("\u03bb:"));
        lblLNonSp.setToolTipText("L_NON_SP");
        
        GridBagUtil.add(this, lblSocForce, 0, r, 3, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        ++r;
        guiPanel socForceFields = new guiPanel(new GridBagLayout());
        GridBagUtil.add(socForceFields, lblFConstA, 0, 0, 1, 1, 0, 0, 0, 2, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(socForceFields, d_fldFConstA, 1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(socForceFields, lblFConstB, 2, 0, 1, 1, 0, 0, 0, 2, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(socForceFields, d_fldFConstB, 3, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(socForceFields, lblLNonSp, 4, 0, 1, 1, 0, 0, 0, 2, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(socForceFields, d_fldLNonSp, 5, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, socForceFields, 0, r, 3, 1, 0, 18, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        ++r;
        guiLabel lblConForce = new guiLabel(Intl.__("Contact Force Parameters:"));
        guiLabel lblCYoung = new guiLabel(Intl.__("K:"));
        lblCYoung.setToolTipText("C_YOUNG");
        guiLabel lblKappa = new guiLabel(Intl.__("\u03ba:"));
        lblKappa.setToolTipText("KAPPA");
        
        GridBagUtil.add(this, lblConForce, 0, r, 3, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        
        ++r;
        guiPanel conForceFields = new guiPanel(new GridBagLayout());
        GridBagUtil.add(conForceFields, lblCYoung, 0, 0, 1, 1, 0, 0, 0, 2, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(conForceFields, d_fldCYoung, 1, 0, 1, 1, 0, 0, 0, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(conForceFields, lblKappa, 2, 0, 1, 1, 0, 0, 0, 2, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(conForceFields, d_fldKappa, 3, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, conForceFields, 0, r, 3, 1, 0, 18, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

        GridBagUtil.addGlue(this);
        
        // Keeps the fields inactive until init receives a non-null Pers.
        setEnabled(false);
    }
    
    
    @Override
    public Object preview(Object previewObj) 
    {
        return null;
    }
    
    /**
     * Builds a read-only summary field three times its default preferred width, for example 180
     * pixels wide if the default is 60. Its text changes only through init or an accepted Edit
     * dialog.
     */
    private guiTextField createStatField() {
        guiTextField fld = new guiTextField();
        fld.setEditable(false);
        Dimension szFld = fld.getPreferredSize();
        fld.setPreferredSize(new Dimension(3*szFld.width, szFld.height));
        return fld;
    }
    
    /**
     * Handles one distribution row's Edit button. It holds that row's summary field, parameter map
     * and unit, along with a dialog that is created on first use and reused afterwards.
     */
    private static class StatListener 
    implements ActionListener
    {
        private guiTextField d_fld;
        /**
         * This is the editor's own map for the row, not a copy; writes here are what commit later
         * saves.
         */
        private Map d_data;
        private JDialog d_owner;
        private PersEditor d_ed;
        private Unit d_unit;
        /**
         * Stays null until the first click.
         */
        private EvacStatDistribDlg d_dlg;
        
        public StatListener(JDialog owner, PersEditor ed, 
                            guiTextField fld, Map data, Unit u)
        {
            d_owner = owner;
            d_ed = ed;
            d_fld = fld;
            d_data = data;
            d_unit = u;
            d_dlg = null;
        }
        
        @Override
        public void actionPerformed(ActionEvent evt) 
        {
            // The dialog is created only on the first click, and loaded from the map on every
            // click, so it shows the values a later init put in the map.
            if (d_dlg == null) {
                d_dlg = new EvacStatDistribDlg(d_owner, d_unit);
            }
            d_dlg.setValues(d_data);
            
            // Only OK changes anything. Cancelling leaves the map, the summary text and the
            // modified flag as they were.
            if (d_dlg.doModal() == guiDialog.BUTTON_OK) {
                // putAll merges the result, so any key the dialog does not return keeps its
                // earlier value instead of being removed.
                d_data.putAll(d_dlg.getValues());
                d_fld.setText(getString(d_data));
                // Tells the editor that unsaved changes now exist; commit and init reset this
                // flag.
                d_ed.setModified(true);
            }
        }
    }

    /**
     * Casts dataObj to Pers and writes every property, including ones the user did not touch. Each
     * map key becomes a property named with the row's prefix, for example d_mapPre's "dist_low"
     * becomes PRE_LOW. A key missing from a map, as on an editor that was never initialised, gives
     * a null property, because HashMap.get returns null. Returns the same object it was given.
     */
    @Override
    public Object commit(Object dataObj) 
    {
        Pers p = (Pers) dataObj;
        
        p.setProp("FYI", d_fldFyi.getValue());
        
        p.setProp("DET_EVAC_DIST", d_mapDet.get("dist"));
        p.setProp("DET_MEAN", d_mapDet.get("dist_mean"));
        p.setProp("DET_LOW", d_mapDet.get("dist_low"));
        p.setProp("DET_HIGH", d_mapDet.get("dist_high"));
        p.setProp("DET_PARA", d_mapDet.get("dist_para"));
        p.setProp("DET_PARA2", d_mapDet.get("dist_para2"));
        
        p.setProp("PRE_EVAC_DIST", d_mapPre.get("dist"));
        p.setProp("PRE_MEAN", d_mapPre.get("dist_mean"));
        p.setProp("PRE_LOW", d_mapPre.get("dist_low"));
        p.setProp("PRE_HIGH", d_mapPre.get("dist_high"));
        p.setProp("PRE_PARA", d_mapPre.get("dist_para"));
        p.setProp("PRE_PARA2", d_mapPre.get("dist_para2"));
        
        p.setProp("DIAMETER_DIST", d_mapDia.get("dist"));
        p.setProp("DIA_MEAN", d_mapDia.get("dist_mean"));
        p.setProp("DIA_LOW", d_mapDia.get("dist_low"));
        p.setProp("DIA_HIGH", d_mapDia.get("dist_high"));
        p.setProp("DIA_PARA", d_mapDia.get("dist_para"));
        p.setProp("DIA_PARA2", d_mapDia.get("dist_para2"));
        
        p.setProp("D_TORSO_MEAN", d_fldTorsoMean.getValue());
        p.setProp("D_SHOULDER_MEAN", d_fldShoulderMean.getValue());
        
        p.setProp("VELOCITY_DIST", d_mapVel.get("dist"));
        p.setProp("VEL_MEAN", d_mapVel.get("dist_mean"));
        p.setProp("VEL_LOW", d_mapVel.get("dist_low"));
        p.setProp("VEL_HIGH", d_mapVel.get("dist_high"));
        p.setProp("VEL_PARA", d_mapVel.get("dist_para"));
        p.setProp("VEL_PARA2", d_mapVel.get("dist_para2"));
        
        p.setProp("TAU_EVAC_DIST", d_mapTau.get("dist"));
        p.setProp("TAU_MEAN", d_mapTau.get("dist_mean"));
        p.setProp("TAU_LOW", d_mapTau.get("dist_low"));
        p.setProp("TAU_HIGH", d_mapTau.get("dist_high"));
        p.setProp("TAU_PARA", d_mapTau.get("dist_para"));
        p.setProp("TAU_PARA2", d_mapTau.get("dist_para2"));
        
        p.setProp("TAU_ROT", d_fldTauRot.getValue());
        p.setProp("M_INERTIA", d_fldMInertia.getValue());        
        
        p.setProp("FCONST_A", d_fldFConstA.getValue());
        p.setProp("FCONST_B", d_fldFConstB.getValue());
        p.setProp("L_NON_SP", d_fldLNonSp.getValue());
        p.setProp("C_YOUNG", d_fldCYoung.getValue());
        p.setProp("KAPPA", d_fldKappa.getValue());
        
        // After saving, the editor reports no pending changes.
        setModified(false);
        return dataObj;
    }

    @Override
    public guiPanel getEditorPanel() { return this; }

    /**
     * Loads a Pers into the panel, or disables the panel when dataObj is null. In the null case
     * the earlier field values and maps stay as they were. Every property must hold the type its
     * cast expects: String, UnitDouble or Double for the fields, and an Integer under each
     * distribution's type key for getString.
     */
    @Override
    public void init(Object dataObj) 
    {
        setEnabled(dataObj != null);
        if (dataObj == null) {
            return;
        }
        
        // Any non-null object other than a Pers fails at this cast with ClassCastException.
        Pers p = (Pers) dataObj;
        
        d_fldFyi.setValue((String) p.getProp("FYI"));
        
        // The map is refilled with put rather than replaced, because the row's StatListener holds
        // a reference to this exact map object. A new map here would leave the dialog and the
        // editor working on different data.
        d_mapDet.put("dist", p.getProp("DET_EVAC_DIST"));
        d_mapDet.put("dist_mean", p.getProp("DET_MEAN"));
        d_mapDet.put("dist_low", p.getProp("DET_LOW"));
        d_mapDet.put("dist_high", p.getProp("DET_HIGH"));
        d_mapDet.put("dist_para", p.getProp("DET_PARA"));
        d_mapDet.put("dist_para2", p.getProp("DET_PARA2"));
        // The summary is rebuilt only after all six keys are in place, since getString reads them
        // together.
        d_fldDet.setText(getString(d_mapDet));
        
        d_mapPre.put("dist", p.getProp("PRE_EVAC_DIST"));
        d_mapPre.put("dist_mean", p.getProp("PRE_MEAN"));
        d_mapPre.put("dist_low", p.getProp("PRE_LOW"));
        d_mapPre.put("dist_high", p.getProp("PRE_HIGH"));
        d_mapPre.put("dist_para", p.getProp("PRE_PARA"));
        d_mapPre.put("dist_para2", p.getProp("PRE_PARA2"));
        d_fldPre.setText(getString(d_mapPre));
        
        d_mapDia.put("dist", p.getProp("DIAMETER_DIST"));
        d_mapDia.put("dist_mean", p.getProp("DIA_MEAN"));
        d_mapDia.put("dist_low", p.getProp("DIA_LOW"));
        d_mapDia.put("dist_high", p.getProp("DIA_HIGH"));
        d_mapDia.put("dist_para", p.getProp("DIA_PARA"));
        d_mapDia.put("dist_para2", p.getProp("DIA_PARA2"));
        d_fldDia.setText(getString(d_mapDia));
        
        d_fldTorsoMean.setValue((UnitDouble) p.getProp("D_TORSO_MEAN"));
        d_fldShoulderMean.setValue((UnitDouble) p.getProp("D_SHOULDER_MEAN"));
        
        d_mapVel.put("dist", p.getProp("VELOCITY_DIST"));
        d_mapVel.put("dist_mean", p.getProp("VEL_MEAN"));
        d_mapVel.put("dist_low", p.getProp("VEL_LOW"));
        d_mapVel.put("dist_high", p.getProp("VEL_HIGH"));
        d_mapVel.put("dist_para", p.getProp("VEL_PARA"));
        d_mapVel.put("dist_para2", p.getProp("VEL_PARA2"));
        d_fldVel.setText(getString(d_mapVel));
        
        d_mapTau.put("dist", p.getProp("TAU_EVAC_DIST"));
        d_mapTau.put("dist_mean", p.getProp("TAU_MEAN"));
        d_mapTau.put("dist_low", p.getProp("TAU_LOW"));
        d_mapTau.put("dist_high", p.getProp("TAU_HIGH"));
        d_mapTau.put("dist_para", p.getProp("TAU_PARA"));
        d_mapTau.put("dist_para2", p.getProp("TAU_PARA2"));
        d_fldTau.setText(getString(d_mapTau));
        
        d_fldTauRot.setValue((UnitDouble) p.getProp("TAU_ROT"));
        d_fldMInertia.setValue((UnitDouble) p.getProp("M_INERTIA"));
        
        d_fldFConstA.setValue((UnitDouble) p.getProp("FCONST_A"));
        d_fldFConstB.setValue((UnitDouble) p.getProp("FCONST_B"));
        d_fldLNonSp.setValue((Double) p.getProp("L_NON_SP"));
        d_fldCYoung.setValue((UnitDouble) p.getProp("C_YOUNG"));
        d_fldKappa.setValue((UnitDouble) p.getProp("KAPPA"));
        
        // Clearing the flag last means init always ends with the editor unmodified, whatever the
        // setter calls before it did.
        setModified(false);
    }
    
    /**
     * Turns one distribution map into a one-line summary. The integer under "dist" selects the
     * distribution type, and each case formats only the values that type uses. The key must be
     * present, since unboxing a missing value throws NullPointerException. Other missing values
     * are printed as "null" by String.format's %s.
     */
    public static String getString(Map<String,Object> values) {
        int type = (Integer) values.get("dist");
        UnitDouble mean = (UnitDouble) values.get("dist_mean");
        UnitDouble low = (UnitDouble) values.get("dist_low");
        UnitDouble high = (UnitDouble) values.get("dist_high");
        Double para = (Double) values.get("dist_para");
        Double para2 = (Double) values.get("dist_para2");
        
        // Summary text of the distribution, chosen by its type code
        switch (type) {
        // Type -1 gives an empty summary, which leaves the field blank.
        case -1:
            return "";
        case 0: 
            // Intl.__ is applied to the pattern before formatting, so any text it returns must
            // keep the same %s or numbered placeholders as the pattern.
            return String.format(Intl.__("Constant: %s"), mean);
        case 1: 
            // For example, dist=1 with low L and high H gives "Uniform: [L...H]", where each value
            // is shown by its toString; the mean and both para values are ignored.
            return String.format(Intl.__("Uniform: [%1$s...%2$s]"), low, high);
        case 2: 
            // Truncated normal uses four values: the mean, dist_para, and the low and high bounds.
            return String.format(Intl.__("Truncated Normal: x=%1$s, a=%2$s, [%3$s...%4$s]"), 
                    mean, para, low, high);
        case 3 : 
            // The two-parameter types here and in cases 6, 8 and 9 show only dist_para and
            // dist_para2, never the mean or the bounds.
            return String.format(Intl.__("Gamma: a=%1$s, B=%2$s"), para, para2);
        case 4 : 
            return String.format(Intl.__("Normal: x=%1$s, a=%2$s"), mean, para);
        case 5 : 
            // Only the upper bound comes from the map; the lower bound is the fixed text 0.
            return String.format(Intl.__("Log Normal: x=%1$s, a=%2$s, [0...%3$s]"),
                    mean, para, high);
        case 6 : 
            return String.format(Intl.__("Beta: a=%1$s, B=%2$s"), para, para2);
        case 7 : 
            // Triangular shows the mean as x, followed by the low and high bounds.
            return String.format(Intl.__("Triangular: x=%1$s, [%2$s...%3$s]"),
                    mean, low, high);
        case 8 : 
            return String.format(Intl.__("Weibull: a=%1$s, B=%2$s"), para, para2);
        case 9 : 
            return String.format(Intl.__("Exponential: a=%1$s, B=%2$s"), para, para2);
        case 10 : 
            // Gumbel shows dist_para alone.
            return String.format(Intl.__("Gumbel: a=%1$s"), para);
        default:
            // With assertions enabled, an unrecognised type code stops here; otherwise the summary
            // reads "unknown".
            assert(false);
            return "unknown";
        }
    }
}
