/*
 * Shows the evacuation settings of a PyroMod model in a dialog with three tabs, and copies values
 * between the model and the form widgets. The dialog builds a general panel, an agent properties
 * panel and an output panel, places them in one tabbed pane, and then calls each panel's loadData
 * so every widget starts from the model's stored values. Each panel reads and writes a fixed set
 * of string-keyed properties. The general panel goes through the Misc and Time sections of the
 * simulation parameters, while the other two panels share the global Pers object. Edits reach the
 * model only when saveData is called, and it forwards to the three panels in the same order they
 * were loaded.
 */
package eltabex.gui.evac;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.evac.Pers;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;

//**************************************************************************************************

/**
 * Dialog editing the evacuation parameters of a model, split over several tabs.
 */
public class EvacPropertiesDlg extends guiDialog
{
    //---- Member Variables ------------------------------------------------------------------

    private PyroMod                 d_pyMod;
    /**
     * The three tab panels are kept as fields so that saveData can reach them after the
     * constructor has finished.
     */
    private GeneralPanel            d_generalPanel;
    private OutputPanel             d_outputPanel;
    private AgentPropsPanel         d_agentPropsPanel;

    //---- Constructors ----------------------------------------------------------------------

    public EvacPropertiesDlg( JFrame parent, PyroMod pyMod )
    {
        // Only the OK and Cancel buttons are requested. Nothing in this class calls saveData, so a
        // caller that wants to keep the edits must call it after the dialog closes.
        super( parent, Intl.__("Evac Properties"), BUTTON_OK | BUTTON_CANCEL );
        // The model is stored so that the constructor's load calls and the later saveData work on
        // the same PyroMod.
        d_pyMod = pyMod;

        // Construct panels.
        d_generalPanel = new GeneralPanel( d_pyMod );
        // GeneralPanel needs the model at construction time to fill its surface list. The other
        // two panels build empty widgets and get all their values later through loadData.
        d_agentPropsPanel = new AgentPropsPanel();
        d_outputPanel = new OutputPanel();

        // Construct the default tabs.
        JTabbedPane tabs = new JTabbedPane();
        // The order of these add calls is the order of the tabs the user sees: General, Agent
        // Props, then Output.
        tabs.add( Intl.__("General"), d_generalPanel );
        tabs.add( Intl.__("Agent Props"), d_agentPropsPanel );
        tabs.add( Intl.__("Output"), d_outputPanel );

        // Construct the main dialog panel.
        getDialogPane().setLayout( new GridBagLayout() );
        int r = 0;
        // The tabbed pane is the only component in the dialog pane's grid, so it takes the single
        // cell in column 0 of row 0.
        GridBagUtil.add( getDialogPane(), tabs, 0, r, 1, 1, 0, 0, 0, 0 );

        // Load initial data.
        d_generalPanel.loadData( d_pyMod );
        d_agentPropsPanel.loadData( d_pyMod );
        d_outputPanel.loadData( d_pyMod );
    }

    /**
     * Writes the form back into the model kept in d_pyMod, one panel at a time.
     */
    public void saveData( PyroMod pyMod )
    {
        // The general panel writes to SimParams Misc and Time, while the other two panels write to
        // the shared Pers globals.
        d_generalPanel.saveData( d_pyMod );
        d_agentPropsPanel.saveData( d_pyMod );
        d_outputPanel.saveData( d_pyMod );
    }


    //**********************************************************************************************

    /**
     * All the (&amp;MISC) &amp; (&amp;TIME) evac params.
     */
    public static class GeneralPanel extends guiPanel
    {
        //---- Member Variables ------------------------------------------------------------------

        private SurfaceComboBox d_cbDefMeshSurf;
        /**
         * Both time-step fields in this panel are built with SI seconds as their unit and exchange
         * UnitDouble values with SimParams.Time.
         */
        private guiUnitDoubleField d_fldMaxTimeStep;
        /**
         * The checkbox value is stored as a Boolean under EVACUATION_MC_MODE.
         */
        private guiCheckBox d_ckCalcEvacFlowField;
        private guiIntField d_fldNumTimeSteps;
        private guiUnitDoubleField d_fldTimeStep;
        private guiIntField d_fldPressIts;

        //---- Constructors ----------------------------------------------------------------------

        public GeneralPanel( PyroMod pyMod )
        {
            // The surface manager supplies both the combo's list of surfaces and its starting
            // choice, the surface it returns for the name INERT.
            SurfaceManager surfMgr = pyMod.getSurfaceMgr();

            // Evac default associated surface mesh
            guiLabel lblMeshSurf = new guiLabel( Intl.__("Default Mesh Surface") + ":" );
            // Each label's tooltip shows the raw parameter key its field is saved under, so the
            // on-screen label can be matched to the stored key.
            lblMeshSurf.setToolTipText( "EVAC_SURF_DEFAULT" );
            // INERT is only the choice before loading; loadData, which the dialog constructor
            // calls, replaces it with the stored default surface.
            d_cbDefMeshSurf = new SurfaceComboBox( surfMgr, surfMgr.get("INERT") );

            // Max time step
            guiLabel lblMaxTimeStep = new guiLabel( Intl.__("Max Time Step") + ":" );
            lblMaxTimeStep.setToolTipText( "EVAC_DT_STEADY_STATE" );
            d_fldMaxTimeStep = new guiUnitDoubleField( SI.SECOND );

            // Calc evac flow field
            d_ckCalcEvacFlowField = new guiCheckBox( Intl.__("Calculate Evac Flow Field") );
            d_ckCalcEvacFlowField.setToolTipText( "EVACUATION_MC_MODE" );

            // Num time steps
            guiLabel lblNumTimeSteps = new guiLabel( Intl.__("Num Time Steps") + ":" );
            lblNumTimeSteps.setToolTipText( "TIME_ITERATIONS" );
            d_fldNumTimeSteps = new guiIntField();

            // Time step
            guiLabel lblTimeStep = new guiLabel( Intl.__("Time Step") + ":" );
            lblTimeStep.setToolTipText( "EVAC_DT_FLOWFIELD" );
            d_fldTimeStep = new guiUnitDoubleField( SI.SECOND );

            // Pressure iterations (number of)
            guiLabel lblPressIts = new guiLabel( Intl.__("Pressure Iterations") + ":" );
            lblPressIts.setToolTipText( "PRESSURE_ITERATIONS" );
            d_fldPressIts = new guiIntField();

            // Main panel
            setLayout( new GridBagLayout() );
            int r = 0;

            // Each setting takes one row, with the label in column 0 and the widget in column 1;
            // the surface combo takes row 0.
            GridBagUtil.add( this, lblMeshSurf,         0, r, 1, 1, 6, 6,    0,  0 );
            GridBagUtil.add( this, d_cbDefMeshSurf,     1, r, 1, 1, 6, 6,    0,  6 );
            // Row 1 is left empty.
            r += 2;

            // Because r jumped by two, the checkbox lands on row 2, alone in column 0 with no
            // label next to it.
            GridBagUtil.add( this, d_ckCalcEvacFlowField,0, r, 1, 1, 6, 6,    0,  6 );
            r++;

            GridBagUtil.add( this, lblNumTimeSteps,     0, r, 1, 1, 6, 6,    0,  0 );
            GridBagUtil.add( this, d_fldNumTimeSteps,   1, r, 1, 1, 6, 6,    0,  6 );
            r++;

            // Time Step is placed above Max Time Step, even though the max-step widgets are built
            // earlier; the screen order depends only on the order of these add calls.
            GridBagUtil.add( this, lblTimeStep,         0, r, 1, 1, 6, 6,    0,  0 );
            GridBagUtil.add( this, d_fldTimeStep,       1, r, 1, 1, 6, 6,    0,  6 );
            r++;

            GridBagUtil.add( this, lblMaxTimeStep,      0, r, 1, 1, 6, 6,    0,  0 );
            GridBagUtil.add( this, d_fldMaxTimeStep,    1, r, 1, 1, 6, 6,    0,  6 );
            r++;

            // The last row differs from the earlier label and field rows only in the seventh
            // number, which is 6 here instead of 0.
            GridBagUtil.add( this, lblPressIts,         0, r, 1, 1, 6, 6,    6,  0 );
            GridBagUtil.add( this, d_fldPressIts,       1, r, 1, 1, 6, 6,    6,  6 );

            GridBagUtil.addGlue( this );
        }

        /**
         * Writes the flag, the surface and the two iteration counts into the Misc section, and the
         * two time steps into the Time section. Each value goes under the same key its label's
         * tooltip shows and loadData reads.
         */
        public void saveData( PyroMod pyMod )
        {
            SimParams sp = pyMod.getSimParams();

            SimParams.Misc misc = sp.getMisc();

            misc.setEvacProp( "EVACUATION_MC_MODE", d_ckCalcEvacFlowField.isSelected() );
            // getSelectedItem returns the combo's selected item object. loadData casts the stored
            // value back to Surface, so whatever the combo holds must be a Surface.
            misc.setEvacProp( "EVAC_SURF_DEFAULT", d_cbDefMeshSurf.getSelectedItem() );
            misc.setEvacProp( "PRESSURE_ITERATIONS", d_fldPressIts.getValue() );
            misc.setEvacProp( "TIME_ITERATIONS", d_fldNumTimeSteps.getValue() );

            SimParams.Time time = sp.getTime();

            // Max Time Step is saved as EVAC_DT_STEADY_STATE and Time Step as EVAC_DT_FLOWFIELD.
            // loadData uses the same pairing; if the two ever disagree, the values swap on the
            // next open.
            time.setEvacProp( "EVAC_DT_STEADY_STATE", d_fldMaxTimeStep.getValue() );
            time.setEvacProp( "EVAC_DT_FLOWFIELD", d_fldTimeStep.getValue() );
        }

        /**
         * Does the reverse of saveData: it reads each key and casts the result to the type the
         * widget expects. The model must hold Boolean, Surface, Integer, Integer and UnitDouble
         * values under these keys, or a cast throws ClassCastException. Because the dialog calls
         * this from its constructor, that exception aborts building the dialog.
         */
        public void loadData( PyroMod pyMod )
        {
            SimParams sp = pyMod.getSimParams();

            SimParams.Misc misc = sp.getMisc();

            d_ckCalcEvacFlowField.setSelected( (Boolean)misc.getEvacProp("EVACUATION_MC_MODE") );
            d_cbDefMeshSurf.setSelectedItem( (Surface)misc.getEvacProp("EVAC_SURF_DEFAULT") );
            d_fldPressIts.setValue( (Integer)misc.getEvacProp( "PRESSURE_ITERATIONS") );
            d_fldNumTimeSteps.setValue( (Integer)misc.getEvacProp( "TIME_ITERATIONS") );

            SimParams.Time time = sp.getTime();

            // The two time steps are read as UnitDouble objects and handed straight to fields
            // built with seconds as their unit.
            d_fldTimeStep.setValue( (UnitDouble)time.getEvacProp("EVAC_DT_FLOWFIELD") );
            d_fldMaxTimeStep.setValue( (UnitDouble)time.getEvacProp("EVAC_DT_STEADY_STATE") );
        }
    }

    //**********************************************************************************************


    /**
     * All the &amp;PERS color &amp; additional output flags, pulled out into a separate
     * panel.
     */
    public static class OutputPanel extends guiPanel
    {
        /**
         * Holds integer color-method codes, not display strings; the renderer set in the
         * constructor supplies the visible names.
         */
        private guiComboBox<Integer> d_cbColorMethod;
        private ColorButton d_btColorAgents;
        private ColorButton d_btColorAgentsDead;
        private guiCheckBox d_ckSpeed;
        private guiCheckBox d_ckFedExposure;
        private guiCheckBox d_ckContactForce;
        private guiCheckBox d_ckTotalForce;

        public OutputPanel()
        {
            // Color agents by.
            guiLabel labColorMethod = new guiLabel( Intl.__("Color By:") );
            labColorMethod.setToolTipText( "COLOR_METHOD" );
            // The five codes offered are -1, 0, 3, 4 and 5, in that list order; codes 1 and 2 are
            // not among the choices.
            d_cbColorMethod = new guiComboBox(
                new Object[] { -1, 0, 3, 4, 5 } );
            // The renderer first calls the default implementation so that colors, font and
            // selection highlighting are set as usual, then replaces only the text.
            d_cbColorMethod.setRenderer( new DefaultListCellRenderer()
            {
                public Component getListCellRendererComponent( JList list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus )
                {
                    super.getListCellRendererComponent( list, value, index, isSelected,
                        cellHasFocus );
                    // The tests are separate ifs, so a listed code matches exactly one of them;
                    // for example, value 4 gets the text DOORS. Any other value keeps the text
                    // that DefaultListCellRenderer derived from the value's toString.
                    if( (Integer)value == -1 )
                        setText( Intl.__("Smokeview") );
                    if( (Integer)value == 0 )
                        setText( Intl.__("EVAC") );
                    if( (Integer)value == 3 )
                        setText( Intl.__("PERS") );
                    if( (Integer)value == 4 )
                        setText( Intl.__("DOORS") );
                    if( (Integer)value == 5 )
                        setText( Intl.__("Exit Algorithm") );
                    // Returns the renderer itself, because DefaultListCellRenderer is a JLabel
                    // that is reused to paint every cell.
                    return this;
                }
            } );

            // Avatar colours.
            guiLabel labColorAgents = new guiLabel( Intl.__("Agent Colors:") );
            // As in the general panel, each tooltip shows the Pers property key: COLOR_METHOD,
            // AVATAR_COLOR and DEAD_COLOR.
            labColorAgents.setToolTipText( "AVATAR_COLOR" );
            d_btColorAgents = new ColorButton();

            // Dead avatar colours.
            guiLabel labColorAgentsDead = new guiLabel( Intl.__("Dead Agent Color:") );
            labColorAgentsDead.setToolTipText( "DEAD_COLOR" );
            d_btColorAgentsDead = new ColorButton();

            // Additional outputs.
            TitleSeparator labOutputs = new TitleSeparator(
                Intl.__("Additional Outputs") );

            //  Speed
            d_ckSpeed = new guiCheckBox( Intl.__("Speed") );

            //  FED Exposure
            d_ckFedExposure = new guiCheckBox( Intl.__("FED Exposure") );

            //  Contact Force
            d_ckContactForce = new guiCheckBox( Intl.__("Contact Force") );

            //  Total Force
            d_ckTotalForce = new guiCheckBox( Intl.__("Total Force") );


            // Main panel
            setLayout( new GridBagLayout() );
            int r = 0;

            // Labels go in column 0 and widgets in column 1, with fill NONE and anchor WEST, so
            // each component keeps its preferred size and hugs the left edge of its cell.
            GridBagUtil.add( this, labColorMethod,  0, r, 1, 1, 6, 6,    6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( this, d_cbColorMethod, 1, r, 1, 1, 6, 0,    6,  6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            GridBagUtil.add( this, labColorAgents,  0, r, 1, 1, 6, 6,    6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( this, d_btColorAgents, 1, r, 1, 1, 0, 0,    6,  6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            GridBagUtil.add( this, labColorAgentsDead, 0, r, 1, 1,  6, 6, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( this, d_btColorAgentsDead,1, r, 1, 1,  0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            // The separator spans both columns and fills horizontally, so its title line runs
            // across the full width of the form.
            GridBagUtil.add( this, labOutputs,      0, r, 2, 1, 6, 6,    6,  6, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            // Each output checkbox gets its own row spanning both columns, placed below the
            // separator in the same order that loadData and saveData use.
            GridBagUtil.add( this, d_ckSpeed,       0, r, 2, 1, 0,18,    6,  6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            GridBagUtil.add( this, d_ckFedExposure, 0, r, 2, 1, 0,18,    6,  6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            GridBagUtil.add( this, d_ckContactForce,0, r, 2, 1, 0,18,    6,  6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            GridBagUtil.add( this, d_ckTotalForce,  0, r, 2, 1, 0,18,    6,  6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );

            GridBagUtil.addGlue( this );
        }

        /**
         * Reads seven properties from the shared global Pers object. The color method is passed
         * uncast to setSelectedItem, so it must be one of the Integer codes in the list to be
         * shown as selected. The two colors are cast to Color and the four flags to Boolean.
         */
        public void loadData( PyroMod pyMod )
        {
            SimParams sp = pyMod.getSimParams();
            Pers p = sp.getPersGlobals();

            d_cbColorMethod.setSelectedItem( p.getProp("COLOR_METHOD") );
            d_btColorAgents.setColor( (Color)p.getProp("AVATAR_COLOR") );
            d_btColorAgentsDead.setColor( (Color)p.getProp("DEAD_COLOR") );
            d_ckSpeed.setSelected( (Boolean)p.getProp("OUTPUT_SPEED") );
            d_ckFedExposure.setSelected( (Boolean)p.getProp("OUTPUT_FED") );
            d_ckContactForce.setSelected( (Boolean)p.getProp("OUTPUT_CONTACT_FORCE") );
            d_ckTotalForce.setSelected( (Boolean)p.getProp("OUTPUT_TOTAL_FORCE") );
        }

        /**
         * Writes back the same seven keys that loadData reads. COLOR_METHOD gets the selected
         * Integer code, not its displayed name; for example, choosing the DOORS entry stores 4.
         */
        public void saveData( PyroMod pyMod )
        {
            SimParams sp = pyMod.getSimParams();
            Pers p = sp.getPersGlobals();

            p.setProp( "COLOR_METHOD", d_cbColorMethod.getSelectedItem() );
            p.setProp( "AVATAR_COLOR", d_btColorAgents.getColor() );
            p.setProp( "DEAD_COLOR", d_btColorAgentsDead.getColor() );
            p.setProp( "OUTPUT_SPEED", d_ckSpeed.isSelected() );
            p.setProp( "OUTPUT_FED", d_ckFedExposure.isSelected() );
            p.setProp( "OUTPUT_CONTACT_FORCE", d_ckContactForce.isSelected() );
            p.setProp( "OUTPUT_TOTAL_FORCE", d_ckTotalForce.isSelected() );
        }
    }

    //**********************************************************************************************

    /**
     * All the &amp;PERS fields controlling how agents move relative to
     * obstacles, other agents and the general atmosphere (smoke &amp;
     * heat) around them.
     */
    public static class AgentPropsPanel extends guiPanel
    {
        /**
         * Plain double fields hold numbers without a unit, while unit fields carry the unit they
         * were built with from SIUS.
         */
        private guiDoubleField d_fldFacAWall;
        private guiDoubleField d_fldFacBWall;
        private guiDoubleField d_fldLambdaWall;
        private guiDoubleField d_fldNoiseMe;
        private guiDoubleField d_fldNoiseTh;
        private guiDoubleField d_fldNoiseCm;
        /**
         * The min and max evac time steps use the TIME unit from SIUS, whereas the time fields in
         * GeneralPanel are built with SI seconds directly.
         */
        private guiUnitDoubleField d_fldEvacDtMin;
        private guiUnitDoubleField d_fldEvacDtMax;
        private guiUnitDoubleField d_fldFcDamping;
        private guiUnitDoubleField d_fldVAngular;
        private guiUnitDoubleField d_fldSmokeMinSpeed;
        private guiUnitDoubleField d_fldHumanSmokeHeight;
        private guiUnitDoubleField d_fldTdetSmokeDens;
        private guiDoubleField d_fldFedDoorCrit;
        private guiUnitDoubleField d_fldDensInit;
        /**
         * The checked state is stored as a Boolean under the key NOT_RANDOM.
         */
        private guiCheckBox d_ckNotRandom;

        /**
         * Builds a two-level layout. A nested six-column grid holds the three groups of paired
         * values, and single label-and-field rows then follow in this panel's own grid. The fields
         * below the nested grid are created just before each is placed.
         */
        public AgentPropsPanel()
        {
            // Social Force Constants
            guiLabel lblSocForceConst = new guiLabel( Intl.__("Social Force Constants:") );
            //PER_FAC_A_WALL
            guiLabel lblFacAWall = new guiLabel( Intl.__("Aw:") );
            d_fldFacAWall = new guiDoubleField();
            //PER_FAC_B_WALL
            guiLabel lblFacBWall = new guiLabel( Intl.__("Bw:") );
            d_fldFacBWall = new guiDoubleField();
            //PER_LAMDA_WALL
            guiLabel lblLambdaWall = new guiLabel( Intl.__("\u03bbw:") );
            d_fldLambdaWall = new guiDoubleField();

            // Gaussian noise parameters.
            guiLabel lblGaussianNoise = new guiLabel( Intl.__("Gaussian Noise:") );
            //PER_NOISE_ME
            guiLabel lblNoiseMe = new guiLabel( Intl.__("ME:") );
            d_fldNoiseMe = new guiDoubleField();
            //PER_NOISE_TH
            guiLabel lblNoiseTh = new guiLabel( Intl.__("TH:") );
            d_fldNoiseTh = new guiDoubleField();
            //PER_NOISE_CM
            guiLabel lblNoiseCm = new guiLabel( Intl.__("CM:") );
            d_fldNoiseCm = new guiDoubleField();

            guiLabel lblEvacTimeStep = new guiLabel( Intl.__("Evac Time Step:") );

            guiLabel lblEvacDtMin = new guiLabel( Intl.__("Min:") );
            d_fldEvacDtMin = new guiUnitDoubleField( SIUS.unit(UnitSystem.TIME) );
            guiLabel lblEvacDtMax = new guiLabel( Intl.__("Max:") );
            d_fldEvacDtMax = new guiUnitDoubleField( SIUS.unit(UnitSystem.TIME) );

            // Local guiPanel so easier to layout with lots of columns.
            guiPanel sixColPanel = new guiPanel( new GridBagLayout() );
            int r = 0;

            // Each group heading spans all six columns. The value row under it then places its
            // pairs in columns 0 to 5.
            GridBagUtil.add( sixColPanel, lblSocForceConst,  0, r, 6, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            GridBagUtil.add( sixColPanel, lblFacAWall,0, r, 1, 1, 0,18, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, d_fldFacAWall,     1, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, lblFacBWall, 2, r, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, d_fldFacBWall,      3, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, lblLambdaWall, 4, r, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, d_fldLambdaWall, 5, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            GridBagUtil.add( sixColPanel, lblGaussianNoise,  0, r, 6, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            GridBagUtil.add( sixColPanel, lblNoiseMe,0, r, 1, 1, 0,18, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, d_fldNoiseMe,     1, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, lblNoiseTh, 2, r, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, d_fldNoiseTh,      3, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, lblNoiseCm, 4, r, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, d_fldNoiseCm, 5, r, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            GridBagUtil.add( sixColPanel, lblEvacTimeStep, 0, r, 6, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            // The time-step row fills only columns 0 to 3, because it holds two values where the
            // rows above hold three.
            GridBagUtil.add( sixColPanel, lblEvacDtMin, 0, r, 1, 1, 0,18, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, d_fldEvacDtMin,     1, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, lblEvacDtMax, 2, r, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( sixColPanel, d_fldEvacDtMax,      3, r, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );

            // Main guiPanel
            setLayout( new GridBagLayout() );
            // r restarts at 0 because the outer panel has its own grid; rows used inside
            // sixColPanel do not count here.
            r = 0;

            // The nested grid takes row 0 of the outer panel and spans both of its columns, above
            // the single-value rows.
            GridBagUtil.add( this, sixColPanel, 0, r, 2, 1, 12, 12, 12, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            guiLabel lblFcDamping = new guiLabel( Intl.__("Contact Force Damping:") );
            //PER_FC_DAMPING
            d_fldFcDamping = new guiUnitDoubleField(SIUS.unit(UnitSystem.DAMPING));
            // From here on, each setting takes one outer row, with the label in column 0 and the
            // unit field in column 1.
            GridBagUtil.add( this, lblFcDamping       , 0, r, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( this, d_fldFcDamping, 1, r, 1, 1, 0,  0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            guiLabel lblVAngular = new guiLabel( Intl.__("Max Angular Speed:") );
            //PER_V_ANGULAR
            d_fldVAngular = new guiUnitDoubleField(SIUS.unit(UnitSystem.ANGULAR_VELOCITY));
            GridBagUtil.add( this, lblVAngular, 0, r, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( this, d_fldVAngular, 1, r, 1, 1, 0,  0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            guiLabel lblSmokeMinSpeed = new guiLabel( Intl.__("Min Speed in Smoke:") );
            //PER_SMOKE_MIN_SPEED
            d_fldSmokeMinSpeed = new guiUnitDoubleField(SIUS.unit(UnitSystem.VELOCITY));
            GridBagUtil.add( this, lblSmokeMinSpeed, 0, r, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( this, d_fldSmokeMinSpeed, 1, r, 1, 1, 0,  0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            guiLabel lblHumanSmokeHeight = new guiLabel( Intl.__("Smoke Movement Height:") );
            //PER_HUMAN_SMOKE_HEIGHT
            d_fldHumanSmokeHeight = new guiUnitDoubleField(SIUS.unit(UnitSystem.LENGTH));
            GridBagUtil.add( this, lblHumanSmokeHeight, 0, r, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( this, d_fldHumanSmokeHeight, 1, r, 1, 1, 0,  0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            guiLabel lblTdetSmokeDens = new guiLabel( Intl.__("Fire Detection Threshold:") );
            //TDET_SMOKE_DENS
            d_fldTdetSmokeDens = new guiUnitDoubleField( SIUS.unit( UnitSystem.SOOT_DENSITY ) );
            GridBagUtil.add( this, lblTdetSmokeDens, 0, r, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( this, d_fldTdetSmokeDens, 1, r, 1, 1, 0,  0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            guiLabel lblFedDoorCrit = new guiLabel( Intl.__("Door FED Threshold:") );
            //FED_DOOR_CRIT
            d_fldFedDoorCrit = new guiDoubleField();
            // The FED threshold is a plain double without a unit, unlike the unit fields on the
            // rows around it; it is read as Double and saved as the field's value.
            GridBagUtil.add( this, lblFedDoorCrit, 0, r, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( this, d_fldFedDoorCrit, 1, r, 1, 1, 0,  0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            guiLabel lblDensInit = new guiLabel( Intl.__("Initial Agent Density:") );
            //EVAC_DENS_INIT
            d_fldDensInit = new guiUnitDoubleField( SIUS.unit(UnitSystem.AGENT_DENSITY) );
            GridBagUtil.add( this, lblDensInit, 0, r, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            GridBagUtil.add( this, d_fldDensInit, 1, r, 1, 1, 0,  0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
            r++;

            //PER_NOT_RANDOM
            d_ckNotRandom = new guiCheckBox( Intl.__("Use Random Seed") );
            // The checkbox spans both columns on the last row. Its checked state is saved
            // unchanged, so a ticked box writes true under NOT_RANDOM.
            GridBagUtil.add( this, d_ckNotRandom, 0, r, 2, 1, 0,  12, 12, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST );
        }

        /**
         * Reads sixteen Pers properties, casting the plain fields to Double, the unit fields to
         * UnitDouble and the checkbox value to Boolean. Each stored value must have that type;
         * otherwise a ClassCastException propagates out of the dialog constructor that calls this
         * method.
         */
        public void loadData( PyroMod pyMod )
        {
            SimParams sp = pyMod.getSimParams();
            Pers p = sp.getPersGlobals();
            d_fldFacAWall.setValue( (Double)p.getProp("FAC_A_WALL") );
            d_fldFacBWall.setValue( (Double)p.getProp("FAC_B_WALL") );
            d_fldLambdaWall.setValue( (Double)p.getProp("LAMBDA_WALL") );
            d_fldNoiseMe.setValue( (Double)p.getProp("NOISEME") );
            d_fldNoiseTh.setValue( (Double)p.getProp("NOISETH") );
            d_fldNoiseCm.setValue( (Double)p.getProp("NOISECM") );
            d_fldEvacDtMin.setValue( (UnitDouble)p.getProp("EVAC_DT_MIN") );
            d_fldEvacDtMax.setValue( (UnitDouble)p.getProp("EVAC_DT_MAX") );
            d_fldFcDamping.setValue( (UnitDouble)p.getProp("FC_DAMPING") );
            d_fldVAngular.setValue( (UnitDouble)p.getProp("V_ANGULAR") );
            d_fldSmokeMinSpeed.setValue( (UnitDouble)p.getProp("SMOKE_MIN_SPEED") );
            d_fldHumanSmokeHeight.setValue( (UnitDouble)p.getProp("HUMAN_SMOKE_HEIGHT") );
            d_fldTdetSmokeDens.setValue( (UnitDouble)p.getProp("TDET_SMOKE_DENS") );
            d_fldFedDoorCrit.setValue( (Double)p.getProp("FED_DOOR_CRIT") );
            d_fldDensInit.setValue( (UnitDouble)p.getProp("DENS_INIT") );
            d_ckNotRandom.setSelected( (Boolean)p.getProp("NOT_RANDOM") );
        }

        /**
         * Writes the same sixteen keys back into the shared Pers globals. OutputPanel writes into
         * that same object but uses a separate set of keys, so the order in which the two panels
         * save does not change the result.
         */
        public void saveData( PyroMod pyMod )
        {
            SimParams sp = pyMod.getSimParams();
            Pers p = sp.getPersGlobals();

            p.setProp( "FAC_A_WALL", d_fldFacAWall.getValue() );
            p.setProp( "FAC_B_WALL", d_fldFacBWall.getValue() );
            p.setProp( "LAMBDA_WALL", d_fldLambdaWall.getValue() );
            p.setProp( "NOISEME", d_fldNoiseMe.getValue() );
            p.setProp( "NOISETH", d_fldNoiseTh.getValue() );
            p.setProp( "NOISECM", d_fldNoiseCm.getValue() );
            // The min and max time steps are stored as UnitDouble values taken from fields built
            // with the SIUS TIME unit.
            p.setProp( "EVAC_DT_MIN", d_fldEvacDtMin.getValue() );
            p.setProp( "EVAC_DT_MAX", d_fldEvacDtMax.getValue() );
            p.setProp( "FC_DAMPING", d_fldFcDamping.getValue() );
            p.setProp( "V_ANGULAR", d_fldVAngular.getValue() );
            p.setProp( "SMOKE_MIN_SPEED", d_fldSmokeMinSpeed.getValue() );
            p.setProp( "HUMAN_SMOKE_HEIGHT", d_fldHumanSmokeHeight.getValue() );
            p.setProp( "TDET_SMOKE_DENS", d_fldTdetSmokeDens.getValue() );
            p.setProp( "FED_DOOR_CRIT", d_fldFedDoorCrit.getValue() );
            p.setProp( "DENS_INIT", d_fldDensInit.getValue() );
            p.setProp( "NOT_RANDOM", d_ckNotRandom.isSelected() );
        }
    }

}

//**************************************************************************************************
