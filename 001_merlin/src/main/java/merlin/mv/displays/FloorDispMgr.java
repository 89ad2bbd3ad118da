/*
 * Keeps one clipping hull per floor and registers the hulls of visible floors as cull boxes on the
 * imported-geometry scene. The constructor builds hulls for all floors. On each event batch, a
 * floor channel with added or removed floors, or changes other than visibility and active-floor,
 * triggers a full rebuild of every hull. Visibility-only changes just add or remove the affected
 * floors' boxes. When no floor is visible, the ACCEPT_NONE box is added.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import merlin.data.Floor;
import merlin.data.FloorComposite;
import merlin.data.MerlinData;
import merlin.mv.ModelScene;

import melvotra.geometry.ConvexHull;
import melvotra.util.EventChannel;
import melvotra.util.Events;

/**
 * Manages the floor clip regions of the imported geometry scene.
 *
 */
public class FloorDispMgr implements IMerlinDispMgr {

    private final MerlinData d_data;
    private final ModelScene d_importScene;
    /**
     * Keyed by object identity, so a floor maps to its own hull even if floors compare equal.
     */
    private final Map<Floor, ConvexHull> d_floorCRMap = new IdentityHashMap<Floor, ConvexHull>();

    public FloorDispMgr(MerlinData data, ModelScene importGeomScene) {
        d_data = data;
        d_importScene = importGeomScene;
        addFloorClipRegions(getAllFloors());
    }

    private Collection<Floor> getAllFloors() {
        return d_data.floors.getMembers(Floor.class);
    }

    public void update(Events events) {

        for (EventChannel channel : events.getAffectedChannels(Floor.class)) {
            boolean rebuild = channel.hasAddedObjs() || channel.hasRemovedObjs()
                    || !channel.getChangedNotOfType(MerlinData.VISIBILITY, FloorComposite.ACTIVE_FLOOR_CHANGED).isEmpty();
            if (rebuild) {
                // The keys are copied first because removeFloorClipRegions deletes from the map
                // while iterating.
                Collection<Floor> oldFloors = new ArrayList<Floor>(d_floorCRMap.keySet());
                removeFloorClipRegions(oldFloors);
                addFloorClipRegions(getAllFloors());
                updateClipVisibility(getAllFloors()); //floor visibility may have changed
            } else {
                updateClipVisibility(channel.getChangedObjs(MerlinData.VISIBILITY));
            }
        }
    }

    private void addFloorClipRegions(Collection<? extends Floor> floors) {
        Floor[] floorArr = floors.toArray(new Floor[floors.size()]);
        // The returned hulls are taken to be parallel to floorArr, so hull i belongs to floor i.
        ConvexHull[] clipRegions = d_data.floors.getClippingRegions(floorArr);
        for (int i = 0; i < floorArr.length; i++) {
            d_floorCRMap.put(floorArr[i], clipRegions[i]);
        }
        updateClipVisibility(floors);
    }

    private void removeFloorClipRegions(Collection<? extends Floor> floors) {
        for (Floor f : floors) {
            ConvexHull ch = d_floorCRMap.remove(f);
            if (ch == null) {
                continue;
            }
            d_importScene.removeCullBox(ch);
        }
    }

    private void updateFloorClipRegions(Collection<? extends Floor> floors) {
        removeFloorClipRegions(floors);
        addFloorClipRegions(floors);
    }

    /**
     * Floors without a stored hull are skipped. The check for any visible floor then scans every
     * floor, not just the ones passed in.
     */
    private void updateClipVisibility(Collection<? extends Floor> floors) {
        for (Floor f : floors) {
            ConvexHull ch = d_floorCRMap.get(f);
            if (ch == null) {
                continue;
            }
            if (f.isVisible()) {
                d_importScene.addCullBox(ch);
            } else {
                d_importScene.removeCullBox(ch);
            }
        }

        //if no floors are visible, add the accept-none cull box
        boolean visible = false;
        for (Floor f : d_data.floors.getMembers(Floor.class)) {
            if (f.isVisible()) {
                visible = true;
                break;
            }
        }
        if (!visible) {
            d_importScene.addCullBox(ConvexHull.ACCEPT_NONE);
        } else {
            d_importScene.removeCullBox(ConvexHull.ACCEPT_NONE);
        }
    }
}
