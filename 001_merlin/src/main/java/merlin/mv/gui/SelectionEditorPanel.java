/*
 * Builds a property-editor panel that stacks one section for each group of properties found on the
 * currently selected elements. On construction, and whenever the data model reports a selection or
 * child change, updatePanels releases the old sections, chooses new ones from the selection's
 * property types and binds each to the selected elements. updateLayout then rebuilds the Swing
 * contents on the event thread. Each section passes bind, release and update on to its own
 * IPropConnection objects, which copy a property into a control and write edits back through
 * Composite inside an Undo block. The room and bounds sections instead compute read-only values on
 * a new background thread, and a volatile "latest thread" field lets older runs stop early.
 */
package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.RenameAction;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.data.Composite;
import merlin.data.EgressAgent;
import merlin.data.EgressDoor;
import merlin.data.EgressStair;
import merlin.data.Floor;
import merlin.data.ICompElement;
import merlin.data.IEgressOccupiable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.geom.IGeom;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.BaseUnit;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.geometry.AABox;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

// TODO: split into sane subobjects for handling individual property sets
/** guiPanel for editing {@link ICompElement}s. */
@SuppressWarnings("serial")
public class SelectionEditorPanel extends APropEditPanel implements IEventObserver {
	/**
	 * Data model whose events trigger rebuilds and whose selection decides which sections appear.
	 */
	private MerlinData d_md;
	private Container  d_owner;
	
	/**
	 * Sections currently shown, in display order. updatePanels rebuilds this list, and
	 * updateLayout and update walk it.
	 */
	private List<AEditorPanel> d_activePanels;

	/**
	 * Each section is created once in the constructor and reused for every selection; only its
	 * binding changes.
	 */
	private AEditorPanel d_nameVisSect;
	private AEditorPanel d_floorSect;
	private AEditorPanel d_roomSect;
	private AEditorPanel d_occSect;
	private AEditorPanel d_doorSect;
	private AEditorPanel d_stairSect;
	private BoundsSect	 d_boundsSect;
	
	/**
	 * Constructor
	 * 
	 * @param owner
	 * 				the Container through which gui should flow back to this
	 * @param data
	 * 				necessary access to state to process data
	 */
	public SelectionEditorPanel(Container owner, MerlinData data) {
		super();
		d_owner = owner;
		d_md    = data;
		
		d_activePanels = new LinkedList<AEditorPanel>();

		// Registers for model events so that selection and child changes reach update.
		d_md.getEvents().addObserver(this);

		d_nameVisSect = new NameVisSect();
		d_floorSect   = new FloorSect();
		d_roomSect    = new RoomSect();
		d_occSect     = new OccEditorPanel(d_md);
		d_doorSect    = new DoorSect();
		d_stairSect   = new StairSect();
		d_boundsSect  = new BoundsSect();	
		
		// updatePanels must run before updateLayout, because the layout only walks the list that
		// updatePanels fills.
		updatePanels();
		updateLayout();
	}
	
	/**
	 * Assembles the list of active panels, based on the property sets and selection.
	 */
	public void updatePanels() {

		MerlinSelectionModel sel = d_md.selection;

		// Releasing the old sections first detaches their connections from the previous selection.
		// For the room and bounds sections it also clears the latest-thread field, so a
		// computation still running for the old selection stops.
		for (AEditorPanel p : d_activePanels)
			p.release();
		d_activePanels.clear();

		Set<ICompElement> coreSelected     = sel.getSelected(ICompElement.class);
		// The two sets come from Composite.getPropTypes with the flag true and false. Every
		// section except the room section tests the first set; the room section tests the second.
		Set<Object>       selectedPropSets = Composite.getPropTypes(true,  coreSelected);
		Set<Object>       everyObjPropSet  = Composite.getPropTypes(false, coreSelected);
		
		
		// add everything we can
        if (selectedPropSets.contains(NamedMerlinObj.NAME)
        &&  selectedPropSets.contains(MerlinData.VISIBILITY))
        	d_activePanels.add(d_nameVisSect);

        
        // The bounds section is added once if at least one selected element is an IGeom; the break
        // keeps it from being added twice.
        for(ICompElement e : coreSelected)
        	if (e instanceof IGeom) {
        		d_activePanels.add(d_boundsSect);
        		break;
        	}
        	
        if (selectedPropSets.contains(Floor.WORKING_Z)
        &&  selectedPropSets.contains(Floor.ZMIN_FILTER)
        &&  selectedPropSets.contains(Floor.ZMAX_FILTER))
        	d_activePanels.add(d_floorSect);
        
        if (selectedPropSets.contains(EgressAgent.PROFILE)
        &&  selectedPropSets.contains(EgressAgent.EXIT))
        	d_activePanels.add(d_occSect);

        if (selectedPropSets.contains(EgressDoor.WIDTH))
        	d_activePanels.add(d_doorSect);
        
        // The stair section appears only when all six stair properties are present, and it always
        // brings the room section with it.
        if (selectedPropSets.contains(EgressStair.TREAD_RISE)
        &&  selectedPropSets.contains(EgressStair.TREAD_RUN)
        &&  selectedPropSets.contains(EgressStair.DOOR_TOP_WIDTH)
        &&  selectedPropSets.contains(EgressStair.DOOR_BOT_WIDTH)
        &&  selectedPropSets.contains(EgressStair.LENGTH)
        &&  selectedPropSets.contains(EgressStair.WIDTH)) {
        	d_activePanels.add(d_stairSect);
        	// a stair is just a specialized room
        	d_activePanels.add(d_roomSect);
        }
        
        // The contains check stops the room section from being listed twice when the stair branch
        // has already added it.
        if (everyObjPropSet.contains(IEgressOccupiable.AREA)
        &&  everyObjPropSet.contains(IEgressOccupiable.OCC_COUNT)
        &&  !d_activePanels.contains(d_roomSect))
        	d_activePanels.add(d_roomSect);

        // Binding happens only after the list is complete, so every chosen section receives the
        // same selection set.
        for(AEditorPanel s : d_activePanels)
        	s.bind(coreSelected);
	}
	
	
	/**
	 * Schedules the rebuild on the AWT event queue, so it may be called from any thread. A
	 * separator is added before every section, including the first.
	 */
	private void updateLayout() {		
		// update gui asynchronously
		EventQueue.invokeLater(new Runnable() {public void run() {
			removeAll();
			for(AEditorPanel s : d_activePanels) {
				addSeparator();
				addSection(s);
			}
			SelectionEditorPanel.this.validate();
			SelectionEditorPanel.this.repaint();
		}});
	}
	
	/** 
	 * Update the panel. IEventObserver plumbing; the set of sections is only
	 * rebuilt in response to selection or child changes.
	 */
	public void update(Events events) {
		// rebuild the sections if the selection or the children changed
		boolean needsUpdate = false;
		// The raw cast reads the channels as EventChannel. The loop stops at the first channel
		// that holds a selection, child-added or child-removed change.
		for (EventChannel ch : (Collection<EventChannel>) (Collection) events.getChannels()) {
			ch.getChanges();
			if (ch.containsChange(MerlinData.SELECTION_CHANGED)
			||  ch.containsChange(MerlinData.CHILD_ADDED)
			||  ch.containsChange(MerlinData.CHILD_REMOVED)) {
				needsUpdate = true;
				break;
			}
		}
		
		// For example, a plain property edit has none of those three changes, so the sections are
		// kept and each only refreshes its controls.
		if (needsUpdate) {
			updatePanels();
			updateLayout();
		}

		// propogate event to all active sections
		for(AEditorPanel p : d_activePanels)
			p.update(events);
	}
		
	//
	// nested editor guis
	//
	
	/** base class for a section of the editor pane */
	abstract public static class AEditorPanel extends guiPanel implements IPropConnection
	{
		/**
		 * Places one component in a single grid cell with no fill, no weight and west anchoring.
		 * The four ints n, w, s, e are passed to GridBagUtil in that order.
		 */
		public static void add(guiPanel panel, Component c, int x, int y, 
				int n, int w, int s, int e) 
		{
			GridBagUtil.add(panel, c, x, y, 1, 1, n, w, s, e, 
					GridBagConstraints.NONE, 0.0, 0.0, 
					GridBagConstraints.WEST);
		}
		
		/**
		 * Connections kept in insertion order; update, bind and release are passed to each one in
		 * that order.
		 */
		private List<IPropConnection> d_conns = new LinkedList<IPropConnection>();
		
		/**
		 * Called both by the outer panel's update and by nothing else in the shown code, so
		 * sections refresh only while they are active.
		 */
		public void update(Events events) {
			for(IPropConnection c : d_conns)
				c.update(events);
		}
		
		protected void addConnection(IPropConnection c)
			{ d_conns.add(c); }
		
		public void bind(Collection<ICompElement> data) {
			for(IPropConnection c : d_conns)
				c.bind(data);
		}
		
		public void release() {
			for(IPropConnection c : d_conns)
				c.release();
		}
	}
	
	// property section classes
	
	// TODO: Define behavior for when too many elements are selected to compute the value in the UI thread
	//		 such that a zero area doesn't appear for which the density can't be computed since there are
	//		 positive occupants.
	private static class RoomSect extends AEditorPanel {
		/////////////////
		// data fields //
		/////////////////

		private guiUnitDoubleField d_fldArea;
		private guiIntField			d_fldOccs;
		private guiUnitDoubleField d_fldDens;
		
		// the most recently started updater; older updaters stop once this changes
		private volatile Thread d_lastUpdaterThread = null;
		
		//////////////////
		// constructors //
		//////////////////
		
		public RoomSect() {
			// build up guts
			guiLabel areaLbl = new guiLabel(Intl.__("Area:"));
			// All three room fields are read-only; their values come only from PropUpdater.
			d_fldArea = new MerlinUDF(UnitSystem.AREA);
			d_fldArea.setEditable(false);
			
			guiLabel occsLbl = new guiLabel(Intl.__("Pers:"));
			d_fldOccs = new guiIntField(0);
			d_fldOccs.setEditable(false);	
			
			guiLabel densLbl = new guiLabel(Intl.__("Density:"));
			d_fldDens = new MerlinUDF(UnitSystem.INV_OCC_DENSITY);
			d_fldDens.setEditable(false);

			guiPanel p = new guiPanel(new GridBagLayout());
			
			GridBagUtil.add(p, areaLbl, 0, 0, 1, 1   , 0, 6, 0, 0,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(p, d_fldArea, 1, 0, 1, 1 , 0, 12, 0, 0, GridBagConstraints.NONE,
					0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(p, occsLbl, 0, 1, 1, 1 , 3, 6, 0, 0,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(p, d_fldOccs, 1, 1, 1, 1 , 3, 12, 0, 0,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			
			GridBagUtil.add(p, densLbl, 0, 2, 1, 1 , 3, 6, 0, 0,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(p, d_fldDens, 1, 2, 1, 1 , 3, 12, 0, 0,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			
			this.setLayout(new BorderLayout());
			this.add(p, BorderLayout.CENTER);

			// setup property connections
			addConnection(new Updater());
		}
		
		// for performance reasons
		private UnitDouble accumulateUD(Object prop, Collection<ICompElement> elems) {
			// Sums one UnitDouble property over every element of a deep collection of elems.
			// Elements that lack the property are skipped. Returns null as soon as this thread is
			// no longer the latest updater, and returns 0 with Unit.ONE when nothing contributed.
			// For example, rooms of 10 and 15 square metres give 25 square metres.
			UnitDouble u = null;
			
			// The check sits inside the loop so that a large selection abandons its work on the
			// next element after a newer update starts.
			for (ICompElement elem : new Composite.DeepCollection(elems, false)) {
				 // in case of changing critera for processing on a separate thread while it is happening
				 // we don't need something simpler, as this conditional is quick
				if (d_lastUpdaterThread != Thread.currentThread())
					return null;
				 
				// not a compositeMerlin obj
				Object obj = elem.getProperty(prop);
				if (obj==null || obj==ICompElement.NOT_SUPPORTED)
					continue;
				
				UnitDouble y = (UnitDouble)obj;
				if (y == null) 
					continue;
				
				// The first value found seeds the sum, so its unit is the one carried forward by
				// add.
				u = (u == null) ? y : u.add(y);
			}
			
			if (u == null) 
				u = new UnitDouble(0.0, Unit.ONE);
			
			return u;
		}
		
		/**
		 * Integer version of accumulateUD, e.g. occupant counts 3 and 5 give 8. It returns 0 when
		 * superseded, but run checks the thread again before using the result.
		 */
		private int accumulateInt(Object prop, Collection<ICompElement> elems) {
			int acc = 0;
			
			for (ICompElement elem : new Composite.DeepCollection(elems, false)) {
				if (d_lastUpdaterThread != Thread.currentThread())
					return 0;

				
				Object obj = elem.getProperty(prop);
				if (obj==null || obj==ICompElement.NOT_SUPPORTED)
					continue;
				
				Integer y = (Integer)obj;
				if (y == null)
					continue;
				
				acc += y;
			}
			return acc;
		}
		
		/**
		 * Runs on its own thread, started by Updater.update. It computes area, occupant count and
		 * density, then hands the results to the event thread.
		 */
		private class PropUpdater implements Runnable {
			private final Collection<ICompElement> d_elements;
			
			public PropUpdater(Collection<ICompElement> elements) {
				d_elements = elements;
			}
			
			@Override
			public void run() {
				final UnitDouble area = accumulateUD(IEgressOccupiable.AREA, d_elements);
				
				final int occs = accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);
				
				// still working off old criteria?
				if (d_lastUpdaterThread != Thread.currentThread())
					return;

				final UnitSystem units = MerlinApp.getApp().getUnitSystem();
			
				// The area is converted to the current unit system's area unit, and density is
				// occupants divided by that number. For example, 8 people over 25 area units gives
				// 0.32. With zero area the double division gives Infinity for positive counts and
				// NaN for zero.
				final double areaCU = area.getValue(units.getUnit(UnitSystem.AREA));
				final UnitDouble dens = new UnitDouble(occs / areaCU, 
							units.getUnit(UnitSystem.INV_OCC_DENSITY));		
	            
				
				// The fields are Swing components, so the computed values are set on the event
				// thread.
				EventQueue.invokeLater(new Runnable() {
					public void run() {            	
						d_fldArea.setValue(area);
						d_fldOccs.setValue(occs);
						d_fldDens.setValue(dens);
					}
				});
			}
		};
		
		/**
		 * Each update starts a new PropUpdater thread and records it as the latest. Any earlier
		 * thread then sees the mismatch and gives up without publishing.
		 */
		private class Updater implements IPropConnection {
			private Collection<ICompElement> d_objs;
			
			public void bind(Collection<ICompElement> data) {
				d_objs = data;
				// Binding starts a computation right away, so the fields reflect the new selection
				// without waiting for an event.
				update(null);
			}
			
			/**
			 * Emptying the objects and clearing the latest-thread field makes any running updater
			 * stop at its next check.
			 */
			public void release()
				{ d_objs = Collections.EMPTY_LIST; d_lastUpdaterThread = null; }
			
			public void update(Events events) {
				// careful; this may not be on the
				// event thread
				

				d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
				// One new thread is started per event; only the most recently started one
				// publishes values.
				d_lastUpdaterThread.start();
			}
		}
	}
	
	/**
	 * Shows the combined axis-aligned bounding box of the selected geometric elements as read-only
	 * min and max text for each axis.
	 */
	private static class BoundsSect extends AEditorPanel{
		///////////////////
		// Set Refrences //
		///////////////////
		// Text Fields to show bounds
		private guiTextField d_xBoundsFld;
		private guiTextField d_yBoundsFld;
		private guiTextField d_zBoundsFld;
		
		////////////////
		// Data Fields//
		////////////////
		private volatile Thread d_lastUpdaterThread = null;
		
		//////////////////
		// Constructors //
		//////////////////
		
		public BoundsSect(){
			// set size
			setPreferredSize(new Dimension(150,70));
			
			// set field refrences
			d_xBoundsFld = new guiTextField();
			d_yBoundsFld = new guiTextField();
			d_zBoundsFld = new guiTextField();
			
			// bounds are read-only
			d_xBoundsFld.setEditable(false);
			d_yBoundsFld.setEditable(false);
			d_zBoundsFld.setEditable(false);
			
			// create labels
			guiLabel xBoundsLabel = new guiLabel("X Bounds:");
			guiLabel yBoundsLabel = new guiLabel("Y Bounds:");
			guiLabel zBoundsLabel = new guiLabel("Z Bounds:");
			
			// Put everything in a Panel
			guiPanel guts = new guiPanel(new GridBagLayout());
			
			AEditorPanel.add(guts, xBoundsLabel, 0, 0, 0, 0, 0, 0);
			AEditorPanel.add(guts, d_xBoundsFld, 1, 0, 0, 6, 0, 0);
			AEditorPanel.add(guts, yBoundsLabel, 0, 1, 3, 0, 0, 0);
			AEditorPanel.add(guts, d_yBoundsFld, 1, 1, 3, 6, 0, 0);
			AEditorPanel.add(guts, zBoundsLabel, 0, 2, 3, 0, 0, 0);
			AEditorPanel.add(guts, d_zBoundsFld, 1, 2, 3, 6, 0, 0);
			
			this.setLayout(new BorderLayout());
			this.add(guts, BorderLayout.CENTER);
			
			addConnection(new Updater());
		}
		
		// Helper Function, updates text fields to accurate min and max values.
		private void updateMinMax(Set<ICompElement> selected){
			
			// The box is grown by adding each IGeom element's bounding box, so it ends up as their
			// union.
			AABox bounds = new AABox();
			
			if (selected != null){
				Iterator<ICompElement> iselected = selected.iterator();
				
				while (iselected.hasNext()){
				
					ICompElement ele = iselected.next();
				
					if (ele instanceof IGeom){
				
						AABox cur = ((IGeom)ele).getBoundingBox();
				
						bounds.add(cur);
						}
					}
			}
			
			// Box coordinates are treated as metres and converted to the unit system's length unit
			// for display.
			BaseUnit baseUnit = SI.METER;
			
			Point3d mins = bounds.getMin();
			Point3d maxs = bounds.getMax();
			
			UnitDouble xMin = new UnitDouble(mins.x, baseUnit);
			UnitDouble xMax = new UnitDouble(maxs.x, baseUnit);
			
			UnitDouble yMin = new UnitDouble(mins.y, baseUnit);
			UnitDouble yMax = new UnitDouble(maxs.y, baseUnit);
			
			UnitDouble zMin = new UnitDouble(mins.z, baseUnit);
			UnitDouble zMax = new UnitDouble(maxs.z, baseUnit);
			
			UnitSystem units = MerlinApp.getApp().getUnitSystem();
			
			Unit lengthUnit = units.getLength();
			
			// Each axis shows min and max with two decimals, each followed by the unit's text,
			// e.g. 0.00 and 2.50 with the unit name after each.
			d_xBoundsFld.setText(String.format("%1.2f %s, %1.2f %s", 
	    			xMin.getValue(lengthUnit), lengthUnit, 
	    			xMax.getValue(lengthUnit), lengthUnit));
	    	
	    	d_yBoundsFld.setText(String.format("%1.2f %s, %1.2f %s", 
	    			yMin.getValue(lengthUnit), lengthUnit, 
	    			yMax.getValue(lengthUnit), lengthUnit));
	    	
	    	d_zBoundsFld.setText(String.format("%1.2f %s, %1.2f %s", 
	    			zMin.getValue(lengthUnit), lengthUnit, 
	    			zMax.getValue(lengthUnit), lengthUnit));
			
			
		}
		
		// Helper class, refreshes the text fields for updateMinMax
		private class PropUpdater implements Runnable {
			private final Collection<ICompElement> d_elements;
			
			public PropUpdater(Collection<ICompElement> elements) {
				d_elements = elements;
			}
		
			@Override
			public void run() {
				// in case of changing critera for processing on a separate thread while it is happening
				// we don't need something simpler, as this conditional is quick
				if (d_lastUpdaterThread != Thread.currentThread())
					return;

				// Call update needs to run on the EventThread
				
				EventQueue.invokeLater(new Runnable(){
				
					public void run(){
						
						// gets the current selected item.
						MerlinSelectionModel sel= MerlinApp.getApp().getData().selection;
						Set<ICompElement> currentSelection= sel.getSelected(ICompElement.class);

						updateMinMax(currentSelection);
					}
					
				});
				
			}
		
		}

		/**
		 * Same latest-thread pattern as the room section: bind triggers an immediate refresh, and
		 * release stops any pending run.
		 */
		private class Updater implements IPropConnection{
			
			private Collection<ICompElement> d_objs;
			
			public void bind(Collection<ICompElement> data){
				
				d_objs = data;
				update(null);
			}
			
			public void release(){
				d_objs = Collections.EMPTY_LIST;
				d_lastUpdaterThread = null;
			}
			
			/**
			 * Update the bounds values
			 * */
			public void update(Events events){
				d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
				d_lastUpdaterThread.start();
			}
		}

	}
	
	
	/**
	 * Lays out six stair property fields in three label-and-field column pairs over two rows. Each
	 * field is wired to its property through a UDPropConnection.
	 */
	private static class StairSect extends AEditorPanel {		
		public StairSect() {		
			guiLabel    riserLbl    = new guiLabel(Intl.__("Riser:"));
	        MerlinUDF riserFld      = new MerlinUDF(UnitSystem.SHORT_LENGTH);
	        addConnection(new UDPropConnection(EgressStair.TREAD_RISE, riserFld));
	        
	        guiLabel    treadLbl    = new guiLabel(Intl.__("Tread:"));
	        MerlinUDF   treadFld    = new MerlinUDF(UnitSystem.SHORT_LENGTH);
	        addConnection(new UDPropConnection(EgressStair.TREAD_RUN, treadFld));
	        
	        guiLabel    widthLbl    = new guiLabel(Intl.__("Width:"));
	        MerlinUDF   widthFld    = new MerlinUDF(UnitSystem.SHORT_LENGTH);
	        addConnection(new UDPropConnection(EgressStair.WIDTH, widthFld));
	        
	        guiLabel    lenLbl		= new guiLabel(Intl.__("Length:"));
	        guiUnitDoubleField lenFld	= new MerlinUDF(UnitSystem.LENGTH);
	        // Length is displayed only; edits to this field are not accepted because it is not
	        // editable.
	        lenFld.setEditable(false);
	        addConnection(new UDPropConnection(EgressStair.LENGTH, lenFld));
	    
	        guiLabel    topLbl		= new guiLabel(Intl.__("Top Door:"));
	        guiUnitDoubleField topFld   = new MerlinUDF(UnitSystem.SHORT_LENGTH);
	        // Registers the localized STAIR_WIDTH text as the alias for a null value in this
	        // field; the bottom door field below does the same.
	        topFld.aliasValue(null, new String[]{ Intl.__("STAIR_WIDTH") });
	        addConnection(new UDPropConnection(EgressStair.DOOR_TOP_WIDTH, topFld));
	    
	        guiLabel    botLbl		= new guiLabel(Intl.__("Bot. Door:"));
	        guiUnitDoubleField botFld   = new MerlinUDF(UnitSystem.SHORT_LENGTH);
	        botFld.aliasValue(null, new String[]{ Intl.__("STAIR_WIDTH") });
	        addConnection(new UDPropConnection(EgressStair.DOOR_BOT_WIDTH, botFld));
	        
	        guiPanel p = new guiPanel(new GridBagLayout());
	        
	        AEditorPanel.add(p, riserLbl, 0, 0, 0, 6, 0, 0);
	        AEditorPanel.add(p, riserFld, 1, 0, 0, 6, 0, 0);

	        AEditorPanel.add(p, treadLbl, 0, 1, 6, 6, 0, 0);
	        AEditorPanel.add(p, treadFld, 1, 1, 6, 6, 0, 0);
	        
	        AEditorPanel.add(p, widthLbl, 2, 0, 0,12, 0, 0);
	        AEditorPanel.add(p, widthFld, 3, 0, 0, 6, 0, 0);
	        
	        AEditorPanel.add(p, lenLbl,   2, 1, 6,12, 0, 0);
	        AEditorPanel.add(p, lenFld,   3, 1, 6, 6, 0, 0);
	        
	        AEditorPanel.add(p, topLbl,   4, 0, 0,12, 0, 0);
	        AEditorPanel.add(p, topFld,   5, 0, 0, 6, 0, 0);
	        
	        AEditorPanel.add(p, botLbl,   4, 1, 6,12, 0, 0);
	        AEditorPanel.add(p, botFld,   5, 1, 6, 6, 0, 0);
	        
	        
	        
	        this.setLayout(new BorderLayout());
	        this.add(p, BorderLayout.CENTER);
		}
	}
	
	/**
	 * Edits a floor's working Z and its lower and upper Z filter values, each through a
	 * UDPropConnection on a length field.
	 */
	private static class FloorSect extends AEditorPanel {
		//////////////////
		// constructors //
		//////////////////
		
		public FloorSect() {
			// build up guts
			guiLabel zWorkingLbl    = new guiLabel(Intl.__("Working Z:")),
			         zMinLbl        = new guiLabel(Intl.__("Z Min Filter:")),
			         zMaxLbl        = new guiLabel(Intl.__("Z Max Filter:"));
			
			MerlinUDF zWorkingFld  = new MerlinUDF(UnitSystem.LENGTH),
			        zMinFld         = new MerlinUDF(UnitSystem.LENGTH),
			        zMaxFld         = new MerlinUDF(UnitSystem.LENGTH);
			
			zMinFld.aliasValue(null, new String[] {Intl.__("CURR_FLOOR"), "" } );
			zMaxFld.aliasValue(null, new String[] {Intl.__("NEXT_FLOOR"), "" } );
			
			// Connection order matches the row order of the layout below.
			addConnection(new UDPropConnection(Floor.WORKING_Z, zWorkingFld));
			addConnection(new UDPropConnection(Floor.ZMIN_FILTER, zMinFld));
			addConnection(new UDPropConnection(Floor.ZMAX_FILTER, zMaxFld));

			// layout
			guiPanel p = new guiPanel(new GridBagLayout());

			AEditorPanel.add(p, zWorkingLbl, 0, 0, 0, 12, 3, 12);
			AEditorPanel.add(p, zWorkingFld, 1, 0, 0, 0, 3, 12);
			
			AEditorPanel.add(p, zMinLbl, 0, 1, 0, 12, 3, 12);
			AEditorPanel.add(p, zMinFld, 1, 1, 0, 0, 3, 12);
			
			AEditorPanel.add(p, zMaxLbl, 0, 2, 0, 12, 0, 12);
			AEditorPanel.add(p, zMaxFld, 1, 2, 0, 0, 0, 12);

			this.setLayout(new BorderLayout());
			this.add(p, BorderLayout.CENTER);
		}
	}
	
	/**
	 * Edits the door width, which is stored as a plain Double in metres, so it uses
	 * UD2PPropConnection with SI.METER as the storage unit.
	 */
	private static class DoorSect extends AEditorPanel {
		public DoorSect() {
			guiLabel    widthLbl	= new guiLabel(Intl.__("Width:"));
			guiUnitDoubleField widthFld    = new MerlinUDF(UnitSystem.SHORT_LENGTH);
	        addConnection(new UD2PPropConnection(EgressDoor.WIDTH, widthFld, SI.METER));
	        
	        guiPanel p = new guiPanel(new GridBagLayout());
	        
	        AEditorPanel.add(p, widthLbl, 0, 0, 0, 12,  6, 12);
	        AEditorPanel.add(p, widthFld, 1, 0, 0,  0,  6, 12);
	       
	        // An invisible strut as tall as the width field fills row 1, giving this one-field
	        // section a second row's height.
	        AEditorPanel.add(p,Box.createVerticalStrut(widthFld.getPreferredSize().height),
	        											 0, 1, 0,  0, 0,  0);
	        this.setLayout(new BorderLayout());
	        this.add(p, BorderLayout.CENTER);
		}
	}
	
	/**
	 * Shows the name text field and a multi-state visibility check box for the selection.
	 */
	private static class NameVisSect extends AEditorPanel {
		public NameVisSect() {
			guiLabel nameLbl = new guiLabel(Intl.__("Name:"));
			
			guiTextField nameFld = new guiTextField();
			addConnection(new NamePropConnection(nameFld));
			
			guiMultiStateCheckBox visBox = new guiMultiStateCheckBox(
					Intl.__("Visible"));
			addConnection(new VisPropConnection(visBox));
			
			guiPanel p = new guiPanel(new GridBagLayout());

			GridBagUtil.add(p, nameLbl, 0, 0, 1, 1, 
					0, 6, 0, 0, 
					GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			GridBagUtil.add(p, nameFld, 1, 0, 1, 1, 
					0, 6, 0, 0,
					GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(p, visBox, 0, 1, 2, 1, 6, 6, 0 ,0,
					GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);
			
			this.setLayout(new BorderLayout());
			this.add(p, BorderLayout.CENTER);
		}
	}

	
	
	
	// panel connections
	
	public static interface IPropConnection extends IEventObserver {
		/**
		 * Attaches the connection to a set of elements; release detaches it. Together with update
		 * from IEventObserver, these are the only calls sections make on a connection.
		 */
		public void bind(Collection<ICompElement> data);
		public void release();
	}

	/**
	 * Ties one property key to one control. Reading is done through initFromProp on bind and on
	 * every update, and writing through setProp from onControlChanged. Enter is bound to the write
	 * path in the constructor.
	 */
	public static abstract class APropConnection<T extends JComponent> 
			extends APropEditorListener implements IPropConnection
	{
		/////////////
		// members //
		/////////////
		
		private static final int TYPE_DELAY = 200;
		
		private Object d_prop;
		private T d_control;
		/**
		 * Null until the first bind; release replaces it with an empty list, after which
		 * onControlChanged returns without writing.
		 */
		private Collection<ICompElement> d_data;
		private Action d_listenerAction;
		
		/////////////////
		// constructor //
		/////////////////
		
		public APropConnection(Object prop, T c) {
			d_prop = prop;
			d_control = c;
			
			// pressing enter pushes the control's value into the property
			d_listenerAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onControlChanged();
				}
			};
			
			// getInputMap() is the WHEN_FOCUSED map, so Enter commits only while this control has
			// focus.
			KeyStroke k = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			d_control.getInputMap().put(k, "enter");
			d_control.getActionMap().put("enter", d_listenerAction);
		}
		
		/////////////
		// methods //
		/////////////
		
		/** Returns the elements currently bound to this connection. */
		public Collection<ICompElement> getObjs()
			{ return d_data; }
		
		/**
		 * Pushes the value of the control into the property of the given
		 * elements.
		 */
		public abstract void setProp(Object prop, Collection<ICompElement> objs,
				T control);
		
		// never assume that objs is non-null
		public abstract void initFromProp(Object prop, Collection<ICompElement> objs,
				T control);

		public void keyPressed(KeyEvent e) { }
		
		public void onControlChanged() {
			// Nothing is written with no bound elements, which covers both before the first bind
			// and after release.
			if (d_data == null || d_data.isEmpty())
				return;

			// pause domain updates while the property is written, if the
			// data belongs to a domain
			MerlinData domain = Composite.getDomain(d_data);
			if (domain != null)
			domain.pauseUpdates();
			setProp(d_prop, d_data, d_control);
			if (domain != null)
			domain.resumeUpdates();
		}


		// IEventObserver
		public void update(Events events) {
			// Re-reads the property into the control on every event; d_data may still be null
			// here.
			initFromProp(d_prop, d_data, d_control);
		}
		
		// IPropConnection

		public void bind(Collection<ICompElement> objs) {
			// The elements are stored at once, but the control is filled later on the event
			// thread.
			d_data = objs;
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Checked again inside the task, because release or another bind may have
					// changed d_data before it runs.
					if (d_data == null || d_data.isEmpty())
						return;
					initFromProp(d_prop, d_data, d_control);
				}
			});
		}
		
		public void release() {
			d_data = Collections.emptyList();
		}
	}
	
	/**
	 * Sends item changes, focus loss and action events into onControlChanged; the key callbacks do
	 * nothing.
	 */
	public static abstract class APropEditorListener
			implements ItemListener, FocusListener, KeyListener,ActionListener, IEventObserver {
		//////////////
		// abstract //
		//////////////
		
		// Called when the control is modified, to push its contents into
		// the properties of the selected objects.
		public abstract void onControlChanged();
		
		////////////////////////
		// EventListener Impl //
		////////////////////////
		
		// ItemListener
		
		public void itemStateChanged(ItemEvent e) {
			onControlChanged();
		}
		
		// FocusListener
		
		public void focusGained(FocusEvent e) { }
		/**
		 * Losing focus commits the edit, the same as pressing Enter.
		 */
		public void focusLost(FocusEvent e) {
			onControlChanged();
		}
		
		// KeyListener
		
		public void keyPressed(KeyEvent e) { }
		public void keyReleased(KeyEvent e) { }
		public void keyTyped(KeyEvent e) { }
		
		// Action Listener
		
		public void actionPerformed(ActionEvent e) {
			onControlChanged();
		}
	}
	
	/**
	 * Intended for use in conjunction with guiUnitDoubleFields and the like.
	 */
	private static class UDPropConnection extends APropConnection<guiUnitDoubleField> {
		
		// shown when the selected objects have differing values
		protected static final UnitDouble UD_MULTI = new UnitDouble(0.0, Unit.ONE) {
			// Placeholder for differing values. It prints as empty text, and code recognises it by
			// reference comparison.
			public String toString() 
				{ return ""; }
		};
		
		public UDPropConnection(Object prop, guiUnitDoubleField c) {
			super(prop, c);
			
			c.addFocusListener(this);
			c.addKeyListener(this);
		}
		
		public void initFromProp(Object prop, Collection<ICompElement> objs,
				guiUnitDoubleField control) {
			// Composite.getProperty gives the combined value over objs, which may be a UnitDouble,
			// null or NON_UNIFORM.
			Object ud = Composite.getProperty(prop, objs);
			initFromVal(ud, control);
		}
		
		public void initFromVal(Object obv, guiUnitDoubleField control) {			
			// Null clears the field. Any other type besides UnitDouble and NON_UNIFORM leaves the
			// control unchanged.
			if (obv == null || obv instanceof UnitDouble)
				control.setValue((UnitDouble)obv);
			else if (obv == ICompElement.NON_UNIFORM) {
				control.addSpecialValue("", UD_MULTI);
				control.setValue(UD_MULTI);
			}
		}
		
		/**
		 * Wraps the write in an Undo block that first records the current property values. This
		 * connection is removed from the domain's observers during the write and added back
		 * afterwards.
		 */
		public void setPropToVal(Object prop, Collection<ICompElement> objs,
				Object val) 
		{			
			MerlinData domain = Composite.getDomain(objs);
			assert domain != null;

			Undo.begin(Intl.__("Set Property"));
			Undo.insertUndoEntry_propRestore(domain, objs, prop);
			
			domain.getEvents().removeObserver(this);
			Composite.setProperty(prop, val, objs);
			domain.getEvents().addObserver(this);
			
			Undo.end(domain);
		}
		
		public void setProp(Object prop, Collection<ICompElement> objs,
				guiUnitDoubleField control) 
		{			
			// Only a valid value other than the placeholder is written. Re-reading afterwards
			// makes the control show the value as stored. An invalid entry resets the control with
			// its own getValue result.
			if (control.validateData(false, true))
			{
				// leave the properties alone while the multi-value placeholder is shown
				if (control.getValue() != UD_MULTI) {
					setPropToVal(prop, objs, control.getValue());
					initFromProp(prop, objs, control);
				}
			}
			else
				control.setValue(control.getValue());
			
			// The text is left selected so the next keystrokes replace it.
			control.selectAll();
		}
	}
	
	
	/**
	 * Edits properties that are stored as plain Doubles in a fixed storage
	 * unit rather than as UnitDoubles.
	 */
	private static class UD2PPropConnection extends UDPropConnection {
		/**
		 * Unit the property's Double is kept in; both reading and writing convert through it.
		 */
		private Unit d_storageUnit;
		
		public UD2PPropConnection(Object prop, guiUnitDoubleField c,
				Unit storageUnit){
			super(prop, c);
			d_storageUnit = storageUnit;
		}
		
		public void initFromProp(Object prop, Collection<ICompElement> objs,
				guiUnitDoubleField control) {
			Object dbl = Composite.getProperty(prop, objs);
			
			if (dbl == null)
				control.setValue(null);
			else if (dbl instanceof Double) {
				Double dd = (Double)dbl;				
				UnitDouble ud = new UnitDouble(dd, d_storageUnit);
				control.setValue(ud);
			}
			else if (dbl == ICompElement.NON_UNIFORM) {
				control.addSpecialValue("", UD_MULTI);
				control.setValue(UD_MULTI);
			}
		}
		
		public void setProp(Object prop, Collection<ICompElement> objs, 
	    		guiUnitDoubleField control)
		{
			if (control.validateData(false, true)) {
				UnitDouble ud = control.getValue();
				
				if (ud != UD_MULTI) {
					// The entered value is converted to the storage unit, e.g. 90 cm with metres
					// as storage becomes the Double 0.9.
					double ddval = ud.getValue(d_storageUnit);
					Double dval = new Double(ddval);
					
					setPropToVal(prop, objs, dval);
					initFromProp(prop, objs, control);
				}
			}
			else
				control.setValue(control.getValue());
			
			control.selectAll();
		}
	}
	
	private static class TextPropConnection extends APropConnection<guiTextField> {
		public TextPropConnection(Object prop, guiTextField c) {
			super(prop, c);
			c.addFocusListener(this);
			c.addKeyListener(this);
		}
		
		public void initFromProp(Object prop, Collection<ICompElement> objs,
				guiTextField control) {
			Object o = Composite.getProperty(prop, objs);			
			
			// Anything other than a String, such as null or a non-uniform marker, shows empty
			// text. setModified(false) keeps the next focus loss from writing that blank.
			if (o instanceof String)
				control.setValue((String)o);
			else
				control.setText("");
			
			control.setModified(false);
		}
		
		/**
		 * Writes only when the text is non-empty, modified and valid, so clearing the field or
		 * just moving focus never changes the property.
		 */
		public void setProp(Object prop, Collection<ICompElement> objs,
				guiTextField control) {
			// ignore modifications we can't handle!
			if (!control.getText().isEmpty()
			&&  control.isModified() && control.validateData(false, true)) {
				MerlinData domain = Composite.getDomain(objs);
				assert domain != null;

				setProp(domain, prop, objs, control.getValue());
				control.setModified(false);
			}
			
			control.selectAll();
		}
		
		/**
		 * Overridable write step; the base version wraps a plain setProperty in its own Undo
		 * block.
		 */
		protected void setProp(MerlinData domain, Object prop,
				Collection<ICompElement> objs, String val) {
			Undo.begin(Intl.__("Set Property"));
			Undo.insertUndoEntry_propRestore(domain, objs, prop);
			Composite.setProperty(prop, val, objs);
			Undo.end(domain);
		}
	}

	private static class NamePropConnection extends TextPropConnection {
		public NamePropConnection(guiTextField c) {
			super(NamedMerlinObj.NAME, c);
		}
		
		/**
		 * Names are changed through RenameAction.rename instead of a direct property write.
		 */
		protected void setProp(MerlinData domain, Object prop,
				Collection<ICompElement> objs, String val) {
			RenameAction.rename(domain, objs, val);
		}
	}
	
	private static class BoolPropConnection extends APropConnection<guiMultiStateCheckBox> {
		public BoolPropConnection(Object prop, guiMultiStateCheckBox c) {
			super(prop, c);
			c.addItemListener(this);
		}
		
		/**
		 * The Undo block is opened for every state, but entries and writes happen only for CHECKED
		 * or UNCHECKED. An UNDETERMINED state closes an empty block.
		 */
		public void setProp(Object prop, Collection<ICompElement> objs,
				guiMultiStateCheckBox control) 
		{
			MerlinData domain = Composite.getDomain(objs);
			assert domain != null;
			
			Undo.begin(Intl.__("Set Property"));

			boolean nonUniform = false;
			// The selection counts as non-uniform when any selected Composite reports NON_UNIFORM
			// for the property.
			for(ICompElement o : objs) {
				if (o instanceof Composite
           		&&  o.getProperty(prop) == ICompElement.NON_UNIFORM) {
					nonUniform = true;
					break;
				}
			}
			
			// only a checked or unchecked state is written
			if (control.getState()==guiMultiStateCheckBox.CHECKED
			||  control.getState()==guiMultiStateCheckBox.UNCHECKED)
			{				
				// non-uniform composites need the values of their children restored on undo
				if (nonUniform)
					Undo.insertUndoEntry_propRestore(domain,
							Composite.collectDeeply(objs), prop);
				else
					Undo.insertUndoEntry_propRestore(domain, objs, prop);
				
				domain.getEvents().removeObserver(this);
				setProperty(prop, control.isSelected() ? 
						Boolean.TRUE : Boolean.FALSE, objs);
			}
			
			Undo.end(domain);
		}
		
		protected void setProperty(Object prop, Boolean v, Collection<ICompElement> objs) {
			Composite.setProperty(prop, v, objs);
		}
		
		public void initFromProp(Object prop, Collection<ICompElement> objs,
				guiMultiStateCheckBox control) 
		{
			// Any non-Boolean result, such as null or NON_UNIFORM, shows the undetermined state.
			Object o = Composite.getProperty(prop, objs);
			if (o instanceof Boolean) {
				control.setMode(0);
				if (!((Boolean)o))
					control.setState(guiMultiStateCheckBox.UNCHECKED);
				else
					control.setState(guiMultiStateCheckBox.CHECKED);
			}
			else {
				// differing values: show the undetermined state
				control.setMode(0);
				control.setState(guiMultiStateCheckBox.UNDETERMINED);
			}
		}
	}
	
	private static class VisPropConnection extends BoolPropConnection {
		public VisPropConnection(guiMultiStateCheckBox c) {
			super(MerlinData.VISIBILITY, c);
		}
		
		/**
		 * Visibility goes through Visibility.setVisibility with one of the two lists empty. The
		 * identity test against Boolean.TRUE holds because setProp passes only the Boolean.TRUE or
		 * Boolean.FALSE constants.
		 */
		protected void setProperty(Object prop, Boolean v, Collection<ICompElement> objs) {
			Collection<ICompElement> show = Collections.emptyList(),
					hide = Collections.emptyList();
			if (v == Boolean.TRUE)
				show = objs;
			else
				hide = objs;
			Visibility.setVisibility(MerlinApp.getApp().getData(), show, hide, true);
		}
	}
	
}
