/*
 * Maps the index picked in the measuring-source list to a pin in the sort cache given at
 * construction, stores that pin on the panel's description, then tells the panel it changed.
 */
package eltabex.gui.controls;

import eltabex.domain.signals.IDoubleOutPin;

import melvotra.util.SortCache;

/** Handles a selection of the measuring source pin.
 */
class StatementPnlSourceMeasurerCallback implements ControlPnl.ListHelperWindow.Callback
{

    StatementPnlSourceMeasurerCallback(
          final ControlPnl.StatementPnl pnl
        , final SortCache msrPins)
    {
        this.pnl = pnl;
        this.msrPins = msrPins;
    }

    public void select(final int ix)
    {
        // A negative index, such as -1 for no choice, sets the measurer to null; any other index
        // must be a valid cache position.
        final IDoubleOutPin newPin = 
            (ix >= 0 ? (IDoubleOutPin)msrPins.get(ix) : null);
        pnl.d_desc.setSourceMeasurer(newPin);
        pnl.changed();
    }

    final ControlPnl.StatementPnl pnl;

    private final SortCache msrPins;

}
