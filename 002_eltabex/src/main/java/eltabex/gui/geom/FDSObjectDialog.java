/*
 * Builds a tabbed property dialog for one or more FDS objects, used either to add a new object or
 * to edit existing ones. The constructor creates the shared controls (description, group, colour,
 * control inputs, read-only bounds). It picks a geometry editor and an object-type editor from the
 * kinds of objects selected, lays out the tabs, then fills every control through loadValues.
 * validateData runs the base checks, then the object editor, then the geometry editor. saveValues
 * writes everything back between pauseUpdates and resumeUpdates, and in ADD mode puts the new
 * object into the chosen group as an undoable task.
 */
package eltabex.gui.geom;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSObjectCollection;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.comboboxes.FDSCompositeComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.util.GeomUtil;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.colorscheme.ColorButton;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.util.CollectionMetrics;
import melvotra.util.Pair;
import melvotra.util.Task;

public class FDSObjectDialog extends guiDialog {

	public static final int ADD = 0;
	public static final int EDIT = 1;
	
	/**
	 * Contract for type-specific editors: add appends rows to the General panel and returns the
	 * next free row, getExtraTabs is read once in the constructor after add, load runs once at the
	 * end of construction, save runs from saveValues and validateData runs from the dialog's
	 * validateData.
	 */
	public interface IEditor<T extends FDSObject> {
		String getDialogTitle();
		Class<T> getType();
		int add(FDSObjectDialog d, guiPanel pnl, int rowIndex, int padCol, int tfCol, int leftPad, int rightPad);
		
		/**
		 * NOTE: Method return value contains a list of the tabs that the editor wishes,
		 * once created and loaded, to be added to the Dialog Tabbed Pane
		 */
		List<Pair<String, guiPanel>> getExtraTabs();
		
		/**
		 * Receives the collection the dialog builds with FDSObjectCollection(objs, true,
		 * FDSObject.class), not the caller's original collection.
		 */
		void load(PyroMod m, Collection<? extends T> objs);
		void save(PyroMod m, Collection<? extends T> objs);
		boolean validateData(boolean showWarn, boolean allowModify);
	}
	
	// the domain
	private final PyroMod d_mediator;
	
	// the object being edited
	private final Collection<? extends FDSObject> d_objs;
	
	// the parent of this object
	private final FDSComposite d_parent;
	
	// the tabbed pane
	private final JTabbedPane d_tabbedPane;
	
	// the description
	private final guiTextField d_desc;
	
	// group
	private final FDSCompositeComboBox d_group;
	
	// the controls on this object
	private final ControlSelPnl d_controlPnl;
	
	// the custom color
	private final guiMultiStateCheckBox d_cbSpecifyColor;
	/**
	 * Its status follows d_cbSpecifyColor through LinkStatus, so the colour only matters when the
	 * checkbox is set.
	 */
	private final ColorButton d_cbColor;
	
	// the object type-specific editor, if any
	private final IEditor d_objEditor;
	
	// the geometry editor, if any
	private final IGeomEditor d_geomEditor;
	
	// the bounds of the object
	private final AABoxGeomEditor d_boundsPanel;
	
	// add or edit
	private int d_type;
	
	public FDSObjectDialog(JFrame owner, PyroMod domain, Collection<? extends FDSObject> objs, FDSComposite parent, int type) {
		// The title is passed as null here and set later from the chosen editor through
		// determineTitle.
		super(owner, (String)null, BUTTON_OK | BUTTON_CANCEL);
		
		// save the args
		d_objs = objs;
		d_parent = parent;
		d_type = type;
		
		// acquire the domain
		d_mediator = ((EltaBex)Application.getApp()).getMediator();
		
		// create the description panel
		guiLabel descLab = new guiLabel(Intl.__("Description") + ":");
		d_desc = new guiTextField();

		// create the group panel
		guiLabel groupLab = new guiLabel(Intl.__("Group") + ":");
		// The group combo is filled from the mediator's obstructions, and loadValues preselects
		// d_parent in it.
		d_group = new FDSCompositeComboBox(d_mediator.getObstructions());

		// create the colour panel
		d_cbSpecifyColor = new guiMultiStateCheckBox(Intl.__("Specify Color"), false);
		d_cbColor = new ColorButton();
		LinkStatus.link(d_cbSpecifyColor, new Component[]{d_cbColor});
		
		// create the control input panel
		d_controlPnl = new ControlSelPnl(domain.getControls());
		Collection<FDSObject> deepObjs = new FDSObjectCollection(d_objs, true, FDSObject.class);
		// The control panel reads names from the description field and the expanded object
		// collection.
		d_controlPnl.setNameSrc(d_desc, deepObjs);
		
		// create the object type-specific panel, if any
		d_geomEditor = GeomGuiUtil.newEditor(new FDSObjectCollection(objs, true, FDSObject.class));
		d_objEditor = createObjEditor(d_mediator, objs, d_geomEditor);
		
		// create the bounding box panel
		d_boundsPanel = new AABoxGeomEditor(false, true);
		// Disabled because the bounds are only shown, computed from the objects in loadValues, and
		// are never saved.
		d_boundsPanel.setEnabled(false);
		
		// create the general tab panel
		int descRow = 0;
		guiPanel descPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(descPanel, descLab, 0, descRow, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		// The field spans columns 1-2, and descRow++ moves the next label to a new row.
		GridBagUtil.add(descPanel, d_desc, 1, descRow++, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
		GridBagUtil.add(descPanel, groupLab, 0, descRow, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(descPanel, d_group, 1, descRow++, 2, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0);
		// The editor inserts its own rows starting at descRow and returns the row after its last
		// one.
		if (d_objEditor != null)
			descRow = d_objEditor.add(this, descPanel, descRow, 0, 0, 6, 0);
		
		guiPanel boundsPanel = new guiPanel(new GridBagLayout());
		TitleSeparator boundingBoxLab = new TitleSeparator(Intl.__("Bounding Box"));
		GridBagUtil.add(boundsPanel, boundingBoxLab, 0, 0, 1, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(boundsPanel, d_boundsPanel, 0, 1, 1, 1, 0, 12, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
		
		guiPanel p = new guiPanel(new GridBagLayout());
		GridBagUtil.add(p, descPanel, 0, 0, 2, 1, 0, 0, 12, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
		GridBagUtil.add(p, boundsPanel, 0, 1, 2, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
		GridBagUtil.addGlue(p);
		
		// create the tabbed pane
		d_tabbedPane = new JTabbedPane();
		// General is always the first tab; Geometry, then any editor tabs, follow in that order.
		d_tabbedPane.add(Intl.__("General"), createTab(p));

		// conditionally add the geom specific properties
		if (d_geomEditor != null) {
			guiPanel geomPanel = new guiPanel(new GridBagLayout());
			TitleSeparator title = new TitleSeparator(String.format(Intl.__("%s Properties"), d_geomEditor.getGeomName()));
			GridBagUtil.add(geomPanel, title, 0, 0, 2, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(geomPanel, d_geomEditor.getPanel(), 0, 1, 2, 1, 0, 12, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
			d_tabbedPane.add(Intl.__("Geometry"), createTab(geomPanel));
		}
		
		// conditionally add the object type specific specifics
		if (d_objEditor != null) {
			// Extra tabs are appended in list order after the editor's add has already run.
			List<Pair<String,guiPanel>> pairs = d_objEditor.getExtraTabs();
			for(Pair<String,guiPanel> pair : pairs)
				d_tabbedPane.add(pair.v1, createTab(pair.v2));
		}

		// create the overall panel
		guiPanel mainPanel = this.getDialogPane();
		mainPanel.add(d_tabbedPane, BorderLayout.CENTER);
		
		// set the title
		setTitle(determineTitle(d_objEditor, objs));

		// load the values
		loadValues(d_objs);
		
		// Each time the window gains focus, keyboard focus goes back to the description field.
		addWindowFocusListener(new WindowFocusListener() {
			public void windowGainedFocus(WindowEvent e) {
				d_desc.requestFocusInWindow();
			}

			public void windowLostFocus(WindowEvent e) {}
		});
	}
	
	/**
	 * Tabs are matched by title, and a missing title is silently ignored.
	 */
	protected void removeExtraTab(String name) {
		int ix = d_tabbedPane.indexOfTab(name);
		if (ix < 0)
			return;
		
		d_tabbedPane.removeTabAt(ix);
	}
	
	/**
	 * Does nothing when a tab with this title already exists, so repeated calls never add a
	 * duplicate.
	 */
	protected void addExtraTab(String name, guiPanel panel) {
		int ix = d_tabbedPane.indexOfTab(name);
		if (ix >= 0)
			return;
		
		d_tabbedPane.addTab(name, createTab(panel));
	}
	
	public ControlSelPnl getControlPanel() {
		return d_controlPnl;
	}
	
	/**
	 * Counts the objects of each of the four kinds. No kind present (including an empty
	 * collection) gives the "Group Properties" editor, and two or more kinds give "Multi-select
	 * Properties". With one kind, its editor is used only if every object is of that kind: 3
	 * obstructions give ObstructionEditor, while 2 obstructions plus 1 object of another kind give
	 * numGroups 1, collSize 3, no match and null.
	 */
	private IEditor createObjEditor(PyroMod domain, Collection<? extends FDSObject> objs, IGeomEditor geomEditor) {
		FDSObjectCollection<FDSObject> coll = new FDSObjectCollection<FDSObject>(objs, true, FDSObject.class); 
		CollectionMetrics<FDSObject> metrics = new CollectionMetrics<FDSObject>(coll);
		int numHoles = metrics.getNum(IHole.class);
		int numObsts = metrics.getNum(IObstruction.class);
		int numClouds = metrics.getNum(PartCloud.class);
		int numVents = metrics.getNum(Vent.class);
		int numGroups = countNonZero(numHoles, numObsts, numClouds, numVents);
		if (numGroups == 0)
			return new DefFDSEditor(FDSObject.class, Intl.__("Group Properties"), false, false);
		if (numGroups > 1)
			return new DefFDSEditor(FDSObject.class, Intl.__("Multi-select Properties"));
		
		int collSize = coll.size();
		
		if (numObsts != 0 && numObsts == collSize)
			return new ObstructionEditor(domain, geomEditor);
		
		if (numVents != 0 && numVents == collSize)
			return new VentEditor(this, domain);
		
		if (numHoles != 0 && numHoles == collSize)
			return new HoleEditor(domain);
		
		if (numClouds != 0 && numClouds == collSize)
			return new PartCloudEditor(domain);
		
		return null;		
	}
	
	/**
	 * Counts how many arguments are non-zero, e.g. (0, 3, 0, 1) gives 2.
	 */
	private static int countNonZero(int... vals) {
		int count = 0;
		for(int val : vals)
			if (val != 0)
				++count;
		
		return count;
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Base checks run first, and the first failing check stops validation.
		if (!super.validateData(showWarn, allowModify))
			return false;
		
		Collection<FDSObject> deepObjs = new FDSObjectCollection(d_objs, true, FDSObject.class);
		
		// The object editor is checked before the geometry editor; only the geometry editor
		// receives the object collection.
		if (d_objEditor != null &&
				!d_objEditor.validateData(showWarn, allowModify))
			return false;
		
		if (d_geomEditor != null &&
				!d_geomEditor.validateData(deepObjs, showWarn, allowModify))
			return false;
		
		return true;
	}
	
	protected int addColor(guiPanel panel, int row) {
		// add the custom color panel
		GridBagUtil.add(panel, d_cbSpecifyColor, 0, row, 1, 1, 0, 0, 6, 12, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		// The checkbox goes in column 0 and the button in column 1 of the same row; the returned
		// value is row + 1.
		GridBagUtil.add(panel, d_cbColor, 1, row++, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		return row;
	}
	
	protected int addControlInput(guiPanel panel, int row) {
		// The row returned by the control panel is passed straight back, so callers can keep
		// stacking rows.
		return d_controlPnl.add(panel, 0, row, 0, 0, 6, 0);
	}
	
	/**
	 * Sets a 12-pixel empty border on the given panel itself and returns that same panel rather
	 * than a wrapper.
	 */
	private static guiPanel createTab(guiPanel panel) {
		guiPanel tab = panel;
		tab.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		return tab;
	}
	
	private static String determineTitle(IEditor editor, Collection<? extends FDSObject> objs) {
		if (editor != null) return editor.getDialogTitle();
		return Intl.__("Object Properties");
	}
	
	/**
	 * The group is preselected as the parent in both modes but can only be changed in ADD mode.
	 * The name and bounds come from the given collection, while colour, control pins and both
	 * editors load from the expanded collection.
	 */
	private void loadValues(Collection<? extends FDSObject> objs) {
		d_group.setSelectedComposite(d_parent);
		if (d_type == EDIT) {
			// if 'editing' an object, we dont' need the group because we're in edit mode
			d_group.setEnabled(false);
		} else {
			// else, we're creating a new object, so we need to know the parent
			d_group.setEnabled(true);
		}
		Collection<FDSObject> deepObjs = new FDSObjectCollection(objs, true, FDSObject.class);
		FDSDialogsUtil.loadName(objs, d_desc);
		FDSDialogsUtil.loadColor(deepObjs, d_cbSpecifyColor, d_cbColor);
		d_controlPnl.load(getEventPins(deepObjs));
		
		AABox bounds = GeomUtil.getBounds(objs);
		d_boundsPanel.load(new AABoxGeom(bounds));
		
		if (d_geomEditor != null)
			d_geomEditor.load(deepObjs);
		
		if (d_objEditor != null)
			d_objEditor.load(d_mediator, deepObjs);
	}
	
	/**
	 * Edits are written between pauseUpdates and resumeUpdates. Objects get changedEvt only when
	 * the control panel reports that its save changed something.
	 */
	public void saveValues(Collection<? extends FDSObject> objsColl) {
		Collection<FDSObject> deepObjs = new FDSObjectCollection(objsColl, true, FDSObject.class);
		d_mediator.pauseUpdates();
		
		FDSDialogsUtil.saveName(d_type == ADD, objsColl, d_desc);
		FDSDialogsUtil.saveColor(d_mediator, objsColl, d_cbSpecifyColor, d_cbColor);
		if(d_controlPnl.save(getEventPins(deepObjs))) {
			// notify that the FDSObject has changed
			for(FDSObject obj : deepObjs)
				obj.changedEvt();
		}
		
		if (d_geomEditor != null)
			d_geomEditor.save(deepObjs);

		if(d_objEditor != null)
			d_objEditor.save(d_mediator, deepObjs);

		// ADD mode only uses the first object of objsColl, so the collection must be non-empty or
		// iterator().next() throws NoSuchElementException.
		if (d_type == ADD) {
			FDSComposite newParent = d_group.getSelectedComposite();
			FDSObject obj = objsColl.iterator().next();
			// The add task is not run directly; it is wrapped in a SelectTask for the same object
			// and run through the task manager under the name "Add Object".
			Task t = newParent.taskAdd(obj);
			
			// select the new objects and add the task to the undo manager
			SelectTask wrapper = new SelectTask(d_mediator, obj);
			wrapper.addTask(t);
			d_mediator.getTaskManager().exec(wrapper, Intl.__("Add Object"));
		}
		
		d_mediator.resumeUpdates();
	}
	
	private Collection<OneLogicInPin> getEventPins(Collection<? extends FDSObject> deepObjs) {
		// Collects the input pins of the given objects by passing their iterator to
		// FDSComposite.getInputPins.
		return FDSComposite.getInputPins(deepObjs.iterator());
	}
}
