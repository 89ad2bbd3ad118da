/*
 * Draws a single test agent that previews where an AgentDropper would create one, reading
 * location, profile and seed from the dropper held in a weak reference. The display starts hidden
 * and is added to or removed from the renderer as a single-element list. When the observed dropper
 * reports a location or profile change, visibility follows canCreate and the surface is repainted.
 * With no dropper set, the getters fall back to seed 0, the origin, a null profile and black.
 */
package merlin.mv.displays;

import java.awt.Component;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.builders.AgentDropper;
import merlin.data.OccProfile;
import merlin.geom.Geometry;
import merlin.mv.ModelScene;
import merlin.util.MerlinProps;

/**
 * Displays a test agent to show where an agent would be created.
 */
public class AgentDropperDisplay extends AAgentDisplay
                                 implements Observer, IPropsDisplay<AgentDropper> {
    
    /** The last given properties for creating agents. */
    private final MerlinProps.WeakRef<AgentDropper> d_dropper =
            new MerlinProps.WeakRef<AgentDropper>(this);
    
    /** The surface that is repainted when the display changes. */
    private final Component d_surface;
    private final AgentRenderer d_renderer;
    
    public AgentDropperDisplay(Component surface,
                               AgentRenderer renderer) {
        d_surface = surface;
        // Hidden before nativeConstructed, so the first native state does not show a preview.
        setVisible(false);
        nativeConstructed(resolveNativeClass());
        d_renderer = renderer;
    }

	public void addDisplayObjs(ModelScene scene) {
		d_renderer.addDisplays(Arrays.asList(this));
	}

	public void removeDisplayObjs(ModelScene scene) {
		d_renderer.removeDisplays(Arrays.asList(this));
	}

	public void setProps(AgentDropper dropper) {
        // Swapping the dropper changes every value the getters return, so the display is marked
        // dirty.
        d_dropper.set(dropper);
        markNativeDirty();
    }

    protected long getProfileSeed() {
        return !d_dropper.isNull() ? d_dropper.val().getProfileSeed() : 0;
    }

    protected Point3d getLocation() {
        return !d_dropper.isNull() ? d_dropper.val().
            getLocation().getPoint3dValue(Geometry.LENGTH_UNIT) : new Point3d();
    }
    
    protected OccProfile getProfile() {
        return !d_dropper.isNull() ? d_dropper.val().getProfile() : null;
    }
    
    protected boolean isTestAgent() {
        return true;
    }

    public Point3f getColor() {
        return !d_dropper.isNull() ? (Point3f) d_dropper.val().getProfile().getProperty(
				    OccProfile.PROP_COLOR) : new Point3f(0.0f,0.0f,0.0f);
    }

	public void update(Observable mon, Object mode) {
		// Other kinds of change are ignored, leaving visibility and native state as they are.
		if (d_dropper.val().aPropChanged(
	            AgentDropper.LOC_CHANGED, AgentDropper.PROFILE_CHANGED)) {
	        // The preview is shown only while the dropper reports it can create an agent at its
	        // current settings.
	        setVisible(d_dropper.val().canCreate());
	        markNativeDirty();

	        // Must refresh the surface b/c we're changing native scene objects
	        d_surface.repaint();
	    }
	}

	public Object getSelectionObj() {
		return null;
	}
}
