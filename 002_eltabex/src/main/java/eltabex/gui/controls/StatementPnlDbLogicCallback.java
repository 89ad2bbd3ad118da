/*
 * Turns a list choice into a boolean for setDBLogic on the bound chosen by the lower flag, then
 * notifies the panel.
 */
package eltabex.gui.controls;

class StatementPnlDbLogicCallback implements ControlPnl.ListHelperWindow.Callback
{

    StatementPnlDbLogicCallback(
          final ControlPnl.StatementPnl pnl
        , final boolean lower)
    {
        this.pnl = pnl;
        this.lower = lower;
    }

    public void select(final int value)
    {
        // Only index 1 gives true; 0, -1 or any other index gives false.
        final boolean newval = (value == 1);
        pnl.d_desc.setDBLogic(newval, lower);
        pnl.changed();
    }
    
    final ControlPnl.StatementPnl pnl;
    
    private final boolean lower;
}
