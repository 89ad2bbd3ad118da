/*
 * Lets the keyboard confirm a choice in a list helper window. When Enter or Space is released, it
 * passes the list, its item values, the initial selection and the callback, all fixed at
 * construction, to the window's commitSelection. All other keys are ignored, so arrow keys still
 * move through the list normally.
 */
package eltabex.gui.controls;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JList;

class ListHelperWindowKeyHandler extends KeyAdapter
{

    // 
    // constructor
    //
    
    ListHelperWindowKeyHandler(
              final ControlPnl.ListHelperWindow window
            , final JList optionsList
            , final int[] itemVals
            , final int initialSel
            , final ControlPnl.ListHelperWindow.Callback callback
        )
    {
        this.window = window;
        this.optionsList = optionsList;
        this.itemVals = itemVals;
        this.initialSel = initialSel;
        this.callback = callback;
    }


    //
    // KeyAdapter overrides
    //
    
    public void keyReleased(final KeyEvent e)
    {
        // Space counts as a commit here, unlike the find field handler, where Space is part of the
        // typed text.
        if (e.getKeyCode() == KeyEvent.VK_ENTER
                || e.getKeyCode() == KeyEvent.VK_SPACE)
        {
            this.window.commitSelection(
                  optionsList
                , itemVals
                , initialSel
                , callback
            );
        }
    }


    //
    // members
    //
    
    final ControlPnl.ListHelperWindow window;
    private final JList optionsList;
    private final int[] itemVals;
    private final int initialSel;
    private final ControlPnl.ListHelperWindow.Callback callback;

}
