/*
 * Builds a labelled row for choosing and editing a time function: a combo box lists the enabled
 * function kinds, and a panel beside it holds one editor per kind, with only the editor for the
 * current selection visible. The constructor reads bit flags to decide which kinds appear and in
 * what combo positions. Changing the combo runs updateComponents before any other listener, which
 * swaps the visible editor and the label's tooltip. loadFunction pushes a function into the fields
 * and selection, and saveFunction rebuilds a function from them. The Custom kind keeps its ramp in
 * a RampAction that opens an editing dialog from the panel's button.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JButton;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.Ramp;
import eltabex.domain.TimeFunction;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.Modifiable;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.theUtil;

/**
 * Creates a combo-box along with the appropriate editing field(s) for editing
 * a TimeFunction.
 */
public class TimeFunctionEditor
{
	/**
	 * Combo position of each kind, or -1 when its flag was not passed; positions are handed out in
	 * the fixed order Default, Auto, Tanh, TSquared, Custom.
	 */
	public final int IX_DEFAULT;
	public final int IX_AUTO;
	public final int IX_TANH;
	public final int IX_TSQUARED;
	public final int IX_FROM_TABLE;

	//grunt work done via bitwise math
	//omitting an option results in the
	//option being invisible, the index
	//being set to -1
	public static final int DEFAULT=1;
	public static final int AUTO=2;
	public static final int TANH=4;
	public static final int TSQUARED=8;
	public static final int CUSTOM=16;

	/**
	 * Combo items; saveFunction compares the selected item to these by identity, which works
	 * because the combo holds these same instances.
	 */
	public static final String STR_DEFAULT =Intl.__("Default");
	public static final String STR_AUTO =Intl.__("Automatic");
	public static final String STR_TANH =Intl.__("Tanh");
	public static final String STR_TSQUARED =Intl.__("<html>T<sup>2</sup></html>");
	public static final String STR_CUSTOM =Intl.__("Custom");

	private guiComboBox<String> d_combo;
	private guiLabel d_rampLab;
	private guiUnitDoubleField d_tanhFld;
	private guiUnitDoubleField d_tsquaredFld;
	private guiUnitDoubleField d_defaultFld;
	private guiUnitDoubleField d_autoFld;
	private JButton d_button;
	private guiPanel d_panel;
	/**
	 * Maps Integer combo indices to String tooltips for the label; null means no tooltips.
	 */
	private Hashtable d_tipTable=null;
	private RampAction d_rampAction;

	public TimeFunctionEditor(String sTitle,int nComboOptions)
	{
		this(sTitle,nComboOptions,true);
	}
	public TimeFunctionEditor(String sTitle,int nComboOptions,boolean bRequiresT0)
	{
		int nComboIndex=0;
		boolean bVisible=true;

		// Updates the visible editor before listeners see the selection change
		d_combo=new PreFireComboBox();

		GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        UnitSystem currentUS=EltaBex.getApp_2().getUnitSystem();
        d_rampLab= new guiLabel(sTitle+":");
        
        // Time
        d_tanhFld = new guiUnitDoubleField(currentUS.getTimeUnit());
        d_tsquaredFld= new guiUnitDoubleField(currentUS.getTimeUnit());
        d_defaultFld = new guiUnitDoubleField(currentUS.getTimeUnit());
        d_autoFld = new guiUnitDoubleField(currentUS.getTimeUnit());
        d_defaultFld.setEditable(false);
        d_autoFld.setEditable(false);
        d_button= new JButton(Intl.__("Edit Values")+"...");
        
        d_tanhFld.setValueRange(UnitDoubleVR.above(0,SI.SECOND,true));
        d_tsquaredFld.setValueRange(UnitDoubleVR.above(0,SI.SECOND,true));
        d_defaultFld.setValue(TimeFunction.newDefault().val);
        d_tanhFld.setValue(new TimeFunction.TanH().val);
        d_tsquaredFld.setValue(new TimeFunction.TSquared().val);

        // Every editor takes the button's preferred width and the value field's preferred height,
        // so the visible editor keeps the same size whichever kind is selected.
        Dimension d = d_defaultFld.getPreferredSize();
        d.width = d_button.getPreferredSize().width;
        d_tanhFld.setPreferredSize(d);
        d_tsquaredFld.setPreferredSize(d);
        d_defaultFld.setPreferredSize(d);
        d_autoFld.setPreferredSize(d);
        d_button.setPreferredSize(d);
        
        d_panel=new guiPanel(gbl);

        // The panel is the Modifiable owner, so a changed custom ramp marks it modified.
        d_rampAction = new RampAction(d_panel,bRequiresT0);
        d_button.addActionListener(d_rampAction);
        
        if((nComboOptions&DEFAULT)!=0)
        {
        	// Only the option that ends up at index 0 starts visible, matching the combo's first
        	// item.
        	d_defaultFld.setVisible(nComboIndex==0);
        	d_combo.addItem(STR_DEFAULT);
			IX_DEFAULT=nComboIndex++;
			d_panel.add(d_defaultFld,gbc);
        }
    	else IX_DEFAULT=-1;

		if((nComboOptions&AUTO)!=0)
		{
        	d_autoFld.setVisible(nComboIndex==0);
			d_combo.addItem(STR_AUTO);
			IX_AUTO=nComboIndex++;
			d_panel.add(d_autoFld,gbc);
    	}
    	else IX_AUTO=-1;

		if((nComboOptions&TANH)!=0)
		{
        	d_tanhFld.setVisible(nComboIndex==0);
			d_combo.addItem(STR_TANH);
			IX_TANH=nComboIndex++;
			d_panel.add(d_tanhFld,gbc);
    	}
    	else IX_TANH=-1;

		if((nComboOptions&TSQUARED)!=0)
		{
        	d_tsquaredFld.setVisible(nComboIndex==0);
			d_combo.addItem(STR_TSQUARED);
			IX_TSQUARED=nComboIndex++;
			d_panel.add(d_tsquaredFld,gbc);
    	}
    	else IX_TSQUARED=-1;

		if((nComboOptions&CUSTOM)!=0)
		{
			d_button.setVisible(nComboIndex==0);
			d_combo.addItem(STR_CUSTOM);
			IX_FROM_TABLE=nComboIndex++;
			d_panel.add(d_button,gbc);
		}
		else IX_FROM_TABLE = -1;
		// Called after all items are added so the minimum size fits the widest label.
		d_combo.setMinimumSize(d_combo.getPreferredSize());
		// Selects Default when that option exists; otherwise the default function is matched by
		// its type.
		loadFunction(TimeFunction.newDefault());
	}
	/**
	 * Places label, combo and editor in three adjacent columns from col on one row, with a 6-pixel
	 * gap after the first two; only the editor gets the caller's right inset and only the label
	 * gets the left inset.
	 */
	public void addToPanel(guiPanel pnl,int col,int row,int top,int left,int bottom,int right)
	{
		GridBagUtil.add(pnl,getLabel(),	        col+0, row,1,1, top,left,      bottom,6,     GridBagConstraints.NONE,      0,0,  GridBagConstraints.WEST);
		GridBagUtil.add(pnl,getCombo(), 		col+1, row,1,1, top,0,         bottom,6,     GridBagConstraints.HORIZONTAL,0,0,  GridBagConstraints.WEST);
		GridBagUtil.add(pnl,getEditor(),		col+2, row,1,1, top,0,         bottom,right, GridBagConstraints.HORIZONTAL,0,0,  GridBagConstraints.WEST);
	}
	private class PreFireComboBox extends guiComboBox
	{
		protected void fireActionEvent()
		{
			updateComponents();
			super.fireActionEvent();
		}		
	}
	/**
	 * Shows the editor whose index equals the current selection and hides the others, then sets
	 * the label tooltip from the lookup table keyed by that index.
	 */
	public void updateComponents()
	{
		//Set the visibility of the editors accordingly
		boolean bDefault = d_combo.getSelectedIndex()==IX_DEFAULT;
		boolean bAuto = d_combo.getSelectedIndex()==IX_AUTO;
		boolean bTanh = d_combo.getSelectedIndex()==IX_TANH;
		boolean bTSquared = d_combo.getSelectedIndex()==IX_TSQUARED;
		boolean bFromTable = d_combo.getSelectedIndex()==IX_FROM_TABLE;
		d_defaultFld.setVisible(bDefault);
		d_autoFld.setVisible(bAuto);
		d_tanhFld.setVisible(bTanh);
		d_tsquaredFld.setVisible(bTSquared);
		d_button.setVisible(bFromTable);
		
		//do the tool tips
		if(d_tipTable!=null&&d_tipTable.containsKey(new Integer(d_combo.getSelectedIndex())))
			d_rampLab.setToolTipText((String)d_tipTable.get(new Integer(d_combo.getSelectedIndex())));
		else d_rampLab.setToolTipText(null);
	
		// Revalidates so the panel lays out again after the visibility changes.
		d_panel.revalidate();
	}
	/**
	 * Returns null when the selected item matches none of the four handled strings, which includes
	 * Auto and an empty selection.
	 */
	public TimeFunction<?> saveFunction()
	{
		TimeFunction rateRampup=null;
 		String selItem =(String)d_combo.getSelectedItem();

		if(selItem==STR_CUSTOM)	rateRampup = new TimeFunction.Custom(d_rampAction.d_ramp);
		else if(selItem==STR_TSQUARED) rateRampup = new TimeFunction.TSquared(d_tsquaredFld.getValue());
		else if(selItem==STR_TANH)	rateRampup = new TimeFunction.TanH(d_tanhFld.getValue());
		else if(selItem==STR_DEFAULT) rateRampup = TimeFunction.newDefault();
		return rateRampup;
	}
	/**
	 * Selects the item matching func and loads its value into the field or ramp for that kind; any
	 * other function kind clears the selection to -1.
	 */
	public void loadFunction(TimeFunction func)
	{
		TimeFunction defFunc = TimeFunction.newDefault();
		// Checked first, so a function equal to the default is shown as Default, when that option
		// is present, even if it is a TanH or TSquared.
		if (IX_DEFAULT!=-1 && defFunc.equals(func))
			d_combo.setSelectedItem(STR_DEFAULT);
		else if (func instanceof TimeFunction.TanH) {
			d_tanhFld.setValue((UnitDouble)func.val);
			d_combo.setSelectedItem(STR_TANH);
		}
		else if (func instanceof TimeFunction.TSquared) {
			d_tsquaredFld.setValue((UnitDouble)func.val);
			d_combo.setSelectedItem(STR_TSQUARED);
		}
		else if (func instanceof TimeFunction.Custom) {
			// Replaces the ramp the Edit Values dialog will open with, without marking anything
			// modified.
			d_rampAction.d_ramp = (Ramp)func.val;
			d_combo.setSelectedItem(STR_CUSTOM);
		}
		else d_combo.setSelectedIndex(-1);
		
	}
	public Component[] getComponents()
	{
		return new Component[]{d_panel,d_combo,d_rampLab};
	}
	
	public guiLabel getLabel()
	{
		return d_rampLab;
	}
	public guiComboBox getCombo()
	{
		return d_combo;
	}
	public guiPanel getEditor()
	{
		return d_panel;
	}
	public JButton getButton()
	{
		return d_button;
	}
	public guiUnitDoubleField getTanhField()
	{
		return d_tanhFld;
	}
	public guiUnitDoubleField getTsquaredField()
	{
		return d_tsquaredFld;
	}
	public guiUnitDoubleField getAutoField()
	{
		return d_autoFld;
	}
	public void setToolTipLookUp(Hashtable h)
	{
		d_tipTable=h;
	}
	/**
	 * Holds the custom ramp and opens the ramp dialog when the button is pressed; it starts with
	 * an empty ramp of time against unitless values.
	 */
	public static class RampAction implements ActionListener
	{
		private Modifiable d_owner;
		private Ramp d_ramp;
		private boolean d_requiresT0;

		public RampAction(Modifiable owner,boolean bRequiresT0)
		{
			d_owner = owner;
			d_ramp = new Ramp(new ArrayList<>(0),UnitSystem.TIME,UnitSystem.UNITLESS);
			d_requiresT0=bRequiresT0;
		}
		public Ramp getRamp()
		{
			return d_ramp;
		}
		public void setRamp(Ramp ramp)
		{
			d_ramp=ramp;
		}
		public void actionPerformed(ActionEvent e)
		{
			RampTimeDlg rampDlg = new RampTimeDlg(d_ramp,d_requiresT0);
			if (rampDlg.doModal() == guiDialog.BUTTON_OK) {
				Ramp postRamp = rampDlg.getRamp();
				// The owner is flagged modified only when OK is pressed and the ramp actually
				// differs; Cancel or an unchanged ramp leaves both the ramp and the flag alone.
				if (!theUtil.equal(d_ramp,postRamp)) {
					d_ramp = postRamp;
					d_owner.setModified(true);
				}
			}
		}
	}
}
