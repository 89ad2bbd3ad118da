/*
 * Orders double output pins by the names ControlDesc.getName gives them, ignoring case, so pins
 * whose names differ only in case compare equal.
 */
package eltabex.gui.controls;

import java.util.Comparator;

import eltabex.domain.signals.IDoubleOutPin;

class StatementPnlDoublePinComparator implements Comparator<IDoubleOutPin>
{
    StatementPnlDoublePinComparator(final ControlPnl.StatementPnl pnl)
    {
        this.pnl = pnl;
    }

    public int compare(final IDoubleOutPin o1, final IDoubleOutPin o2)
    {
        return ControlDesc.getName(o1).compareToIgnoreCase(
            ControlDesc.getName(o2));
    }

    final ControlPnl.StatementPnl pnl;
}
