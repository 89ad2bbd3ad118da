/*
 * Keeps a label of a multi-select helper window current. Every change event from the table model,
 * whatever its kind or range, makes the window refresh the given label through updateSelLabel, so
 * the label updates after toggles, clears and select-all alike.
 */
package eltabex.gui.controls;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import melvotra.gui.guiLabel;

/** Handles a table event (change in model).
 */
class MultiSelectTableListener implements TableModelListener
{
    MultiSelectTableListener(
              final ControlPnl.MultiSelectHelperWindow window
            , final guiLabel numSelLbl
            )
    {
        this.window = window;
        this.numSelLbl = numSelLbl;
    }
    
    public void tableChanged(final TableModelEvent e)
    {
        window.updateSelLabel(numSelLbl);
    }
    
    final ControlPnl.MultiSelectHelperWindow window;
    private final guiLabel numSelLbl;
}
