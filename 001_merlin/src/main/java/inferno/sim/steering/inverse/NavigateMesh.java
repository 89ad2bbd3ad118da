/*
 * Chooses each agent's velocity by sampling a fan of directions around the tangent of its seek
 * curve and scoring each one. The score adds a seek cost, a wall cost and an agent cost, and the
 * cheapest direction wins. The winner's wall or agent cost, whichever is larger, scales the speed
 * down from maxVel. When no direction is usable, AvoidOccs decides whether to walk forward past
 * nearby agents or to record one of them to wait for. The Senses instance is shared by all sample
 * evaluations in one call and is cleared at its end. The last non-zero heading is kept as the goal
 * orientation.
 */
package inferno.sim.steering.inverse;

import inferno.data2.TriPoint;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IGoalProducer;
import inferno.sim.steering.ISteeringBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.Pair;

public class NavigateMesh
  implements ISteeringBehavior, java.io.Serializable
{
  static final long serialVersionUID = 1;

  public String getName()
  {
    return "Inverse-steering Mesh Navigation";
  }


  private final Senses d_senses = new Senses();
  private final Seek d_seek = new Seek();
  private final AvoidWalls d_avoidWalls = new AvoidWalls();
  private final AvoidOccs d_avoidOccs = new AvoidOccs();



  private static final int MIN_NUM_ANGLES = 3;
  private static final int MAX_NUM_ANGLES = 3;
  private static final double ANGLE_INC = Math.PI / 6;
  /**
   * A sample whose total cost is at or below this value is accepted at once, without scoring the
   * wider angles after it.
   */
  private static final double LOWCOST_THRESHHOLD = 0.15;


  public Vector3d getSteeringVel(KB kb, OccAgent me,
                                 IGoalProducer goalProducer)
  {
    // At the seek point the current velocity is returned unchanged, and the stored orientation is
    // not updated.
    if (atGoal(goalProducer.getSeekPt().p, me.getPos(), TOL_SQ) )
      return me.getVel();

    Vector3d dir = new Vector3d();
    double cost = getLowestCostDir(kb, me, goalProducer, dir);
    double maxVel = me.getMaxVel(kb);
    // The cost returned is the winner's larger obstacle cost, not its total: a cost of 0.25 with a
    // maxVel of 1.4 gives a speed of 1.05.
    double speed = Math.min(maxVel, (1 - cost) * maxVel);
    dir = Inter.scale(dir, speed);


    setGoalOrientation(dir);
    return dir;
  }

  private Vector3d d_lastGoalOrient = null;

  public Vector3d getGoalOrientation()
  {
    return d_lastGoalOrient;
  }

  public void setGoalOrientation(Vector3d dir)
  {
    // A zero vector would normalize to NaN, so standing still keeps the previous heading.
    if (dir.lengthSquared() == 0)
      return;
    if (d_lastGoalOrient == null)
      d_lastGoalOrient = new Vector3d();
    d_lastGoalOrient.set(dir);
    d_lastGoalOrient.normalize();
  }

  private final static double TOL_SQ = 1E-6;

  private static boolean atGoal(Point3d p0, Point3d goal, double tolSQ)
  {
    double d = p0.distanceSquared(goal);
    return (d <= tolSQ);
  }


  public double getLowestCostDir(KB kb, OccAgent me, IGoalProducer goalProducer,
                                 Vector3d dir /* in/out */)
  {
    TriPoint loc = me.getLoc();
    double lowCost = Double.MAX_VALUE;
    Vector3d lowCostDir = null;
    double lowCostCost = 0;
    int lowCostIndex = 0;
    final TriPoint goal = goalProducer.getSeekPt();

    final AxisAngle4d axisangle = new AxisAngle4d();
    final Matrix3d mat = new Matrix3d();
    // Sample directions are measured from the seek curve's tangent, projected into the plane of
    // the current triangle.
    Vector3d lastV = me.getSeekCurve().getTangent(0d);
    lastV.normalize();
    lastV = Util.projectAlongZ(loc.tri.plane, lastV);

    Vector3d[] sampleDirs = prepareSampleDirs(kb, me, loc, lastV);

    double cost;
    double frontCost = -1;

    List<OccAgent> lowCostIgnoreOccs = Collections.EMPTY_LIST;
    List<OccAgent> costIgnoreOccs = new ArrayList<OccAgent>(2);

    // Index 0 is the null (stop) sample and index 1 is straight ahead. Later samples alternate
    // left and right at wider angles, so the early break prefers narrow turns.
    for (int i = 0; i < sampleDirs.length; i++) {
      Vector3d sampleDir = sampleDirs[ i];

      cost = 0;

      cost += d_seek.getCost(kb, me, lastV, sampleDir, goalProducer);
      // Costs are added cheapest check first, and each partial sum is compared with the best so
      // far. This skips the sensing calls for samples that cannot win.
      if (cost >= lowCost)
        continue;

      double wallCost = d_avoidWalls.getCost(kb, me, d_senses, loc, sampleDir, goal.p);
      if (i == 1)
        frontCost = wallCost;

      cost += wallCost;
      // A wall cost of 1 or more rules the direction out completely.
      if (wallCost >= 1)
        continue;

      if (cost >= lowCost)
        continue;

      costIgnoreOccs.clear();
      double occCost = d_avoidOccs.getCost(kb, me, d_senses, loc, sampleDir, goal.p, costIgnoreOccs);
      cost += occCost;

      if (cost >= lowCost)
        continue;


      lowCost = cost;
      lowCostCost = Math.max(wallCost, occCost);
      lowCostDir = sampleDir;

      if (costIgnoreOccs != null) {
        // costIgnoreOccs is cleared and refilled for every sample, so the winner's list must be
        // copied.
        lowCostIgnoreOccs = new ArrayList<OccAgent>(costIgnoreOccs);
      } else {
        lowCostIgnoreOccs = Collections.EMPTY_LIST;
      }

      lowCostIndex = i;

      if (cost <= LOWCOST_THRESHHOLD)
        break;
    }

    OccAgent closestOcc = null;
    // lowCostDir stays null only when no sample survived the checks, for example when every sample
    // has a wall cost of 1 or more.
    if (lowCostDir != null) {
      dir.set(lowCostDir);
    } else {
      // clear to go if we are ignoring them...
      Pair<Boolean, List<OccAgent>> ignose =
          d_avoidOccs.getIgnoreOccs(kb, me, d_senses, loc, goal.p,
                                    me.getIgnoreOccs());
      if (ignose.v1) {
        lowCostIgnoreOccs = ignose.v2;
        if (!lowCostIgnoreOccs.isEmpty()) {
          dir.set(sampleDirs[ 1]); // go forward!

          lowCostCost = frontCost;
        } else {
          dir.set(0, 0, 0); // stand still
        }
      } else {
        // The agent to wait for becomes the avoid target, which other agents see through
        // isOccAvoidingMe.
        if (!ignose.v2.isEmpty())
          closestOcc = ignose.v2.get(0);
      }
    }

    // When a direction was found, closestOcc is null, which clears any earlier avoid target.
    me.setAvoidOcc(kb, closestOcc);
    me.setIgnoreOccs(kb, lowCostIgnoreOccs);

    kb.getProps().setDbg(me.getOcc(), "closestocc",
                         !lowCostIgnoreOccs.isEmpty());

    // Drops what was sensed during this evaluation, so the shared Senses starts empty on the next
    // call.
    d_senses.clearSenses();

    return lowCostCost;
  }


  private static String toString(double[] angles)
  {
    String s = "";
    for (double angle : angles) {
      s += Math.round(angle * 180 / Math.PI) + " ";
    }
    return s;
  }


  private Vector3d[] prepareSampleDirs(KB kb, OccAgent me,
                                       TriPoint loc, final Vector3d lastV)
  {
    final AxisAngle4d axisangle = new AxisAngle4d();
    final Matrix3d mat = new Matrix3d();

    double[] angles = prepareSampleAngles(kb, me);
    Vector3d[] sampleDirs = new Vector3d[ angles.length];
    for (int i = 0; i < angles.length; i++) {
      double angle = angles[ i];
      if (Double.isNaN(angle)) {
        sampleDirs[ i] = null;
      } else if (angle == 0) {
        sampleDirs[ i] = lastV;
      } else {
        sampleDirs[ i] = rotateVec(lastV, loc.tri.normal, angle, axisangle, mat);
      }
    }
    return sampleDirs;
  }

  /**
   * maxAngle is 0, so numAngles rounds to MIN_NUM_ANGLES, which is 3. The sweep is then NaN, 0,
   * ±30°, ±60° and ±90°, giving eight samples.
   */
  private double[] prepareSampleAngles(KB kb, OccAgent me)
  {
    double maxAngle = 0;
    double totalAngle = maxAngle;

    totalAngle *= (1 - me.getVel().length() / me.getMaxVel(kb));

    int numAngles = (int) Math.round(MIN_NUM_ANGLES +
                    totalAngle * (MAX_NUM_ANGLES - MIN_NUM_ANGLES) / Math.PI);
    return sweepAngles(ANGLE_INC, numAngles);
  }

  private static double[] getSampleAngles(double totalAngle, int nums)
  {
    double deltaAngle = totalAngle / nums;
    return sweepAngles(deltaAngle, nums);
  }

  /**
   * Slot 0 is NaN, meaning stop, and slot 1 is 0, meaning straight ahead. Each pair after that is
   * -a and +a with a = deltaAngle * k for k = 1 to nums, so the array length is 2 + 2 * nums.
   */
  private static double[] sweepAngles(double deltaAngle, int nums)
  {
    double[] angles = new double[ 1 + 1 + 2 * nums];
    angles[ 0] = Double.NaN;
    angles[ 1] = 0;
    for (int i = 0, lasti = 2 * nums; i < lasti; i += 2) {
      double a = deltaAngle * (1 + (i >> 1));
      angles[ i + 2] = -a;
      angles[ i + 3] = a;
    }
    return angles;
  }

  /**
   * Rotates about the triangle normal, so rotated samples keep the same angle to the surface as
   * lastV. axisangle and mat are scratch objects passed in by the caller.
   */
  private static Vector3d rotateVec(final Vector3d lastV,
                                    final Vector3d normal, double angle,
                                    final AxisAngle4d axisangle,
                                    final Matrix3d mat)
  {
    axisangle.set(normal, angle);
    mat.set(axisangle);
    Vector3d v = new Vector3d();
    mat.transform(lastV, v);
    return v;
  }

}
