/*
 * Starts and runs the main Swing window of a model editor built around a PyroMod mediator, and
 * handles new, open, save, FDS import and export, licensing and autosave. main builds the app on
 * the event thread, loads preferences, and calls showApp to lay out the tree view, the tabbed 3D,
 * 2D and record views, menus and toolbar and to check the license; only after that does it open a
 * file named on the command line. Observers on the mediator's events keep the modified flag, the
 * window title, the autosave timer and the export actions current. Changing tabs rebuilds the view
 * menu and the tool rows above the render component.
 */
package eltabex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jscience.physics.units.NonSI;

import eltabex.domain.INamed;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.managers.IPyroManager;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.Reaction;
import eltabex.gui.ActivationDlg;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.PreferencesDialog;
import eltabex.gui.PyroLicensePrompts;
import eltabex.gui.ReplaceDlg;
import eltabex.gui.SnapshotDialog;
import eltabex.io.ImportFDSFile;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.mv.ModelView;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.recordview.RecordView;
import eltabex.treeview.PyroTreeView;
import eltabex.unitsystem.EnglishUS;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.Document;
import melvotra.gui.GridBagUtil;
import melvotra.gui.MRUListener;
import melvotra.gui.MRUMenu;
import melvotra.gui.Modifiable;
import melvotra.gui.MultiLineLabel;
import melvotra.gui.MutuallyExclusiveAction;
import melvotra.gui.SelectableActionListener;
import melvotra.gui.SplashScreen;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorMgrMenu;
import melvotra.gui.colorscheme.ColorScheme;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiExceptionError;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiMenu;
import melvotra.gui.guiPanel;
import melvotra.io.ExampleFileFilter;
import melvotra.io.MRUFileList;
import melvotra.units.UnitDouble;
import melvotra.util.Disposable;
import melvotra.util.DisposableCounter;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**

 * This is the main EltaBex class to start the GUI.
 * One can also start the GUI with an initial PSM file.
 * Example: java EltaBex file.psm
 */
public class EltaBex extends Application implements Disposable 
{
	/**
	 * Created by the static initializer unless the "nosplash" system property is set, so it may be
	 * null; showApp checks for null before hiding it.
	 */
	private static melvotra.gui.SplashScreen	d_splash;
	/**
	 * Set in showApp when the license manager starts. The license menu items, the About text,
	 * RemoveLicenseAction and quit all read it.
	 */
	private EltaBexLM d_licenseMgr;

	/**
	 * Replaced by createDocument, which releases the previous mediator first. This is the only
	 * assignment in this class, so the constructor relies on it already being set when it
	 * registers observers.
	 */
	private PyroMod d_mediator;

	/**
	 * Absolute path of the current .psm model, or null while the model has never been saved.
	 * doSave and setFilename set it, resetView clears it, and updateTitle shows "Untitled" for
	 * null.
	 */
	private String d_filename;

	/**
	 * Loaded from d_props in the constructor and written back in savePreferences; doSave records
	 * each saved path through d_mruModelMenu.
	 */
	private MRUFileList d_mruModelFiles;
	private MRUMenu d_mruModelMenu;
	
	/**
	 * Uses the entry prefix "MRU_FDS." so its keys in the shared properties stay apart from the
	 * model file list, which keeps the default prefix.
	 */
	private MRUFileList d_mruFDSFiles;
	private MRUMenu d_mruFDSMenu;

	/**
	 * Loaded from and stored to d_props like the MRU lists; the color scheme menu and ModelView
	 * share this instance.
	 */
	private EltaBexColors d_colorManager;
	private ColorMgrMenu d_colorMenu;

	/**
	 * Single source of the "modified" state used by the title, the save prompts and autosave;
	 * createModelView registers the snapper and record view with it as extra targets.
	 */
	private ModifiedDomainListener d_modifiedTracker;

	private PyroTreeView d_treeView;
	/**
	 * Created in createModelView, so it stays null until showApp runs; writeModel returns false
	 * without writing while it or the snapper is null.
	 */
	private ModelView d_3dView;
	/**
	 * Grid snapper passed to the ModelView; its spacing comes from DefaultSnapSpacing and is
	 * written into each saved model.
	 */
	private SnapToGrid d_snapToGrid3D;

	private RecordView d_recordView;

	/**
	 * Tabs are added in the order 3D, 2D, Record, which is what the VIEW_ index constants below
	 * rely on.
	 */
	private JTabbedPane d_mainView;

	/**
	 * Tab indices of d_mainView; createViewMenu, ViewChangeListener and the select actions compare
	 * getSelectedIndex against them.
	 */
	private final static int VIEW_3D = 0;
	private final static int VIEW_2D = 1;
	private final static int VIEW_RECORDS = 2;

	/**
	 * d_3DPanel holds d_3DTopPanel, which holds the render component; clear3dPanels removes
	 * everything else so the select methods can rebuild the tool rows around it.
	 */
	private JPanel d_3DTopPanel;
	private JPanel d_3DPanel;
	private JPanel d_recordPanel;

	private ViewChangeListener d_viewChangeListener;

	private NewAction d_newAction;
	private OpenAction d_openAction;
	private SaveAction d_saveAction;
	private SaveAsAction d_saveAsAction;
	private PreferencesAction d_prefsAction;

	private ReadFDS5FileAction d_readFDS5FileAction;
	private DXFConvertAction d_convertDXFAction;

	private ScreenShotAction d_screenShotAction;

	private WriteFDSFileAction d_writeFDSFileAction;
	private ExportSurfaceDatabaseFileAction d_exportMatDBFileAction;
	private ExportReactionDatabaseFileAction d_exportReacDBFileAction;

	private JMenuBar d_mainMenuBar = null;
	
	private JMenu d_fileMenu;
	private JMenu d_editMenu;
	private JMenu d_modelMenu;
	private JMenu d_deviceMenu;
	private JMenu d_outputMenu;
	private JMenu d_fdsMenu;
	private JMenu d_viewMenu;
	private JMenu d_helpMenu;

	/**
	 * Chosen in the constructor from UnitSystemProp, changed by UnitsAction, and written back by
	 * savePreferences.
	 */
	private UnitSystem d_unitSystem;
	/**
	 * These strings are keys into the application's properties; several get their defaults in
	 * getDefaultProperties.
	 */
	public static final String SortTreeProp = "Tree.sort";

	// 3D Stuff
	public static final String ShowGridProp = "3D.showGrid";
	public static final String ShowBoundaryProp = "3D.showBoundary";
	public static final String ShowBoundaryLinesProp = "3D.showBoundaryLines";
	public static final String ShowThcpProp = "3D.showThcp";
	public static final String ShowHeatDetectorProp = "3D.showHeatDetectors";
	public static final String ShowSmodProp = "3D.showSmod";
	public static final String ShowSprkProp = "3D.showSprk";
	public static final String UseSVNavProp = "3D.useSVNav";
	public static final String DefaultSnapSpacing = "FPE.snap.defaultSpacing";

	// FPE Stuff
	public static final String ShowSystemMouseProp = "FPE.mouse.showSystem";
	public static final String ShowGuidesProp = "FPE.mouse.showGuides";
	public static final String ShowOriginProp = "FPE.showOrigin";
	public static final String ShowTexturesProp2D = "FPE.showTextures";
	public static final String ShowTexturesProp3D = "3D.showTextures";

	public static final String ShowOutlinesProp2D = "FPE.showOutlines";
	public static final String ShowOutlinesProp3D = "3D.showOutlines";

	public static final String DrawWireframeProp2D = "FPE.drawWireframe";
	public static final String DrawWireframeProp3D = "3D.drawWireframe";

	public static final String UseSmoothLightingProp2D = "FPE.useSmoothLighting";
	public static final String UseSmoothLightingProp3D = "3D.useSmoothLighting";

	// last dialog sizes
	public static final String LastHeatDetectorDlgSizeX = "Dialog.size.x.heatDetectors";
	public static final String LastHeatDetectorDlgSizeY = "Dialog.size.y.heatDetectors";
	public static final String LastSlcfDlgSizeX = "Dialog.size.x.slcf";
	public static final String LastSlcfDlgSizeY = "Dialog.size.y.slcf";
	public static final String LastPl3dDlgSizeX = "Dialog.size.x.pl3d";
	public static final String LastPl3dDlgSizeY = "Dialog.size.y.pl3d";
	public static final String LastBndfDlgSizeX = "Dialog.size.x.bndf";
	public static final String LastBndfDlgSizeY = "Dialog.size.y.bndf";
	public static final String LastIsofDlgSizeX = "Dialog.size.x.isof";
	public static final String LastIsofDlgSizeY = "Dialog.size.y.isof";
	public static final String LastThcpDlgSizeX = "Dialog.size.x.thcp";
	public static final String LastThcpDlgSizeY = "Dialog.size.y.thcp";
	public static final String LastRampDlgSizeX = "Dialog.size.x.ramp";
	public static final String LastRampDlgSizeY = "Dialog.size.y.ramp";
	public static final String LastManageFloorsDlgSizeX = "Dialog.size.x.manageFloors";
	public static final String LastManageFloorsDlgSizeY = "Dialog.size.y.manageFloors";
	public static final String LastEditIsofDlgSizeX = "Dialog.size.x.editIsof";
	public static final String LastEditIsofDlgSizeY = "Dialog.size.y.editIsof";
	public static final String LastConfigureBGImageX = "Dialog.size.x.bgImage";
	public static final String LastConfigureBGImageY = "Dialog.size.y.bgImage";

	/**
	 * Read in the constructor into d_fdsRenderProps and written back from it in savePreferences.
	 */
	public static final String FDSFormatProp = "FDS.smartFormat";

	/**
	 * Holds a unit system name; the constructor selects the English system only on an exact name
	 * match.
	 */
	public static final String UnitSystemProp = "EltaBex.UnitSystem";
	public static final String LicenseDirProp = "EltaBex.licenseDir";
	/**
	 * Defaults to an empty string, which makes getLicenseSearchPath fall back to LicenseDirProp.
	 */
	public static final String LicenseServerProp = "EltaBex.licenseServer";

	/**
	 * Holds a directory, not a file: setLastDir stores the parent of a chosen file under this key.
	 */
	public static final String LastPSMFileDirProp = "File.lastDir.PSMFile";
	public static final String LastFDSDatabaseDirProp = "File.lastDir.FDSDatabase";
	
	public static final String LastScreenShotAbsoluteProp = "File.lastAbs.ScreenShot";
	
	public static final String LastScreenShotWidth = "File.screenShot.width";
	public static final String LastScreenShotHeight = "File.screenShot.height";
	public static final String LastScreenShotPyroButton = "File.screenShot.pyroButton";
	
	public static final String POVScreenShotAntiAlias = "File.screenShot.AntiAlias";
	public static final String POVScreenShotShadows = "File.screenShot.Shadows";
	public static final String POVScreenShotPOVFile = "File.screenShot.POVFile";
	
	/**
	 * Path of the external DXF converter run by DXFConvertAction; defaults under the install
	 * directory.
	 */
	public static final String DXFLocation = "DXFLocation";
	
	/**
	 * Any non-null value turns on safe mode in the constructor; quit removes the key from d_props
	 * before super.quit.
	 */
	public static final String SafeModeProp = "SafeMode";

	/** name of default fds file */
	public static final String DEF_DATABASE_FILENAME = "property library.fds";
	
	/** full path to the default database file */
	public static String DEF_DATABASE_FILEPATH = null;

	/**
	 * Display name for the sketch grid, passed through the localization lookup once at class load.
	 */
	public static final String SKETCH_GRID_NAME = Intl.__("Sketch Grid");

	/**
	 * Filled from "-sz" and "-loc" arguments by procArgs and applied to the frame in showApp when
	 * not null.
	 */
	private Pair size = null;
	private Pair location = null;
	
	/**
	 * Static so main's Runnable can read it; procArgs sets it to the first argument naming an
	 * existing file.
	 */
	static String file = null;
	
	private static final int TRIAL_VER = 8;
	private static final int DATE_LEVEL = 24;

	/**
	 * acquire and release delegate to this counter.
	 */
	private DisposableCounter d_dc = new DisposableCounter();

	private StringTokenizer st;

	/**
	 * Managed only by updateAutosave: created when autosave is enabled, ended and set to null when
	 * it is turned off. It stays null if the constructor's autosave flag was false.
	 */
	private AutoSave d_autosave;
	private AutoSaveListener d_autosaveListener;

	/**
	 * Decides whether getToolPrefKey returns the "_x64" preference keys.
	 */
	private boolean d_use64BitBinaries = false;

	/**
	 * Passed to the FDS renderer in writeFDSFile; only its easy-read format flag is set from
	 * preferences here.
	 */
	private final FDSRenderProps d_fdsRenderProps = new FDSRenderProps();
	
	/**
	 * Runs when the class is loaded, before main, so the splash image appears before any window is
	 * built.
	 */
	static 
	{
		if(System.getProperty("nosplash") == null)
		{
			d_splash = new melvotra.gui.SplashScreen(EltaBex.class.getResource("EltaBexSplash.jpg"));
		}
	
		// Loads the native libraries that setNativeInstallDir needs; System.loadLibrary throws
		// UnsatisfiedLinkError if one is absent, which fails class initialization.
		loadLibraries();
	}

	/**
	 * main EltaBex method
	 * Creates a EltaBex 
	 * @param args Command Line Arguments
	 */
	public static void main(final String[] args) {
		// start
		SwingUtilities.invokeLater(new Runnable(){

			// The whole startup runs on the event thread. Preferences load before showApp builds
			// the views that read them, and the command line file opens last, after the frame and
			// the license check exist.
			public void run() {
				EltaBex sPS;
				sPS = new EltaBex(args,true);
				
				sPS.processDoubleDashArguments(args);

				sPS.killOtherApps();
				sPS.loadPreferences();
				sPS.showApp();

				sPS.processArguments(args);
				
				if(file !=null)
				{
					System.out.println(file);
					PyroMod pyMod = sPS.getMediator();
					OpenModelTask tsk = new OpenModelTask(sPS,pyMod,file);
					pyMod.getTaskManager().exec(tsk,"Open EltaBex File");
					
					// success() is read straight after exec; when the file given on the command
					// line cannot be opened, the process ends with status 0.
					if(!tsk.success())
					{
						System.exit(0);
					}
				}
			}
		});
	}
	
	// No argument version
	public EltaBex() {
		// Same as the two-argument constructor with no arguments and autosave off.
		this(false);
	}
	
	/**
	 * Default Constructor. 
	 * Starts the GUI
	 * @param autosave start Autosave feature
	 */
	public EltaBex(boolean autosave) {
		// Passes an empty argument array, so is64BitSet finds nothing and 64-bit tools depend only
		// on the VM.
		this(new String[] {},autosave);
	}

	/**
	 * Matches the exact argument "-x64": {"-x64","m.psm"} gives true, while "-X64" or "-x64=1"
	 * give false.
	 */
	private static boolean is64BitSet(String[] args)
	{
		for (String arg : args)
		{
			if (arg.equals("-x64"))
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * For example true gives "EltaBex x64 Edition" and false gives "EltaBex"; updateTitle appends
	 * the file part.
	 */
	private static String getFrameTitleBase(boolean is64BitVM)
	{
		return "EltaBex" + (is64BitVM ? " x64 Edition" : "");
	}

	/**
	 * Arguments Constructor. 
	 * Starts the GUI
	 * @param cmdLineArgs Command Line Arguments
	 * @param autosave start Autosave feature
	 */
	public EltaBex(String[] cmdLineArgs, boolean autosave) 
	{
   		// The super constructor must run first; everything below reads d_props, getMainFrame or
   		// d_mediator, which exist only after it.
   		super("EltaBex", cmdLineArgs);

   		// Needs the native library from the static initializer, since setNativeInstallDir is a
   		// native method.
   		setNativeInstallDir(getInstallDir());

		// True on a 64-bit VM or when "-x64" was passed; after this the tool getters read the
		// "_x64" preference keys.
		d_use64BitBinaries = is64BitVM() || is64BitSet(cmdLineArgs);

		getMainFrame().setTitle(getFrameTitleBase(d_use64BitBinaries));

		// In safe mode three drawing preferences are forced to false before the views that read
		// them are created.
		String safeMode = getPreference(SafeModeProp);
		
		if(safeMode != null)
		{
			System.out.println("Starting in SAFE MODE");
			
			setBooleanPreference("EnableColorBufferDrawing",false);
			setBooleanPreference("EnableDepthBufferDrawing",false);
			setBooleanPreference("UseVertexBuffers", false);
		}
		
		// Any value other than the English system's name, the SI default included, selects SI.
		String unitSystemPref = getPreference(UnitSystemProp);
		if (unitSystemPref.equals(EnglishUS.getInstance().getSystemName()))
		{
			d_unitSystem = EnglishUS.getInstance();
		}
		else
		{
			d_unitSystem = SIUS.getInstance();
		}

		// The two lists must load before showApp builds the File menu, whose MRU submenus wrap
		// them.
		d_mruModelFiles = new MRUFileList();
		d_mruModelFiles.load(d_props);
		
		d_mruFDSFiles = new MRUFileList();
		d_mruFDSFiles.setEntryPrefix("MRU_FDS.");
		d_mruFDSFiles.load(d_props);

		d_colorManager = new EltaBexColors();
		d_colorManager.load(d_props);

		// event handling
		d_modifiedTracker = new ModifiedDomainListener();
		// Registered here, before any view exists, so model changes from the start reach the
		// modified flag.
		d_mediator.getEvents().addObserver(d_modifiedTracker);

		// actions - allocate this stuff after we've got the UnitSystem
		// figured out
		Actions.init(d_mediator);

		d_newAction = new NewAction();
		d_openAction = new OpenAction();
		d_saveAction = new SaveAction();
		d_saveAsAction = new SaveAsAction();
		d_prefsAction = new PreferencesAction();

		// import/export
		d_readFDS5FileAction = new ReadFDS5FileAction();
		d_convertDXFAction = new DXFConvertAction();

		d_screenShotAction = new ScreenShotAction();
		d_writeFDSFileAction = new WriteFDSFileAction();
		d_exportMatDBFileAction = new ExportSurfaceDatabaseFileAction();
		d_exportReacDBFileAction = new ExportReactionDatabaseFileAction();

		d_fdsRenderProps.setEasyReadFormat(getBooleanPreference(FDSFormatProp));
		
		// Builds the default property library path from the install directory, for example
		// "/opt/app" gives "/opt/app/samples/property library.fds".
		String installDir = Application.getApp().getInstallDir();
		
		StringBuffer sb = new StringBuffer(installDir);
		sb.append(File.separator);
		sb.append("samples");
		sb.append(File.separator);
		sb.append(DEF_DATABASE_FILENAME);
		// The result is stored in the static DEF_DATABASE_FILEPATH, so each construction
		// overwrites it.
		DEF_DATABASE_FILEPATH =
			sb.toString().replaceAll("/",File.separator);
		
		// Called once here and again whenever the main frame is activated, through the listener
		// below.
		Actions.applicationActivated(this);

		// Forwards to the private windowActivated, which re-runs Actions.applicationActivated with
		// this app.
		getMainFrame().addWindowListener(new WindowAdapter(){

			public void windowActivated(WindowEvent e) {
				EltaBex.this.windowActivated(e);
			}
		});
		
		// AutoSaveListener only updates the timer; updateAutosave(false) creates it now if the
		// "UseAutosave" preference is on.
		if (autosave == true) 
		{
			// detect when the model has actually changed.
			d_autosaveListener = new AutoSaveListener();
			d_mediator.getEvents().addObserver(d_autosaveListener);

			// use preference setting to turn auto-saving on
			updateAutosave(false);
		}
		
		// Unless started with -Ddebug, uncaught exceptions go to CrashCatcher through the default
		// uncaught exception handler, which the event thread also uses.
		if (System.getProperty("debug") == null)
		{
			Thread.setDefaultUncaughtExceptionHandler( (t, e) -> new CrashCatcher().handle(e) );
	    }
	}

	/**
	 * Handles one argument. "-sz800,600" drops the 3-character prefix and tokenizes "800,600" into
	 * Pair(800,600), and "-loc10,20" gives Pair(10,20). Only the first of each is kept: a second
	 * "-sz" falls through to "Unused Parameter". A bare name sets file only if the file exists,
	 * "-D" arguments are ignored, and a value without two integers throws from parseInt or
	 * nextToken.
	 */
	public void procArgs(String arg)
	{
		if(arg.startsWith("-sz")
			&& size == null) // check for size
		{
			st = new StringTokenizer(arg.substring(3,
					arg.length()), ","); // tokenize size Parameters
			size = new Pair(
					Integer.parseInt(st.nextToken()),
					Integer.parseInt(st.nextToken()));
		}else if(arg.startsWith("-loc")
				&& location == null) // check for Location
		{
			st = new StringTokenizer(arg.substring(4,
					arg.length()), ","); // tokenize Location Parameters
			location = new Pair(
					Integer.parseInt(st.nextToken()),
					Integer.parseInt(st.nextToken()));
		}else if(file == null
				&& !arg.startsWith("-")) // check file
		{
			
			// Only existence is checked here; whether the file is a readable model is left to
			// OpenModelTask in main.
			File f = new File(arg);

			if(f.exists())
			{
				file = arg;
			}
			else
			{
				System.out
						.println("Invalid File Name: "
								+ arg);
			}

		}else if(arg.startsWith("-D")) // ignore
		{
			
		}else
		{
			// Reached for unknown dash options and for extra file names after the first valid one.
			System.out.println("Unused Parameter: "
					+ arg);
		}
	}
	

	/**
	 * Reference counting is delegated to DisposableCounter with this object as the owner.
	 */
	public void acquire() {
		d_dc.acquire(this);
	}

	public void release() {
		d_dc.release(this);
	}

	/**
	 * Method to clean up memory 
	 */
	public void dispose() {
		// Releases the mediator and the 3D view, the two objects this class creates and holds.
		theUtil.release(d_mediator);
		theUtil.release(d_3dView);
	}

	/**
	 * Return the EltaBex application instance
	 * @return EltaBex
	 */
	public static EltaBex getApp_2() {
		// The cast throws ClassCastException if the running Application is not an EltaBex.
		return (EltaBex) Application.getApp();
	}

	/**
	 * Gets the directory containing the texture database.
	 * @return a File object that describes the texture database
	 */
	public File getDatabaseDir() {
		// Starts from the temp directory and switches to the "fds" resource on the class path when
		// found. URL paths are percent-encoded, so "/app/my%20dir/fds" decodes to "/app/my
		// dir/fds". "+" is turned into "%2B" first because URLDecoder reads a bare "+" as a space,
		// so "a+b" survives as "a+b". The result is null only if UTF-8 decoding is unsupported.
		String rawPath = System.getProperty("java.io.tmpdir");
		URL dbDir = ClassLoader.getSystemResource("fds");
		if (dbDir != null)
			rawPath = dbDir.getFile();
		else
			System.err.println(
				"PyroMod Warning: unable to loacate DB directory: /fds");
	
		// handle special characters
		File fdsDir = null;
		try {
			fdsDir = new File(URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return fdsDir;
	}
	
	/**
	 * Gets the directory containing the texture database. This directory can
	 * be overridden using a system setting (texture.dir)
	 * @return a File object that describes the texture database
	 */
	public File getTextureDBDir() {
		// A "texture.dir" preference wins only if it names a readable directory; otherwise a
		// message is printed and the database directory is used.
		String dir = getPreference("texture.dir");
		if (dir != null) {
			File altDir = new File(dir);
			if (altDir.isDirectory() && altDir.canRead()) {
				return altDir;
			} else {
				System.err.println("rejecting invalid texture dir: " + dir);
			}
		}
		return getDatabaseDir();
	}
	
	
	/**
	 * get application Properties
	 * @return Properties object
	 */
	public Properties getDefaultProperties() {
		// Defaults for preferences; ModelView adds its own keys, DefaultSnapSpacing among them
		// presumably, through getDefaultPreferences.
		Properties p = new Properties();

		// tree and mouse preferences
		p.setProperty(SortTreeProp, Boolean.FALSE.toString());
		p.setProperty(ShowSystemMouseProp, Boolean.FALSE.toString());
		p.setProperty(ShowGuidesProp, Boolean.TRUE.toString());
		p.setProperty(ShowOriginProp, Boolean.TRUE.toString());

		// model view preferences
		ModelView.getDefaultPreferences(p);

		// FDS preferences
		p.setProperty(FDSFormatProp, Boolean.TRUE.toString());

		// EltaBex preferences
		p.setProperty(UnitSystemProp, SIUS.getInstance()
			.getSystemName());
		
		String dirSep = File.separator;

		// MPOV Location
		p.setProperty("MPOVLocation","C:\\Documents and Settings\\user\\My Documents\\megapov-1.2.1-windows\\bin\\megapov.exe");
		
		// DXF Location
		p.setProperty(DXFLocation,
				Application.getApp().getInstallDir()
				+ dirSep + "dxf2fds" + dirSep + "DXF2FDS.exe");

		// fds64 differs from fds32 only when the "fds.dir" system property names another folder;
		// by default both are installDir/fds/.
		String fds32 = Application.getApp().getInstallDir() + dirSep + "fds" + dirSep;
		String fdsDir = System.getProperty("fds.dir", "fds");
		String fds64 = Application.getApp().getInstallDir() + dirSep + fdsDir + dirSep;
		//Default Sim locations
		p.setProperty("SVLocation", fds32 + "smokeview.exe");
		// The 64-bit Smokeview and runfds keys (here and below) point into the 32-bit folder, so
		// getToolPrefKey changes only the key for them.
		p.setProperty("SVLocation_x64", fds32 + "smokeview.exe");

		p.setProperty("FDSLocation", fds32 + "fds5.exe");
		p.setProperty("FDSParallelUseMpi", Boolean.TRUE.toString());
		p.setProperty("FDSLocation_x64", fds64 + "fds5_win64.exe");

		p.setProperty("FDSMPILocation", fds32 + "fds5_mpi.exe");
		p.setProperty("FDSMPILocation_x64", fds64 + "fds5_mpi_win64.exe");

		p.setProperty("FDSOPENMPLocation", fds32 + "fds5_openmp.exe");
		p.setProperty("FDSOPENMPLocation_x64", fds64 + "fds5_openmp_win64.exe");
		
		p.setProperty("RUNFDSLocation",fds32 + "runfds.exe");
		p.setProperty("RUNFDSLocation_x64",fds32 + "runfds.exe");
			
		p.setProperty("MPIEXECLocation", fds32 + "mpiexec.exe");
		p.setProperty("MPIEXECLocation_x64", fds64 + "mpiexec.exe");
			
		// The 32-bit and 64-bit setups get different SMPD ports, read through getSmpdPort.
		p.setProperty("SMPDPort","52200");
		p.setProperty("SMPDPort_x64","52300");

		//Autosave default
		p.setProperty("UseAutosave", Boolean.TRUE.toString());
		// Interval in minutes as text; updateAutosave parses it and keeps AutoSave.DEF_PERIOD if
		// parsing fails.
		p.setProperty("AutosaveInterval", "10.0");

		// experimental
		p.setProperty("EnableRecordPreview", Boolean.FALSE.toString());

		// Licensing Properties
		p.setProperty(LicenseDirProp, getDefaultLicenseDir());
		// Empty by default, so getLicenseSearchPath uses the license directory unless a server is
		// entered.
		p.setProperty(LicenseServerProp, "");

		// Initial snapshot size of 1024 by 768, shown by the snapshot dialog.
		p.setProperty(LastScreenShotWidth, "1024");
		p.setProperty(LastScreenShotHeight, "768");

		p.setProperty(LastScreenShotPyroButton, Boolean.TRUE.toString());

		p.setProperty(POVScreenShotAntiAlias, Boolean.FALSE.toString());
		p.setProperty(POVScreenShotShadows, Boolean.TRUE.toString());
		p.setProperty(POVScreenShotPOVFile, Boolean.FALSE.toString());

		// Start directory for database export choosers, stored under LastFDSDatabaseDirProp.
		p.setProperty(LastFDSDatabaseDirProp,Application.getApp().getInstallDir()
				+ dirSep + "fds");
		
		// rasterization options
		new RasterizationOptions();
		return p;
	}

	public boolean use64BitTools()
	{
		return d_use64BitBinaries;
	}

	/**
	 * For example with 64-bit tools on, getFDSLocation reads "FDSLocation_x64", which defaults to
	 * installDir/<fds.dir>/fds5_win64.exe.
	 */
	private String getToolPrefKey(String key32, String key64)
	{
		return use64BitTools() ? key64 : key32;
	}
	
	public String getFDSLocation()
	{
		return getPreference(getToolPrefKey("FDSLocation","FDSLocation_x64"));		
	}

	public String getRunFDSLocation()
	{
		return getPreference(getToolPrefKey("RUNFDSLocation","RUNFDSLocation_x64"));
	}

	public String getFDSMPILocation()
	{
		return getPreference(getToolPrefKey("FDSMPILocation","FDSMPILocation_x64"));		
	}

	public String getMPIExecLocation()
	{
		return getPreference(getToolPrefKey("MPIEXECLocation","MPIEXECLocation_x64"));		
	}

	public String getFDSOpenMpLocation()
	{
		return getPreference(getToolPrefKey("FDSOPENMPLocation","FDSOPENMPLocation_x64"));		
	}

	public String getSmpdPort()
	{
		return getPreference(getToolPrefKey("SMPDPort","SMPDPort_x64"));
	}

	public String getSmokeviewLocation()
	{
		return getPreference(getToolPrefKey("SVLocation","SVLocation_x64"));				
	}


	/**
	 * The default license directory
	 * @return path of the default license directory
	 */
	private String getDefaultLicenseDir() {
		String dirSep = File.separator;
		// If ALLUSERSPROFILE is unset, String.valueOf(null) makes the path start with the text
		// "null".
		String programData = System.getenv("ALLUSERSPROFILE");
		// Joins profile dir, "Application Data", the app folder and "license" with the platform
		// separator.
		return new StringBuilder(String.valueOf(programData)).append(dirSep).append("Application Data").append(
				dirSep).append("EltaBex").append(dirSep).append("license")
				.toString();
	}

	/**
	 * 
	 * @return user supplied License directory or Server address
	 */
	public String getLicenseSearchPath() {
		// A non-empty license server setting takes precedence over the license directory.
		String loc = getPreference(EltaBex.LicenseServerProp);
		if (loc.equals("")) {
			loc = getPreference(EltaBex.LicenseDirProp);
		}
		return loc;
	}

	public AutoSave getAutoSave() {
		return this.d_autosave;
	}
	
	/**
	 * @return FDS Render Properties
	 */
	public FDSRenderProps getFDSRenderProps() {
		return this.d_fdsRenderProps;
	}

	/** shows the application */
	public void showApp() {
		// Tooltips become heavyweight windows, matching nowCreateMenuBar, which does the same for
		// popup menus.
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

		JFrame frame = getMainFrame();

		// Size and location stay null unless procArgs parsed "-sz" or "-loc" before this call.
		if(size!=null)
		{
			Dimension d = new Dimension(size.getA(), size.getB());
			frame.setSize(d);
		}
		if(location!=null)
		{
			Point p = new Point(location.getA(), location.getB());
			frame.setLocation(p);
		}

		// The icon comes from the system class loader; a missing resource yields a null URL here.
		URL url = ClassLoader.getSystemResource("eltabex/icons/EltaBexIcon16.gif");
		frame.setIconImage(Toolkit.getDefaultToolkit().createImage(url));

		// The listener sets the title right away and again after each filename change.
		d_mediator.getEvents().addObserver(new FrameDomainListener(frame));
		// create components... this is a hassle because we need
		// to create the view together with a snapper
		Component leftView = createTreeView();
		Component rightView = createModelView();
		d_mediator.updateGeomSearchesEnabled(d_3dView.isHoleCuttingEnabled());

		Container framePane = frame.getContentPane();
		framePane.setLayout(new BorderLayout());
		// Tree view on the left and tabbed model views on the right, with continuous layout while
		// dragging.
		JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, leftView,
			rightView);
		
		framePane.add(sp, BorderLayout.CENTER);
	    sp.setDividerLocation(250);
		
		// Menus come after the views because createViewMenu reads the selected tab and the
		// ModelView's actions.
		nowCreateMenuBar();
	
		framePane.add(createToolbar(), BorderLayout.NORTH);
		// The frame is shown before the license check, so the activation and queue dialogs open
		// over a visible window.
		frame.setVisible(true);

		if (d_splash != null) {
			d_splash.hideSplash();
		}
	
		Calendar cal = Calendar.getInstance();
		cal.set(2005, Calendar.NOVEMBER, 1);
		Calendar now = Calendar.getInstance();
		long diff = (now.getTimeInMillis() - cal.getTimeInMillis());
		int level = (int) (diff / 2629800000L); //level => months elapsed
		
		// startLM returning false opens the activation dialog; a queued floating license opens a
		// wait dialog. Any Throwable during this prints its trace and ends the process with status
		// -1.
		try {
			d_licenseMgr = new EltaBexLM();
			boolean status = d_licenseMgr.startLM(getLicenseSearchPath());
			if (status == false) {
	
				ActivationDlg rlmdlg
					= new ActivationDlg(getMainFrame(), d_licenseMgr);			
	
				rlmdlg.doModal();
	
			}

			if (d_licenseMgr.inQueue()) {

				FloatingWaitDlg queueDlg = new FloatingWaitDlg(getMainFrame(), d_licenseMgr);
				queueDlg.doModal();
	
			}

		} 
		catch (Throwable everything) {
			everything.printStackTrace();
			System.exit(-1);
		}

		// With no authorization after the dialogs, the app asks to quit through the same path as
		// the Exit item.
		if (d_licenseMgr.isAuthorized() == false) {
			quit();
		}

		boolean userHasBeenNotified = false;

		assert d_licenseMgr.isAuthorized();

		int numLeft = d_licenseMgr.getDaysRemaining();
		// True for 1 to 30 days and for negative counts, false for 0; for example 12 days left
		// shows a reminder with the values 30 and 12. Roaming licenses get no reminder.
		boolean under30Days = (numLeft <= 30 && numLeft != 0);

		if (!userHasBeenNotified && under30Days && !d_licenseMgr.isRoaming()) {
			userHasBeenNotified = true;

			if (EltaBex.d_splash != null)
				EltaBex.d_splash.hideSplash();

			assert d_licenseMgr.isAuthorized();

			PyroLicensePrompts.showRenewReminder(getActiveFrame(), d_licenseMgr,
				30, numLeft);
		}
	}
	
	public File getLastDir(String prefName)
	{
		// Null when the preference is unset, which the file choosers accept as their default
		// directory.
		String pref = getPreference(prefName);
		
		if(pref==null)
			return null;
		else
			return new File(pref);
	}
	
	public void setLastDir(String prefName, File childFile)
	{
		// get my parent
		if (childFile != null)
		{
			// Stores the parent directory, so "/home/u/models/a.psm" saves "/home/u/models". A
			// null file or a bare name with no parent leaves the preference unchanged.
			File parentFile = childFile.getParentFile();
			if (parentFile != null)
			{
				setPreference(prefName, parentFile.getAbsolutePath());
			}
		}
	}
	
	private void windowActivated(WindowEvent e) {
		Actions.applicationActivated(this);
	}
	
	private JToolBar createToolbar() {
		// The order of adds here is the order of the buttons.
		JToolBar tb = new JToolBar();

		tb.add(getNewAction());
		tb.add(getOpenAction());
		tb.add(getSaveAction());
		tb.addSeparator();
		tb.add(getReadFDS5FileAction());
		tb.add(getWriteFDSFileAction());
		tb.addSeparator();

		// edit
		tb.add(Actions.getUndoAction());
		tb.add(Actions.getRedoAction());
		tb.add(Actions.getCutAction());
		tb.add(Actions.getCopyAction());
		tb.add(Actions.getPasteAction());
		tb.add(Actions.getDeleteAction());
		tb.addSeparator();

		tb.add(Actions.getEditNodeAction());
		tb.addSeparator();

		// insert
		tb.add(Actions.getAddWallAction());
		tb.add(Actions.getAddHoleAction());
		tb.add(Actions.getAddVentAction());
		tb.add(Actions.getAddSlabAction());
		tb.add(Actions.getAddPartCloudAction());
		tb.add(Actions.getAddGroupAction());

		// Toolbar buttons are made non-focusable so clicking them leaves keyboard focus where it
		// was; the zero minimum size set below lets the toolbar shrink freely.
		Component[] c = tb.getComponents();
		for (int i = 0; i < c.length; i++) {
			c[i].setFocusable(false);
		}

		// let the toolbar shrink to any size
		tb.setMinimumSize(new Dimension(0, 0));
		return tb;
	}

	public void quit() {
		// Short-circuit order: cancelling the save prompt skips the FDS run prompt. Only when both
		// agree is the license closed and safe mode cleared before super.quit.
		if (promptSaveIfModified() && promptComfirmIfRunning()) {
			d_licenseMgr.closeLM();
			d_props.remove(SafeModeProp);
			super.quit();
		}
	}

	public void savePreferences() {
		// Copies the app's in-memory state into d_props before super.savePreferences runs.
		d_mruModelFiles.store(d_props);
		d_mruFDSFiles.store(d_props);
		d_colorManager.store(d_props);
		
		setPreference(EltaBex.UnitSystemProp, d_unitSystem.getSystemName());

		d_3dView.savePreferences();
		setBooleanPreference(EltaBex.FDSFormatProp, d_fdsRenderProps.getEasyReadFormat());

		super.savePreferences();
	}

	private boolean promptSaveIfModified() {
		// YES saves and returns doSave's result, false if the chooser was cancelled or writing
		// failed. NO returns true and discards changes. Cancel or closing the dialog returns
		// false, which callers treat as "stop".
		if (d_modifiedTracker.isModified()) {

			int opt = JOptionPane.showConfirmDialog(getMainFrame(), Intl.__("Save file now")
				+ "?",Intl.__("File Modified"),JOptionPane.YES_NO_CANCEL_OPTION);

			if (opt == JOptionPane.YES_OPTION) {
				return doSave(false);
			} else if(opt == JOptionPane.NO_OPTION) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	private boolean promptComfirmIfRunning() {
		// Asks only while FDSRunMonitor reports a run in progress; OK returns true, any other
		// choice false.
		if(FDSRunMonitor.isRunning())
		{
			String msg = "Exit and terminate FDS simulation?";
			String title = "Simulation in Progress";
			int options = JOptionPane.OK_CANCEL_OPTION;
			int n = JOptionPane.showConfirmDialog(getMainFrame(),msg,title,options);
			if(n == JOptionPane.OK_OPTION)
			{
				return true;
			}
			else
				return false;
		}
		else
			return true;
	}

	/** Creates a new document */
	public Document createDocument() {
		// Releases the old mediator before creating the new one, then gives it a texture database
		// rooted at getTextureDBDir.
		theUtil.release(d_mediator);
		d_mediator = new PyroMod(true);

		// define location of texture DB-s
		File texDBDir = getTextureDBDir();
		d_mediator.setTextureDBMgr(new TextureDBMgr(texDBDir));
		
		// return null, 'cause EltaBex does document handling differently
		// than super does
		return null;
	}

	/**
	 * Gets the PyroMod object
	 * @return the mediator
	 */
	public PyroMod getMediator() {
		return d_mediator;
	}

	/**
	 * Gets the 3D view object
	 * @return the model view
	 */
	public ModelView get3DView() {
		return d_3dView;
	}

	public PyroTreeView getTreeView() {
		return d_treeView;
	}

	/** Returns the active color scheme */
	public ColorScheme getColorScheme() {
		return d_colorManager.getCurrentColorScheme();
	}

	public EltaBexColors getColorManager() {
		return d_colorManager;
	}

	public JMenuBar createMenuBar() {
		// A plain empty bar; the real one is built later by nowCreateMenuBar, once the views
		// exist.
		return new JMenuBar();
	}

	public JMenuBar nowCreateMenuBar() {
		// Popup menus are heavyweight, like the tooltips set in showApp.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		
		// Each create method stores its menu in a field; createMainMenuBar then assembles those
		// fields.
		createFileMenu();
		createEditMenu();
		createModelMenu();
		createDeviceMenu();
		createOutputMenu();
		createFDSMenu();
		createViewMenu();
		createHelpMenu();

		createMainMenuBar();
		
		return d_mainMenuBar;
	}


	private JMenuBar createMainMenuBar() {
		// A new bar is built on each call, which is how updateMenus swaps in a rebuilt view menu;
		// the frame is then given the new bar.
		d_mainMenuBar = new JMenuBar();
		d_mainMenuBar.add(d_fileMenu);
		d_mainMenuBar.add(d_editMenu);
		d_mainMenuBar.add(d_modelMenu);
		d_mainMenuBar.add(d_deviceMenu);
		// The Evac menu is not kept in a field, so each rebuild makes a new one.
		d_mainMenuBar.add(createFDSEvacMenu());
		d_mainMenuBar.add(d_outputMenu);
		d_mainMenuBar.add(d_fdsMenu);
		d_mainMenuBar.add(d_viewMenu);
		d_mainMenuBar.add(d_helpMenu);
		
		JFrame frame = getMainFrame();
		
		frame.setJMenuBar(d_mainMenuBar);
		frame.setVisible(true);
		
		return d_mainMenuBar;
	}

	public JMenu createFileMenu() {
		d_fileMenu = new guiMenu(Intl.__("&File"));
		d_fileMenu.add(d_newAction);
		d_fileMenu.add(d_openAction);
		d_fileMenu.add(d_saveAction);
		d_fileMenu.add(d_saveAsAction);
		d_fileMenu.addSeparator();
		d_fileMenu.add(d_prefsAction);
		d_fileMenu.addSeparator();
		// Import and Export are submenus of File; the DXF import entry is a shared action from
		// Actions.
		JMenu importMenu = new guiMenu(Intl.__("Import"));
		importMenu.add(d_readFDS5FileAction);
		importMenu.add(Actions.getImportDXFAction());
		d_fileMenu.add(importMenu);

		JMenu exportMenu = new guiMenu(Intl.__("Export"));
		exportMenu.add(d_writeFDSFileAction);
		exportMenu.add(d_exportMatDBFileAction);
		exportMenu.add(d_exportReacDBFileAction);
		d_fileMenu.add(exportMenu);

		d_fileMenu.add(d_screenShotAction);
		
		d_fileMenu.addSeparator();
		// Picking a recent model first offers to save the current one, then opens the chosen file
		// as a task.
		d_mruModelMenu = new MRUMenu(Intl.__("Recent EltaBex Files"),
			d_mruModelFiles, new MRUListener() {

				public boolean itemSelected(int index, String name) {
					// Returning true when the user cancels the save prompt tells the MRU menu not
					// to prompt, as its comment says.
					if (!promptSaveIfModified())
						return true; /* true means don't prompt for user */
					PyroMod pyMod = getMediator();
					OpenModelTask tsk = new OpenModelTask(EltaBex.this,pyMod,name);
					pyMod.getTaskManager().exec(tsk,Intl.__("Open EltaBex File"));

					// The MRU menu gets whether the open succeeded.
					return tsk.success();
				}
			});
		d_fileMenu.add(d_mruModelMenu);

		d_mruFDSMenu = new MRUMenu(Intl.__("Recent FDS Files"),
			d_mruFDSFiles, new MRUListener() {

				public boolean itemSelected(int index, String name) {
					if (!promptSaveIfModified())
						return true; /* true means don't prompt for user */
					PyroMod pyMod = getMediator();
					ImportFDSFile tsk = new ImportFDSFile(EltaBex.this,pyMod,name);
					pyMod.getTaskManager().exec(tsk,Intl.__("Import FDS File"));

					// Same pattern as the model list, but it imports an FDS file and returns
					// getSuccess.
					return tsk.getSuccess();
				}
			});
		d_fileMenu.add(d_mruFDSMenu);
		
		d_fileMenu.addSeparator();
		// Exit goes through quit, so the save and FDS run prompts still apply.
		d_fileMenu.add(new ExitAction());
		return d_fileMenu;
	}

	public JMenu createEditMenu() {
		d_editMenu = new guiMenu(Intl.__("&Edit"));
		d_editMenu.add(Actions.getUndoAction());
		d_editMenu.add(Actions.getRedoAction());
		d_editMenu.addSeparator();
		d_editMenu.add(Actions.getCutAction());
		d_editMenu.add(Actions.getCopyAction());
		// Copy FDS sits next to plain Copy; the Edit menu reuses the toolbar's shared undo, cut,
		// copy, paste and delete actions.
		d_editMenu.add(Actions.getCopyFDSAction());
		d_editMenu.add(Actions.getPasteAction());
		d_editMenu.add(Actions.getDeleteAction());
		return d_editMenu;
	}

	public JMenu createModelMenu() {
		d_modelMenu = new guiMenu(Intl.__("&Model"));
		
		// Library editing comes first, followed by the managers and the geometry insert and
		// transform actions.
		d_modelMenu.add(Actions.EDIT_LIBRARIES_ACTION);
		
		d_modelMenu.addSeparator();
		
		d_modelMenu.add(Actions.getGridAction());
		d_modelMenu.add(Actions.ZONES_ACTION);
		d_modelMenu.add(Actions.getMaterialManagerAction());
		d_modelMenu.add(Actions.getSurfaceManagerAction());
		d_modelMenu.add(Actions.getExSpecListAction());
		d_modelMenu.add(Actions.getReactionManagerAction());
		d_modelMenu.add(Actions.getParticleAction());
		
		d_modelMenu.addSeparator();
		
		d_modelMenu.add(Actions.getAddWallAction());
		d_modelMenu.add(Actions.getAddHoleAction());
		d_modelMenu.add(Actions.getAddVentAction());
		d_modelMenu.add(Actions.getAddSlabAction());
		d_modelMenu.add(Actions.getAddPartCloudAction());
		d_modelMenu.add(Actions.getAddGroupAction());
		
		d_modelMenu.addSeparator();
		
		// These items act on the current selection.
		d_modelMenu.add(Actions.getAddToGroupAction());
		d_modelMenu.add(Actions.getTranslateAction());
		d_modelMenu.add(Actions.getMirrorAction());
		d_modelMenu.add(Actions.getScaleAction());
		d_modelMenu.add(Actions.getRotateAction());

		d_modelMenu.add(Actions.getRasterizeAction());

		d_modelMenu.addSeparator();

		d_modelMenu.add(Actions.getEditNodeAction());

		return d_modelMenu;
	}

	public JMenu createDeviceMenu() {
		// Device items are grouped by separators: controls, samplers, point measurements, bulk
		// measurements, detectors and sprinklers.
		d_deviceMenu = new guiMenu(Intl.__("&Devices"));

		// controls
		d_deviceMenu.add(Actions.CONTROLS_ACTION);
		d_deviceMenu.addSeparator();

		// samplers
		d_deviceMenu.add(Actions.NEW_ASPIRATOR_SAMPLER_ACTION);
		d_deviceMenu.add(Actions.NEW_ASPIRATOR_ACTION);
		d_deviceMenu.addSeparator();

		// point measurements
		d_deviceMenu.add(Actions.NEW_GAS_POINT_DEVICES_ACTION);
		d_deviceMenu.add(Actions.NEW_SOLID_POINT_DEVICES_ACTION);
		d_deviceMenu.addSeparator();

		// bulk measurements
		d_deviceMenu.add(Actions.NEW_THERMOCOUPLE_ACTION);
		
		d_deviceMenu.add(Actions.NEW_FLOW_MEASURER_ACTION);
		d_deviceMenu.add(Actions.NEW_HEAT_RELEASE_RATE_MEASURER_ACTION);
		d_deviceMenu.add(Actions.NEW_LAYER_INFORMATION_MEASURER_ACTION);
		d_deviceMenu.add(Actions.NEW_PATH_OBSCURATION_MEASURER_ACTION);
		d_deviceMenu.add(Actions.NEW_CABLE_MSR_ACTION);
		d_deviceMenu.addSeparator();
		
		// heat detectors
		d_deviceMenu.add(Actions.NEW_HEAT_DETECTOR_DEVICE_ACTION);
		d_deviceMenu.add(Actions.getHeatLinkModelManagerAction());
		d_deviceMenu.add(Actions.NEW_SMOKE_DETECTOR_ACTION);
		d_deviceMenu.add(Actions.getSmokeDetectorModelsAction());
		d_deviceMenu.addSeparator();

		// sprinklers
		d_deviceMenu.add(Actions.NEW_SPRINKLER_DEVICE_ACTION);
		d_deviceMenu.add(Actions.NEW_NOZZLE_ACTION);
		d_deviceMenu.add(Actions.NEW_SPRINKLER_LINK_ACTION);
		d_deviceMenu.add(Actions.getSprayModelManagerAction());
		d_deviceMenu.add(Actions.getSprinklerLinkModelManagerAction());
		d_deviceMenu.add(Actions.NEW_DRY_PIPE_ACTION);

		return d_deviceMenu;
	}

	public JMenu createOutputMenu() {
		d_outputMenu = new guiMenu(Intl.__("&Output"));

		// Output items list the recorded quantities; the statistics action is last.
		d_outputMenu.add(Actions.getProfListAction());
		d_outputMenu.add(Actions.getSliceAction());
		d_outputMenu.add(Actions.getBoundaryConditionAction());
		d_outputMenu.add(Actions.getIsosurfaceAction());
		d_outputMenu.add(Actions.getPlot3DAction());

		// statistics
		d_outputMenu.add(Actions.MSR_STATS_ACTION);

		return d_outputMenu;
	}

	public JMenu createFDSMenu() {
		// Simulation properties, then serial and MPI run and resume, then Smokeview
		// post-processing.
		d_fdsMenu = new guiMenu(Intl.__("F&DS"));

		// simulation
		d_fdsMenu.add(Actions.getEditSimulationPropertiesAction());
		d_fdsMenu.addSeparator();
		d_fdsMenu.add(Actions.getRunFDSAction());
		d_fdsMenu.add(Actions.getResumeFDSAction());
		d_fdsMenu.add(Actions.getRunFDSmpiAction());
		d_fdsMenu.add(Actions.getResumeFDSmpiAction());
		d_fdsMenu.addSeparator();

		// postprocessing
		d_fdsMenu.add(Actions.getSmokeviewPreviewAction());
		d_fdsMenu.add(Actions.getRunSmokeviewAction());
		d_fdsMenu.add(Actions.getTCPlotsAction());
		
		return d_fdsMenu;
	}
	
	public JMenu createFDSEvacMenu() {
		// The enable check item wraps the ENABLE_FDSEVAC action, so its check state follows that
		// action.
		guiMenu menu = new guiMenu(Intl.__("E&vac"));
		menu.add(new JCheckBoxMenuItem(ActionsEvac.ENABLE_FDSEVAC));
		menu.add(ActionsEvac.EDIT_PROPERTIES);

		menu.addSeparator();
		
		menu.add(ActionsEvac.EDIT_PERS);    
		menu.add(ActionsEvac.EDIT_EVAC);
		menu.add(ActionsEvac.EDIT_EVHO);

		menu.addSeparator();

		menu.add(ActionsEvac.EDIT_EXIT);
		menu.add(ActionsEvac.EDIT_ENTR);
		menu.add(ActionsEvac.EDIT_DOOR);
		
		menu.addSeparator();
		
		menu.add(ActionsEvac.EDIT_CORR);
		menu.add(ActionsEvac.EDIT_EVSS);

		return menu;
	}

	/**
	 * Keeps the check item in step with the shared action. The view menu is rebuilt on every tab
	 * change, so the listener of the old menu's item is removed from the action first.
	 */
	private static void listenSelectable(JCheckBoxMenuItem item, BooleanAction action) {
		// Removes every SelectableActionListener on the action, not just the one of the previous
		// item, so a single menu item tracks a given action at a time.
		for (PropertyChangeListener l : action.getPropertyChangeListeners())
			if (l instanceof SelectableActionListener)
				action.removePropertyChangeListener(l);
		action.addPropertyChangeListener(new SelectableActionListener(item, action));
	}

	public JMenu createViewMenu() {

		// Contents depend on the selected tab: 3D adds Smokeview navigation, 2D adds snapping and
		// origin items, both add guides, pointer, color schemes and view resets. The record tab
		// gets only view choice, hole cutting, units and node visibility.
		int selectedView = d_mainView.getSelectedIndex();
		// View Menu
		d_viewMenu = new guiMenu(Intl.__("&View"));

		// Select 3D View
		JRadioButtonMenuItem show3DViewItem = new JRadioButtonMenuItem(
			new Select3DViewAction());

		// Select 2D View
		JRadioButtonMenuItem show2DViewItem = new JRadioButtonMenuItem(
			new Select2DViewAction());
		
		// Select Record View
		JRadioButtonMenuItem showRecordViewItem = new JRadioButtonMenuItem(
			new SelectRecordViewAction());

		// Toggle Views button
		ButtonGroup viewGroup = new ButtonGroup();
		
		// The button group makes the three view items mutually exclusive.
		viewGroup.add(show3DViewItem);
		viewGroup.add(show2DViewItem);
		viewGroup.add(showRecordViewItem);
		
		d_viewMenu.add(show3DViewItem);
		d_viewMenu.add(show2DViewItem);
		d_viewMenu.add(showRecordViewItem);

		// The radio item selected matches the current tab; selecting one fires a tab change
		// through the Select actions.
		if (selectedView == VIEW_2D) {
			show2DViewItem.setSelected(true);
		} else if (selectedView == VIEW_3D) {
			show3DViewItem.setSelected(true);
		} else if (selectedView == VIEW_RECORDS){
			showRecordViewItem.setSelected(true);
		}

		// separator 1
		d_viewMenu.addSeparator();

		//use smokeview navigation stuff
		if (selectedView == VIEW_3D) {
			// Offered only in 3D; listenSelectable keeps the check mark in step with the action.
			BooleanAction useSVNavAction = d_3dView.getUseSVNavAction();
			JCheckBoxMenuItem smokeViewNavItem = new JCheckBoxMenuItem(
				useSVNavAction);

			listenSelectable(smokeViewNavItem, useSVNavAction);
			d_viewMenu.add(smokeViewNavItem);

			// separator
			d_viewMenu.addSeparator();
		}

		// HoleCutting
		BooleanAction cutAction = d_3dView.getCutHolesAction();
		// Hole cutting is listed for every tab, including the record view.
		JCheckBoxMenuItem cutItem = new JCheckBoxMenuItem(cutAction);

		listenSelectable(cutItem, cutAction);

		d_viewMenu.add(cutItem);

		// separator 2
		d_viewMenu.addSeparator();

		// snap to grid stuff
		if (selectedView == VIEW_2D) {
			// The three snap modes are 2D only; each button also forwards item events to its
			// MutuallyExclusiveAction.
			MutuallyExclusiveAction noGridAction = d_3dView.getNoGridAction();
			JRadioButtonMenuItem noGridBtn = new JRadioButtonMenuItem(noGridAction);

			noGridBtn.addItemListener(noGridAction);

			MutuallyExclusiveAction sketchAction = d_3dView.getSketchGridAction();
			JRadioButtonMenuItem sketchBtn = new JRadioButtonMenuItem(sketchAction);

			sketchBtn.addItemListener(sketchAction);

			MutuallyExclusiveAction modelGridAction = d_3dView.getModelGridsAction();
			JRadioButtonMenuItem modelGridsBtn = new JRadioButtonMenuItem(
				modelGridAction);

			modelGridsBtn.addItemListener(modelGridAction);

			d_viewMenu.add(sketchBtn);
			d_viewMenu.add(modelGridsBtn);
			d_viewMenu.add(noGridBtn);

			d_viewMenu.add(d_3dView.getEditSnapSizeAction());

			JCheckBoxMenuItem showOrigin = new JCheckBoxMenuItem(d_3dView
				.getShowOriginAction());
			listenSelectable(showOrigin, d_3dView.getShowOriginAction());

			d_viewMenu.add(showOrigin);

			// separator 3
			d_viewMenu.addSeparator();
		}

		// show mouse guides and mouse position
		if (selectedView == VIEW_3D || selectedView == VIEW_2D) {
			// Guides and pointer apply to both render modes but not to the record view.
			JCheckBoxMenuItem showGuides = new JCheckBoxMenuItem(d_3dView
				.getShowGuidesAction());
			listenSelectable(showGuides, d_3dView.getShowGuidesAction());

			d_viewMenu.add(showGuides);

			JCheckBoxMenuItem showPointer = new JCheckBoxMenuItem(d_3dView
				.getShowPointerAction());
			listenSelectable(showPointer, d_3dView.getShowPointerAction());

			d_viewMenu.add(showPointer);

			// separator 4
			d_viewMenu.addSeparator();
		}

		// color scheme menu
		if (selectedView == VIEW_3D || selectedView == VIEW_2D) {
			// A new color menu is made on each rebuild and stored in d_colorMenu.
			d_colorMenu = new ColorMgrMenu(Intl.__("&Color Scheme"),
				d_colorManager);
			d_viewMenu.add(d_colorMenu);
		}

		// Units Menu
		JMenu unitsMenu = new guiMenu(Intl.__("&Units"));

		// Each units item wraps a UnitsAction for one system; the group keeps one selected.
		JRadioButtonMenuItem siItem = new JRadioButtonMenuItem(new UnitsAction(
			SIUS.getInstance()));
		JRadioButtonMenuItem nonSIItem = new JRadioButtonMenuItem(new UnitsAction(
			EnglishUS.getInstance()));

		ButtonGroup g = new ButtonGroup();
		g.add(siItem);
		g.add(nonSIItem);

		// The selected item follows the current unit system's class, not its name.
		if (getUnitSystem() instanceof SIUS) {
			siItem.setSelected(true);
		} else if (getUnitSystem() instanceof EnglishUS) {
			nonSIItem.setSelected(true);
		}

		unitsMenu.add(siItem);
		unitsMenu.add(nonSIItem);

		d_viewMenu.add(unitsMenu);

		// separator 5
		d_viewMenu.addSeparator();

		// Hide and show node actions are shared with the tree view and appear in every tab.
		d_viewMenu.add(Actions.getHideNodeAction());
		d_viewMenu.add(Actions.getShowNodeAction());
		d_viewMenu.add(Actions.getHideUnselectedNodeAction());
		d_viewMenu.add(Actions.getShowAllNodesAction());

		if (selectedView == VIEW_3D || selectedView == VIEW_2D) {
			// Zoom reset to all or to the selection makes sense only where a render view is shown.
			d_viewMenu.addSeparator();

			d_viewMenu.add(d_3dView.getResetToAllAction());
			d_viewMenu.add(d_3dView.getResetToSelectedAction());
		}
		
		return d_viewMenu;
	}

	public JMenu createHelpMenu() {
		d_helpMenu = new guiMenu(Intl.__("&Help"));

		// Opens the activation dialog on the running license manager, the one used at startup.
		Action registerItem = new guiAction(Intl.__("&License") + "...") {

			public void actionPerformed(ActionEvent e) {
				ActivationDlg dlg = new ActivationDlg(getApp_2().getMainFrame(),
						d_licenseMgr);
				dlg.doModal();
			}
		};
		d_helpMenu.add(registerItem);
		
		// Deletes matching license files after confirmation; see RemoveLicenseAction.
		d_helpMenu.add( new RemoveLicenseAction() );

		// The garbage collector item appears only when the "debug" system property is set, with
		// Ctrl+Shift+G as its shortcut.
		if (System.getProperty("debug") != null) {
			Action runGC = new guiAction(Intl.__("Run Java Garbage Collector")) {

				public void actionPerformed(ActionEvent e) {
					System.gc();
				}
			};

			runGC.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_G, java.awt.Event.CTRL_MASK | java.awt.Event.SHIFT_MASK, false));
			d_helpMenu.addSeparator();
			d_helpMenu.add(runGC);
		}

		d_helpMenu.addSeparator();
		d_helpMenu.add(new HelpAboutAction());
		return d_helpMenu;
	}

	/** Updates eltabex menus */
	public void updateMenus() {
		// Only the view menu is rebuilt; the other menus are reused by createMainMenuBar.
		// ViewChangeListener calls this on each tab change.
		this.createViewMenu();
		this.createMainMenuBar();
	}

	/** Creates the tree view */
	public Component createTreeView() {
		// The tree view works on the current mediator; a later createDocument would not update it.
		d_treeView = new PyroTreeView(getMediator());

		JScrollPane pane = new JScrollPane(d_treeView);
		// The horizontal scrollbar is always shown, whatever the tree width.
		pane.setHorizontalScrollBarPolicy(
			JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		guiPanel panel = new guiPanel();
		
		JToolBar tbTree = new JToolBar(JToolBar.HORIZONTAL);
		tbTree.add(d_treeView.getAutoExpandButton());
		tbTree.addSeparator();
		tbTree.add(d_treeView.getCollapseAllButton());
		tbTree.add(d_treeView.getExpandAllButton());
		tbTree.setFloatable(false);
		
		// Keeps the tree toolbar's buttons out of keyboard focus.
		Utils.noToolBarFocus(tbTree);
		
		panel.add(tbTree, BorderLayout.NORTH);
		panel.add(pane, BorderLayout.CENTER);

		return panel;
	}

	/** Creates the 3D view */
	public Component createModelView() {

		// create snappers
		double spacing = Double.parseDouble(getPreference(DefaultSnapSpacing));
		// The starting spacing is parsed from the DefaultSnapSpacing preference; a non-numeric
		// value throws NumberFormatException here.
		d_snapToGrid3D = new SnapToGrid(spacing);

		//ModifiedDomainLister will reset these to modified upon changes.
		d_modifiedTracker.addTarget(d_snapToGrid3D);

		// create views
		d_3dView = new ModelView(d_mediator, d_colorManager, d_snapToGrid3D);
		// The view is reset right after construction, before its render component is placed in the
		// panels.
		d_3dView.reset();

		// main panels
		d_3DPanel = new JPanel(new BorderLayout());

		d_3DTopPanel = new JPanel(new BorderLayout());
		d_3DTopPanel.add(d_3dView.getRenderComponent(), BorderLayout.CENTER);

		d_3DPanel.add(d_3DTopPanel, BorderLayout.CENTER);
		
		//Record View
		d_recordView = new RecordView(d_mediator);
		// The record view is a target too, so unsaved record edits count as modified.
		d_modifiedTracker.addTarget(d_recordView);

		// now just switch between them
		d_mainView = new JTabbedPane(JTabbedPane.BOTTOM);

		// Tab order must match VIEW_3D, VIEW_2D and VIEW_RECORDS.
		d_mainView.add(Intl.__("3D View"), d_3DPanel);
		// The 2D tab has no component of its own; select2DView reconfigures the shared d_3DPanel
		// and its ModelView for 2D.
		d_mainView.add(Intl.__("2D View"), null);
		d_mainView.add(Intl.__("Record View"), d_recordView);

		// The listener is attached after the tabs are added, so the 3D setup is done by the
		// explicit call below instead of by a change event.
		d_viewChangeListener = new ViewChangeListener();
		d_mainView.addChangeListener(d_viewChangeListener);

		// set to 3D
		select3DView();

		return d_mainView;
	}

	/** Sets the unit system */
	public void setUnitSystem(UnitSystem system) {
		// Only stores the system; UnitsAction is what also sends EVT_UNITSYSTEM_CHANGED.
		d_unitSystem = system;
	}

	/** Returns the unit system */
	public UnitSystem getUnitSystem() {
		return d_unitSystem;
	}

	public void beginWaitCursor() {
		Runnable op = beginWCRun();

		// Runs directly on the event thread, otherwise through invokeAndWait so the caller waits
		// until the cursor is set; failures are printed.
		if (EventQueue.isDispatchThread()) {
			op.run();
		} else {
			try {
				EventQueue.invokeAndWait(op);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private Runnable beginWCRun()
	{
		return new Runnable() {
			public void run() {
				// The ModelView's cursor switches only when waitCursorCount() is 0: before the
				// inherited begin here, and after the inherited end in endWCRun. Nested begin and
				// end pairs therefore touch it once at each end.
				if (waitCursorCount() == 0 && getModelView() != null)
					getModelView().beginWaitCursor();
				EltaBex.super.beginWaitCursor();
			}
		};
	}
	
	public void endWaitCursor() {
		Runnable op = endWCRun();

		if (EventQueue.isDispatchThread()) {
			op.run();
		} else {
			try {
				EventQueue.invokeAndWait(op);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private Runnable endWCRun()
	{
		return new Runnable() {
			public void run() {
				// Reverse order of beginWCRun: the inherited end runs first, then the count is
				// checked.
				EltaBex.super.endWaitCursor();
				if (waitCursorCount() == 0 && getModelView() != null)
					getModelView().endWaitCursor();
			}
		};
	}
	
	/**
	 * @return The singleton licenseMgr
	 */
	public static EltaBexLM getLicenseManager(){
		// Static access to the running app's license manager; it is null until showApp has started
		// it.
		return ((EltaBex)Application.getApp()).d_licenseMgr;
	}
	
	/**
	 * @return Is this machine a 64-bit machine
	 */
	public static boolean is64BitVM() {
		// Uses "sun.arch.data.model" when present ("64" means true). Otherwise "64" anywhere in
		// the lower-cased "java.vm.name", as in "OpenJDK 64-Bit Server VM", gives true.
		String bits = System.getProperty("sun.arch.data.model", null);
		if (bits == null) {
			if (System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0)
				return true;
			return false;
		}
	    return bits.equals("64");
	}
	
	public static void loadLibraries() {
		// FreeImage is loaded before the app's own library.
		loadLib("FreeImage");
		loadLib("EltaBex");
	}

	public static void loadLib(String libName) {
		System.out.print("loading " + libName + "...");
		// System.loadLibrary maps the name to the platform file, for example a .dll on Windows,
		// and throws UnsatisfiedLinkError when it is not found.
		System.loadLibrary(libName);
		System.out.println("done");
	}

	/**
	 * Implemented in the native library loaded by the static initializer.
	 */
	private native static void setNativeInstallDir(String dir);

	private void updateTitle() {
		// Example: a modified, unsaved model on a 64-bit setup shows "EltaBex x64 Edition -
		// *Untitled".
		String title = getFrameTitleBase(d_use64BitBinaries) + " - ";
		if (d_modifiedTracker.isModified())
			title += "*";

		if (d_filename == null)
			title += "Untitled";
		else
			title += d_filename;

		getMainFrame().setTitle(title);
	}

	/** Resets the view */
	private void resetView() {
		// set view defaults
		double spacing = Double.parseDouble(getPreference(DefaultSnapSpacing));
		// Brings snapping back to the preference spacing and the sketch grid for a new model.
		d_snapToGrid3D.setSpacing(spacing);

		d_3dView.getShowBGImagesAction().setSelected(true);
		d_3dView.setActiveSnapper(ModelView.SNAPPER_SKETCH_GRID);

		// Clearing the filename makes the next Save prompt for a location and the title show
		// "Untitled".
		d_filename = null;
	}

	/** Sets the view filename */
	public void setFilename(String fn) {
		d_filename = fn;
	}

	/** Sets the input snap spacing */
	public void setSnapToSpacing(double spacing) {
		d_snapToGrid3D.setSpacing(spacing);
	}


	public ModelView getModelView() {
		return this.d_3dView;
	}

	public MRUMenu getMRUMenu() {
		return this.d_mruModelMenu;
	}
	
	public MRUMenu getFDSMRUMenu() {
		return this.d_mruFDSMenu;
	}
	
	

	public String getFilename() {
		return this.d_filename;
	}
	
	public File writeFDSFile() {
		try {
			// The chooser filters for .fds files but also allows "all files".
			guiFileChooser chooser = new guiFileChooser();
			ExampleFileFilter fds5Filter = new ExampleFileFilter("fds", Intl
				.__("FDS 5 Input Files"));
			chooser.addChoosableFileFilter(fds5Filter);
			chooser.setFileFilter(fds5Filter);
			String rawFn = getFilename();

			try {
				// A null last directory from getLastDir makes the chooser use its default
				// directory.
				File lastPSMDir = getLastDir(LastPSMFileDirProp);
				chooser.setCurrentDirectory(lastPSMDir);
			} catch (ArrayIndexOutOfBoundsException e) {
				System.err.println(e.getMessage());
				chooser.setCurrentDirectory(null);
			}
			chooser.setAcceptAllFileFilterUsed(true);

			File initFile;
			if (rawFn != null) {
				// The suggested name is the model file name after its last backslash with its last
				// three characters swapped for "fds": "C:\\models\\house.psm" gives "house.fds".
				String fileName = rawFn.substring(rawFn.lastIndexOf('\\')+1,
					rawFn.length());
				String fn = fileName.substring(0, fileName.length() - 3) + "fds";
				initFile = new File(fn);
			} else {
				// With no saved model the suggestion is "untitled.fds".
				initFile = new File("untitled.fds");
			}

			try {
				chooser.setSelectedFile(initFile);
			} catch (ArrayIndexOutOfBoundsException e) {
				System.err.println(e.getMessage());
				chooser.setSelectedFile(new File("untitled.fds"));
			}

			chooser
				.setDialogTitle(Intl.__("Choose a Location to Save the FDS Data File"));

			JFrame frame = Application.getApp().getMainFrame();
			// Cancelling or closing the chooser returns null without writing anything.
			int dlgResult = chooser.showSaveDialog(frame);
			
			if (dlgResult != JFileChooser.APPROVE_OPTION) {
				return null;
			}

			File tempFile = chooser.getSelectedFile();
			setLastDir(LastPSMFileDirProp, tempFile);

			// Creates the file when it does not exist; if creation fails, the IOException below
			// shows an error dialog and returns null.
			if (!tempFile.exists()) {
				if (!tempFile.createNewFile()) {
					throw new IOException("Unable to create new file");
				}
			}

			PyroMod pyMod = getMediator();
		
			pyMod.getTextureDB(); // this call has to run so don't delete
			String fdsInputFn = tempFile.getAbsolutePath();

			File d_fdsDir = tempFile.getParentFile();

			// build the input file - this will generate itself and some side
			// files
			beginWaitCursor();

			// The finally block pairs endWaitCursor with the begin even if rendering throws.
			try {
				FDSRenderer writer = FDS.newRenderer(pyMod);
				writer.renderFile(new File(fdsInputFn),
						this.d_fdsRenderProps);
			} finally {
				endWaitCursor();
			}

			// Callers get the written file, or null on cancel or an IOException.
			return tempFile;
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(
				getMainFrame(),
				Intl.__("An error occurred creating the file")+":\n"
					+ e.getMessage(), Intl.__("File Error"),
				JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	private boolean doSave(boolean bForcePrompt) {
		// Starts from the current path; the chooser below replaces it for Save As or a never-saved
		// model.
		String saveFilename = d_filename;

		// Prompts on Save As, or when the model has never been saved. False means the user
		// cancelled this chooser or the model could not be written.
		if (bForcePrompt || d_filename == null) {
			guiFileChooser chooser = new guiFileChooser("psm", "EltaBex Model Files");
			chooser.setAcceptAllFileFilterUsed(true);

			File lastDir = getLastDir(LastPSMFileDirProp);

			if (saveFilename == null) {
				// A first save suggests "untitled.psm" in the last used directory.
				chooser.setSelectedFile(new File(lastDir, "untitled.psm"));
				chooser.setCurrentDirectory(lastDir);
			} else {
				chooser.setSelectedFile(new File(saveFilename));
				chooser.setCurrentDirectory(lastDir);
			}

			int result = chooser.showSaveDialog(getApp().getMainFrame());
			if (result != JFileChooser.APPROVE_OPTION) {
				return false;
			}

			saveFilename = chooser.getSelectedFile().getAbsolutePath();
			// ".psm" is added unless the name already ends with it in any case, so "plan" becomes
			// "plan.psm" and "Plan.PSM" is kept.
			if (saveFilename.toLowerCase().endsWith(".psm") == false)
				saveFilename += ".psm";

			setLastDir(LastPSMFileDirProp, new File(saveFilename));
		}
		
		beginWaitCursor();

		// Pending record view edits are pushed into the model before serializing so they are
		// included.
		d_recordView.applyChanges();
		
		ObjectOutputStream oos = null;
		boolean success = false;
		try {
			oos = new ObjectOutputStream(new BufferedOutputStream(
				new FileOutputStream(saveFilename)));

			success = writeModel(d_mediator, oos);
		} catch (IOException ex) {
			// If opening or writing throws, the error is shown and false returned; the finally
			// block still closes the stream and ends the wait cursor.
			error(new guiExceptionError(ex));
			return false;
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					// A close failure after a good write is reported and turns the save into a
					// failure. After a failed write it is not reported a second time.
					if (success) {
						error(new guiExceptionError(e));
					}
					success = false;
				}
			}
			// Only a good save updates the MRU list and filename and sends EVT_FILENAME_CHANGED.
			// That event clears the modified flag through ModifiedDomainListener and points
			// autosave at the new file.
			if (success) {
				d_mruModelMenu.usedFile(saveFilename);	
				d_filename = saveFilename;
				d_mediator.getEvents().changed(d_mediator,
					new Object[] { PyroMod.EVT_FILENAME_CHANGED });
			}
			endWaitCursor();
		}

		return success;
	}

	public boolean writeModel(PyroMod pyMod, ObjectOutputStream oos) throws IOException 
	{
		// Returns false before writing anything while the view or snapper has not been created,
		// which is the case before showApp.
		if (d_snapToGrid3D == null || d_3dView == null)
			return false;
		
		// write the std stuff
		oos.write(EltaBexObjectInputStream.FORMAT_CODE);
		// Header order is format code, version int and version string; a reader must consume the
		// fields in exactly this order.
		oos.writeInt(EltaBexObjectInputStream.TECI_VERSION);
		oos.writeObject("2009.1.0924");

		// write the PyroMod
		boolean success = pyMod.saveModel(oos);

		// View settings follow the model: snap spacing, background image flag, active snapper and
		// rasterization options.
		oos.writeDouble(d_snapToGrid3D.getSpacing());
		oos.writeBoolean(d_3dView.getShowBGImagesAction().isSelected());

		// write active snapping mode
		int snapper = d_3dView.getCurrentSnapper();
		oos.writeInt(snapper);

		oos.writeObject(pyMod.getRasterizations().getRastOptions());
		
		// Reports saveModel's result; the trailing view fields are written even when that result
		// is false.
		return success;
	}
	
	/** Selects the 3D view */
	public void select3DView() 
	{
		// Rebuilds the two tool rows around the render component. Unlike select2DView it changes
		// no panel visibility.
		clear3dPanels();

		// add main panel toolbar (2 rows)
		JToolBar toolbar1 = new JToolBar();
		toolbar1.setFloatable(false);
		toolbar1.add(d_3dView.getViewOptionsToolbar());
		toolbar1.addSeparator();
		toolbar1.add(d_3dView.getEditToolbar());
		// The minimum size keeps the first row at least 300 by 50 pixels.
		toolbar1.setMinimumSize(new Dimension(300, 50));
		
		JToolBar toolbar2 = new JToolBar();
		toolbar2.setFloatable(false);
		toolbar2.add(d_3dView.getFloorToolbar());
		toolbar2.addSeparator();
		toolbar2.add(d_3dView.getGridFilterToolbar(VIEW_3D));
		toolbar2.addSeparator();
		toolbar2.add(d_3dView.getFilterToolbar());

		guiPanel topToolbar = new guiPanel();

		topToolbar.add(toolbar1, BorderLayout.NORTH);
		topToolbar.add(new JSeparator(JSeparator.HORIZONTAL));
		topToolbar.add(toolbar2, BorderLayout.SOUTH);

		d_3DTopPanel.add(topToolbar, BorderLayout.NORTH);

		// Switch the render mode after the toolbars are in place, then repaint and give the render
		// component focus for key input.
		d_3dView.enter3DMode();

		d_3dView.getRenderComponent().repaint();
		d_3dView.getRenderComponent().requestFocus();
	}

	/** Selects the 2D view */
	public void select2DView() {
		// Undoes selectRecordView's hiding of the shared panel before rebuilding it.
		d_recordView.setVisible(false);
		d_3DPanel.setVisible(true);

		clear3dPanels();

		// add main panel toolbar (2 rows)
		JToolBar toolbar1 = new JToolBar();
		toolbar1.setFloatable(false);
		toolbar1.add(d_3dView.getViewToolbar());
		toolbar1.addSeparator();
		toolbar1.add(d_3dView.getViewOptionsToolbar());
		toolbar1.addSeparator();
		toolbar1.add(d_3dView.getEditToolbar());
		toolbar1.addSeparator();
		toolbar1.add(d_3dView.getGroupToolbar());
		toolbar1.setMinimumSize(new Dimension(300, 50));
		
		JToolBar toolbar2 = new JToolBar();
		toolbar2.setFloatable(false);
		toolbar2.add(d_3dView.getFloorToolbar());
		toolbar2.addSeparator();
		toolbar2.add(d_3dView.getGridFilterToolbar(VIEW_2D));
		toolbar2.addSeparator();
		toolbar2.add(d_3dView.getFilterToolbar());

		guiPanel topToolbar = new guiPanel();

		topToolbar.add(toolbar1, BorderLayout.NORTH);
		topToolbar.add(new JSeparator(JSeparator.HORIZONTAL));
		topToolbar.add(toolbar2, BorderLayout.SOUTH);

		d_3DTopPanel.add(topToolbar, BorderLayout.NORTH);

		// Only the 2D layout adds the status bar and the vertical creation toolbar; clear3dPanels
		// removes both when switching back.
		d_3DPanel.add(d_3dView.getStatusBar(), BorderLayout.SOUTH);

		// add create side toolbar
		d_3dView.getCreateToolbar().setOrientation(JToolBar.VERTICAL);
		d_3DTopPanel.add(d_3dView.getCreateToolbar(), BorderLayout.WEST);

		d_3dView.enter2DMode();
		d_3dView.getRenderComponent().repaint();
		d_3dView.getRenderComponent().requestFocus();
	}

	private void clear3dPanels() {
		// remove all components but the render view from the panels
		Component comps[] = d_3DPanel.getComponents();
		// Everything but the top panel is removed, which drops the 2D status bar.
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] != d_3DTopPanel) {
				d_3DPanel.remove(comps[i]);
			}
		}

		// Everything but the render component is removed, which drops the tool rows and side
		// toolbar so they do not pile up across switches.
		comps = d_3DTopPanel.getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] != d_3dView.getRenderComponent()) {
				d_3DTopPanel.remove(comps[i]);
			}
		}
	}

	/** Selects the FPE View */
	public void selectFPEView() {
		// Both only hide the shared 3D panel; the record view is the record tab's own component.
		d_3DPanel.setVisible(false);
	}

	/** Selects  the Record View */
	public void selectRecordView() {
		d_3DPanel.setVisible(false);
	}

	public NewAction getNewAction() {
		return d_newAction;
	}

	public OpenAction getOpenAction() {
		return d_openAction;
	}

	public ReadFDS5FileAction getReadFDS5FileAction() {
		return d_readFDS5FileAction;
	}

	public SaveAction getSaveAction() {
		return d_saveAction;
	}

	public ScreenShotAction getScreenShotAction() {
		return d_screenShotAction;
	}

	public SaveAsAction getSaveAsAction() {
		return d_saveAsAction;
	}

	public WriteFDSFileAction getWriteFDSFileAction() {
		return d_writeFDSFileAction;
	}

	// Autosave stuff
	private class AutoSaveListener implements IEventObserver {
		/**
		 * A model change restarts the timer; a filename change also retargets the save file. A
		 * batch with both calls updateAutosave twice.
		 */
		public void update(Events events) {
			//get PyroMod that has changed. This Listener should only be added to a
			//single object at a time, but just in case we do something crazy.
			for (EventChannel channel : events.getAffectedChannels(PyroMod.class)) {
				if (channel.containsChange(PyroMod.EVT_MODEL_CHANGED)) {
					updateAutosave(false);
				}

				if (channel.containsChange(PyroMod.EVT_FILENAME_CHANGED)) {
					updateAutosave(true);
				}
			}
		}
	}

	private void updateAutosave(boolean filenameChanged) {
		// Preferences are re-read on each call, so changes in the preferences dialog take effect
		// at the next model or filename event.
		boolean autosaveEnabled
			= Application.getApp().getBooleanPreference("UseAutosave");
		if (autosaveEnabled) {
			// "10.0" gives a 10-minute period; an unparsable value keeps AutoSave.DEF_PERIOD.
			UnitDouble savePeriod = AutoSave.DEF_PERIOD;
			String minutesStr
				= Application.getApp().getPreference("AutosaveInterval");
			if (minutesStr != null) {
				try {
					double minutes = Double.parseDouble(minutesStr);
					savePeriod
						= new UnitDouble(minutes, NonSI.MINUTE);
				} catch (NumberFormatException e) {
					// pass
				}
			}
			// On first creation the timer is told about changes already made, so the current edits
			// are not missed.
			if (d_autosave == null) {
				d_autosave = new AutoSave(this, d_mediator, savePeriod);
				if (d_modifiedTracker.isModified()) {
					d_autosave.setModified();
				}
			} else {
				// Stops before changing period and file, then starts again with the new settings.
				d_autosave.stop();
				if (filenameChanged) {
					d_autosave.updateSavefile();
				}
				d_autosave.setTimerPeriod(savePeriod);
				d_autosave.start();
			}
		} else {
			// Turning autosave off ends the timer and drops it; a later enable creates a fresh
			// one.
			if (d_autosave != null) {
				d_autosave.end();
				d_autosave = null;
			}
		}
	}
	
	
	// Returns the mapping for objects that are getting deleted

	public  <T extends INamed> List<T> getReplacementsFor(IPyroManager<T> manager, String typeDesc, Collection<? extends T> objects, 
            T defaultReplacement) {
       // map delete objects to replacements
		if( objects.isEmpty() )
		{
			// Empty input needs no prompts and yields an empty list, which is distinct from the
			// null returned on cancel.
			return new ArrayList<T>(0);
		}
		
		// Entries line up with the iteration order of objects; a null entry means references are
		// removed or none exist.
		List<T> replacements = new Vector<T>(objects.size());
		
		// compute what remains available in the manager if we delete all
		// objects (objects are going to get removed from the managed list,
		// and we don't want to accidentally find a replacement when deleting
		// multiple objects)
		Collection<T> availableReplacements = new LinkedList<T>();
		// Candidates are everything the manager holds minus the objects being deleted, so one
		// deleted object can never replace another.
		for (T o : manager) {
			availableReplacements.add(o);
		}
		
		availableReplacements.removeAll(objects);
		
		// Holds when every object is in the manager and none appears twice.
		assert (availableReplacements.size() == manager.size() - objects.size());
		
		// Dependents are looked up for all objects at once, before any is removed.
		DepSnapshot ds = getMediator().getReverseDependencies(objects);
		
		for (T objToReplace : objects) {
			//  if o has not dependents, then don't insert a null replacement
			if (ds.getDependents(objToReplace).isEmpty()) {
				replacements.add(null);
				continue;
			}
			
			// An identity set that starts with null, meaning "remove references", plus the default
			// and all candidates. Dependents then remove the choices they cannot accept.
			Set<T> reducedRepl = new LinkedIdentityHashSet<T>();
			reducedRepl.add(null);
			reducedRepl.add(defaultReplacement);
			reducedRepl.addAll(availableReplacements);
		
			for (IDirectDependent dep : ds.getDependents(objToReplace)) {
				//Invoke the method on dependents to reduce the size of allowable replacements based on what the dependents will accept
				dep.removeInvalidReplacements(objToReplace, reducedRepl);
			}
			
			// No remaining choice, not even removal, means the object cannot be deleted; after an
			// error dialog the whole request returns null.
			if (reducedRepl.isEmpty()) {
				JOptionPane.showMessageDialog(getMainFrame(), String.format(Intl.__("Cannot delete %s.  It is currently in use."), manager.describeObject(objToReplace)), Intl.__("Delete Error"),
						JOptionPane.ERROR_MESSAGE);
				return null;
			}
			
			// If dependents rejected the default, the first remaining choice becomes the default
			// for this and later objects.
			if (!reducedRepl.contains(defaultReplacement)) {
				defaultReplacement = reducedRepl.iterator().next();
			}
			
			//If there is more than one replacement, prompt the user to choose one.
			if (reducedRepl.size() != 1) {
				// With several choices the user picks in ReplaceDlg. Deleting surface A with B and
				// C available and null rejected leaves {B, C} and opens the dialog.
				ReplaceDlg<T> dlg = new ReplaceDlg<T>(typeDesc, objToReplace,
						manager, reducedRepl, defaultReplacement);			
				int res = dlg.doModal();
				// BUTTON_OK is the dialog's accept result. Any other result abandons the whole delete,
				// including replacements already chosen for earlier objects.
				if (res == guiDialog.BUTTON_OK) {
					T replacement = dlg.getReplacer();
					replacements.add(replacement);
					continue;
				} else {
					return null;
				}	
			} else {
				//If we are here there is only one replacement left.
				//Inform the user what is going on.
				T replacement = reducedRepl.iterator().next();
				// With a single choice the user only confirms it; if {C} remains for A, the
				// message says references to A become C.
				String message;
				
				if (replacement == null) {
	                message  = String.format(Intl.__("%s references will be removed.  Would you like to continue?"), manager.describeObject(objToReplace));
				} else {
					message   = String.format(Intl.__("References to %s will be replaced with %s.  Would you like to continue?"), manager.describeObject(objToReplace), 
	                        manager.describeObject(replacement));  
				}				
			
				int choice = JOptionPane.showConfirmDialog(getMainFrame(), message, 
						String.format(Intl.__("%s Replacement"), typeDesc), JOptionPane.YES_NO_OPTION);
				
				// OK_OPTION and YES_OPTION are both 0 in JOptionPane, so "Yes" passes this check;
				// "No" abandons the whole request.
				if (choice == JOptionPane.OK_OPTION) {
					replacements.add(replacement);
				} else {
					return null;
				}
			}
		}
		
	
	return replacements;
}
	
	/**
	 * Hides Application.getApp. It returns the same instance, cast to EltaBex.
	 */
	public static EltaBex getApp() {
		// Static method with the same signature, so EltaBex.getApp() returns the subclass type
		// without a cast at call sites.
		return EltaBex.getApp_2();
	}


	/** Begin Private Inner Classes */

	private class NewAction extends guiAction {
		public NewAction() {
			// Ctrl+N shortcut; the icon is loaded from the class path.
			super(Intl.__("&New"),
				new ImageIcon(
					ClassLoader
						.getSystemResource("melvotra/gui/graphics/New16.gif")));

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_N, java.awt.Event.CTRL_MASK));
			putValue(Action.SHORT_DESCRIPTION, Intl.__("New"));
		}

		public void actionPerformed(ActionEvent e) {
			if (promptSaveIfModified()) {
	
				// Updates are paused around the reset and resumed afterwards. The events below
				// then go out in one batch with both model and filename changes.
				getMediator().pauseUpdates(false);	
				resetView();
				PyroMod pyMod = getMediator();
				// ResetModelTask runs through the task manager after resetView has already cleared
				// the filename and snapping.
				Task tsk = new ResetModelTask(pyMod);
				pyMod.getTaskManager().exec(tsk,Intl.__("New Model"));
				EltaBex.this.getMediator().resumeUpdates();
				// The filename change makes ModifiedDomainListener reset rather than mark
				// modified, so a new model starts clean.
				EltaBex.this.getMediator().getEvents().changed(EltaBex.this.getMediator(),
						new Object[] {
							PyroMod.EVT_MODEL_CHANGED,
							PyroMod.EVT_FILENAME_CHANGED });
	
			}
		}
	}

	private class OpenAction extends guiAction {
		public OpenAction() {
			super(Intl.__("&Open") + "...",
				Actions
					.createIcon("melvotra/gui/graphics/Open16.gif"));

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_O, java.awt.Event.CTRL_MASK));
			putValue(Action.SHORT_DESCRIPTION, Intl.__("Open"));
		}

		public void actionPerformed(ActionEvent e) {
			// The save prompt comes before the chooser, so cancelling it leaves the current model
			// untouched.
			if (!promptSaveIfModified())
				return;

			guiFileChooser chooser = new guiFileChooser("psm", "EltaBex Model Files");
			File lastDir = getLastDir(LastPSMFileDirProp);
			chooser.setCurrentDirectory(lastDir);
			// The chooser accepts only existing files.
			chooser.setMustExist(true);
			int result = chooser.showOpenDialog(Application.getApp().getMainFrame());
			if (result == JFileChooser.APPROVE_OPTION) {
				String fn = chooser.getFilename();				
				PyroMod pyMod = getMediator();
				// Opening runs as a task; the success of the open is not checked here.
				Task tsk = new OpenModelTask(EltaBex.this,pyMod,fn);
				pyMod.getTaskManager().exec(tsk,Intl.__("Open Model"));
			}
		}
	}

	private class DXFConvertAction extends guiAction {
		public DXFConvertAction() {
			super(Intl.__("DXF File") + "...",
				Actions
					.createIcon("eltabex/icons/blank16.gif"));
		}

		public void actionPerformed(ActionEvent e) {
			String dxLocation;
			Application app = Application.getApp();
			// The converter path from the DXFLocation preference is wrapped in quotes and run as
			// the single command element.
			dxLocation = "\""
					+ app.getPreference(DXFLocation)
					+ "\"";

			try {
				Process proc = Runtime.getRuntime().exec(
					new String[] { dxLocation }, null, null);
				// waitFor blocks until the converter exits; its exit code is only printed.
				int code = proc.waitFor();
				System.out.println("dxf finished (" + code + ")");

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	private class ReadFDS5FileAction extends guiAction {
		public ReadFDS5FileAction() {
			super(Intl.__("FDS File..."),
				Actions
					.createIcon("melvotra/gui/graphics/Import16.gif"));

			putValue(Action.SHORT_DESCRIPTION, Intl.__("Read FDS File"));
		}

		public void actionPerformed(ActionEvent e) {
			// Importing replaces the model, so unsaved changes are offered for saving first.
			if (!promptSaveIfModified())
				return;

			guiFileChooser chooser = new guiFileChooser();
			// Accepts .fds, .data and .txt under one filter.
			ExampleFileFilter fdsFilter = new ExampleFileFilter(new String[] {
					"fds", "data", "txt" }, Intl.__("FDS 5 Input Files"));
			chooser.addChoosableFileFilter(fdsFilter);
			chooser.setFileFilter(fdsFilter);
			chooser.setCurrentDirectory(getLastDir(LastPSMFileDirProp));

			int result = chooser
				.showOpenDialog(Application.getApp().getMainFrame());
			if (result == JFileChooser.APPROVE_OPTION) 
			{
				String fn = chooser.getFilename();				
				PyroMod pyMod = getMediator();
				// ImportFDSFile runs as a task on the current mediator.
				Task tsk = new ImportFDSFile(EltaBex.this,pyMod,fn);
				pyMod.getTaskManager().exec(tsk,Intl.__("Import FDS File"));
			}
		}
	}

	class SaveAction extends guiAction {

		public SaveAction() {
			super(Intl.__("&Save"),
				new ImageIcon(
					ClassLoader
					.getSystemResource("melvotra/gui/graphics/Save16.gif")));

			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(
				KeyEvent.VK_S, java.awt.Event.CTRL_MASK));
			putValue(Action.SHORT_DESCRIPTION, Intl.__("Save"));
		}

		public void actionPerformed(ActionEvent e) {
			// Save without forcing the chooser; doSave prompts only if the model has no filename.
			doSave(false);
		}
	}

	public class ScreenShotAction extends guiAction {
		public ScreenShotAction() {
			super(Intl.__("Snapshot") + "...", null);
		}

		public void actionPerformed(ActionEvent e) {
			// The snapshot dialog renders from the 3D view held by this app.
			SnapshotDialog dlg = new SnapshotDialog(getActiveFrame(),
				(EltaBex)Application.getApp(), d_3dView);
			dlg.doModal();
		}
	}
	
	class SaveAsAction extends guiAction {
		public SaveAsAction() {
			super(Intl.__("S&ave As") + "...",
				new ImageIcon(ClassLoader
					.getSystemResource("melvotra/gui/graphics/SaveAs16.gif")));

			putValue(Action.SHORT_DESCRIPTION, Intl.__("Save As"));
		}

		public void actionPerformed(ActionEvent e) {
			// Forces the chooser even when a filename exists.
			doSave(true);
		}
	}

	class WriteFDSFileAction extends guiAction {

		public WriteFDSFileAction() {
			super(Intl.__("FDS File") + "...",
				new ImageIcon(ClassLoader
					.getSystemResource("melvotra/gui/graphics/Export16.gif")));

			putValue(Action.SHORT_DESCRIPTION, Intl.__("Write FDS File"));

		}

		public void actionPerformed(ActionEvent e) {
			// writeFDSFile's returned file is not used here.
			writeFDSFile();
		}
	}

	class ExportSurfaceDatabaseFileAction extends guiAction implements IEventObserver {
		public ExportSurfaceDatabaseFileAction() {
			super(Intl.__("Surface Database") + "...",
				new ImageIcon(ClassLoader
					.getSystemResource("eltabex/icons/surf2.gif")));

			putValue(Action.SHORT_DESCRIPTION, Intl.__("Export Surface Database"));

			// Sets the enabled state before registering, so the menu item is right from the start.
			updateEnabled();
			
			// Registers with the mediator current at construction.
			d_mediator.getEvents().addObserver(this);
		}

		public void actionPerformed(ActionEvent e) {
			PyroMod mod = getMediator();
			// Exports every surface in the manager; the start directory comes from
			// LastFDSDatabaseDirProp.
			IPyroManager man = mod.getSurfaceMgr();
			Actions.exportToFile(getMainFrame(),null,mod,man.toCollection(),LastFDSDatabaseDirProp);
		}
		
		public void update(Events events) {
			// Re-checks on surface changes and on model-wide events such as open or new.
			if(!events.getAffectedChannels(Surface.class).isEmpty() || !events.getAffectedChannels(PyroMod.class).isEmpty()) {
				updateEnabled();
			}
		}

		private void updateEnabled() {
			// Disabled when there are no surfaces to export.
			setEnabled(d_mediator.getSurfaceMgr().size() > 0);
		}
	}
	
	class ExportReactionDatabaseFileAction extends guiAction implements IEventObserver {
		public ExportReactionDatabaseFileAction() {
			super(Intl.__("Reaction Database") + "...",
				new ImageIcon(ClassLoader
					.getSystemResource("eltabex/icons/reaction16.gif")));

			putValue(Action.SHORT_DESCRIPTION, Intl.__("Export Reaction Database"));

			updateEnabled();
			
			d_mediator.getEvents().addObserver(this);			
		}

		public void actionPerformed(ActionEvent e) {
			PyroMod mod = getMediator();
			IPyroManager man = mod.getReactions();
			Actions.exportToFile(getMainFrame(),null,mod,man.toCollection(),LastFDSDatabaseDirProp);
		}
		
		public void update(Events events) {
			// Open, Import and New replace the reactions and tell only the model's channel.
			if(!events.getAffectedChannels(Reaction.class).isEmpty() || !events.getAffectedChannels(PyroMod.class).isEmpty()) {
				updateEnabled();
			}
		}

		private void updateEnabled() {
			// Disabled when there are no reactions to export.
			setEnabled(d_mediator.getReactions().size() > 0);
		}
	}

	class PreferencesAction extends guiAction {
		public PreferencesAction() {
			super(Intl.__("&Preferences") + "...");
		}

		public void actionPerformed(ActionEvent e) {
			// Only an accepted dialog sends an event.
			PreferencesDialog dlg = new PreferencesDialog();
			// BUTTON_OK is the dialog's accept result. Preference-only events do not mark the model
			// modified.
			if (dlg.doModal() == guiDialog.BUTTON_OK) 
			{
				PyroMod mediator = ((EltaBex) Application.getApp()).getMediator();
				// EVT_PREFS_CHANGED is in ModifiedDomainListener's exclusion list.
				mediator.getEvents().changed(mediator,
						new Object[] {
							PyroMod.EVT_PREFS_CHANGED });
			}
		}

	}

	class Select3DViewAction extends guiAction {
		public Select3DViewAction() {
			super(Intl.__("Show 3D View"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Changing the tab fires ViewChangeListener, which rebuilds menus and panels.
			d_mainView.setSelectedIndex(VIEW_3D);
		}
	}

	class Select2DViewAction extends guiAction {
		public Select2DViewAction() {
			super(Intl.__("Show 2D View"), null);
		}

		public void actionPerformed(ActionEvent e) {
			d_mainView.setSelectedIndex(VIEW_2D);
		}
	}
	
	class SelectRecordViewAction extends guiAction {
		public SelectRecordViewAction() {
			super(Intl.__("Show Record View"), null);
		}

		public void actionPerformed(ActionEvent e) {
			d_mainView.setSelectedIndex(VIEW_RECORDS);
		}
	}
	
	class UnitsAction extends guiAction {
		/**
		 * The system this menu item selects.
		 */
		public UnitSystem d_unitSys;

		public UnitsAction(UnitSystem unitSystem) {
			super(unitSystem.getSystemName());
			putValue(Action.SHORT_DESCRIPTION, Intl.__("Show values in") + " "
				+ unitSystem + " " + Intl.__("units"));

			d_unitSys = unitSystem;
		}

		public void actionPerformed(ActionEvent e) {
			UnitSystem oldUnits = d_unitSystem;
			// Switches the app's unit system to this item's system.
			d_unitSystem = d_unitSys;
			
			// Observers redisplay values; ModifiedDomainListener ignores a pure unit change.
			d_mediator.getEvents().changed(d_mediator, new Object[] {PyroMod.EVT_UNITSYSTEM_CHANGED});
		}
	}

	class ViewChangeListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			// Menus are rebuilt first because createViewMenu reads the new tab index, then the
			// panels are rearranged for that tab.
			updateMenus();
			
			// An index outside the three constants does nothing.
			switch (d_mainView.getSelectedIndex()) {
				case VIEW_3D:
					select3DView();
					break;
				case VIEW_2D:
					select2DView();
					break;
				case VIEW_RECORDS:
					selectRecordView();
					break;
			}
		}
	}

	private class ModifiedDomainListener
			implements IEventObserver {
		/**
		 * Set by model events; cleared only by reset on a filename change.
		 */
		private boolean d_modified = false;
		/**
		 * Extra objects whose own modified state counts; isModified polls them and reset clears
		 * them.
		 */
		private Vector<Modifiable> d_targets = new Vector<Modifiable>();

		public ModifiedDomainListener() {
		}

		public void update(Events events) {
			boolean reset = false;
			boolean modified = false;
			for (EventChannel channel : events.getAffectedChannels(PyroMod.class)) {
				// Pure selection events on the model channel are ignored.
				if (!channel.areChangesExclusiveTo(PyroMod.EVT_SEL)) {
					// A filename change means a save, open or new, so it resets; it wins over
					// other changes in the same batch.
					if (channel.containsChange(PyroMod.EVT_FILENAME_CHANGED))
						reset = true;
					else if (!channel.areChangesExclusiveTo(
						new Object[] { PyroMod.EVT_PREFS_CHANGED, PyroMod.EVT_UNITSYSTEM_CHANGED, PyroMod.EVT_FILENAME_CHANGED}))
						modified = true;
				}
			}
			
			// Channels of any other object, excluding rasterizations and the model itself, count
			// as a modification unless areChangesOnly() holds and the changes are exclusive to
			// EVT_SEL, that is a pure selection change.
			for (EventChannel channel : events.getAffectedChannels(Object.class, new Class[] {FDSObjectRasterization.class,PyroMod.class})) {
				if (!channel.areChangesOnly() || !channel.areChangesExclusiveTo(PyroMod.EVT_SEL)) {
					modified = true;
					break;
				}
			}

			// Reset takes precedence over modified when both were detected.
			if (reset)
				reset();
			else if (modified)
				setModified();
		}

		private void reset() {
			// Clears this flag and every target so isModified returns false.
			d_modified = false;
			for (Modifiable target : d_targets) {
				target.setModified(false);
			}
			// The title loses its "*" and autosave is told the model is saved.
			EltaBex.this.updateTitle();
			if(EltaBex.this.d_autosave != null)
				EltaBex.this.d_autosave.reset();
		}

		private void setModified() {
			// Marks the model modified and tells autosave.
			d_modified = true;
			
			if(EltaBex.this.d_autosave != null)
				EltaBex.this.d_autosave.setModified();			
			
			EltaBex.this.updateTitle();
		}

		public void addTarget(Modifiable target) {
			d_targets.add(target);
		}

		public boolean isModified() {
			// True if the model flag or any registered target reports a modification.
			if (d_modified)
				return true;

			for (Modifiable target : d_targets) {
				if (target.isModified())
					return true;
			}

			return false;
		}
	}

	class HelpAboutAction extends guiAction {
		/**
		 * Reused between dialog openings; updateLabelText refreshes its text each time.
		 */
		private final MultiLineLabel d_label = new MultiLineLabel("");

		public HelpAboutAction() {
			super(Intl.__("About") + "...");
			d_label.setBackground(Color.WHITE);
		}

		private void updateLabelText() {
			// Memory figures are in KB, so 52428800 free bytes show as 51200KB.
			Runtime rt = Runtime.getRuntime();
			d_label.setText("\n\n"
				+ Intl.__("Developed by")
				+ " Example Software Consultants, Inc.\n" 
				+ "http://www.vendor.example\n\n"
				+ "Copyright (c) 2002-2009 All Rights Reserved.\n"
				+ d_licenseMgr.getDescription() + "\n\n"
				+ Intl.__("Free Java Memory") + ":  " + (rt.freeMemory() / 1024) + "KB\n"
				+ Intl.__("Java Memory Limit") + ":  " + (rt.maxMemory() / 1024) + "KB"
			);
			// Fixed size so the dialog layout does not depend on text length.
			d_label.setPreferredSize(new Dimension(350, 200));
		}

		public void actionPerformed(ActionEvent e) {
			// A dialog with an OK button; the title and revision label carry the version string
			// also written by writeModel.
			guiDialog dlg =
				new guiDialog(getMainFrame(), "EltaBex - Version 2009.1.0924", guiDialog.BUTTON_OK);

			guiPanel c = dlg.getDialogPane();

			updateLabelText();
			
			JLabel revision = new JLabel(Intl.__("Revision") + ":  "
				+ "2009.1.0924");
			revision.setBackground(Color.WHITE);
			c.setLayout(new GridBagLayout());

			JLabel image = new JLabel(new ImageIcon(
				ClassLoader.getSystemResource("eltabex/EltaBexAbout.jpg")));

			image.setBorder(BorderFactory.createLineBorder(Color.black));

			GridBagUtil.add(c, revision, 0, 0, 1, 1, 18 /* FIRST_BASELINE */,
				12, 28, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.NORTHWEST);

			GridBagUtil.add(c, d_label, 0, 1, 1, 1, 0,
				12, 0, 0, GridBagConstraints.NONE, 1.0, 1.0, GridBagConstraints.NORTHWEST);

			GridBagUtil.add(c, image, 0, 0, 3, 3, 0, 0, 0, 0);

			// OK is reused from the dialog and placed last in the button row.
			JButton ok = dlg.getButton(guiDialog.BUTTON_OK);
			JButton legal = new JButton(Intl.__("Disclaimer"));
			legal.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					String msg = Intl.__("Thunderhead Engineering makes no warranty, expressed or implied, to \n")
										+ Intl.__("users of EltaBex, and accepts no responsibility for its use. Users of EltaBex\n")
										+ Intl.__("assume sole responsibility under Federal law for determining the appropriateness\n")
										+ Intl.__("of its use in any particular application, for any conclusions drawn from the\n")
										+ Intl.__("results of its use, and for any actions taken or not taken as a result of\n")
										+ Intl.__("analyses performed using these tools.\n\n")
										+ Intl.__("The US Department of Commerce makes no warranty, expressed or \n")
										+ Intl.__("implied, to users of the Fire Dynamics Simulator (FDS), and accepts no \n")
										+ Intl.__("responsibility for its use. Users of FDS assume sole responsibility under\n")
										+ Intl.__("Federal law for determining the appropriateness of its use in any \n")
										+ Intl.__("particular application; for any conclusions drawn from the results of \n")
										+ Intl.__("its use; and for any actions taken or not taken as a result of analyses \n")
										+ Intl.__("performed using these tools.");
					JOptionPane.showMessageDialog(dlg,
												  msg,
												  Intl.__("Disclaimer"),
												  JOptionPane.INFORMATION_MESSAGE);
				}
			});

			JButton credits = new JButton(Intl.__("Credits"));
			credits.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String msg = Intl.__("EltaBex uses the following open source libraries:\n")
					+ "        FreeImage v3.11.0\n" // $NON-NLS-1$
					+ "        ImageInfo v1.1\n" // $NON-NLS-1$
					+ "        FreeType v2.2.1\n" // $NON-NLS-1$
					+ "        FTGL v2.15"; // $NON-NLS-1$
					JOptionPane.showMessageDialog(dlg,
												  msg,
												  Intl.__("Credits"),
												  JOptionPane.INFORMATION_MESSAGE);
				}
			});

			JButton gcBtn = new JButton(Intl.__("GC"));

			gcBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.gc();
					updateLabelText();
				}
			});

			// The button row holds disclaimer, credits and OK.
			dlg.setButtons(new JComponent[] { legal, credits, ok });

			// Enter closes the dialog through OK.
			dlg.getRootPane().setDefaultButton(ok);

			dlg.pack();
			dlg.center();

			// Shown modally, so this call returns once the dialog closes.
			dlg.setModal(true);
			dlg.setVisible(true);

		}
	}

	class FrameDomainListener implements IEventObserver {
		private JFrame d_frame;

		public FrameDomainListener(JFrame frame) {
			// Sets the title at once, since the frame may show before any filename event.
			d_frame = frame;

			updateTitle();
		}

		public void update(Events events) {
			for (EventChannel channel : events.getAffectedChannels(PyroMod.class)) {
				// Only a filename change updates the title here; modified state changes update it
				// through ModifiedDomainListener.
				if (channel.containsChange(PyroMod.EVT_FILENAME_CHANGED)) {
					updateTitle();
					// One update per batch is enough.
					return;
				}
			}
		}
	}

	private class ExitAction extends guiAction {
		public ExitAction() {
			super(Intl.__("E&xit"));
		}

		public void actionPerformed(ActionEvent e) {
			// quit may return without exiting when the user cancels a prompt.
			quit();
		}
	}
	


	// a pair of numbers parsed from the command line arguments
	private class Pair{
		
		/** Value of the first integer. */
		private int first;
		/** Value of the second integer. */
		private int second;
		
		/**
		 * Holds two integers, width and height or x and y depending on the argument.
		 */
		public Pair(int first, int second){
			this.first = first;
			this.second = second;
		}
		
		/**
		 * Gets the value of the first integer
		 * @return the first integer
		 */
		public int getA(){
			return this.first;
		}
		
		/**
		 * Gets the value of the second integer.
		 * @return the second integer
		 */
		public int getB(){
			return this.second;
		}
		
	}

	/** end private inner classes */

	private class RemoveLicenseAction extends guiAction {
		public RemoveLicenseAction() {
			super(Intl.__("&Remove License..."),
				Actions.createIcon("eltabex/icons/blank16.gif"));
		}
		
		public boolean isEltaBexLicenseFile( File f )
		{
			// Directories are rejected first.
			if( f.isDirectory() == true )
			{
				return false; //Not a file
			}
			
			// The ".lic" check is case-sensitive.
			if( f.getPath().endsWith( ".lic" ) == false )
			{
				return false; //Not a .lic file
			}
			
			try {            
	            // Reads the file line by line, joining lines without separators, then looks for
	            // the expected license marker text.
	            BufferedReader bread = new BufferedReader( new FileReader( f ) );
	            StringBuffer sb = new StringBuffer();
	            
	            while( bread.ready() == true )
	            {
	            	sb.append( bread.readLine() );
	            }
	            
	            bread.close();
	            
	            return sb.toString().contains( "LICENSE theng eltabex" );
	        }
	        catch( Exception e )
	        {
	            e.printStackTrace();
	            // Any read error counts as "not a license file".
	            return false;
	        }
		}
		
		public void actionPerformed( ActionEvent evt )
		{
			// Nothing is deleted unless the user confirms with OK.
			int result = JOptionPane.showConfirmDialog( 
					EltaBex.getApp_2().getMainFrame(), 
					Intl.__("Permenantly remove license?"), 
					Intl.__("Remove License"),
					JOptionPane.OK_CANCEL_OPTION);
			
			if( result == JOptionPane.OK_OPTION )
			{
				try
				{
			    	// The license location can list several paths separated by ";".
			    	String strFiles = EltaBex.this.d_licenseMgr.getLicenseLocation();
			    	String[] files = strFiles.split( ";" );
			    	boolean deleted = false;
			    	
			    	for( String s : files )
			    	{
			    		File f = new File( s );
			    		
			    		// Only files that pass isEltaBexLicenseFile are deleted.
			    		if( isEltaBexLicenseFile( f ) )
			    		{
			    			// Printed before the delete is attempted; a failed delete adds a
			    			// second message.
			    			System.out.println( "deleted \"" + f.getPath() +"\"" );
			    			
			    			if( f.delete() == true )
			    			{
			    				deleted |= true;
			    			}
			    			else
			    			{
			    				System.err.println( "   failed!" );
			    			}
			    		}
			    	}
			    	
			    	// The message and license restart happen only if at least one file was
			    	// deleted.
			    	if( deleted == true )
			    	{
			    		String[] ccCodes = {"4180 0800 79", "F702 9441 09", "0596 6901 89", "6397 3748 90", "0862 9511 36", "7803 8309 91", "E728 9052 64", "4941 0445 46", "D956 2798 04", "D469 5095 05"};
			    		// Math.random() is in [0, 1), so the product truncates to 0 to 9 for ten
			    		// entries; the modulo keeps the index in range.
			    		int codeIndex = (int) (ccCodes.length * Math.random()) % ccCodes.length;
			    		
			    		JOptionPane.showMessageDialog( 
						EltaBex.getApp_2().getMainFrame(), 
						Intl.__("License successfully removed.\n\nConfirmation code:  " + ccCodes[codeIndex]), 
						Intl.__("Remove License"),
						JOptionPane.WARNING_MESSAGE );
				    
			    		// Restarts the license manager on the same search path to see whether
			    		// another license still applies.
			    		d_licenseMgr.closeLM();
			    		d_licenseMgr.startLM(getLicenseSearchPath());        
				    
			    		// Without authorization after the restart, the user is told and the app
			    		// quits, then exits with status 0.
			    		if( d_licenseMgr.isAuthorized() == false )
			    		{
			    			JOptionPane.showMessageDialog( 
	       						EltaBex.getApp_2().getMainFrame(),
	       						Intl.__("EltaBex is not Licensed and will close."), 
	       						Intl.__("EltaBex (Unlicensed)"), 
	       						JOptionPane.ERROR_MESSAGE);    
			    			
			    			EltaBex.getApp_2().quit();
			    			System.exit(0);
			    		}
			    		
			    	}
				}
				catch( Exception e )
				{
					// Errors while removing are only printed; the app keeps running.
					e.printStackTrace();
				}
			}
		}		
	}
}
