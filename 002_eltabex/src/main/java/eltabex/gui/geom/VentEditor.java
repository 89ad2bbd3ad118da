/*
 * Edits one or more selected vents inside an FDSObjectDialog. load reads each property across the
 * whole selection into the surface combo box, texture origin, outline check box, fire-spread
 * panel, open-properties tab and optional evac tab. save skips a surface, texture origin, spread
 * rate or open-property value left blank, so values that differ between vents stay as they were.
 * The surface combo box drives the rest through updateSelSurf, which enables fire spread and the
 * control panel and shows the open-properties tab for the OPEN surface. Open properties are
 * written by replacing each vent's Vent.OpenProps with a new object built from the old one.
 */
package eltabex.gui.geom;

import static eltabex.Intl.__;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.ExSpec;
import eltabex.domain.TimeBasedValue;
import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FireSpread;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.geom.Vent;
import eltabex.gui.TimeFunctionEditor;
import eltabex.gui.comboboxes.SurfaceComboBox;
import eltabex.gui.controls.ControlSelPnl;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiLabel;
import melvotra.gui.guiMultiStateCheckBox;
import melvotra.gui.guiPanel;
import melvotra.gui.guiUnitDoubleField;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.DoubleVR;
import melvotra.util.FilteredCollection;
import melvotra.util.IObjectFilter;
import melvotra.util.Pair;
import melvotra.util.PropertyUtil;
import melvotra.util.SortCache;

public class VentEditor implements FDSObjectDialog.IEditor<Vent> {

	//--------------------------------------------------------------------------
	// OpenPropsPnl
	//--------------------------------------------------------------------------
	private static class OpenPropsPnl extends guiPanel {
		//----------------------------------------------------------------------
		// NonOpenFilter
		//----------------------------------------------------------------------
		private static class NonOpenFilter implements IObjectFilter<Vent> {
			/**
			 * Returns true for every vent whose surface is not named OPEN; the panel wraps its
			 * vent collections with this filter so open-property reads and writes are meant to
			 * reach OPEN vents, which save has already given a non-null OpenProps.
			 */
			public boolean shouldFilter(Vent o) {
				return !o.getSurface().getName().equals("OPEN");
			}
		}

		//----------------------------------------------------------------------
		// SpecFracTblMdl
		//----------------------------------------------------------------------
		private static class SpecFracTblMdl extends AbstractTableModel {
			//------------------------------------------------------------------
			// SpecProp
			//------------------------------------------------------------------
			private static class SpecProp extends PropertyUtil.AProp<Vent, UnitDouble> {
				/**
				 * An absent species reads back as this zero, and writing a value equal to it
				 * removes the species from the map, so the stored map holds only non-zero
				 * fractions.
				 */
				private final UnitDouble d_zero = SIUS.newud(0, UnitSystem.MIXTURE_FRACTION);
				private final ExSpec d_spec;

				public SpecProp(ExSpec spec) {
					super(Vent.class);
					d_spec = spec;
				}

				@Override
				public Object get(Vent obj) {
					Vent.OpenProps props = obj.getOpenProps();
					// A vent without open properties yields null rather than zero, so it does not
					// count as having a zero fraction.
					if ( props == null ) return null;
					UnitDouble val = props.species.get(d_spec);
					if ( val == null ) return d_zero;
					return val;
				}

				@Override
				public void set(Vent obj, UnitDouble prop) {
					Vent.OpenProps props = obj.getOpenProps();   // props not null
					assert props != null;
					// Copies the species map into a fresh identity map and wraps it in a new
					// OpenProps, so the vent's existing OpenProps object is replaced rather than
					// mutated.
					Map<ExSpec, UnitDouble> newMap = new IdentityHashMap<ExSpec, UnitDouble>(props.species);
					if ( prop.equals(d_zero) ) {
						newMap.remove(d_spec);
					} else {
						newMap.put(d_spec, prop);
					}
					Vent.OpenProps newProps = new Vent.OpenProps(props.temp, props.pressure, newMap);
					obj.setOpenProps(newProps);
				}
			}

			// instance data /////////////////////////////////////////////////
			private final Unit d_mixFrac = EltaBex.getApp_2().getUnitSystem().getUnit(UnitSystem.MIXTURE_FRACTION);
			/**
			 * d_specs and d_vals are parallel: row i shows species d_specs.get(i) with fraction
			 * d_vals.get(i), and a null value is shown as a blank cell.
			 */
			private SortCache<ExSpec> d_specs = new SortCache<ExSpec>(Collections.<ExSpec>emptyList());
			private List<UnitDouble> d_vals = Collections.emptyList();

			// public ////////////////////////////////////////////////////////
			public SpecFracTblMdl() {}

			/**
			 * Resets to every species of the model, sorted by name, each at zero fraction, then
			 * tells the table its rows changed.
			 */
			public void loadDefault(PyroMod model) {
				d_specs = new SortCache<ExSpec>(model.getExSpecList().sortByName());
				UnitDouble zero = new UnitDouble(0, d_mixFrac);
				d_vals = new ArrayList<UnitDouble>(d_specs.size());
				for (int m = 0; m < d_specs.size(); ++m) {
					d_vals.add(zero);
				}
				fireTableStructureChanged();
			}

			public void load(PyroMod domain, Collection<? extends Vent> vents) {
				loadDefault(domain);
				for (ExSpec spec : d_specs) {
					SpecProp prop = new SpecProp(spec);
					// Reads the fraction across all vents; any result that is not a UnitDouble,
					// such as PropertyUtil.NON_UNIFORM, is stored as null so the cell shows blank.
					Object mixFrac = PropertyUtil.getProperty(prop, vents);
					if ( !(mixFrac instanceof UnitDouble) ) mixFrac = null;
					d_vals.set(d_specs.indexOf(spec), (UnitDouble) mixFrac);
				}
				fireTableStructureChanged();
			}

			public void save(PyroMod domain, Collection<? extends Vent> vents) {
				for (ExSpec spec : d_specs) {
					SpecProp prop = new SpecProp(spec);
					UnitDouble val = d_vals.get(d_specs.indexOf(spec));
					// Blank cells are skipped, so a species whose fraction differed between vents
					// keeps each vent's own value unless the user typed one.
					if ( val == null ) continue;
					PropertyUtil.setProperty(prop, val, vents);
				}
			}

			// AbstractTableModel implementation /////////////////////////////
			@Override public boolean isCellEditable(int rowIndex, int columnIndex) {
				// Only the fraction column is editable; species names come from the model.
				if ( columnIndex == 1 ) return true;
				return false;
			}
			public int getColumnCount() { return 2; }
			@Override public Class<?> getColumnClass(int columnIndex) {
				switch ( columnIndex ) {
					case 0 : return String.class;  // species name
					case 1 : return Double.class;  // mix frac
				}
				return null;
			}
			@Override public String getColumnName(int columnIndex) {
				switch ( columnIndex ) {
					case 0 : return __("Species");
					case 1 : return __("Mixture Fraction") + String.format(" (%s)", d_mixFrac.toString());
				}
				return null;
			}
			public int getRowCount() { return d_specs.size(); }
			public Object getValueAt(int rowIndex, int columnIndex) {
				switch ( columnIndex ) {
					case 0 : return d_specs.get(rowIndex).getName();
					case 1 : {
						UnitDouble val = d_vals.get(rowIndex);
						// Fractions are shown as plain doubles in the mixture-fraction unit; a
						// null value stays null so the cell is blank.
						return (val != null) ? val.getValue(d_mixFrac) : null;
					}
				}
				return null;
			}
			@Override public void setValueAt(Object value, int rowIndex, int columnIndex) {
				if ( columnIndex == 1 ) {
					// Anything but a Double, such as a cleared cell, becomes null, which save then
					// skips.
					UnitDouble newVal = ( value instanceof Double )
										? new UnitDouble(((Double) value).doubleValue(), d_mixFrac)
										: null;
					d_vals.set(rowIndex, newVal);
					fireTableCellUpdated(rowIndex, columnIndex);
				}
			}
		}

		//----------------------------------------------------------------------
		// OpenPropsPnl
		//----------------------------------------------------------------------
		private static final UnitDouble TMPA = new UnitDouble(Double.POSITIVE_INFINITY, SI.CELSIUS);

		// instance data /////////////////////////////////////////////////
		private final guiUnitDoubleField    d_tempFld;
		private final guiUnitDoubleField    d_pressureFld;
		private final TimeFunctionEditor    d_pressureFuncEditor;
		private final SpecFracTblMdl        d_specTblMdl = new SpecFracTblMdl();

		// public ////////////////////////////////////////////////////////
		public OpenPropsPnl() {
			super( new GridBagLayout() );

			// species table
			guiTable specTbl = new guiTable(d_specTblMdl, ListSelectionModel.SINGLE_SELECTION);
			// A small preferred viewport keeps the table from forcing a tall panel; the BOTH fill
			// with weight 1 below lets it grow with the tab.
			specTbl.setPreferredScrollableViewportSize(new Dimension(60, 60));
			JScrollPane specSP = new JScrollPane(specTbl);

			// fields
			UnitSystem us = EltaBex.getApp_2().getUnitSystem();
			d_tempFld = new guiUnitDoubleField(us.getUnit(UnitSystem.TEMPERATURE));
			// TMPA is a positive-infinity Celsius sentinel offered as a named special value; load
			// maps a null exterior temperature to it and save maps it back to null by identity, so
			// only this exact object counts.
			d_tempFld.addSpecialValue("TMPA", TMPA);
			// An empty field stands for a temperature that differs between the selected vents;
			// save then leaves it untouched.
			d_tempFld.setEmptyAllowed(true);

			d_pressureFld = new guiUnitDoubleField(us.getUnit(UnitSystem.PRESSURE));
			d_pressureFuncEditor = new TimeFunctionEditor(__("Pressure Ramp"), TimeFunctionEditor.DEFAULT | TimeFunctionEditor.CUSTOM, false);
			// As with temperature, an empty pressure field means mixed values and is not written.
			d_pressureFld.setEmptyAllowed(true);

			guiLabel tempLbl = new guiLabel(__("Exterior Temperature") + ":");
			guiLabel pressLbl = new guiLabel(__("Dynamic Pressure") + ":");
			TitleSeparator specLbl = new TitleSeparator(__("Species Mixture Fractions"));
			// layout
			final int f = GridBagConstraints.WEST;
			// Pixel insets: right spacing after labels and top spacing between rows.
			final int right = 12;
			final int none = GridBagConstraints.NONE;
			final int hor = GridBagConstraints.HORIZONTAL;
			final int both = GridBagConstraints.BOTH;
			final int top = 6;
			int row = 0;

			GridBagUtil.add(this, tempLbl, 0, row, 2, 1, 0, 0, 0, right, none, 0, 0, f);
			GridBagUtil.add(this, d_tempFld, 2, row, 1, 1, 0, 0, 0, 0, none, 0, 0, f);
			++row;

			GridBagUtil.add(this, pressLbl, 0, row, 2, 1, top, 0, 0, right, none, 0, 0, f);
			GridBagUtil.add(this, d_pressureFld, 2, row, 1, 1, top, 0, 0, 0, none, 0, 0, f);
			// The ramp editor places its controls on the row after the pressure field; row is
			// advanced again so the species separator lands below them.
			d_pressureFuncEditor.addToPanel(this, 0, ++row, top, 0, 0, 0);
			++row;

			GridBagUtil.add(this, specLbl, 0, row, 10, 1, top, 0, 0, 0, hor, 1, 0, f);
			++row;
			// Only the species table gets both weights, so it takes all extra space when the tab
			// is resized.
			GridBagUtil.add(this, specSP, 0, row, 10, 1, top, right, 0, 0, both, 1, 1, f);
		}

		public void load(PyroMod domain, Collection<? extends Vent> vents) {
			// If none of the vents is OPEN, the tab shows Vent.OpenProps.DEFAULT pressure with
			// ambient (TMPA) temperature and all-zero species fractions.
			vents = new FilteredCollection<Vent>(vents, Vent.class, new NonOpenFilter());
			if ( vents.isEmpty() ) {
				// no open vents, just load defaults
				Vent.OpenProps props = Vent.OpenProps.DEFAULT;
				d_tempFld.setValue(TMPA);
				d_pressureFld.setValue(props.pressure.val);
				d_pressureFuncEditor.loadFunction(props.pressure.func);
				d_specTblMdl.loadDefault(domain);

			} else {
				// temp
				Object temp = PropertyUtil.getProperty(s_extTempProp, vents);
				// A temperature that differs between vents, or is unsupported, leaves the field
				// blank; null from the property means ambient and is shown as TMPA.
				if ( temp == PropertyUtil.NON_UNIFORM || temp == PropertyUtil.NOT_SUPPORTED ) {
					temp = null;
				} else if ( temp == null ) {
					// null temp means TMPA
					temp = TMPA;
				}
				d_tempFld.setValue((UnitDouble) temp);

				// pressure
				Object press = PropertyUtil.getProperty(s_pressureProp, vents);
				// Value and ramp come together from one TimeBasedValue; if the result is not one,
				// both the field and the ramp editor are cleared.
				if ( !(press instanceof TimeBasedValue) ) press = null;
				UnitDouble pressVal = (press == null) ? null : (UnitDouble) ((TimeBasedValue<?>) press).val;
				@SuppressWarnings("unchecked")
				TimeFunction func = (press == null) ? null : ((TimeBasedValue<UnitDouble>) press).func;
				d_pressureFld.setValue(pressVal);
				d_pressureFuncEditor.loadFunction(func);

				// species
				d_specTblMdl.load(domain, vents);
			}
		}

		public void save(PyroMod domain, Collection<? extends Vent> vents) {
			// Runs over every vent before filtering: non-OPEN vents lose their open properties and
			// OPEN vents without any get the defaults, so the setters below, which read the
			// existing OpenProps, find one.
			for (Vent o : vents) {
				Vent vent = o;
				if ( !vent.getSurface().getName().equals("OPEN") ) {
					vent.setOpenProps((Vent.OpenProps) null);
				} else {
					// surface is open, ensure there is an open props object
					if ( vent.getOpenProps() == null ) {
						vent.setOpenProps(Vent.OpenProps.DEFAULT);
					}
				}
			}
			// From here on only OPEN vents are written.
			vents = new FilteredCollection<Vent>(vents, Vent.class, new NonOpenFilter());
			// temp
			UnitDouble temp = d_tempFld.getValue();
			// Blank means mixed values and writes nothing; choosing TMPA writes null, which load
			// reads back as ambient.
			if ( temp != null ) {
				if ( temp == TMPA ) temp = null;
				PropertyUtil.setProperty(s_extTempProp, temp, vents);
			}

			// pressure
			UnitDouble pressure = d_pressureFld.getValue();
			TimeFunction pressFunc = d_pressureFuncEditor.saveFunction();
			// Pressure is written only when both value and ramp are defined, since they are stored
			// together as one TimeBasedValue.
			if ( pressure != null && pressFunc != null ) {
				TimeBasedValue<UnitDouble> pressVal = new TimeBasedValue<UnitDouble>(pressure, pressFunc);
				PropertyUtil.setProperty(s_pressureProp, pressVal, vents);
			}

			// species
			d_specTblMdl.save(domain, vents);
		}

	}

	// fields ///////////////////////////////////////////////////////
	private static final String OPEN_PROPS_TAB = __("Open Properties");
	/**
	 * Owner dialog, used by updateSelSurf to add or remove the open-properties tab.
	 */
	private final FDSObjectDialog        d_parent;
	/**
	 * Set by add from the dialog and null until then, which updateSelSurf checks because the
	 * surface listener can fire earlier.
	 */
	private       ControlSelPnl          d_controlPnl;
	private final guiMultiStateCheckBox  d_outlineCB;
	private final SurfaceComboBox        d_surfCB;
	private final TexOriginPanel         d_texOriginPanel;
	private final FireSpreadPnl          d_fireSpreadPnl;
	private final OpenPropsPnl           d_openPropsPnl;
	private final EvacPanel              d_evacPanel;
	/**
	 * With a mixed selection the combo box is blank; these record whether any loaded vent is OPEN
	 * or controllable so the open tab and control panel still follow the selection.
	 */
	private       boolean                d_openSurfLoaded = false;
	private       boolean                d_ctrlSurfLoaded = false;

	// public ///////////////////////////////////////////////////////
	public VentEditor(FDSObjectDialog parent, PyroMod domain) {
		d_parent = parent;
		d_outlineCB = new guiMultiStateCheckBox(__("Display as Outline"));
		d_surfCB = new SurfaceComboBox( domain.getSurfaceMgr() , domain.getDefaultSurface());
		d_texOriginPanel = new TexOriginPanel();
		d_fireSpreadPnl = new FireSpreadPnl(d_surfCB);
		d_openPropsPnl = new OpenPropsPnl();
		// The evac tab exists only when the model has FDS evacuation enabled; every later use
		// checks for null.
		d_evacPanel = (domain.getFdsEvacEnabled() ? new EvacPanel() : null);

		// add listeners
		d_surfCB.addItemListener(
			new ItemListener() { public void itemStateChanged(ItemEvent e) {
				// Each surface change re-evaluates fire spread, control panel and the
				// open-properties tab.
				updateSelSurf();
			}}
		);
	}

	public Class<Vent> getType() {
		return Vent.class;
	}

	public String getDialogTitle() {
		return __("Vent Properties");
	}

	public boolean validateData(boolean showWarn, boolean allowModify) {
		return true;
	}

	public int add(FDSObjectDialog dlg, guiPanel panel, int row, int top, int left, int bottom, int right) {
		d_controlPnl = dlg.getControlPanel();
		// Control inputs go first; each helper returns the next free row, which is threaded
		// through so later components stack below.
		row = dlg.addControlInput(panel, row);

		final int f = GridBagConstraints.WEST;
		final int hor = GridBagConstraints.HORIZONTAL;

		guiLabel surflbl = new guiLabel(__("Surface:"));
		GridBagUtil.add(panel, surflbl, 0, row, 10, 1, top, left, 6, 6, GridBagConstraints.NONE, 0, 0, f);
		GridBagUtil.add(panel, d_surfCB, 1, row++, 10, 1, 0, left, 6, right, GridBagConstraints.NONE, 0, 0, f);
		row = dlg.addColor(panel, row);

		GridBagUtil.add(panel, d_outlineCB, 0, row++, 10, 1, 0, left, 6, right, GridBagConstraints.NONE, 0, 0, f);
		GridBagUtil.add(panel, d_texOriginPanel, 0, row++, 10, 1, 0, left, 6, right, hor, 1, 0, f);
		GridBagUtil.add(panel, d_fireSpreadPnl, 0, row++, 10, 1, 0, left, 6, right, hor, 1, 0, f);
		return row;
	}

	private static boolean isControllableSurf(Surface surf) {
		// OPEN and MIRROR surfaces are treated as not controllable, which disables the control
		// panel; every other surface counts as controllable.
		if ( surf.getName().equals("OPEN") || surf.getName().equals("MIRROR") ) {
			return false;
		}
		return true;
	}

	private void updateSelSurf() {
		Surface surf = (Surface) d_surfCB.getSelectedItem();
		// Fire spread is enabled only for surfaces Vent accepts, then the origin field is
		// re-checked against the spread rate.
		d_fireSpreadPnl.setEnabled(surf != null && Vent.isValidFireSpreadSurf(surf));
		d_fireSpreadPnl.updateFireSpreadOriginEnabled();
		if ( d_controlPnl != null ) {
			// A blank combo box (mixed selection) falls back to whether any loaded vent had a
			// controllable surface.
			boolean ctrlSurf = (surf != null) ? isControllableSurf(surf) : d_ctrlSurfLoaded;
			d_controlPnl.setEnabled(ctrlSurf);
		}

		// add/remove open props panel
		if ( (surf == null && d_openSurfLoaded) || (surf != null && surf.getName().equals("OPEN")) ) {
			d_parent.addExtraTab(OPEN_PROPS_TAB, d_openPropsPnl);
		} else {
			d_parent.removeExtraTab(OPEN_PROPS_TAB);
		}
	}

	@SuppressWarnings("unchecked")
	public List<Pair<String, guiPanel>> getExtraTabs() {
		List<Pair<String, guiPanel>> tabs = new ArrayList<Pair<String, guiPanel>>();
		// Raw Pair construction is why unchecked warnings are suppressed; the open tab is always
		// listed here and updateSelSurf adds or removes it afterwards.
		tabs.add( new Pair(OPEN_PROPS_TAB, d_openPropsPnl) );
		if ( d_evacPanel != null ) {
			tabs.add(new Pair(__("Evac"), d_evacPanel));
		}
		return tabs;
	}

	public void load(PyroMod domain, Collection<? extends Vent> objs) {
		// surface
		Object surfProp = FDSComposite.getProperty(Vent.surfProp, objs);
		// A surface that differs between vents is not a Surface object, so the combo box is
		// cleared to show a mixed value.
		if ( !(surfProp instanceof Surface) ) {
			d_surfCB.setSelectedItem(null);
		} else {
			d_surfCB.setSelectedItem((Surface) surfProp);
		}

		// tex origin
		Object texOriginProp = FDSComposite.getProperty(Vent.texOriginProp, objs);
		// A mixed or missing texture origin is passed on as null.
		TexOrigin origin = ( texOriginProp instanceof TexOrigin ) ? (TexOrigin) texOriginProp : null;
		d_texOriginPanel.load(origin);

		d_fireSpreadPnl.load(objs);

		FDSDialogsUtil.loadBoolean(objs, d_outlineCB, new Vent.OptionProp(Vent.OPTION_OUTLINE));

		// with mixed surfaces, track whether any of them is open or controllable
		d_openSurfLoaded = false;
		d_ctrlSurfLoaded = false;
		if ( d_surfCB.getSelectedItem() == null ) {
			// loop over objs
			for (Vent v : objs) {
				if ( v.getSurface().getName().equals("OPEN") ) {
					d_openSurfLoaded = true;
				}
				d_ctrlSurfLoaded |= isControllableSurf(v.getSurface());
				if ( d_openSurfLoaded && d_ctrlSurfLoaded ) break;
			}
		}
		// Called explicitly after the flags are set, because the item listener fired by
		// setSelectedItem above may have run with the previous flags.
		updateSelSurf();

		// open props
		d_openPropsPnl.load(domain, objs);

		if ( d_evacPanel != null ) {
			d_evacPanel.load(domain, objs);
		}
	}

	public void save(PyroMod domain, Collection<? extends Vent> objs) {
		Surface surf = (Surface) d_surfCB.getSelectedItem();
		// A blank surface means mixed values, so each vent keeps its own.
		if ( surf != null ) {
			FDSComposite.setProperty(Vent.surfProp, surf, objs);
		}

		TexOrigin origin = d_texOriginPanel.save();   // may be null
		if ( origin != null ) {
			FDSComposite.setProperty(Vent.texOriginProp, origin, objs);
		}

		d_fireSpreadPnl.save(objs);

		FDSDialogsUtil.saveBoolean(domain, objs, d_outlineCB, new Vent.OptionProp(Vent.OPTION_OUTLINE));

		// Runs after the surface is saved, because the panel decides per vent from the new surface
		// name whether to keep or drop open properties.
		d_openPropsPnl.save(domain, objs);

		if ( d_evacPanel != null ) {
			d_evacPanel.save(domain, objs);
		}
	}

	/**
	 * Edits a vent's fire spread as a spread rate plus an origin point; the origin is editable
	 * only while the panel is enabled and the rate is positive.
	 */
	static class FireSpreadPnl extends guiPanel {
		final private Point3DPanel d_fireOriginPnl;
		final private guiUnitDoubleField d_spreadRateFld;

		public FireSpreadPnl(final SurfaceComboBox surfCB) {
			super(new GridBagLayout());
			// buttons and stuff
			d_fireOriginPnl = new Point3DPanel(__("Origin"), true);
			d_spreadRateFld = new guiUnitDoubleField(
				EltaBex.getApp_2().getUnitSystem().getVelocityUnit(),
				DoubleVR.above(0, true)
			);
			// Key and focus listeners re-evaluate the origin field while the user types and when
			// the rate field loses focus.
			d_spreadRateFld.addKeyListener(new KeyAdapter() {
				@Override public void keyReleased(KeyEvent e) {
					updateFireSpreadOriginEnabled();
				}
			});
			d_spreadRateFld.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {}
				@Override public void focusLost(FocusEvent e) {
					updateFireSpreadOriginEnabled();
				}
			});
			d_spreadRateFld.setEmptyAllowed(true);
			// labels
			final TitleSeparator fireSpreadLbl = new TitleSeparator(__("Fire Spread"));
			final guiLabel spreadRateLbl = new guiLabel(__("Spread Rate:"));
			// layout
			int rowsFS = 0;
			GridBagUtil.add(this, fireSpreadLbl, 0, rowsFS, 5, 1, 0, 0, 6, 0, GridBagConstraints.HORIZONTAL, 1, 0, GridBagConstraints.WEST);
			rowsFS++;
			GridBagUtil.add(this, spreadRateLbl, 0, rowsFS, 1, 1, 0, 12, 6, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_spreadRateFld, 1, rowsFS, 1, 1, 0, 0, 6, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fireOriginPnl, 0, ++rowsFS, 5, 1, 0, 12, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			
			// The initial enabled state follows the surface already selected; updateSelSurf keeps
			// it in step afterwards.
			setEnabled(Vent.isValidFireSpreadSurf((Surface) surfCB.getSelectedItem()));
		}

		/**
		 * Read-only adapter: a vent without fire spread reads as a zero velocity rather than null;
		 * set does nothing because save writes a whole FireSpread through Vent.fireSpreadProp.
		 */
		final private FDSComposite.IObjectProp rateProp = new FDSComposite.AObjectProp<Vent, UnitDouble>(Vent.class) {
			public void set(Vent obj, UnitDouble prop) {}
			public Object get(Vent obj) {
				FireSpread fs = obj.getFireSpread();
				if ( fs == null ) {
					return new UnitDouble(0, SIUS.unit(UnitSystem.VELOCITY));
				} else {
					return fs.d_spreadRate;
				}
			}
		};
		/**
		 * Likewise a vent without fire spread reads as an origin at (0,0,0) metres.
		 */
		final private FDSComposite.IObjectProp originProp = new FDSComposite.AObjectProp<Vent, UnitPoint3D>(Vent.class) {
			public void set(Vent obj, UnitPoint3D prop) {}
			public Object get(Vent obj) {
				FireSpread fs = obj.getFireSpread();
				if ( fs == null ) {
					return new UnitPoint3D(0,0,0, SI.METER);
				} else {
					return fs.d_source;
				}
			}
		};

		public void load(Collection<? extends Vent> vents) {
			Object ratep = FDSComposite.getProperty(rateProp, vents);
			// A rate that is mixed across vents is shown as a blank field.
			if ( !(ratep instanceof UnitDouble) ) ratep = null;
			d_spreadRateFld.setValue((UnitDouble) ratep);
			Object originp = FDSComposite.getProperty(originProp, vents);
			if ( !(originp instanceof UnitPoint3D) ) originp = null;
			d_fireOriginPnl.load((UnitPoint3D) originp);
			updateFireSpreadOriginEnabled();
		}

		public void save(Collection<? extends Vent> vents) {
			UnitDouble rate = d_spreadRateFld.getValue();
			// A blank rate leaves fire spread untouched; entering 0 removes it from all vents; a
			// positive rate with a complete origin writes a new FireSpread, while a blank origin
			// writes nothing.
			if ( rate != null ) {
				if ( rate.getValueNoUnit() == 0 ) {
					FDSComposite.setProperty(Vent.fireSpreadProp, null, vents);
				} else {
					UnitPoint3D origin = d_fireOriginPnl.save();
					if ( origin != null ) {
						FireSpread fs = new FireSpread(origin, rate);
						FDSComposite.setProperty(Vent.fireSpreadProp, fs, vents);
					}
				}
			}
		}

		// while this panel is enabled, enable the origin field only
		// when a positive fire spread rate is entered
		final void updateFireSpreadOriginEnabled() {
			// An invalid rate entry leaves the origin's enabled state unchanged.
			if ( !d_spreadRateFld.validateData(false, false) ) return;
			// While the panel is disabled the origin's state is left alone; e.g. a rate of 2
			// enables the origin, a rate of 0 or a blank rate disables it.
			if ( isEnabled() ) {
				UnitDouble val = d_spreadRateFld.getValue();
				d_fireOriginPnl.setEnabled(val != null && val.getValueNoUnit() > 0);
			}
		}
	}

	// open props properties //////////////////////////////////////////////
	private static final PropertyUtil.IProp<Vent, UnitDouble> s_extTempProp = new PropertyUtil.AProp<Vent, UnitDouble>(Vent.class) {
		@Override
		public Object get(Vent obj) {
			// Vents without open properties report the default temperature instead of failing on
			// null.
			return (obj.getOpenProps() != null) ? obj.getOpenProps().temp : Vent.OpenProps.DEFAULT.temp;
		}

		@Override
		public void set(Vent obj, UnitDouble prop) {
			// Builds a new OpenProps keeping pressure and species, relying on save having given
			// every OPEN vent an OpenProps first.
			Vent.OpenProps props = obj.getOpenProps();   // not null (assuming property only set on open surfaces)
			Vent.OpenProps newProps = new Vent.OpenProps(prop, props.pressure, props.species);
			obj.setOpenProps(newProps);
		}
	};
	private static final PropertyUtil.IProp<Vent, TimeBasedValue<UnitDouble>> s_pressureProp = new PropertyUtil.AProp<Vent, TimeBasedValue<UnitDouble>>(Vent.class) {
		@Override
		public Object get(Vent obj) {
			// Vents without open properties report the default pressure and ramp.
			return (obj.getOpenProps() != null) ? obj.getOpenProps().pressure : Vent.OpenProps.DEFAULT.pressure;
		}

		@Override
		public void set(Vent obj, TimeBasedValue<UnitDouble> prop) {
			Vent.OpenProps props = obj.getOpenProps();   // not null (assuming property only set on open surfaces)
			// Replaces only the pressure, keeping temperature and species from the current
			// OpenProps.
			Vent.OpenProps newProps = new Vent.OpenProps(props.temp, prop, props.species);
			obj.setOpenProps(newProps);
		}
	};
	private static final PropertyUtil.IProp<Vent, Map<ExSpec, UnitDouble>> s_specProp = new PropertyUtil.AProp<Vent, Map<ExSpec, UnitDouble>>(Vent.class) {
		@Override
		public Object get(Vent obj) {
			return (obj.getOpenProps() != null) ? obj.getOpenProps().species : Vent.OpenProps.DEFAULT.species;
		}

		@Override
		public void set(Vent obj, Map<ExSpec, UnitDouble> prop) {
			Vent.OpenProps props = obj.getOpenProps();   // not null (assuming property only set on open surfaces)
			Vent.OpenProps newProps = new Vent.OpenProps(props.temp, props.pressure, prop);
			obj.setOpenProps(newProps);
		}
	};
}
