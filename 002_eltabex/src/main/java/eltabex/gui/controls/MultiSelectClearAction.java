/*
 * Button action that delegates to the table model's clearSel. Unlike the save action, it neither
 * calls the callback nor hides the window.
 */
package eltabex.gui.controls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Clears the selection.
 */
class MultiSelectClearAction implements ActionListener 
{
    MultiSelectClearAction(final ControlPnl.MultiSelectHelperWindow window)
    {
        this.window = window;
    }
        
    public void actionPerformed(final ActionEvent e)
    {
        window.d_tableModel.clearSel();
    }
    
    final ControlPnl.MultiSelectHelperWindow window;
}
