/*
 * Edits the model's floors in a table with columns for name, floor location, ceiling location and
 * background image. Lengths are shown in the application's current length unit. The constructor
 * builds the table and fills it from the mediator's FloorManager, and validateData checks for
 * missing values and duplicate names before OK is accepted. saveValues then matches rows to floors
 * by name: it updates changed floors in place, adds new names and removes floors whose names are
 * gone. The image column is drawn and edited by BGImageTableCell, whose FloorBGImageEditor
 * components share an edit-image action. The constructor acquires that action and dispose releases
 * it. doModal disposes the dialog itself except on OK, so after OK the caller has to call
 * saveValues and then dispose.
 */
package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.texture.ModelImage;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.guiDialog;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;

public class ManageFloorsDlg extends guiDialog {
	
	/**
	 * The column for the name of the floor
	 */
	private static final int NAME_COL = 0;
	/**
	 * The column of the bottom of the floor
	 */
	private static final int BOTTOM_COL = 1;
	
	/**
	 * The column of the top of the floor
	 */
	private static final int TOP_COL = 2;
	
	/**
	 * The column for a floor background image
	 */
	private static final int BG_COL = 3;
	
	/**
	 * The table of all the floors
	 */
	private guiTable d_table;
	
	/**
	 * The current pyromod
	 */
	private PyroMod d_mediator;
	
	/**
	 * Captured once at construction. The headers, loadValues and saveValues all use its length
	 * unit, so table numbers are read and written in that one unit.
	 */
	private UnitSystem d_unitSystem;
	
	private FloorBGImageEditor.EditBGImageAction d_editImageAction;
	
	private BGImageTableCell d_bgImageCell;

	public ManageFloorsDlg(JFrame owner,PyroMod mediator, FloorBGImageEditor.EditBGImageAction imageEditor) {
		super(owner,Intl.__("Manage Floors"), BUTTON_OK | BUTTON_CANCEL);

		d_mediator = mediator;

		d_editImageAction = imageEditor;
		// Paired with release() in dispose. Every way the dialog ends must reach dispose, or the
		// action stays acquired.
		d_editImageAction.acquire();
		
		Container c = getDialogPane();

		d_unitSystem = ((EltaBex)Application.getApp()).getUnitSystem();
		Unit lu = d_unitSystem.getLengthUnit();
		String[] headers = new String[4];
		headers[NAME_COL] = Intl.__("Name");
		headers[BOTTOM_COL] = Intl.__("Floor Location") + " (" + lu + ")";
		headers[TOP_COL] = Intl.__("Ceiling Location") + " (" + lu + ")";
		headers[BG_COL] = Intl.__("Background Image");
		
		Class colClasses[] = new Class[4];
		colClasses[NAME_COL] = String.class;
		colClasses[BOTTOM_COL] = Double.class;
		colClasses[TOP_COL] = Double.class;		
		colClasses[BG_COL] = ModelImage.class;		
		
		int rows = 0;
		// The table starts with zero rows; loadValues adds the floors.
		d_table = guiTableUtil.fixedColumnTable(headers,colClasses,rows,Integer.MAX_VALUE,31);
		// The view is sorted by name, so its row order can differ from model order. validateData
		// therefore converts model rows to view rows before reporting them.
		d_table.setSortOrder(NAME_COL);
		d_bgImageCell = new BGImageTableCell();		
		d_table.setDefaultRenderer(ModelImage.class, d_bgImageCell);
		d_table.setDefaultEditor(ModelImage.class, d_bgImageCell);		
		guiTableEditor e = new guiTableEditor(d_table, guiTableEditor.ADD | guiTableEditor.DELETE);
		d_table.autoSizeColumns(350);
		d_table.setAutoClearOnEdit(false, ModelImage.class);
		c.add(e);
		loadValues();
		// Keeps the dialog and its table alive after an OK, so saveValues can still read the rows;
		// doModal disposes explicitly on any other result.
		setDisposeAfterModal(false);
		setResizable(true);
		setMinimumSizeEnabled(true);
	}

	/**
	 * Committing first includes a cell the user is still typing in. The first pass requires name,
	 * floor and ceiling values; the background image may be empty. The second pass compares every
	 * pair of names with case-sensitive equals, so "Level 1" and "level 1" are both accepted.
	 */
	public boolean validateData() {
		// commit any pending edit
        d_table.commitEditing();

		TableModel model = d_table.getModel();

		// check if entries are null
		for(int row = 0; row < model.getRowCount(); row++) {
            for (int col = NAME_COL; col <= TOP_COL; col++) {
                if(model.getValueAt(row, col) == null) {
                    // Reports the 1-based position the user sees in the sorted view; for example,
                    // model row 0 shown third is reported as row 3.
                    int viewRow = d_table.convertRowIndexToView(row) + 1;
                    JOptionPane.showMessageDialog(this,
                        Intl.__("Error on Row") + " " + (viewRow) +
                        ": " + Intl.__("Each Floor must have a Name, Ceiling Location, and Floor Location."),
                        Intl.__("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
		}

        // ensure that they are unique
        for(int rowA = 0; rowA < model.getRowCount(); rowA++) {
            // Not null here, because the first loop already rejected rows without a name.
            String rowAName = (String)model.getValueAt(rowA, NAME_COL);
            
            for(int rowB = rowA + 1; rowB < model.getRowCount(); rowB++) {
                String rowBName = (String)model.getValueAt(rowB, NAME_COL);

                if(rowAName.equals(rowBName)) {
                    int viewRowA = d_table.convertRowIndexToView(rowA) + 1;
                    int viewRowB = d_table.convertRowIndexToView(rowB) + 1;
                    
                    JOptionPane.showMessageDialog(this,
                        Intl.__("Error on Rows") + " " + viewRowA + " " + Intl.__("and") + " " + viewRowB +
                        ": " + Intl.__("Each floor must have a unique name."),
                        Intl.__("Error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        
		return true;
	}

	public void dispose() {
		d_editImageAction.release();
		
		super.dispose();
	}
	
	public int doModal() {
		loadPreferredSize("Dialog.size.x.manageFloors", "Dialog.size.y.manageFloors");
		// The size is restored before showing and saved again after closing, under the same
		// preference keys, so a resized dialog reopens at that size.
		int res = super.doModal();
		savePreferredSize("Dialog.size.x.manageFloors", "Dialog.size.y.manageFloors");
		
		// On BUTTON_OK the dialog stays alive so the caller can call saveValues. The caller must
		// then call dispose, which releases the image action.
		if (res != BUTTON_OK)
			dispose();

		return res;
	}

	/**
	 * Data retrieval function to fill in a table
	 */
	private void loadValues() {
		Unit u = d_unitSystem.getLengthUnit();		

		guiDefaultTableModel tm = (guiDefaultTableModel)d_table.getModel();
        Iterator<Floor> floorIt = d_mediator.getFloorManager().iterator();
        
		// The loop bound comes from size() while the iterator supplies the floors, so row i
		// receives the i-th floor in the manager's iteration order.
		for(int i = 0; i < d_mediator.getFloorManager().size(); i++) {
            Floor f = floorIt.next();
            
			tm.setValueAt(f.getName(), i, NAME_COL);
			
			// Converts stored positions to the current unit; a bottom stored as 3 m shows as 3.0
			// when the unit is metres.
			double level = f.getBottom().getValue(u);
			double top = f.getTop().getValue(u);
			tm.setValueAt(new Double(level),i,BOTTOM_COL);
			tm.setValueAt(new Double(top),i,TOP_COL);
			tm.setValueAt(f.getBgImage(),i,BG_COL);
		}
	}

	/**
	 * Save the values to the pyromod in as few commands as possible
	 */
	public void saveValues() {
		//we don't need to trigger load/save events while doing the following
		d_mediator.pauseUpdates();

		// Rows are matched to existing floors by name only. Renaming a floor in the table
		// therefore removes the old Floor and adds a new one, instead of changing the old one. For
		// example, with floors A and B and table rows A (new ceiling) and C, A is updated in
		// place, C is added and B is removed.
		FloorManager fm = d_mediator.getFloorManager();
		LinkedList<Floor> floorsRemoved = new LinkedList<Floor>();
		LinkedList<Floor> floorsAdded = new LinkedList<Floor>();
		// Holds the names of existing floors that still have a row; the removal pass treats every
		// floor missing from it as deleted.
		Map<String,Floor> floorsNotAdded = new TreeMap<String,Floor>();

		Unit u = d_unitSystem.getLengthUnit();

		// collect all of the entered floors
		guiDefaultTableModel tm = (guiDefaultTableModel)d_table.getModel();
		int count = tm.getRowCount();
		for(int i = 0; i < count; i++) {
            String name = (String)tm.getValueAt(i, NAME_COL);
            double bottom = guiTableUtil.getDouble(tm, i, BOTTOM_COL);
            double top = guiTableUtil.getDouble(tm, i, TOP_COL);
            ModelImage bgImage = (ModelImage)tm.getValueAt(i, BG_COL);
            
            Floor oldFloor = fm.get(name);
            // Built for every row: for an existing name it serves only for the equality test
            // below, and for a new name it is the floor that gets added.
            Floor newFloor = new Floor(name, bottom, top, u, bgImage);
            
            if (oldFloor != null) {
                if(!newFloor.equals(oldFloor)) {
                    // Updates the existing Floor object in place instead of replacing it,
                    // converting the table numbers with the same unit used when loading.
                    oldFloor.set(name, new UnitDouble(bottom, u), new UnitDouble(top, u), bgImage);
                }

                floorsNotAdded.put(name, oldFloor);
            } else {
                floorsAdded.add(newFloor);
            }
        }

        // find the floors that have been removed
        for (Floor oldFloor : fm) {
            Floor changedFloor = floorsNotAdded.get(oldFloor.getName());
            if (changedFloor == null) {
                floorsRemoved.add(oldFloor);
            }
        }

        // The add and remove tasks are built and run at once, adds first; updates are resumed only
        // after both have run.
        fm.taskAddAll(floorsAdded).run();
        fm.taskRemoveAll(floorsRemoved, null).run();        

		d_mediator.resumeUpdates();
	}
	
	/**
	 * A single instance serves as both renderer and editor for the image column. Separate
	 * FloorBGImageEditor components are used for each role, so the component that paints other
	 * cells is not the one being edited.
	 */
	private class BGImageTableCell extends AbstractCellEditor
		implements TableCellEditor, TableCellRenderer {

		private FloorBGImageEditor d_editor;
		private FloorBGImageEditor d_renderer;
		
		private DefaultTableCellRenderer d_defaultRend = new DefaultTableCellRenderer();
		private DefaultCellEditor d_defaultEditor = new DefaultCellEditor(new JTextField());

		public BGImageTableCell() {
			d_editor = new FloorBGImageEditor(null, d_editImageAction);
			d_renderer = new FloorBGImageEditor(null, d_editImageAction);

			// An edit or delete in either component ends editing. The table then reads the new
			// image through getCellEditorValue.
			ActionListener editingDoneListener = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					stopCellEditing();
				}
			};

			d_editor.addFloorEditedListener(editingDoneListener);
			d_editor.addFloorDeletedListener(editingDoneListener);
			
			d_renderer.addFloorEditedListener(editingDoneListener);
			d_renderer.addFloorDeletedListener(editingDoneListener);
		}

		/**
		 * Mouse events start editing only on a double click.
		 */
		public boolean isCellEditable (EventObject e) {
			// Editing starts from non-mouse events such as keys, and from mouse events only on a
			// double click, so a single click just selects the row.
			if (e instanceof MouseEvent) {
				MouseEvent me = (MouseEvent)e;

				if (me.getClickCount() >= 2) {
					return true;
				} else {
					return false;
				}
			}

			return true;
		}

		public Component	getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The default editor and renderer are used only as samples, so this cell copies the
			// table's own background and border for the current selection and focus state.
			Component sampleComp = d_defaultEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
			
			// The editor always asks for the selected-and-focused look.
			return getComponent(d_editor, sampleComp, table, value, row, column, true, true);
		}

		public Component	getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component sampleComp = d_defaultRend.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			return getComponent(d_renderer, sampleComp, table, value, row, column, isSelected, hasFocus);
		}

		/**
		 * Reads the image from the temporary floor that getComponent put into the editor,
		 * including any change the editor made to it.
		 */
		public Object getCellEditorValue() {
			return d_editor.getEditingFloor().getBgImage();
		}
		
		private Component getComponent(FloorBGImageEditor component, 
				Component defaultComp, 
				JTable table, 
				Object value, 
				int row, 
				int column,
				boolean isSelected, 
				boolean hasFocus) {
			
			// A newly added row has no name yet, so it falls back to an empty string.
			String name = (String)table.getValueAt(row, NAME_COL);
			if(name == null)
				name = "";
			
			ModelImage bgImage = (ModelImage)value;
			// A throwaway floor carrying only the row's name and image for the editor component;
			// its zero locations are never saved.
			Floor tempFloor = 
				new Floor(name, 
						0.0, 0.0, 
						((EltaBex)Application.getApp()).getUnitSystem().getLengthUnit(),
						bgImage);
			
			component.setEditingFloor(tempFloor);
			
			Color bgColor = defaultComp.getBackground();

			// Used as the fallback when the sample component is not a JComponent and has no border
			// to copy.
			Border border = BorderFactory.createEmptyBorder(0, 0, 0, 0);
			if (defaultComp instanceof JComponent) {
				border = ((JComponent)defaultComp).getBorder();
			}

			component.setBorder(border);
			
			component.setBackground(bgColor);
			
			return component;
		}
	}
}
