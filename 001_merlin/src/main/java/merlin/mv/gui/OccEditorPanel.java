/*
 * Edits the occupant profile and exit door of the bound egress agents. A profile combo lists a
 * custom entry followed by the domain's named profiles. Picking an entry refreshes the speed,
 * size, delay, color and 3D model controls, then writes the profile to every bound element in one
 * undo step. Only a custom profile leaves the controls editable; each edit (Enter, focus loss,
 * color change, model dialog OK) builds a fresh custom profile from the controls and saves it.
 * Saving does nothing until bind has supplied elements, and domain events on profiles rebuild the
 * combo in place.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.EgressAgent;
import merlin.data.EgressDoor;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccProfile;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.data.stat.Urn;
import merlin.gui.MerlinUDF;
import merlin.gui.OccModelChooser;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;
import merlin.util.OccProfileListCellRenderer;
import merlin.util.OccProfileNameComparator;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagUtil;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiValueField;
import melvotra.units.UnitDouble;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * Acts as listener for four sources: the profile combo (ItemListener), domain events
 * (IEventObserver), the color button (Observer) and the model Edit button (ActionListener). Each
 * path ends in either saveProfile or initCombo.
 */
public class OccEditorPanel
    extends SelectionEditorPanel.AEditorPanel
    implements ItemListener, IEventObserver, Observer, ActionListener
{
    /**
     * Sits at index 0 of the profile combo and is never assigned to elements itself, because
     * saveProfile replaces it with a newly built custom profile. The code tells the custom choice
     * apart by comparing with == against this instance.
     */
    private final OccProfile PROF_CUSTOM
            = new OccProfile.Custom();

    private MerlinData d_md;
    
    private guiComboBox<OccProfile> d_cbProfiles;
    private MerlinUDF d_fldSpeed;
    private MerlinUDF d_fldSize;
    private MerlinUDF d_fldDelay;
    private ColorButton d_btnColor;

    private JButton d_btnModel;
    private OccModelChooser d_modelChooser;

    /**
     * Elements being edited; null after release and before bind, which makes saveProfile return
     * without doing anything.
     */
    private Collection<ICompElement> d_objs;


    //---
    public OccEditorPanel(MerlinData md)
    {
        d_md = md;
        // Sets the display name only; saved custom profiles get the untranslated literal name
        // instead.
        PROF_CUSTOM.setProperty(OccProfile.PROP_NAME, Intl.__("<custom>"));
        
        //---
        guiLabel lblProfiles = new guiLabel(Intl.__("Profile:")); //$NON-NLS-1$
        
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel<OccProfile>();
        d_cbProfiles = new guiComboBox<OccProfile>(cbModel);
        d_cbProfiles.setRenderer(new OccProfileListCellRenderer());
        
        //--
        guiLabel lblExit = new guiLabel(Intl.__("Exit:")); //$NON-NLS-1$
        guiComboBox cboExit = new guiComboBox();
        // The exit combo is not kept as a field: ExitPropConnection installs its own model and
        // renderer, and the base class drives it through this registered connection.
        addConnection(new ExitPropConnection(EgressAgent.EXIT, cboExit, md));
                
        //--
        guiLabel lblSpeed = new guiLabel(Intl.__("Speed:")); //$NON-NLS-1$
        lblSpeed.setToolTipText(Intl.__("Maximum velocity"));
        d_fldSpeed = new MerlinUDF(UnitSystem.VELOCITY);
        // The listener object is not stored; it stays reachable through the focus listener and
        // action map entry it registers on the field.
        new FieldListener(d_fldSpeed);
        
        //---
        guiLabel lblSize = new guiLabel(Intl.__("Size:")); //$NON-NLS-1$
        lblSize.setToolTipText(Intl.__("Shoulder width (diameter)"));
        d_fldSize = new MerlinUDF(UnitSystem.SHORT_LENGTH);
        new FieldListener(d_fldSize);
        
        //--
        guiLabel lblDelay = new guiLabel(Intl.__("Delay:")); //$NON-NLS-1$
        lblDelay.setToolTipText(Intl.__("Pre-movement time, initial pause"));
        d_fldDelay = new MerlinUDF(UnitSystem.TIME);
        new FieldListener(d_fldDelay);
        
        //--
        guiLabel lblColor = new guiLabel(Intl.__("Color:")); //$NON-NLS-1$
        lblColor.setToolTipText(Intl.__("Color used to draw occupants"));
        d_btnColor = new ColorButton();
        // Color changes arrive in update(Observable, Object), which saves the profile.
        d_btnColor.addObserver(this);
        
        //--
        guiLabel lblModel = new guiLabel(Intl.__("3D Model:"));
        lblModel.setToolTipText(Intl.__("3D model used to show this occupant."));
        // The chooser holds the model selection between dialogs: updateFields loads it from a
        // profile and saveProfile reads it back.
        d_modelChooser = new OccModelChooser(MerlinApp.getApp().getMainFrame(), 
        		MerlinUtil.get3dModelChoices());
        d_btnModel = new JButton(Intl.__("Edit..."));
        d_btnModel.addActionListener(this);
        
        //---
        guiPanel base = new guiPanel(new GridBagLayout());
        add(base, lblProfiles, 0, 0, 0, 12, 6, 12);
        GridBagUtil.add(
                base, d_cbProfiles, 1, 0, 1, 1, 0, 0, 
                6, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
        
        add(base, lblExit, 0, 1, 0, 12, 0, 12);
        GridBagUtil.add(
                base, cboExit, 1, 1, 1, 1, 0, 0, 
                0, 12, GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
        
        add(base, lblSpeed, 2, 0, 0, 0, 6, 12);
        add(base, d_fldSpeed, 3, 0, 0, 0, 6, 12);
        
        add(base, lblSize, 2, 1, 0, 0, 0, 12);
        add(base, d_fldSize, 3, 1, 0, 0, 0, 12);
        
        add(base, lblDelay, 4, 0, 0, 0, 6, 12);
        add(base, d_fldDelay, 5, 0, 0, 0, 6, 12);
        
        add(base, lblColor, 4, 1, 0, 0, 0, 12);
        add(base, d_btnColor, 5, 1, 0, 0, 0, 12);
        
        add(base, lblModel, 6, 0, 0, 0, 6, 12);
        add(base, d_btnModel, 7, 0, 0, 0, 6, 12);
        
        setLayout(new BorderLayout());
        add(base, BorderLayout.CENTER);
        
        // Registers update(Events) so the profile list is rebuilt when profiles in the domain
        // change.
        md.getEvents().addObserver(this);
    }
    
    /**
     * Shared save path for field edits, color changes and the model dialog. It saves whatever
     * entry the combo shows: a named profile is simply reassigned, while the custom entry builds a
     * new custom profile from the current control values.
     */
    public void fieldChanged()
    {
    	saveProfile((OccProfile)d_cbProfiles.getSelectedItem());
    }
    
    /**
     * Only the color button is observed, so this runs on color changes.
     */
    @Override
    public void update(Observable o, Object arg)
    {
    	fieldChanged();
    }

    /**
     * Called when the "Edit..." button is pressed.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
    	// The selection is saved before the dialog so that any result other than BUTTON_OK can restore it.
    	// Otherwise a later save would pick up the discarded choice.
    	Collection prevSel = d_modelChooser.getSelectedModels();
    	int ret = d_modelChooser.doModal();
    	if (ret == guiDialog.BUTTON_OK)
    	{
    		fieldChanged();
    	}
    	else
    	{
    		// Restore previous selection.
    		d_modelChooser.selectModels(prevSel, false);
    	}
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // The paired DESELECTED event for the previous item is ignored, so each choice saves once.
        if (e.getStateChange() != ItemEvent.SELECTED)
        {
            return;
        }
        // Fields are refreshed before saving because, for the custom entry, saveProfile reads its
        // values from these fields.
        updateFields((OccProfile)d_cbProfiles.getSelectedItem());
        saveProfile((OccProfile)d_cbProfiles.getSelectedItem());
    }

    /**
     * Rebuilds the profile combo and selects the entry matching selectedProfile, which may be a
     * profile, null or ICompElement.NON_UNIFORM. The item listener is detached during the rebuild
     * so the programmatic selection below does not trigger a save.
     */
    private void initCombo(Object selectedProfile)
    {
        d_cbProfiles.removeItemListener(this);

        /* initialize the profiles combo box */
        DefaultComboBoxModel model =
            (DefaultComboBoxModel)d_cbProfiles.getModel();

        model.removeAllElements();
        model.addElement(PROF_CUSTOM);
        
        // The TreeSet orders named profiles with OccProfileNameComparator. Members it ranks equal
        // collapse to one entry, and contains below tests through this comparator rather than
        // equals.
        SortedSet<OccProfile> profiles = new TreeSet<OccProfile>(new OccProfileNameComparator());
        profiles.addAll(d_md.profiles.getMembers(OccProfile.class));
        for (OccProfile o : profiles)
        {
            model.addElement(o);
        }

        // No profile, or NON_UNIFORM: nothing is selected, and the fields are blanked and
        // read-only.
        if (selectedProfile == null
            || selectedProfile == ICompElement.NON_UNIFORM)
        {
            d_cbProfiles.setSelectedIndex(-1);
            updateFields(null);
        }
        else if (profiles.contains(selectedProfile))
        {
            // A named profile from the domain is selected and its values are shown read-only.
            d_cbProfiles.getModel().setSelectedItem(selectedProfile);
            updateFields((OccProfile)selectedProfile);
        }
        else
        {
            // Any profile not among the named ones, such as a custom profile held by the elements,
            // appears under the custom entry while its own values fill the fields.
            d_cbProfiles.getModel().setSelectedItem(PROF_CUSTOM);
            updateFields((OccProfile)selectedProfile);
        }

        d_cbProfiles.addItemListener(this);
    }

    /**
     * Assigns profile to every bound element as one undoable step. Domain updates are paused for
     * the whole step and resumed at the end; both pause and resume are skipped when nothing is
     * bound or profile is null.
     */
    private void saveProfile(OccProfile profile)
    {
        if (d_objs == null || d_objs.isEmpty() || profile == null)
        {
            return;
        }

        // The domain comes from the elements themselves, not from d_md.
        MerlinData d = Composite.getDomain(d_objs);
        assert(d != null);
        d.pauseUpdates();

        //--
        Undo.begin(Intl.__("Save Profile"));
        Undo.insertEntry_breakChain(d);

        if (profile == PROF_CUSTOM)
        {
            // A new Custom instance is made per save, so this path never shares PROF_CUSTOM or one
            // element's custom profile with later saves.
            OccProfile.Custom newProfile = new OccProfile.Custom();

            newProfile.setProperty(
                    OccProfile.PROP_NAME, "<custom>"); //$NON-NLS-1$
            // Each field value is wrapped in a ConstantCurve, which updateFields reads back with
            // getMax.
            newProfile.setProperty(
                    OccProfile.PROP_MAXVEL,
                    new ConstantCurve(d_fldSpeed.getValue()));
            newProfile.setProperty(
                    OccProfile.PROP_DIAMETER,
                    new ConstantCurve(d_fldSize.getValue()));
            newProfile.setProperty(
                    OccProfile.PROP_DELAY,
                    new ConstantCurve(d_fldDelay.getValue()));
            Color c = d_btnColor.getColor();
            // AWT channels 0..255 are scaled to floats 0..1; for example RGB (255, 128, 0) becomes
            // (1.0, about 0.502, 0.0). updateFields reverses this with the float Color
            // constructor.
            Point3f clr = new Point3f(
            		((float)c.getRed()) / 255f, 
            		((float)c.getGreen()) / 255f, 
            		((float)c.getBlue()) / 255f);
            newProfile.setProperty(
                    OccProfile.PROP_COLOR,
                    clr);
            
            // The chooser's current selection is wrapped in a Urn, which updateFields unpacks with
            // getValues.
            newProfile.setProperty(OccProfile.PROP_OCCMODEL,
            		new Urn<>(d_modelChooser.getSelectedModels()));
            
            Composite.setProperty(
                    EgressAgent.PROFILE, newProfile, d_objs);
        }
        else
        {
            Composite.setProperty(
                    EgressAgent.PROFILE, profile, d_objs);
        }

        Undo.end(d);
        d.resumeUpdates();
    }

    /**
     * Loads profile into the controls. Color and model buttons are enabled only for Custom
     * profiles. The numeric fields are made editable only in the custom branch; in every other
     * case setUDFToText leaves them read-only.
     */
    private void updateFields(OccProfile profile)
    {
        boolean editable = profile instanceof OccProfile.Custom;
        boolean noProfile = profile == null;

        d_btnColor.setEnabled(editable);
        d_btnModel.setEnabled(editable);
        
        if (noProfile)
        {
            // Blank text and light gray mark the state where there is no single profile to show.
            setUDFToText(d_fldSpeed, ""); //$NON-NLS-1$
            setUDFToText(d_fldSize, ""); //$NON-NLS-1$
            setUDFToText(d_fldDelay, ""); //$NON-NLS-1$
            d_btnColor.setColor(Color.LIGHT_GRAY);
        }
        else if (editable)
        {
            ICurve speedCrv = (ICurve)profile.getProperty(OccProfile.PROP_MAXVEL);
            ICurve sizeCrv = (ICurve)profile.getProperty(OccProfile.PROP_DIAMETER);
            ICurve delayCrv = (ICurve)profile.getProperty(OccProfile.PROP_DELAY);

            // For curves saved by this panel, the maximum is the saved constant. For other curves
            // only the maximum is shown, and the next save replaces them with constants.
            d_fldSpeed.setValue(speedCrv.getMax());
            d_fldSize.setValue(sizeCrv.getMax());
            d_fldDelay.setValue(delayCrv.getMax());

            d_fldSpeed.setEditable(true);
            d_fldSize.setEditable(true);
            d_fldDelay.setEditable(true);

            Point3f clr = (Point3f)profile.getProperty(OccProfile.PROP_COLOR);
            d_btnColor.setColor(new Color(clr.x, clr.y, clr.z));
            
            // Select the profile's models in the chooser.
            Urn models = (Urn) profile.getProperty(OccProfile.PROP_OCCMODEL);
            d_modelChooser.selectModels(models.getValues(), false);
        }
        else
        {
            ICurve speedCrv = (ICurve)profile.getProperty(OccProfile.PROP_MAXVEL);
            ICurve sizeCrv = (ICurve)profile.getProperty(OccProfile.PROP_DIAMETER);
            ICurve delayCrv = (ICurve)profile.getProperty(OccProfile.PROP_DELAY);

            // Non-custom profiles are shown as curve text in read-only fields, since no single
            // number is written back for them.
            setUDFToText(d_fldSpeed, speedCrv.toString());
            setUDFToText(d_fldSize, sizeCrv.toString());
            setUDFToText(d_fldDelay, delayCrv.toString());
            Point3f clr = (Point3f)profile.getProperty(OccProfile.PROP_COLOR);
            d_btnColor.setColor(new Color(clr.x, clr.y, clr.z));
            
            // Select the profile's models in the chooser.
            Urn models = (Urn) profile.getProperty(OccProfile.PROP_OCCMODEL);
            d_modelChooser.selectModels(models.getValues(), false);
        }
    }

    /**
     * Shows arbitrary text in a value field. The text is briefly registered as a special value so
     * setText takes it, then unregistered. The field is made read-only, so FieldListener's
     * focus-loss save skips it.
     */
    private void setUDFToText(guiValueField fld, String label)
    {
        fld.addSpecialValue(label, new UnitDouble(0.0, Unit.ONE));
        fld.setText(label);
        fld.removeSpecialValue(label);
        fld.setEditable(false);
    }

    /**
     * The selection is stored before initCombo, which reads the elements' PROFILE property and may
     * receive a profile, null or NON_UNIFORM.
     */
    @Override
    public void bind(Collection<ICompElement> objs)
    {
        super.bind(objs);

        d_objs = objs;
        initCombo(Composite.getProperty(EgressAgent.PROFILE, d_objs));
    }

    @Override
    public void release()
    {
        super.release();

        // d_objs is cleared first, so any save triggered while the combo empties returns early.
        d_objs = null;
        ((DefaultComboBoxModel)d_cbProfiles.getModel()).removeAllElements();
    }

    /**
     * Rebuilds the profile list whenever an OccProfile channel is affected, keeping the current
     * choice where possible.
     */
    @Override
    public void update(Events events)
    {
        if (!events.getAffectedChannels(OccProfile.class, new Class[0]).isEmpty())
        {
            Object sel = d_cbProfiles.getSelectedItem();

            // PROF_CUSTOM only has a name set here, so the elements' actual profile is passed
            // instead; initCombo then shows it under the custom entry with its real values.
            if (sel == PROF_CUSTOM && d_objs != null)
            {
                sel = Composite.getProperty(EgressAgent.PROFILE, d_objs);
            }
            initCombo(sel);
        }
    }

    /**
     * Binds the exit combo to EgressAgent.EXIT. Combo items are Integer positions: d_sortMap maps
     * a position to its value, d_nameMap a position to its text, and d_revMap a value back to its
     * position. Example: a mixed selection with exit doors named b and A gives 0 Nearest, 1
     * <multiple>, 2 A, 3 b.
     */
    private static class ExitPropConnection
        extends SelectionEditorPanel.APropConnection<guiComboBox>
    {
        /**
         * Built with new String so each marker has its own identity. setProp compares with ==, so
         * no other value with equal text can match these markers.
         */
        private static final String NEAREST =
            new String(Intl.__("Nearest"));
        private static final String MULTI =
            new String(Intl.__("<multiple>"));

        private MerlinData d_md;

        private DefaultComboBoxModel d_cbExitModel;
        private ListCellRenderer d_cbRenderer;
        private Map<Integer, Object> d_sortMap;
        private Map<Integer, String> d_nameMap;
        private Map<Object, Integer> d_revMap;
        private Comparator<EgressDoor> d_doorLinOrd;


        // ---
        public ExitPropConnection(
            Object prop, guiComboBox comboBox, MerlinData md)
        {
            super(prop, comboBox);

            d_md = md;

            d_sortMap = new HashMap<Integer, Object>();
            d_nameMap = new HashMap<Integer, String>();
            d_revMap = new HashMap<Object, Integer>();

            d_cbExitModel = new DefaultComboBoxModel();
            // Combo items are indices, so the renderer swaps each one for its name before default
            // rendering.
            d_cbRenderer = new DefaultListCellRenderer()
            {
                @Override
                public Component getListCellRendererComponent(
                    JList list, Object val, int index, boolean sel, boolean foc)
                {
                    val = d_nameMap.get((Integer)val);
                    return super.getListCellRendererComponent(
                        list, val, index, sel, foc);
                }
            };
            comboBox.setModel(d_cbExitModel);
            comboBox.setRenderer(d_cbRenderer);

            // Orders doors by name, ignoring case.
            d_doorLinOrd = new Comparator<EgressDoor>()
            {
                public int compare(EgressDoor o1, EgressDoor o2)
                {
                    return (o1.getName().compareToIgnoreCase(o2.getName()));
                }
            };
        }


        // ---
        private List<EgressDoor> getAllExitDoors()
        {
            // Collects every EgressDoor under the floors, drops those whose isExit is false and
            // sorts the rest by name.
            List<EgressDoor> doors = new ArrayList<EgressDoor>(
                d_md.floors.getDeepMembers(EgressDoor.class));

            Iterator<EgressDoor> iter = doors.iterator();

            while (iter.hasNext())
            {
                if (!iter.next().isExit())
                {
                    iter.remove();
                }
            }

            Collections.sort(doors, d_doorLinOrd);
            return doors;
        }

        private void clearMapsAndModel()
        {
            d_sortMap.clear();
            d_nameMap.clear();
            d_revMap.clear();
            d_cbExitModel.removeAllElements();
        }

        /**
         * Records one entry in all three maps and appends its index to the combo model.
         */
        private void mapAndAddVal(Object val, String name, Integer index)
        {
            d_sortMap.put(index, val);
            d_revMap.put(val, index);
            d_nameMap.put(index, name);

            d_cbExitModel.addElement(index);
        }


        // ---
        @Override
        public void initFromProp(
            Object prop, Collection<ICompElement> objs, guiComboBox field)
        {
            List<EgressDoor> doors = getAllExitDoors();
            Object state = Composite.getProperty(EgressAgent.EXIT, objs);
            // The listener is removed during the rebuild so that clearing and reselecting do not
            // call setProp.
            field.removeActionListener(this);

            clearMapsAndModel();

            int ix = 0;
            // Nearest always takes index 0; <multiple> is added only when the state is
            // NON_UNIFORM.
            mapAndAddVal(NEAREST, NEAREST, ix++);

            if (state == ICompElement.NON_UNIFORM)
            {
                mapAndAddVal(MULTI, MULTI, ix++);
            }

            for (EgressDoor door : doors)
            {
                mapAndAddVal(door, door.getName(), ix++);
            }

            // The initial -2 is replaced in every branch below. If state is a value that is not in
            // the list, get returns null and no entry is selected.
            Integer _ix = Integer.valueOf(-2);

            if (state == ICompElement.NON_UNIFORM)
            {
                _ix = d_revMap.get(MULTI);
            }
            else if (state == ICompElement.NOT_SUPPORTED || state == null)
            {
                // A null exit, or NOT_SUPPORTED, shows as Nearest. setProp stores null for
                // Nearest, so the two directions match.
                _ix = d_revMap.get(NEAREST);
            }
            else
            {
                _ix = d_revMap.get(state);
            }

            d_cbExitModel.setSelectedItem(_ix);
            field.addActionListener(this);
        }

        /**
         * Writes the chosen entry to prop on all elements inside one undo step. Choosing
         * <multiple> leaves the mixed values untouched.
         */
        @Override
        public void setProp(
            Object prop, Collection<ICompElement> objs, guiComboBox field)
        {
            MerlinData d = Composite.getDomain(objs);
            assert(d != null);

            Undo.begin(Intl.__("Edit Property"));

            Integer out = (Integer)d_cbExitModel.getSelectedItem();
            Object val = d_sortMap.get(out);

            if (val == NEAREST)
            {
                // Previous values are recorded for undo before they are overwritten.
                Undo.insertUndoEntry_propRestore(d, objs, prop);
                Composite.setProperty(prop, null, objs);
            }
            else if (val == MULTI)
            {
            }
            else if (val != null)
            {
                // A door is assigned to every element.
                Undo.insertUndoEntry_propRestore(d, objs, prop);
                Composite.setProperty(prop, val, objs);
            }
            else
            {
                // Reached when the selected index has no mapping, for example when nothing is
                // selected.
                System.err.println("[100234] warning!");
            }

            Undo.end(d);
        }
    }

    /**
     * An action listener which runs fieldChanged() when enter is pressed.
     * @see #fieldChanged()
     */
    private class FieldListener
    	extends AbstractAction
		implements FocusListener
	{
    	private guiValueField d_fld;
		
		public FieldListener(guiValueField fld)
		{
			this.d_fld = fld;
			this.d_fld.addFocusListener(this);
			// Enter in the field is routed to this action through the field's input and action
			// maps.
			KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			d_fld.getInputMap().put(enter, "enter");
			d_fld.getActionMap().put("enter", this);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			if (d_fld.validateData(false, true))
			{
				fieldChanged();
			}
			else
			{
				d_fld.setValue(d_fld.getValue()); // Set old, valid value.
			}
			// All text is selected again after each commit, whether the commit succeeded or not.
			d_fld.selectAll();
		}

		public void focusGained(FocusEvent e) {}

		public void focusLost(FocusEvent e)
		{
			// Don't care to update if field is strictly not editable.
			if (d_fld.isEditable() && d_fld.isEnabled())
			{
				// Focus loss goes through the same validate-and-save path as Enter; the event
				// argument is not used there.
				actionPerformed(null);
			}
		}
	}
    
}
