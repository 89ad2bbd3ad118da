/*
 * Swing editor that shows one ExSpec and writes edits back into it. The constructor builds the
 * widgets in initWidgets, then lays them out in addWidgets, and leaves the panel disabled until
 * init loads a spec. init converts the spec's unit values into the current unit system's units for
 * display. save reverses this, wrapping each raw number in that system's unit. preview validates
 * before saving and returns null on failure, while commit saves and clears the modified flag. The
 * panel holds the modified state and the observer list for the IEditor methods. A shared listener
 * keeps the Lennard-Jones and alternate DNS parameter groups from both being checked.
 */
package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;

public class ExSpecEditor implements IEditor<ExSpec> {
	
	/**
	 * Hosts every widget and owns the modified flag and observer list that addObserver,
	 * removeObserver and isModified delegate to.
	 */
	private guiPanel d_edPanel = new guiPanel();
	/*guiLabel   */ private guiLabel              d_labID                 ;
	/*JTextField */ private guiTextField          d_ID                    ;
	/*guiLabel   */ private guiLabel              d_labFYI                ;
	/*JTextField */ private guiTextField          d_fyi                   ;
	/*           */ private guiLabel              d_labIDpredef			;
	/*guiLabel   */ private guiLabel              d_labMassFrac0          ;
	/*guiTextFld */ private guiDoubleField        d_massFrac0             ;
	/*guiLabel   */ private guiLabel              d_labMolWt              ;
	/*guiTextFld */ private guiDoubleField        d_molWt                 ;
	/*guiLabel   */ private guiLabel              d_labMolWtU             ;
	/*guiCheckBox*/ private guiCheckBox           d_labExtCoeff           ;
	/*guiCUnitF  */ private guiConstUnitDoubleField     d_extCoeff       ;
	/*guiLabel   */ private guiLabel              d_labExtCoeffU          ;
	/*guiCheckBox*/ private guiCheckBox           d_absorb                ;
	/*TitleSep   */ private TitleSeparator        d_tSepDNS               ;
	/*guiCheckBox*/ private guiCheckBox           d_ckLJParams            ;
	/*guiLabel   */ private guiLabel              d_labSigma              ;
	/*guiTextFld */ private guiDoubleField        d_sigma                 ;
	/*guiLabel   */ private guiLabel              d_labSigmaU             ;
	/*guiLabel   */ private guiLabel              d_labEpsilonK           ;
	/*guiTextFld */ private guiDoubleField        d_epsilonK              ;
	/*guiLabel   */ private guiLabel              d_labEpsilonKU          ;
	/*guiCheckBox*/ private guiCheckBox           d_ckAltParams           ;
	/*guiLabel   */ private guiLabel              d_labVisc               ;
	/*guiTextFld */ private guiDoubleField        d_visc                  ;
	/*guiLabel   */ private guiLabel              d_labViscU              ;
	/*guiLabel   */ private guiLabel              d_labCon                ;
	/*guiTextFld */ private guiDoubleField        d_con                   ;
	/*guiLabel   */ private guiLabel              d_labConU               ;
	/*guiLabel   */ private guiLabel              d_labDiff               ;
	/*guiTextFld */ private guiDoubleField        d_diff                  ;
	/*guiLabel   */ private guiLabel              d_labDiffU              ;
			
	/**
	 * default constructor
	 * calls initWidgets() and addWidgets()
	 */
	public ExSpecEditor() {
	    // The widgets must exist before addWidgets places them. The panel starts disabled and
	    // unmodified until init supplies a spec.
	    initWidgets();
	    addWidgets(d_edPanel);
	    d_edPanel.setEnabled(false);
	    d_edPanel.setModified(false);
	}
	
	/**
	 * executes at construction time to instantiate gui widgets
	 */
	private void initWidgets() {
		//instantiate and tailor gui widgets
		
	    d_labID                 = new HTMLLabel(Intl.__("ID:"));
	    d_labID					.setToolTipText("ID");
	    d_ID                    = new guiTextField();
	    // The ID is display-only, and save never writes it back into the spec.
	    d_ID                    .setEditable(false);
	    
	    d_labIDpredef           = new HTMLLabel(Intl.__("Pre-Defined"));
	    // Always present in the layout; init shows or hides it by changing its foreground color
	    // instead of its visibility.
	    d_labIDpredef			.setFont(d_labIDpredef.getFont().deriveFont(Font.BOLD));

	    d_labFYI                = new HTMLLabel(Intl.__("Description:"));
	    d_labFYI				.setToolTipText("FYI");
	    d_fyi                   = new guiTextField();
	    
	    d_labMassFrac0          = new HTMLLabel(Intl.__("Init. Mass Fraction:"));
	    d_labMassFrac0			.setToolTipText("MASS_FRACTION_0");
	    d_massFrac0             = new guiDoubleField();
	    // Lower-bounded at 0.0; preview relies on the panel's validateData to reject out-of-range
	    // entries.
	    d_massFrac0				.setValueRange(DoubleVR.above(0.0, true));
	    
	    d_labMolWt              = new HTMLLabel(Intl.__("Molecular Wt:"));
	    d_labMolWt				.setToolTipText("MW");
	    d_molWt                 = new guiDoubleField();
	    d_molWt					.setValueRange(DoubleVR.above(0.0, true));

	    // Text is set in init from the active unit system, so the label always matches the unit
	    // save applies.
	    d_labMolWtU             = new HTMLLabel();
	    
	    d_labExtCoeff		    = new guiCheckBox(Intl.__("Mass Extinction Coeff:"));
	    d_labExtCoeff			.setToolTipText("MASS_EXTINCTION_COEFFICIENT");
	    // Built with the SI unit; init switches it with setUnit to the active system's unit before
	    // loading a value.
	    d_extCoeff			   	= new guiConstUnitDoubleField(SIUS.getInstance().getMassExtinctionCoeff());
	    d_extCoeff				.setValueRange(UnitDoubleVR.above(SIUS.newud(0.0, UnitSystem.MASS_EXTINCTION_COEFFICIENT), true));

	    d_labExtCoeffU		    = new HTMLLabel("");
	    // The field and its unit label follow the checkbox's state. In save, an unchecked box
	    // means no coefficient (null).
	    LinkStatus.link(d_labExtCoeff, new Component[] {d_extCoeff, d_labExtCoeffU});
	    
	    d_absorb                = new guiCheckBox(Intl.__("Absorbs Radiation"));
	    
	    d_tSepDNS               = new TitleSeparator(Intl.__("Direct Solver (DNS) Parameters"));

	    d_ckLJParams            = new guiCheckBox(Intl.__("Leonard-Jones Parameters"));
	    
	    d_labSigma              =  new HTMLLabel("<html>&#963;:");
	    d_labSigma				.setToolTipText("SIGMALJ");
	    d_sigma                 =  new guiDoubleField();

	    d_labSigmaU             =  new HTMLLabel();
	    
	    d_labEpsilonK           =  new HTMLLabel("<html>&#949;/&#954;:");
	    d_labEpsilonK			.setToolTipText("EPSILONKLJ");
	    d_epsilonK              =  new guiDoubleField();

	    d_labEpsilonKU          =  new HTMLLabel();
	    
	    d_ckAltParams           =  new guiCheckBox(Intl.__("Alternate Parameters"));
	    
	    d_labVisc               =  new HTMLLabel(Intl.__("Viscosity:"));
	    d_labVisc				.setToolTipText("VISCOSITY");
	    d_visc                  =  new guiDoubleField();

	    d_labViscU              =  new HTMLLabel();
	    
	    d_labCon                =  new HTMLLabel(Intl.__("Conductivity:"));
	    d_labCon				.setToolTipText("CONDUCTIVITY");
	    d_con                   =  new guiDoubleField();

	    d_labConU               =  new HTMLLabel();
	    
	    d_labDiff               =  new HTMLLabel(Intl.__("Diffusivity:"));
	    d_labDiff				.setToolTipText("DIFFUSIVITY");
	    d_diff                  =  new guiDoubleField();

	    d_labDiffU              =  new HTMLLabel();
	    
	    
	    // Each parameter checkbox controls the widgets of its own group, so unchecking a group
	    // greys out its fields.
	    LinkStatus.link(d_ckLJParams,
	    		new Component[] {d_labSigma, d_sigma, d_labSigmaU,
	    		d_labEpsilonK, d_epsilonK, d_labEpsilonKU});
	    LinkStatus.link(d_ckAltParams,
	    		new Component[] {d_labVisc, d_visc, d_labViscU,
	    		d_labCon, d_con, d_labConU,
	    		d_labDiff, d_diff, d_labDiffU});
	    // the two parameter sets are mutually exclusive
	    ItemListener nand = new ItemListener() {
	        // Only a selection clears the other box; deselecting leaves the other alone. Both can
	        // therefore be unchecked, which save maps to setDNSNone. Example: LJ checked, then
	        // Alternate checked, leaves only Alternate checked.
	        public void itemStateChanged(ItemEvent e) {
	            if (e.getItem() == d_ckLJParams && d_ckLJParams.isSelected()) {
	                d_ckAltParams.setSelected(false);
	            }
	            if (e.getItem() == d_ckAltParams && d_ckAltParams.isSelected()) {
	                d_ckLJParams.setSelected(false);
	            }
	
	        }
	    };
	    // One listener serves both boxes; e.getItem() tells which box fired.
	    d_ckLJParams.addItemListener(nand);
	    d_ckAltParams.addItemListener(nand);
	    
	}
	
	/**
	 * executes at construction time. Layout component onto created panel
	 */
	private void addWidgets(Container c) {
	    //layout gui widgets
	    c.setLayout(new GridBagLayout());
	    
	    // Shared anchor, spacing and indent values for every GridBagUtil.add call. indent offsets
	    // the parameter rows under their checkbox.
	    final int b = GridBagConstraints.WEST;
	    final int m = 6, m2 = 12;
	    final int indent = 18;
	    
	    // Each r++ starts a new grid row, so a new field row needs its own increment at the right
	    // place.
	    int r = 0; // row
	    
	    GridBagUtil.add(c, d_labID                , 0, r, 1, 1,   0, 0, m, m2 ,    GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_ID                   , 1, r, 1, 1,   0, 0, m, m2 ,    GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_labIDpredef          , 2, r, 1, 1,   0, 0, m, 0  ,    GridBagConstraints.NONE,   0,     0, b);
	    
	    r++;
	    
	    GridBagUtil.add(c, d_labFYI               , 0, r, 1, 1,   0, 0, m, m2 ,    GridBagConstraints.NONE,   0,     0, b);
	    // The description spans columns 1 and 2 and is the only field row that stretches
	    // horizontally.
	    GridBagUtil.add(c, d_fyi                  , 1, r, 2, 1,   0, 0, m, 0  ,    GridBagConstraints.HORIZONTAL,   1.0,   0, b);
	    
	    r++;
	    
	    GridBagUtil.add(c, d_labMassFrac0         , 0, r, 1, 1,   0, 0, m, m2 ,    GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_massFrac0            , 1, r, 1, 1,   0, 0, m, m2 ,    GridBagConstraints.NONE,   0,     0, b);
	    
	    r++;
	    
	    GridBagUtil.add(c, d_labMolWt             , 0, r, 1, 1,   0, 0, m, m2 ,    GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_molWt                , 1, r, 1, 1,   0, 0, m, m2 ,    GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_labMolWtU            , 2, r, 1, 1,   0, 0, m, 0  ,    GridBagConstraints.NONE,   0,     0, b);
	    
	    r++;
	    
	    GridBagUtil.add(c, d_labExtCoeff		  , 0, r, 1, 1,   0, 0, m2, m2 ,   GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_extCoeff			  , 1, r, 1, 1,   0, 0, m2, m2 ,   GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_labExtCoeffU 		  , 2, r, 1, 1,   0, 0, m2, 0  ,   GridBagConstraints.NONE,   0,     0, b);

		r++;
	    
	    GridBagUtil.add(c, d_absorb               , 0, r, 3, 1,   0, 0, m2, m2 ,   GridBagConstraints.NONE,   0,     0, b);
	    
	    r++;
	    
	    // The separator spans all three columns and fills horizontally to draw a full-width rule.
	    GridBagUtil.add(c, d_tSepDNS              , 0, r, 3, 1,   0, 0, m2, 0  ,   GridBagConstraints.HORIZONTAL,   1.0, 0   );
	    
	    r++;
	    
	    GridBagUtil.add(c, d_ckLJParams           , 0, r, 3, 1,   0, 0, m , 0  ,   GridBagConstraints.NONE,   0,     0, b);
	    
	    r++;
	    
	    // The extra left inset pushes the sigma row under the Lennard-Jones checkbox.
	    GridBagUtil.add(c, d_labSigma             , 0, r, 1, 1,   0, indent, m, m2, GridBagConstraints.NONE  ,   0,   0, b);
	    GridBagUtil.add(c, d_sigma                , 1, r, 1, 1,   0, 0    , m, m2, GridBagConstraints.NONE  ,   0,   0, b);
	    GridBagUtil.add(c, d_labSigmaU            , 2, r, 1, 1,   0, 0    , m, 0 , GridBagConstraints.NONE  ,   0,   0, b);
	    
	    r++;
	    
	    GridBagUtil.add(c, d_labEpsilonK          , 0, r, 1, 1,   0, indent, m2, m2, GridBagConstraints.NONE ,   0,   0, b);
	    GridBagUtil.add(c, d_epsilonK             , 1, r, 1, 1,   0, 0     , m2, m2, GridBagConstraints.NONE ,   0,   0, b	);
	    GridBagUtil.add(c, d_labEpsilonKU         , 2, r, 1, 1,   0, 0     , m2, 0 , GridBagConstraints.NONE ,   0,   0, b	);
	    
	    r++;
	    
	    GridBagUtil.add(c, d_ckAltParams          , 0, r, 3, 1,   0, 0, m , 0  ,   GridBagConstraints.NONE,   0,     0, b);
	    
	    r++;
	    
	    GridBagUtil.add(c, d_labVisc              , 0, r, 1, 1,   0, indent, m, m2, GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_visc                 , 1, r, 1, 1,   0, 0, m, m2, GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_labViscU             , 2, r, 1, 1,   0, 0, m , 0,   GridBagConstraints.NONE,   0,     17.0);
	
	    r++;
	    
	    GridBagUtil.add(c, d_labCon               , 0, r, 1, 1,   0, indent, m, m2, GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_con                  , 1, r, 1, 1,   0, 0, m, m2, GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_labConU              , 2, r, 1, 1,   0, 0, m , 0,   GridBagConstraints.NONE,   0,     17.0);
	
	    r++;
	    
	    GridBagUtil.add(c, d_labDiff              , 0, r, 1, 1,   0, indent, m, m2, GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_diff                 , 1, r, 1, 1,   0, 0, m, m2, GridBagConstraints.NONE,   0,     0, b);
	    GridBagUtil.add(c, d_labDiffU             , 2, r, 1, 1,   0, 0, m , 0,   GridBagConstraints.NONE,   0,     17.0);
	
	    // Glue after the last row takes up leftover space so the rows stay packed at the top.
	    GridBagUtil.addGlue(c);
	    
	}

	/**
	 * All three IEditor members delegate straight to the panel.
	 */
	@Override
    public void addObserver(Observer o) {
        d_edPanel.addObserver(o);
    }

	@Override
    public void removeObserver(Observer o) {
        d_edPanel.removeObserver(o);
   }

	@Override
    public boolean isModified() {
        return d_edPanel.isModified();
    }

    /**
     * Put properties defined by this editor into the given ExSpec
     * objects, but don't commit or destroy render over the edtied object 
     * of the previously realized preview object with this method
     * @return the given ExSpec, or null if the entered data is invalid
     */
    public ExSpec preview(ExSpec previewObj) {
        // Both flags are passed to validateData as given. On failure nothing is written, so
        // callers must handle a null return.
        if (!d_edPanel.validateData(false, false)){
            return null;
        }
        // The given object is changed in place and returned as is.
        save(previewObj);
        return previewObj;
    }




    /**
     * Puts properties defined by this editor into the given already
     * allocated ExSpec object. Use this method --not preview()--
	 * for exSpecs that yopu expect stay alive
     * @return the given ExSpec
     */
    public ExSpec commit(ExSpec dataObj) {
        // These asserts run only with assertions enabled. Callers must pass a non-null object and
        // call this only after an edit.
        assert dataObj != null;
        assert isModified();
        save(dataObj);
        // Clearing the flag after saving makes isModified false until the next edit.
        d_edPanel.setModified(false);
        return dataObj;
    }

    /**
     * does the actual work of putting data from GUI into ExSpec
     */
    protected void save(ExSpec dataObj) {
        
        // Every raw number entered is taken as being in the active unit system's units. For
        // example, a molecular weight of 18 with unit U is stored as UnitDouble(18, U).
        dataObj.setFYI(d_fyi.getText());

        UnitSystem uSys = EltaBex.getApp_2().getUnitSystem();
        
        // Mass fraction is stored as a bare Double with no unit. A non-Double from getValue would
        // throw ClassCastException.
        dataObj.setMassFraction0((Double) d_massFrac0.getValue());

        double rawMolWt = ((Double) d_molWt.getValue()).doubleValue();
        Unit uMolWt = uSys.getMolecularWeightUnit();
        dataObj.setMolWt(new UnitDouble(rawMolWt, uMolWt));

        dataObj.setAbsorb(d_absorb.isSelected());
        
        // An unchecked box stores null, which init reads back as unchecked.
        UnitDouble extCoeff =
			(d_labExtCoeff.isSelected() ? (UnitDouble) d_extCoeff.getValue() : null);
        dataObj.setMassExtinctionCoeff(extCoeff);
        
        // If both boxes were somehow checked, the Lennard-Jones branch wins. The shared listener
        // normally stops that.
        if (d_ckLJParams.isSelected()) {

            Unit uSigma 	= uSys.getLJSigmaUnit();
            Unit uEpsilonK 	= uSys.getLJEpsilonKUnit();
        	double rawSigma 	= ((Double) d_sigma	  .getValue()).doubleValue();
        	double rawEpsilonK 	= ((Double) d_epsilonK.getValue()).doubleValue();

            dataObj.setDNSLJ(new UnitDouble(rawSigma, uSigma),
                             new UnitDouble(rawEpsilonK, uEpsilonK));
        } else if (d_ckAltParams.isSelected()) {

            Unit uVisc 	= uSys.getViscosityUnit();
            Unit uCon  	= uSys.getConductivityUnit();
            Unit uDiff 	= uSys.getDiffusionUnit();
        	double rawVisc = ((Double) d_visc.getValue()).doubleValue();
        	double rawCon  = ((Double) d_con .getValue()).doubleValue();
        	double rawDiff = ((Double) d_diff.getValue()).doubleValue();

            dataObj.setDNSAlt(new UnitDouble(rawVisc, uVisc),
                              new UnitDouble(rawCon , uCon),
                              new UnitDouble(rawDiff, uDiff));
        } else {
            dataObj.setDNSNone();
        }
    }
    
    /**
     * return the component managed by this editor.
     */
    public guiPanel getEditorPanel() {
        return d_edPanel;
    }

    /**
     * enable/disable many components
     */
    private void setEnabled(boolean state, JComponent... cs) {
    	// Applies the same state to each argument; these helpers are used only by init.
    	for (JComponent c : cs)
    		c.setEnabled(state);
    }
    private void setEditable(boolean state, JTextField... fields) {
    	for (JTextField fld : fields)
    		fld.setEditable(state);
    }

    /**
     * initialize the gui to edit a different copy of base ExSpec
     */
    public void init(ExSpec exSpec) {
        // A null spec disables the panel and returns early, leaving the previous values in the
        // fields.
        d_edPanel.setEnabled(exSpec != null);
        d_edPanel.setModified(false);
        if (exSpec == null)
            return;

        // Values are shown in the active unit system. Each getValue(unit) here mirrors the new
        // UnitDouble(raw, unit) in save, so loading and then saving round-trips a value.
        UnitSystem uSys = EltaBex.getApp_2().getUnitSystem();
        
        d_ID.setText(exSpec.getName());

        d_fyi.setText(exSpec.getFYI());

        d_massFrac0.	setValue(exSpec.getMassFrac0());
        
        Unit uMolWt = uSys.getMolecularWeightUnit();
        d_molWt.setValue(exSpec.getMolWt().getValue(uMolWt));
        d_labMolWtU.setText(uMolWt.toString());
        
        d_labExtCoeffU.setText(uSys.getMassExtinctionCoeff().toString());
        d_extCoeff.setUnit(uSys.getMassExtinctionCoeff());
        UnitDouble extCoeff = exSpec.getMassExtinctionCoeff();
        // With no coefficient the field keeps whatever value it showed before. Only the checkbox
        // state changes.
        if (extCoeff == null){
        	d_labExtCoeff.setSelected(false);
        }
        else {
        	d_labExtCoeff.setSelected(true);
        	d_extCoeff.setValue(extCoeff);
        }
        
        
        // Any DNS type other than DNS_LJ or DNS_ALT leaves both checkboxes unchecked.
        int DNSType = exSpec.getDNSType();
        // Any DNS type other than DNS_LJ or DNS_ALT leaves both checkboxes unchecked.
        boolean ljType = DNSType == ExSpec.DNS_LJ;
        d_ckLJParams.setSelected(ljType);

        Unit uSigma = uSys.getLJSigmaUnit();
        setEnabled(ljType, d_labSigma, d_sigma);
        // Sigma, epsilon/kappa, viscosity, conductivity and diffusivity are read for every DNS
        // type, so the spec's getters must return non-null values even when that group is unused.
        d_sigma.setValue(exSpec.getSigma().getValue(uSigma));
        d_labSigmaU.setText(uSigma.toString());

        Unit uEpsilonK = uSys.getLJEpsilonKUnit();
        setEnabled(ljType, d_labEpsilonK, d_epsilonK);
        d_epsilonK.setValue(exSpec.getEpsilonK().getValue(uEpsilonK));
        d_labEpsilonKU.setText(uEpsilonK.toString());

        boolean altType = DNSType == ExSpec.DNS_ALT;
        d_ckAltParams.setSelected(altType);

        setEnabled(altType, d_labVisc, d_visc, d_labViscU);
        Unit uVisc = uSys.getViscosityUnit();
        d_visc.setValue(exSpec.getViscosity().getValue(uVisc));
        d_labViscU.setText(uVisc.toString());

        setEnabled(altType, d_labCon, d_con, d_labConU);
        Unit uCon = uSys.getConductivityUnit();
        d_con.setValue(exSpec.getConductivity().getValue(uCon));
        d_labConU.setText(uCon.toString());

        setEnabled(altType, d_labDiff, d_diff, d_labDiffU);
        Unit uDiff = uSys.getDiffusionUnit();
        d_diff.setValue(exSpec.getDiffusivity().getValue(uDiff));
        d_labDiffU.setText(uDiff.toString());

        d_absorb.setSelected(exSpec.getAbsorb());
        
        //disable predfeined specs
        if (exSpec.isPredefined()) {
        	// Shown by copying the ID label's color, hidden by painting the text in its own
        	// background color.
        	d_labIDpredef.setForeground(d_labID.getForeground());
        	// Predefined specs lock molecular weight and all DNS fields plus the group and absorb
        	// checkboxes. Description, mass fraction and extinction coefficient stay editable.
        	setEditable(false, d_molWt,d_sigma,d_epsilonK, d_visc,d_con,d_diff);
        	setEnabled(false, d_ckLJParams,d_ckAltParams, d_absorb);
        }
        else{
        	d_labIDpredef.setForeground(d_labIDpredef.getBackground());
        	setEditable(true, d_molWt,d_sigma,d_epsilonK, d_visc,d_con,d_diff);
        	setEnabled(true, d_ckLJParams,d_ckAltParams, d_absorb);
        }
        
        // Cleared again after loading so that any change flagged while filling the fields does not
        // count as a user edit.
        d_edPanel.setModified(false);
    }

    
    
    /**
     * A guiLabel whose text color switches between the look-and-feel's normal and disabled label
     * colors, so enabling or disabling it visibly greys it.
     */
    private static class HTMLLabel extends guiLabel {
        public HTMLLabel() {
            this("");
        }

		public HTMLLabel(String s) {
			super(s);
		}

        public void setEnabled(boolean b) {
            super.setEnabled(b);
            // The colors come from UIManager at each call, so they follow the current look and
            // feel.
            setForeground(b ? (Color) UIManager.get("Label.foreground") :
                          (Color) UIManager.get("Label.disabledForeground"));
        }
    }

}
