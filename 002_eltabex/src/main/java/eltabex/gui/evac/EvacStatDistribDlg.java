/*
 * Modal OK/Cancel dialog that edits a statistical distribution. A combo box picks the distribution
 * type, and five fields hold its values: mean, low and high in a given unit, plus two unitless
 * parameters. Each field and its label are enabled only when the chosen type uses them. Values go
 * in and out as a Map keyed by the DIST_* constants: setValues fills the fields and selects the
 * type, and getValues reads every field back. Type codes are combo indices minus one, so "Unset"
 * is -1.
 */
package eltabex.gui.evac;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JDialog;

import org.jscience.physics.units.Unit;

import eltabex.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

/**
 * Statistical distribution dialog
 */
public class EvacStatDistribDlg extends guiDialog {
	private guiUnitDoubleField d_mean;
	private guiUnitDoubleField d_low;
	private guiUnitDoubleField d_high;
	private guiDoubleField d_para;
	private guiDoubleField d_para2;

	private guiComboBox d_cbType;
	private guiLabel d_lblMean;
	private guiLabel d_lblLow;
	private guiLabel d_lblHigh;
	private guiLabel d_lblPara;
	private guiLabel d_lblPara2;
	
	// the first combo-box entry ("Unset") maps to type -1
	private static final int typeFromCbIndex(int ix) { return ix-1; }
	/**
	 * Inverse of typeFromCbIndex: type 3 maps to combo index 4, which is "Gamma".
	 */
	private static final int cbIndexFromType(int type) { return type+1; }


	/**
	 * The unit u applies only to the mean, low and high fields; the two parameter fields carry
	 * plain doubles.
	 */
	public EvacStatDistribDlg(JDialog owner, Unit u) {
		super(owner,Intl.__("Statistical Distribution"),BUTTON_OK | BUTTON_CANCEL);
		
		d_mean = new guiUnitDoubleField(u);
		d_low = new guiUnitDoubleField(u);
		d_high = new guiUnitDoubleField(u);
		d_para = new guiDoubleField();
		d_para2 = new guiDoubleField();

		guiLabel lblType = new guiLabel(Intl.__("Distribution:"));
		// The entry order fixes the type codes: Constant 0, Uniform 1, Truncated Normal 2, Gamma
		// 3, and so on to Gumbel 10.
		d_cbType = new guiComboBox(
				new Object[]{
						Intl.__("Unset"), Intl.__("Constant"), Intl.__("Uniform"), Intl.__("Truncated Normal"), Intl.__("Gamma"), Intl.__("Normal"),
						Intl.__("Log Normal"), Intl.__("Beta"), Intl.__("Triangular"), Intl.__("Weibull"), Intl.__("Exponential"), Intl.__("Gumbel")
				});
		
		guiPanel content = getDialogPane();
		content.setLayout(new GridBagLayout());
		
		guiPanel typePanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(typePanel,lblType,0,0,1,1,0,0,0,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(typePanel,d_cbType,1,0,1,1,0,0,0,0,GridBagConstraints.NONE,0,0,GridBagConstraints.EAST);
		
		// Grid rows: 0 holds the type selector, 1 the mean, 2 the min/max pair, and 3 the two
		// parameters.
		int r = 0;
		GridBagUtil.add(content,typePanel,0,r,4,1,0,0,12,0,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		r++;
		d_lblMean = new guiLabel(Intl.__("x:"));
		GridBagUtil.add(content,d_lblMean,0,r,1,1,0,18,6,2,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(content,d_mean,1,r,1,1,0,6,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		r++;
		d_lblLow = new guiLabel(Intl.__("x[min]:"));
		d_lblHigh = new guiLabel(Intl.__("x[max]:"));
		GridBagUtil.add(content,d_lblLow,0,r,1,1,0,18,6,2,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(content,d_low,1,r,1,1,0,6,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(content,d_lblHigh,2,r,1,1,0,0,6,2,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(content,d_high,3,r,1,1,0,6,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		
		r++;
		d_lblPara = new guiLabel("\u03b1:");
		d_lblPara2 = new guiLabel("\u03bb ( \u03b2 )"+":");
		GridBagUtil.add(content,d_lblPara,0,r,1,1,0,18,6,2,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(content,d_para,1,r,1,1,0,6,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(content,d_lblPara2,2,r,1,1,0,0,6,2,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		GridBagUtil.add(content,d_para2,3,r,1,1,0,6,6,12,GridBagConstraints.NONE,0,0,GridBagConstraints.WEST);
		
		// Every change of the selected type re-runs updateEnabled, so the fields track the choice.
		d_cbType.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateEnabled();
			}
		});
		
		// Applies the enabled state for the combo box's initial selection before any item event
		// has fired.
		updateEnabled();
	}

	private void updateEnabled() {
		// For example, "Truncated Normal" is index 3, which gives type 2. That type enables mean,
		// low, high and the first parameter, but not the second.
		int type = typeFromCbIndex(d_cbType.getSelectedIndex());
		// Type -1 ("Unset") matches none of these lists, so every field is disabled. Type 10
		// (Exponential) enables only the first parameter, and type 1 (Uniform) enables only low
		// and high.
		boolean enableMean = (type == 0 ||
				type == 2 ||
				type == 4 ||
				type == 5 ||
				type == 7);
		boolean enableLow = (type == 1 ||
				type == 2 ||
				type == 7);
		boolean enableHigh = (type == 1 ||
				type == 2 ||
				type == 5 ||
				type == 7);
		boolean enablePara = (type == 2 ||
				type == 3 ||
				type == 4 ||
				type == 5 ||
				type == 6 ||
				type == 8 ||
				type == 9 ||
				type == 10 );
		boolean enablePara2 = (type == 3 ||
				type == 5 ||
				type == 6 ||
				type == 8 ||
				type == 9);

		// Each label is enabled or disabled together with its field, so an unused value appears
		// greyed out.
		setEnabled(enableMean,d_lblMean,d_mean);
		setEnabled(enableLow,d_lblLow,d_low);
		setEnabled(enableHigh,d_lblHigh,d_high);
		setEnabled(enablePara,d_lblPara,d_para);
		setEnabled(enablePara2,d_lblPara2,d_para2);
	}

	public static final String DIST = "dist";
	public static final String DIST_MEAN = "dist_mean";
	public static final String DIST_PARA = "dist_para";
	public static final String DIST_PARA2 = "dist_para2";
	public static final String DIST_LOW = "dist_low";
	public static final String DIST_HIGH = "dist_high";

	/**
	 * The map must hold an Integer under DIST, because unboxing a missing entry throws
	 * NullPointerException. Entries of the wrong type fail their casts with ClassCastException.
	 */
	public void setValues(Map<String,Object> values) {
		d_mean.setValue((UnitDouble) values.get(DIST_MEAN));
		d_low.setValue((UnitDouble) values.get(DIST_LOW));
		d_high.setValue((UnitDouble) values.get(DIST_HIGH));
		d_para.setValue((Double) values.get(DIST_PARA));
		d_para2.setValue((Double) values.get(DIST_PARA2));

		// The variable holds a combo index, not a type code; for example, type 0 selects index 1,
		// "Constant".
		int type = cbIndexFromType((Integer) values.get(DIST));
		d_cbType.setSelectedIndex(type);
	}

	/**
	 * Every field is read whatever its enabled state, so the map also carries values that the
	 * chosen type ignores.
	 */
	public Map<String,Object> getValues() {
		Map<String,Object> dest = new HashMap<String,Object>();
		dest.put(DIST,typeFromCbIndex(d_cbType.getSelectedIndex()));	
		dest.put(DIST_MEAN,d_mean.getValue());
		dest.put(DIST_LOW,d_low.getValue());
		dest.put(DIST_HIGH,d_high.getValue());
		dest.put(DIST_PARA,d_para.getValue());
		dest.put(DIST_PARA2,d_para2.getValue());
		return dest;
	}

	/**
	 * Applies one enabled flag to any number of components.
	 */
	public void setEnabled(boolean flag, JComponent... comps) {
		for (JComponent c : comps) c.setEnabled(flag);
	}
}
