/*
 * Builds and runs the main application window: native libraries are loaded when the class loads,
 * then the constructor creates the shared model data, a tree view and a 3D model view over that
 * data, the menu bar and the toolbar. The window title follows events from the data model, a
 * license check is queued on the Swing event queue, and a file named on the command line is opened
 * as a queued worker operation. Menus, the toolbar and the context menu are built from the static
 * UI hooks of the action classes, and the context menu holds only hooks enabled when it is built.
 * Quitting confirms running simulations, stores recent files, shuts down workers and offers to
 * save before the base class quits.
 */
package merlin;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import merlin.actions.AboutAction;
import merlin.actions.AddBGImage;
import merlin.actions.AddOccupants;
import merlin.actions.Behemoth;
import merlin.actions.CancelWorkers;
import merlin.actions.ChangeGroupAction;
import merlin.actions.Delete;
import merlin.actions.EditPreferences;
import merlin.actions.EditProfiles;
import merlin.actions.EditProps;
import merlin.actions.EditSimParams;
import merlin.actions.EnableAction;
import merlin.actions.Exit;
import merlin.actions.ExtractFloor2DSel;
import merlin.actions.FilterVisible;
import merlin.actions.Hide;
import merlin.actions.Import;
import merlin.actions.ImportInerno6686;
import merlin.actions.ImportInfernoPre10_10_07;
import merlin.actions.ImportInfernoPre11_08_07;
import merlin.actions.License;
import merlin.actions.Measure;
import merlin.actions.New;
import merlin.actions.NewAgentSeeds;
import merlin.actions.NewFloor;
import merlin.actions.NewGroup;
import merlin.actions.Open;
import merlin.actions.RecentFilesAction;
import merlin.actions.RenameAction;
import merlin.actions.ResumeInferno;
import merlin.actions.RunInferno;
import merlin.actions.Save;
import merlin.actions.SaveAs;
import merlin.actions.Screenshot;
import merlin.actions.SelectChildren;
import merlin.actions.SelectConnectedComps;
import merlin.actions.SelectInvalidObjs;
import merlin.actions.SelectOccupants;
import merlin.actions.SetActiveFloor;
import merlin.actions.SetZAction;
import merlin.actions.Show;
import merlin.actions.ShowAll;
import merlin.actions.ShowAllFloors;
import merlin.actions.ShowSummaryFile;
import merlin.actions.SortAlphaAction;
import merlin.actions.TimeHistoryPlots;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.actions.WriteMesh;
import merlin.actions.WriteVis;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;
import merlin.gui.FloorComboBox;
import merlin.gui.SnapshotDialog;
import merlin.gui.guiUtil;
import merlin.mv.MerlinColors;
import merlin.mv.ModelView;
import merlin.treeview.TreeView;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.Utils;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiLabel;
import melvotra.gui.guiToolBar;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 * The application singleton; getApp casts the base class's instance, so only one MerlinApp should
 * be constructed.
 */
public class MerlinApp extends Application {

	/**
	 * Shared model that the tree view, floor combo box, model view, recent-files action and title
	 * updater all read or observe.
	 */
	private final MerlinData d_data;
	/**
	 * Not final because it is assigned only inside the deferred license check, after the
	 * constructor has returned.
	 */
	private PathfinderLM d_licenseMgr;
	private final MerlinColors d_colorMgr;
	private final ModelView d_mv;
	private final RecentFilesAction d_recentFilesAction;
    private final JToolBar d_toolbar;

	private guiFileChooser d_fileChooser = null;

	/**
	 * Uses System.loadLibrary, so a missing library throws UnsatisfiedLinkError out of the static
	 * initializer and the class cannot be used.
	 */
	public static void loadLibraries() {
		loadLib("FreeImage");
		loadLib("Pathfinder_jni");
	}

	static {
		// Heavyweight popups for menus and tooltips keep them from being drawn beneath heavyweight
		// components in the window.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		// Uncaught exceptions, on the event dispatch thread as on any other, are routed to
		// CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> new CrashHandler().handle(e));

		// Runs at class load, so the native setNativeInstallDir call in the constructor already
		// has its library bound.
		loadLibraries();
	}
	
	private static void loadLib(final String libname) {
		// Printed without a newline, so a failed load leaves "loading <name>..." with no "done"
		// after it.
		System.out.print("loading " + libname + "...");
		System.loadLibrary(libname);
		System.out.println("done");
	}

	private final TitleUpdater d_titleUpdater = new TitleUpdater();
	/**
	 * Rebuilds the whole window title on every event from the data model, so a name change or an
	 * edit both show up at once.
	 */
	private class TitleUpdater implements IEventObserver
	{
		public void update(final Events sender)
		{
			String modelName = d_data.filename;

			// A name that is null or the literal text "null" is shown as "untitled".
			if(modelName != null && modelName.compareTo("null") != 0)
			{
				// Scans backward from the second-to-last character for a backslash and keeps what
				// follows it; "C:\models\a.pth" becomes "a.pth". A trailing backslash is not
				// treated as a separator, and a path using only forward slashes is kept whole.
				for(int i = modelName.length()-2; i >= 0; --i)
				{
						if(modelName.charAt(i) == '\\')
						{
								modelName = modelName.substring(i+1, modelName.length());
								break;
						}
				}
			}
			else
			{
					modelName = "untitled";
			}

			if(d_data.modified)
				modelName = "*" + modelName;

			final String _title = " - " + modelName;

			// A modified model named "C:\models\a.pth" gives the base title followed by " -
			// *a.pth".
			getMainFrame().setTitle(Version.BASE_TITLE + _title);
		}
	}

	public PathfinderLM getLicenseMgr()
	{
		return d_licenseMgr;
	}
	
	private static native void setNativeInstallDir(final String installDir);

	/**
	 * Order matters here: the native install directory is set first, arguments may resize the
	 * frame before any content is added, and the unit system is chosen before any view is created
	 * over the data.
	 */
	public MerlinApp(final String[] args) {
		super("Pathfinder", args);

		setNativeInstallDir(getInstallDir());

		getMainFrame().setTitle(Version.BASE_TITLE);
		File initFile = procArgs(args);

		d_colorMgr = new MerlinColors();
		d_colorMgr.load(d_props);

		d_data = new MerlinData();
		
		// Only the exact English system name selects English units; a missing or any other stored
		// value falls back to SI.
		final String us = getApp().getPreference("KEY_UNITSYSTEM_PROP");
		if(us != null && us.equals(EnglishUS.getInstance().getSystemName())) {
			d_data.setInitialUnitSystem(EnglishUS.getInstance());
		}
		else {
			d_data.setInitialUnitSystem(SIUS.getInstance());
		}

		d_recentFilesAction = new RecentFilesAction(d_data);
		// Recent-file entries are read from the properties here and written back in quit.
		d_recentFilesAction.init(d_props);

		// build the UI
		d_toolbar = createMainToolbar();
		d_mv = new ModelView(d_data, d_colorMgr);
		final TreeView tv = new TreeView(d_data);
		
		final JScrollPane tvscroller = new JScrollPane(tv);
		// The tree's horizontal scroll bar is always shown, even when nothing overflows.
		tvscroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
	
		final JPanel lefttab = new JPanel(new BorderLayout());

		final JPanel treeHeader = new JPanel(new BorderLayout());
		/***************************** Tree header code begin
		 ***********/

		final JPanel floorCombo = new JPanel(new GridBagLayout());
		// The label keeps its natural size, while the combo box fills horizontally with weight 1.0
		// and so takes all spare width.
		GridBagUtil.add(floorCombo, new guiLabel(Intl.__("Floor:")), 0, 0, 1, 1,
			6, 6, 6, 6, GridBagConstraints.NONE, 0.0, 0.0,
			GridBagConstraints.WEST);
		GridBagUtil.add(floorCombo, new FloorComboBox(d_data), 1, 0, 1, 1,
			6, 0, 6, 6, GridBagConstraints.HORIZONTAL, 1.0, 0.0,
			GridBagConstraints.WEST);

		final JToolBar subToolbar = new JToolBar(SwingConstants.HORIZONTAL);
		subToolbar.add(tv.getAutoExpandButton());
		subToolbar.addSeparator();
		subToolbar.add(tv.getCollapseAllButton());
		subToolbar.add(tv.getExpandAllButton());
		subToolbar.setFloatable(false);
		Utils.noToolBarFocus(subToolbar);

		treeHeader.add(floorCombo, BorderLayout.NORTH);
		treeHeader.add(new JSeparator(SwingConstants.HORIZONTAL),
			BorderLayout.CENTER);
		treeHeader.add(subToolbar, BorderLayout.SOUTH);

		/**************************** Tree header code end ****************/

		lefttab.add(treeHeader, BorderLayout.NORTH);
		lefttab.add(tvscroller, BorderLayout.CENTER);

		// Needs d_mv already built, because the menu bar takes its view menu from the model view;
		// it also installs the bar on the frame.
		createMainMenuBar();

		final JComponent _3dview = d_mv.getMainPanel();

		final JFrame mainFrame = getMainFrame();
		final Container main = mainFrame.getContentPane();

		final JPanel toolbarPanel = new JPanel(new BorderLayout());
		toolbarPanel.add(d_toolbar, BorderLayout.NORTH);
		toolbarPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.CENTER);
		toolbarPanel.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);

		final JPanel midPanel = new JPanel(new BorderLayout());

		midPanel.add(_3dview, BorderLayout.CENTER);

		// Continuous layout redraws both sides while the divider is dragged; the tree side starts
		// 200 pixels wide.
		final JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, lefttab, midPanel);
		splitpane.setDividerLocation(200);

		main.add(toolbarPanel, BorderLayout.NORTH);
		main.add(splitpane, BorderLayout.CENTER);

		mainFrame.setVisible(true);

		// Registered after the frame is shown, so the title stays the bare base title until the
		// first data event.
		d_data.getEvents().addObserver(d_titleUpdater);

		// set the window icon
		try {
			// A missing resource makes ImageIO.read throw; the catch prints it and startup
			// continues without an icon.
			final URL iconURL = ClassLoader.getSystemResource("merlin/icons/pathfinder_16x16.png");
			
			getMainFrame().setIconImage(ImageIO.read(iconURL));
		}
		catch(final Throwable t) {
			t.printStackTrace();
		}
		
		// check the license once the event queue gets to it
		SwingUtilities.invokeLater(checkLicense());  
		
		// if there was an initialization file specified
		if(initFile != null) {
			// The open is queued as a worker operation on the data instead of being run inside the
			// constructor.
			final Runnable openOp = new Runnable() {
				public void run() {
					Open.open(MerlinApp.this, getData(), initFile.getPath());
				}
			};
		
			getData().pushWorkerOp(openOp);
		}
	} // MerlinApp

	private Runnable checkLicense() {
		return new Runnable() {
			public void run() {
				// Relies on the default "" from getDefaultProperties; an empty server preference
				// falls back to the license directory.
				String server = getPreference("LicenseServer");

				if(server.equals("")) {
					server = getPreference("LicenseDir");
				}

				try {
					d_licenseMgr = new PathfinderLM();
					// Returns whether the license is authorized; any Throwable while starting ends
					// the process with exit code -1.
					final boolean isAuth = d_licenseMgr.startLM(server);
					System.out.println(d_licenseMgr.getDescription());

					// show a modal activation dialog if not authorized
					if(!isAuth) {
						new ActivationDlg(getMainFrame(), d_licenseMgr).doModal();
					}
				}
				catch(final Throwable t) {
					t.printStackTrace();
					System.exit(-1);
				}

				// Checked again after the activation dialog, whose outcome may have changed the
				// authorization; an unlicensed run is told so and sent through quit.
				if(!d_licenseMgr.isAuthorized()) {
					JOptionPane.showMessageDialog(null, Intl
						.__("Pathfinder is not Licensed and will close."), Intl
						.__("Pathfinder (Unlicensed)"),
						JOptionPane.ERROR_MESSAGE);
					quit();
				}
			}
		};
	}

	/**
	 * Handles any command line arguments that Pathfinder is started up with.
	 * 
	 * @param args An array of the arguments passed.
	 * @return The file to load upon startup, null if no file should be loaded.
	 */
	public File procArgs(final String[] args)
	{
		// A "-sz<width>x<height>" argument resizes and centers the frame; "-sz1024x768" splits on
		// "x" into 1024 and 768. A value without "x" or with non-digits throws out of the
		// constructor.
		File initFile = null;

		for(final String arg : args) {
			if(arg.startsWith("-sz")) {
				final String str = arg.substring(3, arg.length());
				final String[] sizeVals = str.split("x");

				final int width = Integer.parseInt(sizeVals[0]);
				final int height = Integer.parseInt(sizeVals[1]);

				getActiveFrame().setSize(width, height);
				getActiveFrame().setLocationRelativeTo(null);
			}
			else {
				// Only the first non-dash argument naming an existing, readable file is kept; a
				// path that fails that test is dropped silently, while later names and other dash
				// arguments are printed as unused.
				if(initFile == null && !arg.startsWith("-")) {
					final File f = new File(arg);

					if(f.exists() && f.canRead())
						initFile = f;
				}
				else {
					System.out.println("Unused Parameter: " + arg);
				}
			}
		}

		return initFile;
	}

	/**
	 * Each call returns a new chooser, so no directory or selection carries over between calls.
	 */
	public guiFileChooser getFileChooser() {
		return new guiFileChooser();
	}

	/**
	 * This override gives a plain bar; createMainMenuBar calls the base-class createMenuBar
	 * instead of this one.
	 */
	public JMenuBar createMenuBar() {
		return new JMenuBar();
	}
	
	private JMenuBar createMainMenuBar() {
		// main frame menu bar
		final JMenuBar menuBar = super.createMenuBar();

		// File menu
		final JMenu fileMenu = new JMenu(Intl.__("File"));
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.add(New.UI_HOOK.getMenuItem());
		fileMenu.add(Open.UI_HOOK.getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(Save.UI_HOOK.getMenuItem());
		fileMenu.add(SaveAs.UI_HOOK.getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(WriteMesh.UI_HOOK.getMenuItem());
		fileMenu.add(WriteVis.UI_HOOK.getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(Import.UI_HOOK.getMenuItem());
		// The older importers are listed only when the "dev" system property is set.
		if (System.getProperty("dev") != null) {
			fileMenu.add(ImportInerno6686.UI_HOOK.getMenuItem());
			fileMenu.add(ImportInfernoPre10_10_07.UI_HOOK.getMenuItem());
			fileMenu.add(ImportInfernoPre11_08_07.UI_HOOK.getMenuItem());
		}	
		fileMenu.add(Screenshot.UI_HOOK.getMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(d_recentFilesAction.getMenu());
		fileMenu.addSeparator();
		fileMenu.add(Exit.UI_HOOK.getMenuItem());

		// Edit menu
		final JMenu editMenu = new JMenu(Intl.__("Edit"));
		editMenu.setMnemonic(KeyEvent.VK_E);
		editMenu.add(Undo.UI_HOOK_UNDO.getMenuItem());
		editMenu.add(Undo.UI_HOOK_REDO.getMenuItem());
		editMenu.addSeparator();
		editMenu.add(Delete.UI_HOOK.getMenuItem());
		editMenu.addSeparator();
		editMenu.add(Hide.UI_HOOK.getMenuItem());
		editMenu.add(Show.UI_HOOK.getMenuItem());
		editMenu.add(FilterVisible.UI_HOOK.getMenuItem());
		editMenu.add(ShowAll.UI_HOOK.getMenuItem());
		editMenu.add(ShowAllFloors.UI_HOOK.getMenuItem());
		editMenu.addSeparator();
		editMenu.add(EditPreferences.UI_HOOK.getMenuItem());

		// Model Menu
		final JMenu modelMenu = new JMenu(Intl.__("Model"));
		modelMenu.setMnemonic(KeyEvent.VK_M);
		modelMenu.add(NewGroup.UI_HOOK.getMenuItem());
		modelMenu.add(NewFloor.UI_HOOK.getMenuItem());
		
		modelMenu.addSeparator();
		modelMenu.add(AddBGImage.UI_HOOK.getMenuItem());
    	modelMenu.add(EditProfiles.UI_HOOK.getMenuItem());
		modelMenu.add(AddOccupants.UI_HOOK.getMenuItem());
		if (System.getProperty("dev") != null) {
			modelMenu.addSeparator();
			modelMenu.add(Measure.UI_HOOK.getMenuItem());
		}
		modelMenu.addSeparator();
		modelMenu.add(MergeGeom.UI_HOOK.getMenuItem());
		modelMenu.add(SeparateGeom.UI_HOOK.getMenuItem());
		modelMenu.add(ExtractFloor2DSel.UI_HOOK.getMenuItem());
		
		// Sim Params Menu
		final JMenu simParamMenu = new JMenu(Intl.__("Simulation"));
		simParamMenu.setMnemonic(KeyEvent.VK_R);
		simParamMenu.add(EditSimParams.UI_HOOK.getMenuItem());
		simParamMenu.addSeparator();
		simParamMenu.add(RunInferno.UI_HOOK.getMenuItem());
		simParamMenu.add(ResumeInferno.UI_HOOK.getMenuItem());
		
		final JMenu resultsMenu = new JMenu(Intl.__("Results"));
		resultsMenu.add(Behemoth.UI_HOOK.getMenuItem());
		resultsMenu.add(TimeHistoryPlots.UI_HOOK_ROOM_USAGE.getMenuItem());
		resultsMenu.add(TimeHistoryPlots.UI_HOOK_DOOR_FLOW.getMenuItem());
		resultsMenu.add(ShowSummaryFile.UI_HOOK.getMenuItem());

		// The model view supplies its own menu, placed between Model and Simulation in the bar.
		final JMenu nmvMenu = d_mv.getMainMenu();
		
		// Help menu
		final JMenu helpMenu = new JMenu(Intl.__("Help"));
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.add(License.UI_HOOK.getMenuItem());
		helpMenu.add(AboutAction.UI_HOOK.getMenuItem());

		// Add menus
		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(modelMenu);
		menuBar.add(nmvMenu);
		menuBar.add(simParamMenu);
		menuBar.add(resultsMenu);
		menuBar.add(helpMenu);

		final JFrame mainFrame = getMainFrame();
		mainFrame.setJMenuBar(menuBar);
		// Shows the frame again after the menu bar is set.
		mainFrame.setVisible(true);
		
		return menuBar;
	}
	
    private JToolBar createMainToolbar()
    {
    	final JToolBar retval = new guiToolBar();
    	
    	retval.setFloatable(false);
    	
        retval.add(New.UI_HOOK);
        retval.add(Open.UI_HOOK);
        retval.add(Save.UI_HOOK);        
        retval.add(Import.UI_HOOK);
	    retval.addSeparator();
    	
	    retval.add(Undo.UI_HOOK_UNDO);
	    retval.add(Undo.UI_HOOK_REDO);
	    retval.add(Delete.UI_HOOK);
	    
	    retval.addSeparator();
	    
    	// Adds the SI and English unit actions to the toolbar through guiUtil.
    	guiUtil.addMEToolbarItems(retval, UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION);
	    
	    retval.addSeparator();
	    
    	retval.add(RunInferno.UI_HOOK);
    	
		// The cancel-workers button appears only when the "dev" system property is set.
		if(System.getProperty("dev") != null) {
		    retval.addSeparator();
		    retval.add(CancelWorkers.UI_HOOK);
		}
    
    	Utils.noToolBarFocus(retval);
    	
    	// A zero minimum size lets the layout shrink the toolbar below its preferred size.
    	retval.setMinimumSize(new Dimension(0, 0));  // force to be small
    	
    	return retval;
    }
	
	/**
	 * Reads each hook's enabled state at build time, so disabled actions are left out instead of
	 * shown greyed.
	 */
	private static void addHook(final List<UIHook> hooks, final UIHook hook)
    {
		if(hook.isEnabled()) hooks.add(hook);
    }
    
	/**
	 * A null entry marks a separator; none is added to an empty list or right after another
	 * marker, so groups whose hooks are all disabled leave no double separator.
	 */
	private static void addSeparatorHook(final List<UIHook> hooks)
    {
		// don't add consecutive separators to the hooks list
		
		if(hooks.size() > 0 && hooks.get(hooks.size() - 1) != null)
			hooks.add(null);
    }

    /**
     * Turns null entries into separators except at the first and last positions; if every hook
     * after the final marker is disabled, that trailing null is skipped.
     */
    private static JPopupMenu generateContextMenu(final List<UIHook> hooks)
    {
        final JPopupMenu c = new JPopupMenu();
        
        for(int i = 0; i < hooks.size(); ++i) {
        	final UIHook h = hooks.get(i);
        	
        	if(h != null) // is a hook
        		c.add(h);
        	else if(i > 0 && i < hooks.size() - 1) // is a separator
        		c.addSeparator();
        }
        
        return c;
    }
	
	/**
	 * Builds a context menu containing only the currently enabled actions.
	 */
	public static JPopupMenu getContextMenu()
	{
		final List<UIHook> hooks = new ArrayList<UIHook>();
		
		addHook(hooks, EnableAction.UI_ENABLE_HOOK);
		addHook(hooks, EnableAction.UI_DISABLE_HOOK);
		addHook(hooks, SelectChildren.UI_HOOK);
		addHook(hooks, SelectInvalidObjs.UI_HOOK);

		addSeparatorHook(hooks);

		addHook(hooks, SetActiveFloor.UI_HOOK);
		addHook(hooks, NewGroup.UI_HOOK);
		addHook(hooks, ChangeGroupAction.UI_HOOK);
		addHook(hooks, Delete.UI_HOOK);
		addHook(hooks, RenameAction.UI_HOOK);
		addHook(hooks, SortAlphaAction.UI_HOOK);
		addHook(hooks, NewAgentSeeds.UI_HOOK);
		addSeparatorHook(hooks);
		
		addHook(hooks, SelectOccupants.UI_HOOK);
		addHook(hooks, SelectConnectedComps.UI_HOOK);
		addHook(hooks, AddOccupants.UI_HOOK);
		addSeparatorHook(hooks);
		
		addHook(hooks, MergeGeom.UI_HOOK);
		addHook(hooks, SeparateGeom.UI_HOOK);
		addHook(hooks, SetZAction.UI_HOOK);

		addSeparatorHook(hooks);
		
		addHook(hooks, Hide.UI_HOOK);
		addHook(hooks, Show.UI_HOOK);
		addHook(hooks, FilterVisible.UI_HOOK);
		addHook(hooks, ShowAll.UI_HOOK);
		
		addSeparatorHook(hooks);

		addHook(hooks, EditProps.UI_HOOK);
		
		return generateContextMenu(hooks);
	}
	

	
	public final static Object PATHFINDER_INIT = "MerlinApp.PATHFINDER_INIT";
	/**
	 * Blocks the calling thread on the application object's monitor until notifyAwaiting runs; it
	 * waits on no condition, so any notifyAll on that object wakes it. Returns false only if
	 * interrupted.
	 */
	public static boolean waitOn()
	{
		synchronized(getApp()) {
			try {
				getApp().wait();
				return true;
			}
			catch(final InterruptedException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	/**
	 * Wakes every thread blocked in waitOn.
	 */
	public static void notifyAwaiting()
	{
		synchronized(getApp()) {
			getApp().notifyAll();
		}
	}
	
	// public members
	
	public static MerlinApp getApp() {
		return (MerlinApp) Application.getApp();
	}

	public MerlinData getData() {
		return d_data;
	}

	public ModelView getModelView() {
		return d_mv;
	}

	public void quit() {
		// With simulations running, anything but OK aborts the quit before any state is touched.
		if(RunInferno.COUNT > 0) {
			final int reply = JOptionPane.showConfirmDialog(getMainFrame(), String.format(Intl.__("Exit and terminate %d simulation(s)?"), RunInferno.COUNT), Intl.__("Simulation(s) in Progress"), JOptionPane.OK_CANCEL_OPTION);

			if(reply != JOptionPane.OK_OPTION) {
				return;
			}
		}
		
		// Recent files are stored and workers shut down before the save prompt, so they have
		// already happened if that prompt is cancelled.
		d_recentFilesAction.store(d_props);
		
		// shutdown any running simulations
		d_data.shutdownWorkers(true);

		// The license is closed and the base class quits only when the save prompt lets the exit
		// proceed.
		if(promptSaveIfModified()) {
			d_licenseMgr.closeLM();
			super.quit();
		}
	}

	public boolean promptSaveIfModified() {
		// The modified flag is read under the data's read lock, which is released before any
		// dialog opens.
		d_data.beginRead();
		final boolean isModified = d_data.modified;
		d_data.endRead();
		
		if(isModified) {
			final String msg = Intl.__("Save changes to current model?");
			final String title = Intl.__("Save Changes");

			final int reply = JOptionPane.showConfirmDialog(
				getActiveFrame(), msg, title, JOptionPane.YES_NO_CANCEL_OPTION);

			// Yes returns the save's own result, No proceeds without saving, and Cancel or closing
			// the dialog keeps the application open.
			switch(reply) {
			case JOptionPane.YES_OPTION:
				return Save.saveToFile(this, d_data, false);
			case JOptionPane.NO_OPTION:
				return true;
			case JOptionPane.CANCEL_OPTION:
				return false;
			default:
				return false;
			}
		} else {
			return true;
		}
	}

	private String getDefaultLicenseDir() {
		final String sep = File.separator;
		// The directory is built under the folder named by the ALLUSERSPROFILE environment
		// variable.
		final String common = System.getenv("ALLUSERSPROFILE");
		return common + sep + "Application Data" + sep +
				"Pathfinder" + sep + "license";
	}

	/**
	 * Defaults from the model view and snapshot dialog are gathered with the license settings; an
	 * empty server value makes checkLicense use LicenseDir.
	 */
	public Properties getDefaultProperties() {
		final Properties props = new Properties();

		ModelView.getDefaultPreferences(props);
		SnapshotDialog.getDefaultPrefs(props);

		props.setProperty("AnnotateFloorNames", Boolean.toString(true));

		props.setProperty("LicenseDir", getDefaultLicenseDir());
		props.setProperty("LicenseServer", ""); 	
	
		return props;
	}

	/**
	 * Writes the unit system name that the constructor reads back at the next start, along with
	 * view and color settings, before the base class saves.
	 */
	public void savePreferences() {
		d_mv.savePreferences();
		setPreference("KEY_UNITSYSTEM_PROP", d_data.getUnitSystem().getSystemName());
		d_colorMgr.store(d_props);
		super.savePreferences();
	}

	public UnitSystem getUnitSystem() {
		return d_data.getUnitSystem();
	}

	public void applyPrefs() {
		// The vertex-buffer preference is inverted: turning vertex buffers off forces immediate
		// mode.
		d_mv.forceImmediate(!getBooleanPreference("ModelView.useVertexBuffers"));

		d_mv.useHardwareSkinning(getBooleanPreference("ModelView.useHardwareSkinning"));
	}
	
	public MerlinColors getColorManager() {
		return d_colorMgr;
	}
}
