package eltabex.gui.controls;

/** Handles a selection in the logic type helper window.
 */
class StatementPnlLogicTypeCallback implements ControlPnl.ListHelperWindow.Callback
{

    StatementPnlLogicTypeCallback(
        final ControlPnl.StatementPnl pnl)
    {
        this.pnl = pnl;
    }
    
    public void select(final int value)
    {
        // The list index goes straight to setLogicType, so the list order must match the logic
        // type values.
        pnl.d_desc.setLogicType(value);
        pnl.changed();
    }
    
    final ControlPnl.StatementPnl pnl;
    
}
