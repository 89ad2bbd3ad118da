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
        // Ties on the name ignoring case are ordered by exact name, then by identity, so a sorted
        // set or map keeps distinct sinks whose names match ignoring case.
        if (o1 == o2)
            return 0;
        int compare = ControlDesc.getName(o1).compareToIgnoreCase(
            ControlDesc.getName(o2));
        if (compare == 0)
            compare = ControlDesc.getName(o1).compareTo(ControlDesc.getName(o2));
        if (compare == 0)
            compare = Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
        // only the same sink returns 0, except in the rare case of an identity hash collision
        return compare;
    }


    //
    // members
    //
    
    final ControlPnl.StatementPnl pnl;

}
