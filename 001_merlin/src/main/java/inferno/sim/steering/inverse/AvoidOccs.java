/*
 * Scores how much other agents obstruct a candidate walking direction and decides, when every
 * direction is blocked, which nearby agents can be walked past and which one to wait for. getCost
 * turns the nearest agent hit reported by Senses into a cost, where 0 is clear and 1 is blocked.
 * getIgnoreOccs settles right of way between agents near each other. It follows each agent's avoid
 * links through isOccAvoidingMe so that two agents don't both wait for each other.
 * isNearestOccToGoal compares distances to goals so that only one of several crowded agents counts
 * as nearest.
 */
package inferno.sim.steering.inverse;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Inter3D;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;

public class AvoidOccs
  implements java.io.Serializable
{
  static final long serialVersionUID = 1;

  public final static double STANDING_COMFORT_DIST = Util.feetToMeters(1);
  public final static double WALKING_COMFORT_DIST = Util.feetToMeters(5);
  
  /**
   * Comfort distance grows linearly with speed: at half of maxVel it is 0.3048 + 0.5 * (1.524 -
   * 0.3048) = 0.9144 m.
   */
  public final static double COLLISION_REACT_TIME = 1.25;

  

  public double getCost(KB kb, OccAgent me, Senses s,
                        TriPoint loc, Vector3d dir, Point3d goal,
                        List<OccAgent> ignoreOccs)
  {
    Senses.OccHit oh = s.senseNearestOccHit(kb, me, loc, dir, goal);
    ignoreOccs.addAll(oh.ignoreOccs);

    if (oh.occ == null)
      return 0;

    // A hit parameter of zero or less means the agent is already touching this direction, so the
    // direction is fully blocked.
    if (oh.t[ 0] <= 0)
      return 1;

    double maxVel = me.getMaxVel(kb);

    if (dir == null) {
      // they are super close and standing
      double cost = STANDING_COMFORT_DIST / oh.t[ 0] / maxVel;
      cost /= 2;
      cost = InvSteerUtil.clampCost(cost);
      return cost;
    } else {
      double w = me.getVel().length() / maxVel;
      double dist = STANDING_COMFORT_DIST + w * (
          WALKING_COMFORT_DIST - STANDING_COMFORT_DIST);

      // t[0] is scaled by maxVel into a distance, and the comfort margin is removed from it; if
      // nothing is left, the direction is treated as blocked.
      double d = maxVel * oh.t[ 0] - dist;
      if (d <= 0)
        return 1;

      // Example with maxVel 1.5, t[0] 2, half speed and a stop acceleration of 1: d = 3 - 0.9144 =
      // 2.0856 and stopDist = sqrt(4.1712) ≈ 2.04, so the raw cost 1 - 1.36 is handed to
      // clampCost.
      double stopDist = Math.sqrt(2 * me.getMaxStopAccel(kb) * d);
      return InvSteerUtil.clampCost(1 - stopDist / maxVel);
    }

  }


  /**
   * Walks the avoid chain from occ (occ avoids A, A avoids B, and so on) and reports whether me
   * appears anywhere in it. Callers skip such agents so that two agents never wait on each other.
   */
  public static boolean isOccAvoidingMe(OccAgent me, OccAgent occ)
  {
    occ = occ.getAvoidOcc();
    while (occ != null) {
      if (occ == me)
        return true;

      occ = occ.getAvoidOcc();
    }
    return false;
  }


  /**
   * Returns true with the nearby agents when all of them can be ignored. Returns false with one
   * agent when that agent must be waited for, or false with an empty list when no agent is close
   * enough to matter.
   */
  public Pair<Boolean, List<OccAgent>>
  getIgnoreOccs(KB kb, OccAgent me, Senses s,
                TriPoint loc, Point3d goal,
                List<OccAgent> ignoreOccs)
  {
    if (me.getOcc().name.equals("20157")) {
      int i = 0;
    }


    List<OccAgent> occs = s.senseNearOccs(kb, me, loc, goal).occs;
    if (occs.isEmpty())
      return new Pair<Boolean, List<OccAgent>>(false, Collections.EMPTY_LIST);

    // Only moving agents (those with a seek curve) whose centers lie within one foot plus both
    // radii are considered.
    double comfortDist = STANDING_COMFORT_DIST + me.getRadius();

    List<OccAgent> comfortableOccs = new ArrayList<OccAgent>(occs.size());
    for (int i = 0; i < occs.size(); i++) {
      OccAgent oi = occs.get(i);
      if (oi.getSeekCurve() == null)
        continue;
      double dist = oi.getPos().distance(loc.p);
      if (!(dist < comfortDist + oi.getRadius()))
        continue;
      comfortableOccs.add(oi);
    }
    if (comfortableOccs.isEmpty())
      return new Pair<Boolean, List<OccAgent>>(false, Collections.EMPTY_LIST);

    final Point3d p0 = me.getPos();
    // Each agent's path is modelled as the line from its position toward its current goal.
    final Vector3d v0 = Util3D.vector(p0, me.getCurrentGoal().p);
    final Vector3d v1 = new Vector3d();
    final Point3d pp0 = new Point3d();
    final Point3d pp1 = new Point3d();

    for (int i = 0; i < comfortableOccs.size(); i++) {
      final OccAgent occ1 = comfortableOccs.get(i);

      if (isOccAvoidingMe(me, occ1)) {
        continue;
      }

      final Point3d p1 = occ1.getPos();
      TriPoint g = occ1.getCurrentGoal();
      assert g != null;
      v1.sub(g.p, p1);

      double[] st = Inter3D.lineLineProximityT(p0, v0, p1, v1, 1E-6);
      // When the paths don't meet ahead of both agents, an agent heading the same general way and
      // lying ahead of me is followed rather than passed.
      if (st == null || st[ 0] < 0 || st[ 1] < 0) {
        if (v0.dot(v1) >= 0) {
          // v1 is reused here for the offset from me to the other agent; it is reset from that
          // agent's goal at the start of each pass.
          v1.sub(p1, p0);
          if (v0.dot(v1) >= 0)
            return new Pair<Boolean, List<OccAgent>>(false, Arrays.asList( occ1 ));
        }
        continue;
      }

      // we meet the occ at the same time...
      // the one who gets to the point of collision later should wait!

      Util3D.linePoint(p0, v0, st[ 0], pp0);
      Util3D.linePoint(p1, v1, st[ 1], pp1);

      // Squared distances to the closest-approach points decide who arrives later; the later agent
      // yields.
      double t0 = p0.distanceSquared(pp0);
      double t1 = p1.distanceSquared(pp1);

      if (t0 > t1) {
        // we should wait for him!
        return new Pair<Boolean, List<OccAgent>>(false, Arrays.asList( occ1 ));
      }

    }

    return new Pair<Boolean, List<OccAgent>>(true, comfortableOccs);
  }


  /**
   * Only agents whose surface gap is within one foot are compared. The comparison uses squared
   * distances, and an agent with no goal is treated as sharing mine.
   */
  public boolean isNearestOccToGoal(KB kb, OccAgent me, Senses s,
                                    TriPoint loc, Point3d goal)
  {
    double myDist = loc.p.distanceSquared(goal);
    double myRadius = me.getRadius();

    for (OccAgent occ : s.senseNearOccs(kb, me, loc, goal).occs) {
      Point3d p = occ.getPos();

      if (p.distance(loc.p) - occ.getRadius() - myRadius > STANDING_COMFORT_DIST)
        continue;

      TriPoint g = occ.getCurrentGoal();
      Point3d gp = g == null ? goal : g.p;

      double occDist = p.distanceSquared(gp);
      if (gp.epsilonEquals(goal, 1E-6)) {
        // we both have the same goal
        if (occDist < myDist)
          return false;
      } else {
        // When the goals differ, each side uses its smaller distance to either goal, so whichever
        // agent is closer to any of the two goals counts as nearer.
        double minDist = Math.min(myDist, loc.p.distanceSquared(gp));
        double occMinDist = Math.min(occDist, p.distanceSquared(goal));
        if (occMinDist < minDist)
          return false;
      }
    }

    return true;
  }

}
