/*
 * Keeps one GridDisplay for each grid in the model and hands each display to a single native
 * GridRenderer that the scene draws. Boundary faces for all grids come from one merge of every
 * grid with every vent. That merge is cached in d_gridFaces and cleared whenever grids, vents or
 * enabled states change, so the next updateDisplay rebuilds it. Incoming events are sorted into
 * add, remove, full-update and visibility/selection-only sets, so each grid gets only the work it
 * needs. Each grid's visibility is a triple of outline, boundary and mesh flags, built from the
 * grid's own flags, the current floor, the camera type and the display filter.
 */
package eltabex.mv.displays;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.GridMergeUtil;
import eltabex.domain.SimParams;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Vent;
import eltabex.mv.GridVis;
import eltabex.mv.ModelScene;
import eltabex.mv.ModelView;
import eltabex.mv.PyroDrawProps;

import melvotra.gui.colorscheme.ColorChangedEvent;
import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;

public class GridDisplayManager extends ADisplayManager<Grid, GridDisplay> implements ColorChangedListener {
    private final ModelView d_mv;
    private final SurfaceDisplayManager d_surfDispMgr;
    /**
     * Boundary faces and edges for each grid from the last merge. Null means stale, and
     * updateBoundaries rebuilds the whole map on the next updateDisplay.
     */
    private Map<Grid, GridMergeUtil.BoundaryInfo> d_gridFaces;
    /**
     * One native renderer draws every grid display; displays reach it through addToScene and
     * removeFromScene.
     */
    private final GridRenderer d_renderer;


    /**
     * Held weakly so this manager does not keep a floor alive; processEvents compares floor events
     * against it, and get() returns null once the floor is gone.
     */
    private WeakReference<Floor> d_currentFloor;


    public GridDisplayManager(PyroMod med, ModelScene scene, SurfaceDisplayManager surfMgr, ModelView mv, DisplayFilter df) {
        super(med, scene, Grid.class, df);
        d_mv = mv;
        // Registers for color changes, so colorChanged can refresh every grid display.
        d_mv.getColors().addColorChangedListener(this);
        d_surfDispMgr = surfMgr;
        // Starts stale, so the first updateDisplay runs the merge.
        d_gridFaces = null;
        d_renderer = new GridRenderer();
        d_currentFloor = new WeakReference<Floor>(mv.getCurrentFloor());

        // The renderer is added to the scene directly, once, so it is present even before any grid
        // exists.
        getScene().addRenderableObjects(Arrays.asList(d_renderer));
    }

    @Override
    protected Class[] getFilterTypes() {
        // These three filter classes drive getVisibility: Outline controls flag 0, Boundary
        // controls flag 1, and Divisions controls the mesh flag outside ortho views.
        return new Class[]{GridVis.Boundary.class, GridVis.Outline.class, GridVis.Divisions.class};
    }

    @Override
    protected void filterChanged(DisplayFilter filter, Class type) {
        // Any filter change can flip any grid's flags, so every display is rebuilt.
        updateAll();
    }

    public void colorChanged(ColorChangedEvent e) {
        // Colors apply to all grids, so every grid in the grid manager is updated, not only those
        // with pending events.
        updateDisplays(getMediator().getGridManager().toCollection());
    }

    /**
     * Indicates that the visibility of the grid display
     * should be based on the given floor.
     */
    public void setCurrentFloor(Floor floor) {
        //update the visibility of every grid display
        d_currentFloor = new WeakReference<Floor>(floor);
        // Only visibility is recomputed here; boundary data and selection are left as they are.
        for(Map.Entry<Grid, GridDisplay> entry : getDisplayMap().entrySet()) {
            boolean[] vis = getVisibility(entry.getKey());
            entry.getValue().setVisible(vis[0], vis[1], vis[2]);
        }
    }

    private SurfaceDisplay getBoundarySurf() {
        // The default surface from the misc parameters supplies the look of grid boundaries, taken
        // from the surface display manager.
        Surface surf = getMediator().getSimParams().getMisc().getSurfDefault();
        return d_surfDispMgr.getDisplay(surf);
    }

    @Override
    public GridDisplay createDisplay(Grid obj) {
        PyroDrawProps drawProps = d_mv.getMainScene().getDrawProps();
        // updateDisplay then fills in faces, colors, selection and visibility before the display
        // is returned.
        GridDisplay gd = new GridDisplay(obj, getBoundarySurf(), drawProps);
        updateDisplay(obj, gd);
        return gd;
    }

    @Override
    public void addToScene(Collection<? extends IDisplayable> displays) {
        for(IDisplayable gd : displays) {
            // Each display passed here is cast to GridDisplay, so only grid displays may be handed
            // to this manager.
            d_renderer.addDisplay((GridDisplay)gd);
        }
    }

    @Override
    public void removeFromScene(Collection<? extends IDisplayable> displays) {
        for(IDisplayable gd : displays) {
            d_renderer.removeDisplay((GridDisplay)gd);
        }
    }

    @Override
    public void addAll() {
        //forget about all prior boundaries
        //  (so we re-generate)
        d_gridFaces = null;
        addDisplays(getMediator().getGridManager().toCollection());
    }

    @Override
    public void processEvents(Events events, EventResult result) {
        // Identity sets compare grids by reference, so two distinct grids that are equal by
        // equals() are still both handled.
        Set<Grid> toAdd = new IdentityHashSet<Grid>();
        Set<Grid> toRemove = new IdentityHashSet<Grid>();
        Set<Grid> generalChanges = new IdentityHashSet<Grid>();
        Set<Grid> visSelChanges = new IdentityHashSet<Grid>();

        boolean updateGridBoundaries = false;
        boolean updateClipping = false;
        boolean updateBoundarySurface = false;

        for(EventChannel<? extends Grid> channel : events.getAffectedChannels(Grid.class)) {
            // Each affected grid channel counts as one processed event.
            result.eventProcessed();

            Set<? extends Grid> added = channel.getAddedObjs();
            Set<? extends Grid> removed = channel.getRemovedObjs();
            Set<? extends Grid> genChanges = channel.getChangedObjs(EventChannel.EVT_GENERAL);
            // Selection, visibility and enabled changes go only to the cheap show/hide path,
            // although enabled changes also force a boundary rebuild below.
            Set<? extends Grid> selChanges = channel.getChangedObjs(PyroMod.EVT_SEL);
            Set<? extends Grid> visChanges = channel.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED);
            Set<? extends Grid> enChanges = channel.getChangedObjs(PyroMod.EVT_ENABLED_CHANGED);

            toAdd.addAll(added);
            toRemove.addAll(removed);
            generalChanges.addAll(genChanges);
            visSelChanges.addAll(selChanges);
            visSelChanges.addAll(visChanges);
            visSelChanges.addAll(enChanges);

            //if there were any added, removed, enabled or general changes,
            //need to update all other grids
            updateGridBoundaries |= !genChanges.isEmpty() || !added.isEmpty() || !removed.isEmpty() || !enChanges.isEmpty();

            //if there were any added, removed, visibility, enabled or general changes,
            //affects clipping plane
            updateClipping |= !removed.isEmpty() || !added.isEmpty() || !genChanges.isEmpty() || !visChanges.isEmpty() || !enChanges.isEmpty();
        }

        //if the current floor has changed, need to update everything
        for(EventChannel<? extends Floor> channel : events.getAffectedChannels(Floor.class)) {
            Set<? extends Floor> changedFlrs = channel.getChangedObjs();
            // Only changes to the floor currently shown matter. Every grid may move in or out of
            // it, so all grids get their visibility refreshed.
            if (changedFlrs.contains(d_currentFloor.get())) {
                //all grids could be affected...
                visSelChanges.addAll(getMediator().getGridManager().toCollection());
                break;
            }
        }

        //if the misc parameters were changed, will need to update
        //  the boundary surface of all grid displays
        for(EventChannel ch : events.getAffectedChannels(SimParams.Misc.class)) {
            // Any misc-parameter event counts, whatever changed, because the default surface may
            // have been switched.
            updateBoundarySurface = true;
        }

        //if the default surface was changed, will need to update
        //  the boundary surface of all grid displays
        Channels:
        for(EventChannel ch : events.getAffectedChannels(Surface.class)) {
            // Only color or texture changes to the current default surface matter. The labelled
            // break leaves both loops as soon as one is found.
            Surface defSurf = getMediator().getSimParams().getMisc().getSurfDefault();
            Set<Surface> changedSurfs = ch.getChangedObjs(Surface.EVT_COLOR, Surface.EVT_TEXTURE);
            for(Surface s : changedSurfs)
                if (s == defSurf) { updateBoundarySurface = true; break Channels; }
        }

        //if vent added, removed, or changed, will need to update boundaries
        for(EventChannel<? extends Vent> channel : events.getAffectedChannels(Vent.class)) {
            // Vent events that are only selection or visibility changes leave the boundaries
            // alone; adds, removes and any other change force a merge.
            if (channel.hasAddedObjs() || channel.hasRemovedObjs() ||
                    (channel.hasChangedObjs() && !channel.areChangesExclusiveTo(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED))) {
                updateGridBoundaries = true;
                break;
            }
        }


        //reset grid boundaries if necessary
        if (updateGridBoundaries) {
            // Clearing the cache makes the first updateDisplay below rebuild the merge for every
            // grid at once.
            d_gridFaces = null;
        }

        //if we reset grid outlines or the boundary surface changed
        if (updateGridBoundaries || updateBoundarySurface) {
            //need to update all others
            generalChanges.addAll(getMediator().getGridManager().toCollection());

            // New grids get a full update when createDisplay runs inside addDisplays, so updating
            // them again here would repeat that work.
            generalChanges.removeAll(toAdd);
        }

        //all general changed should not be vis/sel changed
        visSelChanges.removeAll(generalChanges);

        addDisplays(toAdd);
        removeDisplays(toRemove);

        for(Grid grid : generalChanges) {
            updateDisplay(grid);
        }

        for(Grid grid : visSelChanges) {
            GridDisplay gd = getDisplay(grid);
            // Some grids in this set may have no display, for example grids that were just
            // removed, so they are skipped.
            if (gd == null) continue;
            gd.setSelected(isSelected(grid));
            boolean[] vis = getVisibility(grid);
            gd.setVisible(vis[0], vis[1], vis[2]);
        }

        //if grids were added, removed or changed
        if (updateClipping)
            d_mv.fitClippingToLayout();
    }

    @Override
    public void updateDisplay(Grid obj, GridDisplay gd) {
        // Makes sure merged faces exist. The first call after a reset merges all grids, and later
        // calls reuse the result.
        updateBoundaries();

        gd.pauseUpdates();
        // The lookup relies on the merge holding an entry for this grid, as the assertion in
        // updateBoundaries checks against the grid count.
        GridMergeUtil.BoundaryInfo gcr = d_gridFaces.get(obj);
        gd.setData(gcr.faces, gcr.boundaryEdges);
        gd.updateActiveCamera(getScene().getCamera());
        gd.updateBoundarySurface(getBoundarySurf());
        gd.updateColors();
        gd.updateSelected(isSelected(obj));
        // Index 0 is the outline flag, 1 is the boundary flag and 2 is the mesh flag, matching the
        // setters below.
        boolean[] vis = getVisibility(obj);
        gd.updateOutlineVisible(vis[0]);
        gd.updateBoundaryVisible(vis[1]);
        gd.updateMeshVisible(vis[2]);
        gd.resumeUpdates();
    }

    private boolean isSelected(Grid obj) {
        return getMediator().getSelectionModel().isSelected(obj);
    }

    private boolean[] getVisibility(Grid obj) {
        Camera mainCam = getScene().getCamera();
        boolean isOrtho = mainCam instanceof OrthoCamera;

        // A grid must be both visible and enabled before the floor, camera and filter are checked.
        boolean gridVisible = obj.isVisible() && obj.isEnabled();

        //check floor visibility
        if (gridVisible && d_mv.getCurrentFloor() != null) {
            // A grid that lies inside or partly inside the current floor stays shown; a grid in
            // any other position relative to the floor is hidden.
            int floorLoc = d_mv.getCurrentFloor().whereIs(obj);
            gridVisible &= (floorLoc == Floor.INSIDE || floorLoc == Floor.PART_INSIDE);
        }

        boolean meshVisible;
        if (isOrtho) {
            // In ortho views, grids show only while the model-grids snapper is active, and mesh
            // divisions are always drawn.
            gridVisible &= (d_mv.getCurrentSnapper() == ModelView.SNAPPER_MODEL_GRIDS);
            meshVisible = true; //in ortho mode, ignore the divisions filter
        } else {
            meshVisible = !getFilter().isFilteringAllOf(GridVis.Divisions.class);
        }

        // Example: with an ortho camera, the model-grids snapper active and no filters, a visible
        // enabled grid gives {true, false, true}, because boundaries are never drawn in ortho
        // views.
        return new boolean[] {
          gridVisible && !getFilter().isFilteringAllOf(GridVis.Outline.class),
          gridVisible && !isOrtho && !getFilter().isFilteringAllOf(GridVis.Boundary.class),
          gridVisible && meshVisible
        };
    }

    private void updateBoundaries() {
        // The merge is reused until something sets d_gridFaces back to null.
        if (d_gridFaces != null) return;

        GridList gm = getMediator().getGridManager();
        Collection<Vent> vents = getMediator().getFDSObjectManager().toCollection(Vent.class);

        // All grids and vents are merged in one call, because a grid's boundary depends on its
        // neighbours; only the faces map is kept.
        d_gridFaces = GridMergeUtil.mergeGrids(gm.toCollection(), vents).faces;

        // There should be exactly one boundary entry for each grid.
        assert gm.size() == d_gridFaces.size();
    }

}
