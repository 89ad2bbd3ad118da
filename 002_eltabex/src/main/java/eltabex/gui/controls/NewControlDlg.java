package eltabex.gui.controls;

import eltabex.Intl;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.gui.NewDlg;

/**
 * Asks for the name of a new control; the name must be unique among the controls.
 */
public class NewControlDlg extends NewDlg<ControlBridge, ControlMgr>
{
    public NewControlDlg(ControlMgr mgr)
    {
        super(mgr, Intl.__("CTRL"), Intl.__("control"));
    }
}
