/*
 * Orders values by rDist, falling back to zDist only when two rDist values differ by less than
 * 1e-9.
 */
package merlin.mv;

import melvotra.util.theUtil;

public class RayPointProx implements Comparable<RayPointProx> {
  //
  // MEMBERS
  //

  private static final double RDIST_EPSILON = 1e-9;
  private static final double ZDIST_EPSILON = 1e-6;

  private final double d_zDist;
  private final double d_rDist;

  //
  // CONSTRUCTION
  //

  public RayPointProx (final double d_zDist_, final double d_rDist_) {

    super();
    d_zDist = d_zDist_;
    d_rDist = d_rDist_;

  }

  //
  // ORDERING

  public int compareTo (final RayPointProx d_proxPoint_) {

    if (d_proxPoint_ == this) return(0);
    // Example: rDist 2.0 and 2.0000000005 differ by 5e-10, below RDIST_EPSILON, so zDist decides
    // using ZDIST_EPSILON; 2.0 against 2.1 returns -1 without looking at zDist.
    if (Math.abs(d_rDist - d_proxPoint_.d_rDist) < RDIST_EPSILON) {
      return(theUtil.compare(d_zDist, d_proxPoint_.d_zDist, ZDIST_EPSILON));
    } else if (d_rDist < d_proxPoint_.d_rDist) {
      return(-1);
    } else {
      return(1);
    }

  }

  //
  // ACCESSORS

  public double getZDist () { return(d_zDist); }
  public double getRDist () { return(d_rDist); }

}
