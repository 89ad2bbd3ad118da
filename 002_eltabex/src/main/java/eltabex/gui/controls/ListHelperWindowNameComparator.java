/*
 * Orders item names alphabetically ignoring case, so "Abc" and "abc" compare equal and "b" sorts
 * after "A".
 */
package eltabex.gui.controls;

import java.util.Comparator;

class ListHelperWindowNameComparator implements Comparator<String>
{

    // 
    // constructor
    //
    
    ListHelperWindowNameComparator(
        final ControlPnl.ListHelperWindow window
        )
    {
        this.window = window;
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
    
    final ControlPnl.ListHelperWindow window;

}
