package eltabex.gui.geom;

import java.awt.BorderLayout;

import eltabex.Intl;
import eltabex.domain.rasterization.RasterizationOptions;

import melvotra.gui.Application;
import melvotra.gui.guiDialog;

/**
 * Asks for the block conversion (rasterization) options.
 */
public class RasterizationPropsDlg extends guiDialog
{
    private final RastOptionsPnl d_optionsPnl;

    public RasterizationPropsDlg()
    {
        super(Application.getApp().getActiveFrame(), Intl.__("Convert to Blocks"), BUTTON_OK | BUTTON_CANCEL);

        d_optionsPnl = new RastOptionsPnl();
        getDialogPane().add(d_optionsPnl, BorderLayout.CENTER);
    }

    public void load(RasterizationOptions props)
    {
        d_optionsPnl.load(props);
    }

    public RasterizationOptions save()
    {
        return d_optionsPnl.save();
    }
}
