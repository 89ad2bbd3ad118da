/*
 * Provides a Swing editor for one reaction: a description field above four tabs (Fuel, Fire
 * Suppression, Byproducts, Soot), each tab an inner panel with its own loadData and saveData. init
 * enables the editor and copies a reaction into the panels through loadReactions; commit and
 * preview write the panel values back into the caller's object through saveReaction. Soot settings
 * travel nested inside the byproducts, so the byproducts panel loads and saves the soot panel and
 * adds or removes the Soot tab according to the soot yield. Every panel reads its units from the
 * shared d_currentUS when it is built.
 */
package eltabex.gui.reaction;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.sourceforge.jeuclid.swing.JMathComponent;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.reaction.Byproducts;
import eltabex.domain.reaction.FireSuppression;
import eltabex.domain.reaction.Fuel;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.reaction.Soot;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;

/**
 * Implements IEditor for Reaction objects; one instance is reused, with init called for each
 * reaction shown and commit or preview called to write the edited values back into a reaction
 * object.
 */
public class ReactionConfigPanel extends guiPanel
    implements IEditor<eltabex.domain.reaction.Reaction> {

    /**
     * Free-text description, stored on the reaction with setFYI and read back with getFYI.
     */
    private guiTextField d_fyiFld;
    private ReactionList d_reacList;
    /**
     * Tab order is fixed at construction as Fuel, Fire Suppression, Byproducts, Soot;
     * ByproductsPanel reads a tab count of 4 as "Soot tab present" and 3 as "Soot tab removed", so
     * adding another tab would break that test.
     */
    private final JTabbedPane d_tabs;
    private FuelPanel d_fuelPanel;
    private FireSupPanel d_fireSupPanel;
    private ByproductsPanel d_byproductsPanel;
    private SootPanel d_sootPanel;

    public ReactionConfigPanel() {

        final EltaBex pySim = EltaBex.getApp_2();
        final PyroMod pyMod = pySim.getMediator();

        d_reacList = pyMod.getReactions();

        // The sub-panels are built before any setEnabled call because the overridden setEnabled
        // touches each of them; their constructors read d_currentUS, which its field initializer
        // has already set before this constructor body runs.
        d_fuelPanel = new FuelPanel();
        d_fireSupPanel = new FireSupPanel();
        d_byproductsPanel = new ByproductsPanel();
        d_sootPanel = new SootPanel();

        // All four tabs start present; the Soot tab is later removed or re-added by
        // ByproductsPanel, always at the end, according to the soot yield.
        d_tabs = new JTabbedPane();
        d_tabs.addTab(Intl.__("Fuel"), d_fuelPanel);
        d_tabs.addTab(Intl.__("Fire Suppression"), d_fireSupPanel);
        d_tabs.addTab(Intl.__("Byproducts"), d_byproductsPanel);
        d_tabs.addTab(Intl.__("Soot"), d_sootPanel);

        getEditorPanel().setLayout(new GridBagLayout());

        d_fyiFld = new guiTextField();

        // Row 0 holds the description label and its horizontally stretching field; row 1 gives the
        // tabbed pane both columns and lets it fill the remaining space in both directions.
        GridBagUtil.add(this, new guiLabel(Intl.__("Description:")), 0, 0, 1, 1, 0, 0, 12, 6, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_fyiFld, 1, 0, 1, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
        GridBagUtil.add(this, d_tabs, 0, 1, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1, 1, GridBagConstraints.WEST);

        // The editor starts disabled and unmodified; only init with a non-null reaction enables
        // it.
        setEnabled(false);
        setModified(false);
    }

    /**
     * This overridden enabler disables and enables tab panels separately.
     * 
     * @param enabled
     *            if <code>true</code>, enables the controls else disables the
     *            controls
     */
    public void setEnabled(boolean enabled) {
        // The flag is pushed to the soot panel as well, even while its tab is removed, so it
        // matches the rest when the tab comes back.
        super.setEnabled(enabled);
        d_fyiFld.setEnabled(enabled);
        d_sootPanel.setEnabled(enabled);
        d_byproductsPanel.setEnabled(enabled);
        d_fireSupPanel.setEnabled(enabled);
        d_fuelPanel.setEnabled(enabled);
    }

    /**
     * Writes the panel values into dataObj and returns that same object; no validation happens
     * here. After saving, the task manager's history is cleared and the editor is marked
     * unmodified.
     */
    public eltabex.domain.reaction.Reaction commit(eltabex.domain.reaction.Reaction dataObj) {
        saveReaction(dataObj);

        final EltaBex pySim = EltaBex.getApp_2();
        final PyroMod pyMod = pySim.getMediator();
        pyMod.getTaskManager().clearHistory();
        setModified(false);
        return dataObj;
    }

    public guiPanel getEditorPanel() {
        return this;
    }

    /**
     * A null reaction disables all controls without clearing them, so the values of the previously
     * loaded reaction stay visible but cannot be edited.
     */
    public void init(eltabex.domain.reaction.Reaction dataObj) {
        // Reaction may be null.
        setEnabled(dataObj != null);
        if (dataObj != null) loadReactions(dataObj);
        setModified(false);
    }

    /**
     * Validates with both flags false, so no warning dialog is shown and no tab is switched; on
     * failure it returns null and leaves the reaction untouched, otherwise it saves into the given
     * reaction and returns it.
     */
    public eltabex.domain.reaction.Reaction preview(eltabex.domain.reaction.Reaction reaction) {
        if (!validateData(false, false)) {
            return null;
        }
        saveReaction(reaction);
        return reaction;
    }

    /**
     * Requires a non-null reaction. Soot is not loaded directly here: ByproductsPanel.loadData
     * passes the nested soot object to the soot panel and shows or hides the Soot tab.
     */
    public void loadReactions(eltabex.domain.reaction.Reaction dataObj) {

        d_fyiFld.setText(dataObj.getFYI());
        d_fuelPanel.loadData(dataObj.getFuel());
        d_fireSupPanel.loadData(dataObj.getSuppression());
        d_byproductsPanel.loadData(dataObj.getByproducts());
    }

    /**
     * Soot values come back nested inside the Byproducts object built by ByproductsPanel.saveData,
     * so no separate soot setter is needed.
     */
    public void saveReaction(eltabex.domain.reaction.Reaction reac) {
        reac.setFYI(d_fyiFld.getText());
        reac.setFuel(d_fuelPanel.saveData());
        reac.setSuppression(d_fireSupPanel.saveData());
        reac.setByproducts(d_byproductsPanel.saveData());
    }

    /** The current unit system */
    private UnitSystem d_currentUS = ((EltaBex) Application.getApp()).getUnitSystem();

    /**
     * Edits the fuel's atom counts, molecular weight of the other atoms, oxygen and fuel mass
     * fractions and the flame heat release limit; the molecular weight is only active when the
     * other-atom count is above zero.
     */
    private class FuelPanel extends guiPanel {
        private final guiDoubleField d_carbon;
        private final guiDoubleField d_hydrogen;
        private final guiDoubleField d_oxygen;
        private final guiDoubleField d_nitrogen;
        private final guiDoubleField d_other;
        private final guiDoubleField d_ambMassFracO2;
        private final guiDoubleField d_massFracFuel;

        /**
         * These two fields keep values in the fixed units chosen by the unit system at
         * construction; their unit labels show the same units.
         */
        private final guiConstUnitDoubleField d_molWeight;
        private final guiConstUnitDoubleField d_hrrpuaUpLimit;

        private final guiLabel d_molWeightLab;
        private final guiLabel d_molWeightUnitLab;

        private org.jscience.physics.units.Unit d_molWeightUnit;
        private org.jscience.physics.units.Unit d_hrrpuaUnit;

        public FuelPanel() {

            setLayout(new GridBagLayout());

            d_molWeightUnit = d_currentUS.getMolecularWeightUnit();
            // unit id 22: heat release rate per unit area
            d_hrrpuaUnit = d_currentUS.getUnit(UnitSystem.HRRPUA);

            // Atom counts use a lower bound of zero, while the two mass fractions below are
            // limited to the range 0 to 1.
            d_carbon = new guiDoubleField(DoubleVR.above(0, true));
            d_hydrogen = new guiDoubleField(DoubleVR.above(0, true));
            d_oxygen = new guiDoubleField(DoubleVR.above(0, true));
            d_nitrogen = new guiDoubleField(DoubleVR.above(0, true));
            d_other = new guiDoubleField(DoubleVR.above(0, true));
            // The molecular weight may be left empty because it is only needed when other atoms
            // are present.
            d_molWeight = new guiConstUnitDoubleField(d_molWeightUnit,
                UnitDoubleVR.above(0, d_molWeightUnit, false));
            d_molWeight.setEmptyAllowed(true);
            d_ambMassFracO2 = new guiDoubleField(DoubleVR.between(0, 1, true, true));
            d_massFracFuel = new guiDoubleField(DoubleVR.between(0, 1, true, true));
            d_hrrpuaUpLimit = new guiConstUnitDoubleField(d_hrrpuaUnit);

            TitleSeparator speciesTitle = new TitleSeparator(Intl.__("Species"));
            TitleSeparator fuelStreamTitle = new TitleSeparator(Intl.__("Fuel Stream"));

            guiLabel carbLab = new guiLabel(Intl.__("Carbon atoms") + ":");
            guiLabel hydrogenLab = new guiLabel(Intl.__("Hydrogen atoms") + ":");
            guiLabel oxygenLab = new guiLabel(Intl.__("Oxygen atoms") + ":");
            guiLabel nitrogenLab = new guiLabel(Intl.__("Nitrogen atoms") + ":");
            guiLabel otherLab = new guiLabel(Intl.__("Other atoms") + ":");

            d_molWeightLab = new guiLabel(Intl.__("Molecular Weight") + ":");
            d_molWeightUnitLab = new guiLabel(d_molWeightUnit.toString());

            guiLabel ambMassFracLab = new guiLabel(Intl.__("Ambient Oxygen Mass Fraction") + ":");
            guiLabel massFracFuelLab = new guiLabel(Intl.__("Mass Fraction of Fuel in Burner") + ":");

            guiLabel hrrpuaLimitLab = new guiLabel(Intl.__("Upper limit on flame heat release rate:"));
            guiLabel hrrpuaLab = new guiLabel(d_hrrpuaUnit.toString());

            // row is advanced after the last cell of each grid row, so a line without row++ keeps
            // the next control on the same row.
            int row = 0;
            GridBagUtil.add(this, speciesTitle, 0, row++, 5, 1, 12, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, carbLab, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_carbon, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, hydrogenLab, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_hydrogen, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, oxygenLab, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_oxygen, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, nitrogenLab, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_nitrogen, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, otherLab, 0, row, 1, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            // The other-atom count shares its row with the molecular weight label, field and unit,
            // placing the dependent field beside the value that enables it.
            GridBagUtil.add(this, d_other, 1, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_molWeightLab, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_molWeight, 3, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_molWeightUnitLab, 4, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, fuelStreamTitle, 0, row++, 5, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, ambMassFracLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_ambMassFracO2, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, massFracFuelLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massFracFuel, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, hrrpuaLimitLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_hrrpuaUpLimit, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, hrrpuaLab, 3, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.addGlue(this);

            // Re-evaluated on every caret move: once the other-atom text passes validation, the
            // molecular weight controls are enabled only for a value above zero, for example 2
            // enables them and 0 disables them. Text that fails validation or cannot be parsed
            // leaves the current state unchanged.
            d_other.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent event) {
                    try {
                        if (d_other.validateData(false, false)) {
                            double x = ((Double) d_other.getValue()).doubleValue();
                            boolean valid = x > 0.0;

                            d_molWeightLab.setEnabled(valid);
                            d_molWeight.setEnabled(valid);
                            d_molWeightUnitLab.setEnabled(valid);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            });
        }

        /**
         * Copies each fuel value into its field; fuel must be non-null.
         */
        public void loadData(Fuel fuel) {
            d_carbon.setValue(fuel.d_carbon);
            d_hydrogen.setValue(fuel.d_hydrogen);
            d_oxygen.setValue(fuel.d_oxygen);
            d_nitrogen.setValue(fuel.d_nitrogen);
            d_other.setValue(fuel.d_other);
            d_ambMassFracO2.setValue(fuel.d_ambMassFracO2);
            d_massFracFuel.setValue(fuel.d_massFracFuel);

            // With other atoms present the stored molecular weight is shown and enabled; with
            // none, the field gets the default from a fresh Fuel and is disabled, so enabling it
            // later by typing a positive count shows that default rather than a stale value.
            if (fuel.d_other > 0) {
                d_molWeight.setValue(fuel.d_mwOther);
                d_molWeightLab.setEnabled(true);
                d_molWeight.setEnabled(true);
                d_molWeightUnitLab.setEnabled(true);
            } else {
                d_molWeight.setValue((new Fuel()).d_mwOther);
                d_molWeightLab.setEnabled(false);
                d_molWeight.setEnabled(false);
                d_molWeightUnitLab.setEnabled(false);
            }

            d_hrrpuaUpLimit.setValue(fuel.d_hrrpuaUpperLimit);
        }

        /**
         * Assumes every plain field holds a parsed Double; the casts fail otherwise, so callers
         * rely on validation having passed.
         */
        public Fuel saveData() {
            UnitDouble molWeight = null;
            // The molecular weight is passed as null whenever the other-atom count is zero or
            // below, so a value left in the disabled field is discarded; a count of 1.5 passes the
            // field's value instead.
            if (((Double) d_other.getValue()).doubleValue() > 0.0) {
                molWeight = (UnitDouble) d_molWeight.getValue();
            }

            return new Fuel(((Double) d_carbon.getValue()).doubleValue(),
                ((Double) d_hydrogen.getValue()).doubleValue(),
                ((Double) d_oxygen.getValue()).doubleValue(),
                ((Double) d_nitrogen.getValue()).doubleValue(),
                ((Double) d_other.getValue()).doubleValue(),
                molWeight, ((Double) d_ambMassFracO2.getValue()).doubleValue(),
                ((Double) d_massFracFuel.getValue()).doubleValue(),
                (UnitDouble) d_hrrpuaUpLimit.getValue());
        }
    }

    /**
     * Edits soot and visibility settings: hydrogen fraction, maximum visibility, visibility factor
     * C and mass extinction coefficient, the last being active only for a visibility factor above
     * zero.
     */
    private class SootPanel extends guiPanel {

        private guiConstUnitDoubleField d_maxVisibility;
        private guiConstUnitDoubleField d_massExtinctionCoeff;
        private guiDoubleField d_hydrogenFraction;
        private guiDoubleField d_visibilityFactor;

        private org.jscience.physics.units.Unit d_mvUnit;
        private org.jscience.physics.units.Unit d_meUnit;

        private guiLabel d_massExtCoeffLab;
        private guiLabel d_massExtCoeffUnitLab;

        /**
         * Renders the visibility relation as a MathML fraction above the visibility fields.
         */
        private JMathComponent d_equation;

        public SootPanel() {

            setLayout(new GridBagLayout());

            d_mvUnit = d_currentUS.getVisibilityUnit();
            d_meUnit = d_currentUS.getMassExtinctionCoeff();

            // Maximum visibility and mass extinction coefficient both use a lower bound of zero
            // with different boolean flags, and the coefficient may be left empty since it is
            // ignored when the visibility factor is zero.
            d_maxVisibility = new guiConstUnitDoubleField(d_mvUnit,
                UnitDoubleVR.above(0, d_mvUnit, true));
            d_massExtinctionCoeff = new guiConstUnitDoubleField(d_meUnit,
                UnitDoubleVR.above(0, d_meUnit, false));
            d_massExtinctionCoeff.setEmptyAllowed(true);
            d_hydrogenFraction = new guiDoubleField(DoubleVR.between(0, 1, true, true));
            d_visibilityFactor = new guiDoubleField(DoubleVR.above(0, true));

            TitleSeparator visibilityTitle = new TitleSeparator(Intl.__("Visibility"));

            guiLabel hydrogenFracLab = new guiLabel(Intl.__("Hydrogen Fraction") + ":");

            guiLabel maxVisibilityLab = new guiLabel(Intl.__("Maximum Visibility") + ":");
            guiLabel maxVisibilityUnitLab = new guiLabel(d_mvUnit.toString());
            guiLabel visibilityFactorLab = new guiLabel(Intl.__("Visibility Factor (C):"));
            d_massExtCoeffLab = new guiLabel(Intl.__("<html>Mass Extinction Coefficient (K<sub>m</sub>):</html>"));
            d_massExtCoeffUnitLab = new guiLabel(d_meUnit.toString());

            // Adds 20 pixels to the preferred height of the equation component.
            d_equation = new JMathComponent() {
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    return new Dimension(d.width, d.height + 20);
                }
            };

            // The equation row spans all four columns, matching the title row above it and the
            // label, field and unit rows below.
            int row = 0;
            GridBagUtil.add(this, hydrogenFracLab, 0, row, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_hydrogenFraction, 1, row++, 1, 1, 12, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, visibilityTitle, 0, row++, 4, 1, 0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, d_equation, 0, row++, 4, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, maxVisibilityLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_maxVisibility, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, maxVisibilityUnitLab, 3, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, visibilityFactorLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_visibilityFactor, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massExtCoeffLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massExtinctionCoeff, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_massExtCoeffUnitLab, 3, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.addGlue(this);

            // Same pattern as the fuel panel: a valid visibility factor above zero enables the
            // extinction coefficient controls, a value of zero or less disables them, and
            // unparsable text changes nothing.
            d_visibilityFactor.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent event) {
                    try {
                        if (d_visibilityFactor.validateData(false, false)) {
                            double x = ((Double) d_visibilityFactor.getValue()).doubleValue();
                            boolean valid = x > 0.0;

                            d_massExtCoeffLab.setEnabled(valid);
                            d_massExtinctionCoeff.setEnabled(valid);
                            d_massExtCoeffUnitLab.setEnabled(valid);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
            });

            // The symbols C and K with subscript m are drawn in blue, matching the labels of the
            // visibility factor and mass extinction coefficient fields.
            String eq = "<mstyle mathsize=\"6mm\">"
                + "<mfrac><mrow><mstyle mathcolor=\"blue\"><mo>C</mo></mstyle><mo> </mo></mrow>"
                + "<mrow><mstyle mathcolor=\"blue\">";
            eq += "<msub><mo>K</mo><mo>m</mo></msub></mstyle><mo>p</mo><msub><mo>Y</mo><mo>s</mo></msub></mrow></mfrac></mstyle>";

            d_equation.setContent(eq);

        }

        /**
         * Every field is first reset to the defaults of a new Soot, so a null argument or a
         * disabled coefficient never shows values left over from the previous reaction.
         */
        public void loadData(Soot soot) {
            Soot defSoot = new Soot();
            d_hydrogenFraction.setValue(defSoot.d_hydrogenFrac);
            d_maxVisibility.setValue(defSoot.d_maxVisibility);
            d_visibilityFactor.setValue(defSoot.d_visFactor);
            d_massExtinctionCoeff.setValue(defSoot.d_massExtCoeff);

            d_massExtCoeffLab.setEnabled(defSoot.d_visFactor > 0);
            d_massExtinctionCoeff.setEnabled(defSoot.d_visFactor > 0);
            d_massExtCoeffUnitLab.setEnabled(defSoot.d_visFactor > 0);

            // A null soot keeps the defaults and the enable state derived from the default
            // visibility factor.
            if (soot == null) {
                return;
            }
            d_hydrogenFraction.setValue(soot.d_hydrogenFrac);
            d_maxVisibility.setValue(soot.d_maxVisibility);
            d_visibilityFactor.setValue(soot.d_visFactor);
            // The extinction coefficient is overwritten only when the visibility factor is above
            // zero; otherwise the default from the reset stays in the disabled field.
            if (soot.d_visFactor > 0.0) {
                d_massExtinctionCoeff.setValue(soot.d_massExtCoeff);
            }

            d_massExtCoeffLab.setEnabled(soot.d_visFactor > 0);
            d_massExtinctionCoeff.setEnabled(soot.d_visFactor > 0);
            d_massExtCoeffUnitLab.setEnabled(soot.d_visFactor > 0);
        }

        /**
         * The extinction coefficient is saved as null when the visibility factor is zero or below,
         * mirroring the enable rule of the caret listener.
         */
        public Soot saveData() {
            UnitDouble massExt = null;
            if (((Double) d_visibilityFactor.getValue()).doubleValue() > 0.0) {
                massExt = (UnitDouble) d_massExtinctionCoeff.getValue();
            }

            Soot newSoot = new Soot(((Double) d_hydrogenFraction.getValue()).doubleValue(),
                (UnitDouble) d_maxVisibility.getValue(),
                massExt,
                ((Double) d_visibilityFactor.getValue()).doubleValue());

            return newSoot;
        }
    }

    /**
     * Edits optional fire suppression settings; the checkbox decides whether a FireSuppression
     * object exists at all.
     */
    private class FireSupPanel extends guiPanel {
        private guiCheckBox d_fireSupCB;
        private guiConstUnitDoubleField d_critFlameTemp;
        private guiDoubleField d_limitO2Index;
        private guiLabel d_limitO2Lab;
        private guiLabel d_critFlameLab;
        private guiLabel d_critFlameUnitLab;

        public FireSupPanel() {
            setLayout(new GridBagLayout());

            d_fireSupCB = new guiCheckBox(Intl.__("Enable Fire Suppression"));
            d_critFlameTemp = new guiConstUnitDoubleField(d_currentUS.getTempUnit());
            d_critFlameTemp.setEmptyAllowed(true);
            // Unlike most numeric fields here, the limiting oxygen index is built without a range
            // validator.
            d_limitO2Index = new guiDoubleField();
            d_limitO2Lab = new guiLabel(Intl.__("Limiting Oxygen Index") + ":");
            d_critFlameLab = new guiLabel(Intl.__("Critical Flame Temperature") + ":");
            d_critFlameUnitLab = new guiLabel(d_currentUS.getTempUnit().toString());

            int row = 0;
            GridBagUtil.add(this, d_fireSupCB, 0, row, 1, 1, 12, 12, 6, 6, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, new JSeparator(JSeparator.HORIZONTAL), 1, row++, 3, 1, 12, 0, 6, 12, GridBagConstraints.HORIZONTAL, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, d_limitO2Lab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_limitO2Index, 2, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_critFlameLab, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_critFlameTemp, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_critFlameUnitLab, 3, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.addGlue(this);

            // Each label and field of the panel is tied to the checkbox through LinkStatus.link.
            LinkStatus.link(d_fireSupCB, d_limitO2Lab);
            LinkStatus.link(d_fireSupCB, d_limitO2Index);
            LinkStatus.link(d_fireSupCB, d_critFlameLab);
            LinkStatus.link(d_fireSupCB, d_critFlameTemp);
            LinkStatus.link(d_fireSupCB, d_critFlameUnitLab);
        }

        /**
         * A non-null object checks the box and shows its values; null unchecks it and fills the
         * fields from a fresh FireSuppression, so re-checking the box starts from defaults.
         */
        public void loadData(FireSuppression fireSup) {
            if (fireSup != null) {
                d_fireSupCB.setSelected(true);
                d_critFlameTemp.setValue(fireSup.d_criticalFlameTemp);
                d_limitO2Index.setValue(fireSup.d_limitingOxygenIndex);
            } else {
                d_fireSupCB.setSelected(false);
                FireSuppression defFireSup = new FireSuppression();
                d_critFlameTemp.setValue(defFireSup.d_criticalFlameTemp);
                d_limitO2Index.setValue(defFireSup.d_limitingOxygenIndex);
            }
        }

        /**
         * Returns null when the box is unchecked, which is how an absent fire suppression is
         * stored; the field values are discarded in that case.
         */
        public FireSuppression saveData() {

            if (d_fireSupCB.isSelected()) {
                return new FireSuppression(((Double) d_limitO2Index.getValue()).doubleValue(),
                    (UnitDouble) d_critFlameTemp.getValue());
            }

            return null;
        }
    }

    /**
     * Edits how the energy release is specified, the ideal-energy flag and the CO, H2 and soot
     * yields; the soot yield also controls the Soot tab and whether soot data is saved.
     */
    private class ByproductsPanel extends guiPanel {

        private guiRadioButton d_epumRB;
        private guiRadioButton d_hocRB;
        private guiCheckBox d_ideal;
        private guiConstUnitDoubleField d_epum;
        private guiConstUnitDoubleField d_hoc;
        private guiDoubleField d_co;
        private guiDoubleField d_h2;
        private guiDoubleField d_soot;
        private guiLabel d_epumUnitLab;
        private guiLabel d_hocUnitLab;

        public ByproductsPanel() {
            setLayout(new GridBagLayout());

            guiLabel energyLab = new guiLabel(Intl.__("Energy Released") + ":");

            d_epumRB = new guiRadioButton(Intl.__("Specify release per unit mass oxygen") + ":");
            d_hocRB = new guiRadioButton(Intl.__("Specify heat of combustion") + ":");
            // Both energy fields use the unit system's heat of combustion unit, and their unit
            // labels are taken from the fields themselves.
            d_epum = new guiConstUnitDoubleField(d_currentUS.getHeatOfCombustion());
            d_hoc = new guiConstUnitDoubleField(d_currentUS.getHeatOfCombustion());
            d_ideal = new guiCheckBox(Intl.__("<html>Energy is Ideal (does not account for yields of CO, H<sub>2</sub>, or Soot)</html>"));
            d_epumUnitLab = new guiLabel(d_epum.getUnit().toString());
            d_hocUnitLab = new guiLabel(d_hoc.getUnit().toString());
            d_co = new guiDoubleField(DoubleVR.between(0, 1, true, true));
            d_h2 = new guiDoubleField(DoubleVR.between(0, 1, true, true));
            d_soot = new guiDoubleField(DoubleVR.between(0, 1, true, true));

            guiLabel coLab = new guiLabel(Intl.__("<html>CO Yield (Y<sub>co</sub>):</html>"));
            guiLabel h2Lab = new guiLabel(Intl.__("<html>H<sub>2</sub> Yield (Y<sub>H<sub>2</sub></sub>):</html>"));
            guiLabel sootLab = new guiLabel(Intl.__("<html>Soot Yield (Y<sub>s</sub>):</html>"));

            int row = 0;

            GridBagUtil.add(this, energyLab, 0, row++, 1, 1, 12, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, d_epumRB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_epum, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_epumUnitLab, 3, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, d_hocRB, 0, row, 2, 1, 0, 30, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_hoc, 2, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_hocUnitLab, 3, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, d_ideal, 0, row++, 4, 1, 0, 30, 12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.add(this, coLab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_co, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, h2Lab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_h2, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, sootLab, 0, row, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(this, d_soot, 1, row++, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

            GridBagUtil.addGlue(this);

            // Keeps the Soot tab in step with the typed soot yield on every caret move.
            d_soot.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent event) {
                    try {
                        if (d_soot.validateData(false, false)) {
                            double x = ((Double) d_soot.getValue()).doubleValue();

                            // Example: with yield 0.05 and three tabs the Soot tab is appended at
                            // the end; with yield 0 and four tabs it is removed. The tab count
                            // checks prevent adding it twice or removing it when absent.
                            if (x > 0.0 && d_tabs.getTabCount() == 3) {
                                d_tabs.addTab(Intl.__("Soot"), d_sootPanel);
                            }
                            if (x <= 0.0 && d_tabs.getTabCount() == 4) {
                                d_tabs.remove(d_sootPanel);
                            }
                        }
                    } catch (NumberFormatException e) {
                        // Unparsable text counts as no soot, so the tab is removed if present.
                        if (d_tabs.getTabCount() == 4) {
                            d_tabs.remove(d_sootPanel);
                        }
                    }
                }
            });

            // The group makes the two energy choices exclusive, and each choice is linked to its
            // own field and unit label.
            ButtonGroup group = new ButtonGroup();
            group.add(d_epumRB);
            group.add(d_hocRB);

            LinkStatus.link(d_epumRB, d_epum);
            LinkStatus.link(d_epumRB, d_epumUnitLab);

            LinkStatus.link(d_hocRB, d_hoc);
            LinkStatus.link(d_hocRB, d_hocUnitLab);
        }

        /**
         * Any energy object that is not an OxygenEnergy is cast to FuelEnergy, so a third Energy
         * subtype would make this throw a ClassCastException. Only the selected form's field is
         * updated; the other keeps its previous value.
         */
        private void loadData(Byproducts prod) {

            if (prod.d_energy instanceof Byproducts.OxygenEnergy) {
                d_epumRB.setSelected(true);
                d_epum.setValue(((Byproducts.OxygenEnergy) prod.d_energy).d_epumo2);
                d_ideal.setSelected(((Byproducts.OxygenEnergy) prod.d_energy).d_ideal);
            }

            else {
                d_hocRB.setSelected(true);
                d_hoc.setValue(((Byproducts.FuelEnergy) prod.d_energy).d_heatOfCombustion);
                d_ideal.setSelected(((Byproducts.FuelEnergy) prod.d_energy).d_ideal);
            }

            d_co.setValue(prod.d_coYield);
            d_h2.setValue(prod.d_h2Yield);
            d_soot.setValue(prod.d_sootYield);

            // The soot panel is loaded even when the yield is zero, so its fields hold defaults or
            // stored values if the tab is shown later.
            d_sootPanel.loadData(prod.d_soot);

            // Same tab rule as the caret listener, applied to the loaded yield, since setting the
            // field value here is not guaranteed to move the caret.
            if (prod.d_sootYield > 0.0 && d_tabs.getTabCount() == 3) {
                d_tabs.addTab(Intl.__("Soot"), d_sootPanel);
            } else if (prod.d_sootYield <= 0.0 && d_tabs.getTabCount() == 4) {
                d_tabs.remove(d_sootPanel);
            }
        }

        /**
         * The returned Byproducts carries the three yields, the soot object and the energy
         * specification chosen by the radio buttons.
         */
        public Byproducts saveData() {

            Soot soot = null;
            // Soot data is saved only for a soot yield above zero; otherwise the Soot field of
            // Byproducts is null and the soot panel's values are dropped.
            if (((Double) d_soot.getValue()).doubleValue() > 0.0) {
                soot = d_sootPanel.saveData();
            }

            Byproducts.Energy en = null;
            // Only the selected radio button's field is read; the value in the other energy field
            // is discarded, while the ideal flag applies to whichever form is chosen.
            if (d_epumRB.isSelected()) {
                en = new Byproducts.OxygenEnergy((UnitDouble) d_epum.getValue(), d_ideal.isSelected());
            } else {
                en = new Byproducts.FuelEnergy((UnitDouble) d_hoc.getValue(), d_ideal.isSelected());
            }

            return new Byproducts(((Double) d_co.getValue()).doubleValue(),
                ((Double) d_h2.getValue()).doubleValue(),
                ((Double) d_soot.getValue()).doubleValue(), soot, en);
        }

        /**
         * Runs the inherited checks first, then requires the three yields together to be at most
         * one.
         */
        public boolean validateData(boolean showWarn, boolean allowModify) {

            if (!super.validateData(showWarn, allowModify)) return false;

            // Summing BigDecimal values built from each double's decimal string avoids binary
            // rounding, so yields 0.1, 0.2 and 0.7 add to exactly 1 and pass, while 0.5, 0.3 and
            // 0.3 add to 1.1 and fail.
            if (BigDecimal.valueOf(((Double) d_co.getValue()).doubleValue())
                .add(BigDecimal.valueOf(((Double) d_h2.getValue()).doubleValue()))
                .add(BigDecimal.valueOf(((Double) d_soot.getValue()).doubleValue()))
                .compareTo(BigDecimal.ONE) > 0) {
                // showWarn controls whether the user sees a dialog; preview passes false, so it
                // fails silently.
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(this, Intl.__("Yield values must add up to one or less."));
                // With allowModify the tabbed pane switches to the byproducts tab, so the failing
                // yields are on screen.
                if (allowModify)
                    d_tabs.setSelectedComponent(d_byproductsPanel);

                return false;
            }

            return true;

        }
    }
}
