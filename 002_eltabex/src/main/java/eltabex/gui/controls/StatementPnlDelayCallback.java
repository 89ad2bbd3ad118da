package eltabex.gui.controls;

import melvotra.units.UnitDouble;

/** Set the delay value based on user input in
 *  value field window. */
class StatementPnlDelayCallback 
    implements ControlPnl.ValueFieldHelperWindow.Callback<UnitDouble>
{

    StatementPnlDelayCallback(
        final ControlPnl.StatementPnl pnl)
    {
        this.pnl = pnl;
    }
    
    /**
     * Stores the delay with its unit as entered, then notifies the panel of the change.
     */
    public void select(final UnitDouble value)
    {
        pnl.d_desc.setDelay(value);
        pnl.changed();
    }
    
    final ControlPnl.StatementPnl pnl;
}
