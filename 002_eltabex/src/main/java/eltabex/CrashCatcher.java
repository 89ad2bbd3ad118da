/*
 * Handles an uncaught Throwable by ending the application. A stack matching one file-chooser
 * focus-repaint pattern only gets a notice on standard output and is ignored. Anything else is
 * written to a temporary log and reported in a modal error dialog that names the log and any
 * autosave file. It is then printed with its cause chain to standard error, the license manager is
 * closed, and the process exits with status 1.
 */
package eltabex;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.gui.Application;

public class CrashCatcher {
  public void handle(Throwable t) {
    // Workaround if-statement for a non fatal file-chooser bug.

    // More information:
    //   http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6561072

    StackTraceElement[] trace = t.getStackTrace();
    // The check needs at least four frames and matches the top four by class and method, with
    // frame 3 being either focusLost or focusGained; only on a full match does handling return
    // without exiting.
    if (trace.length > 3
        && trace[0].getClassName().equals("javax.swing.JComponent")
        && trace[0].getMethodName().equals("repaint")
        && trace[1].getClassName().equals("sun.swing.FilePane$2")
        && trace[1].getMethodName().equals("repaintListSelection")
        && trace[2].getClassName().equals("sun.swing.FilePane$2")
        && trace[2].getMethodName().equals("repaintSelection")
        && trace[3].getClassName().equals("sun.swing.FilePane$2")
        && (trace[3].getMethodName().equals("focusLost") || trace[3]
            .getMethodName().equals("focusGained"))) {
      System.out
          .println("Non fatal NPE: http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6561072");
      System.out.println("trace[3]: " + trace[3].getClassName()
          + trace[3].getMethodName());
      return;
    }

    // A null result, from any failure while writing, just leaves the log line out of the message.
    File f = writeLog(t);

    StringBuffer msg = new StringBuffer();
    msg.append(Intl
        .__("EltaBex has encountered an unknown error and must shut down.\n\n")
        + Intl.__("Please contact Thunderhead Engineering technical support via\n")
        + Intl.__("email at support@melvotra.com."));
    if (f != null) {
      msg.append("\n\n" + Intl.__("Log File") + ": " + f.getName());
    }

    EltaBex pySim = EltaBex.getApp_2();
    // Both the application and its autosave may be null here; the autosave file is named only if
    // it was saved and has a non-null name.
    AutoSave svAuto = pySim != null ? pySim.getAutoSave() : null;
    if (svAuto != null) {
      svAuto.stop();

      if (svAuto.isSaved()) {
        String fn = svAuto.getFileName();
        if (fn != null) {
          msg.append("\n" + Intl.__("Autosave File") + ": " + fn);
        }
      }
    }

    JFrame frame;
    if (pySim != null) {
      frame = pySim.getMainFrame();
    } else {
      frame = null;
    }

    JOptionPane.showMessageDialog(frame, msg.toString(),
        Intl.__("Fatal Error"), JOptionPane.ERROR_MESSAGE);

    printStack(t, System.err);

    // showMessageDialog blocks until the user dismisses it, so the trace, license release and exit
    // happen only after that.
    EltaBex.getLicenseManager().closeLM();

    System.exit(1);
  }

  /**
   * Prints t, then recurses into each cause until it reaches null; the PrintWriter overload does
   * the same for the log file.
   */
  private void printStack(Throwable t, PrintStream ps) {
    if (t != null) {
      t.printStackTrace(ps);
      printStack(t.getCause(), ps);
    }
  }

  private void printStack(Throwable t, PrintWriter pw) {
    if (t != null) {
      t.printStackTrace(pw);
      printStack(t.getCause(), pw);
    }
  }

  private File writeLog(Throwable t) {
    try {
      File f = File.createTempFile("eltabex_crash", ".log", new File(
          Application.getApp().getInstallDir()));

      PrintWriter out = new PrintWriter(f);

      DateFormat fmt = DateFormat.getDateTimeInstance();

      out.println("EltaBex Version: 2009.1.0924");
      out.println("Date: " + fmt.format(new Date()));
      out.println();

      printStack(t, out);

      out.close();

      return f;
    } catch (Throwable e2) {
      e2.printStackTrace();
    }

    return null;
  }
}
