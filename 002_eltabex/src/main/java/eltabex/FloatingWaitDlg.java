/*
 * Modal dialog shown while a network license is unavailable. It hides itself once the license
 * manager reports authorization, whether the user presses Retry or a timer checks every minute.
 * Its Quit button closes the license manager and exits with status 0.
 */
package eltabex;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;

public class FloatingWaitDlg extends guiDialog {
  private EltaBexLM d_lm;
  private JButton d_detailsBtn;
  private JButton d_quitBtn;

  public FloatingWaitDlg(JFrame parent, EltaBexLM lm) {
    super(parent, "Network License");

    d_lm = lm;

    d_detailsBtn = new JButton("Retry...");
    d_detailsBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // While still unauthorized, Retry shows the manager's description instead of closing, so
        // the dialog stays up.
        boolean auth = d_lm.isAuthorized();
        if (!auth) {
          String authMsg = d_lm.getDescription();
          JOptionPane.showMessageDialog(null, authMsg, "License Details",
              JOptionPane.INFORMATION_MESSAGE);
        } else {
          setVisible(false);
        }
      }
    });

    d_quitBtn = new JButton("Quit");
    d_quitBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        d_lm.closeLM();

        System.exit(0);
      }
    });

    JComponent[] btns = {d_detailsBtn, d_quitBtn};
    setButtons(btns);

    String message = "Waiting for network license.\nWill retry automatically in 1 minute."; // TODO:
                                                                                            // i18n

    MultiLineLabel l = new MultiLineLabel(message);
    l.setPreferredSize(new Dimension(200, 50));

    getDialogPane().add(l);
  }

  @Override
  public int doModal() {
    // The timer starts before super.doModal and is stopped after it returns, so it checks only
    // while the dialog is in use. 1000 * 60 ms is one minute, and Swing timers fire on the event
    // thread, so setVisible runs there.
    Timer timer = new Timer(1000 * 60, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        boolean auth = d_lm.isAuthorized();

        if (auth) {
          setVisible(false);
        }
      }
    });

    timer.setRepeats(true);
    timer.start();

    int status = super.doModal();

    System.out.println("(@*$)  Stopping timer...  (*&$%");

    timer.stop();

    return status;
  }
}
