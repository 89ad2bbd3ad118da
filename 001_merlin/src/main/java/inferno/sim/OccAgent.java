/*
 * Moves one occupant across a triangulated walking mesh, one simulation step at a time. It plans a
 * path through the goal producer and caches a steering velocity that is refreshed by reaction
 * time. Each step it turns that velocity into a speed using inertia or density rules and deflects
 * it around walls and nearby agents. It then clips travel at boundary, exit or agent contacts and
 * writes the new triangle, location, velocity and facing straight into the shared Occupant. update
 * reads the velocity cached by updateSteeringDir, so preMove or updateSteeringDir must have run
 * first. When door queues are on, an agent that reaches a queuable door joins that door's queue
 * and stays put until the queue releases its ticket.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.EdgeData;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.WingedEdgeUse;
import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.Util;
import inferno.sim.path.Path;
import inferno.sim.steering.IGoalProducer;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.IVehicle;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.simple.MoveToGoal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Spline3D;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class OccAgent implements IVehicle, Serializable {
    static final long serialVersionUID = 1;

    /**
     * ZERO_VEC detects an absent goal orientation. Z_PLANE is the horizontal plane through the
     * origin, onto which facing vectors are projected.
     */
    private static final Vector3d ZERO_VEC = new Vector3d(0, 0, 0);
    private static final Plane3d Z_PLANE =
        new Plane3d(new Vector3d(0, 0, 1), new Point3d(0, 0, 0));
    /**
     * Bounds on the turn rate in radians per unit time used by getNewOrientation: MIN_TURN_SPEED
     * applies at full speed and MAX_TURN_SPEED when standing still.
     */
    private static final double MIN_TURN_SPEED = 1.8849555921538759;
    private static final double MAX_TURN_SPEED = Math.PI;

    private boolean d_selected = false;
    
    private Occupant d_occ;

    /**
     * Queue the agent is waiting in and the ticket that queue's enter returned. Both are set
     * together in travelSFPE and cleared together in update once the queue no longer holds the
     * ticket.
     */
    private DoorQueue d_currentQueue = null;
    private Object d_qid = null;

    /**
     * Cached steering velocity and the sim time it was computed. Null forces recomputation on the
     * next updateSteeringDir call.
     */
    private Vector3d d_lastSteerVel = null;
    private double d_lastSteerTime = 0;
    private IGoalProducer d_goalProducer;
    private ISteeringBehavior d_steer;
    /**
     * Arrival tolerance, set to 1.5 times one initial step's travel at top speed; dt_init 0.1 and
     * maxVel 1.2 give 0.18.
     */
    private double d_arriveTol;

    /**
     * Sim time of the last step in which the agent changed triangle or moved more than updateLoc's
     * epsilon; stays at negative infinity until it first moves.
     */
    private double d_dtModified = Double.NEGATIVE_INFINITY;
    /**
     * Chooses whether getSeekCurve builds a quadratic spline or a straight segment. The curve is
     * cached until updateTarget clears it.
     */
    private boolean d_useSplineCurve;
    private IParametric3D d_seekCurve;

    /**
     * Kept only while handle_collisions is on; otherwise the setters reset these to null and to
     * the shared empty list.
     */
    private OccAgent d_avoidOcc = null;
    private List<OccAgent> d_ignoreOccs = Collections.emptyList();

    public OccAgent(Occupant occ, Param param) {
        assert occ != null;
        d_occ = occ;
        d_seekCurve = null;
        d_arriveTol = param.dt_init*d_occ.maxVel * 1.5;
        // Only when inertia, collision handling and reactive steering are all off does the path
        // follower get the tight tolerance from d_arriveTol; any of the three gives tolerance 1.0
        // and a true third argument.
        if (!param.inertia && !param.handle_collisions && !param.reactive_steering)
            {
                d_goalProducer = new PathFollow(d_arriveTol, 1.0, false);
            }
        else
            {
                d_goalProducer = new PathFollow(1.0, 1.0, true);
            }
        if (param.reactive_steering)
            {
                d_steer = new NavigateMesh();
                d_useSplineCurve = true;
            }
        else
            {
                // Without reactive steering the occupant's reaction time is forced to 0, so
                // recalcSteering recomputes the steering velocity on every call.
                d_steer = new MoveToGoal(1e-6);
                d_occ.reacTime = 0;
                d_useSplineCurve = false;
            }
    }

    /**
     * updateTarget clears the seek curve, so getSeekCurve rebuilds it from the new path here. Its
     * start tangent becomes the initial facing, normalized and then projected onto the horizontal
     * plane.
     */
    public boolean init(KB kb, Param param) {
        boolean success = updateTarget(kb, param);
        if (success)
            {
                d_occ.orient = getSeekCurve().getTangent(0);
                d_occ.orient.normalize();
                Util.projectAlongZEq(Z_PLANE, d_occ.orient);
            }
        return success;
    }

    public void setAvoidOcc(KB kb, OccAgent occ) {
        if (kb.getParams().handle_collisions)
            d_avoidOcc = occ;
        else
            d_avoidOcc = null;
    }

    public OccAgent getAvoidOcc() {
        return d_avoidOcc;
    }

    public void setIgnoreOccs(KB kb, List<OccAgent> occs) {
        // An empty list is also swapped for the shared immutable empty list, as is any list while
        // collision handling is off.
        if (kb.getParams().handle_collisions && occs.isEmpty() == false)
            d_ignoreOccs = occs;
        else
            d_ignoreOccs = Collections.emptyList();
    }

    public List<OccAgent> getIgnoreOccs() {
        return d_ignoreOccs;
    }

    public double dtModified() {
        return d_dtModified;
    }

    public TriPoint getCurrentGoal() {
        return d_goalProducer.getSeekPt();
    }

    public void setSelected(boolean b) {
        d_selected = b;
    }

    public boolean isSelected() {
        return d_selected;
    }

    public Occupant getOcc() {
        return d_occ;
    }

    /**
     * Vector3d.angle gives the angle between the normalized vectors. Past a right angle, desired
     * is rotated by π/2 about their cross product through Util.rotate into a new vector. Otherwise
     * the same desired instance is returned.
     */
    public Vector3d constrainToForward(Vector3d forward, Vector3d desired) {
        Vector3d forwardN = new Vector3d(forward);
        forwardN.normalize();
        Vector3d desN = new Vector3d(desired);
        desN.normalize();
        double angle = forwardN.angle(desN);
        Vector3d tmp = new Vector3d();
        tmp.cross(forwardN, desN);

        if (angle > Math.PI/2)
            {
                Vector3d rotated = new Vector3d();
                Util.rotate(tmp, Math.PI/2, desired, rotated);
                assert Util.isValid(rotated);
                return rotated;
            }
        else if (angle < -Math.PI/2)
            {
                Vector3d rotated = new Vector3d();
                Util.rotate(tmp, -Math.PI/2, desired, rotated);
                assert Util.isValid(rotated);
                return rotated;
            }
        else
            {
                assert Util.isValid(desired);
                return desired;
            }
    }

    private boolean recalcSteering(KB kb) {
        // Recompute when nothing is cached or the reaction time has passed; with reacTime 0.5 and
        // a last update at 10.0, the next recompute comes at 10.5 or later.
        return  d_lastSteerVel == null ||
            kb.getCurrentSimTime() >= d_lastSteerTime + d_occ.reacTime;
    }

    public void updateSteeringDir(KB kb, Param param, double dt) {
        // Before the occupant's start delay the cached velocity is left alone.
        if (kb.getCurrentSimTime() < d_occ.delay)
            return;

        if (recalcSteering(kb))
            {
                d_lastSteerVel = d_steer.getSteeringVel(kb, this, d_goalProducer);
                d_lastSteerTime = kb.getCurrentSimTime();
            }
    }

    /**
     * Clearing the cache makes the next updateSteeringDir recompute regardless of reaction time;
     * travelSteering calls this when a step is cut short.
     */
    public void updateSteerOnNext() {
        d_lastSteerVel = null;
    }

    public boolean updateTarget(KB kb, Param param) {
        // The path is replanned on every call, and the cached seek curve is dropped so the next
        // getSeekCurve rebuilds it from the new plan.
        boolean success = d_goalProducer.planPath(kb, this);
        d_seekCurve = null;
        if (!success)
            {
                param.out.printf("[error] %s unable to reach an exit door\n", d_occ.name);
                // A failed plan marks the occupant finished without an exit, which isDone then
                // reports.
                d_occ.finishNoExit();
                return false;
            }
        return true;
    }

    public Path getPath() {
        return d_goalProducer.getPath();
    }

    public void preMove(KB kb, Param param, double dt, TimeAccum timer) {
        if (d_occ.waiting)
            return;
        assert !isDone();
        // Replanning can finish the occupant through finishNoExit, so isDone is checked again
        // before steering.
        updateTarget(kb, param);
        if (isDone())
            return;

        updateSteeringDir(kb, param, dt);
    }


    /**
     * Straight segment from the current position to the seek point; with no path the curve stays
     * null.
     */
    private void updateSeekLine() {
        Path pg = getPath();
        if (pg == null)
            return;
        TriPoint goal = d_goalProducer.getSeekPt();
        d_seekCurve = new LineSeg3D(getPos(), goal.p);
    }

    private void updateSeekCurve() {
        Path pg = getPath();
        if (pg == null)
            return;
        TriPoint goal = d_goalProducer.getSeekPt();
        TriPoint nextGoal = d_goalProducer.getNextSeekPt();
        // A distinct next seek point bends the curve. The control point is offset from the goal
        // along the line through the next seek point by min(a quarter of the distance to the goal,
        // the agent's diameter); for distance 8 and radius 0.3 that is min(2, 0.6) = 0.6.
        if (nextGoal != goal)
            {
                assert !nextGoal.p.equals(goal.p) : this;
                double controlLen = Math.min(0.25*goal.p.distance(getPos()), 2*d_occ.radius);
                Vector3d dir = Util3D.vector(nextGoal.p, goal.p);
                dir.normalize();
                dir.scale(controlLen);
                Point3d controlPt = new Point3d(goal.p);
                controlPt.add(dir);
                d_seekCurve =
                    new Spline3D.Quadratic(new Point3d(getPos()),
                                           new Point3d(controlPt), new Point3d(goal.p));
            }
        else
            d_seekCurve = new LineSeg3D(getPos(), goal.p);
    }

    public IParametric3D getSeekCurve() {
        // The curve is built lazily and reused until updateTarget clears it.
        if (d_seekCurve == null)
            {
                if (d_useSplineCurve)
                    updateSeekCurve();
                else
                    updateSeekLine();
            }
        return d_seekCurve;
    }

    public boolean clipsBoundary(KB kb) {
        // The map keys are compared with the squared radius, so any close boundary key below r²
        // (within 1e-12) counts as clipping.
        SortedMap<Double,WingedEdge> ledges =
            kb.getGeomMesh().getCloseBoundaries(d_occ.tri, d_occ.loc, d_occ.radius);
        double rsq = d_occ.radius*d_occ.radius;
        for (Double ld : ledges.keySet())
            if (theUtil.lt((double) ld, rsq, 1e-12))
                return true;
        return false;
    }

    private double velFactorInTri(KB kb, Tri tri) {
        // A triangle whose node has a door queue never slows the agent; queue throughput governs
        // speed there instead.
        if (tri.node.doorQueue != null)
            {
                return 1.0;
            }

        double area = tri.node.getArea();
        double numOccs = tri.node.getNumOccupants();
        // a lone occupant does not slow itself down
        if (numOccs == 1)
            numOccs = 0;
        // Density is occupants per area, with a lone occupant counted as none; 5 occupants on 10
        // units of area give 0.5.
        return velFactorInTri(tri, numOccs / area);
    }


    /**
     * Terrain type 1 uses the open-floor speed function and type 2 the stairs function with the
     * node's slope. Both are divided by 1.19 to give a factor, and a null triangle gives 1.0.
     */
    private double velFactorInTri(Tri tri, double density) {
        if (tri == null)
            return 1.0;

        double factor = 1.0;
        switch (tri.terrain.type) {
        case 1:
            factor = KnownFuncs.velOpen(density) / 1.19;
            break;
        case 2:
            factor = KnownFuncs.velStairs(density, tri.node.stairData.getSlope()) / 1.19;
            break;
        default:
            assert false;
        }
        return factor;
    }

    public void update(KB kb, Param param, double dt) {
        if (d_occ.waiting)
            return;
        if (kb.getCurrentSimTime() < d_occ.delay)
            return;
        if (isDone())
            return;

        double now = kb.getCurrentSimTime();
        kb.getGeomMesh();
        DoorQueue queueCurNode = null;
        ANode newCurNode = null;
        // While the ticket is still in the queue the agent does not move. Once released it leaves
        // the door node, and at an exit door it is counted and finished. Otherwise the queue and
        // the pending next node are handed to travel and the fields are cleared.
        if (param.use_door_queues && d_qid != null)
            {
                if( d_currentQueue.contains( d_qid ) )
                    return;
                d_currentQueue.getNode().exit(d_occ, now);
                if (d_currentQueue.isExitDoor())
                    {
                        d_currentQueue.getNode().incrementExitCount();
                        d_occ.finish( now );
                        return;
                    }
                queueCurNode = d_currentQueue;
                newCurNode = d_occ.nextNode;
                d_qid = null;
                d_currentQueue = null;
                d_occ.nextNode = null;
            }
    
        TriPoint loc = getLoc();
    
        Vector3d vel;
        if (param.inertia)
            {
                // d_lastSteerVel is the desired end state
                // we need to find the acceleration required to get
                // from the current velocity to that
                // desired state at the next time step.

                Vector3d desVelDiff = Inter.sub(d_lastSteerVel, getVel());
                // velDiff is how far the current velocity is from the steering target.
                double velDiff = desVelDiff.length();
                Vector3d vecdAccel;
                if (velDiff == 0)
                    {
                        vecdAccel = new Vector3d(0,0,0);
                    }
                else
                    {
                        // uses a simple model for acceleration:
                        //   F = m * a
                        //   a = F / m
                        double maxA = getMaxStartAccel(kb);
                        // The acceleration is capped so one step never overshoots the target. With
                        // velDiff 1 and maxA 2.4, dt 0.25 gives a change of 0.6, while dt 1 cuts
                        // maxA to 1 and the target is reached exactly.
                        if (maxA * dt > velDiff)
                            maxA = velDiff / dt;
                        double factor = maxA / velDiff;
                        vecdAccel = Inter.scaleEq(desVelDiff, factor);
                        Inter.scaleEq(vecdAccel, getMass());
                    }
                // Scaling by the mass and then dividing by it cancels, so accel is the capped
                // acceleration vector.
                Vector3d accel = Inter.scale(vecdAccel, 1.0/getMass());
                vel = Inter.add(d_occ.vel, Inter.scale(accel, dt));
                double velSq = vel.dot(vel);
                // Speeds below 1e-3 (squared 1e-6) snap to zero so the agent settles instead of
                // creeping.
                if (velSq < 1e-6)
                    vel.set(0, 0, 0);
            }
        else
            {
                // for non-inertia models we assume:
                //     dx = time * v
                // and that the agent tries to go at max vel
                if (param.vel_from_density)
                    {
                        // Only the steering direction is kept; the magnitude becomes maxVel times
                        // the density factor of the current triangle. A zero steering vector stays
                        // zero.
                        vel = 
                            new Vector3d(d_lastSteerVel);
                        double velFactor = velFactorInTri(kb, loc.tri);
                        double mag = d_occ.maxVel * velFactor;
                        double len = vel.lengthSquared();
                        if (len > 0)
                            {
                                vel.normalize();
                                vel.scale(mag);
                            }
                    }
                else
                    {
                        vel = 
                            new Vector3d(d_lastSteerVel);
                        // getMaxVel applies only the terrain factor, with density 0.
                        double mag = getMaxVel(kb);
                        double len = vel.lengthSquared();
                        if (len > 0)
                            {
                                vel.normalize();
                                vel.scale(mag);
                            }
                    }
            }

        // near stays empty unless collision handling finds blocking agents; travel uses it to time
        // agent contacts.
        Collection<OccAgent> near = Collections.emptyList();

        // mag is the speed before any deflection. After wall and agent sliding change the
        // direction, the velocity is rescaled to mag and projected back onto the triangle plane,
        // so sliding keeps speed instead of losing the blocked component.
        double mag = vel.length();
        if (mag > 0)
            {
                Util.projectAlongZEq(loc.tri.plane, vel);
                if (param.wall_slide)
                    {
                        // vel is both input and output, so the slide result overwrites it in
                        // place.
                        correctTravelDirForWallSlide(kb, dt, loc, vel, vel, mag);
                    }
        
                if (param.handle_collisions)
                    {
                        Vector3d newVel = new Vector3d();
                        near = correctTravelDirForAgentSlide(kb, dt, loc, vel, newVel, mag);
                        // With inertia the agent-slide direction is discarded, but the returned
                        // near list still limits travel by contact time.
                        if (param.inertia)
                            {
                                // do nothing
                            }
                        else
                            {
                                vel.set(newVel);
                            }
                    }
                double velMag2 = vel.dot(vel);
                if (velMag2 > 0)
                    {
                        vel.scale(mag/Math.sqrt(velMag2));
                        Util.projectAlongZEq(loc.tri.plane, vel);
                    }
            }
        travel(kb, param, dt, near, vel, queueCurNode, newCurNode);
        
        Vector3d newOrient;
        // Absent or zero goal orientation makes the agent face along its velocity. Otherwise
        // inertia turns gradually toward the goal orientation, while other modes snap to it.
        Vector3d goalOrient = d_steer.getGoalOrientation();
        if (param.inertia)
            {
                if (goalOrient == null || ZERO_VEC.equals(goalOrient))
                    {
                        newOrient = Util.projectAlongZ(Z_PLANE, getVel());
                    }
                else
                    {
                        Vector3d dir = Util.projectAlongZ(Z_PLANE, goalOrient);
                        newOrient = getNewOrientation(d_occ.orient, dir, d_occ.vel, d_occ.maxVel, dt);
                    }
            }
        else
            {
                if (goalOrient == null || ZERO_VEC.equals(goalOrient))
                    newOrient = Util.projectAlongZ(Z_PLANE, getVel());
                else
                    newOrient = Util.projectAlongZ(Z_PLANE, goalOrient);
            }
        d_occ.orient = newOrient;
    }

    private void
        correctTravelDirForWallSlide(KB kb, double dt, TriPoint loc,
                                     Vector3d vel, Vector3d outVel, double mag) {
            // Each nearby boundary edge whose wall normal opposes the horizontal velocity replaces
            // that velocity with its projection onto the wall direction. Later edges act on the
            // already projected vector, so two walls in a corner can cancel it. For normal (1,0)
            // and velocity (-1,1), the wall direction (0,-1) yields (0,1). A hit also drops the z
            // component.
            assert outVel != null;

            outVel.set(vel);

            Collection<WingedEdge> ledges =
                getPotentialBoundaryHits(kb, loc, mag, d_occ.radius, dt);
    
            if (ledges.isEmpty())
                {
                    // The debug property records whether the agent is touching geometry this step.
                    kb.getProps().setDbg(d_occ, "geom_collide", Boolean.FALSE);
                    return;
                }
        
            kb.getProps().setDbg(d_occ, "geom_collide", Boolean.TRUE);
            Vector3d vel2d = new Vector3d(vel.x, vel.y, 0);

            boolean hit = false;
            for (WingedEdge wedge : ledges)
                {
                    Vector3d wallNorm = Util.getWallNorm(wedge.base, loc.p);
                    wallNorm.z = 0;

                    if (wallNorm.dot(vel2d) < 0)
                        {
                            Vector3d n = new Vector3d(wallNorm.y, -wallNorm.x, 0);
                            n.normalize();
                            n.scale(n.dot(vel2d)); // project onto the wall direction
                            vel2d = n;
                            hit = true;
                        }
                }

            if (hit)
                {
                    outVel.set(vel2d);
                }
            else
                {
                    kb.getProps().setDbg(d_occ, "geom_collide", Boolean.FALSE);
                }
    
        }


    private Collection<WingedEdge>
        getPotentialBoundaryHits(KB kb, TriPoint loc, double mag, double radius, double dt) {
            // Returns boundary edges within the agent radius plus 0.001 of the location.
            return
                kb.getGeomMesh().getCloseBoundaries(loc.tri, loc.p, radius + 0.001).values();
        }

    /**
     * Decides right of way. With the same goal (within 1e-6) the agent no farther from it passes.
     * With different goals, each side takes the smaller of its squared distance to its own goal
     * and to the other's goal. For example, my 4 and 9 against the other's 16 and 1 compare 4 with
     * 1, so no pass.
     */
    private static boolean
        freePass(Point3d myPos, Point3d myGoal, double myDistSq, Vector3d vel, OccAgent oa) {
            Point3d pos = oa.getPos();
            Point3d goal = oa.getCurrentGoal().p;
            double distSq = pos.distanceSquared(goal);
            if (goal.epsilonEquals(myGoal, 1e-6))
                {
                    if (myDistSq <= distSq)
                        return true;
                    else
                        return false;
                }
            else
                {
                    double minNeedXY =
                        Math.min(myDistSq, myPos.distanceSquared(goal));
            
                    double minHasXY =
                        Math.min(distSq, pos.distanceSquared(myGoal));
                    return minNeedXY <= minHasXY;
                }
        }


    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
            {
                // If the stream leaves d_ignoreOccs null, it is reset to the empty list so callers
                // never see null.
                s.defaultReadObject();
                if (d_ignoreOccs == null)
                    d_ignoreOccs = Collections.emptyList();
            }

    // confine travel direction to his free-pass region
    private List<OccAgent>
        correctTravelDirForAgentSlide(KB kb, double dt, TriPoint loc,
                                      Vector3d travel, Vector3d outTravel, double mag) {
            // ok_to_move turns false once an overlapping agent ahead is denied a free pass.
            // Overlap means the vertical extents meet and the centres are no farther apart
            // horizontally than the summed radii, within 0.01. When blocked, the travel direction
            // is replaced by its projection onto the line perpendicular to the nearest such agent,
            // and the filtered neighbour list is returned; otherwise the list is empty.
            boolean ok_to_move = true;
    
            outTravel.set(travel);
            Point2d posXY = new Point2d(d_occ.loc.x, d_occ.loc.y);
            Vector2d velXY = new Vector2d(travel.x, travel.y);
            // Near-zero horizontal motion needs no deflection.
            if (theUtil.eq0(velXY.lengthSquared(), 1e-6))
                return Collections.emptyList();
    
            List<OccAgent> nears = getPotentialAgentHits(kb, mag, dt);
            // nears is a fresh list built by getPotentialAgentHits, so removing ignored agents
            // affects no shared data.
            nears.removeAll(d_ignoreOccs);
            if (nears.isEmpty())
                {
                    return Collections.emptyList();
                }

            Point3d myGoal = getCurrentGoal().p;
            double myDistSq = myGoal.distanceSquared(d_occ.loc);

    
            OccAgent nearest = null;
            double nearestDist = 0;
            for (OccAgent ox : nears)
                {
                    Occupant ou = ox.getOcc();
                    Point3d p2 = ou.loc;
                    Point2d p2XY = new Point2d(p2.x, p2.y);

                    if (!(d_occ.loc.z + d_occ.height < p2.z ||
                          d_occ.loc.z > p2.z + ou.height) &&
                        theUtil.le(posXY.distance(p2XY),
                                   d_occ.radius + ou.radius, 0.01))
                        {
                            Vector2d dir = Util2D.vector(posXY, p2XY);
                            dir.normalize();
                            double dot = velXY.dot(dir);

                            // nearest is the overlapping agent with the largest positive
                            // projection of the unnormalized velocity onto the direction toward
                            // it.
                            if (dot > nearestDist)
                                {
                                    nearestDist = dot;
                                    nearest = ox;
                                }
                
                            if (ok_to_move && dot >= 0) // only check other entities if the velocity vector is coming near them
                                ok_to_move = freePass(d_occ.loc, myGoal, myDistSq, travel, ox);
                        }
                }
    
            if (ok_to_move || nearest == null)
                return Collections.emptyList();

            // slide along the direction perpendicular to the line
            // towards the nearest agent
            Point3d nearPos = nearest.getOcc().loc;
            // (myY - nearY, nearX - myX) is perpendicular to the vector from this agent to the
            // nearest one, so the slide moves past it without closing in.
            Vector3d slide = new Vector3d(d_occ.loc.y - nearPos.y, nearPos.x - d_occ.loc.x, 0);
            slide.normalize();
            slide.scale(travel.dot(slide));
            outTravel.set(slide);
            return nears;
        }


    private List<OccAgent> getPotentialAgentHits(KB kb, double mag, double dt) {
        // The search radius covers both agents closing at full speed for one step plus this
        // agent's radius; speed 1.2, max in-use speed 1.5, dt 0.5 and radius 0.25 give 1.6.
        List<OccAgent> rawNears = kb.occsNear(this, (mag + kb.getMaxInUseVel())*dt + d_occ.radius);
        List<OccAgent> nears =
            new ArrayList<OccAgent>(rawNears.size());
        for (OccAgent occ : rawNears)
            if (isCollidable(occ.getOcc(), kb))
                nears.add(occ);

        return nears;
    }

    private boolean isCollidable(Occupant occ2, KB kb) {
        // Only agents whose start delay has passed and who head to the same goal node can block.
        return
            occ2.delay <= kb.getCurrentSimTime() &&
            occ2.goal.node == d_occ.goal.node;
    }


    private double detectOccCollision(Collection<OccAgent> nears,
                                      Point3d travelStart, Vector3d vel,
                                      double startT, double maxT) {
        // Only this agent's velocity is passed to the cylinder test, with other agents at their
        // current positions. Agents not ahead along the velocity are skipped. The earliest valid
        // entry time, clamped at 0, is converted back to absolute time, and MAX_VALUE means no
        // hit.
        double minht = Double.MAX_VALUE;

        for (OccAgent agent : nears)
            {
                Vector3d starToOther = Inter.vector(travelStart, agent.getPos());
                if (theUtil.le0(vel.dot(starToOther), 1e-6))
                    continue;
                double[] hits =
                    Inter.movingCylCylIsect(travelStart, d_occ.radius, d_occ.height,
                                            vel,
                                            agent.getPos(), agent.getRadius(),
                                            agent.d_occ.height, 1e-6);
                // hits == null, not hit
                if (hits == null)
                    continue;
                // hits[0] >= maxT - startT, only collides after maxT
                // note: hits[0] is measured relative to travelStart
                if (hits[0] >= maxT - startT)
                    continue;
                // hits[1] <= 0.0, collided before traveling
                if (hits[1] <= 0)
                    continue;
                if (hits[0] >= minht)
                    continue;

                minht = Math.max(0.0, hits[0]); // collides at hits[0]
            }
    
        if (minht < Double.MAX_VALUE)
            return minht + startT; // need to add starting pos for actual time
        else
            return minht;
    }

    private double getOccCollision(double maxT, Vector3d totalVel,
                                   Point3d startLoc,
                                   List<Mesh.EdgeCrossing> xings,
                                   Collection<OccAgent> nearHits) {

        // With no neighbours the full travel time stands.
        if (nearHits.isEmpty())
            return maxT;

        Vector3d thisVel = totalVel;
        Vector3d thisVelNorm = Util3D.normalize(thisVel);
        Point3d thisEnterPt = startLoc;
        double thisVelT = 0;
        double thisEnterT = 0;

        // The path is piecewise, with each crossing's tangentVel possibly changing direction. Legs
        // with an unchanged direction merge into one test from the last turning point. The first
        // hit before maxT truncates travel and stops the walk.
        for (int i = 0; i < xings.size(); i++ )
            {
                Mesh.EdgeCrossing xing = xings.get(i);
                Vector3d nextVel = xing.tangentVel;
                Vector3d nextVelNorm = Util3D.normalize(nextVel);
                // only test a leg where the travel direction changes
                if (thisVelNorm.epsilonEquals(nextVelNorm, 1e-6))
                    continue;
                double ht = detectOccCollision(nearHits, thisEnterPt, thisVel,
                                               thisVelT, xing.t);
                if (ht < maxT)
                    {
                        maxT = ht;
                        thisVelT = maxT;
                        thisEnterT = maxT;
                        break;
                    }
                thisEnterPt = xing.enterLoc.p;
                thisEnterT = xing.t;
                thisVelT = xing.t;
                thisVel = xing.tangentVel;
                thisVelNorm = nextVelNorm;
            }
        // The last leg, from the final turn up to maxT, is tested unless a hit already ended the
        // walk.
        if (thisEnterT < maxT)
            {
                double ht = detectOccCollision(nearHits, thisEnterPt, thisVel,
                                               thisEnterT, maxT);
                if (ht < maxT)
                    {
                        maxT = ht;
                    }
            }

        return maxT;
    }


    private Pair<List<Mesh.EdgeCrossing>,Double>
        getEdgeCrossings(KB kb, Param param, double dt, Collection<OccAgent> near, Vector3d vel) {
            // Returns the crossings that are actually travelled and the time travel may last
            // within dt, trying limits in order: the first boundary or exit crossing, a wall hit
            // by the agent's radius, then an agent contact. With dt 0.5, a wall at 0.3 and an
            // agent at 0.2, maxT becomes 0.2 and the crossings are recomputed up to it. A
            // near-zero time returns no crossings and 0.
            double velLenSq = vel.dot(vel);
            if (velLenSq <= 1e-12)
                return new Pair(Collections.emptyList(), 0.0);
            double maxT = dt;
            List<Mesh.EdgeCrossing> xings = Collections.EMPTY_LIST;

            Mesh mesh = kb.getGeomMesh();
            TriPoint loc = getLoc();

            double maxCurT = maxT;
            Mesh.EdgeCrossing xing =
                mesh.getCrossedEdges(loc.tri, loc.p, vel, maxT);
            double nextT = maxT;
            if (xing != null &&
                (xing.edge.isBoundary() || xing.edge.isExit()))
                {
                    // Geometry only
                    maxT = xing.t;
                    nextT = maxT;
                    maxCurT = maxT;
                }
        
            Mesh.EdgeCrossing xing2 = 
                mesh.getBoundaryHit(loc.tri, loc.p, vel, d_occ.radius + 1e-6, maxT);

            if (xing2 != null)
                {
                    //
                    // Don't proceed, we hit a geometric boundary
                    // But, also consider occupants
                    //
                    assert xing2.t < maxT;
                    maxT = xing2.t;
                    nextT = maxT;
                    if (theUtil.eq0(maxT, 1e-6))
                        return new Pair(Collections.emptyList(), 0.0);
                    // xing may not be legit after boundary hit, but we still need it to check what
                    // happens before the hit, so don't set it to null
                    for ( ; xing != null; xing = xing.parent)
                        if (xing.t < maxT)
                            break;
                }

            if (xing != null)
                xings = xing.flatten();

            double nextOcc = getOccCollision(maxT, vel, loc.p, xings, near);
            
            if (nextOcc < maxT)
                {
                    maxT = nextOcc;
                    if (theUtil.eq0(maxT, 1e-6))
                        return new Pair(Collections.emptyList(), 0.0);
                    nextT = maxT;
                    // xing is no longer valid since it may be past the occ collision point
                }
        
            // If maxT is less than maxCurT, we only
            // consider edges before maxT
            if (nextT < maxCurT)
                {
                    xing = mesh.getCrossedEdges(loc.tri, loc.p, vel, maxT);
                    if (xing != null)
                        {
                            if (xing.edge.isBoundary() || xing.edge.isExit())
                                {
                                    maxT = xing.t;
                                }
                            xings = xing.flatten();
                        }
                    else
                        xings = Collections.emptyList();
                }
            return new Pair(xings, maxT);
        }

    private
        void travel(KB kb, Param param, double dt, Collection<OccAgent> near, Vector3d vel,
                    DoorQueue currentQueue, ANode newCurNode) {
            Pair<List<Mesh.EdgeCrossing>,Double> xingsMaxT =
                getEdgeCrossings(kb, param, dt, near, vel);
            List<Mesh.EdgeCrossing> xings = xingsMaxT.v1;
            double maxT = xingsMaxT.v2;

            // A zero travel time zeroes the velocity so updateLoc records a stop.
            if (maxT == 0)
                vel = Util3D.scale(vel, 0);

            if (param.use_door_queues)
                travelSFPE(kb, param, dt, near, vel, maxT, xings, currentQueue, newCurNode);
            else
                travelSteering(kb, param, dt, near, vel, maxT, xings);
        }

    private void travelSFPE(KB kb, Param param, double dt, Collection<OccAgent> near,
                            Vector3d vel, double maxT, List<Mesh.EdgeCrossing> xings,
                            DoorQueue currentQueue, ANode newCurNode) {
            double now = kb.getCurrentSimTime();

            // testMoveSFPE must see the occupant's old curNode, so it runs before moveToNode below
            // changes it.
            boolean doorMove =
                testMoveSFPE(kb, maxT, xings, currentQueue, newCurNode);

            if (newCurNode != null)
                d_occ.moveToNode(newCurNode, now);
        
            // A refused door move puts the agent back into the door node and its queue with zero
            // velocity, leaving its location unchanged.
            if (doorMove == false)
                {
                    // Cannot move through the door at this time,
                    // add to the agent queue

                    assert currentQueue != null;
                    d_currentQueue = currentQueue;
                    d_currentQueue.getNode().reEnter( d_occ, now );
                    d_qid = d_currentQueue.enter(d_occ);
                    d_occ.vel = new Vector3d(0, 0, 0);
                    return;
                }
        
            // Here we move through a door
            TriPoint finalLoc;
            Vector3d endVel;
        
            // Find first crossing door
            Mesh.EdgeCrossing xing = null;
        
            // Finds the first queuable door crossed. Door crossings at the same time (within 1e-9)
            // are passed straight through: the earlier one is entered and exited, the occupant
            // moves to its node, and the later one is kept. The scan stops at a later door or an
            // exit door.
            for (int i = 0; i < xings.size(); i++)
                {
                    Mesh.EdgeCrossing px = xings.get(i);
                    if (isQueuableDoorEdge(kb, px.edge, currentQueue))
                        {
                            if (xing == null)
                                xing = px;
                            else if (theUtil.eq(px.t, xing.t, 1e-9))
                                {
                                    xing.edge.data.node.enter(d_occ, now);
                                    xing.edge.data.node.exit(d_occ, now);
                                    d_occ.moveToNode(xing.enterLoc.tri.node, now);
                                    xing = px;
                                }
                            else
                                break;

                            if (xing.edge.isExit())
                                break;
                        }
                }
        
            double travelled = maxT;
            if (xing != null)
                {
                    // Reaching a door puts the agent in that door node and its queue; travel ends
                    // at the crossing time, at a point adjusted onto a valid triangle.
                    ANode dnode = xing.edge.data.node;
                    dnode.enter(d_occ, now);
                    DoorQueue dq = dnode.doorQueue;
                    assert dq != null : dnode;
                    d_qid = dq.enter(d_occ);
                    d_currentQueue = dq;
                    travelled = xing.t;
                    finalLoc = adjustSFPEQueueLoc(xing, vel);
                    // A zero tangent velocity falls back to the incoming velocity so updateLoc
                    // does not record a stop at the door.
                    endVel = (xing.tangentVel.lengthSquared() == 0) ? vel : xing.tangentVel;
                }
            else if (xings.isEmpty())
                {
                    finalLoc = new TriPoint(d_occ.tri, Util3D.linePoint(d_occ.loc, vel, maxT));
                    endVel = vel;
                }
            else
                {
                    Mesh.EdgeCrossing lastXing = xings.get(xings.size() - 1);
                    finalLoc = new TriPoint(lastXing.enterLoc.tri, lastXing.destPt);
                    endVel = lastXing.tangentVel;
                }

            // The distance passed on is speed times the time actually travelled.
            updateLoc(kb, finalLoc, endVel, vel.length()*travelled, dt);
        }

    private TriPoint adjustSFPEQueueLoc(Mesh.EdgeCrossing enterXing, Vector3d vel) {
        // With a side of the edge missing, the raw entry point is used.
        if (enterXing.edge.t1 == null || enterXing.edge.t2 == null)
            return enterXing.enterLoc;

        // A triangle normal with z near zero marks a vertical face. The queue point must lie on
        // the one non-vertical side of the door edge.
        boolean e1Vert = theUtil.eq0(enterXing.edge.t1.normal.z, 1e-9);
        boolean e2Vert = theUtil.eq0(enterXing.edge.t2.normal.z, 1e-9);

        Tri tri;
        if (!e1Vert && !e2Vert)
            {
                // Not on a vertical edge, we don't need to adjust our position
                tri = enterXing.edge.triForPt(enterXing.enterLoc.p);
                return new TriPoint(tri, enterXing.enterLoc.p);
            }
        else if (e1Vert && e2Vert)
            {
                // Crossing an edge between 2 vertical faces... this shouldn't
                // ever happen
                System.err.println("[0x22f9] Trying to queue at a door between two vertical triangles: " + d_occ.name);
                return enterXing.enterLoc;
            }
        else
            {
                tri = !e1Vert ? enterXing.edge.t1 : enterXing.edge.t2;
            }

        // Finds which of the triangle's three edge uses is this door edge; the last one is assumed
        // when neither of the first two matches.
        WingedEdgeUse wedgeuse;
        if (enterXing.edge == tri.eu[0].wedge)
            {
                wedgeuse = tri.eu[0];
            }
        else if (enterXing.edge == tri.eu[1].wedge)
            {
                wedgeuse = tri.eu[1];
            }
        else
            {
                wedgeuse = tri.eu[2];
            }
    
        Vector3d travelDir = Util.projectAlongZ(new Vector3d(), tri.plane, vel, false);
    
        boolean entering = Mesh.travellingIntoTri(tri, wedgeuse, travelDir, 1e-9);

        // The point is nudged forward along the travel direction when entering the triangle and
        // backward otherwise.
        double sign = entering ? 1e-9 : -1e-9;

        // Try to adjust the point a bit to see if it's valid
        for (double i = 1; i < 5; i++)
            {
                Point3d ptx = Util3D.linePoint(enterXing.enterLoc.p, travelDir, sign * i);
                if (tri.containsExact(ptx))
                    return new TriPoint(tri, ptx);
            }

        System.err.println("[0x92384] Could not find a valid triangle location for occ: " + d_occ.name);

        // Can't find a valid triangle location for the queue loc
        // this shouldn't ever happen but fall back on the original
        // queue loc if it does
        return enterXing.enterLoc;
    }

    private boolean testMoveSFPE(KB kb, double maxT,
                                 List<Mesh.EdgeCrossing> xings, DoorQueue currentQueue, ANode newCurNode) {
            // Agent is going through a door if the nav node + door queue
            // match the crossing node + door queue
            // We can use the R1/R2 indexes
        
            if (currentQueue == null || currentQueue.getR1() == currentQueue.getR2())
                {
                    return true;
                }

            return newCurNode == d_occ.curNode == stayingInNode(maxT, xings, currentQueue);
        }

    private boolean stayingInNode(double maxT, List<Mesh.EdgeCrossing> xings, DoorQueue currentQueue) {
            assert currentQueue != null;

            // If the first crossing is a door of this queue within maxT, the triangle it enters
            // decides; otherwise it is whether the current triangle already belongs to curNode.
            if (xings.isEmpty() == false)
                {
                    Mesh.EdgeCrossing xing = xings.get(0);
                    if (xing.edge.isDoor() &&
                        xing.edge.data.node.doorQueue == currentQueue &&
                        xing.t <= maxT)
                        {
                            // An edge crossing moves into a new Tri;
                            // staying in node if the node at the end of the edge is the curNode
                            return xing.enterLoc.tri.node == d_occ.curNode;
                        }
                }
        
            return d_occ.tri.node == d_occ.curNode; // current node same as old node
        }

    private void travelSteering(KB kb, Param param, double dt,
                                Collection<OccAgent> near, Vector3d vel,
                                double maxT, List<Mesh.EdgeCrossing> xings) {
            // A zero velocity stops the agent in place with no position change.
            if (vel.dot(vel) <= 1e-12)
                {
                    d_occ.vel = new Vector3d(0, 0, 0);
                    return; // time not advanced
                }

            // Travel cut short by a wall or agent forces a steering recompute next step.
            if (maxT < dt)
                {
                    updateSteerOnNext();
                }
        
            TriPoint finalLoc;
            Vector3d endVel;
        
            // Find first crossing door
            double now = kb.getCurrentSimTime();
            Mesh.EdgeCrossing xing = null;
        
            // Each queuable door crossed gets an enter and exit on its node to count the passage.
            // If the path goal is reached at that door the scan stops there; otherwise the
            // occupant's node follows each crossed triangle.
            for (int i = 0; i < xings.size(); i++)
                {
                    Mesh.EdgeCrossing px = xings.get(i);
                    if (isQueuableDoorEdge(kb, px.edge, null))
                        {
                            ANode n = px.edge.data.node;
                            n.enter(d_occ, now);
                            n.exit(d_occ, now);

                            if (d_goalProducer.getPath().getGoal().isReached(px.edge, px.enterLoc))
                                {
                                    xing = px;
                                    break;
                                }
                        }
                    d_occ.moveToNode(px.enterLoc.tri.node, now);
                }
            // Reaching the goal door ends travel at its entry point, counts the exit and finishes
            // the occupant.
            if (xing != null)
                {
                    endVel = xing.tangentVel;
                    finalLoc = xing.enterLoc;
            
                    maxT = xing.t;
            
                    xing.edge.data.node.incrementExitCount();
                    d_occ.finish( kb.getCurrentSimTime() );
                }
            else
                {
                    // Without a goal door, the agent ends on a straight line in its current
                    // triangle or at the last crossing's destination.
                    if (xings.isEmpty())
                        {
                            finalLoc = new TriPoint(d_occ.tri, Util3D.linePoint(d_occ.loc, vel, maxT));
                            endVel = vel;
                        } else
                        {
                            Mesh.EdgeCrossing xing4 = xings.get(xings.size() - 1);
                            finalLoc = new TriPoint(xing4.enterLoc.tri, xing4.destPt);
                            endVel = xing4.tangentVel;
                        }
                }

            updateLoc(kb, finalLoc, endVel, vel.length()*maxT, dt);
        }

    private void updateLoc(KB kb, TriPoint finalLoc, Vector3d endVel,
                           double travelled, double dt) {
            assert locValid(finalLoc);

            double endVelMag = endVel.length();
            double dist = endVelMag*dt; // prev pos + dist = new pos
            // The movement epsilon is 1% of the step distance, capped at 1e-4, so slow agents
            // still register small moves in d_dtModified.
            double epsilon = Math.min(dist*0.01, 0.0001);
            if (d_occ.tri != finalLoc.tri || !d_occ.loc.epsilonEquals(finalLoc.p, epsilon))
                {
                    d_dtModified = kb.getCurrentSimTime();
                    d_occ.tri = finalLoc.tri;
                }
            d_occ.loc = new Point3d(finalLoc.p);
            if (dist == 0)
                {
                    d_occ.vel = new Vector3d(0,0,0);
                }
            else
                {
                    d_occ.vel = new Vector3d(endVel);
                    // The stored velocity keeps endVel's direction with magnitude travelled/dt,
                    // the average speed achieved; travelling 0.3 with dt 0.5 gives 0.6.
                    d_occ.vel.scale(travelled/dist);
                }
        }


    /**
     * This check never fails the assertion. It only reports a point outside its triangle on
     * stderr, skipping agents in an exit-door queue or already done.
     */
    private boolean locValid(TriPoint finalLoc) {
        if (d_currentQueue != null && d_currentQueue.isExitDoor() ||
            isDone())
            return true;
        if (!finalLoc.tri.containsExact(finalLoc.p))
            {
                System.err.println("TriPoint invalid: " + finalLoc);
            }
        return true;
    }

    private static Vector3d getNewOrientation(Vector3d oldDir, Vector3d newDir, Vector3d vel,
                                              double maxVel, double dt) {
        Vector3d returnDir = new Vector3d(oldDir);

        // Facing is unchanged when the agent is stationary, has no target direction, or already
        // faces it within 0.001.
        if (vel.lengthSquared() > 0 && newDir.lengthSquared() > 0)
            {
                Vector3d newDirN = new Vector3d(newDir);
                newDirN.normalize();
                if (!returnDir.epsilonEquals(newDirN, 0.001))
                    {
                        // The turn rate drops linearly with speed: MAX_TURN_SPEED at rest,
                        // MIN_TURN_SPEED at maxVel, and the midpoint at half speed. The angle per
                        // step is capped at rate times dt.
                        double maxTurnSpeed =
                            MIN_TURN_SPEED + (1 - vel.length() / maxVel) * (MAX_TURN_SPEED - MIN_TURN_SPEED);
                        // clip so agents don't turn 180 degrees in one timestep
                        double rightAngle =
                            Math.min(oldDir.angle(newDirN), maxTurnSpeed * dt);
                        Vector3d rotateAxis = Inter.cross(oldDir, newDirN);
                        Matrix3d rotateMatrix = new Matrix3d();
                        // The rotation is about z only, with the sign of the cross product's z
                        // choosing left or right.
                        rotateMatrix.rotZ(rightAngle * Math.signum(rotateAxis.z));
                        rotateMatrix.transform(returnDir);
                    }
            }

        return returnDir;
    }

    private boolean isQueuableDoorEdge(KB kb, WingedEdge edgeCrossed, DoorQueue currentQueue) {
        if (edgeCrossed == null)
            return false;
    
        EdgeData ed = edgeCrossed.data;
        if (ed == null)
            return false;
        
        // A queuable door edge carries the door bit, belongs to a node other than the current one,
        // and has a queue different from currentQueue. With null passed in steering mode, door
        // nodes without a queue are excluded.
        boolean queueableDoor =
            (ed.type & EdgeData.EDGE_DOOR) > 0 &&
            ed.node != d_occ.curNode && 
            ed.node.doorQueue != currentQueue;

        return queueableDoor;
    }

    public boolean isDone() {
        return d_occ.isDone();
    }

    /********* IVehicle interface ****************/

    public double getMass() {
        return d_occ.mass;
    }

    public double getMaxVel(KB kb) {
        // Only the terrain factor applies here, with density 0.
        TriPoint loc = getLoc();
        double velFactor = velFactorInTri(loc.tri, 0);
        double mag = d_occ.maxVel * velFactor;
        return mag;
    }

    public double getMaxStartAccel(KB kb) {
        // Both accelerations are twice the top speed, so reaching full speed from rest takes half
        // a time unit.
        return Math.abs(getMaxVel(kb)) * 2;
    }

    public double getMaxStopAccel(KB kb) {
        return Math.abs(getMaxVel(kb)) * 2;
    }

    public Vector3d getVel() {
        return d_occ.vel;
    }

    public TriPoint getLoc() {
        return new TriPoint(d_occ.tri, d_occ.loc);
    }

    public Point3d getPos() {
        return d_occ.loc;
    }

    public Vector3d getDirFacing() {
        return d_occ.orient;
    }
    
    public double getRadius() {
        return d_occ.radius;
    }

    public double getMaxForce(KB kb) {
        // The maximum force is 1.5 times maxVel times mass.
        double maxVel = getMaxVel(kb);
        double lower = maxVel * getMass() * 0.5;
        double upper = maxVel * getMass();
        return upper + lower;
    }

    public static double calcStopTime(double vel, double accel) {
        // Time to stop from speed v at deceleration a; 1.2 and 2.4 give 0.5.
        return vel/accel;
    }

    public static double calcStopDist(double vel, double accel) {
        // Stopping distance v²/(2a); 1.2 and 2.4 give 0.3.
        double d = 0.5 * vel*vel/accel;
        return d;
    }

    public static double calcDistance(double vel, double accel, double time) {
        // Distance under constant acceleration, vt + ½at²; v 1, a 2, t 0.5 give 0.75.
        double d = vel*time + 0.5*accel*time*time;
        return d;
    }

    public String toString() {
        return "[OccAgent] " + d_occ.name + ": " + d_occ.loc;
    }
}
