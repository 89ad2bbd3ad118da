/*
 * Previews the door an egress door builder has found by keeping at most one EgressCompDisp in the
 * scene. When the builder reports a depth, force-exit, location or width change, update discards
 * the previous preview and builds a new one from the current search result, then the surface is
 * repainted. The builder is held through a weak reference and must be set with setProps before any
 * update runs. The scene and visibility methods do nothing while no preview exists.
 */
package merlin.mv.displays;

import java.awt.Component;
import java.util.Observable;
import java.util.Observer;

import merlin.builders.DoorBuilder;
import merlin.data.EgressDoor;
import merlin.mv.ModelScene;
import merlin.util.MerlinProps;

import melvotra.geometry.Util;

/**
 * Displays an egress door builder. basically just adds a new door display at
 * the appropriate location.
 *
 */
public class DoorBuilderDisplay implements Observer, IPropsDisplay<DoorBuilder> {

    private final MerlinProps.WeakRef<DoorBuilder> d_builder = new MerlinProps.WeakRef<DoorBuilder>(this);
    private final ModelScene d_scene;
    private final Component d_surface;
    /**
     * The preview currently in the scene, or null when the builder has no search result.
     */
    private EgressCompDisp d_lastDisplay = null;

    public DoorBuilderDisplay(ModelScene scene, Component surface) {
        super();
        d_scene = scene;
        d_surface = surface;
    }

    public void dispose() {
    }

    /**
     * Only the four listed property changes trigger a rebuild. Any other builder notification is
     * ignored.
     */
    public void update(Observable arg0, Object arg1) {
        if (d_builder.val().aPropChanged(DoorBuilder.DEPTH_CHANGED, DoorBuilder.FORCEEXIT_CHANGED, DoorBuilder.LOC_CHANGED, DoorBuilder.WIDTH_CHANGED)) {
            update();
            d_surface.repaint();
        }
    }

    public void setProps(DoorBuilder props) {
        d_builder.set(props);
    }

    public void addDisplayObjs(ModelScene ms) {
        if (d_lastDisplay != null) {
            ms.addSceneObjects(d_lastDisplay);
        }
    }

    public void removeDisplayObjs(ModelScene ms) {
        if (d_lastDisplay != null) {
            ms.removeSceneObjects(d_lastDisplay);
        }
    }

    /**
     * The builder preview itself is not selectable.
     */
    public Object getSelectionObj() {
        return null;
    }

    public void setSelected(boolean selected) {
        if (d_lastDisplay != null) {
            d_lastDisplay.setSelected(selected);
        }
    }

    public void setVisSel(boolean visible, boolean selected) {
        if (d_lastDisplay != null) {
            d_lastDisplay.setVisSel(visible, selected);
        }
    }

    public void setVisible(boolean visible) {
        if (d_lastDisplay != null) {
            d_lastDisplay.setVisible(visible);
        }
    }

    /**
     * The old preview is removed from the scene before the new search result is looked at. If the
     * builder now finds nothing, the scene is left with no preview.
     */
    public void update() {
        if (d_lastDisplay != null) {
            d_scene.removeSceneObjects(d_lastDisplay);
            d_lastDisplay = null;
        }
        EgressDoor.SearchResult sr = d_builder.val().getSearchResult();
        if (sr != null) {
            EgressCompDisp disp = new EgressCompDisp(sr.door);
            disp.setDisplayXform(Util.translateMat(0, 0, 0.001)); //display a bit in front of the old one
            d_scene.addSceneObjects(disp);
            d_lastDisplay = disp;
        }
    }
}
