/*
 * Holds a serializable three-dimensional direction as three public doubles, with value-based
 * equality, a hash that agrees with it, and a copying clone.
 */
package eltabex.legacy_2006_2;

import java.io.Serializable;

public class DirectionVector implements Serializable {
  static final long serialVersionUID = 1L;
  //data
  public double x, y, z;
  //constructor
  public DirectionVector(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }
  //methods
  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof DirectionVector))
      return(false);
    // The components are compared with ==, so a component of -0.0 matches one of 0.0.
    if(((DirectionVector) obj).x == this.x && ((DirectionVector) obj).y == this.y && ((DirectionVector) obj).z == this.z)
      return(true);
    return(false);
  }
  @Override
  public int hashCode() {
    // Adding 0.0 maps -0.0 to 0.0, so vectors that equals() treats as equal share a hash.
    long bits = Double.doubleToLongBits(this.x + 0.0);
    bits = 31 * bits + Double.doubleToLongBits(this.y + 0.0);
    bits = 31 * bits + Double.doubleToLongBits(this.z + 0.0);
    // Folds the 64-bit accumulated value into an int by XORing its high half onto its low half.
    return((int) (bits ^ (bits >>> 32)));
  }
  @Override
  public Object clone() {
    // Builds a new instance directly, so no CloneNotSupportedException can arise even though the
    // class does not implement Cloneable.
    return(new DirectionVector(this.x, this.y, this.z));
  }
}
