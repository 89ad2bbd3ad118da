/*
 * Orders logic output pins by the names ControlDesc.getName returns, ignoring case; names equal
 * apart from case compare as 0.
 */
package eltabex.gui.controls;

import java.util.Comparator;

import eltabex.domain.signals.ILogicOutPin;

class StatementPnlPinComparator implements Comparator<ILogicOutPin>
{
    StatementPnlPinComparator(final ControlPnl.StatementPnl pnl)
    {
        this.pnl = pnl;
    }

    public int compare(final ILogicOutPin o1, final ILogicOutPin o2)
    {
        return ControlDesc.getName(o1).compareToIgnoreCase(
            ControlDesc.getName(o2));
    }

    final ControlPnl.StatementPnl pnl;
}
