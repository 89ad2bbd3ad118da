/*
 * Swing panel for editing an occupancy spec: profile, exit, placement (uniform or random) and an
 * occupant count given as a fixed number, a custom density or a predefined room-type area.
 * getOccupancyPanel builds one static instance on first use. Later calls swap the exit, profile
 * and area combo-box models for the new data set and keep the previous exit and profile choice if
 * it is still listed. The set and loadFrom methods push values into the buttons and fields. get,
 * getCount and getSpacing read them back, creating new ConstOccCount or OccArea objects from the
 * field values where needed.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ConstOccCount;
import merlin.data.EgressDoor;
import merlin.data.IOccCount;
import merlin.data.MerlinData;
import merlin.data.OccArea;
import merlin.data.OccProfile;
import merlin.data.OccProfileComp;
import merlin.data.Occupancy;
import merlin.data.OccupancySpec;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.EgressDoorListCellRenderer;
import merlin.util.EgressDoorNameComparator;
import merlin.util.OccAreaListCellRenderer;
import merlin.util.OccProfileListCellRenderer;
import merlin.util.OccProfileNameComparator;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.IntVR;

public class OccupancyPanel extends guiPanel 
{
	/**
	 * Built on the first getOccupancyPanel call. Later calls reuse it and only rebuild the exit,
	 * profile and occupancy area lists.
	 */
	private static OccupancyPanel d_panel;
	
	/*
	 * Members of Occupant Count group
	 */
	private final guiRadioButton d_constOccCountRB;
	/**
	 * The three count buttons share one button group, and getCount reads them in the order number,
	 * room type, density.
	 */
	private final guiRadioButton d_predefOccAreaRB;
	private final guiRadioButton d_customOccAreaRB;
	private final guiIntField d_constOccCountFld;
	private final OccTypeCB d_occAreaCB;
	private final guiLabel d_exitsLbl;
	/**
	 * Its list always holds a null entry, which getExitsCB adds, so the selected exit can be null.
	 */
	private final guiComboBox<EgressDoor> d_exitsCB;
	private final MerlinUDF d_densityFld;
	private final guiComboBox<OccProfile> d_occProfileCB;
	/**
	 * The two placement buttons have their own group, separate from the count buttons.
	 */
	private final guiRadioButton d_spacingUniform;
	private final guiRadioButton d_spacingRandom;
	
	/**
	 * The count buttons, fields and d_occAreaCB must be assigned before getCountPanel runs,
	 * because that method places them and links them to their radio buttons.
	 */
	private OccupancyPanel(MerlinApp app, MerlinData data)
	{
		super(new GridBagLayout());
		
		d_constOccCountRB = new guiRadioButton(Intl.__("By Number:"));
		d_predefOccAreaRB = new guiRadioButton(Intl.__("By Room Type:"));
		d_customOccAreaRB = new guiRadioButton(Intl.__("By Density:"));
		d_constOccCountFld = new guiIntField(50, IntVR.above(0, true));
		d_occAreaCB = new OccTypeCB(data.occAreas);
		d_exitsLbl = new guiLabel(Intl.__("Exit:"));
		// getExitsCB and getProfileCB read only their arguments, so calling them here while the
		// object is still being built is fine.
		d_exitsCB = getExitsCB(data);
		
		int maxDigits = 2;
		d_densityFld = new MerlinUDF(maxDigits);
		// The density field accepts values bounded below by zero, expressed in the SI
		// occupant-density unit.
		UnitDouble lowerBound = new UnitDouble(0, SIUS.unit(UnitSystem.OCC_DENSITY));
		UnitDoubleVR vr = UnitDoubleVR.above(lowerBound, false);
		d_densityFld.setValueRange(vr);
		d_densityFld.setHorizontalAlignment(SwingConstants.RIGHT);
		
		d_spacingUniform = new guiRadioButton(Intl.__("Uniform"));
		d_spacingRandom = new guiRadioButton(Intl.__("Random"));
		
		new guiButtonGroup(new AbstractButton[] {
			d_constOccCountRB,
			d_predefOccAreaRB,
			d_customOccAreaRB
		});
		
		new guiButtonGroup(new AbstractButton[] {
			d_spacingUniform,
			d_spacingRandom
		});
		
		guiLabel profileLbl = new guiLabel(Intl.__("Profile:"));
		d_occProfileCB = getProfileCB(data.profiles);
		guiLabel spacingLbl = new guiLabel(Intl.__("Placement:"));
		TitleSeparator countSep = new TitleSeparator(Intl.__("Occupant Count"));
		guiPanel countPanel = getCountPanel(app);
		// y is pre-incremented, so the first row is y=1 and each ++y starts a new grid row.
		int x=0, y=0;
		
		GridBagUtil.add(this, profileLbl,      x, ++y, 1, 1,  0, 0, 12,  12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_occProfileCB,  x+1, y, 2, 1,  0, 0, 12,  0,  GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_exitsLbl,      x  , ++y,  1, 1,  0, 0, 12,  12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_exitsCB, 	   x+1, y, 2, 1,  0, 0, 12,  0,  GridBagConstraints.HORIZONTAL, 0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.add(this, spacingLbl,      x,   ++y, 1, 1,  0,  0,  12,  12,  GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_spacingUniform,x+1, y,   1, 1,  0,  0,  12,  12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, d_spacingRandom,x+2,  y,   1,1   ,0, 0, 12, 0,  GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
		// The separator and the count panel span five columns, so they stretch across the label
		// and both placement buttons.
		GridBagUtil.add(this, countSep,      x,   ++y, 5, 1, 0,  0,  12,  0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(this, countPanel,    x,   ++y, 5, 1, 0, 18,  0,   0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.addGlue(this);
		//-----------------------------------------------------------------------------------------------

		//make sure component is always filled from default spec to avoid null pointer exceptions
		OccupancySpec defSpec = data.getDefaultOccupancySpec();
		// The default spec's count is replaced by a constant 50, so set selects "By Number" and
		// fills the count field. The panel therefore never starts with no count choice.
		defSpec.setOccCount(new ConstOccCount(50));
		this.set(defSpec, data);
	}
	
	/**Convenience method for getting the initialised Occupancy Panel instance.
	 * Accessing this singleton through this static getter ensures lazy instantiation.
	 * @param app the Merlin Application singleton.
	 * @param data the merlin data set.
	 * @return the Occupancy Panel instance for the given data.
	 */
	public static OccupancyPanel getOccupancyPanel(MerlinApp app, MerlinData data) {
		
		// Later calls rebuild the exits, profiles and occupancy area list and renderer for the
		// new data.
		if (d_panel == null)
			d_panel = new OccupancyPanel(app, data);
		else
			d_panel.updatePanel(app, data);
		
		// The same instance is returned for every data set. Callers share its state.
		return d_panel;
	}
	
	/**@param app the Merlin application data.
	 * @param data the merlin data set.
	 */
	private void updatePanel(MerlinApp app, MerlinData data) {
		
		// The selections are read before the models are replaced, because setModel drops the old
		// selection.
		EgressDoor selEgress = getExit();
		OccProfile selProfile = getProfile();
		
		d_exitsCB.setModel(getExitsCB(data).getModel());
		d_occProfileCB.setModel(getProfileCB(data.profiles).getModel());
		// The room-type model is rebuilt, but its previous selection is not restored, unlike the
		// exit and profile.
		d_occAreaCB.setModel(new OccTypeCB(data.occAreas).getModel());
		d_occAreaCB.setRenderer(new OccAreaListCellRenderer.RendWithPreview(app));
		
		// An exit or profile missing from the new data is not re-selected, so the new model's
		// default selection stays.
		if (d_exitsCB.contains(selEgress))
			d_exitsCB.setSelectedItem(selEgress);
		if (d_occProfileCB.contains(selProfile))
			d_occProfileCB.setSelectedItem(selProfile);
	}
	
	private guiComboBox<OccProfile> getProfileCB(OccProfileComp profiles) {
		
		OccProfileNameComparator profComp = new OccProfileNameComparator();
		// The TreeSet sorts profiles by name. Profiles that the comparator treats as equal
		// collapse into one entry.
		SortedSet<OccProfile> profSet = new TreeSet<>(profComp);
		Collection<OccProfile> members = profiles.getMembers(OccProfile.class);
		profSet.addAll(members);
		
		guiComboBox<OccProfile> cbox = new guiComboBox<OccProfile>(profSet);
		cbox.setRenderer(new OccProfileListCellRenderer());
		return cbox;
	}
	
	private guiComboBox<EgressDoor> getExitsCB(MerlinData data) {
		
		EgressDoorNameComparator egressComp = new EgressDoorNameComparator();
		SortedSet<EgressDoor> egressSet = new TreeSet<>(egressComp);
		// The null entry is the "no exit" choice. TreeSet hands null to the comparator, so
		// EgressDoorNameComparator must accept null or this add throws.
		egressSet.add(null);
		// Only doors whose isExit() is true are listed, searched through all nested floor members.
		for (EgressDoor door : data.floors.getDeepMembers(EgressDoor.class)) if (door.isExit()) egressSet.add(door);
		
		guiComboBox<EgressDoor> cbox = new guiComboBox<EgressDoor>(egressSet);
		cbox.setRenderer(new EgressDoorListCellRenderer());
		return cbox;
	}
	
	private guiPanel getCountPanel(MerlinApp app) {
		
		guiPanel panel = new guiPanel(new GridBagLayout());
		int x = 0, y = 0;
		
		OccAreaListCellRenderer.RendWithPreview comboBoxRenderer = new OccAreaListCellRenderer.RendWithPreview(app);
		// The room-type combo uses a renderer that shows a preview, and updatePanel sets it again
		// after swapping the model.
		d_occAreaCB.setRenderer(comboBoxRenderer);
		
		guiLabel persLbl = new guiLabel(Intl.__("pers"));
		
		GridBagUtil.add(panel, d_constOccCountRB, x,   ++y, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_constOccCountFld,x+1, y, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, persLbl,      x+2, y, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_customOccAreaRB, x, ++y,1, 1, 0, 0,6 ,6 , GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_densityFld, x+1, y,1, 1, 0, 0,6 , 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_predefOccAreaRB, x,   ++y, 1, 1, 0, 0, 6, 6, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(panel, d_occAreaCB,   x+1, y, 3,   1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
		// Each count radio button is tied to the inputs in its own row.
		LinkStatus.link(d_constOccCountRB, 
				new Component[] {d_constOccCountFld, persLbl});
		LinkStatus.link(d_predefOccAreaRB, new Component[] {d_occAreaCB});
		LinkStatus.link(d_customOccAreaRB, new Component[] {d_densityFld});
		
		return panel;
	}

	/**
	 * Fills the density field and the room-type combo from the same derived area, then the count
	 * field and the placement. It does not change which count button is selected.
	 */
	public void loadFrom(Occupancy occupancy, MerlinData data)
	{
		
		OccArea oa = occupancy.getOccDensity(data.occAreas);
		// An area not already listed is added first, so that setSelectedItem can select it.
		if (!d_occAreaCB.contains(oa)) d_occAreaCB.addItem(oa);
		d_occAreaCB.setSelectedItem(oa);
		d_densityFld.setValue(oa.getArea());
		
		int co = occupancy.getNumOccupants();
		d_constOccCountFld.setValue(co);
		set(occupancy.getSpacing());
	}
	
	/**Set the occupancy spec for the GUI component
	 * @param spec the given occupancy spec to use
	 * @param data to retrieve areas, used in this panel
	 */
    public void set(OccupancySpec spec, MerlinData data)
	{
		set(spec.getSpacing());
		set(spec.getOccCount(), data);
	}
    
    /**
     * Returns a new spec on each call. Its count is null if no count button is selected, and its
     * spacing is null if no placement button is selected.
     */
    public OccupancySpec get()
    {
    	OccupancySpec spec = new OccupancySpec();
    	spec.setOccCount(getCount());
    	spec.setSpacing(getSpacing());
    	return spec;
    }
    
    
    public OccProfile getProfile()
    {
    	return (OccProfile)d_occProfileCB.getSelectedItem();
    }
    
    /**
     * Can return null when the "no exit" entry is selected.
     */
    public EgressDoor getExit()
    {
    	return (EgressDoor)d_exitsCB.getSelectedItem(); 
    }

	private void showErrorMessage(String title, String text)
	{
		JOptionPane.showMessageDialog(this, text, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Adds no checks beyond the base class validation.
	 */
	@Override
	public boolean validateData(boolean allData, boolean avoidGUI)
	{
		if( ! super.validateData(allData, avoidGUI)) return false;

		return true;
	}


	/**
	 * The int spacing is boxed and sent to set(Integer), then the count is applied.
	 */
	public void set(IOccCount count, int spacing, MerlinData data) {
		set(spacing);
		set(count, data);
	}

	public void set(Integer spacing) {
		// null or -1 clears both placement buttons. Any other value that is not OCCSPAC_UNIFORM
		// selects Random.
		if(spacing == null || spacing == -1)
		{
			d_spacingRandom.setSelected(false);
			d_spacingUniform.setSelected(false);
		}
		else if (spacing == OccupancySpec.OCCSPAC_UNIFORM)
			d_spacingUniform.setSelected(true);
		else 
			d_spacingRandom.setSelected(true);
	}
	
	/**
	 * A null count clears all three count buttons. A count type other than ConstOccCount or
	 * OccArea leaves the panel unchanged.
	 */
	public void set(IOccCount count, MerlinData data) {
		if (count == null) {
			d_constOccCountRB.setSelected(false);
			d_customOccAreaRB.setSelected(false);
			d_predefOccAreaRB.setSelected(false);
			return;
		}
		if (count instanceof ConstOccCount) {
			d_constOccCountRB.setSelected(true);
			d_constOccCountFld.setValue(((ConstOccCount)count).count);
			return;
		}
		if (count instanceof OccArea) {
			OccArea a = (OccArea)count;
			// A custom area fills the density field, while a predefined one is selected in the
			// room-type combo. Only the matching button and its input are updated.
			if (data.occAreas.isCustom(a)) {
				d_customOccAreaRB.setSelected(true);
				d_densityFld.setValue(a.getArea());
			} 
			else {
				d_predefOccAreaRB.setSelected(true);
				d_occAreaCB.setSelectedItem(a);
			}
			return;
		}
	}
	
	/**
	 * A predefined area is returned as the combo's own object, while the number and density
	 * choices build new objects. The result is null when no count button is selected.
	 */
	public IOccCount getCount() {
		if (d_constOccCountRB.isSelected()) {
			// Example: a field value of 50 gives ConstOccCount(50).
			return new ConstOccCount(d_constOccCountFld.getValue().intValue());
		}
		if (d_predefOccAreaRB.isSelected()) {
			return (IOccCount)d_occAreaCB.getSelectedItem();
		}
		if (d_customOccAreaRB.isSelected()) {
			// A density-based count is a new OccArea built from the field's value.
			return new OccArea(d_densityFld.getValue());
		}
		
		return null;
	}
	
	public Integer getSpacing() {
		//return uniform if only it is selected and none else,
		//return random if only it is selected
		if(d_spacingRandom.isSelected())
			return OccupancySpec.OCCSPAC_RANDOM;
		// Random is checked first, so it wins if both buttons ever report selected.
		if(d_spacingUniform.isSelected())
			return OccupancySpec.OCCSPAC_UNIFORM;
		else
			return null;
	}
}
