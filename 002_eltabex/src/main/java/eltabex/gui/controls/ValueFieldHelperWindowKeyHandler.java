/*
 * Commits a value field helper window on Enter. The field's data is validated first, and only if
 * it passes is the value sent to the callback and the window hidden.
 */
package eltabex.gui.controls;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import melvotra.gui.guiValueField;

class ValueFieldHelperWindowKeyHandler extends KeyAdapter
{

    // 
    // constructor
    //
    
    ValueFieldHelperWindowKeyHandler(
              final ControlPnl.ValueFieldHelperWindow window
            , final guiValueField fld
            , final ControlPnl.ValueFieldHelperWindow.Callback callback)
    {
        this.window = window;
        this.fld = fld;
        this.callback = callback;
    }


    //
    // KeyAdapter overrides
    //
    
    public void keyReleased(final KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // An invalid entry returns early, leaving the window visible and the callback uncalled
            // so the user can correct it.
            if (!this.fld.validateData(true, true))
            {
                return;
            }
            this.callback.select(this.fld.getValue());
            // The window is only hidden here, not disposed of, unlike the multi-select save
            // action.
            this.window.setVisible(false);
        }
    }


    //
    // members
    //
    
    final ControlPnl.ValueFieldHelperWindow window;

    private final guiValueField fld;
    private final ControlPnl.ValueFieldHelperWindow.Callback callback;

}
