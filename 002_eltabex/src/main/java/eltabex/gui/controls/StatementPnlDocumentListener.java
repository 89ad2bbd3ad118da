/*
 * Reacts to edits in a statement panel document. It drops the panel's cached custom names, fetches
 * the list again and checks the description's chosen custom name against it. A name no longer
 * found is cleared, and when no name is chosen but names exist, the first one is taken. The panel
 * is told it changed at the end in every case.
 */
package eltabex.gui.controls;

import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import melvotra.util.theUtil;

class StatementPnlDocumentListener implements DocumentListener 
{

    StatementPnlDocumentListener(final ControlPnl.StatementPnl pnl)
    {
        this.pnl = pnl;
    }

    /**
     * Attribute changes do not alter the text, so only inserts and removals run the check.
     */
    public void changedUpdate(final DocumentEvent e)
    {
    }

    public void insertUpdate(final DocumentEvent e)
    {
        changed();
    }

    public void removeUpdate(final DocumentEvent e)
    {
        changed();
    }
    
    private void changed()
    {
        pnl.d_customCtrlNames = null;
        final List<String> names = pnl.getCustomCtrlNames();
        // make sure the selected name is still among the custom control
        // names, otherwise set it to null
        if (pnl.d_desc.d_customCtrlName != null)
        {
            // The binary search needs names sorted by the same comparator; a negative result means
            // the name is absent.
            final int search = theUtil.binarySearch(
                  names
                , pnl.d_desc.d_customCtrlName
                , ControlPnl.StatementPnl.newNameComparator()
            );
            if (search < 0)
            {
                pnl.d_desc.setCustomCtrlName(null);
                pnl.changed();
            }
        }
        // This also runs right after a name has been cleared above, so a name that vanished is
        // replaced by the first remaining one.
        if (pnl.d_desc.d_customCtrlName == null && names.size() > 0)
        {
            pnl.d_desc.setCustomCtrlName(names.iterator().next());
            pnl.changed();
        }
        pnl.changed();
    }
    
    final ControlPnl.StatementPnl pnl;
}
