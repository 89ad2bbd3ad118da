/*
 * Edits the list of animated isosurfaces as a table with one row per available measurement,
 * showing an on/off checkbox, the description, the contour values and the display unit. The inner
 * table model keeps per-row enable flags and contour lists in arrays indexed like the sorted
 * measurement array, and a map turns a measurement back into its row. The contour column's
 * renderer and editor convert between a list of unit values and separated text in the display
 * unit. On OK, validateData commits any open edit and requires contours for each enabled row, then
 * doModal replaces the whole isosurface list in one task run through the model's task manager.
 */
package eltabex.gui.output;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractCellEditor;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;
import melvotra.util.Global;

/**
 * Presents a dialog for editing animated isosurfaces.
 */
public class IsofDialog extends guiDialog {
  private final PyroMod d_pyroMod = EltaBex.getApp_2().getMediator();
  private final UnitSystem d_unitSystem = EltaBex.getApp_2().getUnitSystem();
  private final IsosurfaceMgr d_isofList = d_pyroMod.getIsofList();
  private final guiTable d_table;
  private final IsofTableModel d_model;

  public IsofDialog(JFrame parent) {
    super(parent, Intl.__("Animated Isosurfaces"), BUTTON_OK | BUTTON_CANCEL);
    
    d_model = new IsofTableModel(d_pyroMod.getMeasurements());
    d_table = new guiTable(d_model, ListSelectionModel.SINGLE_SELECTION);    
    // Column 2 is COL_CONTOURS; the custom renderer and editor turn its List values into text and
    // back.
    TableColumn contoursCol = d_table.getColumnModel().getColumn(2);
    contoursCol.setCellRenderer(new UnitDoubleListRenderer());
    contoursCol.setCellEditor(new UnitDoubleListEditor());

    JScrollPane tablesp = new JScrollPane(d_table);
    
    TableColumn checkCol = d_table.getColumnModel().getColumn(0);
    // Capping the checkbox column at its preferred width sends extra horizontal space to the other
    // columns.
    checkCol.setMaxWidth(checkCol.getPreferredWidth());
    contoursCol.setPreferredWidth(200);
    d_table.autoSizeColumns(true, 200);
    
    guiPanel mainPanel = getDialogPane();
    mainPanel.setLayout(new GridBagLayout());
    
    int row = 0;
    GridBagUtil.add(mainPanel, tablesp, 0, row++, 2, 1, 0, 18, 6, 12, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
    
    // Format note    
    guiLabel formatNote = new guiLabel
      (Intl.__("Multiple contour values must be separated by a semi-colon (;)."));
    GridBagUtil.add(mainPanel, formatNote, 0, row++, 1, 1, 0, 18, 6, 6);

    // Values load before the listener below is added, so the checkboxes set during loading do not
    // move the table selection.
    d_model.loadValues();
    
    setResizable(true);
    setMinimumSizeEnabled(true);
    
    loadPreferredSize("Dialog.size.x.isof", "Dialog.size.y.isof");
    d_model.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent tme) {
        // Only checkbox changes matter here; setValueAt fires a cell update for COL_ON but not for
        // COL_CONTOURS. Turning a row on selects its contours cell so values can be typed straight
        // away.
        if (tme.getColumn() == d_model.COL_ON)  {
          int row = tme.getFirstRow();          
          //If the checkbox was just checked...
          if ((Boolean)d_model.getValueAt(row, d_model.COL_ON)) {
            //...select the contours cell of that row
            d_table.changeSelection(row, d_model.COL_CONTOURS, false, false);
          }
        }
      }
    });
  }
  
  public int doModal() {
    int result = super.doModal();
    // The window size is stored whether the dialog was confirmed or cancelled; only OK writes the
    // table back to the model.
    savePreferredSize("Dialog.size.x.isof", "Dialog.size.y.isof");
    if (result == BUTTON_OK) {
      d_model.saveValues();
    }
    return result;
  }
  
  public boolean validateData() {
    if(!super.validateData())
      return false;

    // Commit editing
    if(!d_table.commitEditing())
      return false;
    
    return d_model.validateData();
  }
  
  private class IsofTableModel extends AbstractTableModel {
    /**
     * Maps each available measurement to its row index, the reverse of d_availMsr.
     */
    private final Map<Measurement, Integer> d_ixMap;
    
    private final Measurement d_availMsr[];
    private final boolean[] d_enableStatus;
    private final List<UnitDouble> d_contours[];

    public IsofTableModel(Measurements measurements) {
      int ix = 0;

      Collection<Measurement> sortedQuants = Measurements.sort(measurements.getQuantities(32));
      d_availMsr = sortedQuants.toArray(new Measurement[sortedQuants.size()]);
      
      d_ixMap = new HashMap<Measurement, Integer>();
      for(Measurement m : d_availMsr)
        d_ixMap.put(m, ix++);

      d_enableStatus = new boolean[d_availMsr.length];
      Arrays.fill(d_enableStatus, false);
      
      // Every row starts with an empty list, so getValueAt never returns null for contours and the
      // renderer can call isEmpty on it.
      d_contours = new List[d_availMsr.length];
      for(int m=0; m<d_availMsr.length; m++)
        d_contours[m] = new ArrayList<UnitDouble>(); // Init to empty lists
    }
    
    public boolean validateData() {
      for(int m = 0; m < getRowCount(); m++) {
        if((Boolean)getValueAt(m, 0)) {
          List<UnitDouble> vals = (List<UnitDouble>)getValueAt(m, 2);
          
          // An enabled row with no values, for example after clearing the text or entering only
          // separators, blocks the save.
          if(vals.isEmpty()) {
            showMessageBox(Intl.__("Each enabled quantity must have a list of contour values."));
            return false;
          }
        }
      }
      
      return true;
    }
    
    public void loadValues() {
      for(Isosurface iso : d_isofList.toCollection()) {
        // Each stored isosurface turns its row on and fills its contours; rows for measurements
        // without an isosurface keep the constructor defaults.
        int ix = d_ixMap.get(iso.getMeasurement());
        setValueAt(true, ix, COL_ON);
        setValueAt(iso.getContours(), ix, COL_CONTOURS);
      }
    }

    public void saveValues() {
      List<Isosurface> newIsofs = new ArrayList<Isosurface>();
      
      for(int m=0; m<getRowCount(); m++) {
        // Disabled rows are skipped even if they still hold contour values, so unchecking a row
        // drops its isosurface on save.
        if(d_enableStatus[m]) {
          Measurement msr = d_availMsr[m];
          List<UnitDouble> vals = (List<UnitDouble>)getValueAt(m, COL_CONTOURS);

          newIsofs.add(new Isosurface(msr, vals));
        }
      }
      
      // Clearing and then adding all, inside one composite task, leaves the list holding exactly
      // the enabled rows in table order.
      CompositeTask task = new CompositeTask(d_pyroMod);
      task.addTask(d_isofList.taskClear());
      task.addTask(d_isofList.taskAddAll(newIsofs));
      d_pyroMod.getTaskManager().exec(task, Intl.__("Save Isosurfaces"));
    }

    public int getColumnCount() {
      return 4;
    }
    
    public int getRowCount() {
      return d_availMsr.length;
    }
    
    public String getColumnName(int col) {
      switch(col) {
      case COL_ON:
        return Intl.__("Output");
      case COL_MSR_DESCRIPTION:
        return Intl.__("Quantity");
      case COL_CONTOURS:
        return Intl.__("Contour Values");
      case COL_UNIT:
        return Intl.__("Unit");
      default:
        return null;
      }
    }

    public Class<?> getColumnClass(int c) {
      switch(c) {
      case COL_ON:
      	return Boolean.class;
      case COL_MSR_DESCRIPTION:
        return String.class;
      case COL_CONTOURS:
        return List.class;
      case COL_UNIT:
        return Unit.class;
      default:
        assert false; // Unhandled case
        return null;
      }
    }
    
    public Object getValueAt(int row, int col) {
      switch(col) {
      case COL_ON:
      	return d_enableStatus[row];
      case COL_MSR_DESCRIPTION:
        return d_availMsr[row].getDescription();
      case COL_CONTOURS:
        return d_contours[row];
      case COL_UNIT:
        return d_unitSystem.getUnit(d_availMsr[row].getUnitType());
      default:
        assert false; // Unhandled case
        return null;
      }
    }
    
    public boolean isCellEditable(int row, int col) {
      return col == COL_ON || col == COL_CONTOURS;
    }
    
    public void setValueAt(Object value, int row, int col) {
      switch(col) {
      case COL_ON:
      	// A null value leaves the flag unchanged, though the update event still fires.
      	if(value != null)
          d_enableStatus[row] = (Boolean)value;
        fireTableCellUpdated(row, col);
        break;
      case COL_CONTOURS:
        // Null becomes a fresh empty list, which keeps every contour entry non-null.
        d_contours[row] = value == null ? new ArrayList<UnitDouble>() : (List<UnitDouble>)value;
        break;
      default:
        assert false; // Not supposed to execute
        break;
      }
    }
    
    private static final int COL_ON = 0;
    private static final int COL_MSR_DESCRIPTION = 1;
    private static final int COL_CONTOURS = 2;
    private static final int COL_UNIT = 3;
  }
  
  /**
   * Writes each value converted to the row measurement's display unit, joined by "; " with no
   * trailing separator; two values give the first, then "; ", then the second, and an empty list
   * gives empty text.
   */
  private String renderUDList(JTable table, int row, int col, List<UnitDouble> list) {
    Measurement msr = d_model.d_availMsr[row];
    Unit u = d_unitSystem.getUnit(msr.getUnitType());
    StringBuffer buffer = new StringBuffer();
    
    if(!list.isEmpty()) {
      for(int m=0; m<(list.size()-1); m++) {
        buffer.append(list.get(m).getValue(u));
        buffer.append("; ");
      }
      buffer.append(list.get(list.size()-1).getValue(u));
    }
    
    return buffer.toString();
  }
  
  private List<UnitDouble> parseUDList(Measurement msr, String text) {
    Unit u = d_unitSystem.getUnit(msr.getUnitType());
    List<UnitDouble> result = new ArrayList<UnitDouble>();
    // Both space and semicolon are delimiters and empty tokens are skipped, so "1; 2 3" and "1;;2
    // 3" each give three values, and blank text gives an empty list.
    StringTokenizer tok = new StringTokenizer(text, " ;");
    
    while(tok.hasMoreTokens()) {
      String nextTok = tok.nextToken().trim();
      
      try {
        double value = Global.parseDouble(nextTok);
        result.add(new UnitDouble(value, u));
      }
      catch(ParseException e) {
        return null;
      }
    }
    
    return result;
  }
  
  private class UnitDoubleListRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      // The superclass call sets up colours and selection highlighting; only the text is replaced
      // afterwards.
      Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      List<UnitDouble> list = (List<UnitDouble>)value;
      
      setText(renderUDList(table, row, column, list));
      
      return comp;
    }
  }
  
  private class UnitDoubleListEditor extends AbstractCellEditor implements TableCellEditor {
    private JTextField d_field = new JTextField();
    private Measurement d_editingMeasure;
    private List<UnitDouble> d_list;
    
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      // The row's measurement is kept so stopCellEditing can parse the text in that row's unit.
      d_editingMeasure = d_model.d_availMsr[row];
      d_list = (List<UnitDouble>)value;
      d_field.setText(renderUDList(table, row, column, d_list));
      return d_field;
    }
    
    public boolean stopCellEditing() {
      List<UnitDouble> result = parseUDList(d_editingMeasure, d_field.getText());
      
      // Returning false tells the table that editing has not stopped, so the editor stays open
      // with the rejected text.
      if(result == null)
        return false;
      
      // d_list must be set before super.stopCellEditing, because that call notifies the table,
      // which then reads getCellEditorValue and stores it via setValueAt.
      d_list = result;
      super.stopCellEditing();
      return true;
    }
    
    public Object getCellEditorValue() {
      // After a cancel this is still the list the edit started with.
      return d_list;
    }
  }
}
