/*
 * Resizable error dialog with an OK button that shows a generic internal-error message, which
 * setMsg can replace.
 */
package merlin.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JFrame;

import merlin.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiSeparator;

public class ActionErrorDialog extends guiDialog
{
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	public ActionErrorDialog(JFrame p_frame)
	{
		super(p_frame, Intl.__("Pathfinder Error"), BUTTON_OK);
		setResizable(true);
		Container p = getDialogPane();
		p.setLayout(new GridBagLayout());
		String txt = Intl.__("Pathfinder has encountered an internal error.");
		d_labMsg = new MultiLineLabel(txt);
		// The label has a fixed preferred size of 480 by 180. With vertical fill and weighty 1.0
		// it takes extra height on resize, while the separator below only stretches across.
		d_labMsg.setPreferredSize(new Dimension(480,180));
		GridBagUtil.add(p, d_labMsg, 0,0, 1,1, 0,0, 12, 0, GridBagConstraints.VERTICAL, 0.0, 1.0);
		GridBagUtil.add(p, new guiSeparator(), 0,1, 1,1, 0,0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
	}

	public void setMsg(String p_msg)
	{ d_labMsg.setText(p_msg); }

	private MultiLineLabel d_labMsg;
}
