package inferno.sim.steering.inverse;

import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.Util;

public class AvoidWalls
  implements java.io.Serializable
{
  static final long serialVersionUID = 1;

  /**
   * Distances below are measured from the agent's edge. The comfort distance is blended by speed
   * as in AvoidOccs.
   */
  private final static double STANDING_COMFORT_DIST = Util.feetToMeters(1);
  private final static double WALKING_COMFORT_DIST = Util.feetToMeters(5);

  public double getCost(KB kb, OccAgent me, Senses s,
                        TriPoint loc, Vector3d dir, Point3d goal)
  {
    Senses.WallHit wh = s.senseNearestWallHit(kb, me.getRadius(), loc, dir, goal);
    if (wh == null)
      return 0;

    // A wall farther away than the goal cannot block it.
    if (me.getPos().distance( goal) < wh.dist)
      return 0; // were there crazy wals behind the goal?

    double maxVel = me.getMaxVel(kb);

    double w = me.getVel().length() / maxVel;
    double dist = STANDING_COMFORT_DIST + w * (WALKING_COMFORT_DIST - STANDING_COMFORT_DIST);

    if (dist < wh.dist)
      return 0;

    double val = wh.dist / dist;
    assert 0 <= val && val <= 1;
    val = 1 - val;
    // Quadratic falloff: a wall at half the comfort distance costs 0.25.
    val = val * val;


    // since seeing the wall a drx away can cause collision adjecent to the
    // wall in the direction of motion, sense from a inner position...
    double dr = me.getRadius() / 4;
    Senses.WallHit wh2 = s.senseNearestWallHitUncached(kb, dr, loc, dir, goal);
    double val2 = 0;
    if (wh2 != null) {
      // This shifts the thinner probe's hit to the same edge-based distance as the first probe.
      double dist2 = wh2.dist - (me.getRadius() - dr);
      if (dist2 < dist) {
        val2 = 1 - dist2 / dist;
        val2 = val2 * val2;
      }
    }

    // The full-radius probe is weighted 4:1 over the inner probe.
    val2 = (4 * val + val2) / 5;
    return val2;
  }

}
