/*
 * Shows a licence-status dialog. The left side has an icon and a link; the right side has a
 * header, welcome and notice text, a day-count row and a progress bar; Register and OK buttons sit
 * below. The val and max arguments drive both the bar, filled to val out of max, and the label
 * showing max - val days left. Register opens an ActivationDlg for the supplied licence manager
 * and hides this prompt once that dialog closes, while OK only hides the prompt. The header uses
 * SmoothLabel so its large bold text is painted antialiased.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import eltabex.EltaBexLM;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiURLLabel;

public class LicensePrompt extends guiDialog {
    /**
     * Handed to ActivationDlg by the Register button. When it is null, Register only writes a
     * message to stderr and the prompt stays visible.
     */
    private final EltaBexLM d_lm;
	private JProgressBar progressBar;
	private guiLabel labelImg;
	private guiURLLabel labelLink;
	private guiLabel labelHeader;
	private guiLabel labelWelcome;
	private guiLabel labelDays;
	private guiLabel labelNotice;
	private JButton btnLicense;
	private JButton btnOK;

	public LicensePrompt(JFrame frmParent, EltaBexLM lm, int val, int max, String header, String welcome, String notice, String urlLink, URL iconURL){
		// Passes 0 as the button flags; the dialog's buttons come from setButtons further down
		// instead.
		super(frmParent, "EltaBex License", 0);

		guiPanel dlgPane = getDialogPane();
		dlgPane.setLayout(new BorderLayout());

		d_lm = lm;

        labelHeader = new SmoothLabel(header);
        labelHeader.setFont(labelHeader.getFont().deriveFont(Font.BOLD, 18.0F));
		btnLicense = new JButton("Register");
		labelWelcome = new guiLabel(welcome);
		labelNotice = new guiLabel(notice);
        btnLicense.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent evt){
        		if(d_lm == null){
        			System.err.println("null license manager");
        			return;
        		}

        		// The activation dialog runs modally, so this prompt is hidden only after it
        		// closes, whatever the user did there.
        		ActivationDlg dlg = new ActivationDlg((JFrame)getOwner(), d_lm);
        		dlg.doModal();

        		setVisible(false);
        	}
        });

		labelImg = new guiLabel(new ImageIcon(iconURL));

		labelLink = new guiURLLabel(urlLink);
		labelLink.setHorizontalAlignment(SwingConstants.CENTER);

		// val counts days used out of max. For example, val 10 and max 30 fills a third of the
		// bar, and the label below reads "20 days left".
		progressBar = new JProgressBar(0, max);
		progressBar.setValue(val);
		progressBar.setStringPainted(false);
		progressBar.setForeground(Color.BLUE);

        btnOK = new JButton("OK");
        // Copies Register's preferred size so both buttons have the same size.
        btnOK.setPreferredSize(btnLicense.getPreferredSize());
        btnOK.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent evt){
                setVisible(false);
            }
        });

		guiPanel left = new guiPanel(new GridBagLayout());
		GridBagUtil.add( left, labelImg, 0, 0, 1, 1, 0, 0,
				12, 0, 0, 1.0, 0.0);
		GridBagUtil.add( left, labelLink, 0, 1, 1, 1, 0, 0,
				12, 0, 2, 1.0, 0.0);

		guiLabel remaining = new guiLabel((max - val) + " days left");
		remaining.setHorizontalAlignment(SwingConstants.CENTER);
		guiPanel days = new guiPanel(new GridBagLayout());
		// The row above the bar labels its ends: "0" on one side, max on the other, and the
		// remaining-days text between them.
		GridBagUtil.add(days, new guiLabel(String.valueOf(0)), 0, 0, 1, 1, 0, 0, 0, 0);
		GridBagUtil.add(days, remaining, 1, 0, 1, 1, 0, 0, 0, 0,
				2, 1.0, 0.0);
		GridBagUtil.add(days, new guiLabel(String.valueOf(max)), 2, 0, 1, 1, 0, 0, 0, 0);

		guiPanel right = new guiPanel(new GridBagLayout());
		GridBagUtil.add( right, labelHeader, 0, 0, 1, 1, 0, 0,
				12, 0, 0, 0.0, 0.0, 18);
		GridBagUtil.add( right, labelWelcome, 0, 1, 1, 1, 0, 0,
					12, 0, 0, 0.0, 0.0, 18);
		GridBagUtil.add( right, labelNotice, 0, 2, 1, 1, 0, 0,
				12, 0, 0, 0.0, 0.0, 18);
		GridBagUtil.add( right, days, 0, 3, 1, 1, 0, 0,
				2, 0, 2, 0.0, 0.0, 15);
		GridBagUtil.add( right, progressBar, 0, 4, 1, 1, 0, 0,
				12, 0, 2, 0.0, 0.0, 11);
		GridBagUtil.addGlue(right);

		JButton buttons[] = {btnLicense, btnOK};
		setButtons(buttons);

		guiPanel top = new guiPanel(new GridBagLayout());
		GridBagUtil.add(top, left, 0, 0, 1, 1, 0, 0,
				0, 18, 0, 0.0, 0.0,
				18);
		GridBagUtil.add(top, right, 1, 0, 1, 1, 0, 0,
				0, 0, 1, 1.0, 0.0,
				18);

        Box all = new Box(BoxLayout.Y_AXIS);
        all.add(top);
        all.add(new JSeparator(JSeparator.HORIZONTAL));

        dlgPane.add(all, BorderLayout.CENTER);
	}

    /**
     * Label that paints its text antialiased.
     */
    private class SmoothLabel extends guiLabel {
        public SmoothLabel(String txt) {
            super(txt);
        }

        /**
         * The antialiasing hint is set on the Graphics passed in before the superclass draws the
         * text, so it applies to this label's painting.
         */
        public void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            super.paintComponent(g);
        }
    }
}
