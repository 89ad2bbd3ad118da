/*
 * Button action that delegates to the table model's selectAll. Like the clear action, it leaves
 * the window open and does not notify the callback.
 */
package eltabex.gui.controls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Selects all rows.
 */
class MultiSelectSelectAllAction implements ActionListener 
{
    MultiSelectSelectAllAction(final ControlPnl.MultiSelectHelperWindow window)
    {
        this.window = window;
    }
        
    public void actionPerformed(final ActionEvent e)
    {
        window.d_tableModel.selectAll();
    }
    
    final ControlPnl.MultiSelectHelperWindow window;
}
