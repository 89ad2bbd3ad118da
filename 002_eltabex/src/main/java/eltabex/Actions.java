/*
 * Builds the editor's menu, toolbar and context-menu commands as shared static Swing actions and
 * keeps their enabled state in step with the model. init registers an ActionStateUpdater on the
 * mediator's events and an observer on its task manager, so selection and model changes recompute
 * which actions apply and every task-manager notification refreshes Undo and Redo. Most actions
 * read the current selection from the mediator, open a modal dialog and, on OK, hand a Task to the
 * task manager so the change is recorded under a label. Copy, cut, paste and delete share static
 * helpers that put objects on the clipboard, resolve name clashes on insert and assemble one
 * composite delete task, while FDS runs and DXF import work on their own threads.
 */
package eltabex;

import de.caff.dxf.file.DxfEntity;
import de.caff.dxf.file.DxfFile;
import de.caff.dxf.image.DxfImageProvider2D;
import de.caff.geom.BoundingBox;
import de.caff.trafo.Point3D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.IGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.CableFailDetector;
import eltabex.domain.devices.detectors.HeatDetector;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLink;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.measurers.AABoxMeasurer;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.LayerMeasurer;
import eltabex.domain.devices.measurers.PathObscurationMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.evac.Corr;
import eltabex.domain.evac.Door;
import eltabex.domain.evac.Entr;
import eltabex.domain.evac.Evac;
import eltabex.domain.evac.Evho;
import eltabex.domain.evac.Evss;
import eltabex.domain.evac.Exit;
import eltabex.domain.evac.Pers;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSObjectCollection;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.AddGroupTask;
import eltabex.domain.tasks.ExplodeTask;
import eltabex.domain.tasks.FilterGeomTask;
import eltabex.domain.tasks.GroupGeomTask;
import eltabex.domain.tasks.InsertAdditionalRecordsTask;
import eltabex.domain.tasks.OpenGridsTask;
import eltabex.domain.tasks.RasterizeTask;
import eltabex.domain.tasks.ReferenceObstTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.domain.tasks.SetEnabledSomeObjsTask;
import eltabex.domain.tasks.ShowAllGeomTask;
import eltabex.domain.tasks.ShowSomeGeomTask;
import eltabex.domain.tasks.SortTreeTask;
import eltabex.domain.texture.ModelImage;
import eltabex.domain.zones.Leak;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.dxf.ConvertDlg;
import eltabex.dxf.Dxf2Fds;
import eltabex.dxf.ImageUtil;
import eltabex.dxf.Settings;
import eltabex.dxf.TextProgressReporter;
import eltabex.gui.ExSpecManagerDlg;
import eltabex.gui.FDSRunMonitor;
import eltabex.gui.LibraryDlg;
import eltabex.gui.SimulationPropertiesDlg;
import eltabex.gui.TimeHistoryPlotDlg;
import eltabex.gui.boundcond.MaterialManagerDlg;
import eltabex.gui.boundcond.SurfaceManagerDlg;
import eltabex.gui.controls.ControlDlg;
import eltabex.gui.devices.ADeviceDlg;
import eltabex.gui.devices.AspiratorDlg;
import eltabex.gui.devices.AspiratorSamplerDlg;
import eltabex.gui.devices.CableFailDetectorDlg;
import eltabex.gui.devices.DryPipeDlg;
import eltabex.gui.devices.FlowMeasurerDlg;
import eltabex.gui.devices.GasPointDevicesDlg;
import eltabex.gui.devices.HeatDetectorDlg;
import eltabex.gui.devices.HeatLinkModelManagerDlg;
import eltabex.gui.devices.HeatReleaseRateMeasurerDlg;
import eltabex.gui.devices.LayerInformationMeasurerDlg;
import eltabex.gui.devices.NozzleDlg;
import eltabex.gui.devices.PathObscurationMeasurerDlg;
import eltabex.gui.devices.SmokeDetectorDlg;
import eltabex.gui.devices.SmokeLinkModelMgrDlg;
import eltabex.gui.devices.SolidPointDeviceDlg;
import eltabex.gui.devices.SprayModelManagerDlg;
import eltabex.gui.devices.SprinklerDlg;
import eltabex.gui.devices.SprinklerLinkDlg;
import eltabex.gui.devices.SprinklerLinkModelManagerDlg;
import eltabex.gui.geom.FDSObjectDialog;
import eltabex.gui.geom.GroupChooserDlg;
import eltabex.gui.geom.MirrorDialog;
import eltabex.gui.geom.NewGroupDialog;
import eltabex.gui.geom.RasterizationPropsDlg;
import eltabex.gui.geom.RotateDialog;
import eltabex.gui.geom.ScaleDialog;
import eltabex.gui.geom.TranslateDialog;
import eltabex.gui.grid.GridManagerDlg;
import eltabex.gui.guiUtil;
import eltabex.gui.output.BoundariesDlg;
import eltabex.gui.output.IsofDialog;
import eltabex.gui.output.MeasurementSetDialog;
import eltabex.gui.output.ProfListDlg;
import eltabex.gui.output.SlcfDialog;
import eltabex.gui.output.StatisticsDlg;
import eltabex.gui.particle.ParticleManagerDlg;
import eltabex.gui.reaction.ReactionManagerDlg;
import eltabex.gui.tasks.SimulationTask;
import eltabex.gui.zones.ZoneDlg;
import eltabex.io.ImportDXFTask;
import eltabex.io.PyroDataContainer;
import eltabex.io.TimeHistoryData;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.FDSStringRenderer;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.gui.Application;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiExceptionError;
import melvotra.gui.guiFileChooser;
import melvotra.gui.guiSimpleError;
import melvotra.image.Image;
import melvotra.io.ExampleFileFilter;
import melvotra.io.FilenameManager;
import melvotra.io.ObjectSelection;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint2D;
import melvotra.util.AOneTimeTask;
import melvotra.util.CollectionMetrics;
import melvotra.util.CompositeTask;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Sets;
import melvotra.util.Task;
import melvotra.util.TaskManager;
import melvotra.util.TypeFilter;
import melvotra.util.theUtil;

public class Actions {

	/** Keyboard accelerator for Redo. */
	public static final KeyStroke	REDO_ACCEL =
		KeyStroke.getKeyStroke (KeyEvent.VK_Y, Event.CTRL_MASK);
	/** Keyboard accelerators for Undo. */
	public static final KeyStroke	UNDO_ACCEL =
		KeyStroke.getKeyStroke (KeyEvent.VK_Z, Event.CTRL_MASK);
	
	/**
	 * Cache of icons keyed by resource path, filled by createIcon. It must stay declared above the
	 * action fields: creating those actions loads their classes, whose static ICON fields call
	 * createIcon during this class's initialization, and a field declared later would still be
	 * null at that moment.
	 */
	private static final Hashtable<String, ImageIcon>	ICONS =
		new Hashtable<String, ImageIcon> ();
	/** The format in which EltaBex object data is transferred. */
	public static DataFlavor	PYRO_DATA_FLAVOR =
		new DataFlavor (PyroDataContainer.class, "Mixed EltaBex Data");
	/** The format in which FDS text data is transferred. */
	public static DataFlavor	FDS_DATA_FLAVOR =
		DataFlavor.stringFlavor;

	/** Action for creating a new group. */
	private static AddGroupAction	ADD_GROUP_ACTION =
		new AddGroupAction ();
	/** Action for adding objects to an existing group. */
	private static ChangeGroupAction	ADD_TO_GROUP_ACTION =
		new ChangeGroupAction (); 
	/** Action for translating objects. */
	private static Action	TRANSLATE_ACTION =
		new TranslateAction ();
	/** Action for mirroring objects. */
	private static Action	MIRROR_ACTION =
		new MirrorAction ();
	/** Action for scaling objects. */
	private static Action	SCALE_ACTION =
		new ScaleAction ();
	/** Action for rotating objects. */
	private static Action	ROTATE_ACTION =
		new RotateAction ();

	/**
	 * Creation actions that open an FDSObjectDialog in ADD mode for one prototype object. None of
	 * them is touched by updateActions, so their enabled state never follows the selection; they
	 * only read the selection to choose a parent group.
	 */
	private static AddWallAction	ADD_WALL_ACTION = new AddWallAction ();
	private static AddVentAction	ADD_VENT_ACTION = new AddVentAction ();
	private static AddSlabAction	ADD_SLAB_ACTION = new AddSlabAction ();
	private static AddHoleAction	ADD_HOLE_ACTION = new AddHoleAction ();
	private static AddPartCloudAction	ADD_PART_CLOUD_ACTION =
		new AddPartCloudAction ();
	/**
	 * Enabled by updateActions only while the selection is exclusively FDS objects; when fired it
	 * also refuses to run if the model has no meshes.
	 */
	private static RasterizeObjectsAction	RASTERIZE_OBJECTS_ACTION	= new RasterizeObjectsAction();

	/**
	 * Public so the context menu can list them directly; their enabled state depends on the
	 * selected objects' composites and geometry, see updateActions.
	 */
	public static ExplodeAction	EXPLODE_ACTION = new ExplodeAction ();
	public static GroupGeomAction	GROUP_GEOM_ACTION =
		new GroupGeomAction ();
	
	/**
	 * Refreshed through updateUndoRedoActions, which renames both after the task manager's next
	 * undo or redo description.
	 */
	private static UndoAction	UNDO_ACTION = new UndoAction ();
	private static RedoAction	REDO_ACTION = new RedoAction ();

	/**
	 * Both copy actions go through doCopy and differ only in the clipboard flavor they write:
	 * object data for Copy, FDS record text for Copy FDS Records.
	 */
	private static CopyAction	COPY_ACTION =
		new CopyAction ();
	private static CopyFDSRecordsAction	COPY_FDS_ACTION =
		new CopyFDSRecordsAction ();

	/**
	 * Grid, zone and control editors open without a preselected item from here; editSelectedNode
	 * calls the same static edit methods with an item.
	 */
	private static GridAction	GRID_ACTION = new GridAction ();

	public static ZonesAction	ZONES_ACTION = new ZonesAction ();

	public static ControlsAction	CONTROLS_ACTION = new ControlsAction ();

	/**
	 * Cut copies object data only and then runs the same confirmed delete as Delete.
	 */
	private static CutAction	CUT_ACTION = new CutAction ();

	/**
	 * Enabled only when the selection forms exactly one editable type group with at most one
	 * device, matching what editSelectedNode can open.
	 */
	private static EditSelectedNodeAction	EDIT_SELECTED_NODE_ACTION =
		new EditSelectedNodeAction ();

	/**
	 * One class serves both directions; the boolean chooses enable or disable, and the action name
	 * doubles as the label of the recorded task.
	 */
	private static ChangeEnabledNodeAction	ENABLE_NODE_ACTION =
		new ChangeEnabledNodeAction (Intl.__ ("Enable Object(s)"),
									 true);
	private static ChangeEnabledNodeAction	DISABLE_NODE_ACTION =
		new ChangeEnabledNodeAction (Intl.__ ("Disable Object(s)"), 
									 false);
	/**
	 * Hide, Show and Filter act on the selected IGeomSrc objects and are enabled only while the
	 * selection is exclusively such objects; Show All is always enabled.
	 */
	private static HideNodeAction	HIDE_NODE_ACTION =
		new HideNodeAction ();
	private static HideUnselectedNodeAction	HIDE_UNSELECTED_NODE_ACTION =
		new HideUnselectedNodeAction ();
	/**
	 * updateActions enables Paste unconditionally; updatePasteAction is the narrower check against
	 * the flavors on the system clipboard.
	 */
	private static PasteAction	PASTE_ACTION = new PasteAction ();
	private static RemoveSelectedNodeAction	REMOVE_SELECTED_NODE_ACTION =
		new RemoveSelectedNodeAction ();
	private static ShowAllNodesAction	SHOW_ALL_NODES_ACTION =
		new ShowAllNodesAction ();
	private static ShowNodeAction	SHOW_NODE_ACTION = new ShowNodeAction ();

	/**
	 * Needs an exclusive FDS object selection; it builds a floor fitted to the selected objects.
	 */
	private static AddFloorFromObstAction	ADD_FLOOR_FROM_OBST_ACTION =
		new AddFloorFromObstAction ();

	/**
	 * Enabled only for an exclusive mesh selection.
	 */
	private static OpenGridsAction	OPEN_GRIDS_ACTION =
		new OpenGridsAction ();

	/**
	 * Manager actions open a modal editor over one of the mediator's model lists, each by
	 * delegating to a static edit method that takes an item to preselect, null for none.
	 */
	private static MaterialManagerAction	MATERIAL_MANAGER_ACTION =
		new MaterialManagerAction ();

	private static SurfaceManagerAction	SURFACE_MANAGER_ACTION =
		new SurfaceManagerAction ();

	private static ReactionManagerAction	REACTION_MANAGER_ACTION =
		new ReactionManagerAction ();
	
	private static SprayModelManagerAction	SPRAY_MODEL_MANAGER_ACTION =
		new SprayModelManagerAction ();

	private static SprinklerLinkModelManagerAction	SPRINKLER_LINK_MODEL_MANAGER_ACTION =
		new SprinklerLinkModelManagerAction ();

	private static HeatLinkModelManagerAction	HEAT_LINK_MODEL_MANAGER_ACTION =
		new HeatLinkModelManagerAction ();
	
	/**
	 * Enabled when the selection is exclusively surfaces, devices, controls, materials or zones.
	 */
	private static SelectRefObjectsAction	SELECT_REFERENCING_OBJECTS_ACTION =
		new SelectRefObjectsAction ();
	
	private static EditSimulationPropertiesAction	EDIT_SIMULATION_PROPERTIES_ACTION =
		new EditSimulationPropertiesAction ();
	
	private static ParticleAction	PARTICLE_ACTION =
		new ParticleAction ();
	
	private static SmodLinkModelsAction	SMOD_MODELS_ACTION =
		new SmodLinkModelsAction ();
	
	private static ExSpecListAction	EXSPEC_LIST_ACTION =
		new ExSpecListAction ();
	
	/**
	 * Run and Resume actions write the model to an FDS input file and launch it from a background
	 * thread; the Resume variants subclass the run actions and set the resume flag only while the
	 * inherited run executes.
	 */
	private static RunFDSAction	RUN_FDS_ACTION =
		new RunFDSAction ();
	private static ResumeFDSAction	RESUME_FDS_ACTION =
		new ResumeFDSAction ();
	private static RunFDSmpiAction	RUN_FDS_MPI_ACTION =
		new RunFDSmpiAction ();
	private static ResumeFDSmpiAction	RESUME_FDS_MPI_ACTION =
		new ResumeFDSmpiAction ();
	/**
	 * The Smokeview actions also run on their own thread; the preview writes the model with its
	 * stop time set to zero to a temporary file.
	 */
	private static RunSmokeviewAction	RUN_SMOKEVIEW_ACTION =
		new RunSmokeviewAction ();
	private static SmokeviewPreviewAction	SMOKEVIEW_PREVIEW_ACTION =
		new SmokeviewPreviewAction ();

	private static TCPlotsAction	TC_PLOTS_ACTION =
		new TCPlotsAction ();

	/**
	 * Set and Clear are complementary in updateActions: with exactly one reaction selected, Clear
	 * is enabled when that reaction is active and Set when it is not.
	 */
	private static  SetReactionAction	SET_REACTION_ACTION =
		new SetReactionAction ();
	private static ClearReactionAction	CLEAR_REACTION_ACTION =
		new ClearReactionAction ();

	/**
	 * Enabled only when exactly one surface is selected and it is not already the model's default
	 * surface.
	 */
	private static SetAsDefaultSurfAction	SET_DEFAULT_SURFACE_ACTION =
		new SetAsDefaultSurfAction ();

	/**
	 * Decides how a paste resolves a clash with an existing object. queueInsertTasks casts the
	 * result to String and compares it with YES, YES_TO_ALL, NO and NO_TO_ALL; any other value
	 * cancels the whole paste. An implementation that answers without a dialog lets doTransfer and
	 * pasteObjects run without prompting the user.
	 */
	public interface ResponseGenerator {
		public Object generateResponse(IPyroObject obj, PyroMod.IPaster hlpr);
	}

	public static EditLibAction	EDIT_LIBRARIES_ACTION =
		new EditLibAction();
	
	// Device actions
	public static NewDeviceAction<GasPointMeasurer>	NEW_GAS_POINT_DEVICES_ACTION =
		new NewDeviceAction<GasPointMeasurer> (Intl.__ ("New Gas-phase Device..."),
											   GasPointMeasurer.class);
	/**
	 * Each NewDeviceAction carries its device class, and DeviceDlgFactory maps that class to a
	 * dialog when the action fires, so a new device type needs a matching branch there as well as
	 * a field here.
	 */
	public static NewDeviceAction<SolidPointMeasurer>	NEW_SOLID_POINT_DEVICES_ACTION =
		new NewDeviceAction<SolidPointMeasurer> (Intl.__ ("New Solid-phase Device..."),
												 SolidPointMeasurer.class);
	/**
	 * Thermocouples reuse the gas-point device class and dialog, narrowed by
	 * NewThermocoupleAction.initDlg.
	 */
	public static NewThermocoupleAction	NEW_THERMOCOUPLE_ACTION =
		new NewThermocoupleAction ();
	public static NewDeviceAction<PathObscurationMeasurer>	NEW_PATH_OBSCURATION_MEASURER_ACTION =
		new NewDeviceAction<PathObscurationMeasurer> (Intl.__ ("New Beam Detector Device..."),
													  PathObscurationMeasurer.class);
	public static NewDeviceAction<LayerMeasurer>	NEW_LAYER_INFORMATION_MEASURER_ACTION =
		new NewDeviceAction<LayerMeasurer> (Intl.__ ("New Layer Zoning Device..."),
											LayerMeasurer.class);
	public static NewDeviceAction<AABoxMeasurer>	NEW_HEAT_RELEASE_RATE_MEASURER_ACTION =
		new NewDeviceAction<AABoxMeasurer> (Intl.__ ("New Heat Release Rate Device..."),
											AABoxMeasurer.class);
	public static NewDeviceAction<FlowMeasurer>	NEW_FLOW_MEASURER_ACTION =
		new NewDeviceAction<FlowMeasurer> (Intl.__ ("New Flow Measuring Device..."),
										   FlowMeasurer.class);
	public static NewDeviceAction<Aspirator>	NEW_ASPIRATOR_ACTION =
		new NewDeviceAction<Aspirator> (Intl.__ ("New Aspirator..."),
										Aspirator.class);
	public static NewDeviceAction<AspiratorSampler>	NEW_ASPIRATOR_SAMPLER_ACTION =
		new NewDeviceAction<AspiratorSampler> (Intl.__ ("New Aspirator Sampler..."),
											   AspiratorSampler.class);
	/**
	 * This overload calls createIcon while Actions is still being initialized, which works because
	 * ICONS is declared earlier in the class.
	 */
	public static NewDeviceAction<SmokeDetector>	NEW_SMOKE_DETECTOR_ACTION =
		new NewDeviceAction<SmokeDetector> (Intl.__ ("New Smoke Detector..."),
											SmokeDetector.class,
											createIcon ("eltabex/icons/smoke.png"));
	public static NewDeviceAction<HeatDetector>	NEW_HEAT_DETECTOR_DEVICE_ACTION =
		new NewDeviceAction<HeatDetector> (Intl.__ ("New Heat Detector..."),
										   HeatDetector.class,
										   createIcon ("eltabex/icons/heat.png"));
	public static NewDeviceAction<SprinklerLink>	NEW_SPRINKLER_LINK_ACTION =
		new NewDeviceAction<SprinklerLink> (Intl.__ ("New Sprinkler Link..."),
											SprinklerLink.class);
	public static NewDeviceAction<Nozzle>	NEW_NOZZLE_ACTION =
		new NewDeviceAction<Nozzle> (Intl.__ ("New Nozzle..."),
									 Nozzle.class);
	public static NewDeviceAction<Sprinkler>	NEW_SPRINKLER_DEVICE_ACTION =
		new NewDeviceAction<Sprinkler> (Intl.__ ("New Sprinkler..."),
										Sprinkler.class,
										createIcon ("eltabex/icons/sprk2.png"));
	public static NewDeviceAction<DryPipe>	NEW_DRY_PIPE_ACTION =
		new NewDeviceAction<DryPipe> (Intl.__ ("New Dry Pipe..."),
									  DryPipe.class);
	public static NewDeviceAction<CableFailDetector>	NEW_CABLE_MSR_ACTION =
		new NewDeviceAction<CableFailDetector> (Intl.__("New Cable Failure Detector..."),
												CableFailDetector.class);
	
	/**
	 * Output dialogs. Boundary Quantities and Plot3D save their values through a one-time task
	 * executed by the task manager; Isosurfaces only opens its dialog.
	 */
	private static BoundaryQuantityAction BOUNDARYQUANTITY_ACTION =
		new BoundaryQuantityAction();
	
	private static Plot3DAction	PLOT3D_ACTION =
		new Plot3DAction ();
	
	private static IsosurfaceAction	ISOSURFACE_ACTION =
		new IsosurfaceAction ();
	
	private static SliceAction	SLICE_ACTION =
		new SliceAction ();
	
	private static ProfListAction	PROF_ACTION =
		new ProfListAction ();
	
	public static MsrStatsAction	MSR_STATS_ACTION =
		new MsrStatsAction ();
	
	/**
	 * Enabled only when the selection is a single composite.
	 */
	private static Action	SORT_ACTION = new SortAction ();

	private static Action	IMPORT_DXF_ACTION	= new ImportDXFAction();
	
	/**
	 * Observer created by init; it recomputes the enabled state of the domain actions whenever a
	 * relevant event batch arrives.
	 */
	private static ActionStateUpdater	d_actionStateUpdater;
	
	/**
	 * Must be called with the mediator before the actions are used. The ActionStateUpdater
	 * constructor already runs updateActions, so enabled states match the current selection before
	 * any event arrives.
	 */
	public static void init (PyroMod mediator) {
		// Register a listener to the domain's events.
		d_actionStateUpdater = new ActionStateUpdater (mediator);
		mediator.getEvents ().addObserver (d_actionStateUpdater);
		
		// Any notification from the task manager refreshes the names and enabled state of Undo and
		// Redo; the mediator is fetched from the application at notification time.
		mediator.getTaskManager ().addObserver (new Observer () {
														// Task manager reported something
														public void update (Observable o, 
																			Object arg) 
														{
															updateUndoRedoActions ((((EltaBex) Application.getApp ()).getMediator ()));
														}
													});
	}
	
	/** Update actions as necessary when application is activated. */
	public static void applicationActivated (EltaBex app) {
	}
	
	/**
	 * Updates the paste action based on the supported data flavors
	 * availability in the system clipboard.
	 */
	public static void updatePasteAction () {
		// Enables Paste as soon as one supported flavor, object data or plain text, is on the
		// system clipboard. Text counts even if it later fails to parse as FDS records, in which
		// case getClipboardObjects beeps and nothing is pasted.
		Clipboard cb =
			Toolkit.getDefaultToolkit ().getSystemClipboard ();
		boolean	flavorAvailable = false;
		for (DataFlavor flavor : getSupportedPasteFlavors ()) {
			if (cb.isDataFlavorAvailable (flavor)) {
				flavorAvailable = true;
				break;
			}
		}
		PASTE_ACTION.setEnabled (flavorAvailable);
	}
	
	/**
	 * Creates an icon object from the path, which is the same
	 * format as one would pass to <CODE>getResource()</CODE>.  Icons
	 * are cached per location.  If the location is <CODE>null</CODE>,
	 * <CODE>null</CODE> is returned.
	 * 
	 * @param loc	The location of the icon image data
	 * @return	An icon object
	 */
	public static final ImageIcon createIcon (String loc) {
		if (loc == null) return null;
		// Each path is loaded once through the system class loader and the same ImageIcon is
		// returned afterwards, so actions sharing a path, such as Copy and Copy FDS Records, share
		// one icon instance.
		if (!ICONS.containsKey (loc))
			ICONS.put (loc,
					   new ImageIcon (ClassLoader.getSystemResource (loc)));
		return ICONS.get (loc);
	}
	
	/**
	 * Observer of the mediator's event batches: it decides whether a batch can change which
	 * actions apply and, if so, recomputes every enabled state.
	 */
	public static class ActionStateUpdater implements IEventObserver {
		/**
		 * Computes the initial states at once so the actions match the selection from the start.
		 */
		public ActionStateUpdater (PyroMod mediator) {
			updateActions (mediator);
		}
		
		/**
		 * Updates actions based on changes in the application
		 * domain.
		 */
		@SuppressWarnings("unchecked")
		public void update (Events events) {
			// updateDomain turns true for any change on the mediator's own channel, for additions,
			// removals, selection or evacuation changes on object, mediator or grid channels, and
			// for any grid, reaction or SimParams.Misc change; other batches only refresh Undo and
			// Redo.
			boolean	updateDomain = false;
			PyroMod med = ((EltaBex) Application.getApp ()).getMediator ();
			// Check for top-level changes caused by the new domain.
			for (EventChannel channel :
					 events.getAffectedChannels (PyroMod.class)) {
				updateDomain = true;
				if (channel.containsChange (PyroMod.EVT_MODEL_CHANGED)) {
					// A model-changed event clears the task history, so undo cannot step back into
					// the previous model's tasks.
					med.getTaskManager ().clearHistory ();
				}
			}
			for (EventChannel channel :
					 events.getAffectedChannels (Object.class,
												 PyroMod.class,
												 Grid.class)) {
				// One matching channel is enough, so the loop stops at the first one.
				if ((channel.getAddedObjs ().size () > 0) ||
					(channel.getRemovedObjs ().size () > 0) ||
					channel.containsChange (PyroMod.EVT_SEL) ||
					channel.containsChange (PyroMod.EVT_FDS_EVAC_CHANGED)) {
					updateDomain = true;
					break;
				}
			}
			// The later checks run only while no earlier rule has fired, each testing one more
			// channel type.
			if (!updateDomain) {
				updateDomain = events.isChannelAffected (Grid.class);
			}
			if (!updateDomain) {
				updateDomain = events.isChannelAffected (Reaction.class);
			}
			if (!updateDomain) {
				updateDomain = events.isChannelAffected (SimParams.Misc.class);
			}
			
			if (updateDomain) {
				updateActions (med);
			}
			
			// Runs for every batch, even when the domain actions are left alone, because executing
			// tasks can change what can be undone or redone.
			updateUndoRedoActions (med);
		}
		
		/**
		 * Derives each action's enabled state from selection counts: isExclusive is the per-type
		 * test used for single-kind selections, getNum the number of selected objects of a type.
		 * It ends by refreshing the evacuation actions and Undo and Redo.
		 */
		private void updateActions (PyroMod med) {
			// Update the domain actions.
			EltaBexSelectionModel selectionModel =
				med.getSelectionModel ();
			
			// Determine if certain types are selected.
			final boolean	exclusiveFDSObject =
				selectionModel.isExclusive (FDSObject.class);
			final boolean	exclusiveSurface =
				selectionModel.isExclusive (Surface.class);
			final boolean	exclusiveSurfaceMgr =
				selectionModel.isExclusive (SurfaceManager.class);
			final boolean	exclusiveReaction =
				selectionModel.isExclusive (Reaction.class);
			final boolean	exclusiveReactionMgr =
				selectionModel.isExclusive (ReactionList.class);
			final boolean	exclusiveGrid =
				selectionModel.isExclusive (Grid.class);
			final boolean	exclusiveGridMgr =
				selectionModel.isExclusive (GridList.class);
			final boolean	exclusiveMaterial =
				selectionModel.isExclusive (Material.class);
			final boolean	exclusiveMaterialMgr =
				selectionModel.isExclusive (MaterialManager.class);
			final boolean	exclusiveDevice =
				selectionModel.isExclusive (IDevice.class);
			final boolean	exclusiveCtrls =
				selectionModel.isExclusive (ControlBridge.class);
			final boolean	exclusiveCtrlMgr =
				selectionModel.isExclusive (ControlMgr.class);
			final boolean	exclusiveGeom =
				selectionModel.isExclusive (IGeomSrc.class);
			final boolean	exclusiveZone =
				selectionModel.isExclusive (Zone.class);
			
			final int	numGrids =
				selectionModel.getNum (Grid.class);
			final int	numSurfs =
				selectionModel.getNum (Surface.class);
			final int	numReacs =
				selectionModel.getNum (Reaction.class);
			final int	numMats =
				selectionModel.getNum (Material.class);
			final int	numDevc =
				selectionModel.getNum (IDevice.class);
			final int	numCtrl =
				selectionModel.getNum (ControlBridge.class);
			final int	numZones =
				selectionModel.getNum (Zone.class);
			final int	numStat =
				selectionModel.getNum (IMeasurementStat.class);
			final int	numSlcf =
				selectionModel.getNum (Slice.class);
			final int	numFDS = selectionModel.getNum (FDSObject.class);
			
			ADD_FLOOR_FROM_OBST_ACTION.setEnabled (exclusiveFDSObject);
			// Sort needs exactly one selected object, and it must be a composite.
			getSortAction().setEnabled(exclusiveFDSObject&&(numFDS==1)&&selectionModel.isExclusive(FDSComposite.class));
			ADD_TO_GROUP_ACTION.setEnabled (exclusiveFDSObject);
			RASTERIZE_OBJECTS_ACTION.setEnabled(exclusiveFDSObject);
			// Explode needs a selection containing at least one object whose geometry is, or
			// wraps, a GeomGroup.
			EXPLODE_ACTION.setEnabled (exclusiveFDSObject &&
									   containsGeomGroup (selectionModel.getSelObst ()));
			// Merging needs two or more FDS objects, or one composite; example: one plain
			// obstruction leaves it disabled, while two obstructions or a single composite enable
			// it.
			GROUP_GEOM_ACTION.setEnabled (exclusiveFDSObject &&
										  ((numFDS > 1) ||
										   ((numFDS == 1) &&
											selectionModel.isExclusive (FDSComposite.class))));
			// Selecting referencing objects applies to exclusive selections of the types other
			// objects can refer to.
			SELECT_REFERENCING_OBJECTS_ACTION.setEnabled (exclusiveSurface ||
														  exclusiveDevice ||
														  exclusiveCtrls ||
														  exclusiveMaterial ||
														  exclusiveZone);
			// Short-circuit evaluation reaches iterator().next() only when numSurfs is 1, so it
			// never runs on an empty surface selection; the same holds for the reaction tests
			// below.
			SET_DEFAULT_SURFACE_ACTION.setEnabled (exclusiveSurface &&
												   (numSurfs == 1) &&
												   (selectionModel.getSelected (Surface.class).iterator ().next () != med.getSimParams ().getMisc ().getSurfDefault ()));
			CLEAR_REACTION_ACTION.setEnabled (exclusiveReaction &&
											  (1 == numReacs) &&
											  selectionModel.getSelected (Reaction.class).iterator ().next ().isActive ());
			SET_REACTION_ACTION.setEnabled (exclusiveReaction &&
											(1 == numReacs) &&
											!selectionModel.getSelected (Reaction.class).iterator ().next ().isActive ());
			OPEN_GRIDS_ACTION.setEnabled (exclusiveGrid);
			TRANSLATE_ACTION.setEnabled (exclusiveGeom);
			MIRROR_ACTION.setEnabled (exclusiveGeom);
			SCALE_ACTION.setEnabled (exclusiveGeom);
			ROTATE_ACTION.setEnabled (exclusiveGeom);
			// Enable, Disable and Show All apply to any selection and are always enabled here.
			ENABLE_NODE_ACTION.setEnabled (true);
			DISABLE_NODE_ACTION.setEnabled (true);
			HIDE_NODE_ACTION.setEnabled (exclusiveGeom);
			SHOW_NODE_ACTION.setEnabled (exclusiveGeom);
			HIDE_UNSELECTED_NODE_ACTION.setEnabled (exclusiveGeom);
			SHOW_ALL_NODES_ACTION.setEnabled (true);
			
			// Counts how many distinct object types are selected, not how many objects; example:
			// two grids and one surface give 2.
			int removableCount =
				countNonZero (numGrids, numSurfs, numReacs, numZones,
							  numMats, numDevc, numCtrl, numFDS,
							  numStat, numSlcf);
			// Manager nodes can be edited but not cut, copied or removed, so they add only to
			// editableCount.
			int editableCount =
				removableCount +
				countNonZero (selectionModel.getNum (MaterialManager.class),
							  selectionModel.getNum (SurfaceManager.class),
							  selectionModel.getNum (ReactionList.class),
							  selectionModel.getNum (GridList.class),
							  selectionModel.getNum (ControlMgr.class),
				              selectionModel.getNum (ZoneMgr.class),
							  selectionModel.getNum (SliceList.class),
							  selectionModel.getNum (StatisticMgr.class));
			boolean	cutEnabled = removableCount > 0;
			boolean	copyEnabled = removableCount > 0;
			boolean	removeEnabled = removableCount > 0;
			// Editing needs exactly one type group and at most one device, because a device dialog
			// edits one device; two selected devices give editableCount 1 but leave Edit disabled.
			boolean	editEnabled = 
				(editableCount == 1) &&
				(numDevc <= 1);
			
			CUT_ACTION.setEnabled (cutEnabled);
			COPY_ACTION.setEnabled (copyEnabled);
			COPY_FDS_ACTION.setEnabled (copyEnabled);
			REMOVE_SELECTED_NODE_ACTION.setEnabled (removeEnabled);
			EDIT_SELECTED_NODE_ACTION.setEnabled (editEnabled);
			// Enabled regardless of clipboard contents; a paste of unusable contents ends in
			// getClipboardObjects with a beep or an error message and nothing inserted.
			PASTE_ACTION.setEnabled (true);
			
			// Evacuation actions keep their own enabled state in ActionsEvac.
			ActionsEvac.updateActions (med);
			
			updateUndoRedoActions (med);
		}
	}
	
	/**
	 * Iterates the FDSObjectCollection view of the objects and casts each element to IGeomSrc, so
	 * every element that view yields must provide geometry; the first element with group geometry
	 * ends the scan with true.
	 */
	private static boolean containsGeomGroup (Collection<? extends FDSObject> objs) {
		objs = new FDSObjectCollection<FDSObject> (objs, true, FDSObject.class);
		for (Object obj : objs) {
			IGeomSrc src = (IGeomSrc) obj;
			if (isGeomGroup (src.getGeom ())) return true;
		}
		return false;
	}
	
	/**
	 * Peels TransformedGeom wrappers recursively; example: a TransformedGeom around a
	 * TransformedGeom around a GeomGroup returns true, while a plain box or a null geometry
	 * returns false.
	 */
	private static boolean isGeomGroup (IGeom geom) {
		if (geom instanceof GeomGroup)
			return true;
		else if (geom instanceof TransformedGeom) 
			return isGeomGroup (((TransformedGeom) geom).geom);
		else 
			return false;
	}
	
	/**
	 * Shared by the task-manager observer, ActionStateUpdater.update and updateActions.
	 */
	private static void updateUndoRedoActions (PyroMod med) {
		UNDO_ACTION.update (med.getTaskManager ());
		REDO_ACTION.update (med.getTaskManager ());
	}
	
	/**
	 * Adds the action to the context menu if it is non-null and
	 * enabled.
	 * 
	 * @param actions	The list to add the action to
	 * @param action		The action to add
	 */
	private static void addAction (List<Action> actions,
								   Action action) 
	{
		// Disabled actions are left out rather than shown greyed, so the context menu only lists
		// what applies to the current selection.
		if (action != null && action.isEnabled ())
			actions.add (action);
	}
	
	/**
	 * A null entry marks a separator. None is added to an empty list or after another separator,
	 * so consecutive empty groups collapse into one marker.
	 */
	private static void addSeparator (List<Action> actions) {
		if (actions.size () > 0 && 
			actions.get (actions.size () - 1) != null)
			actions.add (null);
	}
	
	private static JPopupMenu generateContextMenu (List<Action> actions) {
		JPopupMenu ctxMenu = new JPopupMenu ();
		// Separators at the first or last position are dropped; example: [Cut, null] yields only
		// Cut, while [Cut, null, Copy] yields Cut, a separator and Copy.
		for (int m = 0; m < actions.size (); m++) {
			Action action = actions.get (m);
			if (action != null) {
				ctxMenu.add (action);
			} else if (m > 0 && m < actions.size () - 1) {
				ctxMenu.addSeparator ();
			}
		}
		
		return ctxMenu;
	}
	
	/**
	 * Returns the context menu for the currently selected objects.
	 * 
	 * @param selStuff	All selected items (of all type)
	 * @return	A menu containing suggested actions
	 */
	public static JPopupMenu getContextMenu (Set selStuff) {
		// An empty selection gets no menu, and the caller receives null.
		if (selStuff.isEmpty ())
			return null;
		List<Action> actions = new ArrayList<Action> ();
		// Actions are added in a fixed order, grouped by separators: creation and sorting,
		// grouping and references, transforms, clipboard, enable state, visibility, and finally
		// rename and properties.
		addAction (actions, getAddWallAction ());
		addAction (actions, getAddGroupAction ());
		addAction (actions, getAddFloorFromObstAction ());
		addAction (actions, getSortAction ());
		addSeparator (actions);
		addAction (actions, getAddToGroupAction ());
		addAction (actions, EXPLODE_ACTION);
		addAction (actions, GROUP_GEOM_ACTION);
		addAction (actions, getRasterizeAction ());
		addAction (actions, getSelectReferencingObstructionsAction ());
		addAction (actions, SET_DEFAULT_SURFACE_ACTION);
		addAction (actions, CLEAR_REACTION_ACTION);
		addAction (actions, SET_REACTION_ACTION);
		addAction (actions, getOpenGridsAction ());
		addSeparator (actions);
		addAction (actions, getTranslateAction ());
		addAction (actions, getMirrorAction ());
		addAction (actions, getScaleAction ());
		addAction (actions, getRotateAction ());
		addSeparator (actions);
		addAction (actions, getCutAction ());
		addAction (actions, getCopyAction ());
		addAction (actions, getCopyFDSAction ());
		addAction (actions, getPasteAction ());
		addAction (actions, getDeleteAction ());
		addSeparator (actions);
		addAction (actions, getEnableNodeAction ());
		addAction (actions, getDisableNodeAction ());
		addSeparator (actions);
		addAction (actions, getHideNodeAction ());
		addAction (actions, getShowNodeAction ());
		addAction (actions, getHideUnselectedNodeAction ());
		addAction (actions, getShowAllNodesAction ());
		addSeparator (actions);
		// Rename comes from the tree view rather than this class, but passes through the same
		// enabled filter.
		addAction (actions, EltaBex.getApp ().getTreeView ().getRenameAction ());
		addAction (actions, getEditNodeAction ());
		return generateContextMenu (actions);
	}
	
	static class AddGroupAction extends guiAction
	{
		private static final ImageIcon ICON =
			createIcon ("eltabex/icons/newcomposite16_2.gif");

		public AddGroupAction()
		{
			super(Intl.__("New Group")+"...", ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("New Group"));
		}
		
		public void actionPerformed (ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			Collection<FDSObject>	sel = mediator.getSelectionModel ().getSelObst ();
			FDSComposite	parent = mediator.getObstructions ();
			// The dialog's initial parent is the first selected object when it is a composite,
			// otherwise that object's parent; with nothing selected it is the root obstruction
			// group.
			if ((sel != null) && (sel.size () > 0))
				parent = getParentOrSelf (sel.iterator ().next ());
			
			NewGroupDialog dlg =
				new NewGroupDialog (Application.getApp ().getMainFrame (), parent);
			// The user may pick another parent in the dialog, so the parent is read back from it
			// before the task is built.
			if (dlg.doModal () == guiDialog.BUTTON_OK) {
				parent = dlg.getParentComposite ();
				String desc = dlg.getCompositeDescription ();
				Task tsk = new AddGroupTask (mediator, parent, desc);
				mediator.getTaskManager ().exec (tsk, Intl.__ ("New Group"));
			}
		}
	}
	
	static class ChangeGroupAction extends guiAction {
		private static final ImageIcon ICON = createIcon ("eltabex/icons/composite16_2.gif");

		public ChangeGroupAction () {
			super (Intl.__("Change Group") + "...", ICON);
			putValue (SHORT_DESCRIPTION, Intl.__ ("Change Group"));
		}

		public void actionPerformed (ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			Collection<FDSObject> objs = mediator.getSelectionModel ().getSelObst ();
			JFrame	mf = Application.getApp ().getMainFrame ();
			FDSComposite root = mediator.getObstructions ();
			
			// The chooser receives the root group and the objects being moved; a null is passed
			// for its third argument.
			GroupChooserDlg	dlg =	new GroupChooserDlg (mf, root, null, objs);
			
			if (dlg.doModal () == guiDialog.BUTTON_OK) {
				FDSComposite	target = dlg.getGroup ();
				
				boolean isNew = dlg.isCreateNew ();
				String newCompositeName = dlg.getNewText ();
				int	objCount = dlg.getGroup ().size ();
				
				// All removals and the addition go into one CompositeTask, so a single undo
				// reverses the whole move.
				CompositeTask	tsk = new CompositeTask (mediator);
				// Removals are queued ahead of the addition, so when the composite runs each
				// object leaves its old parent before the target receives it.
				for (FDSObject o : objs) {
					tsk.addTask (o.getParent ().taskRemove (o, null));
				}
				
				if (isNew) {
					// A newly created group is named by running its rename task at once, outside
					// the task manager, since the group is not yet in the model; only its
					// insertion into the chosen target is queued, and the moved objects then go
					// into it.
					FDSComposite child = new FDSComposite ();
					child.taskSetName (newCompositeName).run ();
					tsk.addTask (target.taskAdd (child));
					target = child;
				}		
				
				tsk.addTask (target.taskAddAll (objs));
								
				mediator.getTaskManager ().exec (tsk, Intl.__ ("Change Group"));
			}

		}
	}
	
	/**
	 * Base for actions limited to selected FDS objects of given types; the varargs types build the
	 * TypeFilter applied in getSelObjs.
	 */
	private static abstract class AFDSObjAction extends guiAction {
		/**
		 * Filter admitting only the types passed to the constructor.
		 */
		private TypeFilter<FDSObject> d_filter;
		public AFDSObjAction (String name,
							  String shortDesc,
							  Class<? extends FDSObject>... types)
		{
			super (name);
			putValue (SHORT_DESCRIPTION, shortDesc);
			d_filter = new TypeFilter<FDSObject> (types);
		}
		
		/**
		 * Wraps the selected obstructions in an FDSObjectCollection view and filters that view by
		 * the action's types, so Explode and Merge see only obstructions and holes.
		 */
		protected Collection<FDSObject> getSelObjs () {
			List<FDSObject>	objs = EltaBex.getApp ().getMediator ().getSelectionModel ().getSelObst ();
			Collection<FDSObject>	coll = new FDSObjectCollection<FDSObject> (objs, true, FDSObject.class);
			return new FilteredCollection<FDSObject> (coll, FDSObject.class, d_filter);
		}
	}
	
	public static class ExplodeAction extends AFDSObjAction {
		public ExplodeAction () {
			super (Intl.__ ("Explode Composites"),
				   Intl.__ ("Explode composite objects into multiple sub-objects"),
				   IObstruction.class, IHole.class);
		}

		public void actionPerformed (ActionEvent e) {
			// An empty filtered selection returns without creating a task.
			Collection<FDSObject> coll = this.getSelObjs ();
			if (coll.isEmpty ())
				return;
			
			ExplodeTask t =
				new ExplodeTask (EltaBex.getApp ().getMediator (),
								 coll);
			(EltaBex.getApp ().getMediator ()).getTaskManager ().exec (t, Intl.__ ("Explode"));
		}
	}
	
	public static class GroupGeomAction extends AFDSObjAction {
		public GroupGeomAction () {
			super (Intl.__ ("Merge into Composite..."),
				   Intl.__ ("Merge multiple objects into one composite object"),
				   IObstruction.class, IHole.class);
		}

		public void actionPerformed (ActionEvent e) {
			final Collection<FDSObject> coll = this.getSelObjs ();
			if (coll.isEmpty ())
				return;

			CollectionMetrics<FDSObject> metrics =
				new CollectionMetrics<FDSObject> (coll);
			int numObst = metrics.getNum (IObstruction.class);
			int numHoles = metrics.getNum (IHole.class);
			
			// The target kind follows the selection when it is uniform: all obstructions give
			// OBSTRUCTION, all holes give HOLE, and a mix asks the user.
			GroupGeomTask.ConvertType type;
			if (numObst == coll.size ())
				type = GroupGeomTask.ConvertType.OBSTRUCTION;
			else if (numHoles == coll.size ())
				type = GroupGeomTask.ConvertType.HOLE;
			else {
				// Ask the user for the type
				final String obstStr = Intl.__ ("Obstruction");
				final String holeStr = Intl.__ ("Hole");
				
				// showOptionDialog returns the index of the clicked button, 0 for Obstruction, 1
				// for Hole, 2 for Cancel, or CLOSED_OPTION when the dialog is dismissed.
				// YES_OPTION and NO_OPTION equal 0 and 1, so only the first two buttons continue;
				// example: clicking Hole returns 1 and selects HOLE.
				int sel =
					JOptionPane.showOptionDialog (EltaBex.getApp ().getMainFrame (),
												  Intl.__ ("What type of object would you like to turn the selection into?"),
												  Intl.__ ("Object Type"),
												  JOptionPane.OK_CANCEL_OPTION,
												  JOptionPane.INFORMATION_MESSAGE,
												  null,
												  new Object[] {obstStr, holeStr, Intl.__ ("Cancel")},
												  obstStr);
				if (sel != JOptionPane.YES_OPTION && sel != JOptionPane.NO_OPTION)
					return;
				type = sel == JOptionPane.YES_OPTION ? GroupGeomTask.ConvertType.OBSTRUCTION : GroupGeomTask.ConvertType.HOLE;
			}
			
			GroupGeomTask t =
				new GroupGeomTask (EltaBex.getApp ().getMediator (),
								   coll,
								   type);
			(EltaBex.getApp ().getMediator ()).getTaskManager ().exec (t, Intl.__ ("Group"));
		}
	}
	
	/**
	 * Shared by the four transform actions, which hand every selected IGeomSrc to their dialog;
	 * the dialogs apply any change themselves, since the actions ignore the dialog result.
	 */
	private static Collection<IGeomSrc> getSelectedGeom (PyroMod pyMod) {
		return pyMod.getSelectionModel ().getSelected (IGeomSrc.class);
	}
	
	private static class TranslateAction
	extends guiAction
	{
		private static final ImageIcon ICON = null;
		public TranslateAction()
		{
			super(Intl.__("Copy/Move")+"...", ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("Copy or move an obstruction"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			EltaBex pySim = EltaBex.getApp ();
			PyroMod pyMod = pySim.getMediator ();
			
			TranslateDialog	dlg = new TranslateDialog (pyMod, getSelectedGeom (pyMod));
			
			dlg.doModal();
		}
	}

	private static class MirrorAction
	extends guiAction
	{
		private static final ImageIcon ICON = null;
		public MirrorAction()
		{
			super(Intl.__("Mirror")+"...", ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("Mirror"));
		}

		public void actionPerformed(ActionEvent e)
		{
			EltaBex pySim = (EltaBex)Application.getApp();
			PyroMod pyMod = pySim.getMediator ();
			
			MirrorDialog dlg = new MirrorDialog (pyMod, getSelectedGeom (pyMod));
			dlg.doModal();
		}
	}

	private static class ScaleAction
	extends guiAction
	{
		private static final ImageIcon ICON = null;
		public ScaleAction()
		{
			super(Intl.__("Scale")+"...", ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("Scale"));
		}

		public void actionPerformed(ActionEvent e)
		{
			EltaBex pySim = (EltaBex)Application.getApp();
			PyroMod pyMod = pySim.getMediator ();
			
			ScaleDialog dlg = new ScaleDialog (pyMod, getSelectedGeom (pyMod));
			dlg.doModal();
		}
	}

	private static class RotateAction
	extends guiAction
	{
		private static final ImageIcon ICON = null;
		public RotateAction()
		{
			super(Intl.__("Rotate")+"...", ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("Rotate"));
		}

		public void actionPerformed(ActionEvent e)
		{
			EltaBex pySim = (EltaBex)Application.getApp();
			PyroMod pyMod = pySim.getMediator ();
			
			RotateDialog dlg = new RotateDialog (pyMod, getSelectedGeom (pyMod));
			dlg.doModal();
		}
	}
	
	static class ControlsAction extends guiAction {
		public static final Icon ICON =
			guiUtil.loadEltaBexIcon ("or16.png");
		
		public ControlsAction () {
			super (Intl.__ ("Edit Activation Controls..."),
				   ICON);
		}

		public void actionPerformed (ActionEvent e) {
			// Opens with no control preselected; editSelectedNode passes a selected control
			// instead.
			editControls (null);
		}
	}
	
	/**
	 * Shared entry point for the menu action and editSelectedNode; init is the control to
	 * preselect, or null for none.
	 */
	public static void editControls (ControlBridge init) {
		ControlDlg dlg = new ControlDlg ((EltaBex.getApp ()).getMainFrame ());
		
		dlg.init (EltaBex.getApp ().getMediator ().getControls (), init);
		dlg.doModal ();
	}
	
	static class ZonesAction extends guiAction {
		public static final Icon ICON =
			guiUtil.loadEltaBexIcon ("zones16.png");
		
		public ZonesAction () {
			super (Intl.__ ("Edit Zones..."), ICON);
		}

		public void actionPerformed (ActionEvent e) {
			editZones (null);
		}
	}
	
	/**
	 * Same pattern for zones: init preselects a zone in the zone manager dialog, null for none.
	 */
	public static void editZones (Zone init) {
		ZoneDlg dlg = new ZoneDlg (EltaBex.getApp ().getMainFrame ());
		
		dlg.init (EltaBex.getApp ().getMediator ().getZoneMgr (), init);
		dlg.doModal ();
	}
	
	public static class GridAction extends guiAction {
		private static final ImageIcon ICON =
			createIcon ("eltabex/icons/3dgrid_smooth16.gif");
		
		public GridAction () {
			super (Intl.__ ("Edit Meshes..."), ICON);
		}
		
		public void actionPerformed (ActionEvent evt) {
			doEditGrids (null);
		}
	}
	
	/**
	 * Opens the mesh manager over the model's grid list with init preselected, null for none; used
	 * by GridAction and editSelectedNode.
	 */
	public static void doEditGrids (Grid init) {
		EltaBex pySim = EltaBex.getApp ();
		PyroMod pyMod = pySim.getMediator ();
		
		GridList	gList = pyMod.getGridManager ();
		
		GridManagerDlg dlg = new GridManagerDlg (pySim.getMainFrame ());
		
		dlg.init (gList, init);
		dlg.doModal ();
	}
	
	static class MaterialManagerAction extends guiAction {
		private static final ImageIcon ICON =
			createIcon("eltabex/icons/surfacedb16.gif");
		
		public MaterialManagerAction () {
			super (Intl.__ ("Edit Materials") + "...",
				   ICON);
		}
		
		public void actionPerformed (ActionEvent evt) {
			EltaBex pySim = (EltaBex)Application.getApp();
			PyroMod pyMod = pySim.getMediator ();
			
			MaterialManager matls = pyMod.getMaterialMgr ();
			editMaterials (null);
		}
	}
	
	static class SurfaceManagerAction extends guiAction
	{
		private static final ImageIcon ICON = createIcon("eltabex/icons/surf2a.gif");
		public SurfaceManagerAction()
		{
			super(Intl.__("Edit Surfaces")+"...", ICON);
		}
		
		public void actionPerformed(ActionEvent evt)
		{
			EltaBex pySim = (EltaBex)Application.getApp();
			PyroMod pyMod = pySim.getMediator ();
			
			SurfaceManager surfs = pyMod.getSurfaceMgr ();
			// Opens the surface editor with the surface the manager returns for the key INERT
			// preselected.
			editSurfaces (surfs.get ((Object) "INERT"));
		}
	}
	
	/**
	 * Private helper used by the material manager action and editSelectedNode; init preselects a
	 * material, null for none.
	 */
	private static void editMaterials (Material init) {
		EltaBex pySim = (EltaBex)Application.getApp();
		PyroMod pyMod = pySim.getMediator ();
		
		MaterialManagerDlg mm = new MaterialManagerDlg (pySim.getMainFrame ());
		
		mm.init (pyMod.getMaterialMgr (), init);
		mm.doModal ();
	}
	
	/**
	 * Surface counterpart of editMaterials, used by the surface manager action and
	 * editSelectedNode.
	 */
	private static void editSurfaces (Surface init) {
		EltaBex pySim = (EltaBex)Application.getApp();
		PyroMod pyMod = pySim.getMediator ();
		
		SurfaceManagerDlg mm = new SurfaceManagerDlg (pySim.getMainFrame ());
		
		mm.init (pyMod.getSurfaceMgr (), init);
		mm.doModal ();
	}
	
	static class ReactionManagerAction extends guiAction
	{
		private static final ImageIcon ICON = createIcon("eltabex/icons/reaction16.gif");
		public ReactionManagerAction()
		{
			super(Intl.__("Edit Reactions")+"...", ICON);
		}
		
		public void actionPerformed(ActionEvent evt)
		{
			doEditReactions (null);
		}
	}
	
	/**
	 * Opens the reaction manager over the model's reaction list with rInit preselected, null for
	 * none.
	 */
	public static void doEditReactions (Reaction rInit) {
		EltaBex pySim = EltaBex.getApp ();
		PyroMod pyMod = pySim.getMediator ();
		
		ReactionList reactMan = pyMod.getReactions ();
		
		ReactionManagerDlg dlg = new ReactionManagerDlg(pySim.getMainFrame());
		
		dlg.init (reactMan, rInit);
		dlg.doModal ();
	}
	
	static class SprayModelManagerAction extends guiAction {
		public SprayModelManagerAction () {
			super (Intl.__ ("Edit Spray Models") + "...");
		}
		
		public void actionPerformed (ActionEvent evt) {
			editSprayModel (null);
		}
	}
	
	/**
	 * Spray-model, sprinkler-link-model and heat-link-model editors below share this shape: build
	 * the manager dialog over the mediator's list, preselect init if given, and show it modally.
	 */
	public static void editSprayModel (SprayModel init) {
		EltaBex pySim = (EltaBex)Application.getApp();
		PyroMod pyMod = pySim.getMediator ();
		SprayModelManagerDlg mm = 
			new SprayModelManagerDlg (pySim.getMainFrame ());
		mm.init (pyMod.getSprayModels (), init);
		mm.doModal ();
	}
	
	static class SprinklerLinkModelManagerAction extends guiAction {
		public SprinklerLinkModelManagerAction () {
			super (Intl.__ ("Edit Sprinkler Link Models") + "...");
		}
		
		public void actionPerformed (ActionEvent evt) {
			editSprinklerLinkModels (null);
		}
	}
	
	public static void editSprinklerLinkModels (SprinklerLinkModel init) {
		EltaBex pySim = (EltaBex)Application.getApp();
		PyroMod pyMod = pySim.getMediator ();
		SprinklerLinkModelManagerDlg mm = 
			new SprinklerLinkModelManagerDlg (pySim.getMainFrame ());
		mm.init (pyMod.getSprinklerLinkModels (), init);
		mm.doModal ();
	}
	
	static class HeatLinkModelManagerAction extends guiAction {
		public HeatLinkModelManagerAction () {
			super (Intl.__ ("Edit Heat Detector Models") + "...");
		}
		
		public void actionPerformed (ActionEvent evt) {
			editHeatLinkModels (null);
		}
	}
	
	public static void editHeatLinkModels (HeatLinkModel init) {
		EltaBex pySim = (EltaBex)Application.getApp();
		PyroMod pyMod = pySim.getMediator ();
		HeatLinkModelManagerDlg mm = 
			new HeatLinkModelManagerDlg (pySim.getMainFrame ());
		mm.init (pyMod.getHeatLinkModels (), init);
		mm.doModal ();
	}
	
	private static class SelectRefObjectsAction
		extends guiAction {
		public SelectRefObjectsAction () {
			super (Intl.__ ("Select Referencing Objects"));
			putValue (SHORT_DESCRIPTION, Intl.__ ("Select all referencing objects"));
		}
		
		/**
		 * The task is run directly instead of through the task manager, so changing the selection
		 * this way leaves no entry in the task history.
		 */
		public void actionPerformed (ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			Collection<IPyroObject> selObjs = mediator.getSelectionModel ().getSelected (IPyroObject.class);
			
			Task tsk = new ReferenceObstTask (mediator, selObjs);
			
			tsk.run ();
		}
	}
	
	static class AddWallAction extends guiAction
	{
		private static final ImageIcon ICON = createIcon("eltabex/icons/newblock16_2.gif");
		
		public AddWallAction()
		{
			super (Intl.__ ("New Obstruction")+"...", ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("New Obstruction"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
				PyroMod	mediator = ((EltaBex)Application.getApp()).getMediator ();
				Collection<? extends FDSObject>	sel = mediator.getSelectionModel ().getSelObst ();
				// The root obstruction group is the parent when nothing is selected.
				FDSComposite	parent = mediator.getObstructions (); 
				
				// Use selection only for parent.
				if ((sel != null) && (sel.size () > 0)) {
					parent = getParentOrSelf (sel.iterator ().next ());
				}
				// Only the parent comes from the selection; the prototype obstruction always
				// starts as a box from (0,0,0) to (1,1,1) with the model's default surface.
				AABoxGeom	defGeom = 
					new AABoxGeom (new Point3d (0, 0, 0),
								   new Point3d (1, 1, 1),
								   0);
				Collection<Obstruction>	objs =
					Arrays.asList (new Obstruction[] {
									   new Obstruction (Intl.__ ("Obstruction"), 
														defGeom, 
														new Surface[] {mediator.getDefaultSurface ()})});
			
				FDSObjectDialog	dlg =
					new FDSObjectDialog (Application.getApp ().getMainFrame (),
										 mediator, 
										 objs, 
										 parent, 
										 FDSObjectDialog.ADD);
				// saveValues runs only on OK; cancelling leaves the model untouched because the
				// prototype was never added to it.
				if (dlg.doModal () == guiDialog.BUTTON_OK) {
					dlg.saveValues (objs);	
				}
			}
	}
	
	/**
	 * A selected composite becomes the parent itself; any other object yields its parent, which
	 * can be null for an object without one.
	 */
	private static FDSComposite getParentOrSelf (FDSObject child) {
		return (child instanceof FDSComposite) ? (FDSComposite)child : child.getParent ();
	}
	
	static class AddSlabAction extends guiAction
	{
		private static final ImageIcon ICON = createIcon("eltabex/icons/new_triangle.png");
		
		public AddSlabAction()
		{
			super(Intl.__("New Slab")+"...", ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("New Slab"));
		}

		public void actionPerformed(ActionEvent e)
		{
			PyroMod	mediator = ((EltaBex)Application.getApp()).getMediator ();
			Collection<FDSObject>	sel = mediator.getSelectionModel ().getSelObst ();
			FDSComposite	parent = null;
			
			// Use selection only for parent.
			if ((sel != null) && (sel.size () > 0)) {
				parent = getParentOrSelf (sel.iterator ().next ());
			}
			
			// Covers both an empty selection and a selected object whose parent is null.
			if (parent == null) {
				parent = mediator.getObstructions ();
			}
			// The default slab is the unit square at z = 0, given as a Quad, extruded along the
			// vector (0, 0, -0.2).
			IGeom	defGeom = 
				new ExtrudedPoly (new Quad (new Point3d (0, 0, 0),
						   					new Point3d (1, 0, 0),
						   					new Point3d (1, 1, 0),
						   					new Point3d (0, 1, 0)),
						   		new Vector3d (0, 0, -0.2));
			Obstruction	slabToAdd = 
				new Obstruction (Intl.__ ("Slab"), defGeom, new Surface[] {mediator.getDefaultSurface ()});
			Collection<Obstruction>	slabs = Arrays.asList (new Obstruction[] {slabToAdd});
			FDSObjectDialog	dlg =
				new FDSObjectDialog (Application.getApp ().getMainFrame (),
									 mediator, slabs, parent, FDSObjectDialog.ADD);
			if (dlg.doModal () == guiDialog.BUTTON_OK) {
				dlg.saveValues (slabs);	
			}
		}
	}
	
	static class AddVentAction extends guiAction
	{
		private static final ImageIcon ICON = createIcon("eltabex/icons/newvent16.gif");
		public AddVentAction()
		{
			super(Intl.__("New Vent")+"...", ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("New Vent"));
		}

		public void actionPerformed(ActionEvent e)
		{
			PyroMod	mediator = ((EltaBex)Application.getApp()).getMediator ();
			Collection<FDSObject>	sel = mediator.getSelectionModel ().getSelObst ();
			FDSComposite	parent = null;
			
			// Use selection only for parent.
			if ((sel != null) && (sel.size () > 0)) {
				parent = getParentOrSelf (sel.iterator ().next ());
			}
			
			if (parent == null) {
				parent = mediator.getObstructions ();
			}
			// The vent starts with the model's default surface and a default AARectangle, to be
			// sized in the dialog.
			Vent	vent = 
				new Vent (Intl.__ ("Vent"), mediator.getDefaultSurface (), new AARectangle ());
			List<Vent>	objs = Arrays.asList (new Vent[] {vent});
			FDSObjectDialog	dlg =
				new FDSObjectDialog (Application.getApp ().getMainFrame (),
									 mediator, objs, parent, FDSObjectDialog.ADD);
			if (dlg.doModal () == guiDialog.BUTTON_OK) {
				dlg.saveValues (objs);	
			}
		}
	}
	
	static class AddHoleAction extends guiAction
	{
		private static final ImageIcon ICON = createIcon("eltabex/icons/newhole16.gif");
		
		public AddHoleAction()
		{
			super(Intl.__("New Hole")+"...", ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("New Hole"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
				PyroMod	mediator = ((EltaBex)Application.getApp()).getMediator ();
				Collection<FDSObject>	sel = mediator.getSelectionModel ().getSelObst ();
				FDSComposite	parent = mediator.getObstructions ();
				
				// Use selection only for parent.
				if ((sel != null) && !sel.isEmpty ()) {
					parent = getParentOrSelf (sel.iterator ().next ());
				}
				
				// Holes start as the same unit box as new obstructions, but carry no surface.
				AABoxGeom	geom = 
					new AABoxGeom (new Point3d (0, 0, 0),
								   new Point3d (1, 1, 1),
								   0);
				Collection<Hole>	objs = Arrays.asList (new Hole[] {new Hole (Intl.__ ("Hole"), geom)});
			
				FDSObjectDialog	dlg =
					new FDSObjectDialog (Application.getApp ().getMainFrame (),
										 mediator, 
										 objs, 
										 parent, 
										 FDSObjectDialog.ADD);
				if (dlg.doModal () == guiDialog.BUTTON_OK) {
					dlg.saveValues (objs);	
				}
			}
	}

	static class AddPartCloudAction extends guiAction
	{
		private static final ImageIcon ICON = createIcon("eltabex/icons/newpartCloud16.gif");
		
		public AddPartCloudAction()
		{
			super (Intl.__ ("New Particle Cloud")+"...", ICON);
			putValue(SHORT_DESCRIPTION, Intl.__("New Particle Cloud"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
				PyroMod	mediator = ((EltaBex)Application.getApp()).getMediator ();
				Collection<FDSObject>	sel = mediator.getSelectionModel ().getSelObst ();
				FDSComposite	parent = null;
				
				// Use selection only for parent.
				if ((sel != null) && (sel.size () > 0)) {
					parent = getParentOrSelf (sel.iterator ().next ());
				}
				
				if (parent == null) {
					parent = mediator.getObstructions ();
				}
				AABoxGeom	defGeom = 
					new AABoxGeom (new Point3d (0, 0, 0),
								   new Point3d (1, 1, 1),
								   0);
				// The cloud starts as a unit box filled with the default particle chosen below.
				PartCloud	cloud = 
					new PartCloud (Intl.__("Particle Cloud"), getDefaultParticle (), defGeom);
				List<PartCloud>	clouds = Arrays.asList (new PartCloud[] {cloud});
				FDSObjectDialog	dlg =
					new FDSObjectDialog (Application.getApp ().getMainFrame (),
										 mediator, clouds, parent, FDSObjectDialog.ADD);
				if (dlg.doModal () == guiDialog.BUTTON_OK) {
					dlg.saveValues (clouds);	
				}
			}
		
		/**
		 * Prefers the entry stored under ParticleList.WATER, falls back to the first particle of
		 * the list, and returns null when the list is empty; the cloud is then created with a null
		 * particle.
		 */
		private Particle getDefaultParticle () {
			ParticleList parts =
				EltaBex.getApp ().getMediator ().getPartList ();
			Particle defPart = parts.get (ParticleList.WATER);
			if (defPart == null && parts.size () > 0)
				defPart = parts.iterator ().next ();
			return defPart;
		}
	}

	static class RasterizeObjectsAction
	extends guiAction {
		private static final ImageIcon ICON = null;

		public RasterizeObjectsAction() {
			super (Intl.__ ("Convert to Blocks")+"...", ICON);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			PyroMod	pyMod = ((EltaBex)Application.getApp()).getMediator();

			// Can we rasterize anything?
			if (pyMod.getGridManager().toCollection().isEmpty()) {
				EltaBex.getApp ().error (new guiSimpleError(Intl.__ ("There are currently no grids to rasterize the selected objects against.")));
				return;
			}
			
			RasterizationPropsDlg dlg = new RasterizationPropsDlg();
			
			// Load previous rasterization settings.
			dlg.load(pyMod.getRasterizations().getRastOptions());

			// Did the user want to rasterize?
			if (dlg.doModal() != guiDialog.BUTTON_OK) {
				return;
			}

			// Get the (new) rasterization settings from the UI.
			RasterizationOptions props = dlg.save();

			// Rasterize the selected objects.
			Collection<FDSObject> objs = pyMod.getSelectionModel ().getSelObst ();

			// The whole conversion of the selected obstructions is executed as one task named
			// Convert to Blocks.
			Task tsk = new RasterizeTask(pyMod, objs, props);
			pyMod.getTaskManager ().exec(tsk, Intl.__ ("Convert to Blocks"));
		}
	}

	private static class UndoAction
	extends guiAction
	{
		public static final ImageIcon ICON =
			createIcon ("melvotra/gui/graphics/Undo16.gif");
	
		public UndoAction()
		{
			super(Intl.__("Undo"), ICON);
			putValue(ACCELERATOR_KEY, UNDO_ACCEL);
			putValue(SHORT_DESCRIPTION, Intl.__ ("Undo"));
		}
	
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			mediator.getTaskManager ().undo();
		}

		/**
		 * Enabled follows canUndo, and the name and tooltip become the task manager's undo
		 * description, so the menu shows what will be undone.
		 */
		public void update (TaskManager mgr) {
			setEnabled (mgr.canUndo ());
			String desc = mgr.describeUndo ();
			setName (desc);
			putValue (SHORT_DESCRIPTION, desc);
		}
	}
	
	private static class RedoAction extends guiAction {
		private static final ImageIcon	ICON = 
			createIcon ("melvotra/gui/graphics/Redo16.gif");
		
		public RedoAction() {
			super(Intl.__("Redo"), ICON);
			putValue(ACCELERATOR_KEY, REDO_ACCEL);
			putValue(SHORT_DESCRIPTION, Intl.__ ("Redo"));
		}
	
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			mediator.getTaskManager ().redo();
		}

		public void update (TaskManager mgr) {
			setEnabled (mgr.canRedo ());
			String desc = mgr.describeRedo ();
			setName (desc);
			putValue (SHORT_DESCRIPTION, desc);
		}
	}
	
	private static class CopyAction extends guiAction {
		private static final ImageIcon	ICON = 
			createIcon ("melvotra/gui/graphics/Copy16.gif");
		
		public CopyAction() {
			super(Intl.__("Copy"), ICON);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
			putValue(SHORT_DESCRIPTION, Intl.__ ("Copy"));
		}
	
		public void actionPerformed(ActionEvent e) {
			PyroMod	mediator = ((EltaBex) Application.getApp ()).getMediator ();
			doCopy (mediator, Toolkit.getDefaultToolkit ().getSystemClipboard (), PYRO_DATA_FLAVOR);
		}
	}
	
	private static class CopyFDSRecordsAction extends guiAction {
		private static final ImageIcon	ICON = 
			createIcon ("melvotra/gui/graphics/Copy16.gif");
		
		public CopyFDSRecordsAction() {
			super(Intl.__("Copy FDS Records"), ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("Copy FDS Records"));
		}
	
		public void actionPerformed(ActionEvent e) {
			PyroMod	mediator = ((EltaBex) Application.getApp ()).getMediator ();
			doCopy (mediator, Toolkit.getDefaultToolkit ().getSystemClipboard (), FDS_DATA_FLAVOR);
		}
	}
	
	/**
	 * Copies the current selection to the given clipboard in the requested flavors, with the wait
	 * cursor shown around the work.
	 */
	public static void doCopy (PyroMod srcContainer,
							   Clipboard c,
							   DataFlavor... copyFlavors) 
	{
		System.out.println ("Copying...");
		Application.getApp ().beginWaitCursor ();
		
		Set<IPyroObject>	sel =
			srcContainer.getSelectionModel ().getSelected (IPyroObject.class);
		// Also add leak zones if both are selected.
		for (Leak leak : srcContainer.getZoneLeakMgr ()) {
			// A leak links two zones, so it is copied only when both zones are selected; example:
			// selecting zones A and B carries the A-B leak along, selecting A alone does not.
			if (sel.contains (leak.zone1) && sel.contains (leak.zone2)) {
				sel.add (leak);
			}
		}
		
		// The varargs flavors become a set, which copyObjects tests with contains.
		copyObjects (srcContainer, sel, c, Sets.fromArrayHS (copyFlavors));
		
		Application.getApp ().endWaitCursor ();
	}
	
	/**
	 * Membership is by identity, so a check against this set only succeeds for these exact
	 * DataFlavor instances; an equal but separately built flavor would not match.
	 */
	public static Set<DataFlavor> getSupportedCopyFlavors () {
		DataFlavor[]	flavors =
		{ PYRO_DATA_FLAVOR, FDS_DATA_FLAVOR};
		Set<DataFlavor>	flavorSet =
			new IdentityHashSet<DataFlavor> (Arrays.asList (flavors));
		return flavorSet;
	}
	
	/**
	 * Paste accepts exactly the flavors copy produces.
	 */
	public static Set<DataFlavor> getSupportedPasteFlavors () {
		return getSupportedCopyFlavors ();
	}
	
	@SuppressWarnings("unchecked")
	private static void collectFDSObjects (Collection<FDSObject> objs,
										  FDSObject obj) 
	{
		if (obj instanceof FDSComposite) {
			for (FDSObject o : (FDSComposite)obj) {
				collectFDSObjects (objs, o);
			}
		} else
			if (obj != null)
				objs.add (obj);
	}
	
	/**
	 * Builds each requested flavor independently: object data as a PyroDataContainer over
	 * theUtil.serialCopy of the set, FDS text by rendering the objects with an FDSStringRenderer.
	 * A flavor that was not requested stays null in the ObjectSelection.
	 */
	@SuppressWarnings("unchecked")
	public static void copyObjects (PyroMod container,
									Set<IPyroObject> objects,
									Clipboard c,
									Set<DataFlavor> flavors) 
	{
		Application.getApp ().beginWaitCursor ();
		
		// Create the EltaBex object data.
		PyroDataContainer	pyroRenData = null;
		
		if (flavors.contains (PYRO_DATA_FLAVOR)) {
			pyroRenData =
				new PyroDataContainer ((Set) theUtil.serialCopy (objects));
		}
		
		// Generate the FDS record data.
		String	fdsRenData = null;
		if (flavors.contains (FDS_DATA_FLAVOR)) {
			// Composites are replaced by the FDSObjects their toCollection call returns; the
			// identity set keeps an object reached both directly and through its composite from
			// being rendered twice.
			Set<IPyroObject>	fdsObjectsToCopy = new IdentityHashSet<IPyroObject> ();
			
			for (IPyroObject obj : objects) {
				if (obj instanceof FDSComposite) {
					fdsObjectsToCopy.addAll (((FDSComposite) obj).toCollection (FDSObject.class, true));
				} else {
					fdsObjectsToCopy.add (obj);
				}
			}
			// The renderer is built for the source container, and the render properties come from
			// the application.
			FDSRenderer	writer = FDS.newRenderer (container);
			FDSRenderProps props = EltaBex.getApp().getFDSRenderProps();
			FDSStringRenderer rend = new FDSStringRenderer (props);
			writer.renderObjects (rend, fdsObjectsToCopy);
			fdsRenData = rend.toString ();
		}
		
		// The ObjectSelection is passed as both the contents and the clipboard owner.
		ObjectSelection oc = new ObjectSelection (pyroRenData, fdsRenData, PYRO_DATA_FLAVOR);
		
		c.setContents (oc, oc);
		
		Application.getApp ().endWaitCursor ();
	}
	
	private static class CutAction extends guiAction {
		private static final ImageIcon	ICON = 
			createIcon ("melvotra/gui/graphics/Cut16.gif");
		
		public CutAction() {
			super(Intl.__("Cut"), ICON);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
			putValue(SHORT_DESCRIPTION, Intl.__ ("Cut"));
		}
	
		public void actionPerformed(ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			Actions.doCut (mediator, Toolkit.getDefaultToolkit ().getSystemClipboard ());
		}
	}
	
	/**
	 * Copies object data only, not FDS text, and then deletes through doDelete; if the user
	 * declines the deletion, the objects stay in the model and the copy stays on the clipboard.
	 */
	public static void doCut (PyroMod srcContainer, Clipboard c) {
		Application.getApp ().beginWaitCursor ();
		doCopy (srcContainer, c, PYRO_DATA_FLAVOR);
		doDelete (srcContainer);
		Application.getApp ().endWaitCursor ();
	}
	
	public static class EditSelectedNodeAction extends guiAction {
		private static final ImageIcon	ICON = 
			createIcon ("melvotra/gui/graphics/Edit16.gif");
		
		public EditSelectedNodeAction () {
			super (Intl.__ ("Properties") + "...", ICON);
			putValue (SHORT_DESCRIPTION, Intl.__ ("Properties"));
		}
	
		public void actionPerformed (ActionEvent e) {
			editSelectedNode ();
		}
	}
	
	/**
	 * Counts the arguments greater than zero; example: (3, 0, 1, 0) returns 2.
	 */
	private static int countNonZero (int... counts) {
		int num = 0;
		for (int count : counts) {
			if (count > 0) {
				++num;
			}
		}
		return num;
	}
	
	@SuppressWarnings("unused")
	private static int countNonEmpty (Collection<?>... colls) {
		int count = 0;
		for (Collection<?> coll : colls) {
			if (!coll.isEmpty ()) {
				++count;
			}
		}
		return count;
	}
	
	/**
	 * Opens the editor matching the selection. It first counts how many type groups are selected
	 * and returns unless exactly one has members, so the else-if chain below meets at most one
	 * nonzero count.
	 */
	public static void editSelectedNode () {
		PyroMod pyMod = ((EltaBex) Application.getApp ()).getMediator ();
		EltaBexSelectionModel	selModel = pyMod.getSelectionModel ();
		
		// Filter the selection to different types.
		int selObjs = selModel.getNum (FDSObject.class);
		int selGrids = selModel.getNum (Grid.class);
		int selGridList = selModel.getNum (GridList.class);
		int selZones = selModel.getNum (Zone.class);
		int selZoneMgr = selModel.getNum (ZoneMgr.class);
		int selSurf = selModel.getNum (Surface.class);
		int selSurfMgr = selModel.getNum (SurfaceManager.class);
		int selReacs = selModel.getNum (Reaction.class);
		int selReacList = selModel.getNum (ReactionList.class);
		int selMatls = selModel.getNum (Material.class);
		int selMatlMgr = selModel.getNum (MaterialManager.class);
		int selDevices = selModel.getNum (IDevice.class);
		int selCtrls = selModel.getNum (ControlBridge.class);
		int selCtrlMgr = selModel.getNum (ControlMgr.class);
		int selStatMgr = selModel.getNum (StatisticMgr.class);
		int selStats = selModel.getNum (IMeasurementStat.class);
		int selSlcfMgr = selModel.getNum (SliceList.class);
		int selSlcf = selModel.getNum (Slice.class);
		
		// Example: two surfaces give one group and open the surface editor on the first of them; a
		// surface plus a grid give two groups and nothing opens.
		int selectedGroups =
			countNonZero (selObjs, selGrids, selGridList, selZones,
						  selZoneMgr, selSurf, selSurfMgr,
						  selReacs, selReacList, selMatls,
						  selMatlMgr, selDevices, selCtrls, selCtrlMgr,
						  selStatMgr, selStats, selSlcfMgr, selSlcf); 
		
		// Can only edit if exactly one grouping was selected.
		if (selectedGroups != 1)
			return;

		// Selecting members opens the editor with the first selected member preselected; selecting
		// a manager node opens the same editor with nothing preselected. Two or more devices match
		// no branch, so nothing opens.
		if (selGrids > 0) {
			doEditGrids (selModel.getSelected (Grid.class).iterator ().next ());
		} else if (selGridList > 0) {
			doEditGrids (null);
		} else if (selZones > 0) {
			editZones (selModel.getSelected (Zone.class).iterator ().next ());
		} else if (selZoneMgr > 0) {
			editZones (null);
		} else if (selSurf > 0) {
			editSurfaces (selModel.getSelected (Surface.class).iterator ().next ());
		} else if (selSurfMgr > 0) {
			editSurfaces (null);
		} else if (selMatls > 0) {
			editMaterials (selModel.getSelected (Material.class).iterator ().next ());
		} else if (selMatlMgr > 0) {
			editMaterials (null);
		} else if (selReacs > 0) {
			doEditReactions (selModel.getSelected (Reaction.class).iterator ().next ());
		} else if (selReacList > 0) {
			doEditReactions (null);
		} else if (selDevices == 1) {
			// Can only edit individual devices.
			editDevice (selModel.getSelected (IDevice.class).iterator ().next ());
		} else if (selCtrlMgr > 0) {
			editControls (null);
		} else if (selCtrls > 0) {
			editControls (selModel.getSelected (ControlBridge.class).iterator ().next ());
		} else if (selStatMgr > 0) {
			editStats (Collections.<IMeasurementStat> emptyList ());
		} else if (selStats > 0) {
			editStats (selModel.getSelected (IMeasurementStat.class));
		} else if (selSlcfMgr > 0) {
			editSlices (Collections.<Slice> emptyList ());
		} else if (selSlcf > 0) {
			editSlices (selModel.getSelected (Slice.class));
		} else if (selObjs > 0) {
			// All selected FDS objects are edited together in one dialog whose parent is the group
			// of the first selected object, or the root group when it has none.
			final List<FDSObject> selFDSObjs =
				selModel.getSelObst (FDSObject.class);
			// Find the parent group of the first selected object.
			FDSComposite	parent =
				selFDSObjs.iterator ().next ().getParent ();
			if (parent == null)
				parent = pyMod.getObstructions ();
			final FDSObjectDialog	dlg =
				new FDSObjectDialog (Application.getApp ().getMainFrame (),
									 pyMod, selFDSObjs,
									 parent, FDSObjectDialog.EDIT);
			if (dlg.doModal () == guiDialog.BUTTON_OK) {
				// Saving runs inside a one-time task executed by the task manager, so the edit is
				// recorded as Edit Obstructions instead of being applied directly.
				Task	tsk = new AOneTimeTask () {
							public void run () {
								dlg.saveValues (selFDSObjs);
							}
						};
				pyMod.getTaskManager ().exec (tsk, 
											  Intl.__ ("Edit Obstructions"));
			}
		}
	}
	
	private static class EditSimulationPropertiesAction
	extends guiAction
	{
		private static final ImageIcon ICON = null;
		public EditSimulationPropertiesAction()
		{
			super(Intl.__("Simulation Parameters")+"...", ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("Simulation Parameters"));
		}

		public void actionPerformed(ActionEvent e)
		{
			editSimulationProperties ();
		}
	}
	
	/**
	 * Dialog values are applied only on OK, by a SimulationTask built from the dialog and executed
	 * by the task manager.
	 */
	public static void editSimulationProperties () {
		SimulationPropertiesDlg dlg = new SimulationPropertiesDlg (Application.getApp ().getMainFrame ());
		if (dlg.doModal () == guiDialog.BUTTON_OK) {
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			Task	tsk = new SimulationTask (mediator, dlg);
			mediator.getTaskManager ().exec (tsk, Intl.__ ("Edit Sim Params"));
		}			
	}
	
	static class EditLibAction extends guiAction {
		public EditLibAction () {
			super (Intl.__("Edit Libraries..."), createIcon(null));
			putValue (SHORT_DESCRIPTION, Intl.__ ("Edit Libraries"));
		}
		
		public void actionPerformed (ActionEvent e) {
			EltaBex pySim = EltaBex.getApp ();
			guiDialog dlg = new LibraryDlg (pySim.getMainFrame (), null);
			dlg.doModal ();
		}
	}
	
	/**
	 * Asks for a target file and writes FDS records of the whole container when selectedObjects is
	 * null, or only of the given objects otherwise. Returns the written file, or null when the
	 * user cancels or writing fails. parentPathPref names the preference under which the chosen
	 * folder is remembered; null skips that.
	 */
	public static File exportToFile (Component parentComp,
									 File library,
									 PyroMod container,
									 Collection<? extends IPyroObject> selectedObjects,
									 String parentPathPref) 
	{
		EltaBex pySim = EltaBex.getApp ();
		File selectedFile = getValidLibraryFileFromUser (parentComp, library, parentPathPref);
		// A cancelled or failed file choice returns before anything is written or remembered.
		if (selectedFile == null) return null;
		if (parentPathPref != null)
			EltaBex.getApp ().setLastDir (parentPathPref, selectedFile);
		
		// The wait cursor is ended on both the failure and the success path.
		pySim.beginWaitCursor ();
		try {
			FDSRenderer	writer = FDS.newRenderer (container);
			FDSRenderProps propt = EltaBex.getApp ().getFDSRenderProps ();
			if (selectedObjects == null) {
				writer.renderFile (selectedFile, propt);	
			} else {
				writer.renderFile (selectedFile, propt, selectedObjects);
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog (parentComp, 
										   Intl.__ ("The library file could not be written."), 
										   Intl.__ ("Error"),
										   JOptionPane.ERROR_MESSAGE);
			pySim.endWaitCursor ();
			return null;
		}
		pySim.endWaitCursor ();	
		
		return selectedFile;
	}
	
	
	/**
	 * Shows a save dialog and returns an existing file chosen by the user, or null. The proposed
	 * file is the library file itself, untitled.fds when there is none, or untitled.fds in the
	 * library's folder when the library is database3.data or database4.data.
	 */
	private static File getValidLibraryFileFromUser (Component parentComp, 
											File defaultFile, String parentPathPrefs) {
		// Work out the best default options for the user, depending on the path settings
		boolean noDefaultFile = defaultFile == null;
		// noDefaultFile is captured before defaultFile is replaced, so the folder rule below still
		// knows whether a library was given.
		if (defaultFile == null) {
			defaultFile = new File ("untitled.fds");
		} else if (defaultFile.getName ().equals ("database3.data") ||
				   defaultFile.getName ().equals ("database4.data")) {
			defaultFile = new File (defaultFile.getParent (), 
									"untitled.fds");
		}
		
		ExampleFileFilter filter = new ExampleFileFilter("fds", 
														 "Database File");
		guiFileChooser chooser = new guiFileChooser (filter);
		chooser.setAcceptAllFileFilterUsed (true);
		
		// The remembered folder is used when there is no library file or the default file exists,
		// and a preference key was given.
		if ((noDefaultFile || defaultFile.exists ()) &&
			parentPathPrefs != null) 
		{
			// The remembered folder applies only when a preference key was given and either no
			// library was passed or the proposed file exists.
			chooser.setCurrentDirectory (((EltaBex) Application.getApp ()).getLastDir (parentPathPrefs));
		}
		chooser.setSelectedFile (defaultFile);
		chooser.setFileFilter (filter);
		
		int selection = chooser.showSaveDialog (parentComp);
		if (selection != guiFileChooser.APPROVE_OPTION)
			return null;
		// Create the selected file as required.
		File selectedFile = chooser.getSelectedFile ();
		// A chosen file that does not exist yet is created empty, so the caller always receives an
		// existing file; an IOException from createNewFile shows an error and returns null.
		if (!selectedFile.exists ()) {
			try {
				selectedFile.createNewFile ();
			} catch (IOException e) {
				JOptionPane.showMessageDialog (parentComp, 
											   Intl.__ ("The library file could not be written."), 
											   Intl.__ ("Error"),
											   JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		
		return selectedFile;
	}
	
	private static class ChangeEnabledNodeAction extends guiAction {
		/**
		 * true enables and false disables the selected objects.
		 */
		private boolean	d_enabled;
		
		public ChangeEnabledNodeAction (String actionName, boolean enabled) {
			super (actionName);
			d_enabled = enabled;
		}
		
		public void actionPerformed (ActionEvent e) {
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			// Applies to every selected IPyroObject, not only geometry, and records the task under
			// the action's name.
			Set<IPyroObject> selObjs = mediator.getSelectionModel ().getSelected (IPyroObject.class);
			Task tsk = new SetEnabledSomeObjsTask (mediator, selObjs, d_enabled);
			mediator.getTaskManager ().exec (tsk, getName());
		}
	}
	
	private static class HideNodeAction extends guiAction
	{
		public HideNodeAction()
		{
			super (Intl.__("Hide Object(s)"));
			putValue(ACCELERATOR_KEY, 
					 KeyStroke.getKeyStroke(KeyEvent.VK_H, 
											Event.SHIFT_MASK + Event.ALT_MASK));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			// ShowSomeGeomTask with false hides the selected geometry sources; ShowNodeAction uses
			// the same task with true to show them.
			Task tsk = new ShowSomeGeomTask (mediator, mediator.getSelectionModel ().getSelected (IGeomSrc.class), false);
			mediator.getTaskManager ().exec (tsk, getName ());
		}
	}

	private static class HideUnselectedNodeAction extends guiAction
	{
		public HideUnselectedNodeAction()
		{
			super(Intl.__("Filter Object(s)"));
			putValue(ACCELERATOR_KEY, 
					 KeyStroke.getKeyStroke(KeyEvent.VK_F, 
											Event.SHIFT_MASK + Event.ALT_MASK));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			// FilterGeomTask receives the selected geometry sources.
			Task tsk = new FilterGeomTask (mediator, mediator.getSelectionModel ().getSelected (IGeomSrc.class));
			mediator.getTaskManager ().exec (tsk, getName());
		}
	}
	
	/**
	 * Returns the data of the object on the clipboard.
	 * 
	 * @param contents	The contents transfer object
	 * @param destMod	The mediator to insert into
	 * @return	The intermediate data container, or <CODE>null</CODE> if the 
	 *          data was not of a supported type
	 */
	public static PyroDataContainer getClipboardObjects (Transferable contents,
														 PyroMod destMod) 
	{
		// Tries object data first. Only when that flavor is unsupported does it read plain text
		// and parse it as FDS records into a fresh empty PyroMod, with destMod passed to the
		// parser. Read and parse errors are reported to the user and leave the result null.
		PyroDataContainer	data = null;
		
		try {
			data =
				(PyroDataContainer) contents.getTransferData (PYRO_DATA_FLAVOR);
		} catch (IOException ioe) {
			Application.getApp ().error (new guiExceptionError (ioe));
		} catch (UnsupportedFlavorException udfe) {
			try {
				String	clipboardText =
					(String) contents.getTransferData (FDS_DATA_FLAVOR);
				PyroMod	emptyTempMod = new PyroMod ();
				// Clipboard text is parsed with the FDS.V5 parser.
				FDSParser	file = FDS.newParser (FDS.V5);
				FDSParseResult result =
					file.parseBuffer (clipboardText,
									  emptyTempMod, destMod);
				// Text that yields no objects, and for which showWarnings(false) returns false, is
				// treated as unusable: the user hears a beep and null is returned.
				if (!result.warningReport.showWarnings (false) && 
					result.extractedObjs.isEmpty ())
				{
					Toolkit.getDefaultToolkit ().beep ();
					return null;
				}
				// The clipboard contained actionable data,
				// extract it into the temporary mediator,
				// extract to be processed by remainder of
				// routine.
				String unprocessed = emptyTempMod.getUnprocessedRecords ();
				// Records the parser did not turn into objects travel with the data, so
				// pasteObjects can insert them as additional records.
				data = new PyroDataContainer (result.extractedObjs,
											  unprocessed);
			} catch (IOException ioe) {
				Application.getApp ().error (new guiExceptionError (ioe));
			} catch (UnsupportedFlavorException udfe2) {
				// Contents offering neither flavor produce a beep, and data stays null.
				Toolkit.getDefaultToolkit ().beep ();
			} catch (FDSParseException rfe) {
				Application.getApp ().error (new guiExceptionError (rfe));
			}
		}
		
		return data;
	}
	
	private static class PasteAction extends guiAction {
		private static final ImageIcon	ICON = 
			createIcon ("melvotra/gui/graphics/Paste16.gif");
		
		public PasteAction() {
			super(Intl.__("Paste"), ICON);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK));
			putValue(SHORT_DESCRIPTION, Intl.__ ("Paste"));
		}
	
		public void actionPerformed(ActionEvent e) {
			Clipboard	clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			// Each paste gets a new UIResponseGenerator, so clash questions are asked through
			// dialogs.
			Actions.doPaste (mediator, clip, new UIResponseGenerator ());
		}
	}
	
	/**
	 * Inserts objects from one model into another without the clipboard, asking about clashes
	 * through dialogs.
	 */
	public static boolean doTransfer (PyroMod srcDomain, PyroMod dstDomain, Set<? extends IPyroObject> objs) {
		return doTransfer (srcDomain, dstDomain, objs, new UIResponseGenerator ());
	}
	
	@SuppressWarnings("unchecked")
	public static boolean doTransfer (PyroMod srcDomain, PyroMod dstDomain, Set<? extends IPyroObject> objs, ResponseGenerator org) {
		// The objects go through theUtil.serialCopy before pasting, and the empty string means no
		// additional records are inserted.
		Set<? extends IPyroObject>	copiedObjs = (Set) theUtil.serialCopy (objs);
		boolean result = pasteObjects (dstDomain, copiedObjs, "", org);
		
		return result;
	}
	
	/**
	 * Returns true only when usable clipboard data was found and pasteObjects inserted it;
	 * unusable contents or a cancelled clash question give false.
	 */
	public static boolean doPaste (PyroMod destContainer, 
								   Clipboard clipboard,
								   ResponseGenerator org)
	{
		Application.getApp ().beginWaitCursor ();
		
		Transferable	contents = clipboard.getContents (EltaBex.getApp ());
		PyroDataContainer data =
			getClipboardObjects (contents, destContainer);
		boolean	pasted = false;
		if (data != null) {
			pasted = pasteObjects (destContainer, 
								   data.getObjects (),
								   data.getUnprocessedRecords (),
								   org);
		}
		Application.getApp ().endWaitCursor ();
		return pasted;
	}
	
	/**
	 * Turns the objects into an insert task and executes it together with the leftover records as
	 * one composite task labelled Paste, so one undo covers both. A null insert task means a clash
	 * question was cancelled; nothing runs and false is returned.
	 */
	public static boolean pasteObjects (PyroMod destContainer,
										Set<? extends IPyroObject> pasteObjs,
										String unprocessedRecords,
										ResponseGenerator org)
	{
		Application.getApp ().beginWaitCursor ();
		Task	insertTask =
			taskInsertObjects (destContainer, pasteObjs, org);
		
		// Check problems resulting from insertion.
		if (insertTask == null) {
			// The wait cursor is ended before the early return as well.
			Application.getApp ().endWaitCursor ();
			return false;
		}
		// The additional-records task follows the object insertion inside the same composite.
		CompositeTask	paste = new CompositeTask (destContainer);
		paste.addTask (insertTask);
		// Add the remaining records (that were not objects).
		paste.addTask (new InsertAdditionalRecordsTask (destContainer, unprocessedRecords));
		destContainer.getTaskManager ().exec (paste, Intl.__ ("Paste"));
		
		Application.getApp ().endWaitCursor ();
		
		return true;
	}
	
	/**
	 * Creates a task from a collection of objects that are to be
	 * added to the model.
	 */
	private static Task taskInsertObjects (PyroMod mod,
										   Set<? extends IPyroObject> pasteObjs,
										   ResponseGenerator org)
	{
		// Collect dependencies (but don't create duplicates --
		// ensure that all depended-on objects are paired with
		// their replacements).
		DepSnapshot	ds = DepSnapshot.collectAllForward ();
		// getAllDependedOn yields the objects the pasted ones refer to; they must also be inserted
		// or matched with existing model objects.
		ds.add (null, pasteObjs);
		Set<IPyroObject>	implicitInserts = ds.getAllDependedOn ();
		
		// Determine the PasteCommand for all objects to be
		// inserted (depended-on objects that equal an existing
		// object are substituted by it).
		Map<IPyroObject, PasteCommand>	pasteCommands =
			new LinkedIdentityHashMap<IPyroObject, PasteCommand> ();
		
		// One ChoiceHolder spans both passes, so a Yes to All or No to All given for a pasted
		// object also applies to its dependencies.
		ChoiceHolder chooseAll = new ChoiceHolder ();
			
		// Pasted objects are queued first with keepExistingIfEqual false, so an equal existing
		// object never silently stands in for one the user pasted; dependencies follow with it
		// true, so an equal existing object is reused instead of duplicated. An object already
		// queued in the first pass is skipped in the second.
		boolean primaryOk =
			queueInsertTasks (mod, pasteObjs, false, chooseAll, org, pasteCommands);
		// A cancel in either pass abandons the whole insert with null.
		if (!primaryOk) return null;
		boolean implicitOk =
			queueInsertTasks (mod, implicitInserts, true, chooseAll, org, pasteCommands);
		if (!implicitOk) return null;
		
		return convertInsertCommandsToTask (ds, mod, pasteObjs, pasteCommands);
	}
	
	private static Task convertInsertCommandsToTask (DepSnapshot ds,
													 PyroMod mod,
													 Set<? extends IPyroObject> pasteObjs,
													 Map<IPyroObject, PasteCommand> pasteCommands)
	{
		// Create the task to do the insert, replacing the
		// depended-on objects in the dependents.
		CompositeTask<PyroMod>	insertQueue = new CompositeTask<PyroMod> (mod);
		// The pasted objects that get inserted are selected; a substituted one never enters the
		// model, and the objects they depend on are not selected.
		List<IPyroObject>	inserted = new ArrayList<IPyroObject> ();
		// Collects the pasted objects that will enter the model: those with a command other than
		// SUBSTITUTE. Objects of a type without a paster have no command and are left out too.
		for (IPyroObject obj : pasteObjs) {
			PasteCommand pc = pasteCommands.get (obj);
			if ((pc != null) && (pc.command != PasteCommand.SUBSTITUTE))
				inserted.add (obj);
		}
		// The SelectTask wraps the insert queue so that the inserted objects end up selected.
		SelectTask	wrapper =
			new SelectTask (mod, inserted);
		wrapper.addTask (insertQueue);
		// For each direct dependent in the snapshot, every reference to an object marked
		// SUBSTITUTE is redirected to the existing object held in the command's param; these
		// redirections are queued ahead of the overwrites and renames.
		for (Map.Entry<Object, Set<Object>> entry :
				 ds.getMapping ().entrySet ())
		{
			if (!(entry.getKey () instanceof IDirectDependent))
				continue;
			// Snapshot keys that are not IDirectDependent were skipped above, so this cast holds.
			IDirectDependent key = (IDirectDependent) entry.getKey ();
			for (Object o2 :
					 (new FilteredCollection<IPyroObject> (entry.getValue (), IPyroObject.class)))
			{
				IPyroObject dependedOn = (IPyroObject) o2;
				PasteCommand	deppc = pasteCommands.get (dependedOn);
				if ((deppc == null) || (deppc.command != PasteCommand.SUBSTITUTE))
					continue;
				insertQueue.addTask (key.taskReplaceDep (dependedOn,
																 (IPyroObject) deppc.param));
			}
		}
		
		List<IPyroObject>	toBeRenamed = new ArrayList<IPyroObject> ();
		
		// Now, for each object to be inserted:
		for (Map.Entry<IPyroObject, PasteCommand> entry :
				 pasteCommands.entrySet ())
		{
			// Commands are visited in the order queueInsertTasks recorded them, pasted objects
			// first, since the map keeps insertion order.
			IPyroObject obj = entry.getKey ();
			PasteCommand pc = entry.getValue ();
			
			switch (pc.command) {
				// OVERWRITE replaces pc.param with obj through the paster for obj's class; for an
				// object without a clash param is null, so taskReplace receives null as the object
				// to replace.
				case PasteCommand.OVERWRITE:
				{
					// Simply replace the earlier entity.
					@SuppressWarnings("unchecked")
					PyroMod.IPaster<IPyroObject> paster =
						mod.getPaster (obj.getClass ());
					IPyroObject repl = (IPyroObject) pc.param;
					insertQueue.addTask (paster.taskReplace (repl,
																	  obj));
					break;
				}
				// Renames are only collected here and queued after all replacements.
				case PasteCommand.RENAME:
				{
					toBeRenamed.add (obj);
					break;
				}
				case PasteCommand.SUBSTITUTE:
					break;	// Don't generate a task -- has already been handled by DepSnapshot
			}
		}
		
		// Now, insert the new objects.
		for (IPyroObject ren : toBeRenamed) {
			@SuppressWarnings("unchecked")
			PyroMod.IPaster<IPyroObject> paster =
				mod.getPaster (ren.getClass ());
			// The paster receives insertQueue and places the renaming and insertion tasks there
			// itself.
			paster.taskMakeUniqueAndAdd (insertQueue, ren);
		}
		
		// The wrapper is returned because it contains insertQueue and adds the selection step.
		return wrapper;
	}
	
	// Keeps track of user's answer if yesToAll or noToAll was selected
	private static class ChoiceHolder {
		/**
		 * Set once the user answers Yes to All or No to All; later clashes in the same paste reuse
		 * that answer without asking.
		 */
		public boolean yesAll = false;
		public boolean noAll = false;
	}
	
	/**
	 * Handles overwriting for to be inserted objects (which
	 * could potentially conflict with objects in the application
	 * domain.
	 */
	@SuppressWarnings("unchecked")
	private static boolean queueInsertTasks (PyroMod insertDomain,			// Domain where obj is inserted
											 Set<? extends Object> objects,
											 boolean keepExistingIfEqual,   // Only check equality for exact match:
											 ChoiceHolder choice,
											 ResponseGenerator org,
											 Map<IPyroObject, PasteCommand> pasteCommands)
	{
		// Stops at the first cancelled object and returns false; commands already recorded remain
		// in the map, but taskInsertObjects then returns null and the map is dropped.
		for (Object o : objects) {
			boolean insertFinished = queueInsertTasks (insertDomain, o,
													   keepExistingIfEqual,
													   choice, org, pasteCommands);
			if (!insertFinished) return false;
		}
		return true;
	}
	
	/**
	 * command is one of the three constants; param is the existing model object the pasted one
	 * replaces (OVERWRITE) or is replaced by (SUBSTITUTE), and null for a plain insert or a
	 * rename.
	 */
	private static class PasteCommand {
		public final static int OVERWRITE = 0;
		public final static int SUBSTITUTE = 1;
		public final static int RENAME = 2;
		public final int command;
		public final Object param;
		
		public PasteCommand (int command, Object param) {
			this.command = command;
			this.param = param;
		}
	}
	
	@SuppressWarnings("unchecked")
	private static boolean queueInsertTasks (PyroMod insertDomain,			// Domain where obj is inserted
											 Object object,
											 boolean keepExistingIfEqual,   // Only check equality for exact match:
											 ChoiceHolder choice,
											 ResponseGenerator org,
											 Map<IPyroObject, PasteCommand> pasteCommands)
	{
		// The identity map lookup means an object already decided, for instance as a pasted
		// object, is not reconsidered when it reappears as a dependency.
		if (pasteCommands.containsKey (object)) {
			return true;
		}
		
		assert (object instanceof IPyroObject);
		
		IPyroObject o = (IPyroObject) object;
		
		PyroMod.IPaster<IPyroObject> paster =
			insertDomain.getPaster (o.getClass ());
		
		// Types without a paster are reported on the error stream and skipped, and the paste
		// continues without them.
		if (paster == null) {
			// We don't have a helper for this type of object.
			// Just ignore it:
			System.err.println (new StringBuilder ("No paster for ").append (o.getClass ()).toString ());
			return true;
		}
		
		IPyroObject	existing = null;
		// getExisting returns the model object that clashes with o, or null when there is none.
		existing = paster.getExisting (o);
		
		// Decision order: no clash inserts; an equal existing object is substituted, in the
		// dependency pass only; a paster that can make o unique renames it; otherwise the user
		// decides, unless an earlier to-all answer applies.
		if (existing == null) {
			// No name conflict. Insert object:
			pasteCommands.put (o, new PasteCommand (PasteCommand.OVERWRITE, null));
		} else if (keepExistingIfEqual && (existing.equals (o))) {
			// Equality (= copy) -- substitute "existing" in place of "o".
			pasteCommands.put (o, new PasteCommand (PasteCommand.SUBSTITUTE, existing));
		} else if (paster.canMakeUnique (o)) {
			// We can make the object unique
			pasteCommands.put (o, new PasteCommand (PasteCommand.RENAME, null));
		} else {
			
			// Ask user what to do about the potential name conflict:
			if (choice.yesAll) {
				// Overwrite, as chosen before
				pasteCommands.put (o, new PasteCommand (PasteCommand.OVERWRITE, existing));
			} else if (choice.noAll) {
				// substitute "existing" in place of "o".
				pasteCommands.put (o, new PasteCommand (PasteCommand.SUBSTITUTE, existing));
			} else {
				// Example: answering No records SUBSTITUTE, so dependents that pointed at the
				// pasted copy are redirected to the model's own object and the copy is never
				// inserted.
				String shouldOverwrite = 
					(String) org.generateResponse (o, paster);
				if (shouldOverwrite.equals (YES)) {
					pasteCommands.put (o, new PasteCommand (PasteCommand.OVERWRITE, existing));
				} else if (shouldOverwrite.equals (YES_TO_ALL)) {
					pasteCommands.put (o, new PasteCommand (PasteCommand.OVERWRITE, existing));
					choice.yesAll = true;
				} else if (shouldOverwrite.equals (NO)) {
					// Use the target domain's object instead: 
					pasteCommands.put (o, new PasteCommand (PasteCommand.SUBSTITUTE, existing));
				} else if (shouldOverwrite.equals (NO_TO_ALL)) {
					pasteCommands.put (o, new PasteCommand (PasteCommand.SUBSTITUTE, existing));
					choice.noAll = true;
				} else { // cancel
					// Any answer other than the four known labels, including CANCEL, aborts the
					// paste.
					return false;
				}
			}
		}
		
		return true;
	}
	
	// some static strings for the generic overwrite dialog
	public static final String YES = Intl.__ ("Yes");
	/**
	 * These labels must stay declared above INSERT_OVERWRITE_OPTIONS, which reads them during
	 * class initialization; queueInsertTasks compares responses with them through equals.
	 */
	public static final String YES_TO_ALL = Intl.__("Yes to All");
	public static final String NO = Intl.__("No");
	public static final String NO_TO_ALL = Intl.__("No to All");
	public static final String CANCEL = Intl.__("Cancel");
	
	/**
	 * Button labels of the clash dialog in display order, with CANCEL last.
	 */
	protected static final Object[]	INSERT_OVERWRITE_OPTIONS =
		new String[] { YES, YES_TO_ALL, NO, NO_TO_ALL, CANCEL };	
	
	public static class UIResponseGenerator implements ResponseGenerator {
		/**
		 * Asks the user whether to replace the existing object and
		 * returns whatever the user clicked.
		 */
		public Object generateResponse (IPyroObject o, PyroMod.IPaster paster) {
			// The message names the clashing object through the paster's describeObject.
			String description = paster.describeObject (o);
			String message = String.format (Intl.__ ("%s already exists in the model.\nWould you like to replace it?"), 
											description);
			// Passing INSERT_OVERWRITE_OPTIONS replaces the YES_NO buttons with its five labels,
			// with YES as the initial choice.
			JOptionPane	optionPane =
				new JOptionPane (message, 
								 JOptionPane.QUESTION_MESSAGE,
								 JOptionPane.YES_NO_OPTION,
								 null, INSERT_OVERWRITE_OPTIONS, YES);
			JDialog		optionDlg = 
				optionPane.createDialog (Application.getApp ().getActiveFrame (), 
										 Intl.__ ("Object Exists"));
			
			optionDlg.setVisible (true);
			
			// getValue returns the clicked label; a null value, as when the dialog is closed
			// without a choice, is mapped to CANCEL.
			Object	response = optionPane.getValue ();
			if (response == null)
				response = CANCEL;
			return response;
		}
	}
	
	public static class RemoveSelectedNodeAction extends guiAction {
		private static final ImageIcon	ICON = 
			createIcon ("melvotra/gui/graphics/Delete16.gif");
		
		public RemoveSelectedNodeAction() {
			super(Intl.__("Delete"), ICON);
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			putValue(SHORT_DESCRIPTION, Intl.__ ("Delete"));
		}
	
		public void actionPerformed(ActionEvent e) {
			PyroMod	mediator = ((EltaBex) Application.getApp ()).getMediator ();
			Actions.doDelete (mediator);
		}
	}
	
	/**
	 * Deletes the selected objects after confirmation and executes the result as one task labelled
	 * Delete.
	 */
	public static void doDelete (PyroMod srcContainer) {
		System.out.println ("Deleting...");
		Set<IPyroObject>	objs =
			srcContainer.getSelectionModel ().getSelected (IPyroObject.class);
		
		// Create the task (user approval of deletion may be queried).
		Task t = getDeleteTask (srcContainer, objs);
		// A null task means nothing deletable was selected or the user declined or cancelled a
		// question, and nothing runs.
		if (t == null) return;
		
		// Execute the deletion task.
		srcContainer.getTaskManager ().exec (t, Intl.__ ("Delete"));
	}
	
	/**
	 * Copies the elements FilteredCollection admits for type into an ArrayList.
	 */
	@SuppressWarnings("unchecked")
	private static <T> List<T> newFilteredList (Collection<?> objs, Class<T> type) {
		return new ArrayList<T> (new FilteredCollection<T> ((Collection) objs, type));
	}
	
	/**
	 * Creates a delete task for the specified objects.
	 * 
	 * @param srcContainer The container to delete the objects from
	 * @param objs The objects to delete
	 * @return The task that will delete the objects, or null, if the
	 * 		user cancelled
	 */
	public static Task getDeleteTask (PyroMod srcContainer, 
									  Collection<? extends IPyroObject> objs) {
		Application.getApp ().beginWaitCursor ();
		
		// Figure out what is being deleted.
		List<FDSObject>	selObstrs =
			newFilteredList (objs, FDSObject.class);
		// Selecting only the root obstruction group deletes the objects its toCollection returns
		// instead of the root; example: a root holding three objects leads to a confirmation for 3
		// objects.
		if (selObstrs.size () == 1) {
			FDSObject	obj = selObstrs.iterator ().next ();
			if (obj == srcContainer.getObstructions ()) {
				selObstrs = new ArrayList<FDSObject> (((FDSComposite) obj).toCollection ());
			}
		}
		List<Grid>	gridsToGo =
			newFilteredList (objs, Grid.class);
		// Outer zones are never deleted and are not counted.
		List<Zone>	zonesToGo = new ArrayList<Zone> ();
		for (Zone obj : newFilteredList (objs, Zone.class)) {
			if (!obj.isOuter ()) {
				zonesToGo.add (obj);
			}
		}
		List<Floor>	floorsToGo =
			newFilteredList (objs, Floor.class);
		List<Particle>	partsToGo =
			newFilteredList (objs, Particle.class);
		List<Material>	matlsToGo =
			newFilteredList (objs, Material.class);
		// Predefined surfaces are excluded and uncounted the same way.
		List<Surface>	surfsToGo = new ArrayList<Surface> ();
		for (Surface obj : newFilteredList (objs, Surface.class)) {
			if (!obj.isPredefined ()) {
				surfsToGo.add (obj);
			}
		}
		List<Reaction>	reacsToGo =
			newFilteredList (objs, Reaction.class);
		List<ExSpec>	exSpecsToGo =
			newFilteredList (objs, ExSpec.class);
		List<HeatLinkModel>	hodToGo =
			newFilteredList (objs, HeatLinkModel.class);
		List<SmokeLinkModel>	smodToGo =
			newFilteredList (objs, SmokeLinkModel.class);
		List<SprinklerLinkModel>	sprkModToGo =
			newFilteredList (objs, SprinklerLinkModel.class);
		List<SprayModel>	spraysToGo =
			newFilteredList (objs, SprayModel.class);
		List<IDevice>	devcsToGo =
			newFilteredList (objs, IDevice.class);
		List<Isosurface>	isoToGo =
			newFilteredList (objs, Isosurface.class);
		List<Slice>		slicesToGo =
			newFilteredList (objs, Slice.class);
		List<ProfRec>	profsToGo =
			newFilteredList (objs, ProfRec.class);
		List<IMeasurementStat>	statsToGo =
			newFilteredList (objs, IMeasurementStat.class);
		List<ControlBridge> ctrlsToGo =
			newFilteredList (objs, ControlBridge.class);
		List<Pers>			persToGo =
			newFilteredList (objs, Pers.class);
		List<Evac>			evacToGo =
			newFilteredList (objs, Evac.class);
		List<Entr>			entrToGo =
			newFilteredList (objs, Entr.class);
		List<Evho>			evhoToGo =
			newFilteredList (objs, Evho.class);
		List<Exit>			exitToGo =
			newFilteredList (objs, Exit.class);
		List<Door>			doorToGo =
			newFilteredList (objs, Door.class);
		List<Corr>			corrToGo =
			newFilteredList (objs, Corr.class);
		List<Evss>			evssToGo =
			newFilteredList (objs, Evss.class);
		
		// selCount counts objects after these exclusions, not types; example: two grids and one
		// non-predefined surface give 3.
		int selCount =
			selObstrs.size () + gridsToGo.size () + zonesToGo.size () +
			floorsToGo.size () + partsToGo.size () + matlsToGo.size () +
			surfsToGo.size () + reacsToGo.size () + exSpecsToGo.size () + hodToGo.size () +
			smodToGo.size () + sprkModToGo.size () + spraysToGo.size () +
			devcsToGo.size () + isoToGo.size () + slicesToGo.size () +
			profsToGo.size () + statsToGo.size () + ctrlsToGo.size () +
			persToGo.size () + evacToGo.size () + evhoToGo.size () +
			exitToGo.size () + doorToGo.size () + corrToGo.size () +
			entrToGo.size () + evssToGo.size ();
		
		// Confirm the delete.
		if (selCount == 0) {
			// Nothing deletable: null is returned without asking.
			Application.getApp ().endWaitCursor ();
			return null;
		}
		
		int option = 
			JOptionPane.showConfirmDialog (Application.getApp ().getMainFrame (),
										   String.format (Intl.__ ("Are you sure you want to remove %d objects?"), selCount), 
										   Intl.__ ("Confirm Remove"),
										   JOptionPane.YES_NO_OPTION,
										   JOptionPane.QUESTION_MESSAGE);
		
		if (option != JOptionPane.YES_OPTION) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		// Sub-tasks are built in a fixed order, and several ask the user for replacements; a null
		// from any of them abandons the whole delete with the wait cursor ended.
		Task	delObstTask = getDeleteFDSObjectsTask (srcContainer, selObstrs);
		if (delObstTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delGridsTask = getDeleteGridsTask (srcContainer, gridsToGo);
		if (delGridsTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delZonesTask = getDeleteZonesTask (srcContainer, zonesToGo);
		if (delZonesTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		// Floors, isosurfaces, slices, profiles and statistics are removed without replacement
		// questions, and their tasks are not checked for null.
		Task	delFloorsTask =
			srcContainer.getFloorManager ().taskRemoveAll (floorsToGo, null);
		Task	delPartsTask = getDeletePartRecordsTask (srcContainer, partsToGo);
		if (delPartsTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delMatsTask = getDeleteMaterialTask (srcContainer, matlsToGo);
		if (delMatsTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delSurfTask = getDeleteSurfacesTask (srcContainer, surfsToGo);
		if (delSurfTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delReacsTask = getDeleteReactionsTask (srcContainer, reacsToGo);
		if (delReacsTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delExSpecsTask = getDeleteExSpecTask (srcContainer, exSpecsToGo);
		if (delExSpecsTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delHodsTask = getDeleteHeatLinkModelTask (srcContainer, hodToGo);
		if (delHodsTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delSmodsTask = getDeleteSmokeLinkModelTask (srcContainer, smodToGo);
		if (delSmodsTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delSprkLinkModTask = getDeleteSprinklerLinkModelTask (srcContainer, sprkModToGo);
		if (delSprkLinkModTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delSprayModTask = getDeleteSprayModelTask (srcContainer, spraysToGo);
		if (delSprayModTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delDevcTask = getDeleteDevicesTask (srcContainer, devcsToGo);
		if (delDevcTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delCtrlTask = getDeleteControlsTask (srcContainer, ctrlsToGo);
		if (delCtrlTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		
		// Evacuation types are handled by ActionsEvac under the same rule that null aborts.
		Task	delPersTask = ActionsEvac.getDeletePersTask (srcContainer, persToGo);
		if (delPersTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delEvacTask = ActionsEvac.getDeleteEvacTask (srcContainer, evacToGo);
		if (delEvacTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delEntrTask = ActionsEvac.getDeleteEntrTask (srcContainer, entrToGo);
		if (delEntrTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delEvhoTask = ActionsEvac.getDeleteEvhoTask (srcContainer, evhoToGo);
		if (delEvhoTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delExitTask = ActionsEvac.getDeleteExitTask (srcContainer, exitToGo);
		if (delExitTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delDoorTask = ActionsEvac.getDeleteDoorTask (srcContainer, doorToGo);
		if (delDoorTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delCorrTask = ActionsEvac.getDeleteCorrTask (srcContainer, corrToGo);
		if (delCorrTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		Task	delEvssTask = ActionsEvac.getDeleteEvssTask (srcContainer, evssToGo);
		if (delEvssTask == null) {
			Application.getApp ().endWaitCursor ();
			return null;
		}
		
		Task	delIsofTask =
			srcContainer.getIsofList ().taskRemoveAll (isoToGo, null);
		Task	delSliceTask =
			srcContainer.getSlcfList ().taskRemoveAll (slicesToGo, null);
		Task	delProfsTask =
			srcContainer.getProfList ().taskRemoveAll (profsToGo, null);
		Task	delStatsTask =
			srcContainer.getMsrStatMgr ().taskRemoveAll (statsToGo, null);
		
		// All sub-tasks run as one composite in this order, so a single undo restores everything
		// deleted together.
		CompositeTask	delTask = new CompositeTask (srcContainer);
		
		delTask.addTask (delObstTask);
		delTask.addTask (delGridsTask);
		delTask.addTask (delZonesTask);
		delTask.addTask (delFloorsTask);
		delTask.addTask (delPartsTask);
		delTask.addTask (delMatsTask);
		delTask.addTask (delSurfTask);
		delTask.addTask (delReacsTask);
		delTask.addTask (delExSpecsTask);
		delTask.addTask (delHodsTask);
		delTask.addTask (delSmodsTask);
		delTask.addTask (delSprkLinkModTask);
		delTask.addTask (delSprayModTask);
		delTask.addTask (delDevcTask);
		delTask.addTask (delCtrlTask);

		delTask.addTask (delPersTask);
		delTask.addTask (delEvacTask);
		delTask.addTask (delEntrTask);
		delTask.addTask (delEvhoTask);
		delTask.addTask (delExitTask);
		delTask.addTask (delDoorTask);
		delTask.addTask (delCorrTask);
		delTask.addTask (delEvssTask);
		
		delTask.addTask (delIsofTask);
		delTask.addTask (delSliceTask);
		delTask.addTask (delProfsTask);
		delTask.addTask (delStatsTask);
		
		Application.getApp ().endWaitCursor ();
		
		return delTask;
	}
	
	/**
	 * The varargs overloads below forward to their collection versions.
	 */
	public static Task getDeleteMaterialTask (PyroMod mod, Material... objs) {
		return getDeleteMaterialTask (mod, Arrays.asList (objs));
	}
	
	/**
	 * Copies the materials, then obtains replacements through the application's getReplacementsFor
	 * with null as its last argument. A null list aborts with null; otherwise the material manager
	 * removes the materials together with those replacements. Most delete helpers below follow
	 * this shape.
	 */
	public static Task getDeleteMaterialTask (PyroMod mod, Collection<Material> objs) {
		ArrayList<Material> delete =
			new ArrayList<Material> (objs.size ());
		for (Material m : objs) {
			delete.add (m);
		}
		List<Material>	replacements =
			(EltaBex.getApp ()).getReplacementsFor (mod.getMaterialMgr (), 
																			 Intl.__ ("Material"),
																			 delete, 
																			 null);
		if (replacements == null) return null;
		
		return mod.getMaterialMgr ().taskRemoveAll (delete, replacements);
	}
	
	@SuppressWarnings("unchecked")
	public static Task getDeleteSurfacesTask (PyroMod mod, Surface... objs) {
		return getDeleteSurfacesTask (mod, Arrays.asList (objs));
	}
	
	@SuppressWarnings("unchecked")
	public static Task getDeleteSurfacesTask (PyroMod mod, Collection<Surface> objs) {
		// Surfaces can only be deleted if they aren't predefined.
		List<Surface>	toDelete = new ArrayList<Surface> ();
		for (Surface obj : objs) {
			if (!obj.isPredefined ())
				toDelete.add (obj);
		}
		
		List<Surface>	replacements =
			(EltaBex.getApp ()).getReplacementsFor (mod.getSurfaceMgr (), 
																			 Intl.__ ("Surface"),
																			 toDelete, 
																			 mod.getDefaultSurface ());
		if (replacements == null) return null;
		
		return mod.getSurfaceMgr ().taskRemoveAll (toDelete, replacements);
	}
	
	public static Task getDeleteSprayModelTask (PyroMod mod, SprayModel... objs) {
		return getDeleteSprayModelTask (mod, Arrays.asList (objs));
	}
	
	public static Task getDeleteSprayModelTask (PyroMod mod, Collection<SprayModel> objs) {
		// Same pattern for spray models, with the list copied through the ArrayList constructor.
		ArrayList<SprayModel> delete = new ArrayList<SprayModel> (objs);
		
		List<SprayModel>	replacements =
			(EltaBex.getApp ()).getReplacementsFor (mod.getSprayModels (),
																			 Intl.__ ("Spray Model"), 
																			 delete,
																			 null);
		
		if (replacements == null) {
			return null;
		}
		
		return mod.getSprayModels ().taskRemoveAll (delete, replacements);
	}
	
	/**
	 * Smoke link models use the caller's list as it is, both for the replacement question and for
	 * the removal.
	 */
	public static Task getDeleteSmokeLinkModelTask (PyroMod mod, List<SmokeLinkModel> objs) {
		List<SmokeLinkModel>	replacements =
			(EltaBex.getApp ()).getReplacementsFor (mod.getSmokeLinkModels (),
																			 Intl.__ ("Smoke Link Model"), 
																			 objs,
																			 null);
		if (replacements == null) return null;
		
		return mod.getSmokeLinkModels ().taskRemoveAll (objs,
																		 replacements);
	}
	
	public static Task getDeleteSprinklerLinkModelTask (PyroMod mod, SprinklerLinkModel... objs) {
		return getDeleteSprinklerLinkModelTask (mod, Arrays.asList (objs));
	}
	
	/**
	 * Sprinkler and heat link models follow the material pattern with their own managers.
	 */
	public static Task getDeleteSprinklerLinkModelTask (PyroMod mod, Collection<SprinklerLinkModel> objs) {
		ArrayList<SprinklerLinkModel> delete =
			new ArrayList<SprinklerLinkModel> (objs.size ());
		
		for (SprinklerLinkModel s : objs) {
			delete.add (s);
		}
		
		List<SprinklerLinkModel>	replacements =
			(EltaBex.getApp ()).getReplacementsFor (mod.getSprinklerLinkModels (), 
																			 Intl.__ ("Sprinkler Link Model"),
																			 delete, 
																			 null);
		if (replacements == null) return null; 
	
		return mod.getSprinklerLinkModels ().taskRemoveAll (delete, replacements);
	}
	
	public static Task getDeleteHeatLinkModelTask (PyroMod mod, HeatLinkModel... objs) {
		return getDeleteHeatLinkModelTask (mod, Arrays.asList (objs));
	}
	
	public static Task getDeleteHeatLinkModelTask (PyroMod mod, Collection<HeatLinkModel> objs) {
		ArrayList<HeatLinkModel> delete =
			new ArrayList<HeatLinkModel> (objs.size ());
		
		for (HeatLinkModel s : objs) {
			delete.add (s);
		}
		
		List<HeatLinkModel>	replacements =
			(EltaBex.getApp ()).getReplacementsFor (mod.getHeatLinkModels (), 
																			 Intl.__ ("Heat Link Model"),
																			 delete, 
																			 null);
		if (replacements == null) return null; 
		
		return mod.getHeatLinkModels ().taskRemoveAll (delete, replacements);
		
	}
	
	/**
	 * Mesh deletion asks for replacements from the grid manager under the label Mesh.
	 */
	public static Task getDeleteGridsTask (PyroMod mod, List<Grid> objs) {
		List<Grid>	replacements =
			(EltaBex.getApp ()).getReplacementsFor (mod.getGridManager (),
																			 Intl.__ ("Mesh"),
																			 objs, 
																			 null);
		if (replacements == null) return null; 
		
		return mod.getGridManager ().taskRemoveAll (objs, replacements);
	}
	
	/**
	 * FDS objects are removed with a null replacement list and without any replacement question.
	 */
	public static Task getDeleteFDSObjectsTask (PyroMod mod, List<FDSObject> objs) {
		return mod.getFDSObjectManager ().taskRemoveAll (objs, null);
	}
	
	public static Task getDeleteReactionsTask (PyroMod mod, Reaction... objs) {
		return getDeleteReactionsTask (mod, Arrays.asList (objs));
	}
	
	/**
	 * Reactions are likewise removed without a replacement question.
	 */
	public static Task getDeleteReactionsTask (PyroMod mod, List<Reaction> objs) {
		return mod.getReactions ().taskRemoveAll (objs, null);
	}
	
	public static Task getDeletePartRecordsTask (PyroMod mod, Particle... objs) {
		return getDeletePartRecordsTask (mod, Arrays.asList (objs));
	}
	
	/**
	 * Particles, extra species, devices and controls each ask for replacements from their own list
	 * before removal.
	 */
	public static Task getDeletePartRecordsTask (PyroMod mod, List<Particle> objs) {
		List<Particle>	replacements =
		(EltaBex.getApp ()).getReplacementsFor (mod.getPartList (),
																		 Intl.__ ("Particle"),
																		 objs, 
																		 null);
		if (replacements == null) return null; 
		
		Task delTask = mod.getPartList ().taskRemoveAll (objs, replacements);
		
		return delTask;
	}
	
	public static Task getDeleteExSpecTask (PyroMod mod, ExSpec... objs) {
		return getDeleteExSpecTask (mod, Arrays.asList (objs));
	}
	
	public static Task getDeleteExSpecTask (PyroMod mod, List<? extends ExSpec> objs) {
		List<ExSpec>	replacements =
			(EltaBex.getApp ()).getReplacementsFor (mod.getExSpecList (),
																		 Intl.__ ("Extra Species"),
																		 objs, 
																		 null);
		if (replacements == null) return null; 
		
		return mod.getExSpecList ().taskRemoveAll (objs, replacements);
	}
	
	public static Task getDeleteDevicesTask (PyroMod mod, List<? extends IDevice> objs) {
		List<IDevice>	replacements =
			(EltaBex.getApp ()).getReplacementsFor (mod.getDevices (),
																		 Intl.__ ("Device"),
																		 objs, 
																		 null);
		if (replacements == null) return null; 
		
		Task	delTask = mod.getDevices ().taskRemoveAll (objs, replacements);
		
		return delTask;
	}
	
	/**
	 * Outer zones are filtered again here, so this public method never removes them.
	 */
	public static Task getDeleteZonesTask (PyroMod mod, List<? extends Zone> objs) {
		List<Zone>	toDelete = new ArrayList<Zone> ();
		for (Zone obj : objs) {
			if (!obj.isOuter ()) {
				toDelete.add (obj);
			}
		}
		
		List<Zone>	replacements =
			(EltaBex.getApp ()).getReplacementsFor (mod.getZoneMgr (),
																		 Intl.__ ("Zone"),
																		 toDelete, 
																		 null);
		if (replacements == null) return null; 
		
		return mod.getZoneMgr ().taskRemoveAll (toDelete, replacements);
	}
	
	public static Task getDeleteControlsTask (PyroMod mod, List<? extends ControlBridge> objs) {
		List<ControlBridge>	replacements =
			(EltaBex.getApp ()).getReplacementsFor (mod.getControls (),
																		 Intl.__ ("Control"),
																		 objs, 
																		 null);
		if (replacements == null) return null;
		
		Task delTask = mod.getControls ().taskRemoveAll (objs, replacements);
		
		return delTask;
	}
	
	private static class ShowAllNodesAction extends guiAction
	{
		public ShowAllNodesAction()
		{
			super(Intl.__("Show All Objects"));
			putValue(ACCELERATOR_KEY, 
					 KeyStroke.getKeyStroke(KeyEvent.VK_A, 
											Event.SHIFT_MASK + Event.ALT_MASK));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			// Shows all geometry, recorded under the action's name.
			Task tsk = new ShowAllGeomTask (mediator);
			mediator.getTaskManager ().exec (tsk, getName());
		}
	}

	private static class ShowNodeAction extends guiAction
	{
		public ShowNodeAction()
		{
			super(Intl.__("Show Object(s)"));
			putValue(ACCELERATOR_KEY, 
					 KeyStroke.getKeyStroke(KeyEvent.VK_S, 
											Event.SHIFT_MASK + Event.ALT_MASK));
		}
	
		public void actionPerformed(ActionEvent e)
		{
			PyroMod mediator = ((EltaBex) Application.getApp ()).getMediator ();
			// Shows the selected geometry sources again.
			Task tsk = new ShowSomeGeomTask (mediator, mediator.getSelectionModel ().getSelected (IGeomSrc.class), true);
			mediator.getTaskManager ().exec (tsk, getName());
		}
	}
	
	private static class AddFloorFromObstAction extends guiAction {
		private static final ImageIcon	ICON = 
			createIcon ("eltabex/icons/managefloors16_2.gif");
		
		public AddFloorFromObstAction() {
			super (Intl.__ ("Add Floor to Fit Objects"), ICON);
			putValue (SHORT_DESCRIPTION, Intl.__("Add Floor to Fit Objects"));
		}
		
		public void actionPerformed (ActionEvent e) {
			PyroMod	mediator = ((EltaBex) Application.getApp ()).getMediator ();
			Collection<? extends FDSObject> obsts =
				mediator.getSelectionModel ().getSelObst ();
			if (obsts.isEmpty ())
				return;
			
			// The floor manager builds the task that fits a floor to the selected objects; an
			// empty selection returned above without a task.
			Task	tsk = 
				mediator.getFloorManager ().taskAddFloorFromObst (obsts);
			mediator.getTaskManager ().exec (tsk, Intl.__ ("New Floor"));
		}
	}
	
	private static class OpenGridsAction extends guiAction {
		private static final ImageIcon	ICON = 
			createIcon ("eltabex/icons/boundary16.gif");
		
		public OpenGridsAction() {
			super (Intl.__ ("Open Mesh Boundaries"), ICON);
			putValue (SHORT_DESCRIPTION, Intl.__("Create open boundary vents for the selected meshes"));
		}
		
		public void actionPerformed (ActionEvent e) {
			PyroMod	mediator = EltaBex.getApp ().getMediator ();
			Collection<? extends Grid> grids =
				mediator.getSelectionModel ().getSelected (Grid.class);
			if (grids.isEmpty ())
				return;
			
			// Builds open boundary vents for the selected meshes as one task labelled Add Vents.
			Task	tsk = 
				new OpenGridsTask (mediator, grids);
			mediator.getTaskManager ().exec (tsk, Intl.__ ("Add Vents"));
		}
	}
	
	static class BoundaryQuantityAction extends guiAction {
		public BoundaryQuantityAction () {
			super (Intl.__ ("Boundary Quantities")+"...");
		}
		
		public void actionPerformed (ActionEvent evt) {
			showBoundaryConditionsDialog ();
		}
	}
	
	/**
	 * On OK the dialog values are saved inside a one-time task executed by the task manager as
	 * Edit Boundary Quantities; Cancel leaves the model untouched.
	 */
	private static void showBoundaryConditionsDialog () {
		// Show BNDF dialog
		JFrame	mainFrame = Application.getApp ().getMainFrame ();
		PyroMod	model =
			EltaBex.getApp ().getMediator ();
		final BoundariesDlg	bndfDlg = 
			new BoundariesDlg (mainFrame, model);
		
		if (bndfDlg.doModal () == guiDialog.BUTTON_OK) {
			model.getTaskManager ().exec (new AOneTimeTask () {
											public void run () {
												bndfDlg.saveValues ();
											}
										},
										  Intl.__ ("Edit Boundary Quantities"));
		}
	}
	
	static class Plot3DAction extends guiAction {
		public Plot3DAction () {
			super (Intl.__ ("Plot3D Data")+"...");
		}
		
		public void actionPerformed (ActionEvent evt) {
			showPlot3DDialog ();
		}
	}
	
	private static void showPlot3DDialog () {
		// Show Plot3D dialog
		JFrame	mainFrame = Application.getApp ().getMainFrame ();
		PyroMod	model =
			EltaBex.getApp ().getMediator ();
		// The dialog receives the model's measurements and its Plot3D set, and saves on OK through
		// the same one-time task pattern as the boundary dialog.
		final MeasurementSetDialog	pl3DDialog = 
			new MeasurementSetDialog (mainFrame,
										 Intl.__ ("Plot 3D Static Data Dumps"),
										 model.getMeasurements (),
										 model.getPlot3d (),
										 5,
										 "Dialog.size.x.pl3d",
										 "Dialog.size.y.pl3d");
		
		if (pl3DDialog.doModal () == guiDialog.BUTTON_OK) {
			model.getTaskManager ().exec (new AOneTimeTask () {
											public void run () {
												pl3DDialog.saveValues ();
											}
										},
										  Intl.__ ("Edit Plot3D Output"));
		}
	}
	
	static class IsosurfaceAction extends guiAction {
		public IsosurfaceAction () {
			super (Intl.__ ("Isosurfaces")+"...");
		}

		public void actionPerformed (ActionEvent e) {
			// Only opens the isosurface dialog; the result is not checked here.
			IsofDialog	isof =
				new IsofDialog (Application.getApp ().getMainFrame ());
			isof.doModal ();
		}
	}
	
	static class SliceAction extends guiAction {
		public SliceAction () {
			super (Intl.__ ("Slices")+"...");
		}

		public void actionPerformed (ActionEvent e) {
			editSlices (Collections.<Slice> emptyList ());
		}
	}
	
	/**
	 * The given slices are preselected; an empty list opens the dialog without a preselection.
	 */
	private static void editSlices (Collection<? extends Slice> slices) {
		SlcfDialog	slcf =
			new SlcfDialog (Application.getApp ().getMainFrame ());
		slcf.setInitialSel (slices);
		slcf.doModal ();
	}
	
	static class ParticleAction extends guiAction {
		private static final ImageIcon	ICON =
			createIcon ("eltabex/icons/particles16.gif");
		public ParticleAction () {
			super (Intl.__ ("Edit Particles") + "...",
				   ICON);
		}
		
		public void actionPerformed (ActionEvent e) {
			editParticles (null);
		}
	}
	
	/**
	 * Allows the user to edit the current list of particle definitions.
	 */
	public static void editParticles (Particle defSel) {
		EltaBex pySim = EltaBex.getApp ();
		PyroMod pyMod = pySim.getMediator ();
		ParticleManagerDlg dlg = new ParticleManagerDlg (pySim.getMainFrame ());
		dlg.init (pyMod.getPartList (), defSel);
		dlg.doModal ();
	}

	/**
	 * Opens the smoke link model manager with defaultSel preselected.
	 */
	public static void editSmokeLinkModels (SmokeLinkModel defaultSel) {
		EltaBex pySim = (EltaBex) Application.getApp ();
		JFrame	frm = pySim.getMainFrame ();
		PyroMod	pyMod = pySim.getMediator ();
		SmokeLinkModelMgrDlg dlg = new SmokeLinkModelMgrDlg (frm);
		dlg.init (pyMod.getSmokeLinkModels (), defaultSel);
		dlg.doModal ();
	}
	
	private static class ExSpecListAction extends guiAction {
		public ExSpecListAction () {
			super (Intl.__ ("Edit Extra Species") + "...");
		}
		
		public void actionPerformed (ActionEvent evt) {
			EltaBex pySim = (EltaBex) Application.getApp ();
			JFrame	frm = pySim.getMainFrame ();
			PyroMod	pyMod = pySim.getMediator ();
			
			ExSpecList exSpecList = pyMod.getExSpecList ();
			// The extra-species dialog is initialized with the list only, so nothing is
			// preselected.
			ExSpecManagerDlg dlg = new ExSpecManagerDlg (frm);
			dlg.init (exSpecList);
			dlg.doModal ();
		}
	}
	
	static class SmodLinkModelsAction extends guiAction {
		private static final ImageIcon	ICON =
			Actions.createIcon ("eltabex/icons/smod.png");
		public SmodLinkModelsAction () {
			super (Intl.__ ("Edit Smoke Detector Models") + "...");
		}
		
		public void actionPerformed (ActionEvent e) {
			editSmokeLinkModels (null);
		}
	}
	
	static class ProfListAction extends guiAction {
		public ProfListAction () {
			super (Intl.__ ("Edit Solid &Profiles..."));
		}

		public void actionPerformed (ActionEvent e) {
			EltaBex pySim = (EltaBex)Application.getApp();
			JFrame frm = pySim.getMainFrame ();
			PyroMod pyMod = pySim.getMediator ();
			ProfList profList = pyMod.getProfList ();
			// Lengths are passed in the application's current length unit.
			Unit uLen = pySim.getUnitSystem ().getLengthUnit ();
			
			ProfListDlg dlg =
				new ProfListDlg (frm, uLen, pyMod.getMeasurements () );
			dlg.init (profList);
			if (dlg.doModal () == guiDialog.BUTTON_OK) {
				// On OK the dialog itself builds the save task for the profile list, which is then
				// executed by the task manager.
				Task	t = dlg.taskSaveTo (pyMod, profList);
				pyMod.getTaskManager ().exec (t, 
											  Intl.__ ("Edit Solid Profiles"));
			}
		}
	}
	
	public static class MsrStatsAction
	extends guiAction {
		public MsrStatsAction() {
			super(Intl.__("Statistics..."));
		}

		public void actionPerformed(ActionEvent e) {
			editStats (Collections.<IMeasurementStat> emptyList ());
		}
	}
	
	/**
	 * Only the first given statistic is preselected; an empty collection preselects none.
	 */
	private static void editStats (Collection<? extends IMeasurementStat> stats) {
		EltaBex pySim = EltaBex.getApp ();
		JFrame	frm = pySim.getMainFrame ();
		PyroMod pyMod = pySim.getMediator ();
		
		StatisticsDlg dlg = new StatisticsDlg (frm);
		IMeasurementStat init = stats.isEmpty () ? null : stats.iterator ().next ();
		dlg.init (pyMod.getMsrStatMgr (), init);
		dlg.doModal ();
	}

	private static class ResumeFDSAction
		extends RunFDSAction {
		private static final ImageIcon ICON = null;
		
		/**
		 * The inherited constructor sets the run name and icon; both are overwritten here, leaving
		 * this action with a null icon.
		 */
		public ResumeFDSAction() {
			putValue(NAME, Intl.__("Resume Simulation..."));
			putValue(SMALL_ICON, ICON);
		}
		
		/**
		 * The resume flag is set only while the inherited run executes, and cleared afterwards.
		 */
		public void run() {
			EltaBex app = (EltaBex)Application.getApp();
			PyroMod pyMod = app.getMediator();
			SimParams simParams = pyMod.getSimParams();
			SimParams.Misc misc = simParams.getMisc ();
			
			misc.setResume (true);
			
			super.run();
			misc.setResume (false);
		}

	}

	private static class ResumeFDSmpiAction
		extends RunFDSmpiAction {
		private static final ImageIcon ICON = null;
		
		public ResumeFDSmpiAction() {
			putValue(NAME, Intl.__("Resume Parallel Simulation..."));
			putValue(SMALL_ICON, ICON);
		}
		
		public void run() {
			EltaBex app = (EltaBex)Application.getApp();
			PyroMod pyMod = app.getMediator();
			SimParams simParams = pyMod.getSimParams();
			SimParams.Misc misc = simParams.getMisc ();
			
			misc.setResume (true);
			
			super.run();
			misc.setResume (false);
		}

	}

	private static class RunFDSAction
	extends guiAction
	implements Runnable
	{
		private static final ImageIcon ICON = createIcon("eltabex/icons/run16.gif");

		public RunFDSAction()
		{
			super(Intl.__("Run FDS")+"...", ICON);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Writing the file and starting FDS run on a new thread, outside the Swing event
			// thread.
			new Thread(this).start();
		}

		public void run()
		{
			EltaBex app = (EltaBex)Application.getApp();
			File tempFile;
			// A null from writeFDSFile ends the run without starting FDS.
			tempFile = app.writeFDSFile();
			if (tempFile == null) return;
			FDSRunMonitor runner =
				new FDSRunMonitor (Intl.__("FDS Simulation")+" - "+tempFile.getName(), tempFile.getAbsolutePath());
			runner.startFDS ();
		}
	}

	private static class RunFDSmpiAction
	extends guiAction
	implements Runnable
	{
		private static final ImageIcon ICON = createIcon("eltabex/icons/runrun.gif");

		public RunFDSmpiAction()
		{
			super(Intl.__("Run Parallel FDS")+"...", ICON);
		}

		public void actionPerformed(ActionEvent e)
		{
			new Thread(this).start();
		}

		public void run()
		{
			EltaBex app = (EltaBex)Application.getApp();
			PyroMod pyMod = app.getMediator();
			// The mesh count is read before the file is written and passed to startFDSmpi.
			int numGrids = pyMod.getGridManager ().size ();
			File inputFile = app.writeFDSFile();
			if (inputFile == null) return;
			
			FDSRunMonitor runner =
				new FDSRunMonitor (Intl.__("FDS Parallel")+" - "+inputFile.getName(), inputFile.getAbsolutePath());
			// The FDSParallelUseMpi preference chooses between the MPI launcher and
			// startFdsOpenMp.
			if (app.getBooleanPreference ("FDSParallelUseMpi")) {
				runner.startFDSmpi (numGrids);
			} else {
				runner.startFdsOpenMp ();
			}
			
		}
	}

	private static class RunSmokeviewAction
	extends guiAction
	implements Runnable
	{
		private static final ImageIcon ICON = null;

		public RunSmokeviewAction()
		{
			super(Intl.__("Run Smokeview")+"...", ICON);
		}

		public void actionPerformed(ActionEvent e)
		{
			new Thread(this).start();
		}

		public void run()
		{
			EltaBex app = (EltaBex)Application.getApp();
			guiFileChooser chooser = new guiFileChooser("smv", "Smokeview Files");
			chooser.setDialogTitle(Intl.__("Choose a Smokeview File to Open"));
			// The Smokeview file is derived from the model file by swapping its last three
			// characters; example: run1.fds becomes run1.smv.
			String filename = app.getFilename();
			if (filename != null)
			{
				File file;
				file = new File(filename.substring(0, filename.length()-3)+"smv");
				chooser.setSelectedFile(file);
			}
			else //try using the last dir
			{
				// With no model file name, the remembered File.lastDir.PSMFile folder is used when
				// that preference is set.
				String lastDirStr = app.getPreference("File.lastDir.PSMFile");
				if (lastDirStr != null)
				{
					chooser.setCurrentDirectory(new File(lastDirStr));
				}

			}
			int result = chooser.showOpenDialog(app.getMainFrame());
			if (result == guiFileChooser.APPROVE_OPTION)
			{
				File tempFile = chooser.getSelectedFile();
				FDSRunMonitor runner =
					new FDSRunMonitor (Intl.__("FDS Simulation")+" - "+tempFile.getName(), tempFile.getAbsolutePath());
				runner.startSmokeview ();
			}
		}
	}

	private static class SmokeviewPreviewAction extends guiAction implements Runnable
	{
		private static final ImageIcon ICON = null;

		public SmokeviewPreviewAction()
		{
			super(Intl.__("Preview Model in Smokeview")+"...", ICON);
		}

		public void actionPerformed(ActionEvent e)
		{
			new Thread(this).start();
		}

		public void run()
		{
			EltaBex app = (EltaBex)Application.getApp();
			PyroMod pyMod = app.getMediator ();
			// Updates are paused while the stop time is changed and the file written, and resumed
			// on every exit path.
			pyMod.pauseUpdates (false);
			
			// Generate a file with zero time.
			UnitDouble stopTime = pyMod.getSimParams ().getTime ().getStopTime ();
			pyMod.getSimParams ().getTime ().setStopTime (new UnitDouble (0.0, SI.SECOND));
			
			File tempFile = null;
			try {
				// The temporary file gets the prefix eltabex and the suffix .data; if it cannot be
				// created, updates are resumed and the preview ends after a message.
				tempFile = File.createTempFile("eltabex", ".data");
			} catch (Exception e) {
				// the file couldn't be created.
				JOptionPane.showMessageDialog (Application.getApp ().getMainFrame (),
											   Intl.__ ("An error occurred trying to create a temporary file."), 
											   Intl.__ ("Temporary File Error"), 
											   JOptionPane.ERROR_MESSAGE);
				pyMod.resumeUpdates ();
				return;
			}
			File parentDir = tempFile.getParentFile ();
			
			SurfaceManager surfMgr = pyMod.getSurfaceMgr ();
			
			app.beginWaitCursor ();
			try {
				FDSRenderer	writer = FDS.newRenderer (pyMod);
				FDSRenderProps props = EltaBex.getApp ().getFDSRenderProps ();
				writer.renderFile (tempFile, props);
			} catch (IOException e) {
				e.printStackTrace ();
				app.endWaitCursor ();
				// On a write failure the wait cursor ends, the stop time is put back and updates
				// resume before the message is shown.
				pyMod.getSimParams ().getTime ().setStopTime (stopTime);
				pyMod.resumeUpdates ();
				JOptionPane.showMessageDialog (Application.getApp ().getMainFrame (),
											   Intl.__ ("An error occurred trying to write the temporary file."), 
											   Intl.__ ("Temporary File Error"), 
											   JOptionPane.ERROR_MESSAGE);
				return;
			}
			app.endWaitCursor ();
			
			// The saved stop time is put back before updates resume, so the model keeps its own
			// stop time once the file is written.
			pyMod.getSimParams ().getTime ().setStopTime (stopTime);
			pyMod.resumeUpdates ();
			
			// Smokeview is launched only after the model state has been restored.
			FDSRunMonitor runner =
				new FDSRunMonitor (Intl.__("Smokeview Preview")+" - "+tempFile.getName(), tempFile.getAbsolutePath());
			runner.previewSmokeview ();
		}
	}
	
	private static class SortAction extends guiAction {
		private static final ImageIcon	ICON = 
			createIcon ("eltabex/icons/sorttree.gif");
		
		public SortAction() {
			super(Intl.__("Sort by Name"), ICON);
			putValue(SHORT_DESCRIPTION, Intl.__ ("Sort by Name"));
		}
	
		public void actionPerformed(ActionEvent e) {
			PyroMod	mediator = ((EltaBex) Application.getApp ()).getMediator ();
			
			// SortTreeTask runs directly and is not passed to the task manager.
			Task tsk = new SortTreeTask (mediator);
			tsk.run();
		}
	}
	
	private static class TCPlotsAction extends guiAction {
		private static final ImageIcon	ICON =
			createIcon ("eltabex/icons/results2D16.gif");
		
		public TCPlotsAction () {
			super (Intl.__("Plot Time History Results")+"...", ICON);
		}
		
		public void actionPerformed (ActionEvent e) {
			EltaBex pySim = EltaBex.getApp ();
			PyroMod pyMod = pySim.getMediator ();
			JFrame frm = pySim.getMainFrame ();
			File csvFile = null;
			guiFileChooser jfc = 
				new guiFileChooser ("csv", "CSV Data");
			jfc.setCurrentDirectory (pySim.getLastDir ("File.lastDir.PSMFile"));
			if (jfc.showOpenDialog (frm) == guiFileChooser.APPROVE_OPTION) {
				csvFile = jfc.getSelectedFile ();
			} else {
				return;
			}
			
			pySim.setLastDir ("File.lastDir.PSMFile", csvFile);
			
			TimeHistoryData data = new TimeHistoryData (csvFile);
			// Error codes other than ERROR_NONE and below ERROR_VALUES_BASE mean the file could
			// not be read and stop here; codes at or above that base only show a warning titled
			// Incomplete CSV File, and the plot still opens.
			if (data.getError () != TimeHistoryData.ERROR_NONE && data.getError () < TimeHistoryData.ERROR_VALUES_BASE) { // file could not be read
				JOptionPane.showMessageDialog (frm, 
											   data.errStr (), 
											   Intl.__ ("Error Reading CSV File"), 
											   JOptionPane.ERROR_MESSAGE);
				return;
			}  else if (data.getError () >= TimeHistoryData.ERROR_VALUES_BASE) {
				JOptionPane.showMessageDialog (frm, 
											   data.errStr (), 
											   Intl.__ ("Incomplete CSV File"), 
											   JOptionPane.WARNING_MESSAGE);
			}
			assert (data != null);
			// The plot window opens through setVisible rather than doModal.
			TimeHistoryPlotDlg dlg = new TimeHistoryPlotDlg (frm, data);	
			dlg.setVisible (true);
		}
	}
	
	static class ImportDXFAction extends guiAction {
		private static final ImageIcon ICON =
			createIcon ("eltabex/icons/blank16.gif");
		
		public ImportDXFAction() {
			super (Intl.__ ("DXF File") + "...", ICON);
		}

		public void actionPerformed (ActionEvent evt) {
			EltaBex pySim = EltaBex.getApp ();
			PyroMod pyMod = pySim.getMediator ();
			final JFrame mf = pySim.getMainFrame ();
			
			guiFileChooser	jfc = 
				new guiFileChooser ();
			ExampleFileFilter	exFF =
				new ExampleFileFilter ();
			exFF.setDescription ("Drawing eXchange Format");
			exFF.addExtension ("dxf");
			exFF.addExtension ("zip");
			jfc.setFileFilter (exFF);
			// An ArrayIndexOutOfBoundsException while looking up the remembered folder falls back
			// to a null directory for the chooser.
			try {
				File lastPSMDir = pySim.getLastDir ("File.lastDir.PSMFile");
				jfc.setCurrentDirectory (lastPSMDir);
			} catch (ArrayIndexOutOfBoundsException e) {
				System.err.println (e.getMessage ());
				jfc.setCurrentDirectory ((File) null);
			}
			if (jfc.showOpenDialog (mf) == guiFileChooser.APPROVE_OPTION) {
				File f = jfc.getSelectedFile ();
				// The import runs on a minimum-priority thread, off the event thread; doImport
				// hands the view reset and model update back to the event thread.
				Thread t = new Thread (mkRunner (pySim, f));
				t.setPriority (Thread.MIN_PRIORITY);
				t.start ();
			}
		}
		
		/**
		 * Must run on the event thread; the assertion checks that when assertions are enabled.
		 */
		final void doResetView (EltaBex pySim) {
			assert (EventQueue.isDispatchThread ());
			pySim.getModelView ().resetCurrentCamera ();
		}
		
		/**
		 * Runs on the worker thread: it parses the file, shows the conversion dialog, converts the
		 * chosen layers into a new composite named after the file, and then hands the model update
		 * to the event thread and waits for it.
		 */
		final void doImport (final EltaBex pySim, File f) {
			final PyroMod pyMod = pySim.getMediator ();
			final JFrame mf = pySim.getMainFrame ();
			pySim.beginWaitCursor ();
						
			TextProgressReporter	rpt = new TextProgressReporter ();
			DxfFile	dxf = null;
			
			// Parse the DXF file.
			try {
				// Any Throwable from parsing is shown with its message and ends the import.
				dxf = new DxfFile (f.getPath (), rpt);
			} catch (Throwable t) {
				JOptionPane.showMessageDialog ( mf, 
												String.format (Intl.__ ("The following error occurred reading the DXF:\n%s"), 
															   t.getMessage ()), 
												Intl.__ ("DXF Error"),
												JOptionPane.ERROR_MESSAGE);
				pySim.endWaitCursor ();
				return;
			}
			
			// Determine the model bounding box.
			BoundingBox	bb = 
				dxf.getEntities ().getModelBoundingBox (dxf);
			
			final AABox	aabox;
			// A drawing without a usable bounding box gets a default box from (0,0,0) to
			// (10,10,10) for the dialog.
			if ((bb == null) || (bb.getMinimalCorner () == null) || (bb.getMaximalCorner () == null)) {
				aabox =
					new AABox (new Point3d (0, 0, 0),
							   new Point3d (10, 10, 10));
			} else {
				aabox =
					new AABox (convert (bb.getMinimalCorner ()),
							   convert (bb.getMaximalCorner ()));
			}
	
			// Show the dialog.
			ConvertDlg dlg = new ConvertDlg (mf, pyMod, f, dxf, aabox);
			// The wait cursor ends before the dialog is shown.
			pySim.endWaitCursor ();
			
			if (dlg.doModal () == guiDialog.BUTTON_OK) {
				final Semaphore	waitSema = new Semaphore (0);
				pySim.beginWaitCursor ();
				
				// All converted entities collect under this new composite, which ImportDXFTask
				// later receives.
				final FDSComposite	root = 
					new FDSComposite (f.getName ());
				
				final Dxf2Fds dxf2FDS = 
					new Dxf2Fds (dlg.getSettings (),
								 root);
				// Only entities of the layers chosen in the dialog are converted; dxf2FDS also
				// counts them for the final message.
				for (Map.Entry<String, List<DxfEntity>> entry : dlg.getImportLayers ().entrySet ())
				{
					for (DxfEntity ent : entry.getValue ()) {
						ent.convert (dxf2FDS, dxf, null);
					}
				}
				
				// Load the DXF as image, if selected.
				final Floor	floor =
					dlg.getSettings ().getBoolVal("dxf.import.bgimage")
					? createFloorFromDxf (f, dxf, aabox, dlg.getSettings ())
					: null;
				

				final Task tImport =
					new ImportDXFTask (pyMod, root, floor, dlg.getSettings ());
				
				// The settings' observers are removed and the dialog reference cleared before
				// System.gc, so this method no longer holds the dialog while the import runs.
				dlg.getSettings ().deleteObservers ();
				dlg = null;
				System.gc ();
				// The camera reset, the import task and the alert run on the event thread; the
				// import task is run directly, not through the task manager.
				EventQueue.invokeLater (new Runnable () {
											public void run () {
												doResetView (pySim);
												
												tImport.run ();
												
												Application.getApp ().alert (String.format (Intl.__ ("Imported %d entities from DXF."),
																											 dxf2FDS.getEntityCounter ()));
												waitSema.release ();
											}});
				// The worker blocks on the semaphore until the event-thread block releases it, so
				// the wait cursor ends only after the import; an interrupt ends the wait early.
				try {
					waitSema.acquire ();
				} catch (InterruptedException e) {
				}
				pySim.endWaitCursor ();
			}
		}
		
		/**
		 * Copies a DXF library point into a Point3d.
		 */
		private static Point3d convert (Point3D p) {
			return new Point3d (p.x, p.y, p.z);
		}
		
		private Runnable mkRunner (final EltaBex pySim, final File f) {
			return new Runnable () {
				public void run () {
					doImport (pySim, f);
				}
			};
		}
		
		/**
		 * Renders the drawing to an image and wraps it as a floor with a background image. x and y
		 * bounds come from the renderer, while z is taken from the model box. Returns null when
		 * rendering yields no image, or after an error message when anything throws.
		 */
		private static Floor createFloorFromDxf (File f,
												 DxfFile dxf,
												 AABox aabox,
												 Settings settings) 
		{
			// Create a png image from the dxf file.
			System.out.println ("Creating png image...");

			try {
				DxfImageProvider2D	imageCreator = 
					new DxfImageProvider2D (f.getPath ());
				Rectangle2D	imageBounds = imageCreator.getBounds();
				AABox imageBB = new AABox (imageBounds.getMinX (), imageBounds.getMinY (), aabox.getMinZ (), 
										   imageBounds.getMaxX (), imageBounds.getMaxY (), aabox.getMaxZ ());
				
				// ImageUtil picks the resolution from the box's width and depth.
				float res = ImageUtil.getPreferredRes (imageBB.getWidth (), imageBB.getDepth ());
				BufferedImage img =
					ImageUtil.toImage (imageCreator, Color.BLACK, res);
				
				// No image means no floor.
				if (img == null) return null;
				
				return toFloor (f.getName (), 
								dxf, 
								img,
								settings.getUnitVal ("dxf.import.unit"),
								settings.getUnitVal ("dxf.store.unit"),
								imageBB);
			} catch (Throwable t) {
				t.printStackTrace ();
				JOptionPane.showMessageDialog (EltaBex.getApp ().getActiveFrame (),
											   Intl.__ ("An unknown error ocurred while creating a background image from the DXF."),
											   Intl.__ ("Error"),
											   JOptionPane.ERROR_MESSAGE);
				return null;
			}
		}
		
		/**
		 * Scales the box by the conversion from the import unit to the stored unit and builds a
		 * floor carrying the image.
		 */
		private static Floor toFloor (String fn, DxfFile dxfFile, BufferedImage img, Unit srcUnit, Unit dstUnit,
									  AABox srcBounds)
		{
			// factor converts one import unit into the stored unit; example: importing millimetres
			// into metres gives 0.001, so a minimum x of 2500 becomes 2.5.
			double factor = UnitDouble.convert (1.0, srcUnit, dstUnit);
			
			// The image is registered under the drawing's file name with a png extension; a null
			// from Image.load ends with null.
			String pngFilename = FilenameManager.changeExtension (fn, "png");
			
			Image nimg = Image.load (pngFilename, img);
			if (nimg == null) return null;
			
			// ModelImage receives the scaled minimum corner, the pixel points (0,0) and (width,0),
			// the scaled x extent as a length and the scaled minimum z.
			ModelImage bgimage =
				new ModelImage (nimg,
								new Point2d (0, 0),
								new UnitPoint2D (srcBounds.getMinX ()*factor, srcBounds.getMinY ()*factor, SI.METER),
								new Point2d (0, 0),
								new Point2d (img.getWidth (), 0.0),
								new UnitDouble ((srcBounds.getMaxX () - srcBounds.getMinX ()) * factor, dstUnit),
								new UnitDouble (srcBounds.getMinZ ()*factor, SI.METER),
								1f);
			// The floor spans the scaled minimum to maximum z of the box.
			Floor floor =
				new Floor (fn,
						   new UnitDouble (srcBounds.getMinZ ()*factor, SI.METER),
						   new UnitDouble (srcBounds.getMaxZ ()*factor, SI.METER),
						   bgimage);
			return floor;
		}
	}
	
	 private static class SetReactionAction
	 extends guiAction {
	 	public SetReactionAction () {
	 		super (Intl.__ ("Set as Predominant Reaction"));
	 	}
	 
	 	public void actionPerformed (ActionEvent e) {
	 		PyroMod med = EltaBex.getApp ().getMediator ();
	 		Collection<Reaction> selReacs =
	 			med.getSelectionModel ().getSelected (Reaction.class);
	 		// Does nothing unless exactly one reaction is selected, matching the enabling rule in
	 		// updateActions.
	 		if (selReacs.size () != 1)
	 			return;
			 Task tsk =
				 med.getReactions ().taskSetActiveReaction (selReacs.iterator ().next ());
				 med.getTaskManager ().exec (tsk, Intl.__ ("Set Predominant Reaction"));
	 	}
	 }

	 private static class ClearReactionAction
	 extends guiAction {
	 	public ClearReactionAction () {
	 		super (Intl.__ ("Clear Current Reaction"));
	 	}
	 
	 	public void actionPerformed (ActionEvent e) {
	 		PyroMod pyMod = EltaBex.getApp ().getMediator ();
	 		// Passing null to taskSetActiveReaction clears the active reaction.
	 		Task t = pyMod.getReactions ().taskSetActiveReaction (null);
	 		pyMod.getTaskManager ().exec (t, getName());
	 	}
	 }

	 private static class SetAsDefaultSurfAction
	 extends guiAction {
	 	public SetAsDefaultSurfAction () {
	 		super (Intl.__ ("Set as the Default Surface"));
	 	}
	 
	 	public void actionPerformed (ActionEvent e) {
	 		PyroMod pyMod = EltaBex.getApp ().getMediator ();
	 		SimParams.Misc misc =	pyMod.getSimParams ().getMisc ();
	 		
	 		Collection<Surface> selSurfs =
	 			pyMod.getSelectionModel ().getSelected (Surface.class);
	 		// Only a single selected surface can become the default.
	 		if (selSurfs.size () != 1)
	 			return;
			 Surface selSurf = selSurfs.iterator ().next ();
			 
			 pyMod.getTaskManager ().exec (misc.taskSetSurfDefault (selSurf), Intl.__ ("Set Default Surface"));
	 	}
	 }
	
	 // Device actions
	 private static class DeviceDlgFactory {
	 	/**
	 	 * Picks the dialog by testing the type against each device class in a fixed order; the
	 	 * first class the type is assignable to wins, so a type extending two listed classes gets
	 	 * the earlier dialog. An unmatched type fails the assertion, when assertions are enabled,
	 	 * and yields null.
	 	 */
	 	@SuppressWarnings("unchecked")
		public static <T extends IDevice> ADeviceDlg<T> newDialog (JFrame parent, PyroMod model, Class<T> type) {
	 		if (Aspirator.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new AspiratorDlg (parent, model); 
	 		if (AspiratorSampler.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new AspiratorSamplerDlg (parent, model); 
	 		if (DryPipe.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new DryPipeDlg (parent, model); 
	 		if (FlowMeasurer.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new FlowMeasurerDlg (parent, model); 
	 		if (GasPointMeasurer.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new GasPointDevicesDlg (parent, model); 
	 		if (HeatDetector.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new HeatDetectorDlg (parent, model); 
	 		if (AABoxMeasurer.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new HeatReleaseRateMeasurerDlg (parent, model); 
	 		if (LayerMeasurer.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new LayerInformationMeasurerDlg (parent, model); 
	 		if (Nozzle.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new NozzleDlg (parent, model); 
	 		if (PathObscurationMeasurer.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new PathObscurationMeasurerDlg (parent, model); 
	 		if (SmokeDetector.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new SmokeDetectorDlg (parent, model); 
	 		if (SolidPointMeasurer.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new SolidPointDeviceDlg (parent, model); 
	 		if (Sprinkler.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new SprinklerDlg (parent, model); 
	 		if (SprinklerLink.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new SprinklerLinkDlg (parent, model); 
	 		
	 		if (CableFailDetector.class.isAssignableFrom (type))
	 			return (ADeviceDlg<T>) new CableFailDetectorDlg (parent, model); 
	 		
	 		assert (false);
	 		return null;
	 	}
	 }
	 
	 static class NewThermocoupleAction extends NewDeviceAction<GasPointMeasurer> {
	 	public NewThermocoupleAction () {
	 		super (Intl.__ ("New Thermocouple..."),
								   GasPointMeasurer.class);
	 	}
	 
	 	/**
	 	 * Narrows the gas-point dialog to thermocouples; the cast holds because DeviceDlgFactory
	 	 * maps GasPointMeasurer to GasPointDevicesDlg.
	 	 */
	 	@Override
		protected void initDlg (ADeviceDlg<GasPointMeasurer> dlg) {
	 		((GasPointDevicesDlg) dlg).specializeToType (Intl.__ ("Thermocouple"), 
																						Intl.__ ("THCP"), 
																						Measurements.THERMOCOUPLE);
	 	}
	 }
	 
	 public static class NewDeviceAction<T extends IDevice>
	 extends guiAction {
	 	/**
	 	 * Device class handed to DeviceDlgFactory to pick the dialog.
	 	 */
	 	private final Class<T> d_type;
	 
	 	public NewDeviceAction (String title, 
									 Class<T> type, 
									 Icon icon) {
	 		super (title, icon);
	 		d_type = type;
	 	}
	 
	 	public NewDeviceAction (String title,
									 Class<T> type) {
	 		super (title);
	 		d_type = type;
	 	}
	 
	 	@Override
		public void actionPerformed (ActionEvent e) {
	 		EltaBex pySim = EltaBex.getApp ();
	 		PyroMod pyMod = pySim.getMediator ();
	 		// The active frame, not the main frame, parents the dialog.
	 		ADeviceDlg<T> dlg = 
	 			DeviceDlgFactory.newDialog (pySim.getActiveFrame (),
												  pyMod,
												  d_type);
	 		// Hook for subclasses to adjust the dialog before it is shown; the default does
	 		// nothing.
	 		initDlg (dlg);
					
			if (dlg.doModal () == guiDialog.BUTTON_OK) {
				// save receives null as the device and returns the object that is added; the
				// SelectTask wrapper makes the new device the selection once the task runs.
				T obj = dlg.save (null);
				
				SelectTask	wrapper =
					new SelectTask (pyMod, obj);
				wrapper.addTask (pyMod.getDevices ().taskAdd (obj));
				
				pyMod.getTaskManager ().exec (wrapper, 
											  Intl.__ ("New Device"));
			}
	 	}
	 
	 	protected void initDlg (ADeviceDlg<T> dlg) {
	 	}
	 }
	 
	 @SuppressWarnings("unchecked")
	 public static void editDevice (final IDevice devc) {
	 	EltaBex pySim = EltaBex.getApp ();
	 	final PyroMod pyMod = pySim.getMediator ();
	 	
	 	final ADeviceDlg dlg =
	 		DeviceDlgFactory.newDialog (pySim.getActiveFrame (),
											  pyMod,
											  devc.getClass ());
	 	dlg.load (devc);
	 	
	 	if (dlg.doModal () == guiDialog.BUTTON_OK) {
	 		Task	t = new AOneTimeTask () {
						public void run () {
							// Model updates are paused around save and resumed afterwards.
							pyMod.pauseUpdates ();
							dlg.save (devc);
							pyMod.resumeUpdates ();
						}
					};
			
			pyMod.getTaskManager ().exec (t, Intl.__ ("Edit Device"));
	 	}
	 	
	 }
	
	/**
	 * Each getter returns the one shared static instance, so the enabled state set by
	 * updateActions applies wherever the action is placed.
	 */
	public static Action getImportDXFAction () {
		return IMPORT_DXF_ACTION;
	}
	
	public static AddGroupAction getAddGroupAction () {
		return ADD_GROUP_ACTION;
	}
	
	public static ChangeGroupAction getAddToGroupAction () {
		return ADD_TO_GROUP_ACTION;
	}
	
	public static Action getTranslateAction () {
		return TRANSLATE_ACTION;
	}
	
	public static Action getMirrorAction () {
		return MIRROR_ACTION;
	}
	
	public static Action getScaleAction () {
		return SCALE_ACTION;
	}
	
	public static Action getRotateAction () {
		return ROTATE_ACTION;
	}
	
	public static Action getGridAction () {
		return GRID_ACTION;
	}
	
	public static AddWallAction getAddWallAction () {
		return ADD_WALL_ACTION;
	}
	
	public static AddVentAction getAddVentAction () {
		return ADD_VENT_ACTION;
	}
	
	public static AddSlabAction getAddSlabAction () {
		return ADD_SLAB_ACTION;
	}
	
	public static AddPartCloudAction getAddPartCloudAction () {
		return ADD_PART_CLOUD_ACTION;
	}
	
	public static AddHoleAction getAddHoleAction () {
		return ADD_HOLE_ACTION;
	}
	
	public static RasterizeObjectsAction getRasterizeAction () {
		return RASTERIZE_OBJECTS_ACTION;
	}
	
	/**
	 * Undo and Redo are exposed as plain Action; their names change after each task through
	 * updateUndoRedoActions.
	 */
	public static Action getUndoAction () {
		return UNDO_ACTION;
	}
	
	public static Action getRedoAction () {
		return REDO_ACTION;
	}
	
	public static Action getCopyAction () {
		return COPY_ACTION;
	}
	
	public static Action getCopyFDSAction () {
		return COPY_FDS_ACTION;
	}
	
	public static Action getCutAction () {
		return CUT_ACTION;
	}
	
	public static RemoveSelectedNodeAction getDeleteAction () {
		return REMOVE_SELECTED_NODE_ACTION;
	}
	
	public static EditSelectedNodeAction getEditNodeAction () {
		return EDIT_SELECTED_NODE_ACTION;
	}
	
	public static Action getEnableNodeAction () {
		return ENABLE_NODE_ACTION;
	}
	
	public static Action getDisableNodeAction () {
		return DISABLE_NODE_ACTION;
	}
	
	public static Action getHideNodeAction () {
		return HIDE_NODE_ACTION;
	}
	
	public static Action getHideUnselectedNodeAction () {
		return HIDE_UNSELECTED_NODE_ACTION;
	}
	
	public static Action getPasteAction () {
		return PASTE_ACTION;
	}
	
	public static Action getShowAllNodesAction () {
		return SHOW_ALL_NODES_ACTION;
	}
	
	public static Action getShowNodeAction () {
		return SHOW_NODE_ACTION;
	}
	
	public static AddFloorFromObstAction getAddFloorFromObstAction () {
		return ADD_FLOOR_FROM_OBST_ACTION;
	}
	
	public static OpenGridsAction getOpenGridsAction () {
		return OPEN_GRIDS_ACTION;
	}
	
	public static MaterialManagerAction getMaterialManagerAction () {
		return MATERIAL_MANAGER_ACTION;
	}
	
	public static SurfaceManagerAction getSurfaceManagerAction () {
		return SURFACE_MANAGER_ACTION;
	}
	
	public static ReactionManagerAction getReactionManagerAction () {
		return REACTION_MANAGER_ACTION;
	}
	
	public static SprayModelManagerAction getSprayModelManagerAction () {
		return SPRAY_MODEL_MANAGER_ACTION;
	}
	
	public static SprinklerLinkModelManagerAction getSprinklerLinkModelManagerAction () {
		return SPRINKLER_LINK_MODEL_MANAGER_ACTION;
	}
	
	public static HeatLinkModelManagerAction getHeatLinkModelManagerAction () {
		return HEAT_LINK_MODEL_MANAGER_ACTION;
	}
	
	public static SelectRefObjectsAction getSelectReferencingObstructionsAction () {
		return SELECT_REFERENCING_OBJECTS_ACTION;
	}
	
	/**
	 * The run and resume actions are returned as plain Action; each starts its own thread when
	 * fired.
	 */
	public static Action getRunFDSAction () {
		return RUN_FDS_ACTION;
	}
	
	public static Action getResumeFDSAction () {
		return RESUME_FDS_ACTION;
	}
	
	public static Action getRunFDSmpiAction () {
		return RUN_FDS_MPI_ACTION;
	}
	
	public static Action getResumeFDSmpiAction () {
		return RESUME_FDS_MPI_ACTION;
	}
	
	public static Action getRunSmokeviewAction () {
		return RUN_SMOKEVIEW_ACTION;
	}
	
	public static Action getSmokeviewPreviewAction () {
		return SMOKEVIEW_PREVIEW_ACTION;
	}
	
	public static Action getEditSimulationPropertiesAction () {
		return EDIT_SIMULATION_PROPERTIES_ACTION;
	}
	
	public static BoundaryQuantityAction getBoundaryConditionAction() {
		return BOUNDARYQUANTITY_ACTION;
	}
	
	public static IsosurfaceAction getIsosurfaceAction() {
		return ISOSURFACE_ACTION;
	}
	
	public static Plot3DAction getPlot3DAction() {
		return PLOT3D_ACTION;
	}
	
	public static SliceAction getSliceAction() {
		return SLICE_ACTION;
	}
	
	public static ProfListAction getProfListAction() {
		return PROF_ACTION;
	}
	
	public static ParticleAction getParticleAction() {
		return PARTICLE_ACTION;
	}

	public static SmodLinkModelsAction getSmokeDetectorModelsAction() {
		return SMOD_MODELS_ACTION;
	}

	public static Action getSortAction () {
		return SORT_ACTION;
	}
	
	public static Action getTCPlotsAction () {
		return TC_PLOTS_ACTION;
	}

	public static Action getExSpecListAction () {
		return EXSPEC_LIST_ACTION;
	}
}
