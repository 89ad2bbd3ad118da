package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IGoalProducer;

import javax.vecmath.Vector3d;

public class Seek
  implements java.io.Serializable
{
  static final long serialVersionUID = 1;

  public double getCost(KB kb, OccAgent me, Vector3d lastV,
                        Vector3d sampleDir, IGoalProducer goalProducer)
  {
    // Standing still costs just under a 90° turn, which costs 1.
    if (sampleDir == null)
      return 0.99;
    
    // The angle in [0, π] maps to [0, 2] before cubing. A 30° turn gives (1/3)^3 ≈ 0.037.
    double dotV = 2 * sampleDir.angle(lastV) / Math.PI;
    // dotV is almost equal for most angles... cube it to make the differences
    // more obvious, and that we are *really* biased for directions that lead
    // us to where we want to be!
    dotV = dotV * dotV * dotV;
    return dotV;
  }

}
