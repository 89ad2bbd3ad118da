/*
 * Stores a value entered in a value field window as one bound of the panel's description, with the
 * lower flag fixed at construction choosing which bound, then notifies the panel.
 */
package eltabex.gui.controls;

import melvotra.units.UnitDouble;

class StatementPnlDbBoundCallback implements ControlPnl.ValueFieldHelperWindow.Callback<UnitDouble>
{

    StatementPnlDbBoundCallback(
          final ControlPnl.StatementPnl pnl
        , final boolean lower)
    {
        this.pnl = pnl;
        this.lower = lower;
    }
    
    public void select(final UnitDouble value)
    {
        pnl.d_desc.setDBBound(value, lower);
        pnl.changed();
    }
    
    final ControlPnl.StatementPnl pnl;
    
    private final boolean lower;
}
