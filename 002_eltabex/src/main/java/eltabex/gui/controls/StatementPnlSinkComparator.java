package eltabex.gui.controls;

import java.util.Comparator;

import eltabex.domain.signals.ISignalSink;

/** compare sinks */
class StatementPnlSinkComparator implements Comparator<ISignalSink>
{

    // 
    // constructor
    //
    
    StatementPnlSinkComparator(
        final ControlPnl.StatementPnl pnl
        )
    {
        this.pnl = pnl;
    }


    //
    // Comparator interface
    //
    
    public int compare(final ISignalSink o1, final ISignalSink o2)
    {
        // Ties return -1, never 0, so a sorted set or map keeps sinks whose names match ignoring
        // case.
        int compare = ControlDesc.getName(o1).compareToIgnoreCase(
            ControlDesc.getName(o2));
        // never return 0
        return compare == 0 ? -1 : compare;
    }


    //
    // members
    //
    
    final ControlPnl.StatementPnl pnl;

}
