package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.data.DisplayFilter;
import merlin.data.MerlinData;
import merlin.geom.IGeomSource;
import merlin.mv.ModelScene;
import merlin.mv.displays.scenefinders.ISceneFinder;

import melvotra.util.EventChannel;
import melvotra.util.Events;

/**
 * Provides common functionality for managing Merlin related display objects.
 */
public abstract class AMerlinDispMgr<MerlinT extends IGeomSource,
           DispT extends IMerlinDisplay> implements IMerlinDispMgr {
    
    private final MerlinData d_md;
    private final ISceneFinder d_sceneFinder;

    /**
     * Keyed by identity, so equal but distinct model objects each get their own display.
     */
    private Map<MerlinT, DispT> d_dispMap = new IdentityHashMap<MerlinT, DispT>();

    public AMerlinDispMgr(MerlinData merlinData,
                          ISceneFinder sceneFinder) {
        d_md = merlinData;
        d_sceneFinder = sceneFinder;
    }

    /**
     * Creates a new display to add to the scene.
     * 
     * @param obj object to create display for
     * @return the newly created display.
     */
    protected abstract DispT createDisplay(MerlinT obj);
    
    /**
     * Gets the type that this display manager contains.
     *
     * @return output class
     */
    protected abstract Class<MerlinT> getType();
    
    /** Add displays to the specified scene. */
    protected void addDisplays(ModelScene scene, Collection<DispT> displays) {
        scene.addObjects(displays);
    }
    
    /** Remove displays from the specified scene. */
    protected void removeDisplays(ModelScene scene, Collection<DispT> displays) {
        scene.removeObjects(displays);
    }
    
    /** Update the state of displays within the scene. */
    protected void updateDisplays(final ModelScene scene,
                                  Collection<DispT> dispLst) {
    }

    /**
     * Returns the display object matching the given object, or null if there's
     * no match.
     */
    public DispT getDisplay(final MerlinT obj) {
        return d_dispMap.get(obj);
    }

    /**
     * Returns the collection of all displays associated with this manager.
     */
    public Collection<DispT> getDisplays() {
        // This is a live view of the map values and reflects later additions and removals.
        return d_dispMap.values();
    }
    
    //
    // Model listener methods
    //

    public void update(Events events) {
        // For each channel, additions are handled before removals, and both before changes.
        for (EventChannel<? extends MerlinT> channel :
             events.getAffectedChannels(getType())) {
            Set<? extends MerlinT> addedObj = channel.getAddedObjs();
            Set<? extends MerlinT> removedObj = channel.getRemovedObjs();

            // Handle added parents.
            addDisplays(addedObj);

            // Handle removed parents
            removeDisplays(removedObj);
            
            updateDisplays(channel);
        }

        // Check visibility settings
        if (updateVis(events)) {
            updateAllVisSel();
        }
    }

    /**
     * Returns true if we should update visibility based on these events,
     * False otherwise.
     */
    private boolean updateVis(Events events) {
        // If we get notified of changes in model visibility, be sure to update
        // the scene accordingly.
        for (EventChannel chan :
             events.getAffectedChannels(DisplayFilter.class)) {
            for (Object o : chan.getChanges().keySet()) {
                // Matches filter keys that are this manager's type or any supertype of it.
                if (o instanceof Class &&
                    ((Class)o).isAssignableFrom(getType())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Add any necessary display objects.
     */
    private void addDisplays(Collection<? extends MerlinT> addedObj) {
        if (addedObj.isEmpty()) {
            return;
        }
        // Group the new displays by scene.
        Map<ModelScene, List<DispT>> toAdd =
            new IdentityHashMap<ModelScene, List<DispT>>();
        
        // Every possible scene is pre-seeded with a list. getScene must return one of these
        // scenes, since the get below relies on a list being present.
        for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
            toAdd.put(scene, new ArrayList<DispT>(addedObj.size()));
        }
        
        for (final MerlinT obj : addedObj) {
            // Precondition: an object is added only while it has no display.
            assert(!d_dispMap.containsKey(obj));
            DispT newdisp = createDisplay(obj);
            // Visibility and selection are set before the display enters any scene.
            newdisp.setVisible(d_md.isVisible(obj));
            newdisp.setSelected(d_md.selection.isSelected(obj));

            // Add to the map and group by scene
            d_dispMap.put(obj, newdisp);
            toAdd.get(d_sceneFinder.getScene(obj)).add(newdisp);
        }
        
        // Scenes that received no new displays are still called, with an empty list.
        for (Map.Entry<ModelScene, List<DispT>> entry : toAdd.entrySet()) {
            addDisplays(entry.getKey(), entry.getValue());
        }
    }

    /** Remove any necessary display objects */
    private void removeDisplays(final Collection<? extends MerlinT> removedObj) {
        if (removedObj.isEmpty()) {
            return;
        }
        List<DispT> removed = new ArrayList<DispT>(removedObj.size());

        // Remove from our map and gather a flat list.
        for (final MerlinT obj : removedObj) {
            // Precondition: every removed object currently has a display.
            DispT victim = d_dispMap.remove(obj);
            assert(victim != null);
            removed.add(victim);
        }

        // Removed displays are not grouped by scene, so the whole list is removed from every
        // possible scene.
        for (ModelScene scene : d_sceneFinder.getPossibleScenes()) {
            removeDisplays(scene, removed);
        }
    }
    
    /**
     * Updates selection and visibility settings on any changed objects and
     * fires off change notifications for all the rest.
     */
    private void updateDisplays(EventChannel<? extends MerlinT> channel) {
        // Objects with changes other than selection or visibility get a full update plus a
        // visibility/selection refresh. Objects with only those two changes get the refresh alone.
        Set<? extends MerlinT> updated =
            channel.getChangedNotOfType(new Object[] {
                    MerlinData.SELECTION_CHANGED,
                    MerlinData.VISIBILITY});
        Set<? extends MerlinT> visChgs =
            channel.getChangedObjs(
                    MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY);
        updateVisSel(visChgs);
        for (MerlinT obj : updated) {
            // Precondition: every changed object already has a display.
            DispT disp = d_dispMap.get(obj);
            disp.update();
            boolean selected = d_md.selection.isSelected(obj);
            disp.setVisSel(d_md.isVisible(obj), selected);
        }
    }

    /** Re-evaluate visibility and selection settings. */
    public void updateAllVisSel() {
        for (Map.Entry<MerlinT, DispT> entry : d_dispMap.entrySet()) {
            updateVisSel(entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Updates selection and visibility for the specified objects.
     */
    private void updateVisSel(final Collection<? extends MerlinT> toUpdate) {
        for (MerlinT obj : toUpdate) {
            updateVisSel(obj, d_dispMap.get(obj));
        }
    }
    
    /**
     * Updates selection and visibility for the specified object and display.
     */
    private void updateVisSel(final MerlinT obj, final DispT disp) {
        boolean selected = d_md.selection.isSelected(obj);
        disp.setVisSel(d_md.isVisible(obj), selected);
    }
}
