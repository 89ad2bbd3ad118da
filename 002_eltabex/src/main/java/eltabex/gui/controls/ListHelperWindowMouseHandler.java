/*
 * Commits a list helper window's choice by mouse. When the primary button is released, it forwards
 * the list, item values, initial selection and callback fixed at construction to the window's
 * commitSelection, just as the key handlers do for Enter.
 */
package eltabex.gui.controls;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

class ListHelperWindowMouseHandler extends MouseAdapter
{

    // 
    // constructor
    //
    
    ListHelperWindowMouseHandler(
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
    // MouseAdapter overrides
    //
    
    public void mouseReleased(MouseEvent e)
    {
        // Only the left button commits; releases of the right or middle buttons leave the choice
        // uncommitted.
        if (e.getButton() == MouseEvent.BUTTON1)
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
