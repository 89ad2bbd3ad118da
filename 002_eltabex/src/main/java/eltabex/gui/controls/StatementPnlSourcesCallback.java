/*
 * Receives the logic output pins checked in a multi-select window, stores them on the panel's
 * description through setSources, and then tells the panel it changed.
 */
package eltabex.gui.controls;

import java.util.List;

import eltabex.domain.signals.ILogicOutPin;

class StatementPnlSourcesCallback implements ControlPnl.MultiSelectHelperWindow.Callback<ILogicOutPin>
{

    StatementPnlSourcesCallback(
        final ControlPnl.StatementPnl pnl)
    {
        this.pnl = pnl;
    }
    
    public void select(List<ILogicOutPin> value)
    {
        pnl.d_desc.setSources(value);
        pnl.changed();
    }

    final ControlPnl.StatementPnl pnl;
}
