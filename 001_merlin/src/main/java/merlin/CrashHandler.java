/*
 * Handles an uncaught throwable: it prints the cause chain to standard error, writes a crash log,
 * shows an error dialog if a main frame exists, closes the license manager and exits with status
 * 1. One stack pattern from the Swing file pane's focus repaint is treated as non-fatal. It is
 * only printed, and the program keeps running.
 */
package merlin;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

import melvotra.gui.Application;

/**
 * Catches uncaught exceptions in the program, writes a log file, and shows the
 * user an error message.
 */
public class CrashHandler
{
    public void handle(Throwable throwable)
    {
        StackTraceElement stack[] = throwable.getStackTrace();
        // At least four frames are needed. The match requires JComponent.repaint on top, then
        // three FilePane$2 frames ending in focusLost or focusGained.
        if (stack.length > 3
                // java.lang.NullPointerException at javax.swing.JComponent.repaint
                // at sun.swing.FilePane$2.repaintListSelection,
                // in resp to sun.swing.FilePane$2.repaintSelection(
                && stack[0].getClassName().equals("javax.swing.JComponent")
                && stack[0].getMethodName().equals("repaint")
                && stack[1].getClassName().equals("sun.swing.FilePane$2")
                && stack[1].getMethodName().equals("repaintListSelection")
                && stack[2].getClassName().equals("sun.swing.FilePane$2")
                && stack[2].getMethodName().equals("repaintSelection")
                && stack[3].getClassName().equals("sun.swing.FilePane$2")
                && (stack[3].getMethodName().equals("focusLost") || stack[3].getMethodName().equals("focusGained")
                ))
        {
            System.out.println("Non fatal NPE: http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6561072");
            System.out.println("trace[3]: " + stack[3].getClassName() + stack[3].getMethodName());
            // Returning here skips the log, the dialog and the exit.
            return;
        }
        
        // print exception to the standard error
        printStack(throwable, System.err);

        // Save a log file
        File log = writeLog(throwable);

        StringBuffer msg = new StringBuffer();
        msg.append(Intl.__("Pathfinder has encountered an unknown error and must shut down.\n\n") +
                Intl.__("Please contact Thunderhead Engineering technical support via\n") +
                Intl.__("email at support@melvotra.com."));

        // The log location is added only if writeLog succeeded; null means it failed.
        if (log != null) {
            msg.append("\n\n" + Intl.__("Log File: ") + log.getName());
            msg.append("\n" + Intl.__("Folder: ") + log.getParent());
        }

        // Without an app or main frame, no dialog is shown, but the program still exits.
        if (Application.getApp() != null && Application.getApp().getMainFrame() != null) {
            JOptionPane.showMessageDialog(
                    Application.getApp().getMainFrame(),
                    msg.toString(),
                    Intl.__("Fatal Error"),
                    JOptionPane.ERROR_MESSAGE);
        }

        // terminate the application
        MerlinApp.getApp().getLicenseMgr().closeLM();
        // Status 1 marks the abnormal exit; System.exit does not return.
        System.exit(1);

    }

    /**
     * Prints the throwable and then recurses on its cause until getCause returns null.
     */
    private void printStack(Throwable throwable, PrintStream ps)
    {
        if (throwable != null) {
            // Show exception
            throwable.printStackTrace(ps);

            // Show the cause.
            printStack(throwable.getCause(), ps);
        }

    }

    /**
     * Same recursion as above, for the PrintWriter that writes the log file.
     */
    private void printStack(Throwable throwable, PrintWriter pw)
    {
        if (throwable != null) {
            // Show exception
            throwable.printStackTrace(pw);

            // Show the cause.
            printStack(throwable.getCause(), pw);
        }

    }

    /*
     * Saves a log file to the open model's folder (or the user's home dir)
     * and returns the file.
     */
    private File writeLog(Throwable throwable)
    {
        try {
            // Defaults to the home directory, then switches to the folder of the open model's
            // absolute path when a filename is set.
            String dirStr = System.getProperty("user.home");
            String filename = MerlinApp.getApp().getData().filename;
            if (filename != null) {
                dirStr = new File(filename).getAbsoluteFile().getParent();
            }
            // createTempFile adds a unique part between the prefix and the suffix, so later
            // crashes do not overwrite earlier logs.
            File log = File.createTempFile("pathfinder_crash", ".log", new File(dirStr));
            PrintWriter logWriter = new PrintWriter(log);

            DateFormat df = DateFormat.getDateTimeInstance();

            // write header
            logWriter.println("Pathfinder 2009.2.1028");
            // The timestamp uses the default locale's date-time format.
            logWriter.println("Crash Log: " + df.format(new Date()));
            logWriter.println();

            // save exception stack traces
            printStack(throwable, logWriter);

            logWriter.close();
            return log;
        } catch (Throwable tmp) {
            // Any failure, including looking up the app data, is printed here, and null is
            // returned so that handle still shows its dialog.
            tmp.printStackTrace();
        }
        return null;
    }
}
