/*
 * Collects one solid reaction's rate settings and its byproducts in a modal OK/Cancel dialog with
 * two tabs. Only the Rate tab is built here; the Byproducts tab reuses a panel supplied by the
 * caller, and the four public load/save methods just forward to the two panels. The Rate tab
 * offers two rate specifications, A and E or a matched rate curve (reference temperature, heating
 * rate, pyrolysis range), plus the mass fraction and threshold exponents shared by both. A caret
 * listener on the threshold exponent switches the threshold value field on or off, and both
 * saveData and validateData read that enabled state. Callers load a rate and byproducts before
 * showing the dialog and read them back with the save methods after OK.
 */
package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JTabbedPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.sourceforge.jeuclid.swing.JMathComponent;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

/** SolidPyrolysisReacDlg
     - a guiDialog that contains all of the userInterface for to describe 
       a solid-state pyrolysis reaction. 
     - Contains two subtabs, "Rate" and "Byproducts". 
     - as expected, "Rate" contains userInterface to describe the arrhenius 
       parameters of the reaction, aswell as the mass fraction exponent. there 
       is also settings to describe the "threshold temperature".
     - "Byproducts" does not create it's own UI, but instead is used to store 
       the ByproductsPanel from 'MaterialPanel'.
       
   subcomponents: 
       - RatePanel
       - MaterialPanel.ByproductsPanel */
       
@SuppressWarnings("serial")
public class SolidPyrolysisReacDlg extends guiDialog {

    private final RatePanel d_ratePanel;
    private final MaterialPanel.ByproductsPanel d_byproductsPanel;
    /**
     * Read once from the application while the dialog is built. Field initializers run before the
     * constructor body, so this is set before RatePanel, which uses it for every unit field, is
     * created at construction. A later change of unit system does not affect a dialog that already
     * exists.
     */
    private UnitSystem d_currentUS = ((EltaBex) (Application.getApp())).getUnitSystem();

	public SolidPyrolysisReacDlg(String title, MaterialPanel.ByproductsPanel byproductsPanel) {

		super(Application.getApp().getActiveFrame(), title, BUTTON_OK | BUTTON_CANCEL);
		// The byproducts panel is created and owned by the caller. Adding it to the tabbed pane
		// below detaches it from any container it was in before, because a Swing component can
		// have only one parent.
		d_byproductsPanel = byproductsPanel;
		
		guiPanel dlgPanel = getDialogPane();

        JTabbedPane tabs = new JTabbedPane();
        dlgPanel.add(tabs);

        // Must come after d_currentUS is set, because the RatePanel constructor reads it for each
        // unit field.
        d_ratePanel = new RatePanel();
        tabs.addTab(Intl.__("Rate"), d_ratePanel);
        
        tabs.addTab(Intl.__("Byproducts"), d_byproductsPanel);
	}
	
	
	private class RatePanel extends guiPanel {
	        
	        private final guiRadioButton d_aNeRB;
	        private final guiRadioButton d_rateNtempRB;
	        private final guiUnitDoubleField d_a;
	        private final guiUnitDoubleField d_e;
	        private final guiUnitDoubleField d_temp;
	        private final guiUnitDoubleField d_heatingRate;
	        private final guiUnitDoubleField d_pyrolysisRange;
	        private final guiUnitDoubleField d_thresholdValue;
	        private final guiDoubleField d_massFracExp;
	        private final guiDoubleField d_thresholdTempExp;
	                
	        public RatePanel() {
                    
                    setLayout(new GridBagLayout());
                    int row = 0;
                    
	            // radio buttons
	            d_aNeRB = new guiRadioButton(Intl.__("Specify A and E"));
	            // This initial choice is only provisional. It is overridden further down from the
	            // default Rate's spec type, once the ButtonGroup exists.
	            d_aNeRB.setSelected(true);
	            d_rateNtempRB = new guiRadioButton(Intl.__("Match rate curve") + ":");
    
	            // tempNrate components
	            guiLabel tempLbl = new guiLabel(Intl.__("Reference Temperature") + ":");
	            d_temp = new guiUnitDoubleField(d_currentUS.getTempUnit());
	            guiLabel heatingRateLbl = new guiLabel(Intl.__("Heating Rate") + ":");
	            d_heatingRate = new guiUnitDoubleField(d_currentUS.getUnit(UnitSystem.HEATING_RATE));
                    guiLabel pyroRangeLbl = new guiLabel(Intl.__("Pyrolysis Range") + ":");
                    d_pyrolysisRange = new guiUnitDoubleField(d_currentUS.getTempUnit());
                    
	            // Ae components
	            d_a = new guiUnitDoubleField(d_currentUS.getExtinguishingCoefficientUnit());
	            guiLabel aLab = new guiLabel(Intl.__("A (Pre-exponential Factor)") + ":");
	            d_e = new guiUnitDoubleField(d_currentUS.getActivationEnergy());
	            guiLabel eLab = new guiLabel(Intl.__("E (Activation Energy)") + ":");
                
	            // Ae and tempNrate components
	            guiLabel massFracLab = new guiLabel(Intl.__("<html>Mass Fraction Exponent (n<sub>s</sub>):</html>"));
	            d_massFracExp = new guiDoubleField();
                
                    // Threshhold Temperature
	            guiLabel ignExpLab = new guiLabel(Intl.__("<html>Exponent (n<sub>t</sub>):</html>"));
                    d_thresholdTempExp = new guiDoubleField();
                    
                    guiLabel ignValueLab = new guiLabel(Intl.__("<html>Value (T<sub>thr</sub>):</html>"));
                    d_thresholdValue = new guiUnitDoubleField(d_currentUS.getTempUnit());
                    // A blank threshold value is accepted at field level. RatePanel.validateData
                    // still rejects a blank value while the field is enabled.
                    d_thresholdValue.setEmptyAllowed(true);
                
                    // component equation (in mathml)
                    JMathComponent equation = new JMathComponent(){
                        // Adds 10 pixels to the height the MathML renderer asks for, so the
                        // equation's GridBag row gets that much extra vertical room.
                        @Override
                        public Dimension getPreferredSize(){
                            Dimension d = super.getPreferredSize();
                            return new Dimension(d.width, d.height + 10);
                        }
                    };
                
                    TitleSeparator ignTitle = new TitleSeparator(Intl.__("Threshold Temperature"));
                
                    // Each row's field is added with row++, so a label and its field share one row
                    // and the next pair starts below. The equation spans five columns across the
                    // top row.
                    GridBagUtil.add(this, equation, 0, row++, 5, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

                    // rate curve radio button
                    GridBagUtil.add(this, d_rateNtempRB, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    // rate Temp components                   
                    GridBagUtil.add(this, tempLbl, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    GridBagUtil.add(this, d_temp, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    GridBagUtil.add(this, heatingRateLbl, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    GridBagUtil.add(this, d_heatingRate, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);             
                    GridBagUtil.add(this, pyroRangeLbl, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    GridBagUtil.add(this, d_pyrolysisRange, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                
                    // A and E radio button
                    GridBagUtil.add(this, d_aNeRB, 0, row++, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    // Ae components
                    GridBagUtil.add(this, aLab, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    GridBagUtil.add(this, d_a, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    GridBagUtil.add(this, eLab, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    GridBagUtil.add(this, d_e, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    // Mass Fraction Exponent
                    GridBagUtil.add(this, massFracLab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    GridBagUtil.add(this, d_massFracExp, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                                
                    // The separator spans both columns and fills horizontally, which sets the
                    // threshold settings apart from the rate settings above it.
                    GridBagUtil.add(this, ignTitle, 0, row++, 2, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
                
                    GridBagUtil.add(this, ignExpLab, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    GridBagUtil.add(this, d_thresholdTempExp, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);         
                
                    GridBagUtil.add(this, ignValueLab, 0, row, 1, 1, 0, 30, 12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                    GridBagUtil.add(this, d_thresholdValue, 1, row++, 1, 1, 0, 0, 12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
                
                    // the threshold value is only enabled for a non-zero exponent
                    d_thresholdTempExp.addCaretListener(new CaretListener(){
                        @Override
                        public void caretUpdate(CaretEvent arg0) {
                            try{
                                // validateData(false, false) checks the text silently, without
                                // warnings or changes. While the text does not parse, the enabled
                                // state stays as it was. For example, typing "0.5" enables the
                                // value field, while "0" or "-0" (both equal 0.0) disable it.
                                if(d_thresholdTempExp.validateData(false, false)){
                                    double x = (Double)d_thresholdTempExp.getValue();
                                    boolean valid = (x == 0.0)? false:true;
                                    ignValueLab.setEnabled(valid);
                                    d_thresholdValue.setEnabled(valid);
                                }
                            }catch(NumberFormatException e){}
                    }});
                
                    // link radio boxes to components
                    ButtonGroup group = new ButtonGroup();
                    group.add(d_aNeRB);
                    group.add(d_rateNtempRB);

                    // Each radio button is linked to the labels and fields of its own
                    // specification: A and E for one, reference temperature, heating rate and
                    // pyrolysis range for the other.
                    LinkStatus.link(d_aNeRB, new Component[] {aLab, d_a, eLab, d_e});
                    LinkStatus.link(d_rateNtempRB, new Component[] {tempLbl, d_temp, heatingRateLbl, d_heatingRate, pyroRangeLbl, d_pyrolysisRange});                

                    // set defaults
                    SolidReaction.Rate defRate = new SolidReaction.Rate();
                    d_massFracExp.setValue(defRate.d_massFracExponent);
                    d_thresholdTempExp.setValue(defRate.d_tempExponent);
                    d_thresholdValue.setValue(defRate.d_thresholdTemp);

                    // set defaults  
                    d_a.setValue(new SolidReaction.Rate.AESpec().d_a);
                    d_e.setValue(new SolidReaction.Rate.AESpec().d_e);

                    // set defaults                
                    d_temp.setValue(new SolidReaction.Rate.RefSpec().d_refTemp);
                    d_heatingRate.setValue(new SolidReaction.Rate.RefSpec().d_heatingRate);
                    d_pyrolysisRange.setValue(new SolidReaction.Rate.RefSpec().d_pyrolysisRange);

                    // set selected radiobutton
                    if(defRate.d_spec instanceof SolidReaction.Rate.AESpec){
                        d_aNeRB.setSelected(true);
                    }else{
                        d_rateNtempRB.setSelected(true);
                    }
	
                    // MathML strings to create equation for the rate
                    String A = "<mstyle mathcolor=\"blue\"><mo>A</mo></mstyle>";
                    String E = "<mrow><mo>-</mo><mstyle mathcolor=\"blue\"><mo>E</mo></mstyle><mo> </mo></mrow>";
                    String massFracN = "<mstyle mathcolor=\"blue\"><msub><mo>n</mo><mo>s</mo></msub></mstyle>";

                    String masFrac = "<mfenced><mfrac><msub><mi>p</mi><mrow><mo>s,i</mo></mrow></msub><msub><mi>p</mi><mrow><mo>s0</mo></mrow></msub></mfrac></mfenced>";
                    String massFracWexp = "<msup>" + masFrac + massFracN + "</msup>";
                    String exponent = "<mrow><mo>exp</mo><mfenced><mrow><mfrac>" + E + "<msub><mo>RT</mo><mo>s</mo></msub></mfrac></mrow></mfenced></mrow>";

                    // MathML strings for the threshold maximum equation
                    String ignTemp = "<mstyle mathcolor=\"blue\"><msub><mo>T</mo><mo>thr</mo></msub></mstyle>";
                    String ignTempN = "<mstyle mathcolor=\"blue\"><msub><mo>n</mo><mo>t</mo></msub></mstyle>";     
                    // Builds max[0, T_s − T_thr] raised to n_t, the threshold factor. Its blue
                    // symbols correspond to d_thresholdValue and d_thresholdTempExp.
                    String max = "<mrow><mo>max</mo><msup><mfenced open=\"[\" close=\"]\"><mo>0</mo><mrow><msub><mo>T</mo><mo>s</mo></msub><mo>-</mo>" + 
                                    ignTemp + "</mrow></mfenced>" + ignTempN + "</msup></mrow>";

                    // set equation             
                    equation.setContent("<mstyle mathsize=\"8mm\"><mrow>" + massFracWexp + A + exponent + max + "</mrow></mstyle>");

	        }
            
                // load displayed data
                public void loadData(SolidReaction.Rate rate) {
                    // Copies the rate into the fields. The fields of the specification not in use
                    // keep their current values, so switching radio buttons later shows those
                    // values instead of blanks.
                    d_massFracExp.setValue(rate.d_massFracExponent);	
                    d_thresholdTempExp.setValue(rate.d_tempExponent);
                    // With a zero exponent, the threshold value field keeps whatever it already
                    // held. That value is only saved if the field ends up enabled.
                    if(rate.d_tempExponent != 0) d_thresholdValue.setValue(rate.d_thresholdTemp);
                    
                    if(rate.d_spec instanceof SolidReaction.Rate.AESpec){			
                        d_aNeRB.setSelected(true);
                        d_a.setValue(((SolidReaction.Rate.AESpec)rate.d_spec).d_a);
                        d_e.setValue(((SolidReaction.Rate.AESpec)rate.d_spec).d_e);

                    }else{
                        // Any spec that is not an AESpec is cast to RefSpec, so rate.d_spec must
                        // be a non-null AESpec or RefSpec.
                        SolidReaction.Rate.RefSpec spec = (SolidReaction.Rate.RefSpec)rate.d_spec;
                        d_rateNtempRB.setSelected(true);
                        d_heatingRate.setValue(spec.d_heatingRate);
                        d_pyrolysisRange.setValue(spec.d_pyrolysisRange);
                        d_temp.setValue(spec.d_refTemp);                        
                    }		
                }

                // return displayed data
                public SolidReaction.Rate saveData() {
                    SolidReaction.Rate.ISpecification spec;
                    // Only the selected specification's fields are read; the other group's values
                    // are ignored.
                    if (d_aNeRB.isSelected()) {
                        spec = new SolidReaction.Rate.AESpec(d_a.getValue(), d_e.getValue());
                    } else {
                        // The RefSpec constructor takes its arguments in the order temperature,
                        // pyrolysis range, heating rate, which differs from the on-screen order of
                        // temperature, heating rate, pyrolysis range.
                        spec = new SolidReaction.Rate.RefSpec(d_temp.getValue(), 
                                d_pyrolysisRange.getValue(), d_heatingRate.getValue());                        
                    }
                    // the threshold temperature is only kept while its field is enabled,
                    // i.e. when the temperature exponent is non-zero
                    UnitDouble ignValue = null;
                    if(d_thresholdValue.isEnabled()) ignValue = d_thresholdValue.getValue();
                    // The casts expect both exponent fields to hold parsed Double values. Call
                    // this only after validateData has passed.
                    return new SolidReaction.Rate(
                                ((Double) d_massFracExp.getValue()).doubleValue(), 
                                ((Double) d_thresholdTempExp.getValue()).doubleValue(),
                                ignValue, spec);
                }

                @Override
                public boolean validateData(boolean showWarn, boolean allowModify) {
                    // The superclass check runs first. The extra threshold check below is only
                    // reached when it passes.
                    if (!super.validateData(showWarn, allowModify)) return false;
                    
                    // make sure the threshold value is set if the exponent is set
                    if (d_thresholdValue.isEnabled() && (d_thresholdValue.getValue() == null)) {
                        if (showWarn)
                            showInvalidEntryMessage(this,	Intl.__("Threshold temperature value must be specified."));
                        return false;
                    }

                    return true;
                }
	}
	
    /**
     * Forwards to the shared byproducts panel and passes it the material currently being edited.
     */
    public void loadByproducts(ReacByproducts rb, Material currentMat) {
        d_byproductsPanel.loadData(rb, currentMat);
    }
    
    public ReacByproducts saveByproducts() {
        return d_byproductsPanel.saveData();
    }
    
    /**
     * Loading a rate also sets which radio button is selected.
     */
    public void loadRate(SolidReaction.Rate rate){
        d_ratePanel.loadData(rate);
    }
    
    /**
     * Builds a new Rate from the current field values, which should already have passed
     * validation.
     */
    public SolidReaction.Rate saveRate(){
        return d_ratePanel.saveData();
    }
        
}
