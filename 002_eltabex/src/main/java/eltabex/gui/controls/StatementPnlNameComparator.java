/*
 * Orders name strings alphabetically ignoring case, so "Beta" sorts after "alpha", even though
 * plain String order puts uppercase first.
 */
package eltabex.gui.controls;

import java.util.Comparator;

class StatementPnlNameComparator implements Comparator<String>
{

    // 
    // constructor
    //
    
    StatementPnlNameComparator(
        final ControlPnl.StatementPnl pnl
        )
    {
        this.pnl = pnl;
    }


    //
    // Comparator interface
    //
    
    public int compare(final String o1, final String o2)
    {
        return o1.compareToIgnoreCase(o2);
    }


    //
    // members
    //
    
    final ControlPnl.StatementPnl pnl;

}
