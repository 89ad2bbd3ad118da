/*
 * Forwards agent-display commands to a native renderer through a shared native call manager,
 * identifying each call by its class, this instance and an integer method index. Commands that
 * only change state are queued and return at once. Queries (the bounding box and agent picking)
 * then flush the manager and read back their results in a fixed order. So a query must read
 * exactly what the native side writes, or later reads will be out of step.
 */
package merlin.mv.displays;

import java.util.Collection;

import javax.vecmath.Point3d;

import melvotra.geometry.AABox;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.util.Pair;

/**
 * Renderer for agent meshes.
 *
 */
public class AgentRenderer extends IRenderable {

    public static final int ET_MD5_GENERIC = 0;
    public static final int ET_MD5_CASUAL = 1;
    public static final int ET_SIMPLE_DISKS = 2;
    public static final int ET_SIMPLE_SPHERES = 3;
    public static final int ET_SIMPLE_CYL = 4;
    //setup native methods
    static private final int method_addAgents = 0;
    static private final int method_removeAgents = 1;
    static private final int method_setAgentType = 2;
    static private final int method_pauseUpdates = 3;
    static private final int method_resumeUpdates = 4;
    static private final int method_forceImmediateMode = 5;
    static private final int method_enableHardwareSkinning = 6;
    static private final int method_pickAgent = 7;
    static private final int method_getAgentBoundingBox = 8;

    /**
     * Registers the native counterpart right after construction, keyed by the class that
     * resolveNativeClass returns.
     */
    public AgentRenderer() {
        super();
        nativeConstructed(this.resolveNativeClass());
    }

    public Class resolveNativeClass() {
        return AgentRenderer.class;
    }

    /**
     * An empty collection returns a default box without touching the native side. Otherwise the
     * displays are sent as a count plus an array, the queue is flushed so the call runs, and six
     * floats are read back in the order the native side writes them.
     */
    public AABox getBoundingBox(Collection<AgentDisplay> agentDisplays) {
        if (agentDisplays.isEmpty()) {
            return new AABox();
        }
        AgentDisplay[] agentDisps = agentDisplays.toArray(new AgentDisplay[agentDisplays.size()]);
        Native.manager.execMethod(AgentRenderer.class, this, method_getAgentBoundingBox, new Object[]{agentDisps.length, agentDisps});
        Native.manager.flush();
        return new AABox(
                Native.manager.readFloat(),
                Native.manager.readFloat(),
                Native.manager.readFloat(),
                Native.manager.readFloat(),
                Native.manager.readFloat(),
                Native.manager.readFloat());
    }

    public void forceImmediate(boolean val) {
        Native.manager.execMethod(AgentRenderer.class, this, method_forceImmediateMode, new Object[]{val});
    }

    public void enableHardwareSkinning(boolean val) {
        Native.manager.execMethod(AgentRenderer.class, this, method_enableHardwareSkinning, new Object[]{val});
    }

    public void pauseUpdates() {
        Native.manager.execMethod(AgentRenderer.class, this, method_pauseUpdates, new Object[]{});
    }

    public void resumeUpdates() {
        Native.manager.execMethod(AgentRenderer.class, this, method_resumeUpdates, new Object[]{});
    }

    /**
     * Sends the element count ahead of the array. Removal below uses the same count-then-array
     * layout.
     */
    public void addDisplays(Collection<? extends AAgentDisplay> disps) {
        Object[] objs = disps.toArray(new Object[disps.size()]);
        Native.manager.execMethod(AgentRenderer.class, this, method_addAgents,
                new Object[]{disps.size(), objs});
    }

    public void removeDisplays(Collection<? extends AAgentDisplay> disps) {
        Object[] objs = disps.toArray(new Object[disps.size()]);
        Native.manager.execMethod(AgentRenderer.class, this, method_removeAgents,
                new Object[]{disps.size(), objs});
    }

    public void setAgentType(int type) {
        Native.manager.execMethod(AgentRenderer.class, this, method_setAgentType, new Object[]{type});
    }

    /**
     * Casts a ray between the two points. After flushing, both the picked object and the double
     * are read before any type check, so the result stream is consumed even when nothing usable is
     * returned. Null comes back when the object is null or is not an AgentDisplay.
     */
    public Pair<AgentDisplay, Double> pickAgent(Point3d p1, Point3d p2) {
        Native.manager.execMethod(
                AgentRenderer.class, this,
                method_pickAgent,
                new Object[]{
                    p1.x, p1.y, p1.z,
                    p2.x, p2.y, p2.z});
        Native.manager.flush();
        AAgentDisplay obj = (AAgentDisplay) Native.manager.read();
        double t = Native.manager.readDouble();

        if (!(obj instanceof AgentDisplay)) {
            return null;
        }
        return (obj != null)
                ? new Pair((AgentDisplay) obj, t) : null;
    }
}
