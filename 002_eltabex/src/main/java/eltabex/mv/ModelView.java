package eltabex.mv;

import static eltabex.Intl.__;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.EltaBexColors;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.Grid;
import eltabex.domain.IGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.managers.IPyroManager;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Slice;
import eltabex.domain.particle.Particle;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.texture.ModelImage;
import eltabex.domain.zones.Zone;
import eltabex.geom.Geometry;
import eltabex.gui.FloorBGImageEditor;
import eltabex.gui.ManageFloorsDlg;
import eltabex.gui.MouseSelectionLogic;
import eltabex.gui.comboboxes.FDSCompositeComboBox;
import eltabex.gui.guiUtil;
import eltabex.gui.tasks.ManageFloorsTask;
import eltabex.mv.displays.DisplayFilter;
import eltabex.mv.displays.DisplayManager;
import eltabex.mv.displays.EventResult;
import eltabex.mv.displays.GeomDisplayMgr;
import eltabex.mv.displays.IDisplayManager;
import eltabex.mv.displays.LabelMgr;
import eltabex.mv.manipulators.GeomManipTool;
import eltabex.mv.manipulators.IManipulationTool;
import eltabex.mv.manipulators.ManipulatorManager;
import eltabex.mv.manipulators.RotateTool;
import eltabex.mv.manipulators.TranslateTool;
import eltabex.mv.snappers.CompositeModelGridSnapper;
import eltabex.mv.snappers.Origin;
import eltabex.mv.snappers.SnapToGrid;
import eltabex.mv.snappers.Snapper;
import eltabex.treeview.TVEntryPoints;
import eltabex.util.Util;

import melvotra.geometry.AABox;
import melvotra.gui.AbstractComponentListener;
import melvotra.gui.ActionGroup;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.DecoratedIcon;
import melvotra.gui.LinkStatus;
import melvotra.gui.MutuallyExclusiveAction;
import melvotra.gui.SelectableAction;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.guiAction;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.IBackground;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.ISceneObject;
import melvotra.scene3d.nativebuffered.Object3D;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.RenderFile;
import melvotra.scene3d.nativebuffered.SceneLayout;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.theSceneLayout;
import melvotra.util.ATask;
import melvotra.util.DisposableObject;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.IEventObserver;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;
import melvotra.util.Task;

/**
 * The 2D and 3D views of the model, along with
 * the 2D and 3D mode options including toolbars
 * and associated tools to manipulate the VisModel.
 */
public class ModelView implements ColorChangedListener, IEventObserver
{	private final theSceneLayout d_layout = new theSceneLayout();
	private final AxesScene d_axes = new AxesScene();
	private final ModelScene d_backgroundScene = new ModelScene();
	private final ModelScene d_gridScene = new ModelScene();
	private final ModelScene d_mainScene = new ModelScene();
	private final ModelScene d_manipScene = new ModelScene();
	private final ModelScene d_manipToolScene = new ModelScene();
	private final ToolLayer d_toolLayer = new ToolLayer();
	private final QuickSaveRestoreLayer d_sceneSaveRestoreLayer = new QuickSaveRestoreLayer();
	private final RenderComponent d_renderComp = new RenderComponent();  // Component into which the scene is rendered
	private final RenderFile d_renderFile = new RenderFile(d_renderComp);
	private final View d_mainView = new View(d_renderComp, d_mainScene);
	private final Object3DPicker d_picker = new Object3DPicker(d_mainScene, d_mainView);  // Used to pick FDSObjects from the scene
	private final MouseSelectionLogic d_selLogic;  // Handles updating selection model when user tries to select objects with the mouse
	private final IBackground d_background;
	
	private final PyroMod d_mediator;
	private final EltaBexColors d_colors;
	
	private final Origin d_origin = new Origin(new Point3d(0.0, 0.0, 0.0));  // For the 2D view, should probably eventually be put somewhere else
	
	private final SnapToGrid d_sketchGrid;  // Grid into which user can draw new obstructions, equals application's default snapping grid
	private final CompositeModelGridSnapper d_modelGridSnapper;  // Snaps to Grids in the model
	private Snapper d_currentSnapper;  // Currently active grid snapper
	
	private Floor d_currentFloor;  // Current floor being shown/editted (or null)
	/**
	 * Sentinel first item of the floor box; choosing it sets the current floor to null.
	 */
	private Floor d_allFloorsFloor = new Floor(__("All Floors"), 0.0, 0.0, Geometry.LU, null);
	
	// These are self-contained actions related to the 2D view
	private final BooleanAction d_showGridDivsAction;  // Show/hide grid divisions on the 2D view
	private final BooleanAction d_showGridBoundaryAction;  // Show/hide grid boundary on the 2D view
	private final BooleanAction d_showGridOutlinesAction;  // Show/hide grid outlines
	private final BooleanAction d_showGuidesAction;  // Show guides (X and Y pointers aligned with mouse movements)
	private final BooleanAction d_showPointerAction;  // Show mouse pointer
	private final EditSnapSize d_editGridSizeAction;  // Menu item for editting snap size
	private final BooleanAction d_showOriginAction;  // Display origin guides and black dot?

	// Floor actions
	private final BooleanAction d_showBackgroundImages;  // Turn background images on/off
	private final ConfigureBGImageAction d_configureBGImageAction;  // Edit current floor's background image
	private final ManageFloorsAction d_manageFloorsAction;
	
	// Both kinds of views
	private final BooleanAction d_useSVNavAction;  // Use SmokeView-style navigation?
	private final BooleanAction d_fdsPreviewAction;  // Preview FDS cubes?
	private final ResetToAllObjectsAction d_resetToAllAction;  // Reset to all objects
	private final ResetToSelectedObjectsAction d_resetToSelectedAction;  // Reset to selected objects
	
	// Actions pertaining to the 3D graphics
	private final BooleanAction d_showTexturesAction;
	private final BooleanAction d_showOutlinesAction;
	private final BooleanAction d_useSmoothLightingAction;
	private final BooleanAction d_wireframeAction;
	private final BooleanAction d_solidAction;
	private final CutHolesAction d_cutHolesAction;
	private final MutuallyExclusiveAction d_noSnapperAction;
	private final MutuallyExclusiveAction d_sketchGridAction;
	private final MutuallyExclusiveAction d_modelGridsAction;
	private final FilterActionInfo[] d_filterActions;  // Array of filter actions that can be enabled/disabled, may be seperated by nulls
	private final FilterActionInfo[] d_gridFilterActions;  // Array of filter actions that can be enabled/disabled on grid toolbar

	// Status bar (mainly used by tools)
	private final guiStatusBar d_statusBar;
	private final guiStatusMessage d_statusMessage;
	
	// Toolbars
	private final JToolBar d_viewOptionsToolbar;  // Wireframe, solid, show textures, show outlines, smooth shading
	private final JToolBar d_floorToolbar;  // Combo box showing current floor, managefloors button, show background image button
	private final JToolBar d_groupToolbar;  // CompositeComboBox for choosing the current group for creation of new Obstructions
	private final JToolBar d_editToolbar;   // Contains Tools for manipulating Obstructions and navigating the view
	private Map<Camera, JToggleButton> d_cameraButtonMap;  // Used to select the correct button for a given camera in the view toolbar
	private final JToolBar d_viewToolbar;   // Contains the camera view buttons
	private final JToolBar d_createToolbar;  // Contains Tools for creating new obstructions, particle clouds, properties dialog, etc
	private final JToolBar d_filterToolbar;  // Contains toggle buttons for obstructed, holes, devices, particle clouds, etc
								
	// Current floor or "all floors" combo box
	private final JComboBox d_floorBox;
	
	// Current group composite combo box
	private final FDSCompositeComboBox d_groupBox;
	
	// Tools
	private Tool d_currentWaitingTool;
	private final ToolManager d_tools;
	private CursorTool d_currentNavTool;
	private final ViewCompositeTool d_compositeViewTool;  // Used to schedule zoom/rotate/pan depending on mouse position and buttons
	private final OrbitTool d_orbitTool;
	private final SmokeViewNavigationTool d_svNavTool;
	private final ModifiedGameRoamTool d_modGameRoamTool;
	private final DragTool d_dragTool;
	private final ZoomTool d_zoomTool;
	private final ZoomBoxTool d_zoomBoxTool;
	private final BusyTool d_busyTool;
	private final NewWallTool d_newWallTool;
	private final NewWallHoleTool d_newWallHoleTool;
	private final GridBlockTool d_gridBlockTool;
	private final GridHoleTool d_gridHoleTool;
	private final NewObstructionTool d_newObstructionTool;
	private final NewHoleTool d_newHoleTool;
	private final NewRoomTool d_newRoomTool;
	private final NewVentTool d_newVentTool;
	private final NewPartCloudTool d_newPartCloudTool;
	private GeomDisplayMgr d_fdsDrawDispMan;  // Displays objects being drawn by the creation tools
	private final SelectionTool d_selectionTool;
	private final GeomManipTool d_manipTool;
	private final TranslateTool d_translateTool;
	private final RotateTool d_rotateTool;
	private final ManipulatorManager d_manipMan;
	
	// Default props for use with new Obstructions in the model
	private final FDSObjectProps d_newUnalignedProps;
	private final FDSObjectProps d_newAlignedProps;
	private final FDSObjectProps d_newFloorProps;
	private final FDSObjectProps d_newVentProps;
									
	// Default cameras
	private static final int CAM_TOP = 0;
	/**
	 * These are indices into d_cameras. setMainCamera treats d_cameras[0] as the top camera.
	 */
	private static final int CAM_FRONT = 1;
	private static final int CAM_LEFT = 2;
	private static final int CAM_PERSP = 3;
	
	// The current view (MODE_2D or MODE_3D);
	private int d_mode = -1;
	/**
	 * Snapper codes used by getCurrentSnapper, setActiveSnapper and SelectGridAction;
	 * getCurrentSnapper also returns -1 for non-orthographic views.
	 */
	public static final int SNAPPER_NONE = 0;
	public static final int SNAPPER_SKETCH_GRID = 1;
	public static final int SNAPPER_MODEL_GRIDS = 2;
	public static final int MODE_3D = 0;
	public static final int MODE_2D = 1;
	private Camera d_lastEditCam = null;
	private Tool d_last2DTool = null;
	private Tool d_last3DTool = null;
	
	// The different DrawProps for the viewer
	private final PyroDrawProps d_2dProps;
	private final PyroDrawProps d_3dProps;
	private PyroDrawProps d_currentProps;
	
	// The cameras for the viewer
	private final Camera[] d_cameras = new Camera[4];
	/**
	 * An identity set, so each listener object appears once regardless of equals.
	 */
	private Set<CameraChangeListener> d_cameraChangeListeners;
	private DisplayManager d_dispMan;
	
	private IDisplayManager<?>[] d_allDispMans;
	
	/**
	 * Constructs a new Viewer instance with the specified parameters.
	 * @param mediator
	 * @param colors
	 * @param snapToGrid
	 */
	public ModelView(PyroMod mediator, EltaBexColors colors, SnapToGrid snapToGrid)
	{	// Record important pieces of information
		// These two fields must be set before initDisplayManagers runs, because it builds the
		// DisplayManager from d_mediator. Everything later in this constructor that touches
		// d_dispMan or d_fdsDrawDispMan depends on that call having already run: the model grid
		// snapper, every FilterAction and all the creation tools.
		d_mediator = mediator;
		d_colors = colors;
		
		// Create and initialize display manager
		initDisplayManagers();
		
		// Get preferences from application
		EltaBex app = (EltaBex)Application.getApp();
		
		// Construct mouse selection logic that will process all mouse selection-related
		// events before even the SelectionTool gets a crack at it
		d_selLogic = new MouseSelectionLogic(d_mediator, d_renderComp);
		
		// Setup backgrounds so that there is no color clearing on them.  The SceneLayout
		// itself handles the clearing.
		((ClearableBackground)d_gridScene.getBackground()).setColorClearEnabled(false);
		((ClearableBackground)d_mainScene.getBackground()).setColorClearEnabled(false);
		((ClearableBackground)d_manipScene.getBackground()).setColorClearEnabled(false);
		((ClearableBackground)d_manipToolScene.getBackground()).setColorClearEnabled(false);
		// The background scene is the only one whose color clearing is left on; updateColors sets
		// its color through this reference.
		d_background = d_backgroundScene.getBackground();
		
		// Add the scenes and layers to the scene layout
		d_layout.addLayer(d_backgroundScene, true);
		d_layout.addLayer(d_gridScene, true);
		d_layout.addLayer(d_mainScene, true);
		// Added straight after the three view layers; the manipulator scenes, the axes and the
		// tool layer follow it.
		d_layout.addLayer(d_sceneSaveRestoreLayer, false);
		d_layout.addLayer(d_manipScene, false);
		d_layout.addLayer(d_manipToolScene, false);
		d_layout.addLayer(d_axes, false);
		d_layout.addLayer(d_toolLayer, false);
		d_renderComp.setLayout(d_layout);
		
		// Construct a screenshot-rendering scene layout in which the AxesScene and
		// the tool layer are not presented at all.
		SceneLayout screenshotLayout = new SceneLayout();
		// This layout shares the same scene objects as the live one, so screenshots use the
		// current camera and draw props. The save/restore layer, the axes and the tool layer are
		// left out.
		screenshotLayout.addLayer(d_backgroundScene, true);
		screenshotLayout.addLayer(d_gridScene, true);
		screenshotLayout.addLayer(d_mainScene, true);
		screenshotLayout.addLayer(d_manipScene, true);
		screenshotLayout.addLayer(d_manipToolScene, true);
		d_renderFile.setLayout(screenshotLayout);
		
		// Initialize 2D view PyroDrawProps
		boolean cutHoles = app.getBooleanPreference("Display.cutHoles");
		// Hole cutting reads one preference for both modes, and CutHolesAction sets both props
		// together, so the two values stay equal.
		d_2dProps = new PyroDrawProps();
		d_2dProps.setLightingEnabled(true);
		d_2dProps.setDrawWireframe(app.getBooleanPreference("FPE.drawWireframe"));
		d_2dProps.setShowTextures(app.getBooleanPreference("FPE.showTextures"));
		d_2dProps.setDrawOutlines(app.getBooleanPreference("FPE.showOutlines"));
		d_2dProps.setSmoothLightingEnabled(app.getBooleanPreference("FPE.useSmoothLighting"));
		d_2dProps.setCutHoles(cutHoles);
		
		// Initialize 3D view PyroDrawProps
		d_3dProps = new PyroDrawProps();
		d_3dProps.setLightingEnabled(true);
		d_3dProps.setDrawWireframe(app.getBooleanPreference("3D.drawWireframe"));
		d_3dProps.setShowTextures(app.getBooleanPreference("3D.showTextures"));
		d_3dProps.setDrawOutlines(app.getBooleanPreference("3D.showOutlines"));
		d_3dProps.setSmoothLightingEnabled(app.getBooleanPreference("3D.useSmoothLighting"));
		d_3dProps.setCutHoles(cutHoles);
		
		// Create different options used when creating new FDSObjects in the model
		d_newUnalignedProps = new FDSObjectProps(d_mediator);
		d_newAlignedProps = new FDSObjectProps(d_mediator);
		d_newFloorProps = new FDSObjectProps(d_mediator);
		d_newVentProps = new FDSObjectProps(d_mediator);
		
		// Store the snapping grid
		d_sketchGrid = snapToGrid;
		// Built from the grid display manager, so initDisplayManagers must already have run.
		d_modelGridSnapper = new CompositeModelGridSnapper(d_dispMan.d_gridDispMan);
		// Starts on the sketch grid, matching d_sketchGridAction, which is the only snapping
		// action created selected.
		d_currentSnapper = d_sketchGrid;
		
		// Create view actions (stored, placed into appropriate menus, and placed into appropriate toolbars)
		d_showGridDivsAction = new FilterAction(__("Show Mesh Divisions"), guiUtil.loadEltaBexIcon("gridlines16.png"), GridVis.Divisions.class, "3D.showGrid");
		// A FilterAction touches d_dispMan's filter when it starts hidden, so none can be built
		// before initDisplayManagers.
		d_showGridBoundaryAction = new FilterAction(__("Show Mesh Boundaries"), guiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"), GridVis.Boundary.class, "3D.showBoundary");
		d_showGridOutlinesAction = new FilterAction(__("Show Mesh Outlines"), guiUtil.loadEltaBexIcon("boundary16.gif"), GridVis.Outline.class, "3D.showBoundaryLines");
		d_showGuidesAction = new ShowGuidesAction(app.getBooleanPreference("FPE.mouse.showGuides"));
		d_showPointerAction = new ShowSystemMouseAction(app.getBooleanPreference("FPE.mouse.showSystem"));
		d_editGridSizeAction = new EditSnapSize();
		d_showOriginAction = new ShowOriginAction(app.getBooleanPreference("FPE.showOrigin"));
		
		// Boolean actions for turning on/off background images
		d_showBackgroundImages = new FilterAction(__("Show Background Images"), guiUtil.loadEltaBexIcon("ConfigureBackgroundImage16.gif"), ModelImage.class, true);
		
		// BGImage Edit action
		d_configureBGImageAction = new ConfigureBGImageAction();
		d_manageFloorsAction = new ManageFloorsAction();
		
		// For SmokeView-like navigation
		d_useSVNavAction = new UseSVNavigationAction(app.getBooleanPreference("3D.useSVNav"));

		// Resets
		d_resetToAllAction = new ResetToAllObjectsAction();
		d_resetToSelectedAction = new ResetToSelectedObjectsAction();

		// Actions related to 3D view
		d_showTexturesAction = new ShowTexturesAction(d_3dProps.showTextures());
		d_showOutlinesAction = new ShowOutlinesAction(d_3dProps.drawOutlines());
		d_useSmoothLightingAction = new UseSmoothLightingAction(d_3dProps.useSmoothLighting());
		// Wireframe and solid both drive one flag. The last argument is the wireframe value each
		// action writes when it becomes selected.
		d_wireframeAction = new UseWireframeAction("Wireframe", __("Use wireframe rendering"), d_3dProps.drawWireframe(), "eltabex/icons/wireframe.png", true);
		d_solidAction = new UseWireframeAction("Solid", __("Use solid rendering"), !d_3dProps.drawWireframe(), "eltabex/icons/solid.png", false);
		d_fdsPreviewAction = new FilterAction(__("Preview FDS Blocks"), guiUtil.loadEltaBexIcon("rasterized16.gif"), FDSObjectRasterization.class, false);

		d_noSnapperAction = new SelectGridAction(SNAPPER_NONE, false);
		d_sketchGridAction = new SelectGridAction(SNAPPER_SKETCH_GRID, true);
		d_modelGridsAction = new SelectGridAction(SNAPPER_MODEL_GRIDS, false);
		
		// SelectGridAction ignores deselection, so only the newly selected action in this group
		// changes the snapper.
		ActionGroup gridGroup = new ActionGroup();
		gridGroup.add(d_noSnapperAction);
		gridGroup.add(d_sketchGridAction);
		gridGroup.add(d_modelGridsAction);
		
		// Action for cutting holes from obstructions
		d_cutHolesAction = new CutHolesAction();
		
		// Array of actions appearing in the filter toolbar
		d_filterActions = new FilterActionInfo[] {
			new FilterActionInfo(d_fdsPreviewAction),
			new FilterActionInfo(new FilterAction(__("Show Obstructions"), TVEntryPoints.FDSObjEP.ABLOCK_ICON, IObstruction.class, true)),
			new FilterActionInfo(new FilterAction(__("Show Holes"), TVEntryPoints.FDSObjEP.AHOLE_ICON, IHole.class, true)),
			new FilterActionInfo(new FilterAction(__("Show Vents"), TVEntryPoints.FDSObjEP.VENT_ICON, Vent.class, true)),
			new FilterActionInfo(new FilterAction(__("Show Particle Clouds"), TVEntryPoints.FDSObjEP.PART_CLOUD_ICON, PartCloud.class, true)),
			new FilterActionInfo(new FilterAction(__("Show Devices"), guiUtil.loadEltaBexIcon("sprk3.gif"), IDevice.class, true)),
			null,
			new FilterActionInfo(new FilterAction(__("Show Zones"), guiUtil.loadEltaBexIcon("zones16.png"), Zone.class, false)),
			new FilterActionInfo(new FilterAction(__("Show Statistics Regions"), guiUtil.loadEltaBexIcon("stat16.png"), IMeasurementStat.class, false)),
			new FilterActionInfo(new FilterAction(__("Show Slices"), guiUtil.loadEltaBexIcon("slices16.png"), Slice.class, false)),
			new FilterActionInfo(new FilterAction(__("Show Labels"), guiUtil.loadEltaBexIcon("labels16.png"), LabelMgr.Filter.class, true))
		};
		
		// Array of actions appearing in the grid filter toolbar
		d_gridFilterActions = new FilterActionInfo[] {
			new FilterActionInfo(d_showGridDivsAction),
			new FilterActionInfo(d_showGridBoundaryAction),
			new FilterActionInfo(d_showGridOutlinesAction)
		};

		// Create the status bar and status message
		d_statusBar = new guiStatusBar();
		d_statusBar.setLabelBorder(guiStatusBar.BEVEL_BORDER);
		d_statusMessage = new guiStatusMessage();
		d_statusBar.setStatusMessage(d_statusMessage);

		// Construct the floor box
		d_floorBox = new JComboBox();
		d_floorBox.setRenderer(new FloorBoxRenderer());
		d_floorBox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Object selectedFloor = d_floorBox.getSelectedItem();
				// A null item and a repeat of the current floor are ignored. The "All Floors"
				// entry maps to a null current floor, which the rest of this class reads as
				// showing every floor.
				if(selectedFloor != null && selectedFloor != d_currentFloor) {
					if (selectedFloor.equals(d_allFloorsFloor))
					{
						setFloor((Floor) null);
					}
					else setFloor((Floor) selectedFloor);
					d_renderComp.repaint();
				}
			}
		});
		// Uses a heavyweight popup, because Swing's lightweight popups are painted beneath any
		// heavyweight component they overlap.
		d_floorBox.setLightWeightPopupEnabled(false);
		
		// Construct the group box
		d_groupBox = new FDSCompositeComboBox();
		// Heavyweight for the same reason as the floor box popup.
		d_groupBox.setLightWeightPopupEnabled(false);
		
		// Construct tools
		d_tools = new ToolManager(getRenderComponent());
		d_busyTool = new BusyTool(getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage);
		d_tools.addTool(d_busyTool, "Busy", "Busy", null);
		
		// The creation tools draw through d_fdsDrawDispMan, which initDisplayManagers set earlier
		// in this constructor.
		d_newWallTool = new NewWallTool(getRenderComponent(), getColors(), d_statusMessage, d_fdsDrawDispMan, this);
		d_tools.addTool(d_newWallTool, "New Wall", __("Draw a Wall"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/block16_2.gif")));
		
		d_newWallHoleTool = new NewWallHoleTool(getRenderComponent(), getColors(), d_statusMessage, d_fdsDrawDispMan, this);
		d_tools.addTool(d_newWallHoleTool, "New Wall Hole", __("Draw a Wall Hole"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/wall_hole16.png")));
		
		d_gridBlockTool = new GridBlockTool(getRenderComponent(), getColors(), d_statusMessage, d_fdsDrawDispMan, this);
		d_tools.addTool(d_gridBlockTool, "New Block", __("Draw a Block"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/cube16.png")));

		d_gridHoleTool = new GridHoleTool(getRenderComponent(), getColors(), d_statusMessage, d_fdsDrawDispMan, this);
		d_tools.addTool(d_gridHoleTool, "New Block Hole", __("Draw a Block Hole"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/hole16.gif")));

		d_newObstructionTool = new NewObstructionTool(getRenderComponent(), getColors(), d_statusMessage, d_fdsDrawDispMan, this);
		d_tools.addTool(d_newObstructionTool, "New Obstruction", __("Draw an Obstruction"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/floor16.png")));
		
		d_newHoleTool = new NewHoleTool(getRenderComponent(), getColors(), d_statusMessage, d_fdsDrawDispMan, this);
		d_tools.addTool(d_newHoleTool, "New Hole", __("Draw a Hole"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/floor_hole.png")));

		d_newRoomTool = new NewRoomTool(getRenderComponent(), getColors(), d_statusMessage, d_fdsDrawDispMan, this);
		d_tools.addTool(d_newRoomTool, "New Room", __("Draw a Room"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/room16_2.png")));

		d_newVentTool = new NewVentTool(getRenderComponent(), getColors(), d_statusMessage, d_fdsDrawDispMan, this);
		d_tools.addTool(d_newVentTool, "Vent", __("Draw a Vent"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/vent16.gif")));
		
		d_newPartCloudTool = new NewPartCloudTool(getRenderComponent(), getColors(), d_statusMessage, d_fdsDrawDispMan, this);
		d_tools.addTool(d_newPartCloudTool, "New Particle Cloud", __("Draw a Particle Cloud"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/partCloud16.gif")));
		
		// The selection tool is not registered with the tool manager; it is reached only through
		// the tools it is passed to below.
		d_selectionTool = new SelectionTool(getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage, d_picker, d_selLogic);
		
		// Construct the manipulator stuff
		d_manipMan = new ManipulatorManager(d_mediator, this, d_manipScene, d_manipToolScene, d_sceneSaveRestoreLayer, d_dispMan);
		d_translateTool = new TranslateTool(d_mediator, getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage, d_manipMan);
		d_tools.addTool(d_translateTool, "Translate", __("Translate Objects"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/move.png")));
		d_rotateTool = new RotateTool(d_mediator, getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage, d_manipMan);
		d_tools.addTool(d_rotateTool, "Rotate", __("Rotate Objects"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/rotateObj.png")));
		d_manipTool = new GeomManipTool(getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage, d_manipMan, d_selectionTool, d_rotateTool, d_translateTool);
		d_tools.addTool(d_manipTool, "Select/Manipulate", __("Select and Manipulate Objects"), new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/pointer16.gif")));

		// Construct navigation tools and provide global access point to tools
		d_orbitTool = new OrbitTool(getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage);
		d_tools.addTool(d_orbitTool, "Rotate", __("Rotate View"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/orbit.png")));
		d_svNavTool = new SmokeViewNavigationTool(getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage, d_selectionTool);
		d_tools.addTool(d_svNavTool, "SmokeView Navigation", __("SmokeView Navigation"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/orbit16.png")));
		d_modGameRoamTool = new ModifiedGameRoamTool(getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage, d_selectionTool);
		d_tools.addTool(d_modGameRoamTool, "Roam", __("Roam"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/running_man.gif")));
		d_dragTool = new DragTool(getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage);
		d_tools.addTool(d_dragTool, "Drag", __("Pan View"), new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/drag16.gif")));
		d_zoomTool = new ZoomTool(getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage);
		d_tools.addTool(d_zoomTool, "Zoom", __("Zoom"), new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/Zoom16.gif")));
		d_zoomBoxTool = new ZoomBoxTool(getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage);
		d_tools.addTool(d_zoomBoxTool, "Zoom Box", __("Zoom Box"), new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/zoombox16.gif")));
		d_compositeViewTool = new ViewCompositeTool(getRenderComponent(), d_sceneSaveRestoreLayer, getColors(), d_statusMessage, d_selectionTool, d_dragTool, d_zoomTool, d_orbitTool);
		d_tools.addTool(d_compositeViewTool, "3D Orbit Navigation", __("3D Orbit Navigation"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/orbit16.png")));

		// Whenever the tool changes, update the current tool
		d_tools.addToolChangeListener(new ToolManager.ToolChangeListener(){
			public void toolWillChanged(Tool oldTool,Tool newTool) {
				updateCurrentTool();
			}
		});
		
		// Create navigation tool based on current preference
		if(d_useSVNavAction.isSelected()){
			// The navigation tool is chosen before the edit toolbar is built, because building it
			// puts this tool's button in the navigation slot.
			d_currentNavTool = d_svNavTool;
		} else {
			d_currentNavTool = d_compositeViewTool;
		}
		
		// Create the default cameras
		initCameras();

		d_floorToolbar = createFloorToolbar();
		d_groupToolbar = createGroupToolbar();
		d_editToolbar = createEditToolbar();
		d_viewToolbar = createViewToolbar();
		d_createToolbar = createCreationToolbar();
		d_viewOptionsToolbar = createViewOptionsToolbar();
		d_filterToolbar = createFilterToolbar();

		// Start off with no manipulator tools active
		d_tools.getToolbarButton(d_rotateTool).setVisible(false);
		// These start hidden; enter2DMode shows them and enter3DMode hides them again.
		d_tools.getToolbarButton(d_translateTool).setVisible(false);		

		// Disable part cloud tool if no particles exist
		d_tools.getToolbarButton(d_newPartCloudTool).setEnabled(mediator.getPartList().size() > 0);

		// Update colors for initial run-through
		updateColors();
		
		// Entering 3D mode initially
		enter3DMode();		

		// Force reset of floor box, and select
		// the "All Floors" option
		resetFloorBox(true);
		
		// Force reset of composite box
		updateGroupBox();
		
		// Make sure updated prefs are applied
		updatePrefs();
		
		// Make sure Reset To Selected Objects action enabled state is correct
		updateResetSelAction();
		
		// Add bottom and vertical guides, now part of the Grid scene
		d_gridScene.addRenderableObjects(Arrays.asList(new IRenderable[] {d_origin, d_sketchGrid}));
		
		// Make sure the main view is reset to include all objects when the
		// RenderComponent is resized (which will be the first time the component
		// is sized at application startup)
		d_renderComp.addComponentListener(new AbstractComponentListener(){
			// This listener removes itself on the first resize, so the cameras are fit once, to
			// the first real component size; later resizes leave the view alone.
			public void componentResized(ComponentEvent e){
				d_renderComp.removeComponentListener(this);
				// All four cameras are fit, not just the current one, so switching views later
				// starts framed on the model.
				resetCameras(d_cameras);
				d_renderComp.repaint();
			}
		});

		// Interested in color changes
		colors.addColorChangedListener(this);
		
		// Interested in model events
		mediator.getEvents().addObserver(this);
	}
	
	/**
	 * Updates the state of the #d_resetToSelectedAction.
	 */
	private void updateResetSelAction()
	{
		// Enabled only while the selection holds at least one IGeomSrc.
		d_resetToSelectedAction.setEnabled(
				!d_mediator.getSelectionModel().getSelected(IGeomSrc.class).isEmpty()
			);
	}
	
	/**
	 * Set up the cameras that the user can use to
	 * look at objects in the scene.
	 */
	private void initCameras()
	{	// Modify these values if you want them the default when the application is launched.
		
		// Orient a default camera pointing down from the positive Z axis down onto the origin, y axis going up.
		d_cameras[CAM_TOP] = new OrthoCamera(new Point3d(0.0, 0.0, 1.0), new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 1.0, 0.0), 0.0, 10000.0, 1.0);
		
		// Orient a default camera looking from the negative Y axis onto the origin, z axis going up.
		d_cameras[CAM_FRONT] = new OrthoCamera(new Point3d(0.0, -1.0, 0.0), new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 0.0, 1.0), 0.0, 10000.0, 1.0);
		
		// Orient a default camera looking from the negative x axis onto the origin, z axis going up.
		d_cameras[CAM_LEFT] = new OrthoCamera(new Point3d(-1.0, 0.0, 0.0), new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 0.0, 1.0), 0.0, 10000.0, 1.0);
		
		// Default perspective camera.
		d_cameras[CAM_PERSP] = new PerspectiveCamera(new Point3d(0.0, 0.0, 1.0), new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 1.0, 0.0), 0.1, 10000.0, 65.0);
		
		// Objects that register to listen for camera changes
		d_cameraChangeListeners = new IdentityHashSet();
	}
	
	/**
	 * Initialize the set of DisplayManagers.
	 */
	private void initDisplayManagers()
	{	d_dispMan = new DisplayManager(d_mediator, this, d_mainScene, true, null);
		// The order of this array is the order in which events, removeAll and addAll reach the
		// managers.
		d_allDispMans = new IDisplayManager<?>[] {
			d_dispMan.d_materialDispMan,
			d_dispMan.d_gridDispMan,
			d_dispMan.d_floorDispMan,
			d_dispMan.d_geomDispMan,
			d_dispMan.d_rastDispMan,
			d_dispMan.d_labelMan};
		
		// Objects being drawn go to the manipulator scene but share the main display filter.
		d_fdsDrawDispMan = new GeomDisplayMgr(d_mediator, d_manipScene, d_dispMan.d_dispFilter);
	}
	
	public DisplayManager getDisplayManager()
	{	return d_dispMan;
	}
	
	/**
	 * Utility clss used for managing the display filters in the
	 * filter toolbar.
	 */
	private static class FilterActionInfo
	{	private final BooleanAction action;
		private final boolean initState;
		
		public FilterActionInfo(BooleanAction action_)
		{	action = action_;
			// The state at construction, after preferences have been read, is what reset restores
			// when a new model loads.
			initState = action.isSelected();
		}
		
		private void reset(){ action.setSelected(initState); }
	}
	
	public PyroDrawProps getCurrentDrawProps()
	{	return d_currentProps;
	}
	
	/**
	 * Create the view options toolbar.
	 * <br>
	 * Should only be called once during application initialization.
	 * @return Toolbar, created.
	 */
	private final JToolBar createViewOptionsToolbar()
	{
		// Create toolbar
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		
		// Create the two exclusive buttons
		JToggleButton wireframeButton = createToggleButton(d_wireframeAction);
		JToggleButton solidButton = createToggleButton(d_solidAction);
		new guiButtonGroup(new AbstractButton[] { wireframeButton, solidButton });
		
		// Create the remaining boolean action buttons
		JToggleButton showTexturesButton = createToggleButton(d_showTexturesAction);
		JToggleButton showOutlinesButton = createToggleButton(d_showOutlinesAction);
		JToggleButton useSmoothLightingButton = createToggleButton(d_useSmoothLightingAction);
		
		// Link buttons together with status link
		LinkStatus.link(solidButton, new Component[] { showTexturesButton, showOutlinesButton, useSmoothLightingButton });
		
		// Add wireframe/solid exclusive buttons
		toolbar.add(wireframeButton);
		toolbar.add(solidButton);
		toolbar.addSeparator();
		
		// Add these buttons
		toolbar.add(showTexturesButton);
		toolbar.add(showOutlinesButton);
		toolbar.add(useSmoothLightingButton);
		
		Utils.noToolBarFocus(toolbar);
		return toolbar;
	}
	
	/**
	 * Creates the 2D floor toolbar, which is shared between both views without being redundant.
	 * <br>
	 * Should only be called once during application initialization.
	 * @return Toolbar, created.
	 */
	private final JToolBar createFloorToolbar(){

		// Create toolbar
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);

		tb.add(new guiLabel(__("Show") + ": "));
		tb.add(d_floorBox);
		tb.add(getManageFloorsAction());

		// Make the floor box's maximum size equal to that of the button
		int buttonHeight = tb.getComponent(tb.getComponentCount()-1).getPreferredSize().height;
		// The height comes from the last component added, the Manage Floors button, so this must
		// stay directly after that add. resetFloorBox later replaces this limit with the box's
		// preferred size.
		d_floorBox.setMaximumSize(new Dimension(d_floorBox.getPreferredSize().width, buttonHeight));
		
		tb.add(d_configureBGImageAction);
		tb.add(createToggleButton(d_showBackgroundImages));
		
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	/**
	 * Creates the Group toolbar, which is shared between both views without being redundant.
	 * <br>
	 * Should only be called once during application initialization.
	 * @return Toolbar, created.
	 */
	private final JToolBar createGroupToolbar(){

		// Create toolbar
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);

		// Add components
		tb.add(new guiLabel(__("Group") + ": "));
		tb.add(d_groupBox);
		
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	/**
	 * Creates the edit toolbar, which is shared between both views without being redundant.
	 * <br>
	 * Should only be called once during application initialization.
	 * @return Toolbar, created.
	 */
	private final JToolBar createEditToolbar(){

		// Create toolbar
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);

		tb.add(d_tools.getToolbarButton(d_manipTool));
		tb.add(d_tools.getToolbarButton(d_translateTool));
		tb.add(d_tools.getToolbarButton(d_rotateTool));
		tb.addSeparator();
		// This slot holds the current navigation tool's button; setCurrentNavTool swaps it in
		// place.
		tb.add(d_tools.getToolbarButton(d_currentNavTool));
		tb.add(d_tools.getToolbarButton(d_modGameRoamTool));
		tb.add(d_tools.getToolbarButton(d_dragTool));
		tb.add(d_tools.getToolbarButton(d_zoomTool));
		tb.add(d_tools.getToolbarButton(d_zoomBoxTool));
		tb.add(d_resetToAllAction);
		tb.add(d_resetToSelectedAction);
		
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	/**
	 * Creates the view toolbar, which is shared between both views without being redundant.
	 * <br>
	 * Should only be called once during application initialization.
	 * @return Toolbar, created.
	 */
	private final JToolBar createViewToolbar(){
		
		// Create toolbar
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);
		
		// Create the view change listeners
		ChangeViewListener topListener = new ChangeViewListener("Top", __("Top View"), "melvotra/gui/graphics/ViewXY.gif", CAM_TOP);
		ChangeViewListener frontListener = new ChangeViewListener("Front", __("Front View"), "melvotra/gui/graphics/ViewXZ.gif", CAM_FRONT);
		ChangeViewListener leftListener = new ChangeViewListener("Left", __("Left View"), "melvotra/gui/graphics/ViewYZ.gif", CAM_LEFT);
		ChangeViewListener perspListener = new ChangeViewListener("Perspective", __("Perspective View"), "melvotra/gui/graphics/ViewXYZ.gif", CAM_PERSP);
		
		// Create associated buttons
		d_cameraButtonMap = new IdentityHashMap<Camera, JToggleButton>();
		// Buttons are keyed by camera identity, so the mode switches can look up the button for
		// whichever camera is current. Every camera in d_cameras needs an entry, or those lookups
		// return null.
		d_cameraButtonMap.put(d_cameras[CAM_TOP], createToggleButton(topListener));
		d_cameraButtonMap.put(d_cameras[CAM_LEFT], createToggleButton(leftListener));
		d_cameraButtonMap.put(d_cameras[CAM_FRONT], createToggleButton(frontListener));
		d_cameraButtonMap.put(d_cameras[CAM_PERSP], createToggleButton(perspListener));
		
		// All four buttons share one group even though the perspective button is never placed on
		// the toolbar, so selecting it in 3D mode deselects the orthographic buttons.
		ButtonGroup bg = new ButtonGroup();
		for (JToggleButton b : d_cameraButtonMap.values()) bg.add(b);

		// Add view buttons to the toolbar
		toolbar.add(d_cameraButtonMap.get(d_cameras[CAM_TOP]));
		toolbar.add(d_cameraButtonMap.get(d_cameras[CAM_FRONT]));
		toolbar.add(d_cameraButtonMap.get(d_cameras[CAM_LEFT]));
		
		Utils.noToolBarFocus(toolbar);
		return toolbar;
	}
	
	/**
	 * Creates a toggle button for the specified action, and also adds an item listener
	 * that delegates item events to the action.
	 * @param action Action for which a toggle button should be created and item listener registered.
	 * @return New toggle button, created.
	 */
	private JToggleButton createToggleButton(SelectableAction action)
	{	JToggleButton button = new JToggleButton(action);
		Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
		// A button with an icon shows no text. The action's name then becomes the tooltip when the
		// action has no short description.
		if(icon != null) button.setText("");
		String shortDesc = (String)action.getValue(Action.SHORT_DESCRIPTION);
		if(shortDesc == null && icon != null) shortDesc = (String)action.getValue(Action.NAME);
		button.setToolTipText(shortDesc);
		button.addItemListener(action);
		return button;
	}
	
	/**
	 * Creates the creation toolbar, which is shared between both views without being redundant.
	 * <br>
	 * Should only be called once during application initialization.
	 * @return Toolbar, created.
	 */
	private final JToolBar createCreationToolbar(){

		// Create toolbar
		JToolBar tb = new JToolBar();
		tb.setFloatable(true);
		
		// Add creation buttons
		tb.add(d_tools.getToolbarButton(d_newObstructionTool));
		tb.add(d_tools.getToolbarButton(d_newHoleTool));
		tb.add(d_tools.getToolbarButton(d_newWallTool));
		tb.add(d_tools.getToolbarButton(d_newWallHoleTool));
		tb.add(d_tools.getToolbarButton(d_gridBlockTool));
		tb.add(d_tools.getToolbarButton(d_gridHoleTool));
		tb.add(d_tools.getToolbarButton(d_newVentTool));
		tb.add(d_tools.getToolbarButton(d_newRoomTool));
		tb.addSeparator();
		tb.add(d_tools.getToolbarButton(d_newPartCloudTool));
		tb.addSeparator();
		tb.add(d_tools.getToolPropsAction());
		
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	/**
	 * Creates the display filter toolbar, which is shared between both views without being redundant.
	 * <br>
	 * Should only be called once during application initialization, but if re-created should first be
	 * removed from its parent.
	 * @return Toolbar, created.
	 */
	private final JToolBar createFilterToolbar(){

		// Create toolbar
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		
		// Add buttons
		for(FilterActionInfo filterAction : d_filterActions){
			// Null entries in d_filterActions mark separators; reset in this class skips them.
			if(filterAction == null) tb.addSeparator();
			else tb.add(createToggleButton(filterAction.action));
		}
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	/**
	 * Creates the display filter toolbar, which are just for the grid.
	 * @return Toolbar, created.
	 */
	private final JToolBar createGridFilterToolbar(int mode){

		// Create toolbar
		JToolBar tb = new JToolBar();
		// Each call makes a new toolbar with new buttons, all bound to the same shared actions.
		tb.setFloatable(false);
		
		// Add buttons
		if(mode == MODE_3D){
			// Divisions and boundaries are offered only in 3D; in 2D only the outlines toggle
			// appears.
			tb.add(createToggleButton(d_showGridDivsAction));
			tb.add(createToggleButton(d_showGridBoundaryAction));
		}
		tb.add(createToggleButton(d_showGridOutlinesAction));
		Utils.noToolBarFocus(tb);
		return tb;
	}
	
	/**
	 * Enter 3D viewing mode.
	 */
	public void enter3DMode(){
		// d_mode starts at -1, so the first call, made from the constructor, always runs. The
		// camera that is current before the switch is kept for enter2DMode, which substitutes the
		// top camera while it is null.
		if(d_mode != MODE_3D){

			// Record the most recently used 2D camera
			d_lastEditCam = d_mainScene.getCamera();
			
			// Switch to perspective camera for 3D viewing
			setMainCamera(d_cameras[CAM_PERSP]);
			
			// Adjust appropriate buttons
			d_cameraButtonMap.get(d_mainScene.getCamera()).setSelected(true);
			
			// Select appropriate navigation tool
			d_last2DTool = d_tools.getCurrentTool();
			// The first time, the 3D tool defaults to the navigation tool chosen by the Smokeview
			// preference. After that it is whatever tool was current when 3D mode was last left.
			if(d_last3DTool == null) d_last3DTool = d_currentNavTool;
			d_tools.setCurrentTool(d_last3DTool);
			// Navigation tools are shown only in 3D and the rotate and translate buttons only in
			// 2D; enter2DMode does the reverse.
			d_tools.getToolbarButton(d_compositeViewTool).setVisible(true);
			d_tools.getToolbarButton(d_modGameRoamTool).setVisible(true);
			d_tools.getToolbarButton(d_svNavTool).setVisible(true);
			d_tools.getToolbarButton(d_rotateTool).setVisible(false);
			d_tools.getToolbarButton(d_translateTool).setVisible(false);
			
			// Use 3D draw props
			setCurrentDrawProps(d_3dProps);
			
			// Change mode
			d_mode = MODE_3D;
			d_renderComp.requestFocus();
		}
	}
	
	/**
	 * Enter 2D editing mode.
	 */
	public void enter2DMode(){
		if(d_mode != MODE_2D){

			// Set camera back to last edit camera
			if(d_lastEditCam == null) d_lastEditCam = d_cameras[CAM_TOP];
			// The top camera is used only when no 2D camera has been recorded.
			setMainCamera(d_lastEditCam);
			
			// Adjust buttons to current camera
			d_cameraButtonMap.get(d_mainScene.getCamera()).setSelected(true);
			
			// Select appropriate 2D tool, hide 3D-specific tools for now
			d_last3DTool = d_tools.getCurrentTool();
			// The first entry into 2D starts with the select/manipulate tool.
			if(d_last2DTool == null) d_last2DTool = d_manipTool;
			d_tools.setCurrentTool(d_last2DTool);
			d_tools.getToolbarButton(d_compositeViewTool).setVisible(false);
			d_tools.getToolbarButton(d_modGameRoamTool).setVisible(false);
			d_tools.getToolbarButton(d_svNavTool).setVisible(false);
			d_tools.getToolbarButton(d_rotateTool).setVisible(true);
			d_tools.getToolbarButton(d_translateTool).setVisible(true);
			
			// Use 2D draw props
			setCurrentDrawProps(d_2dProps);
			
			// Change mode
			d_mode = MODE_2D;
			d_renderComp.requestFocus();
		}
	}
	
	/**
	 * Sets actions and components appropriately for new PyroDrawProps
	 * @param props New draw props.
	 */
	private void setCurrentDrawProps(PyroDrawProps props)
	{
		// This is assigned before the actions are synced below, because each action's stateChanged
		// writes into d_currentProps. If the actions were synced first, the new mode's values
		// would be copied into whichever props were current before.
		d_currentProps = props;
		
		// Put props into scenes
		d_mainScene.setDrawProps(props);
		d_manipScene.setDrawProps(props);

		// Adjust actions that reflect the props
		d_useSmoothLightingAction.setSelected(props.useSmoothLighting());
		d_showTexturesAction.setSelected(props.showTextures());
		d_showOutlinesAction.setSelected(props.drawOutlines());
		d_wireframeAction.setSelected(props.drawWireframe());
		d_solidAction.setSelected(!props.drawWireframe());
	}
	
	/**
	 * Applies the drawing preferences.
	 */
	private void updatePrefs() {

		// Update color drawing schedule
		EltaBex app = (EltaBex) Application.getApp();
		// This runs from the constructor and again whenever EVT_PREFS_CHANGED arrives.
		boolean colorEnabled = app.getBooleanPreference("EnableColorBufferDrawing");
		d_sceneSaveRestoreLayer.setColorScheduleEnabled(colorEnabled);
		d_sceneSaveRestoreLayer.setColorEnabled(false); // Makes sure no color drawing occurs when not scheduled to do so
		
		// Update depth drawing schedule
		boolean depthEnabled = app.getBooleanPreference("EnableDepthBufferDrawing");
		d_sceneSaveRestoreLayer.setDepthScheduleEnabled(depthEnabled);
		d_sceneSaveRestoreLayer.setDepthEnabled(false); // Makes sure no depth drawing occurs when not scheduled to do so
		
		// Update use of vertex buffers
		boolean useVertexBuffers = app.getBooleanPreference("UseVertexBuffers");
		d_mainScene.forceImmediate(!useVertexBuffers);
	}
	
	/**
	 * @return The render component, which is the component into which this view is rendered. 
	 */
	public RenderComponent getRenderComponent()
	{	return d_renderComp;
	}

	/**
	 * @return The screenshot generator.
	 */
	public RenderFile getScreenshotGenerator()
	{	return d_renderFile;
	}

	/**
	 * @return Main scene of model.
	 */
	public ModelScene getMainScene()
	{	return d_mainScene;
	}
	
	/**
	 * @return The current layout of the scene.
	 */
	public SceneLayout getSceneLayout()
	{	return d_layout;
	}
	
	/**
	 * @return The scene layer, which is a 0-area layer immediately after the last
	 * view layer, which downloads back-buffer data into direct-access memory for
	 * quick reuse.
	 */
	public QuickSaveRestoreLayer getSaveRestoreLayer()
	{	return d_sceneSaveRestoreLayer;
	}
	
	/**
	 * @return Action that should be added to menu or toolbar that enables/disables
	 * hole-cutting behavior for geometry that comes from holes in the model.
	 */
	public CutHolesAction getCutHolesAction()
	{	return d_cutHolesAction;
	}

	/**
	 * @return Color properties.
	 */
	public EltaBexColors getColors()
	{	return d_colors;
	}

	/**
	 * Updates view colors when they change.
	 */
	public void colorChanged(ColorChangedEvent e)
	{	updateColors();
		d_renderComp.repaint();
	}
	
	/**
	 * Updates renderable item colors bsaed on the current settings.
	 */
	public void updateColors()
	{
		// -- Update colors for the background and the AxesScene --
		Color bgColor = d_colors.getColor(EltaBexColors.BACKGROUND_COLOR);
		d_background.setColor(bgColor);
		// getComponents fills RGBA floats in the range 0 to 1. The axes box reuses the background
		// RGB at 0.9 alpha, so white (255, 255, 255) becomes (1.0, 1.0, 1.0, 0.9).
		float[] bgColorComps = bgColor.getComponents(new float[4]);
		d_axes.setBackgroundColor(new Color(bgColorComps[0], bgColorComps[1], bgColorComps[2], 0.9f));
		d_axes.setAxisColor(d_colors.getColor(EltaBexColors.AXIS_COLOR));
		d_axes.setBoxColor(d_colors.getColor(EltaBexColors.AXIS_BOX_COLOR));
		d_axes.setTextColor(d_colors.getColor(EltaBexColors.AXIS_TEXT_COLOR));

		// -- Update colors for the origin and the sketch grid
		d_origin.setColor(d_colors.getColor(EltaBexColors.ORIGIN2D_COLOR));
		d_sketchGrid.setLineColor(d_colors.getColor(EltaBexColors.SNAP_TO_GRID_COLOR));
		d_sketchGrid.setPointColor(d_colors.getColor(EltaBexColors.SNAP_TO_POINTS_COLOR));
		
		// -- Update colors for DisplayManager --
		d_dispMan.d_labelMan.updateColors(d_colors);
	}
	
	/**
	 * Reacts to one batch of model events. Each channel only sets flags on a single EventResult.
	 * Rebuilding the boxes, resetting cameras and repainting happen once at the end, so a batch
	 * that touches many objects costs one of each. Clip planes are refit on every batch, whatever
	 * it contains.
	 */
	@Override
	public void update(Events events)
	{	EventResult result = new EventResult();

		// Geometry-object changes (add/remove/change/select)
		for(EventChannel channel : events.getAffectedChannels(FDSObject.class))
		{	if(channel.hasAddedObjs() || channel.hasRemovedObjs())
			{
				result.d_selectionChanged = true;
				// Adding or removing geometry can change the group tree that the group box shows.
				result.d_groupBoxUpdateNeeded = true;
			}
			
			if(channel.containsChange(PyroMod.EVT_SEL)) result.d_selectionChanged = true;
		}
		
		// Floor changes
		for(EventChannel c : events.getAffectedChannels(Floor.class))
		{	result.d_floorBoxResetNeeded = true;
		}
		
		// Grid-object changes (add/remove/change/select)
		for(EventChannel channel : events.getAffectedChannels(Grid.class))
		{	
			result.eventProcessed();
			
			// A camera reset is requested only when these grids make up the whole grid set and no
			// FDSObjects exist yet, for example the first mesh added to an empty model. When the
			// added grids are all the grids there are (0 before, 2 added, size 2), snapping also
			// switches to the model grids.
			if(!channel.getAddedObjs().isEmpty())
			{	if(isCamResetNeeded(d_mediator.getGridManager(), channel.getAddedObjs(),
						d_mediator.getFDSObjectManager())) result.d_cameraResetNeeded = true;
				
				// If only the added grids exist, switch to them
				if(d_mediator.getGridManager().size() == channel.getAddedObjs().size()) setActiveSnapper(SNAPPER_MODEL_GRIDS);
			}
			
			// If first grid, reset camera
			Set<Grid> changedObjs = channel.getChangedObjs(EventChannel.EVT_GENERAL);
			// A general change is judged the same way, so editing the only mesh of an otherwise
			// empty model also refits the cameras.
			if(!changedObjs.isEmpty() && isCamResetNeeded(d_mediator.getGridManager(), changedObjs,
						d_mediator.getFDSObjectManager())) result.d_cameraResetNeeded = true;

			if(channel.containsChange(PyroMod.EVT_SEL)) result.d_selectionChanged = true;
			if(channel.containsChange(PyroMod.EVT_VISIBILITY_CHANGED)) updateSketchGridVisibility();
		}
		
		// Sketch grid changes
		for(EventChannel channel : events.getAffectedChannels(SnapToGrid.class))
		{
			if(channel.containsChange(PyroMod.EVT_VISIBILITY_CHANGED))
			{	updateSketchGridVisibility();
				// One visibility update covers any number of matching channels, so the loop stops
				// at the first match.
				break;
			}
		}
		
		// Device changes (add/remove/change/select)
		for(EventChannel channel : events.getAffectedChannels(IDevice.class))
		{	if(channel.containsChange(PyroMod.EVT_SEL) || channel.hasAddedObjs() || channel.hasRemovedObjs())
			{	result.d_selectionChanged = true;
				// One match is enough to flag the selection, so the loop stops there.
				break;
			}
		}
		
		// PyroMod changes
		for(EventChannel channel : events.getAffectedChannels(PyroMod.class))
		{	if(channel.containsChange(PyroMod.EVT_UNITSYSTEM_CHANGED))
			{	result.eventProcessed();
				// Floor box entries show their heights in the current length unit, so the box is
				// laid out again; the model itself needs no redraw.
				d_floorBox.revalidate();
				result.noRedrawOnEvent();
			} else if(channel.containsChange(PyroMod.EVT_MODEL_CHANGED))
			{	result.eventProcessed();
				result.d_selectionChanged = true;
				result.d_cameraResetNeeded = true;
				// A new model replaces everything. reset rebuilds all displays, and the selection
				// and camera flags make the end of this method update the reset-to-selected action
				// and refit the cameras to the new model.
				reset();
			} else if(channel.containsChange(PyroMod.EVT_PREFS_CHANGED))
			{	// Reapply drawing prefs
				updatePrefs();
			}
		}
		
		// Particle changes enable/disable the particle cloud tool
		for(EventChannel channel : events.getAffectedChannels(Particle.class))
		{	if(!channel.hasRemovedObjs() && !channel.hasAddedObjs()) continue;
			
			boolean isSelected = d_tools.getToolbarButton(d_newPartCloudTool).isSelected();
			d_tools.getToolbarButton(d_newPartCloudTool).setEnabled(d_mediator.getPartList().size() > 0);
			// If the particle cloud tool was in use when the last particle went away, the
			// manipulator tool takes over, so the disabled tool is not left current.
			if(isSelected && d_mediator.getPartList().size() == 0) d_tools.setCurrentTool(d_manipTool);
		}
		
		// Route events
		d_modelGridSnapper.processEvents(events);
		
		// Special check to handle case where grid snapper is set to model grid snapper,
		// and all model grids were just removed.  Must change it to a different  snapper
		// in this case.
		if(d_mediator.getGridManager().size() == 0 && d_currentSnapper == d_modelGridSnapper)
		{	setActiveSnapper(SNAPPER_SKETCH_GRID);
		}
		
		// Tell the display managers to process
		for(IDisplayManager<?> man : d_allDispMans) man.processEvents(events, result);
		d_manipMan.processEvents(events, result);
		
		// Resets only updated once all managers have processed
		if(result.d_floorBoxResetNeeded) resetFloorBox(false);
		if(result.d_groupBoxUpdateNeeded) updateGroupBox();
		
		if(result.d_cameraResetNeeded) resetCameras(d_cameras);
		
		// Fit scene clipping to newly defined scene, if appropriate
		fitClippingToLayout();
		
		// Only selection-related changes can alter whether the reset-to-selected action has
		// anything to act on.
		if(result.d_selectionChanged) updateResetSelAction();

		// Redraw for any effect
		if(result.isRedrawNeeded()) d_renderComp.repaint();
	}
	
	/**
	 * True only when the manager's whole contents are the added objects and every other manager is
	 * empty, that is, the objects arrived in an empty model. Only sizes are compared: 3 objects
	 * added to a manager of size 3 counts as all new. An empty collection always gives false.
	 */
	private <T extends IPyroObject> boolean isCamResetNeeded(IPyroManager<T> man, Collection<? extends T> addedObjs, IPyroManager<?>... otherMans)
	{	if(!addedObjs.isEmpty() && man.size() == addedObjs.size())
		{
			// Only reset if all objects were the only ones added to the model
			for(IPyroManager<?> otherMan : otherMans)
			{	if(!otherMan.toCollection().isEmpty())
				{	return false;
				}
			}
			
			// All objects were added to empty model, must reset camera
			return true;
		} else
		{	// Did not add to empty model
			return false;
		}
	}
	
	/**
	 * Resets all displays when a new vismodel is loaded.
	 */
	public void reset()
	{	
		// All displays and model grid snap targets are dropped before the floor box and filters
		// are reset; everything is then added again from the new model.
		for(IDisplayManager<?> man : d_allDispMans) man.removeAll();
		d_modelGridSnapper.removeAll();
		
		// Collection is requested after the old displays are dropped and again once the new ones
		// are built.
		System.gc();
		
		// Reset FloorBox
		resetFloorBox(true);
		updateGroupBox();
		
		// Reset the filters
		for(FilterActionInfo filterAction : d_filterActions) if(filterAction != null) filterAction.reset();
		
		// Add the objects and floors.
		for(IDisplayManager<?> man : d_allDispMans) man.addAll();
		// Added after the filters are back in their initial states.
		d_modelGridSnapper.addAll(d_mediator);

		// Update the new-object props
		d_newUnalignedProps.reset();
		// Of the four new-object props, only the unaligned one has sawtooth turned on after a
		// reset.
		d_newUnalignedProps.setSawtooth(true);
		d_newAlignedProps.reset();
		d_newFloorProps.reset();
		d_newVentProps.reset();

		System.gc();
	}
	
	/**
	 * Tells the orthocamera to fit the current scene layout
	 * if the camera should fit the scene layout.
	 */
	public void fitClippingToLayout()
	{	if(d_mainView.getCamera() instanceof OrthoCamera)
		{	OrthoCamera oc = (OrthoCamera)d_mainView.getCamera();
			AABox bb = d_layout.getBoundingBox();
			// Only an orthographic main camera has its clip planes fit to the bounds of all
			// layers; a perspective camera keeps its own.
			oc.ensureValidForReset(bb, 5.0);
			
			// Ensure the viewer is updated before fitting the clip planes
			d_mainView.getSurface().updateLayout();
			
			oc.fitClipping(bb);
		}
	}
	
	/**
	 * Updates visibility of sketch grid based on the current snapper and current camera.
	 */
	private void updateSketchGridVisibility()
	{	d_sketchGrid.setLinesVisible(d_mainScene.getCamera() instanceof OrthoCamera && d_currentSnapper == d_sketchGrid);
		d_sketchGrid.setPointsVisible(d_mainScene.getCamera() instanceof OrthoCamera && d_currentSnapper == d_sketchGrid);
	}
	
	/**
	 * Updates visibility of origin guides based on their visibility and current camera.
	 */
	private void updateOriginVisibility()
	{	d_origin.setVisible(d_mainScene.getCamera() instanceof OrthoCamera && d_showOriginAction.isSelected());
	}
	
	public void addCameraChangeListener(CameraChangeListener listener){
		d_cameraChangeListeners.add(listener);
	}
	
	public void removeCameraChangeListener(CameraChangeListener listener){
		d_cameraChangeListeners.remove(listener);
	}

	/**
	 * Set the main camera (current view on the model) to the
	 * specified camera.
	 * @param camera New camera to be used by the main scene and any associated layers.
	 */
	public void setMainCamera(Camera camera){
		
		// Turn on/off wall and room tools based on whether the camera is the top camera
		if(camera instanceof OrthoCamera){
			// Walls, wall holes and rooms can only be sketched from the top camera (d_cameras[0]
			// is CAM_TOP); any other orthographic camera disables them. A perspective camera
			// leaves their enabled state as it was.
			boolean wallSketchCamera = camera == d_cameras[CAM_TOP];
			d_tools.getToolAction(d_newRoomTool).setEnabled(wallSketchCamera);
			d_tools.getToolAction(d_newWallTool).setEnabled(wallSketchCamera);
			d_tools.getToolAction(d_newWallHoleTool).setEnabled(wallSketchCamera);
			
			// If the current tool is now not enabled, set it to manipulator tool
			if((d_tools.getCurrentTool() != null) && !d_tools.getToolAction(d_tools.getCurrentTool()).isEnabled()){
				// A tool that was just disabled above cannot stay current, so the manipulator tool
				// replaces it.
				d_tools.setCurrentTool(d_manipTool);
			}
		}
		
		// Set the main camera for all layers and for this ModelViewer
		d_backgroundScene.setCamera(camera);
		// Every scene layer shares the one camera, so all of them are switched together.
		d_gridScene.setCamera(camera);
		d_mainScene.setCamera(camera);
		d_manipScene.setCamera(camera);
		d_manipToolScene.setCamera(camera);
		
		// Update the floor and grid scenes that the display managers use
		if(camera instanceof OrthoCamera){
			// In orthographic views, floors and grids are drawn in their own layers beneath the
			// main scene; in perspective they join the main scene. The scenes are switched before
			// updateDisplays below, so the displays are rebuilt in the right one.
			d_dispMan.d_floorDispMan.setScene(d_backgroundScene);
			d_dispMan.d_gridDispMan.setScene(d_gridScene);
		} else {
			d_dispMan.d_floorDispMan.setScene(d_mainScene);
			d_dispMan.d_gridDispMan.setScene(d_mainScene);
		}

		// The camera is read back from the main scene that was just set, so these overlays follow
		// the same camera as every layer.
		d_sketchGrid.setBaseCamera(d_mainScene.getCamera());
		d_origin.setBaseCamera(d_mainScene.getCamera());
		d_axes.setBaseCamera(d_mainScene.getCamera());

		// Make sure all display managers are updated according to the new camera
		d_dispMan.d_gridDispMan.updateDisplays(d_mediator.getGridManager().toCollection());
		d_dispMan.d_floorDispMan.updateDisplays(d_mediator.getFloorManager().toCollection());

		// Update visibility of grid-like objects based on camera
		updateSketchGridVisibility();
		updateOriginVisibility();

		// Update manipulators to current camera
		d_manipMan.setView(d_mainView);
		
		// Update the current tool for the new camera
		updateCurrentTool();

		// Force the clip planes to fit the scene
		fitClippingToLayout();
	}
	
	/**
	 * @return The view class being used by the main scene.
	 */
	public View getMainView()
	{	return d_mainView;
	}

	/**
	 * Returns one of:{@link #SNAPPER_SKETCH_GRID}, {@link #SNAPPER_MODEL_GRIDS}, {@link #SNAPPER_NONE},
	 * or -1 if the current camera is not orthographic.
	 */
	public int getCurrentSnapper()
	{	if(d_mainScene.getCamera() instanceof OrthoCamera)
		{	if(d_currentSnapper == null) return SNAPPER_NONE;
			// Any non-null snapper other than the sketch grid is reported as the model grids.
			if(d_currentSnapper == d_sketchGrid) return SNAPPER_SKETCH_GRID;
			return SNAPPER_MODEL_GRIDS;
		} else
		{	return -1;
		}
	}
	
	/**
	 * Sets the specified grid snapper to be active.  Must be passed one of
	 * {@link #SNAPPER_SKETCH_GRID}, {@link #SNAPPER_MODEL_GRIDS}, {@link #SNAPPER_NONE}.
	 */
	public void setActiveSnapper(int snapper)
	{	setActiveSnapper(snapper, true);
	}
	
	/**
	 * Sets the current grid snapper, and updates visibility of sketch grid as necessary.
	 * @param snapper One of:{@link #SNAPPER_SKETCH_GRID}, {@link #SNAPPER_MODEL_GRIDS},
	 * {@link #SNAPPER_NONE}
	 * @param updateActions If true, the selection state of current snapping method actions
	 * is also updated.
	 */
	private void setActiveSnapper(int snapper, boolean updateActions)
	{	if(snapper == SNAPPER_NONE)
		{	d_currentSnapper = null;
			// updateActions is false when the call comes from a SelectGridAction that is already
			// selected, so only the field changes.
			if(updateActions) d_noSnapperAction.setSelected(true);
		} else if(snapper == SNAPPER_SKETCH_GRID)
		{	d_currentSnapper = d_sketchGrid;
			if(updateActions) d_sketchGridAction.setSelected(true);
		} else
		{	d_currentSnapper = d_modelGridSnapper;
			// Any value other than SNAPPER_NONE and SNAPPER_SKETCH_GRID selects the model grids.
			if(updateActions) d_modelGridsAction.setSelected(true);
		}
		
		// The spacing dialog applies only to the sketch grid, so it is enabled only while that
		// snapper is active.
		d_editGridSizeAction.setEnabled(d_currentSnapper == d_sketchGrid);
		
		// Update grid displays
		d_dispMan.d_gridDispMan.updateDisplays(d_mediator.getGridManager().toCollection());
		
		updateSketchGridVisibility();
		// This pushes the new snapper into the current CursorTool, where snapping is turned off
		// when the snapper is null.
		updateCurrentTool();
		fitClippingToLayout();
	}
	
	/**
	 * Sets the current floor being edited, adjusts new object properties, and updates
	 * FloorDisplays appropriately.
	 * @param f Floor to be edited, or null if all floors are to be shown.
	 */
	protected void setFloor(Floor f){
		// Null means all floors; the box listener passes null when "All Floors" is chosen.
		d_currentFloor = f;
		
		if(f != null){
			// Update newProps
			d_newUnalignedProps.pauseNotifications();
			// Notifications are paused while both bounds change, so listeners are not told about
			// the new bottom paired with the old top.
			d_newUnalignedProps.setMinView(f.getBottom());
			d_newUnalignedProps.setMaxView(f.getTop());
			d_newUnalignedProps.resumeNotifications();

			d_newAlignedProps.pauseNotifications();
			d_newAlignedProps.setMinView(f.getBottom());
			d_newAlignedProps.setMaxView(f.getTop());
			d_newAlignedProps.resumeNotifications();
			
			// Only the lower view bound is set for new floor objects.
			d_newFloorProps.setMinView(f.getBottom());
			
			// Update "Configure Background Image" action
			d_configureBGImageAction.setEnabled(true);
		} else {
			
			// Disable "Configure Background Image" action
			d_configureBGImageAction.setEnabled(false);
		}
		
		// Update the current floor in the DisplayManager
		d_dispMan.setCurrentFloor(d_currentFloor);
		
		// Update the display for new current floor
		d_dispMan.d_floorDispMan.updateDisplays(d_mediator.getFloorManager().toCollection());
		
		// Fit clipping to layout if necessary
		fitClippingToLayout();
	}
	
	/**
	 * @return Floor currently being edited, or null if showing all floors.
	 */
	public Floor getCurrentFloor()
	{	return d_currentFloor;
	}
	
	/**
	 * Rebuilds the floor box from the FloorManager. "All Floors" is selected when resetSelection
	 * is true or when the previously selected floor no longer exists; otherwise the previous floor
	 * stays selected. Listeners are restored before the final selection is made, so that selection
	 * reaches setFloor through the box listener when it differs from the current floor.
	 */
	private void resetFloorBox(boolean resetSelection)
	{	
		// Capture old state
		Floor currentSelectedFloor = (Floor)d_floorBox.getSelectedItem();
		
		// Remove all listeners
		ActionListener[] listeners = d_floorBox.getActionListeners();
		// Listeners are detached while items are removed and added, so the box listener does not
		// call setFloor for the items the box selects along the way.
		for(ActionListener l : listeners){ d_floorBox.removeActionListener(l); }
		
		// Rebuild the box from the floor manager
		FloorManager floorMan = d_mediator.getFloorManager();
		d_floorBox.removeAllItems();
		
		// Always add an item for all floors
		d_floorBox.addItem(d_allFloorsFloor);
		
		// Add floors
		Floor[] floors = floorMan.toCollection().toArray(new Floor[floorMan.size()]);
		Floor.sortByLevel(floors);
		// Floors are added in the reverse of Floor.sortByLevel order, after the "All Floors" entry
		// at index 0.
		for(int m = floors.length - 1; m >= 0; m--) d_floorBox.addItem(floors[m]);
		
		if(d_editToolbar != null) d_editToolbar.revalidate();
		
		// Restore listeners
		for(ActionListener l : listeners){ d_floorBox.addActionListener(l); }
		
		if(resetSelection){
			
			// Set selection to All Floors
			d_floorBox.setSelectedItem(d_allFloorsFloor);
		} else {
			
			// The old selection survives only if the FloorManager still knows that floor; a null
			// old selection counts as missing.
			boolean selectedFloorExists = ((currentSelectedFloor != null) ? (floorMan.getExisting(currentSelectedFloor) != null) : false);
			if(selectedFloorExists){
				
				// Preserve existing selected floor
				d_floorBox.setSelectedItem(currentSelectedFloor);
			} else {
				
				// Reset to The All Floors floor because previously selected floor was removed
				d_floorBox.setSelectedItem(d_allFloorsFloor);
			}
		}
		
		// Size the floor box again
		d_floorBox.setMaximumSize(d_floorBox.getPreferredSize());
	}
	
	/**
	 * Updates composite box, preserving old selected item as the selected item of the new combo box
	 * if possible.
	 */
	private void updateGroupBox(){

		// Runs after geometry is added or removed and on model reset, since the group tree comes
		// from the obstruction root.
		FDSComposite root = d_mediator.getObstructions();

		// Preserve old selected group, if possible
		FDSComposite oldSelection = d_groupBox.getSelectedComposite();
		
		// Update root
		d_groupBox.setRoot(root);
		
		// Updating root clears selection, try to restore
		if(oldSelection != null){
			d_groupBox.setSelectedComposite(oldSelection);
			
			// Reset the box to first element selected
			if(d_groupBox.getSelectedIndex() < 0){
				// The old group is missing from the new tree, so the first entry is selected
				// instead.
				d_groupBox.setSelectedIndex(0);
			}
		} else {
			d_groupBox.setSelectedIndex(0);
		}
		
		// Size the box to fit the new preferred size
		d_groupBox.setMaximumSize(d_groupBox.getPreferredSize());
		
		// Re-add the box to its parent at the same position
		for(int m=0; m < d_groupBox.getParent().getComponentCount(); m++){
			// Removing the box and re-adding it at the same index makes the parent lay it out
			// again with its new maximum size. The box must already be inside a toolbar, and the
			// first call comes after createGroupToolbar has added it.
			if(d_groupBox.getParent().getComponent(m) == d_groupBox){
				Container parent = d_groupBox.getParent();
				parent.remove(m);
				parent.add(d_groupBox, m);
				break;
			}
		}
	}
	
	/**
	 * Called to set the current navigation tool, updates button in the edit tool
	 * bar to reflect change.
	 */
	public void setCurrentNavTool(CursorTool navTool)
	{	boolean active = d_currentNavTool.isActive();
		Tool oldNavTool = d_currentNavTool;
		d_currentNavTool = navTool;
		// If the old navigation tool was active, the new one becomes current so the user can keep
		// navigating.
		if(active) d_tools.setCurrentTool(d_currentNavTool);
		
		// Modify edit toolbar to reflect new nav tool.
		int navComponentIndex = d_editToolbar.getComponentIndex(d_tools.getToolbarButton(oldNavTool));
		// The new button takes the old button's slot in the edit toolbar. The slot is found by
		// component index rather than by a fixed position.
		d_editToolbar.remove(navComponentIndex);
		d_editToolbar.add(d_tools.getToolbarButton(d_currentNavTool), navComponentIndex);
	}

	/**
	 * Resets the current camera (camera used by ModelScene) to new
	 * dimensions (only if enought data exists to provide an acceptable
	 * set).  Used to set appropriate viewpoints for the model.
	 */
	public void resetCurrentCamera()
	{	resetCameras(d_mainView.getCamera());
	}

	/**
	 * Resets the specified cameras to new dimensions (only if enough
	 * data exists to provide an acceptable set).  Used to set appropriate
	 * viewpoints for the model.
	 */
	public void resetCameras(Camera... cams){
		
		// The bounds cover only the grid, background and main scenes; manipulators, the axes and
		// the tool overlay do not widen the view. The unit-distance poses set in initCameras
		// remain in use until the first call here.
		BoundsCalculator bc = new BoundsCalculator();
		bc.add(d_gridScene);
		bc.add(d_backgroundScene);
		bc.add(d_mainScene);
		AABox bb = bc.getBounds();
		
		// Don't allow camera to be placed at same location as center currently...
		// Camera will snap back to last valid location if any problems reseting it
		for(Camera c : cams){
			// Each camera works on its own copy of the bounds.
			AABox box = c.ensureValidForReset(new AABox(bb), 5.0);
			// This uses the component's current pixel size. Before the first layout that size is 0
			// by 0, which is why the constructor repeats the reset on the first resize.
			c.reset(box, d_renderComp.getWidth(), d_renderComp.getHeight());
		}
	}

	/**
	 * Resets the current camera (camera used by ModelScene) to new
	 * dimensions (only if enought data exists to provide an acceptable
	 * set).  Used to set appropriate viewpoints just for the set of
	 * specified objects.
	 */
	public void resetCurrentCamera(Collection<? extends Object3D> objs)
	{	resetCameras(objs, d_mainView.getCamera());
	}
	
	/**
	 * Resets the specified cameras to new dimensions (only if enough
	 * data exists to provide an acceptable set).  Used to set appropriate
	 * viewpoints for the specified objects.
	 */
	public void resetCameras(Collection<? extends Object3D> objs, Camera... cams)
	{	Object3D[] objArr = objs.toArray(new Object3D[objs.size()]);
		// ResetToSelectedObjectsAction returns before calling this when it has no displays to fit.
		BoundsCalculator bc = new BoundsCalculator();
		bc.add(objArr);
		AABox bb = bc.getBounds();
		
		// Don't allow camera to be placed at same location as center currently...
		// Camera will snap back to last valid location if any problems reseting it
		for(Camera c : cams){
			AABox box = c.ensureValidForReset(new AABox(bb), 5.0);
			c.reset(box, d_renderComp.getWidth(), d_renderComp.getHeight());
		}
		
		// Fit scene to layout, if appropriate
		fitClippingToLayout();
	}
	
	/**
	 * Should be called to dispaly wait cursor.
	 */
	public void beginWaitCursor(){
		// Calls must pair without nesting. A second begin before the matching end would save the
		// busy tool itself, and end would then leave the busy tool current.
		d_currentWaitingTool = d_tools.getCurrentTool();
		d_tools.setCurrentTool(d_busyTool);
	}
	
	/**
	 * Should be called to end wait cursor.
	 */
	public void endWaitCursor(){
		d_tools.setCurrentTool(d_currentWaitingTool);
	}
	
	/**
	 * @return Current group to put new objects into.
	 */
	public FDSComposite getNewObstructionGroup(){
		return d_groupBox.getSelectedComposite();
	}
	
	/**
	 * @return Properties used by new-aligned objects created in the view.
	 */
	public FDSObjectProps getNewAlignedObstructionProps(){
		return d_newAlignedProps;
	}
	
	/**
	 * @return Properties used by unaligned objects created in the view.
	 */
	public FDSObjectProps getNewUnalignedObstructionProps(){
		return d_newUnalignedProps;
	}
	
	/**
	 * @return Properties used by new-floor objects created in the view.
	 */
	public FDSObjectProps getNewFloorProps(){
		return d_newFloorProps;
	}
	
	/**
	 * @return Properties used by new-vent objects created in the view.
	 */
	public FDSObjectProps getNewVentProps(){
		return d_newVentProps;
	}
	
	/**
	 * @return Action used to prevent snapping.
	 */
	public MutuallyExclusiveAction getNoGridAction()
	{	return d_noSnapperAction;
	}
	
	/**
	 * @return Action to keep sketch grid active.
	 */
	public MutuallyExclusiveAction getSketchGridAction()
	{	return d_sketchGridAction;
	}
	
	/**
	 * @return Action to keep active snapper on model grids.
	 */
	public MutuallyExclusiveAction getModelGridsAction()
	{	return d_modelGridsAction;
	}
	/**
	 * @return Default status bar for used with the combination toolbar/menubar
	 * in the Application window.
	 */
	public guiStatusBar getStatusBar()
	{	return d_statusBar;
	}
	
	public BooleanAction getShowGuidesAction()
	{	return d_showGuidesAction;
	}
	
	public BooleanAction getShowPointerAction()
	{	return d_showPointerAction;
	}
	
	public EditSnapSize getEditSnapSizeAction()
	{	return d_editGridSizeAction;
	}
	
	public BooleanAction getShowOriginAction()
	{	return d_showOriginAction;
	}
	
	public ManageFloorsAction getManageFloorsAction(){
		return d_manageFloorsAction;
	}
	
	public BooleanAction getShowBGImagesAction(){
		return d_showBackgroundImages;
	}
	
	public BooleanAction getUseSVNavAction()
	{	return d_useSVNavAction;
	}
	
	public BooleanAction getFDSPreviewAction()
	{	return d_fdsPreviewAction;
	}
	
	public ResetToAllObjectsAction getResetToAllAction()
	{	return d_resetToAllAction;
	}
	
	public ResetToSelectedObjectsAction getResetToSelectedAction()
	{	return d_resetToSelectedAction;
	}
	
	public BooleanAction getShowTexturesAction()
	{	return d_showTexturesAction;
	}
	
	public BooleanAction getShowOutlinesAction()
	{	return d_showOutlinesAction;
	}
	
	public BooleanAction getUseSmoothShadingAction()
	{	return d_useSmoothLightingAction;
	}
	
	public BooleanAction getDrawWireframeAction()
	{	return d_wireframeAction;
	}

	/**
	 * Populates the passed Properties instance with default view props.
	 */
	public static void getDefaultPreferences(Properties p)
	{
		// These keys must match those read in the constructor and written by savePreferences. FPE
		// keys hold the 2D settings and 3D keys the 3D settings.
		p.setProperty("FPE.drawWireframe", Boolean.FALSE.toString());
		p.setProperty("3D.drawWireframe", Boolean.FALSE.toString());
		p.setProperty("FPE.showTextures", Boolean.TRUE.toString());
		p.setProperty("3D.showTextures", Boolean.TRUE.toString());
		p.setProperty("FPE.showOutlines", Boolean.TRUE.toString());
		p.setProperty("3D.showOutlines", Boolean.TRUE.toString());
		p.setProperty("FPE.useSmoothLighting", Boolean.FALSE.toString());
		p.setProperty("3D.useSmoothLighting", Boolean.TRUE.toString());

		p.setProperty("3D.showGrid", Boolean.TRUE.toString());
		p.setProperty("3D.showBoundary", Boolean.TRUE.toString());
		
		p.setProperty("3D.showThcp", Boolean.TRUE.toString());
		p.setProperty("3D.showSprk", Boolean.TRUE.toString());
		p.setProperty("3D.showHeatDetectors", Boolean.TRUE.toString());
		p.setProperty("3D.showSmod", Boolean.TRUE.toString());
		
		p.setProperty("FPE.snap.defaultSpacing", new Double(1.0).toString());
		p.setProperty("3D.useSVNav", Boolean.FALSE.toString());
		
		p.setProperty("EnableColorBufferDrawing", Boolean.TRUE.toString());
		p.setProperty("EnableDepthBufferDrawing", Boolean.TRUE.toString());
		p.setProperty("UseVertexBuffers", Boolean.TRUE.toString());
		
		p.setProperty("Display.cutHoles", Boolean.TRUE.toString());
	}
	
	/**
	 * Stores the current view settings as application preferences.
	 */
	public void savePreferences()
	{	Application a = Application.getApp();
		a.setBooleanPreference("3D.showGrid", d_showGridDivsAction.isSelected());
		a.setBooleanPreference("3D.showBoundary", d_showGridBoundaryAction.isSelected());
		a.setBooleanPreference("3D.showBoundaryLines", d_showGridOutlinesAction.isSelected());
		a.setBooleanPreference("FPE.mouse.showSystem", getShowPointerAction().isSelected());
		a.setBooleanPreference("FPE.mouse.showGuides", getShowGuidesAction().isSelected());
		a.setBooleanPreference("FPE.showOrigin", getShowOriginAction().isSelected());
		a.setBooleanPreference("3D.useSVNav", getUseSVNavAction().isSelected());
		
		a.setBooleanPreference("FPE.drawWireframe", d_2dProps.drawWireframe());
		a.setBooleanPreference("3D.drawWireframe", d_3dProps.drawWireframe());
		a.setBooleanPreference("FPE.showTextures", d_2dProps.showTextures());
		a.setBooleanPreference("3D.showTextures", d_3dProps.showTextures());
		a.setBooleanPreference("FPE.showOutlines", d_2dProps.drawOutlines());
		a.setBooleanPreference("3D.showOutlines", d_3dProps.drawOutlines());
		a.setBooleanPreference("FPE.useSmoothLighting", d_2dProps.useSmoothLighting());
		a.setBooleanPreference("3D.useSmoothLighting", d_3dProps.useSmoothLighting());
		// Both props hold the same hole-cutting value, so the current one stands for both.
		a.setBooleanPreference("Display.cutHoles", d_currentProps.cutHoles());
	}
	
	/**
	 * @return Toolbar containing only the view options buttons.
	 */
	public JToolBar getViewOptionsToolbar()
	{	return d_viewOptionsToolbar;
	}
	
	public JToolBar getFloorToolbar()
	{	return d_floorToolbar;
	}
	
	public JToolBar getGroupToolbar()
	{	return d_groupToolbar;
	}

	public JToolBar getEditToolbar()
	{	return d_editToolbar;
	}
	
	/**
	 * @return The view toolbar, containing the camera view buttons.
	 */
	public JToolBar getViewToolbar()
	{	return d_viewToolbar;
	}
	
	public JToolBar getCreateToolbar()
	{	return d_createToolbar;
	}
	
	public JToolBar getFilterToolbar()
	{	return d_filterToolbar;
	}
	
	public JToolBar getGridFilterToolbar(int mode)
	{	return createGridFilterToolbar(mode);
	}
	
	/**
	 * Action for editting the default grid snapping size for orthographic views.
	 */
	public class EditSnapSize extends guiAction
	{	public EditSnapSize()
		{	super(__("Set Sketch Grid Spacing") + "...");
		}

		public void actionPerformed(ActionEvent evt)
		{	EditSnapToGridDlg dlg = new EditSnapToGridDlg(Application.getApp().getActiveFrame(), d_sketchGrid.getSpacing());
			// A result of 1 means accepted; cancelling leaves the spacing unchanged.
			if(dlg.doModal() == guiDialog.BUTTON_OK)
			{	d_sketchGrid.setSpacing(dlg.getSpacing());
				d_renderComp.repaint();
			}
		}
	}
	
	/**
	 * Boolean action for determining origin guide visibility.
	 */
	private class ShowOriginAction extends BooleanAction
	{	public ShowOriginAction(boolean initValue)
		{	super(__("Show Origin"), initValue);
		}
		
		protected void stateChanged()
		{	updateOriginVisibility();
			d_renderComp.repaint();
		}
	}
	
	/**
	 * Decorations overlaid on filter icons: lit when the type is shown, unlit when it is hidden.
	 */
	private static final Icon s_lbOnIcon = guiUtil.loadEltaBexIcon("lightbulb16.png", 8);
	private static final Icon s_lbOffIcon = guiUtil.loadEltaBexIcon("lightbulb_off16.png", 8);
	
	/**
	 * A null base icon gives a null icon, so createToggleButton keeps the button's text.
	 */
	private static Icon newVisIcon(Icon baseIcon, Icon decIcon)
	{	return baseIcon == null ? null :
			new DecoratedIcon(baseIcon, decIcon, 3);
	}
	
	/**
	 * A standard action used to toggle visibility of stuff in a view layer.
	 */
	private class FilterAction extends BooleanAction
	{
		private final Class d_filterType;
		private final IObjectFilter d_filter;
		private final Icon d_visIcon;
		private final Icon d_hiddenIcon;
		
		public FilterAction(String desc, Icon baseIcon, Class filterType, String boolPrefKey)
		{	this(desc, baseIcon, filterType, Application.getApp().getBooleanPreference(boolPrefKey));
		}
		
		public FilterAction(String desc, Icon baseIcon, Class filterType, boolean initShow)
		{	this(desc, baseIcon, filterType, DisplayFilter.FILTER_ALL, initShow);
		}
			
		public FilterAction(String desc, Icon baseIcon, Class filterType, IObjectFilter filter, boolean initShow)
		{	super(desc, initShow, baseIcon);
			d_visIcon = newVisIcon(baseIcon, s_lbOnIcon);
			d_hiddenIcon = newVisIcon(baseIcon, s_lbOffIcon);
			d_filterType = filterType;
			d_filter = filter;
			updateIcon();
			// A selected action means its type is shown. A filter is registered only for types
			// that start hidden.
			if(!initShow) d_dispMan.d_dispFilter.registerFilter(filterType, d_filter);
		}
		
		private void updateIcon()
		{	if(isSelected())
			{	putValue(Action.SMALL_ICON, d_visIcon);
			} else
			{	putValue(Action.SMALL_ICON, d_hiddenIcon);
			}
		}
		
		protected void stateChanged()
		{	EltaBex.getApp().beginWaitCursor();
			updateIcon();
			// Deselecting hides the type by registering its filter; selecting removes the filter
			// again. The wait cursor covers the display update.
			if(!isSelected())
			{	d_dispMan.d_dispFilter.registerFilter(d_filterType, d_filter);
			} else
			{	d_dispMan.d_dispFilter.removeFilter(d_filterType);
			}
			
			getRenderComponent().repaint();
			EltaBex.getApp().endWaitCursor();
		}
	}
	
	/**
	 * Whether guide lines should be used with the mouse or not.
	 */
	private class ShowGuidesAction extends BooleanAction
	{	public ShowGuidesAction(boolean initValue)
		{	super(__("Show Cursor Guides"), initValue);
		}

		protected void stateChanged()
		{	updateCurrentTool();
			d_renderComp.repaint();
		}
	}

	/**
	 * Whether mouse pointer should be shown or not.
	 */
	private class ShowSystemMouseAction extends BooleanAction
	{	public ShowSystemMouseAction(boolean initValue)
		{	super(__("Show System Mouse"), initValue);
		}

		protected void stateChanged()
		{	updateCurrentTool();
			d_renderComp.repaint();
		}
		
	}
	
	/**
	 * Whether or not to use Smokeview-like navigation tools.
	 */
	private class UseSVNavigationAction extends BooleanAction
	{	public UseSVNavigationAction(boolean initValue)
		{	super(__("Use Smokeview-like Navigation"), initValue);
		}
		
		/**
		 * Swaps the navigation tool in the edit toolbar; savePreferences stores the choice.
		 */
		protected void stateChanged()
		{	if(isSelected()){
				setCurrentNavTool(d_svNavTool);
			} else {
				setCurrentNavTool(d_compositeViewTool);
			}
		}
	}
	
	private class ShowTexturesAction extends BooleanAction
	{	public ShowTexturesAction(boolean initValue)
		{	super(__("Show Textures"), initValue, new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/textures.png")));
			putValue(SHORT_DESCRIPTION, __("Show Textures"));
		}
		
		/**
		 * Writes into the current mode's props only, so the other mode keeps its own setting.
		 */
		protected void stateChanged()
		{	d_currentProps.setShowTextures(isSelected());
			d_renderComp.repaint();
		}
	}
	
	private class ShowOutlinesAction extends BooleanAction
	{	public ShowOutlinesAction(boolean initValue)
		{	super(__("Show Object Outlines"), initValue, new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/outlines.png")));
			putValue(SHORT_DESCRIPTION, __("Show Object Outlines"));
		}
		
		protected void stateChanged()
		{ 	d_currentProps.setDrawOutlines(isSelected());
			d_renderComp.repaint();
		}
	}

	private class UseSmoothLightingAction extends BooleanAction
	{	public UseSmoothLightingAction(boolean initValue)
		{	super(__("Use Smooth Lighting"), initValue, new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/shaded.png")));
			putValue(SHORT_DESCRIPTION, __("Use Smooth Lighting"));
		}
		
		protected void stateChanged()
		{	d_currentProps.setSmoothLightingEnabled(isSelected());
			d_renderComp.repaint();
		}
	}
	
	private class UseWireframeAction extends BooleanAction
	{	private final boolean d_wireframe;
		
		public UseWireframeAction(String name, String desc, boolean selected, String iconLocation, boolean wireframe)
		{	super(name, selected, new ImageIcon(ClassLoader.getSystemResource(iconLocation)));
			putValue(SHORT_DESCRIPTION, desc);
			d_wireframe = wireframe;
		}
		
		/**
		 * Only the newly selected action of the pair writes, so the deselection of its partner
		 * does not undo the change.
		 */
		protected void stateChanged()
		{	if(isSelected())
			{	d_currentProps.setDrawWireframe(d_wireframe);
				d_renderComp.repaint();
			}
		}
	}
	
	/**
	 * Updates the current tool to reflect new settings.  This is the place where
	 * the current snapper updates, as well as other potential settings.
	 */
	private void updateCurrentTool()
	{	Tool tool = d_tools.getCurrentTool();
		
		// If CursorTool, make settings change
		if(tool instanceof CursorTool)
		{	CursorTool ctool = (CursorTool)tool;
			ctool.setGuidesVisible(d_showGuidesAction.isSelected());
			ctool.setPointerVisible(d_showPointerAction.isSelected());
			ctool.setView(getMainView());
			ctool.setSnapper(d_currentSnapper);
			ctool.setSnappingEnabled(d_currentSnapper != null);
			
			// Also set current tool for the overlapping tool layer
			d_toolLayer.setActiveTool(ctool);
		}
		
		// Install current tool, if appropriate
		if(tool instanceof IManipulationTool)
		{	d_manipMan.setManipTool((IManipulationTool)tool);
		} else
		{	d_manipMan.setManipTool(null);
		}
	}
	
	/**
	 * Changes the view to one of the default cameras.
	 */
	private class ChangeViewListener extends BooleanAction
	{	private int d_camera;
		public ChangeViewListener(String name, String desc, String iconLocation, int c)
		{	super(name, false, new ImageIcon(ClassLoader.getSystemResource(iconLocation)));
			putValue(SHORT_DESCRIPTION, desc);
			d_camera = c;
		}

		/**
		 * Only the newly selected view acts. Listeners are told after setMainCamera has switched
		 * every layer.
		 */
		protected void stateChanged()
		{	if(isSelected())
			{	setMainCamera(d_cameras[d_camera]);
				
				// Notify camera change listeners
				for(CameraChangeListener list : d_cameraChangeListeners) list.cameraChanged(d_cameras[d_camera]);
				d_renderComp.repaint();
			}
		}
	}
	
	/**
	 * Action to edit a floors background image.
	 */
	private class ConfigureBGImageAction extends guiAction
	{
		public ConfigureBGImageAction()
		{
			super(__("Configure Background Image") + "...", guiUtil.loadEltaBexIcon("ConfigureBackgroundImage16.gif"));
			putValue(SHORT_DESCRIPTION, __("Configure Background Image for the Current Floor"));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Use a EditBGImageAction instance to implement the editing logic
			EditModelImageAction action = new EditModelImageAction();
			// d_currentFloor is non-null here because setFloor disables this action while all
			// floors are shown, and editFloor reads the floor's image straight away.
			action.editFloor(d_currentFloor);
			action.release();
		}
	}
	
	private class ManageFloorsAction extends guiAction{
		public ManageFloorsAction(){
			super(__("Manage Floors"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/managefloors16_2.gif")));
			putValue(SHORT_DESCRIPTION, __("Define Floor Locations"));
		}
		public void actionPerformed(ActionEvent e){
			EditModelImageAction action = new EditModelImageAction();
			ManageFloorsDlg dlg = new ManageFloorsDlg(Application.getApp().getMainFrame(), d_mediator, action);
			action.release();
			// A result of 1 means accepted; the floor edits then run through the task manager.
			if(dlg.doModal() == guiDialog.BUTTON_OK)
			{	Task tsk = new ManageFloorsTask(dlg);
				d_mediator.getTaskManager().exec(tsk, __("Edit Floors"));
			}
		}
	}
	
	/**
	 * Action for resetting view to the bounds of all objects.
	 */
	public class ResetToAllObjectsAction extends guiAction
	{
		public ResetToAllObjectsAction()
		{
			super(__("Reset View to All Objects"), new ImageIcon(ClassLoader.getSystemResource("melvotra/gui/graphics/ZoomFit16.gif")));
			putValue(SHORT_DESCRIPTION, __("Reset View to All Visible Objects"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK));
		}

		public void actionPerformed(ActionEvent evt)
		{	resetCurrentCamera();
			d_renderComp.repaint();
		}
	}
	
	/**
	 * Action for resetting view to the bounds of all selected objects.
	 */
	public class ResetToSelectedObjectsAction extends guiAction
	{	public ResetToSelectedObjectsAction()
		{	super(__("Reset View to Selected Objects"), new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/ZoomSelectedObjs16.gif")));
			putValue(SHORT_DESCRIPTION, __("Reset View to Visible, Selected Objects"));
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK));
		}
		
		public void actionPerformed(ActionEvent evt)
		{	Collection<? extends IGeomSrc> objs = d_mediator.getSelectionModel().getSelected(IGeomSrc.class);
			objs = Util.flatten(objs);
			List<Object3D> displays = new ArrayList(objs.size());

			// Add displays for the geometry objects
			displays.addAll(new FilteredCollection(
				d_dispMan.getDisplays(objs), Object3D.class));
			
			// Add displays for the rasterized objects
			for(IGeomSrc obj : objs)
			{	if(obj instanceof FDSObject)
				{	// Get a ISceneObject instance, if possible... it is
					// not guaranteed that one will exist for every object.
					ISceneObject rastDisp = d_dispMan.d_rastDispMan.getDisplay((FDSObject)obj);
					if(rastDisp != null) displays.add(rastDisp);
				}
			}
			
			if(displays.isEmpty()) return;	// Do nothing in this case
			resetCurrentCamera(displays);
			d_renderComp.repaint();
		}
	}
	
	/**
	 * Used to edit the background image of a floor.
	 */
	private class EditModelImageAction extends DisposableObject implements FloorBGImageEditor.EditBGImageAction
	{
		private final IntermediateGraphicsXfer d_igx = new IntermediateGraphicsXfer();
		
		public boolean editFloor(final Floor f)
		{
			// Create and show dialog
			ConfigureBGImageDlg dlg = new ConfigureBGImageDlg(
				(JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, d_renderComp),
				d_renderComp,
				((EltaBex)melvotra.gui.Application.getApp()).getColorManager(),
				d_igx
			);

			// Remember current image
			dlg.setImage(f.getBgImage());
			
			// A result of 1 means the dialog was accepted. A cancelled dialog changes nothing and
			// returns false.
			int result = dlg.doModal();
			if(result == guiDialog.BUTTON_OK)
			{	// Create task to edit the model
				Task tsk = new ATask(false){
					public void undo(){}
					public void run(){ f.setBgImage(dlg.getImage()); }
				};
				
				d_mediator.getTaskManager().exec(tsk, __("Edit Background Image"));
				dlg.dispose();
				return true;
			} else
			{	return false;
			}
		}
		
		public void dispose()
		{	d_igx.release();
		}
	}
	
	/**
	 * Action for enabling/disabling hole-cutting behavior for objects that come from the model.
	 */
	public class CutHolesAction extends BooleanAction
	{	public CutHolesAction()
		{	super(__("Cut Holes From Obstructions"), d_2dProps.cutHoles());
		}
		
		protected void stateChanged()
		{
			EltaBex.getApp().beginWaitCursor();
			// Both modes' props change together, so switching modes keeps the same hole cutting.
			// Geometry searches follow the new setting, read back through the current props just
			// updated, and every geometry display is rebuilt.
			d_2dProps.setCutHoles(isSelected());
			d_3dProps.setCutHoles(isSelected());
			d_mediator.updateGeomSearchesEnabled(isHoleCuttingEnabled());
			d_dispMan.d_geomDispMan.updateAll();
			d_renderComp.repaint();
			EltaBex.getApp().endWaitCursor();
		}
	}
	
	/**
	 * @return Whether hole-cutting should be enabled or not.
	 */
	public boolean isHoleCuttingEnabled(){ return getCurrentDrawProps().cutHoles(); }
	
	/**
	 * An action that sets the current snapping mode.
	 */
	public class SelectGridAction extends MutuallyExclusiveAction
	{	private final int d_grid;
		
		public SelectGridAction(int grid, boolean selected)
		{	super(getSnappingName(grid), selected);
			d_grid = grid;
		}
		
		protected void stateChanged()
		{	if(!isSelected()) return;
			
			EltaBex.getApp();
			// Passes false because this action is already selected, so setActiveSnapper only
			// changes the snapper.
			setActiveSnapper(d_grid, false);
			getRenderComponent().repaint();
		}
	}
	
	/**
	 * @return User-readable name for the specified snapping scheme.
	 */
	private static String getSnappingName(int action)
	{	if(action == SNAPPER_NONE) return __("Disable Grid Snapping");
		if(action == SNAPPER_SKETCH_GRID) return __("Snap to Sketch Grid");
		return __("Snap to Model Grids");
	}

	/**
	 * Used to render floor box elements.
	 */
	private class FloorBoxRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{	super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if(value != null)
			{	String desc;
				
				// The "All Floors" entry is matched by identity and shows only its name, without
				// heights.
				if(value == d_allFloorsFloor) desc = d_allFloorsFloor.getName();
				else
				{	Floor f = (Floor)value;
					Unit u = ((EltaBex)Application.getApp()).getUnitSystem().getLengthUnit();
					NumberFormat nf = NumberFormat.getNumberInstance();
					nf.setMaximumFractionDigits(2);
					// At most two fraction digits, formatted for the default locale. For example,
					// a floor from 0 to 3.048 m shown in meters reads "Level 1 (0 < z < 3.05)".
					desc = f.getName() + " (" + nf.format(f.getBottom().getValue(u)) + " < z < " + nf.format(f.getTop().getValue(u)) + ")";
				}
				setText(desc);
				d_floorBox.setToolTipText(desc);
			}

			return this;
		}
	}
	
	/**
	 * Notified from ChangeViewListener; setMainCamera itself does not notify.
	 */
	public interface CameraChangeListener{
		public void cameraChanged(Camera cam);
	}
}
