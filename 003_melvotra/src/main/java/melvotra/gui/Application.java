/*
 * Base application object for a Swing program: the constructor finds the install directory, loads
 * preferences from a per-application props file and then applies -D command line arguments over
 * them, picks the look and feel, asks the createDocument hook for the document and builds the main
 * frame. A single static instance, reached through getApp, owns the frame list, the merged command
 * array, the active view and the Properties object shared by every preference getter and setter.
 * Error dialogs are routed to the event dispatch thread. A counted wait cursor blocks mouse input
 * on every registered frame. quit saves preferences before exiting.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

import melvotra.Intl;

public class Application {

    private guiFrame d_mainFrame = null;
    private String d_appName = null;
    protected Document d_document;
    private View d_activeView;
    protected Properties d_props;
    private Vector d_editorList = new Vector();
    /**
     * Set as the first step of each constructor, so getApp returns the most recently constructed
     * Application and null before any exists.
     */
    private static Application s_theApp;
    /**
     * Starts with only the quit command; addEditor merges in each editor's commands, addCommand
     * appends one, and getCommand searches this array by name.
     */
    private Command[] d_commands = new Command[]{APP_QUIT_CMD};
    /**
     * vector of guiFrame objects
     */
    protected Vector d_frameList = new Vector();

    /**
     * Directory holding the program's .exe, against which getResourceFile resolves relative paths.
     * If the constructor cannot find the .exe it is never set, but the constructor then ends the
     * JVM through quit.
     */
    private String d_installDir;



    public Application(String name, String[] cmdLineArgs) {
        s_theApp = this;

        d_appName = name;
        String exeRes = "/" + d_appName + ".exe";
        // The class loader is asked first, so an .exe on the classpath wins; when it is absent the
        // name is resolved against the current working directory.
        URL url = this.getClass().getResource( exeRes );
        try {
            if ( url == null ) {
                File f = new File( d_appName + ".exe" ).getCanonicalFile();
                if ( f.exists() ) {
                    d_installDir = f.getParent();
                } else {
                    throw new IOException( "Cannot find " + d_appName + ".exe in directory\n" + f.getParent() );
                }
            } else {
                String filename = url.getFile();
                // URLDecoder turns '+' into a space, so literal plus signs are escaped first; a
                // path such as /opt/a+b/App.exe then decodes back to /opt/a+b/App.exe and not
                // /opt/a b/App.exe.
                filename = URLDecoder.decode( filename.replace( "+", "%2B" ), "UTF-8" );
                File f = new File( filename );
                d_installDir = f.getParentFile().getCanonicalPath();
            }
        } catch ( IOException e ) {
            JOptionPane.showMessageDialog(null, 
                                          "Error starting " + d_appName + ":\n" + e.getMessage(), 
                                          "Startup Error", 
                                          JOptionPane.ERROR_MESSAGE );
            // Runs before readPreferences, so d_props is still null and savePreferences returns
            // without writing; the process then exits.
            quit();
        }

        // Order matters: the file is read first and the -D arguments are applied on top, so a
        // command line value replaces the stored one for this run and is saved at quit.
        readPreferences();
        updatePreferences( cmdLineArgs );
        MetalLookAndFeel.setCurrentTheme(new guiTheme());

        String os = System.getProperty("os.name");
        // Other systems keep Swing's default look and feel with the guiTheme set above; a failure
        // to load the native one is only printed.
        if (os.startsWith("Mac") || os.startsWith("Windows")) {
            // On Mac and Windows, use the native L&F
            try {
                String lfName = UIManager.getSystemLookAndFeelClassName();
                System.out.println("loading custom look and feel: " + lfName);
                UIManager.setLookAndFeel(lfName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Subclass hook; this base class returns null, so d_document stays null unless
        // createDocument is overridden.
        d_document = createDocument();

        // Built last, after the look and feel is chosen, so the frame's components use it;
        // addFrame copies this frame's icon, so the main frame must exist before any other frame
        // is added.
        createDefaultFrame();
    }

    private void createDefaultFrame() {
        // Create main frame
        d_mainFrame = new guiFrame();
        d_frameList.add( d_mainFrame );
        d_mainFrame.setTitle(d_appName);
        d_mainFrame.setCloseCommand(APP_QUIT_CMD);
        d_mainFrame.setSize(MAIN_FRAME_RATIO);
        d_mainFrame.center();

        d_mainFrame.setJMenuBar(createMenuBar());
    }

    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }

    public guiFrame getMainFrame() {
        return d_mainFrame;
    }

    public String getAppName() {
        return d_appName;
    }

    public String toString() {
        return getAppName();
    }

    public guiFrame createFrame() {
        guiFrame frame = new guiFrame();
        addFrame( frame );
        return frame;
    }

    /**
     * The added frame takes part in the wait cursor handling and in CLOSE_ALL_FRAMES_CMD.
     */
    public void addFrame( guiFrame frame ) {
        frame.setIconImage( d_mainFrame.getIconImage() );
        d_frameList.add(frame);

    }

    public void addEditor(Editor ed) {
        d_editorList.add(ed);

        Command[] commands = ed.getCommands();
        d_commands = Command.merge(d_commands, commands);
    }

    public void addCommand(Command c) {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList before appending;
        // d_commands is replaced by an array one longer. Duplicate names are not checked.
        List v = new ArrayList(Arrays.asList(d_commands));
        v.add(c);
        d_commands = (Command[]) v.toArray(new Command[v.size()]);
    }

    public void loadMenu(String menuFile) {
        //TODO: implement me
    }

    public void loadToolbar(String menuFile) {
        //TODO: implement me
    }

    public void setActiveView(View view) {
        d_activeView = view;
    }

    /**
     * returns the currently active view (not necessarily the doc view)
     */
    public View getActiveView() {
        return d_activeView;
    }

    public Command getCommand(String name) {
        Command cmd = null;
        // The loop does not stop at the first hit, so with two commands of the same name the later
        // one in the array is returned; null when none matches.
        for (int i = 0; i < d_commands.length; i++) {
            if (d_commands[i].name().equals(name)) {
                cmd = d_commands[i];
            }
        }
        return cmd;
    }

    public void createView(Document doc) {
        //TODO: implement me - probably needs to be abstract unless anyone
        //   uses this class with multiple viewtypes
    }

    public Document createDocument() {
        return null;
    }

    public Document getDocument() {
        return d_document;
    }

    // -----------------------------------------------------------------
    public void error(String message) {
        error(getAppName(), message);

    }

    public void error(guiError error) {
        error(getAppName(), error);
    }

    public void error(final String title, String message) {
        final String m = message;
        // Wraps the text in an anonymous guiError so both string and guiError callers share one
        // display path.
        error(title, new guiError() {

            public String getMessage() {
                return m;
            }
        });
    }

    public void error(final String title, final guiError error) {
        final Runnable showMessage = new Runnable() {

            public void run() {
                JOptionPane.showMessageDialog(d_mainFrame, 
                    error.getMessage(), title, JOptionPane.ERROR_MESSAGE);
            }
        };



        // The modal dialog is shown on the event dispatch thread; from any other thread
        // invokeAndWait blocks the caller until the user closes the dialog. Exceptions from the
        // hand-off, such as an interrupt, are dropped without any report.
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                showMessage.run();
            } else {
                SwingUtilities.invokeAndWait(showMessage);
            }
        } catch (Exception e) {
        }
    }

    public void error(int errorNum) {
        //TODO: lookup the error and call the error(title) method
    }

    // -----------------------------------------------------------------
    public void quit() {
        // Preferences are written before System.exit, which does not return.
        savePreferences();
        System.exit(0);
    }

    public static Application getApp() {
        return s_theApp;
    }

    // -----------------------------------------------------------------------------
    // Wait cursor handling: while the wait cursor is shown, the glass pane of
    // every frame is made visible and traps mouse events.
    // -----------------------------------------------------------------------------
    private final static MouseListener MOUSE_TRAP = new MouseAdapter() {
    // mouse click event trapper
    };
    /**
     * Nesting depth of beginWaitCursor calls; frames change only on the 0 to 1 and 1 to 0
     * transitions. Example: begin, begin, end leaves it at 1 and the wait cursor stays up.
     */
    private int d_waitCursorCount = 0;

    public void beginWaitCursor() {
        // force everything to run in the event dispatch thread.
        // we don't need to synchronize the update to d_waitCursorCount
        // (just forceBeginWaitCursor or forceEndWaitCursor), since
        // they will only be called from the event-dispatch thread.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    forceBeginWaitCursor();
                }
            });
        } else {
            forceBeginWaitCursor();
        }
    }

    private void forceBeginWaitCursor() {
        d_waitCursorCount++;
        // Only the first nested call touches the frames, so MOUSE_TRAP is added to each glass pane
        // once.
        if (d_waitCursorCount == 1) {
            for (int i = 0; i < d_frameList.size(); i++) {
                guiFrame frame = (guiFrame) d_frameList.get(i);
                JRootPane root = frame.getRootPane();
                root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                Component glass = root.getGlassPane();
                glass.addMouseListener(MOUSE_TRAP);
                glass.setVisible(true);
            }
        }
    }

    public void endWaitCursor() {
        // see explanation in beginWaitCursor
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {

                public void run() {
                    forceEndWaitCursor();
                }
            });
        } else {
            forceEndWaitCursor();
        }
    }

    private void forceEndWaitCursor() {
        d_waitCursorCount--;
        // Only the end matching the first begin restores the frames. An extra end takes the count
        // below zero; from -1 the next begin brings it to 0 and shows no wait cursor.
        if (d_waitCursorCount == 0) {
            for (int i = 0; i < d_frameList.size(); i++) {
                guiFrame frame = (guiFrame) d_frameList.get(i);
                JRootPane root = frame.getRootPane();
                root.setCursor(Cursor.getDefaultCursor());
                Component glass = root.getGlassPane();
                glass.removeMouseListener(MOUSE_TRAP);
                glass.setVisible(false);
            }
        }
    }

    protected int waitCursorCount() {
        return d_waitCursorCount;
    }

    public void removeFrame(guiFrame frame) {
        d_frameList.remove(frame);
    }

    /**
     * find the one if our frames with view as the active view
     */
    public guiFrame getActiveFrame() {
        int max = d_frameList.size();
        for (int i = 0; i < max; i++) {
            // Compares by identity with d_activeView and returns the first frame in list order
            // whose view is that object, or null if none.
            if (((guiFrame) (d_frameList.get(i))).getView() == d_activeView) {
                return (guiFrame) d_frameList.get(i);
            }
        }
        return null;
    }

    // -----------------------------------------------------------------
    public void savePreferences() {
        // Nothing to save before readPreferences has created d_props.
        if ( d_props == null )
            return;
        String filename = getPropertyFilename();

        try {
            // The parent directory is created first, since the per-application folder may not
            // exist yet; any IOException while writing is only printed.
            OrderedProperties orderedProps = new OrderedProperties( d_props );
            new File( filename ).getParentFile().mkdirs();
            try ( FileOutputStream out = new FileOutputStream( filename ) ) {
                orderedProps.store( out, null );
            }
        } catch (IOException e) {
            System.out.println("Error saving preferences to file: " + filename);
        }
    }

    public void readPreferences() {
        String filename = getPropertyFilename();
        try {
            // The Properties object is created before the file is opened, so when the file is
            // missing or unreadable d_props still exists, holding only the defaults from
            // getDefaultProperties (none here, as this class returns null).
            d_props = new Properties( getDefaultProperties() );
            try ( FileInputStream in = new FileInputStream( filename ) ) {
                d_props.load( in );
            }
        } catch (IOException e) {
            System.out.println("Error retrieving preferences from file: " + filename);
            System.out.println("Using defaults.");
        }
    }

    public void updatePreferences( String[] cmdLineArgs ) {
        for ( int i = 0; i < cmdLineArgs.length; ++i ) {
            String arg = cmdLineArgs[ i ];
            if ( arg.startsWith( "-D" ) ) {
                // Splits the text after -D on '='. Example: -Dfoo=bar sets foo to bar; -Dfoo and
                // -Dfoo= both set foo to the empty string, since split drops trailing empty parts;
                // -Da=b=c gives three parts and is ignored. d_props must exist, so readPreferences
                // runs first.
                String[] props = arg.substring( 2 ).split( "=" );
                if ( props.length == 1 ) {
                    d_props.setProperty( props[ 0 ], "" );
                } else if ( props.length == 2 ) {
                    d_props.setProperty( props[ 0 ], props[ 1 ] );
                }
            }
        }
    }

    public Properties getDefaultProperties() {
        return null;
    }

    public String getPreference(String name) {
        return d_props.getProperty(name);
    }

    public Integer getIntPreference(String name) {
        String pref = getPreference(name);
        if (pref == null) {
            return null;
        } else {
            try {
                // Returns null when the preference is unset or not a decimal int: "42" gives 42,
                // while "4.2" or "" gives null.
                int value = Integer.parseInt(pref);
                return value;
            } catch (Exception e) {
                return null;
            }
        }
    }

    public boolean getBooleanPreference(String name) {
        // Boolean's string constructor gives true only for "true" in any letter case; an unset
        // preference (null) or any other text reads as false.
        return (new Boolean(getPreference(name))).booleanValue();
    }

    public void setPreference(String name, String value) {
        d_props.setProperty(name, value);
    }

    public void setBooleanPreference(String name, boolean value) {
        setPreference(name, new Boolean(value).toString());
    }

    public String getWorkingDir() {
        return getPreference("WorkingDir");
    }

    public void setWorkingDir(String dir) {
        setPreference("WorkingDir", dir);
    }

    public static final double MAIN_FRAME_RATIO = 0.7;

    public static class CloseAllFramesCmd extends AbstractCommand {

        public CloseAllFramesCmd() {
            super("Close all windows", "");
        }

        public void execute() {
            super.execute();
            Application app = Application.getApp();
            // close windows in reverse order
            int max = app.d_frameList.size();
            // Walks from the end so that, if closing a frame removes it from d_frameList, the
            // frames not yet visited keep their indices. The main frame is skipped; the first
            // frame whose close returns false sets d_breakCommandChain and stops the loop, leaving
            // the frames before it open.
            for (int i = max - 1; i >= 0; i--) {
                if ((app.d_frameList.get(i) != app.d_mainFrame) &&
                        !((guiFrame) app.d_frameList.get(i)).close()) {
                    // user didn't want to close a window.
                    d_breakCommandChain = true;
                    return;
                }
            }
        }
    }
    public static CloseAllFramesCmd CLOSE_ALL_FRAMES_CMD = new CloseAllFramesCmd();

    public static class AppQuitCommand extends CommandAction {

        public AppQuitCommand() {
            super(
                    Intl.__("Exit"),
                    "");
            putValue(Action.SHORT_DESCRIPTION, "Exit");
            putValue(Action.LONG_DESCRIPTION, "Exit the application.");
        }

        public void actionPerformed(ActionEvent e) {
            // Exit goes through quit, so preferences are saved before the JVM stops.
            Application.getApp().quit();
        }
    }
    public static AppQuitCommand APP_QUIT_CMD = new AppQuitCommand();

    public static class OptionsCmd extends AbstractCommand {

        public OptionsCmd() {
            super("Options...", "graphics/Preferences16.gif");
        }

        public void execute() {
        }

        public boolean isEnabled() {
            // Always reported as disabled, and execute does nothing.
            return false;
        }

        public String helpText() {
            return "Edit application options.";
        }
    }
    public static OptionsCmd OPTIONS_CMD = new OptionsCmd();

    // -----------------------------------------------------------------
	public String getResourceFile( String relativeFile ) {
		// Plain concatenation onto d_installDir: install dir /opt/App and "graphics/x.gif" give
		// /opt/App/graphics/x.gif on Unix.
		return d_installDir + File.separator + relativeFile;
	}

	// -----------------------------------------------------------------
	private String getPropertyFilename() {
		String dirSep = File.separator;
		// For an application named "App" this gives <ALLUSERSPROFILE>\Application
		// Data\App\App.props, with the user's home in place of an unset ALLUSERSPROFILE.
		String programData = System.getenv( "ALLUSERSPROFILE" );
		if ( programData == null )
			programData = System.getProperty( "user.home" );
		String dir =
				programData + dirSep +
				"Application Data" + dirSep +
				getAppName() + dirSep +
				getAppName() + ".props";
		// Printed on every call, so once for each read and each save.
		System.out.println( "Using properties file: " + dir );
		return dir;
	}

	// -----------------------------------------------------------------
	public String getInstallDir() {
		return d_installDir;
	}

	// -----------------------------------------------------------------
	/**
	 * Arguments "--name=value" set the system property name to value, and "--name" sets it to
	 * "" (the application reads switches such as "debug" from the system properties).
	 */
	public void processDoubleDashArguments(String[] args) {
		for (String arg : args) {
			// Skips anything not starting with -- and the bare "--"; "--=x" has '=' at index 2 and
			// is skipped too, as its name would be empty. Example: --debug sets debug to "",
			// --level=3 sets level to 3, and --a=b=c sets a to b=c because only the first '='
			// splits.
			if (!arg.startsWith("--") || arg.length() == 2)
				continue;
			int eq = arg.indexOf('=');
			if (eq < 0)
				System.setProperty(arg.substring(2), "");
			else if (eq > 2)
				System.setProperty(arg.substring(2, eq), arg.substring(eq + 1));
		}
	}

	/**
	 * Ends the other running instances of this application: the processes of the same user and
	 * the same program (this JVM's executable) whose command line names this application's class.
	 */
	public void killOtherApps() {
		final ProcessHandle self = ProcessHandle.current();
		final String user = self.info().user().orElse(null);
		final String appClass = getClass().getName();
		ProcessHandle.allProcesses().forEach(p -> {
			// Only processes of the same user whose executable path matches this JVM's are
			// considered, and none when this process's user is unknown. A candidate must have this
			// class's fully qualified name as one whole argument; destroy requests normal
			// termination and does not wait for it.
			if (p.pid() == self.pid() || user == null || !user.equals(p.info().user().orElse(null))
					|| !p.info().command().equals(self.info().command()))
				return;
			String[] procArgs = p.info().arguments().orElse(new String[0]);
			if (Arrays.asList(procArgs).contains(appClass)) {
				System.out.println("Ending other instance of " + d_appName + ": " + p.pid());
				p.destroy();
			}
		});
	}

	/**
	 * Fills in the preferences from the preferences file that are not set yet. Values set since
	 * the start (by -D arguments or by the application) are kept.
	 */
	public void loadPreferences() {
		// Keeps the current object, rereads the file into a new d_props, then copies the old
		// entries over it, so for a key in both the value set during this run wins. Only the old
		// object's own entries are copied, not its defaults.
		Properties set = d_props;
		readPreferences();
		d_props.putAll(set);
	}

	/** Hands each command line argument to procArgs. */
	public void processArguments(String[] args) {
		for (String arg : args)
			procArgs(arg);
	}

	/** Takes one command line argument; applications override it for the arguments they know. */
	public void procArgs(String arg) {
	}

	/** Shows an information message over the main frame. */
	public void alert(String message) {
		JOptionPane.showMessageDialog(d_mainFrame, message, getAppName(), JOptionPane.INFORMATION_MESSAGE);
	}

}
