/*
 * Keeps one AgentDisplay per EgressAgent and sends additions and removals to an AgentRenderer
 * rather than to the scene. update pauses the renderer, runs the base event handling, and then
 * refreshes every display whose agent's occupant profile was added, removed or changed, because
 * type, radius and colour come from that profile. Only after that does it resume renderer updates.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import merlin.data.Composite;
import merlin.data.EgressAgent;
import merlin.data.MerlinData;
import merlin.data.OccProfile;
import merlin.mv.ModelScene;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import melvotra.geometry.AABox;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IdentityHashSet;

/**
 * Tracks the display state for agents and propagates changes
 * to the renderer.
 */
public class AgentDispMgr extends AMerlinDispMgr<EgressAgent,AgentDisplay> {
    
    private final AgentRenderer d_renderer;
    
    public AgentDispMgr(final MerlinData md,
                        final ModelScene modelScene,
                        final AgentRenderer renderer) {
        super(md, new DefSceneFinder<EgressAgent>(modelScene));
        d_renderer = renderer;
    }
    
    /**
     * An empty collection returns a new AABox without asking the renderer; otherwise each agent's
     * display is found through the base map.
     */
    public AABox getBoundingBox(final Collection<EgressAgent> objs) {
        if (objs.isEmpty()) {
            return new AABox();
        }
        List<AgentDisplay> disps = new ArrayList<AgentDisplay>(objs.size());
        for (EgressAgent ep : objs) {
            disps.add(getDisplay(ep));
        }
        return d_renderer.getBoundingBox(disps);
    }
    
    /** Gets the agents that are contained within this structure */
    protected Collection<? extends EgressAgent> getAllObjs(Composite structure) {
        return structure.getDeepMembers(EgressAgent.class);
    }
    
    /**
     * The scene argument is not used, and all displays go to the single renderer.
     */
    protected void addDisplays(ModelScene scene, 
                               Collection<AgentDisplay> displays) {
        d_renderer.addDisplays(displays);
    }
    
	protected void removeDisplays(ModelScene scene,
			                      Collection<AgentDisplay> displays) {
        // As with adding, removal ignores the scene and goes straight to the renderer.
        d_renderer.removeDisplays(displays);
	}
    
    protected AgentDisplay createDisplay(EgressAgent agent) {
        AgentDisplay disp = new AgentDisplay(agent);
        return disp;
    }

    protected Class<EgressAgent> getType() {
        return EgressAgent.class;
    }

    public Object getSelectionObj() {
        return null;
    }
    
    public void update(Events events) {
    	
        // Pause renderer updates until we're done updating everything.
        d_renderer.pauseUpdates();

    	// The base pass runs first, so displays for newly added agents already exist when the
    	// profile pass below walks getDisplays.
    	super.update(events);
    	
    	// Now update agent displays whose profile has been added, removed
        // or changed.
        IdentityHashSet profs = new IdentityHashSet();
        for (EventChannel<? extends OccProfile> profChan :
            events.getAffectedChannels(OccProfile.class)) {
            // Added, removed and changed profiles are pooled, because any of them can alter how an
            // agent using that profile is drawn.
            profs.addAll(profChan.getAddedObjs());
            profs.addAll(profChan.getRemovedObjs());
            profs.addAll(profChan.getChangedObjs());
        }

    	if (!profs.isEmpty()) {
    		for (AgentDisplay disp : getDisplays()) {
    			// The match is by identity against each agent's current profile, and only matching
    			// displays are marked dirty.
    			if (profs.contains(disp.getAgent().getProfile())) {
    				disp.update();
    			}
    		}
    	}
        d_renderer.resumeUpdates();
    }
}
