/*
 * Handles keys released in a multi-select window's find field. Enter flips the check box in column
 * 0 of the selected table row, then selects the whole find text so that further typing replaces
 * it. Any other key looks up the typed text in the table model's object cache with the given
 * comparator, selects the closest row and scrolls it into view.
 */
package eltabex.gui.controls;

import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Comparator;

import melvotra.gui.guiTextField;

class MultiSelectFindKeyHandler extends KeyAdapter
{
    MultiSelectFindKeyHandler(
          final ControlPnl.MultiSelectHelperWindow window
        , final guiTextField findFld
        , final Comparator comparator
        )
    {
        this.window = window;
        this.findFld = findFld;
        this.comparator = comparator;
    }
    
    public void keyReleased(final KeyEvent e)
    {
        final String toFind = findFld.getText();
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // toggle checkbox for current row
            final int selRow = window.d_table.getSelectedRow();
            // With no selected row, getSelectedRow returns -1, so nothing is toggled.
            if (selRow >= 0)
            {
                final boolean selected = 
                    ((Boolean)window.d_table.getValueAt(selRow, 0)).booleanValue();
                window.d_table.setValueAt(!selected, selRow, 0);
            }
            findFld.setSelectionStart(0);
            findFld.setSelectionEnd(toFind.length());
            
        }
        else
        {
            int ix = window.d_tableModel.d_objCache.findGeneric(
                  toFind
                , comparator
            );
            // A negative result is read as an encoded insertion point; for example -1 becomes row
            // 0.
            if (ix < 0)
            {
                ix = -ix - 1;
            }
            if (ix >= window.d_table.getRowCount())
            {
                ix = window.d_table.getRowCount() - 1;
            }
            // Only an empty table reaches this point, because the clamp above turns 0 into -1, and
            // selecting row -1 would throw.
            if (ix < 0)
            {
                return;
            }
            window.d_table.setRowSelectionInterval(ix, ix);
            final Rectangle rect = 
                window.d_table.getCellRect(ix, -1, true);
            // Widening the rectangle to the viewport height scrolls the match to the top of the
            // view.
            rect.height = window.d_table.getVisibleRect().height;
            window.d_table.scrollRectToVisible(rect);
        }
    }
    
    final ControlPnl.MultiSelectHelperWindow window;
    private final guiTextField findFld;    
    private final Comparator comparator;
}
