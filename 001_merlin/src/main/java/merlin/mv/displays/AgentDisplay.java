/*
 * Supplies AAgentDisplay with one EgressAgent's seed, location and profile, read fresh at each
 * call, and a fixed false test flag.
 */
package merlin.mv.displays;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.data.EgressAgent;
import merlin.data.OccProfile;

public class AgentDisplay extends AAgentDisplay {

    private final EgressAgent d_agent;

    /**
     * Creates a new agent display.
     */
    public AgentDisplay(final EgressAgent agent) {
        // The agent is stored before nativeConstructed, so it is already set when the native
        // object is registered.
        d_agent = agent;
        nativeConstructed(resolveNativeClass());
    }
    
    public EgressAgent getAgent() {
        return d_agent;
    }

    /**
     * Gets the object for selecting this agent, which is the agent itself.
     */
    public Object getSelectionObj() {
        return d_agent;
    }

    protected long getProfileSeed() {
        return d_agent.getProfileSeed();
    }

	protected Point3d getLocation() {
		return d_agent.getLocation();
	}
	
	protected OccProfile getProfile() {
		return d_agent.getProfile();
	}
	
	protected boolean isTestAgent() {
		return false;
	}

	public Point3f getColor() {
		// The colour is read through the agent's PROFILE property cast to OccProfile, not through
		// getProfile.
		return (Point3f) ((OccProfile) d_agent.getProperty(EgressAgent.PROFILE)).getProperty(
				    OccProfile.PROP_COLOR);
	}

}
