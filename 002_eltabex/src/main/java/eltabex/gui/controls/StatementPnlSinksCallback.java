/*
 * Receives the sinks checked in a multi-select window, stores that list on the panel's description
 * through setSinks, and then tells the panel it changed.
 */
package eltabex.gui.controls;

import java.util.List;

import eltabex.domain.signals.ISignalSink;

class StatementPnlSinksCallback implements ControlPnl.MultiSelectHelperWindow.Callback<ISignalSink>
{

    StatementPnlSinksCallback(
        final ControlPnl.StatementPnl pnl)
    {
        this.pnl = pnl;
    }
    
    public void select(List<ISignalSink> value)
    {
        pnl.d_desc.setSinks(value);
        pnl.changed();
    }

    final ControlPnl.StatementPnl pnl;
}
