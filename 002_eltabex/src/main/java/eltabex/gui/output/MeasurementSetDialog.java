package eltabex.gui.output;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.AMeasurementSet;

import melvotra.gui.GridBagUtil;
import melvotra.gui.TitleSeparator;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiTable;
import melvotra.util.AUndoableTask;

/**
 * Dialog for managing output quantities in a measurement set.
 */
public class MeasurementSetDialog extends guiDialog
{

/** Measurement set being modified */
private final AMeasurementSet d_measurementSet;

/** Custom table model */
private final MeasurementTableModel d_model;

/** Table containing all measurements and enable status */
private final guiTable d_tEnabledQuantities;

private final JScrollPane d_spEnabledQuantities;

private final JButton d_bClearSelection;

private final guiLabel d_lNumberQuansChosen;

/** Max number of quantities that can be enabled */
private final int d_maxQuantities;

/** Number of quantities currently selected (enabled) */
private int d_iNumQuansSelected;

private final String d_prefSizeX;
private final String d_prefSizeY;

/**
 * Constructor.
 *  @param owner            parent frame
 *  @param title            dialog title
 *  @param msrmgr           all measurements in the model
 *  @param mset             measurement set being modified
 *  @param maxQuantities    max number of measurements to choose from
 *  @param prefSizeX  "x" size preference (session stuff)
 *  @param prefSizeY   "y" size preference (session stuff)
 */
public MeasurementSetDialog(JFrame owner,
                            String title,
                            Measurements msrmgr,
                            AMeasurementSet mset,
                            int maxQuantities,
                            String prefSizeX,
                            String prefSizeY)
{
    super(owner, title, BUTTON_OK | BUTTON_CANCEL);
    
    d_measurementSet = mset;
    d_maxQuantities = maxQuantities;
    d_prefSizeX = prefSizeX;
    d_prefSizeY = prefSizeY;
    
  // Custom panel for the dialog pane
    guiPanel mainPanel = getDialogPane();
    mainPanel.setLayout(new GridBagLayout());
    
    d_iNumQuansSelected = 0;
  // Setup the custom model and table
    d_model = new MeasurementTableModel(msrmgr, mset.getOutputType());
    d_tEnabledQuantities = new guiTable(d_model, 0);
    d_tEnabledQuantities.setCellSelectionEnabled(false);
    d_tEnabledQuantities.setShowVerticalLines(false);
    d_spEnabledQuantities = new JScrollPane(d_tEnabledQuantities);
    
    d_bClearSelection = new JButton(Intl.__("Clear Selection"));
    d_bClearSelection.addActionListener(new ClearSelectionListener());
    
    String quantitiesTitle;
    // A limit of Integer.MAX_VALUE means no limit, so the title leaves out the cap.
    if (maxQuantities < Integer.MAX_VALUE)
    {
        quantitiesTitle =
            String.format(Intl.__("Quantities to Output (Choose no more than %d)"), d_maxQuantities);
    } else
    {
        quantitiesTitle = String.format(Intl.__("Quantities to Output"));
    }
    
    TitleSeparator chooseLabel = new TitleSeparator(quantitiesTitle);
    d_lNumberQuansChosen = new guiLabel(Intl.__("0 Quantities Chosen"));
    d_lNumberQuansChosen.setForeground(Color.BLUE);

  // Auto size width of quantity column
    d_tEnabledQuantities.autoSizeColumns(true, 200);
    
  // Keep the check column at its preferred width
    TableColumn checkCol = d_tEnabledQuantities.getColumnModel().getColumn(0);
    // Pinning the maximum to the preferred width keeps the check column narrow when the dialog is
    // resized, so extra width goes to the other columns.
    checkCol.setMaxWidth(checkCol.getPreferredWidth());
    
  // Layout the main panel
    int row = 0;
    GridBagUtil.add(mainPanel, chooseLabel, 0, row++, 10, 1, 0,
        6, 6, 12);
    
    GridBagUtil.add(mainPanel, d_spEnabledQuantities, 0, row++, 10, 1, 0,
        18, 6, 12,
        GridBagConstraints.BOTH, 1.0, 1.0,
        GridBagConstraints.WEST);
    
    JPanel selectionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
    selectionPanel.add(d_lNumberQuansChosen);
    selectionPanel.add(d_bClearSelection);
    GridBagUtil.add(mainPanel, selectionPanel, 0, row++, 10, 1, 0,
        12, 6, 12,
        GridBagConstraints.NONE, 1.0, 0.0,
        GridBagConstraints.CENTER);

  // Load data from the model
    loadValues();
    
    setResizable(true);
    setMinimumSizeEnabled(true);
    loadPreferredSize(d_prefSizeX, d_prefSizeY);
}

protected String getTaskDesc()
{
    return Intl.__("Save Quantities");
}

@Override
public int doModal()
{
    int result =  super.doModal();
    // The size is saved however the dialog was closed, whether accepted or cancelled.
    savePreferredSize(d_prefSizeX, d_prefSizeY);
    return result;
}

@Override
public boolean validateData()
{
    int numCheckedQuantities = 0;
    
    for (int m = 0; m < d_tEnabledQuantities.getRowCount(); m++)
    {
        boolean selected = (Boolean)d_tEnabledQuantities.getValueAt(m, 0);
        if (selected)
        {
            numCheckedQuantities++;
        }
    }
    
    // While editing, going over the limit only turns the counter red. This check is what blocks
    // accepting the dialog.
    if (numCheckedQuantities > d_maxQuantities)
    {
        JOptionPane.showMessageDialog(this,
            String.format(Intl.__("Please choose no more than %d quantities."), this.d_maxQuantities),
            Intl.__("Error"),
            JOptionPane.ERROR_MESSAGE);
        return false;
    }
    
    return super.validateData();

}

/**
 * Load values from the measurement set into the guiTable
 */
public void loadValues()
{
    d_model.loadValues();
}

/**
 * Save the guiTable values in the measurement set.
 */
public void saveValues()
{
    d_model.saveValues();
}

private void updateNumQuansSelected()
{
    d_iNumQuansSelected = 0;
    for (int n = 0; n < d_tEnabledQuantities.getRowCount(); n++)
    {
        Boolean value = (Boolean)d_tEnabledQuantities.getValueAt(n, 0);
        boolean selected = value.booleanValue();
        if (selected)
        {
            d_iNumQuansSelected++;
        }
    }
    
    // Red marks a selection count above the limit; it is never red when there is no limit.
    if (d_iNumQuansSelected > d_maxQuantities)
    {
        d_lNumberQuansChosen.setForeground(Color.RED);
    } else
    {
        d_lNumberQuansChosen.setForeground(Color.BLUE);
    }
    
    String text;
    if (d_maxQuantities < Integer.MAX_VALUE)
    {
        text = String.format(Intl.__("%d/%d Quantities Chosen"), d_iNumQuansSelected, d_maxQuantities);
    } else
    {
        text = String.format(Intl.__("%d Quantities Chosen"), d_iNumQuansSelected);
    }

    d_lNumberQuansChosen.setText(text);
}

protected boolean isMsrSelected(Measurement msr)
{
    return d_model.isMsrSelected(msr);
}

/**
 * Indicate that the selection has been updated.
 */
protected void updateSelection()
{
    
}

/**
 * Custom table model for displaying the available measurements and whether
 * or not they are enabled (enabled => output).
 */
private class MeasurementTableModel extends AbstractTableModel
{

/** Map containing the index of each measurement in the array */
private final Map<Measurement, Integer> d_ixMap;

/** Available measurements (from the model) */
private final Measurement[] d_availMsr;

/** Status of each measurement. True = Selected for output */
private final boolean[] d_enableStatus;

public MeasurementTableModel(Measurements measurements, int outputType)
{
// Sort available measurements
    Collection<Measurement> sortedMeasurements = Measurements.sort(measurements.getQuantities(outputType));
    // Row index equals array index, so the table rows follow the sorted order.
    d_availMsr = sortedMeasurements.toArray(new Measurement[sortedMeasurements.size()]);


// Init map
    d_ixMap = new HashMap<>();
    int ix = 0;
    for (Measurement m : d_availMsr)
    {
        // The index map lets callers find a measurement's row. Every measurement passed to
        // isMsrSelected or found in the set must be an available quantity of this output type. For
        // any other measurement, get returns null and unboxing throws.
        d_ixMap.put(m, ix++);
    }
    
// Init enable status array
    d_enableStatus = new boolean[d_availMsr.length];
    Arrays.fill(d_enableStatus, false);
    
}

protected boolean isMsrSelected(Measurement msr)
{
    int ix = d_ixMap.get(msr).intValue();
    return d_enableStatus[ix];
}

/**
 * Initialize values for each measurement. Each measurement in the
 * measurement set is enabled for output.
 */
public void loadValues()
{
    // This only sets entries to true. Rows not in the set keep the value they already had, which
    // is false after construction.
    for (Measurement m :  MeasurementSetDialog.this.d_measurementSet.getMeasurements())
    {
        int ix = d_ixMap.get(m).intValue();
        d_enableStatus[ix] = true;
    }
    
    updateNumQuansSelected();
}

/**
 * Save values to the measurement set, replacing its existing measurements.
 */
public void saveValues()
{  
    
  // Get all enabled measurements
    final List<Measurement> measurements = new ArrayList<>(5);
    // Measurements are collected in table (sorted) order, so the saved list follows that order
    // rather than the set's earlier order.
    for (int m = 0; m < getRowCount(); m++)
    {
        if ((Boolean)getValueAt(m, 0))
        {
            measurements.add(d_availMsr[m]);
        }
    }
    
    // Running the change through the task manager makes the save undoable as one step, labelled
    // with getTaskDesc().
    EltaBex.getApp_2().getMediator().getTaskManager().exec(new AUndoableTask()
    {
        private List<Measurement> d_oldMeasurements;

        @Override
        public void undo()
        {
            d_measurementSet.setMeasurements(d_oldMeasurements);
        }
        

        @Override
        public void run()
        {
            // The old list is captured when the task runs, not when it is built, so undo restores
            // the state just before this save. It is copied into a new list before the set is
            // replaced.
            d_oldMeasurements = new ArrayList<>(d_measurementSet.getMeasurements());
            d_measurementSet.setMeasurements(measurements);
        }
    },getTaskDesc()); 

    

}

/*
 *  COMPLETE METHODS FOR TABLE MODEL
 *  
 */

@Override
public int getColumnCount()
{
    return 2;
}

@Override
public int getRowCount()
{
    return d_availMsr.length;
}

@Override
public String getColumnName(int col)
{
    switch (col)
    {
        case 0:
            return Intl.__("Output");
        case 1:
            return Intl.__("Quantity");
        default:
            return null;

    }
}

@Override
public Class getColumnClass(int c)
{
    return c == 0 ? Boolean.class : String.class;
}

@Override
public boolean isCellEditable(int row, int col)
{
  // Only 1st column is editable
    return col == 0;
}

@Override
public Object getValueAt(int row, int col)
{
    switch (col)
    {
        case 0:
            return d_enableStatus[row];
        case 1:
            return d_availMsr[row].getDescription();
        default:
            return null;
    }
}

@Override
public void setValueAt(Object value, int row, int col)
{
    // A null value or any column other than 0 is ignored.
    if (col == 0 && value != null)
    {
        d_enableStatus[row] = ((Boolean) value).booleanValue();
        updateNumQuansSelected();
        // updateSelection does nothing here; it is the hook called after every check-box change.
        updateSelection();
        
    }
}
}

private class ClearSelectionListener implements ActionListener
{

@Override
public void actionPerformed(ActionEvent evt)
{
    clearSelection();
}

}

private void clearSelection()
{
    for (int m = 0; m < d_tEnabledQuantities.getRowCount(); m++)
    {
        // Each call goes through the table to the model's setValueAt, which recounts after every
        // row.
        d_tEnabledQuantities.setValueAt(Boolean.FALSE, m, 0);
    }
    d_tEnabledQuantities.updateUI();
    
    // The final recount also refreshes the label text and colour.
    d_iNumQuansSelected = 0;
    updateNumQuansSelected();
}
}
