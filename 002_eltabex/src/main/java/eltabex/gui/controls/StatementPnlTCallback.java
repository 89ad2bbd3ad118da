package eltabex.gui.controls;

import melvotra.units.UnitDouble;

/** Set the t value based on user input in
 *  value field window. */
class StatementPnlTCallback 
    implements ControlPnl.ValueFieldHelperWindow.Callback<UnitDouble>
{

    StatementPnlTCallback(
        final ControlPnl.StatementPnl pnl)
    {
        this.pnl = pnl;
    }

    public void select(final UnitDouble value)
    {
        // Stores t with its unit as entered, then tells the panel the description changed.
        pnl.d_desc.setT(value);
        pnl.changed();
    }

    final ControlPnl.StatementPnl pnl;
}
