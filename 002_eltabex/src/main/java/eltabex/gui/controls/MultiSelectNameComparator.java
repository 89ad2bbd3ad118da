/*
 * Compares the objects of a multi-select window by the names ControlDesc.getName gives them,
 * ignoring case.
 */
package eltabex.gui.controls;

import java.util.Comparator;

class MultiSelectNameComparator implements Comparator
{
    MultiSelectNameComparator(final ControlPnl.MultiSelectHelperWindow window)
    {
        this.window = window;
    }
    
    public int compare(final Object o1, final Object o2)
    {
        return ControlDesc.getName(o1).compareToIgnoreCase(
            ControlDesc.getName(o2));
    }    
    
    final ControlPnl.MultiSelectHelperWindow window;
}
