/*
 * Applies the index chosen in the custom name list to the panel's description by looking it up in
 * the name array given at construction, then marks the panel as changed.
 */
package eltabex.gui.controls;

/** Handles a selection in the custom control name helper window.
 */
class StatementPnlCustomNameCallback implements ControlPnl.ListHelperWindow.Callback
{

    StatementPnlCustomNameCallback(
          final ControlPnl.StatementPnl pnl
        , final String[] names
        )
    {
        this.pnl = pnl;
        this.names = names;
    }
    
    public void select(final int value)
    {
        // -1 means no choice and clears the custom name; any other value must be a valid index
        // into names.
        if (value == -1)
        {
            pnl.d_desc.setCustomCtrlName(null);
        }
        else
        {
            pnl.d_desc.setCustomCtrlName(names[value]);
        }
        pnl.changed();
    }
    
    final ControlPnl.StatementPnl pnl;
    
    private final String[] names;
}
