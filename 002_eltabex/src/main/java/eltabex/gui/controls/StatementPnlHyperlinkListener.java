/*
 * Passes every hyperlink event, whether entered, exited or activated, to the panel's
 * hyperlinkSelected without checking its type.
 */
package eltabex.gui.controls;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class StatementPnlHyperlinkListener implements HyperlinkListener 
{
    StatementPnlHyperlinkListener(final ControlPnl.StatementPnl pnl)
    {
        this.pnl = pnl;
    }

    public void hyperlinkUpdate(final HyperlinkEvent e)
    {
        pnl.hyperlinkSelected(e);
    }

    private final ControlPnl.StatementPnl pnl;
}
