package eltabex.gui.controls;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closes the helper window as soon as it loses focus, so it behaves like a popup.
 */
class HelperWindowFocusHandler extends WindowAdapter
{

    //
    // constructor
    //
    
    HelperWindowFocusHandler(ControlPnl.HelperWindow window)
    {
        this.window = window;
    }


    //
    // WindowListener overrides
    //
    
    public void windowGainedFocus(WindowEvent e)
    {
    }


    public void windowLostFocus(WindowEvent e)
    {
        // hide the helper window once another window takes the focus
        window.setVisible(false);
        // Releases the window's native resources after hiding it.
        window.dispose();
    }


    //
    // members
    //
    
    final ControlPnl.HelperWindow window;

}
