/*
 * Builds an about dialog with an OK button. It holds a revision label above a bordered multi-line
 * text block, which combines credits, the core object's description, bundled library names and
 * current JVM memory figures. A further button opens a disclaimer message box.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.PathfinderLM;
import merlin.Version;

import melvotra.gui.GridBagUtil;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

public class AboutDlg extends guiDialog
{
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	public AboutDlg(JFrame p_frame, PathfinderLM p_mcore)
	{
		super(p_frame, Version.FULL_NAME, BUTTON_OK);

		// Memory is read once at construction, so the figures shown do not change while the dialog
		// stays open.
		Runtime runtime = Runtime.getRuntime();
		guiPanel p = getDialogPane();
		// Both memory figures use integer division by 1024, so 1,048,575 free bytes display as
		// 1023KB.
		MultiLineLabel ml = new MultiLineLabel(
			Intl.__("Developed by") + " Acme Egress Labs\n"+
			"http://www.vendor.example\n\n"+
			"Copyright (c) 2008 All Rights Reserved.\n"+
			p_mcore.getDescription()+"\n"+
			Intl.__("Pathfinder uses the following open source libraries:\n")+
            "        FreeImage v3.11.0\n" +
			"        ImageInfo v1.1\n"+
			"        FreeType v2.2.1\n"+
			"        FTGL v2.15\n"+
			"        wxWidgets v2.8.3\n\n"+
			Intl.__("Free Java Memory")+":  "+(runtime.freeMemory()/1024)+"KB\n"+
			Intl.__("Java Memory Limit")+":  "+(runtime.maxMemory()/1024)+"KB");
		ml.setBorder(BorderFactory.createCompoundBorder(
									BorderFactory.createLineBorder(Color.black),
									BorderFactory.createEmptyBorder(6,6,6,6)));
		// After setting 40 columns, the computed preferred size is pinned as the explicit
		// preferred size of the text block.
		ml.setColumns(40);
		ml.setBackground(Color.WHITE);
		ml.setPreferredSize(ml.getPreferredSize());

		JLabel lab = new JLabel(Intl.__("Revision")+":  "+"2009.2.1028");
		lab.setBackground(Color.WHITE);

		p.setLayout(new GridBagLayout());
		// Single column: the label is in row 0 with a 12-pixel bottom inset and the text block in
		// row 1, both anchored top-left.
		GridBagUtil.add(p, lab, 0, 0, 1, 1, 0, 1, 12, 0,GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.NORTHWEST);
		GridBagUtil.add(p, ml, 0, 1, 1, 1, 0, 0, 0, 0,GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.NORTHWEST);

		JButton b_cl = getButton(BUTTON_OK);
		JButton b_disc = new JButton(Intl.__("Disclaimer"));
		b_disc.addActionListener(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
			{
				// The disclaimer is assembled from separately translated lines, each ending in its
				// own newline except the last.
				String txt =
					Intl.__("Thunderhead Engineering makes no warranty, expressed or implied, to \n")+
					Intl.__("users of Pathfinder, and accepts no responsibility for its use. Users of Pathfinder\n")+
					Intl.__("assume sole responsibility under Federal law for determining the appropriateness\n")+
					Intl.__("of its use in any particular application, for any conclusions drawn from the\n")+
					Intl.__("results of its use, and for any actions taken or not taken as a result of\n")+
					Intl.__("analyses performed using these tools.");
				// The about dialog is the parent of the message box, and the message box blocks
				// until it is dismissed.
				JOptionPane.showMessageDialog(AboutDlg.this, txt, Intl.__("Disclaimer"), JOptionPane.INFORMATION_MESSAGE);
			} });
		// The disclaimer button is placed before the button from getButton(BUTTON_OK).
		setButtons(new JComponent[] {b_disc, b_cl});

		// Enter activates the button from getButton(BUTTON_OK).
		getRootPane().setDefaultButton(b_cl);
	}
}
