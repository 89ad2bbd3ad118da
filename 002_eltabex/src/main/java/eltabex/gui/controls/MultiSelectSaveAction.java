/*
 * Save button action for a multi-select helper window. It passes the result of the table model's
 * save to the callback given at construction, then hides and disposes of the window, so the choice
 * is applied before the window goes away.
 */
package eltabex.gui.controls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MultiSelectSaveAction implements ActionListener 
{
    MultiSelectSaveAction(
              final ControlPnl.MultiSelectHelperWindow window
            , final ControlPnl.MultiSelectHelperWindow.Callback callback
        )
    {
        this.window = window;
        this.callback = callback;
    }
    
    public void actionPerformed(final ActionEvent e)
    {
        callback.select(window.d_tableModel.save());
        window.setVisible(false);
        window.dispose();
    }
    
    final ControlPnl.MultiSelectHelperWindow window;
    private final ControlPnl.MultiSelectHelperWindow.Callback callback;
}
