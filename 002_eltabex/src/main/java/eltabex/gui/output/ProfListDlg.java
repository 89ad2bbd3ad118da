package eltabex.gui.output;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;

import melvotra.gui.guiDialog;
import melvotra.gui.table.ComboBoxTableCell;
import melvotra.gui.table.LimitedTableClipboard;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitPoint3D;
import melvotra.util.CompositeTask;
import melvotra.util.Task;

public class ProfListDlg extends guiDialog
{

/** Component for editing the table. */
private guiTableEditor d_tableEd;

/** Length units to use in display of points. */
private Unit d_uLen;

/**
 * Constructor
 * @param owner  parent frame
 * @param uLen   units to use for display of points
 * @param m      measurements offering the profile quantities
 */
public ProfListDlg(JFrame owner, Unit uLen, Measurements m)
{

    super(owner, "Edit Solid Profiles", BUTTON_OK | BUTTON_CANCEL);

    d_uLen = uLen;

  // Setup the table
    String uLenStr = " (" + uLen.toString() + ")";
    // Coordinates are shown and entered in uLen. The header carries the unit so the numbers are
    // read in that unit.
    String[] headers = new String[] { Intl.__("ID"),
                                      Intl.__("X") + uLenStr,
                                      Intl.__("Y") + uLenStr,
                                      Intl.__("Z") + uLenStr,
                                      Intl.__("ORIENT"),
                                      Intl.__("QUANTITY") };

    Class[] classes = new Class[] { String.class,
                                    Double.class,
                                    Double.class,
                                    Double.class,
                                    String.class,
                                    Measurement.class
                                  };
    d_tableEd = new guiTableEditor(
      guiTableUtil.fixedColumnTable(headers, classes),
      guiTableEditor.ADD | guiTableEditor.INSERT | guiTableEditor.CLIPBOARD | guiTableEditor.DELETE);
    guiTable table = d_tableEd.getTable();
    table.setSurrendersFocusOnKeystroke(true);

  // Setup ORIENT column...
    String[] iorOpts = new String[] { ior2str(ProfRec.IOR_X), ior2str(ProfRec.IOR_X_NEG),
                                      ior2str(ProfRec.IOR_Y), ior2str(ProfRec.IOR_Y_NEG),
                                      ior2str(ProfRec.IOR_Z), ior2str(ProfRec.IOR_Z_NEG) };
    ComboBoxTableCell iorCell = new ComboBoxTableCell(iorOpts);
    table.getColumnModel().getColumn(4).setCellRenderer(iorCell);
    table.getColumnModel().getColumn(4).setCellEditor(iorCell);
    // Paste into the ORIENT column uses the same six option strings as the combo box.
    table.setClipboard(4, new LimitedTableClipboard(Arrays.asList(iorOpts)));

    Collection<Measurement> qs = Measurements.sort(m.getQuantities(256));
    ComboBoxTableCell qCell = new ComboBoxTableCell(qs);
    table.getColumnModel().getColumn(5).setCellRenderer(qCell);
    table.getColumnModel().getColumn(5).setCellEditor(qCell);
    table.setClipboard(5, new LimitedTableClipboard(qs));
  // Setup point columns...
    Dimension szDef = ((DefaultTableCellRenderer) table.getDefaultRenderer(Double.class)).getPreferredSize();
    szDef.width = 50;
    ((DefaultTableCellRenderer) table.getDefaultRenderer(Double.class)).setPreferredSize(szDef);
    ((DefaultTableCellRenderer) table.getDefaultRenderer(String.class)).setPreferredSize(szDef);
    table.autoSizeColumns(50);

  // Add components
    Container c = getDialogPane();
    c.setLayout(new BorderLayout());
    c.add(d_tableEd, BorderLayout.CENTER);

}

public void init(ProfList profList)
{
    d_tableEd.getTable();
    int row = 0;
    for (ProfRec rec : profList)
    {
        setRow(row, rec);
        row++;
    }
}


/**
 * Initialze the given row of the table to the given record.  Uses the current
 * unit for distance.
 *
 * @param row   row to initialize (0--n)
 * @param rec   record with data for row
 */
private void setRow(int row, ProfRec rec)
{
  // Get the table
    TableModel tMod = d_tableEd.getTable().getModel();
    Measurement m = rec.getQuantity();
    UnitPoint3D upPt = rec.getPoint();
    // Points are converted to the display unit. For example, 1.5 m appears as 150 when d_uLen is
    // centimetres.
    Point3d pt = upPt.getPoint3dValue(d_uLen);

  // Populate the model...
    tMod.setValueAt(rec.getName(),                                 row, 0);
    tMod.setValueAt(pt.x,                                          row, 1);
    tMod.setValueAt(pt.y,                                          row, 2);
    tMod.setValueAt(pt.z,                                          row, 3);
    // An orientation outside plus or minus 1 to 3 is shown as "?".
    tMod.setValueAt(ior2str(rec.getIOR()),                              row, 4);
    tMod.setValueAt(m,                                             row, 5);

}

/**
 * Get a task that will replace all records in the given profile list with the
 * entries currently in the table.  NOTE: this method assumes (and relies on
 * the fact) that all input data have been validated!!
 *
 * @param pyMod   parent model
 * @param profList   profList to modify
 */
public Task taskSaveTo(PyroMod pyMod, ProfList profList)
{
  // Create the composite task
    CompositeTask task = new CompositeTask(pyMod);

  // Clear existing records...
    task.addTask(profList.taskClear());

  // Add entries from current table values...
    guiTable table = d_tableEd.getTable();
    int n = table.getRowCount();
    for (int row = 0; row < n; ++row)
    {
    // Parse values
        String id = (String) table.getValueAt(row, 0);
        // Unboxing relies on validateData having rejected null cells; a null here would throw.
        double x = (Double) table.getValueAt(row, 1);
        double y = (Double) table.getValueAt(row, 2);
        double z = (Double) table.getValueAt(row, 3);
        // "?" or any unknown string becomes orientation 0.
        int ior = str2ior((String) table.getValueAt(row, 4));
        Measurement q = (Measurement) table.getValueAt(row, 5);

      // Add a new object
        UnitPoint3D pt = new UnitPoint3D(x, y, z, d_uLen);
        // Constructor argument order is id, orientation, quantity, point, which differs from the
        // column order.
        ProfRec prof = new ProfRec(id, ior, q, pt);
        task.addTask(profList.taskAdd(prof));
    }

  // Done--return value is ready!
    return task;
}

@Override
public boolean validateData()
{
    if (!super.validateData())
    {
        return false;
    }
    
    guiTable table = d_tableEd.getTable();
    TableModel model = table.getModel();

  // First stop all cell editing...
    table.commitEditing();

  // Make sure that all table cells have been filled out...
    int ixRowNull = guiTableUtil.rowWithNullEntry(model);
    // -1 means no row has a blank cell.
    if (ixRowNull != (-1))
    {
        String msg = Intl.__("Error: Blank cell value(s) on row: ") + ixRowNull + "\n" +
                       Intl.__("Please enter all data for each profile.");
        showMessageBox(msg);
        requestFocusHack();

        return false;
    }

  // Make sure that all IDs are unique...
    List<String> ids = new ArrayList<>();
    int n = table.getRowCount();
    for (int i = 0; i < n; i++)
    {
        String id = (String)table.getValueAt(i, 0);
        // IDs are compared case-insensitively, so "a1" and "A1" count as duplicates.
        String idUp = id.toUpperCase();
        if (ids.contains(idUp))
        {
            String msg = Intl.__("Error: Duplicate ID ")
                       + "\"" + id + "\"" + "\n" +
                         Intl.__("Please enter a unique ID for each profile.");
            showMessageBox(msg);
            requestFocusHack();

            return false;
        }
        ids.add(idUp);
    }

    return true;
}

private int str2ior(String s)
{
    if (s.equals("X+"))
        return ProfRec.IOR_X;
    if (s.equals("X-"))
        return ProfRec.IOR_X_NEG;
    if (s.equals("Y+"))
        return ProfRec.IOR_Y;
    if (s.equals("Y-"))
        return ProfRec.IOR_Y_NEG;
    if (s.equals("Z+"))
        return ProfRec.IOR_Z;
    // Any string other than the six options maps to 0, which ior2str shows as "?".
    return !s.equals("Z-") ? 0 : ProfRec.IOR_Z_NEG;
}

private String ior2str(int ior)
{
    switch (ior)
    {
        case ProfRec.IOR_Z_NEG:
            return "Z-";

        case ProfRec.IOR_Y_NEG:
            return "Y-";

        case ProfRec.IOR_X_NEG:
            return "X-";

        case ProfRec.IOR_X:
            return "X+";

        case ProfRec.IOR_Y:
            return "Y+";

        case ProfRec.IOR_Z:
            return "Z+";

        case 0:
        default:
            return "?";
    }
}
}
