package eltabex.gui.controls;

/** Set the n based on user input in value field window.
 */
class StatementPnlNCallback implements ControlPnl.ValueFieldHelperWindow.Callback<Integer>
{

    StatementPnlNCallback(
        final ControlPnl.StatementPnl pnl)
    {
        this.pnl = pnl;
    }

    /**
     * When called from the value field key handler, the value has already passed validateData.
     */
    public void select(final Integer value)
    {
        pnl.d_desc.setN(value);
        pnl.changed();
    }

    final ControlPnl.StatementPnl pnl;
}
