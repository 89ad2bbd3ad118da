package merlin.mv;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinBoolAction;
import merlin.actions.AMerlinOp;
import merlin.actions.Import;
import merlin.actions.NewGroup;
import merlin.actions.SetWorkingGroup;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.UnitsAction;
import merlin.builders.AgentDropper;
import merlin.builders.AgentRectDropper;
import merlin.builders.DoorBuilder;
import merlin.builders.FloorExtractor3D;
import merlin.builders.OnePtStairBuilder;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.PolyBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.TwoPtStairBuilder;
import merlin.builders.WallSubBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.DisplayFilter;
import merlin.data.EgressAgent;
import merlin.data.Floor;
import merlin.data.FloorComposite;
import merlin.data.GeomComposite;
import merlin.data.IEgressComp;
import merlin.data.IEgressObj;
import merlin.data.IMerlinObj;
import merlin.data.ITransformable;
import merlin.data.MerlinData;
import merlin.data.geom.IGeom;
import merlin.data.geom.Point;
import merlin.data.geom.PolyLine3d;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.NodeComboModel;
import merlin.gui.PropPanel;
import merlin.gui.guiUtil;
import merlin.manip.ATransformManip;
import merlin.manip.HandleManip;
import merlin.manip.MirrorManip;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.Snappers.GridSnapper;
import merlin.mv.displays.AgentDispMgr;
import merlin.mv.displays.AgentDropperDisplay;
import merlin.mv.displays.AgentRenderer;
import merlin.mv.displays.DoorBuilderDisplay;
import merlin.mv.displays.EgressCompDisp;
import merlin.mv.displays.GridSnapperDisp;
import merlin.mv.displays.HandleDispMgr;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.mv.displays.IPropsDisplay;
import merlin.mv.displays.NavMeshDispMgr;
import merlin.mv.displays.NavMeshTriDispMgr;
import merlin.mv.displays.OriginDisp;
import merlin.mv.displays.PlanarGeomBuilderDisplay;
import merlin.mv.gui.FloorExtractor3DPanel;
import merlin.mv.gui.HandleManipPanel;
import merlin.mv.gui.MirrorPanel;
import merlin.mv.gui.NewAgentPanel;
import merlin.mv.gui.NewAgentRectPanel;
import merlin.mv.gui.NewDoorPanel;
import merlin.mv.gui.NewPlanarGeomPanel;
import merlin.mv.gui.NewPolyPanel;
import merlin.mv.gui.NewRectPanel;
import merlin.mv.gui.NewStairPanel;
import merlin.mv.gui.NewWallPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.SelectionEditorPanel;
import merlin.mv.gui.TranslatePanel;
import merlin.mv.tools.ATransformTool;
import merlin.mv.tools.CursorTool;
import merlin.mv.tools.DeveloperTool;
import merlin.mv.tools.DragFunc;
import merlin.mv.tools.FloorExtractionTool;
import merlin.mv.tools.GeomSnapper;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.IToolController;
import merlin.mv.tools.MeasureTool;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.MirrorTool;
import merlin.mv.tools.ModifiedGameRoamTool;
import merlin.mv.tools.MultiFuncTool;
import merlin.mv.tools.NewAgentRectTool;
import merlin.mv.tools.NewAgentTool;
import merlin.mv.tools.NewDoorTool;
import merlin.mv.tools.NewPolyTool;
import merlin.mv.tools.NewRectTool;
import merlin.mv.tools.NewStairTool1Pt;
import merlin.mv.tools.NewStairTool2Pt;
import merlin.mv.tools.NewWallSubTool;
import merlin.mv.tools.OrbitFunc;
import merlin.mv.tools.PointPicker;
import merlin.mv.tools.RotateTool;
import merlin.mv.tools.SelectionFunc;
import merlin.mv.tools.SingleFuncTool;
import merlin.mv.tools.ThinWallTool;
import merlin.mv.tools.TranslateTool;
import merlin.mv.tools.ZoomBoxFunc;
import merlin.mv.tools.ZoomFunc;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.gui.AbstractComponentListener;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.DecoratedIcon;
import melvotra.gui.Utils;
import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgrMenu;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiInputDlg;
import melvotra.gui.guiPanel;
import melvotra.gui.guiResponder;
import melvotra.gui.guiStatusBar;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.guiToolBar;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.AxesScene;
import melvotra.scene3d.nativebuffered.BoundsCalculator;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.GradientBG;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.ILayer;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.PerspectiveCamera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.RenderComponent;
import melvotra.scene3d.nativebuffered.RenderFile;
import melvotra.scene3d.nativebuffered.SceneLayout;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.theSceneLayout;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.IEventObserver;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;
import melvotra.util.Meta;

public class ModelView implements ColorChangedListener, IEventObserver, IToolController
{
    /**
     * Height by which the constructor lifts the main scene along z relative to the
     * imported-geometry scene; resetCameras adds the same amount to the top of every fitted box so
     * that the box still covers the lifted content.
     */
    private static final double Z_RESOLVE_DIST = 0.01;
    
	private final MerlinData d_data;

	/**
	 * Keys for the cursor-guide and system-pointer toggles. One value is shared by both draw
	 * modes; the keys seed d_showGuidesAction and d_showPointerAction and are written back by
	 * savePreferences.
	 */
	private static final String ShowGuidesProp = "ModelView.showGuides";
	private static final String ShowSystemMouseProp = "ModelView.showSystemMouse";
	
	/**
	 * The 3D and 2D key sets are read into d_drawMode3d and d_drawMode2d by the constructor,
	 * written back by savePreferences and given defaults in getDefaultPreferences, so each mode
	 * keeps its own shading settings.
	 */
	private static final String ShowTexturesProp3d = "ModelView.3d.showTextures";
	private static final String ShowOutlinesProp3d = "ModelView.3d.showOutlines";
	private static final String DrawWireframeProp3d = "ModelView.3d.drawWireframe";
	private static final String UseSmoothLightingProp3d = "ModelView.3d.useSmoothLighting";

	private static final String ShowTexturesProp2d = "ModelView.2d.showTextures";
	private static final String ShowOutlinesProp2d = "ModelView.2d.showOutlines";
	private static final String DrawWireframeProp2d = "ModelView.2d.drawWireframe";
	private static final String UseSmoothLightingProp2d = "ModelView.2d.useSmoothLighting";

	/**
	 * Holds one of the EgressCompDisp.COLORBY_ codes as a decimal string, read by the
	 * constructor's switch and written by savePreferences.
	 */
	private static final String ColorByProp = "ModelView.colorBy";
		
	private final JComponent d_panel;
	private final JMenu d_menu;

	/**
	 * Axes overlay; only the on-screen layout built by updateLayout includes it, so it never
	 * appears in RenderFile output.
	 */
	private final AxesScene d_axes = new AxesScene();
	/**
	 * Gradient backdrop drawn first in both layouts; its two colours come from updateColors.
	 */
	private final BGColorLayer d_bgColorScene = new BGColorLayer(new GradientBG(SwingConstants.VERTICAL, 0.0f, 0.15f));
	/**
	 * In perspective it is drawn inside the depth-tested model layer; in orthographic views
	 * updateLayout gives it a separate layer drawn before the model.
	 */
	private final ModelScene d_bgimageScene = new ModelScene(); // background image
    /**
     * The grid and origin scenes receive content from updateGridSnapperDisplay only while the
     * camera is orthographic, and both have depth testing turned off.
     */
    private final ModelScene d_gridScene = new ModelScene();
    private final ModelScene d_originScene = new ModelScene();
	private final ModelScene d_importedGeomScene = new ModelScene();
	private final ModelScene d_mainScene = new ModelScene();
    /**
     * The handle and tool scenes have lighting and depth testing turned off in the constructor, so
     * their markers are not hidden by the model geometry they sit on.
     */
    private final ModelScene d_handleScene = new ModelScene();
    private final ModelScene d_toolScene = new ModelScene();
    /**
     * Draws the CursorTool most recently set active by updateCurrentTool; like the axes, only the
     * on-screen layout has it.
     */
    private final ToolLayer d_toolLayer = new ToolLayer();

	/**
	 * Neither layout built by updateLayout includes this layer; it is only handed out through
	 * getQSRLayer.
	 */
	private final QuickSaveRestoreLayer d_sceneSaveRestoreLayer = new QuickSaveRestoreLayer();
	private final RenderComponent d_renderComp = new RenderComponent();
	/**
	 * Renders through fileSceneLayout, which lacks the axes and the tool layer; handed out by
	 * getScreenshotGenerator.
	 */
	private final RenderFile d_renderFile = new RenderFile(d_renderComp);

	/**
	 * Main view over the render component. Its camera is the one setMainCamera installed, and the
	 * code asks it whether the current view is orthographic.
	 */
	private final View d_mainView = new View(d_renderComp, d_mainScene);

    /**
     * Origin marker, placed in d_originScene only while the origin is shown in an orthographic
     * view.
     */
    private final OriginDisp d_origin = new OriginDisp();
	private final MerlinColors d_colors;
	
    // misc globals
	private final BooleanAction d_showTexturesAction;
	/**
	 * The texture, outline and smooth-lighting actions write to whichever draw mode is current, so
	 * 2D and 3D remember separate choices.
	 */
	private final BooleanAction d_showOutlinesAction;
	private final BooleanAction d_useSmoothLightingAction;
	private final BooleanAction d_showGuidesAction;
	private final BooleanAction d_showPointerAction;
	
	/**
	 * Used as a pair: only the one that becomes selected writes its wireframe value into the
	 * current draw mode, and updateDrawProps re-syncs both whenever the mode changes.
	 */
	private final BooleanAction d_wireframeAction;
	private final BooleanAction d_solidAction;
	
    /**
     * Visibility and display-filter toggles for navigation geometry, mesh triangles and imported
     * geometry.
     */
    private final BooleanAction d_showNavGeomVisAction;
    private final UIHook d_editNavGeomAlphaAction;
    private final BooleanAction d_showNavMeshTrisAction;
	private final BooleanAction d_showGeomAction;
	
	/**
	 * Mutually exclusive room-colouring choices; each selected one pushes its code to the
	 * NavMeshDispMgr instances.
	 */
	private final BooleanAction d_colorByColorAction;
	private final BooleanAction d_colorByDensityAction;
	private final BooleanAction d_colorByMixedAction;
	
	/**
	 * Agent display styles; a SetEntityTypeAction acts only when it becomes selected, so the last
	 * one chosen sets AgentRenderer's type.
	 */
	private final BooleanAction d_etMD5GenericAction;
	private final BooleanAction d_etMD5CasualAction;
	private final BooleanAction d_etMD5SimpleDisksAction;
	private final BooleanAction d_etMD5SimpleSpheresAction;
	private final BooleanAction d_etMD5SimpleCylAction;

	/**
	 * Both toggles only show anything in orthographic views; updateGridSnapperDisplay ignores them
	 * otherwise.
	 */
	private final BooleanAction d_showSnapGridAction;
	private final BooleanAction d_showOriginAction;

	/**
	 * Built once in the constructor; only d_navToolbar is refilled later, on every camera change.
	 */
	private final JToolBar d_viewOptionsToolbar;
	private final JToolBar d_viewToolbar;
    private final JToolBar d_navToolbar;
    private final JToolBar d_creationToolbar;
    private final JToolBar d_editToolbar;
    private final guiStatusMessage d_statusMessage;
	private final guiStatusBar d_statusBar;

	/**
	 * Shared by the selection tool and the roam tool; its display lives permanently in
	 * d_toolScene.
	 */
	private final SelectionFunc d_selFunc;
	private final ToolManager d_tools;
	private final SingleFuncTool d_selectionTool;
	private final SingleFuncTool d_pointPickerTool;
	
	/**
	 * The composites are the default tools of the two draw modes: d_compositeViewTool2d for
	 * orthographic views, d_compositeViewTool3d for perspective.
	 */
	private final MultiFuncTool d_compositeViewTool3d;
	private final MultiFuncTool d_compositeViewTool2d;
	private final SingleFuncTool d_orbitTool;
	private final ModifiedGameRoamTool d_modGameRoamTool;
	private final SingleFuncTool d_dragTool;
	private final SingleFuncTool d_zoomTool;
	private final SingleFuncTool d_zoomBoxTool;
	
	private final FloorExtractionTool d_floorExtractTool;
	private final MeasureTool d_measureTool;
	private final DeveloperTool d_developerTool;
	/**
	 * Draws the HandleManip handles into d_handleScene.
	 */
	private final HandleDispMgr d_handleDispMgr;
    private final GeomSnapper d_snapper;

    /**
     * Strip above the render area showing the active tool's editor panel, the selection editor
     * when the tool has no ToolPropsInfo, or the handle panel while a handle is selected.
     */
    private final PropPanel d_toolPropsPanel;
    /**
     * Keyed by tool identity. Tools missing from it (navigation, measuring, point picking,
     * developer) show the selection editor when they begin.
     */
    private final Map<Tool, ToolPropsInfo> d_toolPropsMap;

	private final NewPolyTool d_openSpacePolyTool;
	private final NewRectTool d_openSpaceRectTool;
	private final NewWallSubTool d_wallTool;
	private final ThinWallTool d_thinWallTool;
    private final NewStairTool2Pt d_stairTool2Pt;
	private final NewStairTool1Pt d_stairTool1Pt;

    private final NewAgentTool d_newAgentTool;
    private final NewAgentRectTool d_newAgentRectTool;
    private final NewDoorTool d_newDoorTool;
	
	private final TranslateTool d_translateTool;
	private final RotateTool d_rotateTool;
	private final MirrorTool d_mirrorTool;
	
	/**
	 * Membership decides two things in updateCurrentTool: whether the base tool is kept under the
	 * new tool, and whether the tool's sticky pin can be toggled.
	 */
	private final Set<Tool> d_modalTools = new IdentityHashSet<Tool>();
	
	/**
	 * Bottom entry is the non-modal base tool; anything above it was pushed by a modal or
	 * temporary tool switch.
	 */
	private Stack<ToolMode> d_toolStack = new Stack<ToolMode>();
    /**
     * True except briefly inside beginTempTool and toolFinished, where the tool switch must leave
     * the existing stack in place.
     */
    private boolean d_cancelToolStack = true;
    /**
     * Stickiness given to the next ToolMode that updateCurrentTool pushes; reset to false right
     * after each switch that sets it.
     */
    private boolean d_nextToolSticky = false;
	
	private final GridSnapper d_gridSnapper;
	private final GridSnapperDisp d_gridSnapperDisp;
	
	/**
	 * Indexes into d_cameras, also passed to each ChangeViewListener.
	 */
	private static final int CAM_TOP = 0;
	private static final int CAM_FRONT = 1;
	private static final int CAM_LEFT = 2;
	private static final int CAM_PERSP = 3;

	/** First three are orthogonal (top, front, left). 4 is perspective. */
	private final Camera[] d_cameras = new Camera[4];

	/**
	 * Points at d_drawMode2d or d_drawMode3d; setMainCamera picks 2D exactly when the camera is an
	 * OrthoCamera.
	 */
	private DrawMode d_drawMode;
	private final DrawMode d_drawMode3d;
	private final DrawMode d_drawMode2d;
	
	/**
	 * Only entry points that return a non-null ModelView part are kept; their managers receive
	 * every Events batch and colour change.
	 */
	private final Collection<MVEntryPoint> d_entryPoints = new ArrayList<MVEntryPoint>();
	/**
	 * Triangle display for the navigation mesh, hidden until d_showNavMeshTrisAction is selected.
	 */
	private final NavMeshTriDispMgr d_navMeshTris;

    private final AgentRenderer d_agentRenderer;

	private SelectionEditorPanel d_selectionEditorPanel;
	
    /**
     * Each hook appears both on the navigation toolbar and in the View menu, so both share one
     * enabled state.
     */
    private final UIHook d_resetAllHook = new UIHook(new ResetToAllObjectsAction(), 
        Intl.__("Reset View to All Objects,R,Reset All,Reset view to all visible objects"), 
        guiUtil.loadTheIcon("ZoomFit16.gif"), false, false);

	private final UIHook d_resetToSelectedHook = new UIHook(new ResetToSelectedObjectsAction(), 
	    Intl.__("Reset View to Selected Objects,E,Reset To Selection,Reset view to selected, visible objects"), 
	    guiUtil.loadMerlinIcon("ZoomSelectedObjs16.gif"), false, false);

	/**
	 * Pin drawn over a modal tool's toolbar icon while that tool is sticky.
	 */
	private static final ImageIcon s_stickyIcon = guiUtil.loadMerlinIcon("pin.png");
	        
	/**
	 * Per-mode state: the tool restored when the mode is entered, and the draw props that the
	 * view-option actions edit.
	 */
	private static class DrawMode
	{
		public Tool currentTool;
		public MVDrawProps props = new MVDrawProps();
	}
	
	/**
	 * One d_toolStack entry. A sticky entry survives toolFinished unless the caller overrides it;
	 * only modal tools can have their stickiness toggled by the user.
	 */
	private class ToolMode
	{
		public final Tool tool;
	    private final boolean d_stickyModifiable;
	    private final MouseAdapter d_stickyListener;
	    private boolean d_sticky = false;
	    
	    /**
	     * Only modifiable modes get a mouse listener; begin attaches it to the tool's toolbar
	     * button and end removes it.
	     */
	    public ToolMode(Tool tool, boolean isSticky, boolean stickyModifiable)
	    {
	        this.tool = tool;
	        d_stickyModifiable = stickyModifiable;
	        if (d_stickyModifiable)
	        {
	            d_stickyListener = new MouseAdapter()
	            {
	                private boolean d_pressed = false;

                    @Override
                    public void mousePressed(MouseEvent e)
                    {
                        // Remembers a button-1 press, so a release with no matching press leaves
                        // stickiness alone.
                        if (e.getButton() == MouseEvent.BUTTON1)
                        {
                            d_pressed = true;
                        }
                    }

                    @Override
                    public void mouseReleased(MouseEvent e)
                    {
                        if ((e.getButton() == MouseEvent.BUTTON1) && d_pressed)
                        {
                            d_pressed = false;
                            setSticky(!isSticky());
                        }
                    }
	            };
	        }
	        else
	        {
	            d_stickyListener = null;
	        }
	        d_sticky = isSticky;
	    }
	    
	    public boolean isSticky()
	    {
	        return d_sticky;
	    }
	    
	    /**
	     * Non-modifiable modes keep the stickiness they were built with. Setting sticky decorates
	     * the current icon with the pin, or shows the pin alone when the button has no icon;
	     * clearing undoes either form and leaves other icons untouched.
	     */
	    public void setSticky(boolean val)
	    {
	        if (!d_stickyModifiable)
	        {
	            return;
	        }
	        
	        d_sticky = val;

	        // update button UI
	        AbstractButton but = d_tools.getToolbarButton(tool);
	        if (d_sticky)
	        {
	            Icon icon = but.getIcon();
	            but.setIcon((icon != null) 
	                            ? new DecoratedIcon(but.getIcon(), s_stickyIcon, 3)
	                            : s_stickyIcon);
	        }
	        else
	        {
	            Icon icon = but.getIcon();
                if (icon instanceof DecoratedIcon)
                {
                    but.setIcon(((DecoratedIcon)icon).getBase());
                }
                else if (icon == s_stickyIcon)
                {
                    but.setIcon(null);
                }
	        }
	    }
	    
	    /**
	     * Called right after the mode is pushed: re-applies the sticky icon, attaches the
	     * listener, shows the tool's editor panel (or the selection editor) and, if the props info
	     * asks, queues a selection clear.
	     */
	    void begin()
	    {
	        setSticky(d_sticky);

            if (d_stickyListener != null)
            {
                AbstractButton ab = d_tools.getToolbarButton(tool);
                ab.addMouseListener(d_stickyListener);
            }

	        boolean clearSel = false;
            ToolPropsInfo tpi = d_toolPropsMap.get(tool);
	        if (tpi != null)
	        {
	            clearSel = tpi.d_clearSelOnActivate;
	            tpi.activate();
	        }
	        else
	        {
	            d_toolPropsPanel.setEditorPanel(d_selectionEditorPanel);
	        }
            if (clearSel)
            {
                // Clearing is queued on the data worker and done under the write lock because the
                // selection is model state.
                d_data.pushWorkerOp(new Runnable()
                {
                    public void run()
                    {
                        d_data.beginWrite();
                        try
                        {
                            d_data.selection.clear();
                        }
                        finally
                        {
                            d_data.endWrite();
                        }
                    }
                });
            }
        }
	    
        /**
         * Undoes begin. setSticky(false) also resets d_sticky on modal tools, so a caller that
         * needs the old stickiness must read it before calling end, as toolFinished does.
         */
        void end()
        {
            if (d_stickyListener != null)
            {
                d_tools.getToolbarButton(tool).removeMouseListener(d_stickyListener);
            }
            ToolPropsInfo tpi = d_toolPropsMap.get(tool);
            if (tpi != null)
            {
                tpi.deactivate();
            }
            if (isSticky())
            {
                setSticky(false);
            }
        }
	}
	
	/**
	 * Links a tool to its editor panel and to an optional display that lives in a scene only while
	 * the tool is active. The three-argument constructor uses the main scene and clears the
	 * selection on activation.
	 */
	private class ToolPropsInfo
	{
	    public final ModelScene d_scene;
	    public final Tool d_tool;
	    public final guiPanel d_panel;
	    public final IDisplayable d_display;
	    public final boolean d_clearSelOnActivate;
	    
        public ToolPropsInfo(Tool tool, guiPanel panel, IDisplayable display)
	    {
	        this(d_mainScene, tool, panel, display, true);
	    }
	    
        public ToolPropsInfo(ModelScene scene, Tool tool, guiPanel panel, IDisplayable display, boolean clearSelOnActivate)
	    {
	        d_scene = scene;
	        d_tool = tool;
	        d_panel = panel;
            d_display = display;
            d_clearSelOnActivate = clearSelOnActivate;
	    }
	    
	    protected void addDisplay(ModelScene scene, IDisplayable displayable)
	    {
	        scene.addObjects(displayable);   
	    }
	    
	    protected void removeDisplay(ModelScene scene, IDisplayable displayable)
	    {
	        scene.removeObjects(displayable);
	    }
	    
	    /**
	     * The panel replaces whatever the props strip shows, even when it is null; the display is
	     * added to this info's own scene.
	     */
	    public void activate()
	    {
	        d_toolPropsPanel.setEditorPanel(d_panel);
	        if (d_display != null)
	        {
	            addDisplay(d_scene, d_display);
	        }
	    }
	    
	    public void deactivate()
	    {
	        if (d_display != null)
	        {
	            removeDisplay(d_scene, d_display);
	        }
	    }
	}
	
	/**
	 * Adds a props object that each activation hands to the tool, the panel and the display, so
	 * all three share one PropType instance. Display objects go in and out through IPropsDisplay
	 * rather than scene.addObjects.
	 */
	private class MerlinToolPropsInfo<PropType extends MerlinProps> extends ToolPropsInfo
	{
		public final PropType d_props;

		public MerlinToolPropsInfo(MerlinTool<PropType> tool,
		      APropEditPanel<PropType> panel, IPropsDisplay<? super PropType> display,
		      PropType props)
		{
		    this(d_mainScene, tool, panel, display, props, true);
		}
		
		public MerlinToolPropsInfo(ModelScene scene, MerlinTool<PropType> tool,
              APropEditPanel<PropType> panel, IPropsDisplay<? super PropType> display,
              PropType props, boolean clearSelOnActivate)
		{
			super(scene, tool, panel, display, clearSelOnActivate);
			d_props = props;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void addDisplay(ModelScene scene, IDisplayable displayable)
		{
			((IPropsDisplay<PropType>)displayable).addDisplayObjs(scene);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void removeDisplay(ModelScene scene, IDisplayable displayable)
		{
			((IPropsDisplay<PropType>)displayable).removeDisplayObjs(scene);
		}
		
		/**
		 * Each part is null-checked because several tools (stairs, agent groups, floor extraction,
		 * transforms) are registered without a display.
		 */
		@SuppressWarnings("unchecked")
        public void setProps()
		{
			if (d_tool != null)
			{
				((MerlinTool<PropType>)d_tool).setProps(d_props);
			}
			if (d_panel != null)
			{
				((APropEditPanel<PropType>)d_panel).setProps(d_props);
			}
			if (d_display != null)
			{
				((IPropsDisplay<PropType>) d_display).setProps(d_props);
			}
		}

		/**
		 * Props go out before super.activate so that the display already has its props when it is
		 * added to the scene.
		 */
		@Override
		public void activate()
		{
			setProps();
		    super.activate();
		}

		@Override
		public void deactivate()
		{
		    super.deactivate();
		}
	}

	/**
	 * MerlinToolPropsInfo for PlanarGeomBuilder props, always on the main scene and always
	 * clearing the selection on activation.
	 */
	private class GeomToolPropsInfo<T extends PlanarGeomBuilder> extends MerlinToolPropsInfo<T>
	{
		public GeomToolPropsInfo(MerlinTool<T> tool, APropEditPanel<T> panel,
		      IPropsDisplay<? super T> display, T props)
		{
			super(tool, panel, display, props);
		}

		@Override
		public void activate()
		{
			super.activate();
		}
	}

	/**
	 * Builds the working-group combo model that the polygon and rectangle panels share. Its items
	 * are the <Add New...> entry, a separator, then the groups found under the active floor, root
	 * included. Choosing a group makes it the working group in one undo step; choosing the first
	 * entry adds a new group instead.
	 */
	private NodeComboModel getNodeComboModel()
	{
		NodeComboModel.RootFinder<GeomComposite> rootFinder = new NodeComboModel.RootFinder<GeomComposite>()
		{
			public Collection<? extends GeomComposite> getRoots(MerlinData data)
			{
				return Arrays.asList(data.activeFloor());
			}

			public boolean includeRoot()
			{
				return true;
			}
		};

		// User selection changes arrive as contentsChanged. The new working group is applied on
		// the data worker under the write lock and recorded as a single undo step.
		final ListDataListener listener = new ListDataListener()
		{
			public void contentsChanged(final ListDataEvent e)
			{
				d_data.pushWorkerOp(new Runnable()
				{
					public void run()
					{
						d_data.beginWrite();
						try
						{
							Undo.begin(Intl.__("Change Working Group"));
							NodeComboModel ncm = (NodeComboModel) e.getSource();
							SetWorkingGroup.setWorkingGroup(d_data, d_data.activeFloor(),
							      (GeomComposite) ncm.getSelectedNode());
							Undo.end(d_data);
						}
						finally
						{
							d_data.endWrite();
						}
					}
				});
			}

			public void intervalAdded(ListDataEvent e)
			{
			}

			public void intervalRemoved(ListDataEvent e)
			{
			}
		};
		
		// setSelectedItem compares against this exact String instance, and getObjects puts the
		// same instance into the list.
		final String NEW_GROUP_ITEM = Intl.__("<Add New...>");
		NodeComboModel ret = new NodeComboModel<GeomComposite>(d_data, GeomComposite.class,
            rootFinder)
		{
			protected Collection<?> getObjects()
			{
				Collection<?> ret = super.getObjects();
				// Capacity covers the groups plus the two extra entries placed in front of them.
				ArrayList<Object> finalList = new ArrayList<Object>(ret.size() + 2);
				finalList.add(NEW_GROUP_ITEM);
				finalList.add(new JSeparator(SwingConstants.HORIZONTAL));
				finalList.addAll(ret);
				return finalList;
			}
			
			@Override
			public void setSelectedItem(Object obj)
            {
                // The add-new entry is never stored as the selection; group creation is queued on
                // the worker instead.
                if (obj == NEW_GROUP_ITEM)
                {
                    d_data.pushWorkerOp(new Runnable()
                    {
                        public void run()
                        {
                            MerlinData data = d_data;
                            Floor activeFloor = data.floors.getActive();
                            NewGroup.addNewGroup(MerlinApp.getApp(), data, Arrays
                                .asList(activeFloor), activeFloor);
                        }
                    });
                }
                else
                {
                    super.setSelectedItem(obj);
                }
            }

            // Detaches the listener while syncing to the model, so a re-selection made here is not
            // mistaken for a user choice and recorded as another SetWorkingGroup undo step. The
            // working group is re-selected only when the active floor or the working group
            // changed.
            @Override
			public void update(Events events)
			{
				removeListDataListener(listener);
				super.update(events);

				boolean doSet = false;

				for (EventChannel ec : events.getAffectedChannels(FloorComposite.class))
				{
					if (ec.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED))
					{
						doSet = true;
						break;
					}
				}

				for (EventChannel ec : events.getAffectedChannels(Floor.class))
				{
					if (ec.hasChangedObjs(Floor.WORKING_GROUP_CHANGED))
					{
						doSet = true;
						break;
					}
				}

				if (doSet)
				{
					setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());
				}
				addListDataListener(listener);
			}
		};

		// Attached only after construction, so building the model does not fire a working-group
		// change.
		ret.addListDataListener(listener);

		return ret;
	}
	
	/**
	 * Both composite tools assign event codes to the single-function tools; each code goes to one
	 * function. In 3D, NULL_EVENT_MOVE and NULL_EVENT_GESTURE go to orbiting; in 2D they go to
	 * selection. The selection, orbit, zoom and drag tools must exist before these are built,
	 * because their functions are read here.
	 */
	private MultiFuncTool create2DCompositeTool()
	{
		MultiFuncTool multi = new MultiFuncTool(this);
		multi.setToolEvents(d_selectionTool.getFunction(), MultiFuncTool.NULL_EVENT_MOVE, MultiFuncTool.NULL_EVENT_GESTURE, MultiFuncTool.ALT_EVENT_MOVE, MultiFuncTool.ALT_EVENT_CLICK);
		multi.setToolEvents(d_zoomTool.getFunction(), MultiFuncTool.ALT_EVENT_GESTURE);
		multi.setToolEvents(d_dragTool.getFunction(), MultiFuncTool.SHIFT_EVENT_MOVE, MultiFuncTool.SHIFT_EVENT_GESTURE);
		return multi;
	}
	
    private MultiFuncTool create3DCompositeTool()
    {
        MultiFuncTool multi = new MultiFuncTool(this);
        multi.setToolEvents(d_orbitTool.getFunction(), MultiFuncTool.NULL_EVENT_MOVE, MultiFuncTool.NULL_EVENT_GESTURE);
        multi.setToolEvents(d_selectionTool.getFunction(), MultiFuncTool.ALT_EVENT_MOVE, MultiFuncTool.NULL_EVENT_CLICK, MultiFuncTool.ALT_EVENT_CLICK);
        multi.setToolEvents(d_zoomTool.getFunction(), MultiFuncTool.ALT_EVENT_GESTURE);
        multi.setToolEvents(d_dragTool.getFunction(), MultiFuncTool.SHIFT_EVENT_MOVE, MultiFuncTool.SHIFT_EVENT_GESTURE);
        return multi;
    }

    /**
     * Passes the flag to the ModelScene values found through ModelView.class.getDeclaredFields() and to the
     * agent renderer, then repaints.
     */
    @SuppressWarnings ("unchecked")
    public void forceImmediate(boolean val)
    {
        // Reflection also reaches private final fields of this instance. A field is matched by its
        // declared type, so a new ModelScene field is included without editing this loop.
        for (Field f : ModelView.class.getDeclaredFields())
        {
            Class type = f.getType();
            if (ModelScene.class.isAssignableFrom(type))
            {
                try
                {
                    ((ModelScene)f.get(this)).forceImmediate(val);
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        d_agentRenderer.forceImmediate(val);
        repaint();
    }
    
    public void useHardwareSkinning(boolean val)
    {
        d_agentRenderer.enableHardwareSkinning(val);
        repaint();
    }

	/**
	 * Rebuilds two back-to-front layer stacks: theSceneLayout for the render component and a
	 * SceneLayout for RenderFile. Each gets the gradient, a BGColorLayer(true, false), in
	 * orthographic views the background image, grid and origin layers followed by another
	 * BGColorLayer, then the model layer and the tool scene. Axes and the tool layer go only into
	 * the on-screen stack.
	 */
	private void updateLayout()
	{
        theSceneLayout fullSceneLayout = new theSceneLayout();
        SceneLayout fileSceneLayout = new SceneLayout();

        SceneLayout[] layouts = new SceneLayout[] {fullSceneLayout, fileSceneLayout};

        ILayer layer;
        // In perspective the background image joins the model layer and shares its camera; in
        // orthographic views the loop below draws it separately.
        if (d_mainView.getCamera() instanceof PerspectiveCamera)
        {
            layer = newLayout(d_mainView.getCamera(), d_importedGeomScene, d_mainScene, d_bgimageScene, d_handleScene);
        }
        else
        {
            layer = newLayout(d_mainView.getCamera(), d_importedGeomScene, d_mainScene, d_handleScene);
        }

        // One copy of the main camera is shared by the orthographic background layers and the tool
        // scene. newLayout gives it to those scenes, replacing the camera setMainCamera assigned,
        // so setMainCamera must set cameras before calling this.
        Camera parallelCam = d_mainView.getCamera().createCopyCam();
        for (SceneLayout sceneLayout : layouts)
        {
    		sceneLayout.addLayer(d_bgColorScene, true);
    		sceneLayout.addLayer(new BGColorLayer(true, false), true);

    		if (d_mainView.getCamera() instanceof OrthoCamera)
    		{
    	        sceneLayout.addLayer(newLayout(parallelCam, d_bgimageScene), true);
                sceneLayout.addLayer(newLayout(parallelCam, d_gridScene), true);
    	        sceneLayout.addLayer(newLayout(parallelCam, d_originScene), true);
    			sceneLayout.addLayer(new BGColorLayer(true, false), true);
    		}

    		sceneLayout.addLayer(layer, true);
            sceneLayout.addLayer(newLayout(parallelCam, d_toolScene), true);
    	}
        
		fullSceneLayout.addLayer(d_axes, false);
        fullSceneLayout.addLayer(d_toolLayer, false);
        
        d_renderComp.setLayout(fullSceneLayout);
		d_renderFile.setLayout(fileSceneLayout);
	}
	
	/**
	 * Assigns cam to every scene before wrapping them. With a PerspectiveCamera a single scene is
	 * its own layer and several go into a SceneLayout; any other camera wraps them in a
	 * ZFitLayout.
	 */
	private ILayer newLayout(Camera cam, ModelScene... scenes)
    {
	    for (ModelScene s : scenes)
        {
            s.setCamera(cam);
        }
	    if (cam instanceof PerspectiveCamera)
	    {
	        return scenes.length == 1 ? scenes[0] : new SceneLayout(scenes);
	    }
	    else
	    {
	        return new ZFitLayout(cam, scenes);
	    }
    }

    /**
     * Registers the tool and marks it modal, so selecting it keeps the base tool underneath.
     */
    private void addModalTool(Tool tool, String name, String toolTipStr, Icon icon)
    {
        d_tools.addTool(tool, name, toolTipStr, icon);
        d_modalTools.add(tool);
    }
	
	/**
	 * Fills d_cameras in CAM_ order with three OrthoCameras and a PerspectiveCamera built from
	 * fixed points and vectors; resetCameras later fits each one to the model bounds.
	 */
	private void initCameras()
	{
		d_cameras[CAM_TOP] = new OrthoCamera(new Point3d(0.0, 0.0, 1.0),
            new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 1.0, 0.0), 
            0.0, 10000.0, 1.0);
		
        d_cameras[CAM_FRONT] = new OrthoCamera(new Point3d(0.0, -1.0, 0.0),
            new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 0.0, 1.0), 
            0.0, 10000.0, 1.0);

		d_cameras[CAM_LEFT] = new OrthoCamera(new Point3d(-1.0, 0.0, 0.0),
            new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 0.0, 1.0), 
            0.0, 10000.0, 1.0);
		
		d_cameras[CAM_PERSP] = new PerspectiveCamera(new Point3d(0.0, 0.0, 1.0),
		    new Point3d(0.0, 0.0, 0.0), new Vector3d(0.0, 1.0, 0.0), 0.1, 10000.0, 65.0);
	}

	/**
	 * One ChangeViewListener per camera slot; the perspective button starts selected, matching the
	 * camera the constructor installs.
	 */
	private final JToolBar createViewToolbar()
	{
		JToolBar ret = new JToolBar();
		ret.setFloatable(false);

		ChangeViewListener topListener = new ChangeViewListener("Top", Intl.__("Top View"),
		      "melvotra/gui/graphics/ViewXY.gif", CAM_TOP);
		ChangeViewListener frontListener = new ChangeViewListener("Front", Intl.__("Front View"),
		      "melvotra/gui/graphics/ViewXZ.gif", CAM_FRONT);
		ChangeViewListener leftListener = new ChangeViewListener("Left", Intl.__("Left View"),
		      "melvotra/gui/graphics/ViewYZ.gif", CAM_LEFT);
		ChangeViewListener perspectiveListener = new ChangeViewListener("Perspective", Intl.__("Perspective View"),
		      "merlin/icons/perspective16.png", CAM_PERSP);

		guiUtil.addMEToolbarItems(ret, perspectiveListener, topListener, frontListener, leftListener);
		perspectiveListener.setSelected(true);

		Utils.noToolBarFocus(ret);

		return ret;
	}

	/**
	 * The wireframe/solid pair, then the three shading toggles that wfListener disables in
	 * wireframe mode, then the two visibility filters.
	 */
	private final JToolBar createViewOptionsToolbar()
	{
		JToolBar ret = new JToolBar();
		ret.setFloatable(false);

		guiUtil.addMEToolbarItems(ret, d_wireframeAction, d_solidAction);

		ret.addSeparator();
		ret.add(guiUtil.createToolbarToggleButton(d_showTexturesAction));
		ret.add(guiUtil.createToolbarToggleButton(d_showOutlinesAction));
		ret.add(guiUtil.createToolbarToggleButton(d_useSmoothLightingAction));

		ret.addSeparator();
		
        ret.add(guiUtil.createToolbarToggleButton(d_showNavGeomVisAction));
        ret.add(guiUtil.createToolbarToggleButton(d_showGeomAction));
				
		Utils.noToolBarFocus(ret);

		return ret;
	}
	
	private final JToolBar createNavToolbar()
	{
		JToolBar ret = new JToolBar();
		ret.setFloatable(false);
		
		Utils.noToolBarFocus(ret);
		
		updateNavToolbar(ret);		
		
		return ret;
	}
	
	/**
	 * Empties and refills the bar for the current camera: orthographic shows only the 2D
	 * composite, perspective shows selection, the 3D composite and roam; drag, zoom, zoom box and
	 * the two reset hooks follow in both. A null bar is ignored, as d_navToolbar is null until the
	 * constructor assigns it.
	 */
	private final void updateNavToolbar(JToolBar navToolbar)
	{
		if (navToolbar == null)
		{
			return;
		}
		navToolbar.removeAll();
		
        if (getMainScene().getCamera() instanceof OrthoCamera)
        {
            navToolbar.add(d_tools.getToolbarButton(d_compositeViewTool2d));
        }
        else
        {
        	navToolbar.add(d_tools.getToolbarButton(d_selectionTool));
            navToolbar.add(d_tools.getToolbarButton(d_compositeViewTool3d));
            navToolbar.add(d_tools.getToolbarButton(d_modGameRoamTool));
        }

		navToolbar.add(d_tools.getToolbarButton(d_dragTool));
		navToolbar.add(d_tools.getToolbarButton(d_zoomTool));
		navToolbar.add(d_tools.getToolbarButton(d_zoomBoxTool));
					
		navToolbar.addSeparator();
				
		navToolbar.add(d_resetAllHook);
		navToolbar.add(d_resetToSelectedHook);
				
		Utils.noToolBarFocus(navToolbar);
	}
	
	/**
	 * Transform tools first, then the creation tools; the buttons come from the ToolManager
	 * registrations made in the constructor.
	 */
	private final JToolBar createCreationToolbar()
	{
	    JToolBar ret = new JToolBar();
	    ret.setFloatable(false);

	    ret.add(d_tools.getToolbarButton(d_translateTool));
	    ret.add(d_tools.getToolbarButton(d_rotateTool));
	    ret.add(d_tools.getToolbarButton(d_mirrorTool));

	    ret.addSeparator();

	    ret.add(d_tools.getToolbarButton(d_openSpacePolyTool));
	    ret.add(d_tools.getToolbarButton(d_openSpaceRectTool));
	    ret.add(d_tools.getToolbarButton(d_thinWallTool));
	    ret.add(d_tools.getToolbarButton(d_wallTool));
	    ret.add(d_tools.getToolbarButton(d_stairTool1Pt));
	    ret.add(d_tools.getToolbarButton(d_stairTool2Pt));
	    ret.add(d_tools.getToolbarButton(d_newDoorTool));
	    ret.add(d_tools.getToolbarButton(d_newAgentTool));
	    ret.add(d_tools.getToolbarButton(d_newAgentRectTool));

	    // The developer tool button appears only when the "dev" system property is set to any
	    // value.
	    if (System.getProperty("dev") != null)
	    {
    	    ret.add(d_tools.getToolbarButton(d_developerTool));
	    }
	    
	    Utils.noToolBarFocus(ret);

	    return ret;
	}
	
	private final JToolBar createEditToolbar()
	{
	    JToolBar ret = new JToolBar();
	    ret.setFloatable(false);
	    
	    ret.add(d_tools.getToolbarButton(d_floorExtractTool));
	
	    Utils.noToolBarFocus(ret);
	    
	    return ret;
	}
	
	/**
	 * Joins the view, view-option and navigation bars into one row for the top of the panel.
	 */
	private JToolBar getViewOptionsToolBar()
	{
		JToolBar ret = new guiToolBar();
		ret.add(d_viewToolbar);
		ret.addSeparator(); 
		ret.add(d_viewOptionsToolbar);
		ret.addSeparator();
		ret.add(d_navToolbar);
		Utils.noToolBarFocus(ret);
		return ret;
	}

	private JToolBar get3DToolToolBar()
	{
	    JToolBar ret = new guiToolBar();
        ret.add(d_creationToolbar);
        ret.addSeparator();
        ret.add(d_editToolbar);
        return ret;
	}
	
	/**
	 * Top row of toolbars; below it the tool props strip, then the vertical creation/edit bar to
	 * the left of the render component, with the status bar beneath the render component.
	 */
	private JComponent createMainPanel()
	{
		JToolBar toolOptionsToolBar = getViewOptionsToolBar();
		JToolBar toolToolBar3d = get3DToolToolBar();

		toolToolBar3d.setOrientation(SwingConstants.VERTICAL);
		toolToolBar3d.setFloatable(false);
		toolOptionsToolBar.setFloatable(false);

		JPanel pnlRet = new JPanel(new BorderLayout());

		JPanel pnlTop = new JPanel(new BorderLayout());
		pnlTop.add(toolOptionsToolBar, BorderLayout.NORTH);
		pnlTop.add(new JSeparator(SwingConstants.HORIZONTAL), BorderLayout.SOUTH);

		// middle panel
		JPanel middlePanel = new JPanel(new BorderLayout());
		{
			JPanel pnlRender = new JPanel(new BorderLayout());
			pnlRender.setBorder(BorderFactory.createLoweredBevelBorder());
			pnlRender.add(d_renderComp, BorderLayout.CENTER);
			pnlRender.add(d_statusBar, BorderLayout.SOUTH);
			
			JPanel pnlViewTools = new JPanel(new BorderLayout());
			pnlViewTools.add(toolToolBar3d, BorderLayout.WEST);
			pnlViewTools.add(pnlRender, BorderLayout.CENTER);

			// add it all up
			middlePanel.add(d_toolPropsPanel, BorderLayout.NORTH);
			middlePanel.add(pnlViewTools, BorderLayout.CENTER);
		}

		pnlRet.add(pnlTop, BorderLayout.NORTH);
		pnlRet.add(middlePanel, BorderLayout.CENTER);
				
		return pnlRet;
	}

	private JMenu createMainMenu()
	{
	    JMenu ret = new JMenu(Intl.__("View"));
		guiUtil.addSelectableMenuItem(ret, d_showOriginAction);
		guiUtil.addSelectableMenuItem(ret, d_showSnapGridAction);
		
		// Accepts only a positive length (zero excluded) and applies it only on OK with a non-null
		// value; the repaint shows the new spacing.
		ret.add(new AbstractAction(Intl.__("Edit Snap Grid...")){
            public void actionPerformed(ActionEvent e)
            {
                MerlinUDF udf = new MerlinUDF(UnitSystem.LENGTH);
                udf.setValueRange(UnitDoubleVR.above(0.0, SI.METER, false));
                guiInputDlg input = new guiInputDlg(MerlinApp.getApp().getMainFrame(), 
                    Intl.__("Edit Snap Grid"), Intl.__("Snap grid spacing:"), udf, 
                    d_gridSnapper.getSpacing(), UnitDouble.class);
                if (input.doModal() == guiDialog.BUTTON_OK)
                {
                    UnitDouble oVal = (UnitDouble)input.getValue();
                    if (oVal != null)
                    {
                        d_gridSnapper.setSpacing(oVal);
                        d_renderComp.repaint();
                    }
                }
            }
		});

		ret.addSeparator();
        
		// Agent display styles grouped in a submenu.
		JMenu agents = new JMenu(Intl.__("Agents"));
		guiUtil.addMEMenuItems(agents, d_etMD5SimpleDisksAction, d_etMD5SimpleCylAction, d_etMD5SimpleSpheresAction, d_etMD5GenericAction, d_etMD5CasualAction);
		ret.add(agents);
        
        ret.addSeparator();
        
		guiUtil.addSelectableMenuItem(ret, d_showGeomAction);
        
        ret.addSeparator();
		guiUtil.addSelectableMenuItem(ret, d_showNavGeomVisAction);

		ret.add(d_editNavGeomAlphaAction.getMenuItem());
        guiUtil.addSelectableMenuItem(ret, d_showNavMeshTrisAction);
        ret.addSeparator();


        guiUtil.addSelectableMenuItem(ret, d_showGuidesAction);
		guiUtil.addSelectableMenuItem(ret, d_showPointerAction);
        ret.addSeparator();
		
        ret.add(new ColorMgrMenu(Intl.__("Color Scheme"), d_colors));
        
        // Room-colouring and unit-system choices each go into their own submenu.
        JMenu colorRooms = new JMenu(Intl.__("Color Rooms"));
        guiUtil.addMEMenuItems(colorRooms, d_colorByColorAction, d_colorByDensityAction, d_colorByMixedAction);
        ret.add(colorRooms);

        JMenu units = new JMenu(Intl.__("Units"));
        guiUtil.addMEMenuItems(units, UnitsAction.SI_ACTION, UnitsAction.ENGLISH_ACTION);
        ret.add(units);
        
        ret.addSeparator();
		ret.add(d_resetAllHook.getMenuItem());
		ret.add(d_resetToSelectedHook.getMenuItem());
		
		return ret;
	}

	/**
	 * Order matters: scenes and draw modes first, then actions (which read d_drawMode), then
	 * tools, with the composites after the single-function tools they reuse. Cameras, snapper,
	 * toolbars (which need tools and actions), panel and menu follow. Only then come the first
	 * camera, tool and preferences. The data observer is added just before reset.
	 */
	public ModelView(MerlinData data, MerlinColors colors)
	{
		Application app = Application.getApp();

		d_data = data;
		d_colors = colors;

		d_agentRenderer = new AgentRenderer(); 
		
	    // Lifts the whole main scene by Z_RESOLVE_DIST relative to the imported geometry scene,
	    // which gets no such transform here.
	    d_mainScene.setTransform(Util.translateMat(0.0, 0.0, Z_RESOLVE_DIST));
	    d_mainScene.addRenderableObjects(d_agentRenderer);
	    
        // Handles and tool graphics skip lighting and depth tests, so they draw flat and on top of
        // the geometry they annotate.
        d_handleScene.getDrawProps().setLightingEnabled(false);
		d_handleScene.getDrawProps().setDepthTestEnabled(false);
		d_toolScene.getDrawProps().setLightingEnabled(false);
		d_toolScene.getDrawProps().setDrawOutlines(false);
		d_toolScene.getDrawProps().setDepthTestEnabled(false);
		
		d_gridScene.getDrawProps().setDepthTestEnabled(false);
		d_originScene.getDrawProps().setDepthTestEnabled(false);
		
		// Each entry point may return null when it has nothing to show in this view; only non-null
		// ones are kept.
		for (EntryPoint ep : EntryPointFactory.getAll())
		{
			MVEntryPoint mvep = ep.createModelViewEP(d_data, this);
			if (mvep != null)
			{
				d_entryPoints.add(mvep);
			}
		}

		// Must exist before DisplayVisToggleAction is constructed, since that action hides it.
		d_navMeshTris = new NavMeshTriDispMgr(d_data, d_mainScene);
				
		// draw modes
		d_drawMode3d = new DrawMode();
		// Both modes enable lighting; wireframe, textures, outlines and smooth lighting come from
		// that mode's preferences.
		d_drawMode3d.props = new MVDrawProps();
		d_drawMode3d.props.setLightingEnabled(true);
		d_drawMode3d.props.setDrawWireframe(app.getBooleanPreference(DrawWireframeProp3d));
		d_drawMode3d.props.setShowTextures(app.getBooleanPreference(ShowTexturesProp3d));
		d_drawMode3d.props.setDrawOutlines(app.getBooleanPreference(ShowOutlinesProp3d));
		d_drawMode3d.props.setSmoothLightingEnabled(app.getBooleanPreference(UseSmoothLightingProp3d));

		d_drawMode2d = new DrawMode();
		d_drawMode2d.props = new MVDrawProps();
		d_drawMode2d.props.setLightingEnabled(true);
		d_drawMode2d.props.setDrawWireframe(app.getBooleanPreference(DrawWireframeProp2d));
		d_drawMode2d.props.setShowTextures(app.getBooleanPreference(ShowTexturesProp2d));
		d_drawMode2d.props.setDrawOutlines(app.getBooleanPreference(ShowOutlinesProp2d));
		d_drawMode2d.props.setSmoothLightingEnabled(app.getBooleanPreference(UseSmoothLightingProp2d));

		// Starting in 3D means the option actions below take their initial state from the 3D
		// preferences.
		d_drawMode = d_drawMode3d;
		
		// some actions we'll need
		d_showTexturesAction = new ShowTexturesAction(d_drawMode.props.showTextures());
		d_showOutlinesAction = new ShowOutlinesAction(d_drawMode.props.drawOutlines());
		d_useSmoothLightingAction = new UseSmoothLightingAction(d_drawMode.props.useSmoothLighting());
		d_showGuidesAction = new ToolUpdateBoolAction(Intl.__("Show Cursor Guides"), app.getBooleanPreference(ShowGuidesProp));
        d_showPointerAction = new ToolUpdateBoolAction(Intl.__("Show System Mouse"), app.getBooleanPreference(ShowSystemMouseProp));

        // Both filters start selected, meaning nothing is hidden; clearing one registers its
        // filter with the data's display filter.
        d_showNavGeomVisAction = new FilterAction<IEgressObj>(
            Intl.__("Show Navigation Geometry"), guiUtil.loadMerlinIcon("mesh16.png"),
            true, IEgressObj.class, DisplayFilter.FILTER_ALL);
		d_showGeomAction = new FilterAction<IMerlinObj>(Intl.__("Show Imported 3D Geometry"), 
            guiUtil.loadMerlinIcon("composite16.png"), true, IMerlinObj.class, 
            new DescendentFilter(d_data, d_data.sceneGeom));
		d_editNavGeomAlphaAction = new UIHook(new EditNavGeomAlphaAction(), Intl.__("Walkable Area Transparency..."));
        d_showNavMeshTrisAction = new DisplayVisToggleAction();

		d_wireframeAction = new UseWireframeAction(Intl.__("Wireframe"),
            Intl.__("Use Wireframe Rendering for Imported Geometry"), 
		    d_drawMode.props.drawWireframe(), "merlin/icons/wireframe.png", true);
		d_solidAction = new UseWireframeAction(Intl.__("Solid"),
		    Intl.__("Use Solid Rendering for Imported Geometry"),
            !d_drawMode.props.drawWireframe(), "merlin/icons/solid.png", false);

		// shading options are disabled while wireframe is selected
		PropertyChangeListener wfListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Only selection changes matter. Both actions share this listener and each call reads
            // d_wireframeAction, so the result is the same whichever action fired.
            if (!evt.getPropertyName().equals(Action.SELECTED_KEY))
            {
                return;
            }
            boolean isWireframe = d_wireframeAction.isSelected();
            d_showOutlinesAction.setEnabled(!isWireframe);
            d_useSmoothLightingAction.setEnabled(!isWireframe);
            d_showTexturesAction.setEnabled(!isWireframe);
        }
    };
	
		d_wireframeAction.addPropertyChangeListener(wfListener);
		d_solidAction.addPropertyChangeListener(wfListener);
		
		// The colour-by codes are stored under ColorByProp and passed to NavMeshDispMgr.setColorByType.
		d_colorByColorAction = new ColorByAction(EgressCompDisp.COLORBY_SET_COLOR, Intl.__("Default"));
		d_colorByDensityAction = new ColorByAction(EgressCompDisp.COLORBY_OCC_DENSITY, Intl.__("By Occupant Density"));
		d_colorByMixedAction = new ColorByAction(EgressCompDisp.COLORBY_MIXED, Intl.__("Mixed"));
		
		// The types go to AgentRenderer.setAgentType; cylinders start selected.
		d_etMD5GenericAction = new SetEntityTypeAction(Intl.__("Show as Generic"), false, AgentRenderer.ET_MD5_GENERIC);
		d_etMD5CasualAction = new SetEntityTypeAction(Intl.__("Show as People"), false, AgentRenderer.ET_MD5_CASUAL);
		d_etMD5SimpleDisksAction = new SetEntityTypeAction(Intl.__("Show as Disks"), false, AgentRenderer.ET_SIMPLE_DISKS);
		d_etMD5SimpleSpheresAction = new SetEntityTypeAction(Intl.__("Show as Spheres"), false, AgentRenderer.ET_SIMPLE_SPHERES);
		d_etMD5SimpleCylAction = new SetEntityTypeAction(Intl.__("Show as Cylinders"), true, AgentRenderer.ET_SIMPLE_CYL);

		// Both start selected but only show anything once an orthographic camera is active.
		d_showSnapGridAction = new UpdateSnapGridAction(Intl.__("Show Snap Grid"), true);
		d_showOriginAction = new UpdateSnapGridAction(Intl.__("Show Origin"), true);
		
		d_statusBar = new guiStatusBar();
		d_statusMessage = new guiStatusMessage();
		d_statusBar.setStatusMessage(d_statusMessage);

		d_toolPropsPanel = new PropPanel(PropPanel.HORIZONTAL);
		d_toolPropsMap = new IdentityHashMap<Tool, ToolPropsInfo>();
		guiResponder responder = new guiResponder(d_renderComp);
		// Snaps against the model through the main view and the agent renderer.
		d_snapper = new GeomSnapper(d_data, this, d_mainView, d_agentRenderer);
		
		d_tools = new ToolManager(d_renderComp);

		// Registered without a name or icon and placed on no toolbar here; startMakingMeasurements
		// activates it as a temporary tool.
		d_measureTool = new MeasureTool(this);
		d_tools.addTool(d_measureTool, "", "", null);
		d_modalTools.add(d_measureTool);
		
		// Not modal, so selecting it clears the whole tool stack as any navigation tool would.
		d_developerTool = new DeveloperTool(this, d_data);
		d_tools.addTool(d_developerTool, "Dev", "Dev", null);
		
        d_thinWallTool = new ThinWallTool(this, d_data);
        // An entry with no panel and no display still makes activation clear the selection.
        d_toolPropsMap.put(d_thinWallTool, new ToolPropsInfo(d_thinWallTool, null, null));
        addModalTool(d_thinWallTool, 
            Intl.__("Add a Thin Wall"), 
            Intl.__("Add a Thin Wall"), 
            guiUtil.loadMerlinIcon("asplit16.png"));

		// The handle panel and manipulator are shared by the selection function and the handle
		// display; the observer below swaps the handle panel in and out of the props strip.
		HandleManip hndlMan = new HandleManip();
		final HandleManipPanel hndlPanel = new HandleManipPanel(d_data, d_mainView);
		hndlPanel.setProps(hndlMan);
		hndlMan.addObserver(new Observer() {
            private guiPanel nullPanel;
            private boolean showingHandle = false;
		    
    		public void update(Observable o, Object arg)
    		{
    			// Acts only when handle selection changes and when having a handle differs from
    			// what is shown, so repeated notifications cannot overwrite the remembered panel.
    			if (hndlMan.aPropChanged(HandleManip.HANDLE_SELECTED))
    			{
    				boolean hasHandle = (hndlMan.getSelectedHandle() != null);
    				if (hasHandle == showingHandle)
    				{
    					return;
    				}
        			showingHandle = hasHandle;
        			
        			// Restores the remembered panel only if the handle panel is still showing; if
        			// a tool has since put up its own panel, that one stays.
        			if (!hasHandle && (d_toolPropsPanel.getEditorPanel() == hndlPanel))
        			{
    					d_toolPropsPanel.setEditorPanel(nullPanel);
    				}
    				else if (hasHandle)
    				{
    					// Remembers whatever was showing before, so it can come back when the
    					// handle is deselected.
    					nullPanel = d_toolPropsPanel.getEditorPanel();
    					d_toolPropsPanel.setEditorPanel(hndlPanel);
    				}
    			}
    		}
        });
        d_handleDispMgr = new HandleDispMgr(d_handleScene, hndlMan);
        
        d_selFunc = new SelectionFunc(d_renderComp, hndlMan);
        
        d_toolScene.addObjects(d_selFunc.getDisplay());
        d_selectionTool = new SingleFuncTool(this, d_selFunc);
        
        d_tools.addTool(d_selectionTool, Intl.__("Select/Edit"),
            Intl.__("Select/Edit Objects"), guiUtil.loadTheIcon("pointer16.gif"));

        // Modal and on no toolbar here; startChoosingPoints gives it a listener and pushes it as a
        // temporary tool.
        PointPicker pointFunc = new PointPicker(d_data, d_renderComp);
        d_pointPickerTool = new SingleFuncTool(this, pointFunc);
        d_tools.addTool(d_pointPickerTool, Intl.__("Select Point"),
            Intl.__("Select Point"), guiUtil.loadTheIcon("pointer16.gif"));
        d_modalTools.add(d_pointPickerTool);

        OrbitFunc orbitFunc = new OrbitFunc();
        d_orbitTool = new SingleFuncTool(this, orbitFunc);
        d_tools.addTool(d_orbitTool, Intl.__("Rotate"),
            Intl.__("Rotate View"), guiUtil.loadMerlinIcon("orbit.png"));

        // Shares d_selFunc with the selection tool; resetCameras also picks a level view direction
        // while this tool is current.
        d_modGameRoamTool = new ModifiedGameRoamTool(this, d_selFunc);
        d_tools.addTool(d_modGameRoamTool, Intl.__("Roam"), Intl.__("Roam"), guiUtil.loadMerlinIcon("running_man.gif"));

        DragFunc dragFunc = new DragFunc();
        d_dragTool = new SingleFuncTool(this, dragFunc);
        d_tools.addTool(d_dragTool, Intl.__("Drag"), Intl.__("Pan View"), guiUtil.loadTheIcon("drag16.gif"));

        ZoomFunc zoomFunc = new ZoomFunc();
        d_zoomTool = new SingleFuncTool(this, zoomFunc);
        d_tools.addTool(d_zoomTool, Intl.__("Zoom"), Intl.__("Zoom"), guiUtil.loadTheIcon("Zoom16.gif"));

        ZoomBoxFunc zoomBoxFunc = new ZoomBoxFunc();
        d_zoomBoxTool = new SingleFuncTool(this, zoomBoxFunc);
        d_tools.addTool(d_zoomBoxTool, Intl.__("Zoom Box"), Intl.__("Zoom Box"), guiUtil.loadTheIcon("zoombox16.gif"));
        
        // Composite tools has to come after other tools since they depend on them  
        d_compositeViewTool3d = create3DCompositeTool();
        d_tools.addTool(d_compositeViewTool3d, 
            Intl.__("3D Orbit Navigation"), 
            Intl.__("3D Orbit Navigation"), 
            guiUtil.loadMerlinIcon("orbit16.png"));

        d_compositeViewTool2d = create2DCompositeTool();
        d_tools.addTool(d_compositeViewTool2d, Intl.__("Select/Edit"),
            Intl.__("Select/Edit Objects"), guiUtil.loadTheIcon("pointer16.gif"));
        
        // One builder display shared by the polygon, rectangle and wall tools; each activation
        // sets that tool's builder on it before adding it to the main scene.
        PlanarGeomBuilderDisplay geomBuilderDisp = new PlanarGeomBuilderDisplay(d_renderComp);
        // Shown in the props strip by any tool without a ToolPropsInfo entry.
        d_selectionEditorPanel = new SelectionEditorPanel(d_toolPropsPanel, d_data);

        // sub-tools
		WorkingPlane workingPlane = new WorkingPlane(d_data);
		
		// translation tool
        TranslateManip trManip = new TranslateManip();
		// The transform tools keep their displays in d_toolScene permanently. Their props infos
		// use the tool scene with clearSelOnActivate false, since the current selection is what
		// they transform.
		d_translateTool = new TranslateTool(this);
		TranslatePanel trPanel = new TranslatePanel(d_data);
		d_toolScene.addObjects(d_translateTool.getDisplay());
		d_toolPropsMap.put(d_translateTool, new MerlinToolPropsInfo<TranslateManip>(
			d_toolScene, d_translateTool, trPanel, null, trManip, false));
		addModalTool(d_translateTool, 
            Intl.__("Copy/Move Objects"), 
            Intl.__("Copy/Move Objects"), 
            guiUtil.loadMerlinIcon("moveObj16.gif"));
        
        // rotation tool
        RotateManip rotManip = new RotateManip();
        d_rotateTool = new RotateTool(this);
        RotatePanel rotPanel = new RotatePanel(d_data);
        d_toolScene.addObjects(d_rotateTool.getDisplay());
		d_toolPropsMap.put(d_rotateTool, new MerlinToolPropsInfo<RotateManip>(
			d_toolScene, d_rotateTool, rotPanel, null, rotManip, false));
		addModalTool(d_rotateTool, 
            Intl.__("Rotate Objects"), 
            Intl.__("Rotate Objects"), 
            guiUtil.loadMerlinIcon("rotateObj16.gif"));
        
        // mirror tool
        MirrorManip mirManip = new MirrorManip();
        d_mirrorTool = new MirrorTool(this);
        MirrorPanel mirPanel = new MirrorPanel(d_data);
        d_toolScene.addObjects(d_mirrorTool.getDisplay());
		d_toolPropsMap.put(d_mirrorTool, new MerlinToolPropsInfo<MirrorManip>(
			d_toolScene, d_mirrorTool, mirPanel, null, mirManip, false));
		addModalTool(d_mirrorTool, Intl.__("Mir"), Intl.__("Mirror Objects"), 
            guiUtil.loadMerlinIcon("mirror16.png"));

		// One combo model is shared by the polygon and rectangle panels, so both show the same
		// working group.
		NodeComboModel ncm = getNodeComboModel();
		     
		// open space polygon tool
		PolyBuilder polyBuilder = new PolyBuilder(d_data, responder, workingPlane);
		polyBuilder.setBooleanOp(PlanarGeomBuilder.BO_ADD);
		// Panel feature flags are bit values combined with OR.
		NewPolyPanel polyPanel = new NewPolyPanel(d_data, NewPolyPanel.PANEL_ADD_POINT | NewPlanarGeomPanel.PANEL_NAME | NewPlanarGeomPanel.PANEL_ZLOC, ncm);
		d_openSpacePolyTool = new NewPolyTool(this);
		
		d_toolPropsMap.put(d_openSpacePolyTool, new GeomToolPropsInfo<PolyBuilder>(d_openSpacePolyTool, polyPanel,
		      geomBuilderDisp, polyBuilder));
		addModalTool(d_openSpacePolyTool, Intl.__("Add Polygonal Room"),
                Intl.__("Add a Polygonal Room"), guiUtil.loadMerlinIcon("openpoly16.png"));
        
        // open space rect tool
        RectBuilder rectBuilder = new RectBuilder(d_data, responder, workingPlane);
        rectBuilder.setBooleanOp(PlanarGeomBuilder.BO_ADD);
        NewRectPanel rectPanel = new NewRectPanel(d_data, ncm);
        d_openSpaceRectTool = new NewRectTool(this);
		addModalTool(d_openSpaceRectTool, Intl.__("Add Rectanglular Room"),
            Intl.__("Add a Rectangular Room"), guiUtil.loadMerlinIcon("openrect16.png"));
        d_toolPropsMap.put(d_openSpaceRectTool, new GeomToolPropsInfo<RectBuilder>(d_openSpaceRectTool, rectPanel, 
            geomBuilderDisp, rectBuilder));
        
        // wall tool
        WallSubBuilder wallBuilder = new WallSubBuilder(d_data, responder, workingPlane);
                    
        NewWallPanel wallPanel = new NewWallPanel(d_data);
        d_wallTool = new NewWallSubTool(this);
		addModalTool(d_wallTool, Intl.__("Add a Thick Wall"), Intl.__("Add a Thick Wall"), 
            guiUtil.loadMerlinIcon("block16.gif"));
        d_toolPropsMap.put(d_wallTool, new GeomToolPropsInfo<WallSubBuilder>(d_wallTool, wallPanel, 
            geomBuilderDisp, wallBuilder));

        // 2 point stair tool
        d_stairTool2Pt = new NewStairTool2Pt(this);
        addModalTool(d_stairTool2Pt, Intl.__("Create Stairs (2 Pt)"),
            Intl.__("Create stairs between two edges by choosing a point on each"), 
            guiUtil.loadMerlinIcon("astairs216.png"));
        // Stair tools have no display; their builders reach the tool and panel through
        // MerlinToolPropsInfo.setProps.
        TwoPtStairBuilder twoPtStairBuilder = new TwoPtStairBuilder(d_data);
        NewStairPanel<TwoPtStairBuilder> twoPtStairPanel = new NewStairPanel<TwoPtStairBuilder>(false);
        d_toolPropsMap.put(d_stairTool2Pt, new MerlinToolPropsInfo<TwoPtStairBuilder>(d_stairTool2Pt, twoPtStairPanel, null, twoPtStairBuilder));
        
        // 1 point stair tool
        d_stairTool1Pt = new NewStairTool1Pt(this);
        addModalTool(d_stairTool1Pt, Intl.__("Create Stairs (1 Pt)"),
        	Intl.__("Create stairs by choosing one point on an edge"),
            guiUtil.loadMerlinIcon("astairs116.png"));
        OnePtStairBuilder onePtStairBuilder = new OnePtStairBuilder(d_data);
        NewStairPanel<OnePtStairBuilder> onePtStairPanel = new NewStairPanel<OnePtStairBuilder>(true);
        d_toolPropsMap.put(d_stairTool1Pt, new MerlinToolPropsInfo<OnePtStairBuilder>(d_stairTool1Pt, onePtStairPanel, null, onePtStairBuilder));

        // New agent tool.
        AgentDropperDisplay agentDispDropper = new AgentDropperDisplay(d_renderComp, d_agentRenderer);
        d_newAgentTool = new NewAgentTool(this);
        addModalTool(d_newAgentTool, Intl.__("Add an Occupant"),
            Intl.__("Add an Occupant"), guiUtil.loadMerlinIcon("occupant16.png"));
        AgentDropper agDropb = new AgentDropper(d_data);
        NewAgentPanel agentPanel = new NewAgentPanel(d_data);
        d_toolPropsMap.put(d_newAgentTool, new MerlinToolPropsInfo<AgentDropper>(
			d_newAgentTool, agentPanel,
            agentDispDropper, agDropb));

        // New rect agent tool.
        d_newAgentRectTool = new NewAgentRectTool(this, d_data);
        addModalTool(d_newAgentRectTool, Intl.__("Add Rectangular Group of Occupants"),
            Intl.__("Add Rectangular Group of Occupants"), guiUtil.loadMerlinIcon("occ_group16.png"));
        AgentRectDropper agRectDropper = new AgentRectDropper(d_data);
        NewAgentRectPanel agRectPanel = new NewAgentRectPanel(d_data);
        d_toolPropsMap.put(d_newAgentRectTool, new MerlinToolPropsInfo<AgentRectDropper>(d_newAgentRectTool, agRectPanel, null, agRectDropper));
        
        // New door tool
        DoorBuilder doorBuilder = new DoorBuilder(d_data);
        // Built with the main scene, which is also the scene the door tool's props info adds the
        // display to.
        DoorBuilderDisplay doorDisp = new DoorBuilderDisplay(d_mainScene, d_renderComp);
        d_newDoorTool = new NewDoorTool(this);
        addModalTool(d_newDoorTool, Intl.__("dor"), 
            Intl.__("Add a New Door"), guiUtil.loadMerlinIcon("adoor16.png"));
        NewDoorPanel doorPanel = new NewDoorPanel();
        d_toolPropsMap.put(d_newDoorTool, new MerlinToolPropsInfo<DoorBuilder>(d_newDoorTool, doorPanel, 
            doorDisp, doorBuilder));
        
        // 3D floor extraction tool
        FloorExtractor3D extractor3d = new FloorExtractor3D();
        d_floorExtractTool = new FloorExtractionTool(this);
        addModalTool(d_floorExtractTool, Intl.__("Ext"), 
            Intl.__("Extract Floor from Imported Geometry"), guiUtil.loadMerlinIcon("extract16.png"));
        FloorExtractor3DPanel fe3dPanel = new FloorExtractor3DPanel();
       
        d_toolPropsMap.put(d_floorExtractTool, new MerlinToolPropsInfo<FloorExtractor3D>(
            d_floorExtractTool, fe3dPanel, null, extractor3d));
        
        
        // Every editor panel the strip might show is passed to calcPreferredSize, including the
        // handle panel, which is not in the map.
        for (ToolPropsInfo tpi : d_toolPropsMap.values())
        {
            if (tpi.d_panel != null)
            {
                d_toolPropsPanel.calcPreferredSize(tpi.d_panel);
            }
        }
        d_toolPropsPanel.calcPreferredSize(hndlPanel);
        
        // Every tool switch made through the ToolManager goes through updateCurrentTool, which
        // maintains d_toolStack.
        d_tools.addToolChangeListener(new ToolManager.ToolChangeListener() {
			public void toolWillChanged(Tool oldTool, Tool newTool) {				
				ModelView.this.updateCurrentTool(oldTool, newTool);
			}
		});

		initCameras();

		// Default snap spacing of 0.5 m; Edit Snap Grid can change it later.
		d_gridSnapper = new GridSnapper(new UnitDouble(0.5, SI.METER));
		d_gridSnapperDisp = new GridSnapperDisp(d_gridSnapper);
		// Needs d_gridSnapper, d_gridSnapperDisp and both snap actions, all created above.
		updateGridSnapperDisplay();

		d_viewToolbar = createViewToolbar();
		d_viewOptionsToolbar = createViewOptionsToolbar();
		d_navToolbar = createNavToolbar();
		d_creationToolbar = createCreationToolbar();
		d_editToolbar = createEditToolbar();
		
		d_panel = createMainPanel();
		d_menu = createMainMenu();

		// default tool of each draw mode; start in 3D
		d_drawMode2d.currentTool = d_compositeViewTool2d;
		d_drawMode3d.currentTool = d_compositeViewTool3d;
		d_drawMode = d_drawMode3d;

		// Passes null as the event, and that null reaches every entry-point manager that listens
		// for colour changes.
		updateColors(null);

		// Installs the perspective camera, which also selects the 3D draw mode, makes its
		// composite tool current and builds the layouts.
		setMainCamera(d_cameras[CAM_PERSP]);

		d_tools.setCurrentTool(d_drawMode.currentTool);

		updateDrawProps();
		updatePrefs();

		d_renderComp.addComponentListener(new AbstractComponentListener()
		{
			public void componentResized(ComponentEvent e)
			{
				// only first time
				d_renderComp.removeComponentListener(this);

				// At this point the component has its first real size, which resetCameras passes
				// to Camera.reset as the viewport width and height.
				resetCameras(d_cameras);
				d_renderComp.repaint();
			}
		});

		d_colors.addColorChangedListener(this);
		
		// The preference is inverted: when vertex buffers are on, immediate drawing is off.
		forceImmediate(!app.getBooleanPreference("ModelView.useVertexBuffers"));
		useHardwareSkinning(app.getBooleanPreference("ModelView.useHardwareSkinning"));

        // With no stored value, none of the three colour actions is selected, and savePreferences
        // then stores COLORBY_MIXED.
        Integer i = app.getIntPreference(ColorByProp);
        if (i != null)
        {
            int n = i.intValue();
            switch (n)
            {
                case EgressCompDisp.COLORBY_OCC_DENSITY:
                    d_colorByDensityAction.setSelected(true);
                    break;
                case EgressCompDisp.COLORBY_MIXED:
                    d_colorByMixedAction.setSelected(true);
                    break;
                // Any other code falls back to default colouring.
                default:
                    d_colorByColorAction.setSelected(true);                    
            }
        }
        
        // Sets transform-tool availability from whatever is already selected.
        updateTransformToolEnabled();
		d_data.getEvents().addObserver(this);

		// Restores the filters and refits the cameras once everything is built.
		reset();
	}
	
	public void repaint()
	{
	    d_renderComp.repaint();
	}
	
	public ModelScene getMainScene()
	{
		return d_mainScene;
	}

	public ModelScene getImportedGeomScene()
	{
		return d_importedGeomScene;
	}

	public ModelScene getBGImageScene()
	{
	    return d_bgimageScene;
	}
	
	public RenderFile getScreenshotGenerator()
	{
		return d_renderFile;
	}
	
	public AgentRenderer getAgentRenderer()
	{
	    return d_agentRenderer;
	}
	
	/**
	 * True only when the current mode draws wireframe and obj lies under the imported scene
	 * geometry; model objects never report wireframe.
	 */
	public boolean isWireframe(Object obj)
	{
		return d_drawMode.props.drawWireframe()
           && d_data.hierarchy.isDescendent(d_data.sceneGeom, obj);
	}
	
    /**
     * Both steps run on the event thread: directly when already there, otherwise through
     * invokeLater. The picker gets the listener and snapping setting before it becomes the current
     * tool.
     */
    public void startChoosingPoints(final IPointPickListener listener, final boolean snap)
    {
        Runnable run = new Runnable() {
        public void run()
        {
            ((PointPicker)d_pointPickerTool.getFunction()).setListener(listener);
            d_pointPickerTool.setSnappingEnabled(snap);
            beginTempTool(d_pointPickerTool);
        }};
        
        if (EventQueue.isDispatchThread())
        {
            run.run();
        }
        else
        {
            EventQueue.invokeLater(run);
        }
    }
    
    /**
     * Same thread hand-off as startChoosingPoints, ending whichever tool is on top of the stack.
     */
    public void stopChoosingPoints()
    {
        if (EventQueue.isDispatchThread())
        {
            endTempTool();
        }
        else
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    endTempTool();
                }
            });
        }
    }
    
    /**
     * Switches tools directly, with none of the thread hand-off the point-picking methods use.
     */
    public void startMakingMeasurements(MeasureTool.IMeasureListener listener)
    {
        d_measureTool.setListener(listener);
        beginTempTool(d_measureTool);
    }
    
    public void stopMakingMeasurements()
    {
        endTempTool();
    }
    
    /**
     * Disables stack clearing for this one switch, so the temporary tool is pushed on top of the
     * current one rather than replacing it. E.g. stack [3D composite, rotate] becomes [3D
     * composite, rotate, point picker]. With d_nextToolSticky false, a modal temporary tool is
     * pushed non-sticky.
     */
    private void beginTempTool(Tool tool)
    {
        d_cancelToolStack = false;
        d_nextToolSticky = false;
        d_tools.setCurrentTool(tool);
        d_cancelToolStack = true;
        d_nextToolSticky = false;
    }
    
    private void endTempTool()
    {
        // Requires a non-empty stack, since Stack.peek throws EmptyStackException otherwise.
        // Finishing with the override returns to the tool underneath even when the top entry is
        // sticky.
        toolFinished(d_toolStack.peek().tool, true);
    }
	
	private void updateTransformToolEnabled()
	{
        // set up transform tools based on selection
        Set<ITransformable> transforms = d_data.selection.getDeepSelected(ITransformable.class);
        // The translate, rotate and mirror tools are enabled exactly when at least one
        // ITransformable is deep-selected.
        boolean trEnabled = !transforms.isEmpty();
        Tool tmpTools[] = new Tool[] {d_translateTool, d_rotateTool, d_mirrorTool};
        for (Tool tool : tmpTools)
        {
        	d_tools.getToolAction(tool).setEnabled(trEnabled);
        }
        
        // set up transform manipulator subject
        Tool currentTool = d_tools.getCurrentTool();
        // A transform tool that is already active gets the new selection as its manipulator's
        // subject, so it follows selection changes made while it is in use.
        if (currentTool instanceof ATransformTool)
        {
            ((ATransformManip)((ATransformTool)currentTool).props()).setSelection(
                transforms);
        }
	}
	
	/**
	 * Turns both visibility filters back on, re-runs updateCurrentTool for the current tool (which
	 * also rebuilds the tool stack) and refits every camera.
	 */
	public void reset()
	{
		d_showNavGeomVisAction.setSelected(true);
		d_showGeomAction.setSelected(true);
		updateCurrentTool();
		resetCameras(d_cameras);
	}
	
	public void update(Events events)
	{
        // update transform tool actions enabled or not
        for (EventChannel c : events.getAffectedChannels(ITransformable.class))
        {
            // Transform availability is recomputed once per batch, on the first ITransformable
            // channel with additions, removals or a selection change.
            if (c.hasAddedObjs() || c.hasRemovedObjs() 
                || c.containsChange(MerlinData.SELECTION_CHANGED))
            {
                updateTransformToolEnabled();
                break;
            }
        }
		
		boolean shouldReset = false;
		for (EventChannel ec : events.getAffectedChannels(MerlinData.class))
		{
			// A reset is needed when any MerlinData channel reports an import or a model load.
			shouldReset |= ec.containsChange(Import.MODEL_IMPORTED) || 
            				ec.containsChange(MerlinData.MODEL_LOADED);
		}
		
		for (MVEntryPoint ep : d_entryPoints)
		{
			for (IMerlinDispMgr mgr : ep.managers)
			{
				mgr.update(events);
			}
		}
        d_navMeshTris.update(events);
		
		// Runs after the managers have handled the batch, so the camera fit measures scenes they
		// have already refreshed.
		if (shouldReset)
		{
			reset();
		}
		
		d_renderComp.repaint();
	}
	
	public JComponent getMainPanel()
	{
		return d_panel;
	}

	public JMenu getMainMenu()
	{
		return d_menu;
	}

	public RenderComponent getRenderComp()
    {
        return d_renderComp;
    }

	public MerlinColors getColors()
    {
        return d_colors;
    }
    
    public guiStatusMessage getStatusMessage()
    {
        return d_statusMessage;
    }
    
    public GeomSnapper getSnapper()
    {
        return d_snapper;
    }
    
	public QuickSaveRestoreLayer getQSRLayer()
	{
		return d_sceneSaveRestoreLayer;
	}

	/**
	 * Pushes the current draw mode to the scenes. Imported geometry gets the mode's props object
	 * itself, so later toggles take effect without another call here.
	 */
	private void updateDrawProps()
	{
		d_importedGeomScene.setDrawProps(d_drawMode.props);
        // Every call to these three setters stores false, so model objects in the main scene never
        // draw as wireframe or with outlines, whatever the mode says.
        d_mainScene.setDrawProps(new MVDrawPropsClone(d_drawMode.props) {
            public void setDrawWireframe(boolean val) { super.setDrawWireframe(false); }
            public void setDrawOutlines(boolean val) { super.setDrawOutlines(false); }
            public void setDrawSelectedFaceOutlines(boolean val) { super.setDrawSelectedFaceOutlines(false); }
        });

        MVDrawProps props;
        // The orthographic background image is drawn unlit with default props; in perspective it
        // follows the mode's props without outlines or wireframe.
        if (d_mainView.getCamera() instanceof OrthoCamera)
        {
            props = new MVDrawProps();
            props.setDrawOutlines(false);
            props.setDrawWireframe(false);
            props.setLightingEnabled(false);
        }
        else
        {
            props = (MVDrawProps)d_drawMode.props.clone();
            props.setDrawOutlines(false);
            props.setDrawWireframe(false);
        }
        d_bgimageScene.setDrawProps(props);
        
        // sync me!
		d_wireframeAction.setSelected(d_drawMode.props.drawWireframe());
		d_solidAction.setSelected(!d_drawMode.props.drawWireframe());
		d_useSmoothLightingAction.setSelected(d_drawMode.props.useSmoothLighting());
		d_showTexturesAction.setSelected(d_drawMode.props.showTextures());
		d_showOutlinesAction.setSelected(d_drawMode.props.drawOutlines());
	}

	private void updatePrefs()
	{
		Application.getApp();
	}
	
	/**
	 * Smooth lighting defaults on in 3D and off in 2D; room colouring defaults to
	 * COLORBY_SET_COLOR.
	 */
	public static void getDefaultPreferences(Properties prefs)
	{
		prefs.setProperty(DrawWireframeProp3d, Boolean.FALSE.toString());
		prefs.setProperty(ShowTexturesProp3d, Boolean.TRUE.toString());
		prefs.setProperty(ShowOutlinesProp3d, Boolean.FALSE.toString());
		prefs.setProperty(UseSmoothLightingProp3d, Boolean.TRUE.toString());

		prefs.setProperty(DrawWireframeProp2d, Boolean.FALSE.toString());
		prefs.setProperty(ShowTexturesProp2d, Boolean.TRUE.toString());
		prefs.setProperty(ShowOutlinesProp2d, Boolean.FALSE.toString());
		prefs.setProperty(UseSmoothLightingProp2d, Boolean.FALSE.toString());

		prefs.setProperty(ShowSystemMouseProp, Boolean.TRUE.toString());
		prefs.setProperty(ShowGuidesProp, Boolean.TRUE.toString());
		
		prefs.setProperty(ColorByProp, Integer.toString(EgressCompDisp.COLORBY_SET_COLOR));
	}

	/**
	 * Writes both draw modes, not just the current one, so each keeps its own settings between
	 * sessions.
	 */
	public void savePreferences()
	{
		Application app = Application.getApp();

		app.setBooleanPreference(ShowSystemMouseProp, d_showPointerAction.isSelected());
		app.setBooleanPreference(ShowGuidesProp, d_showGuidesAction.isSelected());

	    app.setBooleanPreference(DrawWireframeProp3d, d_drawMode3d.props.drawWireframe());
		app.setBooleanPreference(ShowTexturesProp3d, d_drawMode3d.props.showTextures());
		app.setBooleanPreference(ShowOutlinesProp3d, d_drawMode3d.props.drawOutlines());
		app.setBooleanPreference(UseSmoothLightingProp3d, d_drawMode3d.props.useSmoothLighting());

	    app.setBooleanPreference(DrawWireframeProp2d, d_drawMode2d.props.drawWireframe());
		app.setBooleanPreference(ShowTexturesProp2d, d_drawMode2d.props.showTextures());
		app.setBooleanPreference(ShowOutlinesProp2d, d_drawMode2d.props.drawOutlines());
		app.setBooleanPreference(UseSmoothLightingProp2d, d_drawMode2d.props.useSmoothLighting());

        // Reverse of the constructor's mapping.
        int i;
        if (d_colorByColorAction.isSelected())
        {
            i = EgressCompDisp.COLORBY_SET_COLOR;
        }
        else if (d_colorByDensityAction.isSelected())
        {
            i = EgressCompDisp.COLORBY_OCC_DENSITY;
        }
        else
        {
            i = EgressCompDisp.COLORBY_MIXED;
        }
        app.setPreference(ColorByProp, Integer.toString(i));
	}

    /**
     * The axes background takes the first gradient colour's components at alpha 0.9: e.g. c0
     * components (0.2, 0.3, 0.4, 1.0) give (0.2, 0.3, 0.4, 0.9). The event, which may be null, is
     * then forwarded to each manager that is a ColorChangedListener.
     */
    public void updateColors(ColorChangedEvent e) 
	{ 
		Color c0 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR);
		Color c1 = d_colors.getColor(MerlinColors.BACKGROUND_COLOR2);
		((GradientBG)d_bgColorScene.getBackground()).setColors(c0, c1);

		{
			float[] fc = new float[4];
			c0.getComponents(fc);

			Color c = new Color(fc[0], fc[1], fc[2], 0.9f);
			d_axes.setBackgroundColor(c);
			d_axes.setAxisColor(d_colors.getColor(MerlinColors.AXIS_COLOR));
			d_axes.setBoxColor(d_colors.getColor(MerlinColors.AXIS_BOX_COLOR));
	        d_axes.setTextColor(d_colors.getColor(MerlinColors.AXIS_TEXT_COLOR));
			
	        d_origin.setColor(d_colors.getColor(MerlinColors.ORIGIN2D_COLOR));
	        
	        d_gridSnapperDisp.setColors(
	        	d_colors.getColor(MerlinColors.SNAP_TO_GRID_COLOR),
	        	d_colors.getColor(MerlinColors.SNAP_TO_POINTS_COLOR));
		}
			
		for (MVEntryPoint ep : d_entryPoints)
		{
			for (IMerlinDispMgr mgr : ep.managers)
			{
				if (mgr instanceof ColorChangedListener)
				{
					((ColorChangedListener)mgr).colorChanged(e);
				}
			}
		}
	}

	/**
	 * Acts only when turned on, so deselecting one style leaves the agent type to whichever style
	 * is selected next.
	 */
	private class SetEntityTypeAction extends SetPropAction
	{
		private final int d_type;
		
		public SetEntityTypeAction(String name, boolean selected, int type)
		{
			super(selected, name, null);
			d_type = type;
		}

		@Override
        protected void setProp(boolean on)
		{
			if (!on)
			{
				return;
			}

            d_agentRenderer.setAgentType(d_type);
		}
	}

	/**
	 * Base for toggles that change render settings. work holds the read lock only around setProp,
	 * then repaints and flushes the native manager, all inside a wait cursor.
	 */
	private abstract class SetPropAction extends AMerlinBoolAction
	{
		public SetPropAction(boolean selected, String name, String iconResName)
		{
		    super(false, name, selected, 
		        iconResName == null ? null : new ImageIcon(
                    ClassLoader.getSystemResource(iconResName)));
		    putValue(AbstractAction.SHORT_DESCRIPTION, name);
		}
		
		@Override
		protected void work(MerlinData data, boolean enabled)
		{
			Application.getApp().beginWaitCursor();
			data.beginRead();
			try
			{
				setProp(enabled);
			}
			finally
			{
				data.endRead();
			}
			repaint();
			Native.manager.flush();
			Application.getApp().endWaitCursor();
		}
		
		protected abstract void setProp(boolean on);
	}

	/**
	 * Two instances, one per value; only the one that becomes selected writes its value into the
	 * current draw mode, so a deselection changes nothing.
	 */
	private class UseWireframeAction extends BooleanAction
    {
        private final boolean d_wireframe;

        public UseWireframeAction(String name, String tooltip, boolean selected, 
            String iconResName, boolean wireframe)
        {
            super(name, selected, new ImageIcon(ClassLoader
                .getSystemResource(iconResName)));
            putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);
            d_wireframe = wireframe;
        }

        protected void stateChanged()
        {
            if (isSelected())
            {
                d_drawMode.props.setDrawWireframe(d_wireframe);
                d_renderComp.repaint();
            }
        }
    }

	/**
	 * Writes only to the current draw mode's props; the other mode keeps its own value.
	 */
	private class ShowTexturesAction extends SetPropAction
	{
		public ShowTexturesAction(boolean selected)
		{
			super(selected, Intl.__("Show Textures"), "merlin/icons/textures.png");
		}
		
		@Override
		protected void setProp(boolean on)
		{
			d_drawMode.props.setShowTextures(on);
		}
	}

	private class ShowOutlinesAction extends SetPropAction
	{
		public ShowOutlinesAction(boolean selected)
		{
		    super(selected, Intl.__("Show Object Outlines for Imported Geometry"), 
		        "merlin/icons/outlines.png");
		}
		
		@Override
		protected void setProp(boolean on)
		{
			d_drawMode.props.setDrawOutlines(on);
		}
	}

	private class UseSmoothLightingAction extends SetPropAction
	{
		public UseSmoothLightingAction(boolean selected)
		{
		    super(selected, Intl.__("Use Smooth Lighting"), "merlin/icons/shaded.png");
		}
		
		@Override
		protected void setProp(boolean on)
		{
			d_drawMode.props.setSmoothLightingEnabled(on);
		}
	}

	/**
	 * Re-runs updateCurrentTool so the current CursorTool picks up the guide and pointer settings;
	 * this also rebuilds the tool stack for the current tool.
	 */
	private class ToolUpdateBoolAction extends AMerlinBoolAction
	{
		public ToolUpdateBoolAction(String name, boolean selected)
		{
			super(false, name, selected);
		}

		@Override
		protected void work(MerlinData data, boolean enabled)
		{
			data.beginRead();
			try
			{
				updateCurrentTool();
			}
			finally
			{
				d_data.endRead();
			}
			d_renderComp.repaint();
		}
	}

	/**
	 * Hides objects of d_type that match d_filter while unselected. The filter is registered or
	 * removed under the write lock, because the display filter is part of the model data.
	 */
	private class FilterAction<T extends IMerlinObj> extends AMerlinBoolAction
	{
		private final Class<T> d_type;
		private final IObjectFilter<T> d_filter;
		
		public FilterAction(String name, Icon icon, boolean selected, Class<T> type,
            IObjectFilter<T> filter)
		{
			super(true, name, selected, icon);
			d_type = type;
			d_filter = filter;
		}
		
		@Override
		protected void work(MerlinData data, boolean enabled)
		{
			Application.getApp().beginWaitCursor();
			data.beginWrite();
			try
			{

				if (!enabled)
				{
					data.displayFilter.registerFilter(d_type, d_filter);					
				}
				else
				{
					data.displayFilter.removeFilter(d_type, d_filter);
				}
			}
			finally
			{
				data.endWrite();
			}
			Application.getApp().endWaitCursor();
		}
	}
	
	/**
	 * Matches every object the data hierarchy reports as a descendant of the given ancestor; used
	 * with sceneGeom so that one toggle hides all imported geometry.
	 */
	private static class DescendentFilter implements IObjectFilter<IMerlinObj>
	{
		private final MerlinData d_data;
		private final IMerlinObj d_root;
		
		public DescendentFilter(MerlinData data, IMerlinObj ancestor)
		{
			d_data = data;
			d_root = ancestor;
		}

		public boolean shouldFilter(IMerlinObj obj)
		{
			return d_data.hierarchy.isDescendent(d_root, obj);
		}
	}
	
    /**
     * Asks for a value from 0.1 to 1.0 inclusive and stores it as walkableAreaAlpha under the
     * write lock. Calling colorChanged(null) on the egress entry point's NavMeshDispMgr instances
     * then rebuilds their colours with the new alpha.
     */
    public class EditNavGeomAlphaAction extends AMerlinOp
    {
        @Override
        public void run(MerlinApp app, MerlinData data)
        {
            guiInputDlg input = new guiInputDlg(app.getMainFrame(), Intl.__("Walkable Area Transparency"),
                Intl.__("Transparency (0=clear, 1=solid):"), Double.valueOf(data.walkableAreaAlpha), 
                DoubleVR.between(0.1, 1.0, true, true), Double.class);
            if (input.doModal() == guiDialog.BUTTON_OK)
            {                
                data.beginWrite();
                data.walkableAreaAlpha = ((Double)input.getValue()).floatValue();
                data.endWrite();
                
                for (IMerlinDispMgr mgr : EntryPointFactory.get(IEgressComp.class).mvEntryPoint.managers)
                {
                    if (mgr instanceof NavMeshDispMgr)
                    {
                        ((NavMeshDispMgr)mgr).colorChanged(null);
                    }
                }

                repaint();
            }
        }
    }
    
	/**
	 * Starts unselected and hides the triangle display at construction, so the action and the
	 * display agree from the start.
	 */
	private class DisplayVisToggleAction extends AMerlinBoolAction
	{
		public DisplayVisToggleAction()
		{
		    super(false, Intl.__("Show Mesh Triangles"), false);
		    d_navMeshTris.setVisible(false);
		}
		
		@Override
		protected void work(MerlinData data, boolean enabled)
		{
		    data.beginRead();
		    try
		    {
				d_navMeshTris.setVisible(enabled);
		    }
		    finally
		    {
		        data.endRead();
		    }
			repaint();
		}
	}

	/**
	 * Shared by the snap-grid and origin toggles; both recompute the whole grid/origin state.
	 */
	private class UpdateSnapGridAction extends AMerlinBoolAction
	{
		public UpdateSnapGridAction(String name, boolean selected)
		{
			super(false, name, selected);
		}
		
		@Override
		protected void work(MerlinData data, boolean enabled)
		{
			updateGridSnapperDisplay();
			repaint();
		}
	}

    /**
     * Fits only the camera the main view is using.
     */
    public void resetCurrentCamera()
    {
        resetCameras(d_mainView.getCamera());
    }
    
	/**
	 * Fits the given cameras to the combined bounds of the main, imported-geometry,
	 * background-image and handle scenes.
	 */
	public void resetCameras(Camera... cameras)
	{
	    BoundsCalculator bc = new BoundsCalculator();
	    bc.add(d_mainScene);
	    bc.getBounds();
	    bc.add(d_importedGeomScene);
	    bc.getBounds();
	    bc.add(d_bgimageScene);
	    bc.add(d_handleScene);
        resetCameras(bc.getBounds(), cameras);
	}

    public void resetCurrentCamera(Collection<?> objsToFit)
    {
        resetCameras(objsToFit, d_mainView.getCamera());
    }
	
    /**
     * Fits to the union of the IGeom boxes in objsToFit and the boxes that each entry point's
     * AgentDispMgr reports for the EgressAgents among them. An empty collection falls back to
     * fitting everything.
     */
    public void resetCameras(Collection<?> objsToFit, Camera... cameras)
	{
	    if (objsToFit.isEmpty())
	    {
	        resetCameras(cameras);
	        return;
	    }
	    
	    AABox box = new AABox();
	    for (Iterator i = new FilteredCollection(objsToFit, IGeom.class).iterator(); 
	        i.hasNext();)
        {
            IGeom g = (IGeom)i.next();
            AABox gBox = g.getBoundingBox();
            box.add(gBox);
        }
	    
        Collection<EgressAgent> agents = new FilteredCollection(objsToFit, EgressAgent.class);
	    for (MVEntryPoint ep : d_entryPoints)
        {
            for (Iterator i = new FilteredCollection(ep.managers, AgentDispMgr.class).iterator();
                i.hasNext();)
            {
                AgentDispMgr adm = (AgentDispMgr)i.next();
                AABox abox = adm.getBoundingBox(agents);
                box.add(abox);
            }
        }
	    
        resetCameras(box, cameras);
	}

    private void resetCameras(AABox box, Camera... cameras)
    {
        Vector3d viewDir;
        Vector3d up;
        
        // While roaming the camera looks along +y with +z up, a level view; otherwise it looks
        // down -z with +y up.
        if (d_tools.getCurrentTool() == d_modGameRoamTool) 
        {
        	viewDir = new Vector3d(0, 1, 0);
        	up = new Vector3d(0, 0, 1);
        } 
        else 
        {
        	viewDir = new Vector3d(0, 0, -1);
        	up = new Vector3d(0, 1, 0);
        }
        
        // extend the box up by the main scene's z offset
        AABox boxFlat = new AABox(
            box.getMinX(), box.getMinY(), box.getMinZ(),
            box.getMaxX(), box.getMaxY(), box.getMaxZ() + Z_RESOLVE_DIST);
        for (Camera camera : cameras)
        {
            // A fresh copy per camera, so whatever ensureValidForReset does to its box stays with
            // that camera.
            AABox cameraBox = new AABox(boxFlat);
            camera.ensureValidForReset(cameraBox, 5.0);

            camera.reset(viewDir, up, cameraBox, d_renderComp.getWidth(), d_renderComp
                .getHeight());
        }
    }

    // op for resets
    private class ResetToAllObjectsAction extends AMerlinOp
	{
		public ResetToAllObjectsAction()
		{
		}
		
		@Override
		public void run(MerlinApp app, MerlinData data)
		{
			data.beginRead();
			try
			{
                resetCurrentCamera();
			}
			finally
			{
				data.endRead();
			}
			d_renderComp.repaint();
		}
	}

    public UIHook getResetViewOp()
    {
        return d_resetAllHook;
    }
    
    public UIHook getResetViewToSelOp()
    {
        return d_resetToSelectedHook;
    }
    
	// op for resets
	private class ResetToSelectedObjectsAction extends AMerlinOp
	{
		public ResetToSelectedObjectsAction()
		{
		}
		
		@Override
		public void run(MerlinApp app, MerlinData data)
		{
		    data.beginRead();
			try
			{
                resetCurrentCamera(data.selection.getDeepSelected(IGeom.class, EgressAgent.class));
			}
            finally
			{
				data.endRead();
			}
		
			d_renderComp.repaint();
		}
	}

	// switches the main camera
	private class ChangeViewListener extends AMerlinBoolAction {
		private int d_camera;

		public ChangeViewListener(String name, String tooltip, String iconName, int camera) {
			super(false, name, false, new ImageIcon(ClassLoader.getSystemResource(iconName)));
			putValue(AbstractAction.SHORT_DESCRIPTION, tooltip);

			d_camera = camera;
		}

		protected void work(MerlinData data, boolean enabled) {
			if (!enabled) {
				return;
			}
			setMainCamera(d_cameras[d_camera]);
			d_renderComp.repaint();
		}
	}
    
	/**
	 * Finishes the current tool first so no tool stays mid-operation across the camera change,
	 * then moves every scene to the new camera. Layout, draw props, tool state and grid display
	 * are rebuilt under the read lock, and the navigation toolbar is refilled afterwards.
	 */
	public void setMainCamera(Camera cam)
	{
		stopCurrentTool();
		
		d_mainScene.setCamera(cam);
		d_importedGeomScene.setCamera(cam);
		d_bgimageScene.setCamera(cam);
		d_gridScene.setCamera(cam);
		d_originScene.setCamera(cam);
		d_axes.setBaseCamera(cam);
		d_handleScene.setCamera(cam);
		d_toolScene.setCamera(cam);
		
		boolean is2D = cam instanceof OrthoCamera;
		
		d_data.beginRead();
		try
		{
			// Switching mode restores the tool that mode last used.
			d_drawMode = is2D ? d_drawMode2d : d_drawMode3d;
			d_tools.setCurrentTool(d_drawMode.currentTool);

			// The ground-placement tools stay enabled in perspective and in any orthographic view
			// whose view vector Util3D.areParallel, within 1e-6, does not report as parallel to
			// the z = 0 plane.
			Plane3d ground = new Plane3d(0, 0, 1, 0);
			boolean groundOK = (!is2D) ||
							   !Util3D.areParallel(ground, cam.getViewVector(), 1e-6);
			
			enableTool(d_newAgentTool, groundOK);
			enableTool(d_newAgentRectTool, groundOK);
			enableTool(d_newDoorTool, groundOK);
			enableTool(d_openSpacePolyTool, groundOK);
			enableTool(d_openSpaceRectTool, groundOK);
			enableTool(d_thinWallTool, groundOK);
			enableTool(d_wallTool, groundOK);
            enableTool(d_stairTool2Pt, groundOK);
            enableTool(d_stairTool1Pt, groundOK);
            
            d_gridSnapper.setCamera(cam);
			
			// Runs after the scene cameras are set, because updateLayout replaces some of them
			// with its camera copy.
			updateLayout();
			updateDrawProps();
			updateCurrentTool();
			updateGridSnapperDisplay();
		}
		finally
		{
			d_data.endRead();
		}
		
		updateNavToolbar(d_navToolbar);
	}

	/**
	 * Cancels the current tool, then finishes it with the override, so a sticky tool is popped as
	 * well.
	 */
	private void stopCurrentTool()
	{
		Tool tool = d_tools.getCurrentTool();
		if (tool != null)
		{
			tool.cancel();
			toolFinished(tool, true);
		}
	}
	
	private void updateCurrentTool()
	{
		// Passing the current tool as both old and new re-applies cursor settings and rebuilds the
		// stack for it.
		updateCurrentTool(d_tools.getCurrentTool(), d_tools.getCurrentTool() );		
	}

    /**
     * Keeps d_toolStack in step with tool switches. Example: stack [3D composite, translate] and
     * the user picks rotate (modal): translate is cancelled and ended, leaving [3D composite,
     * rotate]. Picking zoom (not modal) empties the stack and leaves [zoom].
     */
    private void updateCurrentTool(Tool oldTool, Tool newTool)
    {
        // if we are using a "modal" tool, then clear the tool stack until this
        // tool is one up from the bottom
        boolean isModal = d_modalTools.contains(newTool);
        if (d_cancelToolStack)
        {
            int minSize = isModal ? 1 : 0;
            while (d_toolStack.size() > minSize)
            {
                ToolMode tmode = d_toolStack.pop();
                tmode.tool.cancel();
                tmode.end();
            }
        }

        // Cursor tools get the guide and pointer settings and the main view, and become the tool
        // layer's active tool.
        if (newTool instanceof CursorTool)
        {
            CursorTool ct = (CursorTool)newTool;
            ct.setGuidesVisible(d_showGuidesAction.isSelected());
            ct.setPointerVisible(d_showPointerAction.isSelected());
            ct.setView(d_mainView);
            d_toolLayer.setActiveTool(ct);
        }
        // Remembered per draw mode, so returning to this mode restores the tool.
        d_drawMode.currentTool = newTool;

        // non-modal tools are always sticky; modal ones only when requested
        if (newTool != null)
        {
            // A non-modal tool is always sticky and cannot be toggled; a modal tool is sticky only
            // when d_nextToolSticky asks for it, and the user can toggle it.
            ToolMode tmode = new ToolMode(newTool, d_nextToolSticky || !isModal, isModal);
            d_toolStack.push(tmode);
            tmode.begin();
        }
    }

	/**
	 * Colour-scheme callback registered in the constructor.
	 */
	public void colorChanged(ColorChangedEvent event)
	{
		updateColors(event);
		d_renderComp.repaint();
	}
	
	/**
	 * Disabling the current tool falls back to the tool at the bottom of the stack, the base tool.
	 */
	private void enableTool(Tool tool, boolean enable)
	{
		d_tools.getToolAction(tool).setEnabled(enable);
		if (!enable && (d_tools.getCurrentTool() == tool))
		{
		    assert(!d_toolStack.isEmpty());
		    d_tools.setCurrentTool(d_toolStack.firstElement().tool);
		}
	}
	
	private boolean canUseTool(Tool tool)
	{
        Camera c = d_mainView.getCamera();
        boolean isOrtho = (d_mainView.getCamera() instanceof OrthoCamera);
        Plane3d ground = new Plane3d(0, 0, 1, 0);
        boolean viewParallelToGround = isOrtho && Util3D.areParallel(ground, c.getViewVector(), 1e-6);
        return (!viewParallelToGround || !d_modalTools.contains(tool));
	}
	
	/**
	 * Grid and origin show only in orthographic views. For example, with grid off and origin on,
	 * only the origin is drawn, its snap targets join the locator's search geometry, and the
	 * snapper goes origin-only. With both off, the snap targets are removed from the search.
	 */
	private void updateGridSnapperDisplay()
	{
        boolean isOrtho = (d_mainView.getCamera() instanceof OrthoCamera);
        boolean showGrid = isOrtho && d_showSnapGridAction.isSelected();
        boolean showOrigin = isOrtho && d_showOriginAction.isSelected();
        boolean searching = (showGrid || showOrigin);
        
        if (showGrid)
        {
            d_gridScene.addRenderableObjects(d_gridSnapperDisp);
        }
        else
        {
            d_gridScene.removeRenderableObjects(d_gridSnapperDisp);
        }

        if (showOrigin)
        {
            d_originScene.addRenderableObjects(d_origin);
        }
        else
        {
            d_originScene.removeRenderableObjects(d_origin);
        }
        
        if (searching)
        {
            d_data.geomLocation.getLocator().addSearchGeom(d_gridSnapper.getSnappers());
        }
        else
        {
            d_data.geomLocation.getLocator().removeSearchGeom(d_gridSnapper.getSnappers());
        }
        
        d_gridSnapper.setOriginOnly(showOrigin && (!showGrid));
	}
	
	/**
	 * Acts only when selected, pushing its colour-by code to the NavMeshDispMgr instances of the
	 * egress entry point under the read lock.
	 */
	private class ColorByAction extends AMerlinBoolAction
	{
	    private final int d_colorByType;
	    
	    public ColorByAction(int colorByType, String name)
	    {
	        super(false, name, false);
	        d_colorByType = colorByType;
	    }

        @Override
        protected void work(MerlinData data, boolean enabled)
        {
            if (!enabled)
            {
                return;
            }
            
            data.beginRead();
            try
            {
                setMode();
            }
            finally
            {
                data.endRead();
            }
            repaint();
        }
	    
	    private void setMode()
	    {
	        for (IMerlinDispMgr mgr : EntryPointFactory.get(IEgressComp.class).mvEntryPoint.managers)
	        {
	            if (mgr instanceof NavMeshDispMgr)
	            {
	                ((NavMeshDispMgr)mgr).setColorByType(d_colorByType);
	            }
	        }
	    }
	}
	
	/**
	 * Returns to the tool below a finished one. Without the override a sticky top entry stays put,
	 * and the base tool alone never pops. Example: [3D composite, translate] with translate
	 * finishing gives back [3D composite].
	 */
	public void toolFinished(Tool tool, boolean overrideSticky)
	{
	    if (d_toolStack.size() < 2)
	    {
	        return;
	    }
	    
	    if (!overrideSticky && d_toolStack.peek().isSticky())
	    {
	        return;
	    }
	    
	    ToolMode tmp = d_toolStack.pop();
	    assert(tmp.tool == tool);
	    tmp.end();
	    
        // The tool below is popped and pushed again through setCurrentTool with stack clearing
        // off. Its stickiness is read before end() resets it and handed on through
        // d_nextToolSticky, so the re-pushed entry keeps it.
        tmp = d_toolStack.pop();
        d_nextToolSticky = tmp.isSticky();
        d_cancelToolStack = false;
        tmp.end();
        d_tools.setCurrentTool(tmp.tool);
        d_cancelToolStack = true;
        d_nextToolSticky = false;
	}
	
    private class TestAction extends guiAction
    {
        BufferedReader reader = null;
        
        public TestAction()
        {
            super("Test");
        }
        /**
         * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
         */
        public void actionPerformed(ActionEvent e)
        {
            if (reader == null)
            {
                Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor))
                {
                    try
                    {
                        String text = (String)cb.getContents(this).getTransferData(DataFlavor.stringFlavor);
                        reader = new BufferedReader(new StringReader(text));
                    }
                    catch (Exception ee)
                    {
                        System.out.println("no clipboard text available");
                        return;
                    }
                }
            }
            parseCB();
        }

        private void parseCB()
        {
            try
            {
                String s = reader.readLine();
                if (s == null)
                {
                    reader = null;
                    return;
                }
                parseLine(s);
                resetCurrentCamera();
                d_renderComp.redraw();
                if (!reader.ready())
                {
                    JOptionPane.showMessageDialog(null, "Done");
                }
            }
            catch (IOException e)
            {
            }            
        }        

        private void parseLine(String s)
        {
            StringTokenizer st = new StringTokenizer(s, " ,:()");
            st.nextToken();
            boolean forwards = Boolean.parseBoolean(st.nextToken());
            st.nextToken();
            double ax = Double.parseDouble(st.nextToken());
            double ay = Double.parseDouble(st.nextToken());
            double az = Double.parseDouble(st.nextToken());
            st.nextToken();
            st.nextToken();
            double bx = Double.parseDouble(st.nextToken());
            double by = Double.parseDouble(st.nextToken());
            double bz = Double.parseDouble(st.nextToken());
            
            Point3d p0 = new Point3d(ax, ay, az);
            Point3d p1 = new Point3d(bx, by, bz);
            if (!forwards)
            {
                Point3d tmp = p0;
                p0 = p1;
                p1 = tmp;
            }
            MerlinData data = MerlinApp.getApp().getData();
            Meta red = data.geomMeta.get(true, Color.red, 1.0, 7.0);
            Meta green = data.geomMeta.get(true, Color.green, 1.0, 7.0);
            Meta blue = data.geomMeta.get(true, Color.blue, 1.0, 7.0);
            Meta yellow = data.geomMeta.get(true, Color.yellow, 1.0, 7.0);
            
            Point pa = new Point(p0);
            pa.setMeta(red);
            Point pb = new Point(Util3D.getMidPoint(p0, p1));
            pb.setMeta(green);
            Point pc = new Point(p1);
            pc.setMeta(blue);
            PolyLine3d pl = new PolyLine3d(p0, p1);
            pl.setMeta(yellow);
            
            data.sceneGeom.add(pa);
            data.sceneGeom.add(pb);
            data.sceneGeom.add(pc);
            data.sceneGeom.add(pl);
        }
    }
}
