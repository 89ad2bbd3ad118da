package eltabex.gui.controls;

/** Handles a selection in the source activates helper window.
 */
class StatementPnlSourceActivatesCallback implements ControlPnl.ListHelperWindow.Callback
{
    StatementPnlSourceActivatesCallback(
        final ControlPnl.StatementPnl pnl)
    {
        this.pnl = pnl;
    }

    public void select(final int value)
    {
        // Index 1 means true. Every other index, including -1, means false.
        pnl.d_desc.setSourceActivates(value == 1);
        pnl.changed();
    }

    final ControlPnl.StatementPnl pnl;

}
