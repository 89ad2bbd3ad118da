/*
 * Builds a Swing form that edits one SmokeLinkModel: a description, an obscuration threshold, a
 * smoke species, and one of two detector specifications whose fields sit on cards chosen by a
 * combo box. Every text field's document, and the combo's own listener, report to one shared Comm,
 * which passes changes on to observers registered through addObserver. init copies a model into
 * the fields, or disables the panel for null, and then clears the modified flag. commit writes the
 * fields back into the given model, replaces its spec according to the selected card, clears the
 * task manager's history and clears the modified flag again.
 */
package eltabex.gui.devices;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observer;

import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Comm;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;

public class SmokeLinkModelEditor
implements IEditor<SmokeLinkModel> {

	/**
	 * Fills rows 1 to 3 of d_edPanel, then puts the card panel across three columns below them. It
	 * ends with init(null), so a new editor starts disabled and unmodified.
	 */
	public SmokeLinkModelEditor() {
		// Make GUI
		guiLabel fyiLbl = new guiLabel(Intl.__("Description:")); //$NON-NLS-1$
		d_fyi = new guiTextField();
		// Each keystroke in this document reaches d_comm, so observers see edits as they are
		// typed.
		d_fyi.getDocument().addDocumentListener(d_comm);
		
		// Units are read once here, so the unit labels keep the text of the units in force when
		// the editor was built.
		UnitSystem units = getUnits();
		Unit otU = units.getObscurationUnit();
		Unit lenU = units.getLengthUnit();

		
		
		d_ot = new guiConstUnitDoubleField(otU);
		d_ot.getDocument().addDocumentListener(d_comm);
		
		// Row 0 of d_edPanel stays empty; the first row of fields goes on row 1.
		int row = 1;
		GridBagUtil.add(d_edPanel, fyiLbl,
				0,row, 1,1, 0,0, 6,12, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
		GridBagUtil.add(d_edPanel, d_fyi,
				1,row, 5,1, 0,0, 6,6, GridBagConstraints.HORIZONTAL, 1.0,0.0, GridBagConstraints.WEST);
		row++;
		
		Component otLab = new guiLabel(
			new StringBuilder().append(Intl.__("Obscuration Threshold")).append(":").toString());
		d_otULab = new guiLabel(otU.toString());
		GridBagUtil.add(d_edPanel, otLab,
				0,row, 1,1, 0,0, 6,12, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
		GridBagUtil.add(d_edPanel, d_ot,
				1,row, 1,1, 0,0, 6,6, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
		GridBagUtil.add(d_edPanel, d_otULab,
				2,row, 1,1, 0,0, 6,0, GridBagConstraints.NONE, 1.0,0.0, GridBagConstraints.WEST);
		row++;

		guiLabel smokeSpecLbl = new guiLabel(Intl.__("Smoke Species:")); //$NON-NLS-1$
		d_smokeSpecies = new ExSpecComboBox(
			EltaBex.getApp_2().getMediator().getExSpecList(), null, Intl.__("Default")); //$NON-NLS-1$
		GridBagUtil.add(d_edPanel, smokeSpecLbl,
				0,row, 1,1, 0,0, 6,6, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
		GridBagUtil.add(d_edPanel, d_smokeSpecies,
				1,row, 2,1, 0,0, 6,0, GridBagConstraints.NONE, 1.0,0.0, GridBagConstraints.WEST);
		row++;

		
		// Spec
		Component optLab = new guiLabel(
			new StringBuilder().append(Intl.__("Detector Specification")).append(":").toString());
		// commit compares the selected item to these same constants with ==, so the combo must
		// hold these exact String objects and not equal copies.
		String[] options = { HESKESTAD, CLEARY };
		d_cb = new guiComboBox<>(options);

		//--- Data Entry Fields ------------------------------------------------
		new JSeparator(SwingConstants.HORIZONTAL);
		// The card names are the combo strings, so the selected text can pick the card directly in
		// cards.show.
		final CardLayout cards = new CardLayout(0, 0);
		final guiPanel cardPanel = new guiPanel(cards);

		guiPanel hPanel = new guiPanel(new GridBagLayout());
		guiPanel cPanel = new guiPanel(new GridBagLayout());

		
		cardPanel.add(hPanel, HESKESTAD);
		cardPanel.add(cPanel, CLEARY);
		cards.addLayoutComponent(hPanel, HESKESTAD);
		cards.addLayoutComponent(cPanel, CLEARY);
		
		GridBagUtil.add(d_edPanel, optLab,
				0,row, 1,1, 0,0, 12,12, GridBagConstraints.NONE, 0.0,0.0,
				GridBagConstraints.WEST);
		GridBagUtil.add(d_edPanel, d_cb,
				1,row, 2,1, 0,0, 12,6, GridBagConstraints.NONE, 0.0,0.0,
				GridBagConstraints.WEST);
		row++;
		
		GridBagUtil.add(d_edPanel, cardPanel,
				0, row, 3,1, 0,30, 0,0, GridBagConstraints.BOTH,1.0,1.0,
				GridBagConstraints.NORTHWEST);
		
		d_cb.addActionListener(new ActionListener() {
			// Starts at HESKESTAD because that is the first option and so the combo's initial
			// selection.
			private Object last = HESKESTAD;
			@Override
			public void actionPerformed(ActionEvent evt) {
				Object cur = d_cb.getSelectedItem();
				// Only a real change of item switches the card, marks the panel modified and
				// notifies observers; picking the same item again does nothing.
				if (cur != last) {
					cards.show(cardPanel,
							   ((String)d_cb.getSelectedItem())
							   .toString());
					d_edPanel.setModified(true);
					d_comm.touch(this);
					last = cur;
				}	
			}
		});

		
		//--- Heskestad
		d_hlen = new guiConstUnitDoubleField(lenU);
		d_hlen.getDocument().addDocumentListener(d_comm);

		// Row numbering restarts because the Heskestad field sits on its own panel, hPanel, with
		// its own grid.
		row = 0;
		Component hlenLab = new guiLabel(
			new StringBuilder().append(Intl.__("Characteristic Length")).append(":").toString());
		d_hlenULab = new guiLabel(lenU.toString());
		
		GridBagUtil.add(hPanel, hlenLab,
				0,row, 1,1, 0,0, 0,12, GridBagConstraints.NONE, 0.0,0.0, GridBagConstraints.WEST);
		GridBagUtil.add(hPanel, d_hlen,
				1,row, 1,1, 0,0, 0,6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.EAST);
		GridBagUtil.add(hPanel, d_hlenULab,
				2,row, 1,1, 0,0, 0,0, GridBagConstraints.NONE, 1.0,0.0, GridBagConstraints.WEST);
		
		GridBagUtil.addGlue(hPanel);

		
		//--- Cleary
		d_cAlphaC = new guiDoubleField();
		d_cBetaC  = new guiDoubleField();
		d_cAlphaE = new guiDoubleField();
		d_cBetaE  = new guiDoubleField();

		d_cAlphaC.getDocument().addDocumentListener(d_comm);
		d_cBetaC .getDocument().addDocumentListener(d_comm);
		d_cAlphaE.getDocument().addDocumentListener(d_comm);
		d_cBetaE .getDocument().addDocumentListener(d_comm);

		Component alphaCLab = new guiLabel("Alpha C:"); //$NON-NLS-1$
		Component betaCLab  = new guiLabel("Beta C:"); //$NON-NLS-1$
		Component alphaELab = new guiLabel("Alpha E:"); //$NON-NLS-1$
		Component betaELab  = new guiLabel("Beta E:"); //$NON-NLS-1$
		
		// The Cleary grid has two column pairs: the C values in columns 0 and 1, the E values in
		// columns 2 and 3, each with alpha above beta.
		int cCol = 0;
		row = 0;
		GridBagUtil.add(cPanel, alphaCLab,
				cCol+0,row, 1,1, 0,0, 6,12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(cPanel, d_cAlphaC,
				cCol+1,row, 1,1, 0,0, 6,30, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		row++;
		
		GridBagUtil.add(cPanel, betaCLab,
				cCol+0,row, 1,1, 0,0, 0,12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(cPanel, d_cBetaC,
				cCol+1,row, 1,1, 0,0, 0,30, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);

		cCol = 2;
		row = 0;
		GridBagUtil.add(cPanel, alphaELab,
				cCol+0,row, 1,1, 0,0, 6,12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(cPanel, d_cAlphaE,
				cCol+1,row, 1,1, 0,0, 6,0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		row++;
		
		GridBagUtil.add(cPanel, betaELab,
				cCol+0,row, 1,1, 0,0, 0,12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(cPanel, d_cBetaE,
				cCol+1,row, 1,1, 0,0, 0,0, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.addGlue(cPanel);

		
		
		init(null);
	} // End SmokeLinkModelEditor


	/**
	 * Looked up through the application on each call, not cached.
	 */
	private static UnitSystem getUnits() {
		return EltaBex.getApp_2().getUnitSystem();
	}


	@Override
	public void addObserver(Observer o){ d_comm.addObserver(o); }
	@Override
	public void removeObserver(Observer o){ d_comm.deleteObserver(o); }
	
	@Override
	public void init(SmokeLinkModel model) {
		// For null the panel is only disabled; the fields keep whatever they showed before.
		d_edPanel.setEnabled(model != null);
		if(model != null){
			d_fyi.setText(model.getFYI());
			// Loads the default Cleary and then the default Heskestad values, so both cards hold
			// defaults before the model's own spec overwrites one of them below.
			initSpec(new SmokeLinkModel.Cleary());
			initSpec(new SmokeLinkModel.Heskestad());

			
			d_ot.setValue(model.getActivationObscuration());
			// This must come after the defaults so that the combo, and with it the visible card,
			// ends on the model's own spec.
			initSpec(model.getSpec());
			d_smokeSpecies.setSelectedItem(model.getSmokeSpecies());
		}
		
		// initSpec changes the combo selection, which fires the listener that sets the modified
		// flag; clearing it here keeps a freshly loaded model unmodified.
		d_edPanel.setModified(false);
	}// End init	
	
	
	
	/**
	 * Selects the spec's combo item and fills that card's fields from the spec; a spec of any
	 * other type changes nothing.
	 */
	private void initSpec(SmokeLinkModel.ISpec spec) {
		if (spec instanceof SmokeLinkModel.Heskestad) {
			SmokeLinkModel.Heskestad hmodel =
				(SmokeLinkModel.Heskestad) spec;
			d_cb.setSelectedItem(HESKESTAD);
			d_hlen.setValue(hmodel.d_length);
		} else if (spec instanceof SmokeLinkModel.Cleary) {
			SmokeLinkModel.Cleary cmodel = (SmokeLinkModel.Cleary) spec;
			d_cb.setSelectedItem(CLEARY);
			d_cAlphaC.setValue(cmodel.d_cAlpha);
			d_cBetaC .setValue(cmodel.d_cBeta);
			d_cAlphaE.setValue(cmodel.d_eAlpha);
			d_cBetaE .setValue(cmodel.d_eBeta);
		}
	}
	

	@Override
	public boolean isModified(){
		return d_edPanel.isModified();
	}//End isModified
	
	
	@Override
	public SmokeLinkModel preview(SmokeLinkModel model){
		// No preview is built; callers always get null.
		return null;
	}

	
	/**
	 * Expects a non-null model and pending edits; both are checked only when assertions are
	 * enabled.
	 */
	@Override
	public SmokeLinkModel commit(SmokeLinkModel model){
		assert model != null;
		assert this.isModified();
		
		model.setFYI(d_fyi.getText());
		
		getUnits().getLengthUnit();
		getUnits().getObscurationUnit();
		// Relies on the constant-unit field returning its value as a UnitDouble.
		UnitDouble obs = (UnitDouble)d_ot.getValue();
		model.setActivationObscuration(obs);

		model.setSmokeSpecies((ExSpec)d_smokeSpecies.getSelectedItem());

		// Identity comparison with the constants; if neither matches, the model keeps its old
		// spec.
		if (d_cb.getSelectedItem() == HESKESTAD) {

			model.setSpec(new SmokeLinkModel.Heskestad(
					(UnitDouble)d_hlen.getValue()));
		} else if (d_cb.getSelectedItem() == CLEARY) {
			// Each Cleary field must hold a number, since a null value throws NullPointerException
			// when unboxed here.
			model.setSpec(new SmokeLinkModel.Cleary(
				((Double)d_cAlphaC.getValue()).doubleValue(),
				((Double)d_cBetaC .getValue()).doubleValue(),
				((Double)d_cAlphaE.getValue()).doubleValue(),
				((Double)d_cBetaE .getValue()).doubleValue()
			));
		}
		
		
		//--- Update_Domain ---------------------------
		EltaBex pySim = EltaBex.getApp_2();
		PyroMod pyMod = pySim.getMediator();
		// The model was changed by direct setter calls rather than through tasks, and the task
		// manager's whole history is then cleared.
		pyMod.getTaskManager().clearHistory();	//WARNING:	Clear all history!
		//---------------------------------------------
		d_edPanel.setModified(false);
		return model;
	}//End commit


	@Override
	public guiPanel getEditorPanel(){ return d_edPanel; }

	/**
	 * Holds the modified flag that isModified reports and that init and commit reset.
	 */
	private final guiPanel d_edPanel = new guiPanel(new GridBagLayout());
	/**
	 * One observable shared by every field listener and by the combo listener.
	 */
	private final Comm d_comm = new Comm();

	private final guiTextField d_fyi;
	
	private final guiLabel d_otULab;
	private final guiConstUnitDoubleField d_ot;

	private final ExSpecComboBox d_smokeSpecies;

	private final guiComboBox<String> d_cb;

	private final guiLabel d_hlenULab;
	private final guiConstUnitDoubleField d_hlen;

	private final guiDoubleField d_cAlphaC, d_cBetaC, d_cAlphaE, d_cBetaE;

	/**
	 * Localized once and used both as combo items and as card names.
	 */
	private final static String HESKESTAD = Intl.__("Heskestad Model"); //$NON-NLS-1$
	private final static String CLEARY    = Intl.__("Cleary Model"); //$NON-NLS-1$	
} // End SmokeLinkModelEditor
