/*
 * Handles keys released in the find field of a list helper window. Enter hands the list, its item
 * values, the initial selection and the callback, all fixed at construction, to the window's
 * commitSelection. Any other key moves the list selection to the first name not ordered before the
 * typed text and scrolls it into view. The name array must be sorted by the same comparator, since
 * Arrays.binarySearch gives a meaningful position only on sorted input.
 */
package eltabex.gui.controls;

import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JList;

import melvotra.gui.guiTextField;

class ListHelperWindowFindKeyHandler extends KeyAdapter
{

    // 
    // constructor
    //
    
    ListHelperWindowFindKeyHandler(
              final ControlPnl.ListHelperWindow window
            , final JList optionsList
            , final int[] itemVals
            , final int initialSel
            , final ControlPnl.ListHelperWindow.Callback callback
            , final guiTextField findFld
            , final String[] itemNames
            , final Comparator comparator
        )
    {
        this.window = window;
        this.optionsList = optionsList;
        this.itemVals = itemVals;
        this.initialSel = initialSel;
        this.callback = callback;
        this.findFld = findFld;
        this.itemNames = itemNames;
        this.comparator = comparator;
    }


    //
    // KeyAdapter overrides
    //
    
    public void keyReleased(final KeyEvent e)
    {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            this.window.commitSelection(
                  optionsList
                , itemVals
                , initialSel
                , callback
            );
        }
        else
        {
            final String toFind = findFld.getText();
            // select the closest match (insertion point when not found)
            int ix = Arrays.binarySearch(itemNames, toFind, comparator);
            // A miss comes back as minus the insertion point minus one, so negating and
            // subtracting one recovers that point; for example -3 becomes 2, the first name
            // ordered after the text.
            if (ix < 0)
            {
                ix = -ix - 1;
            }
            // Text ordered after every name gives an insertion point equal to the length, which is
            // clamped to the last row.
            if (ix >= itemNames.length)
            {
                ix = itemNames.length - 1;
            }
            optionsList.setSelectedIndex(ix);
            final Rectangle rect = optionsList.getCellBounds(ix, ix);
            // Stretching the cell rectangle to the viewport's height makes scrollRectToVisible
            // bring the matched row to the top of the view, not just to its bottom edge.
            rect.height = optionsList.getVisibleRect().height;
            optionsList.scrollRectToVisible(rect);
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
    private final guiTextField findFld;
    private final String[] itemNames;
    private final Comparator comparator;

}
