/*
 * Holds a serializable 2D point whose coordinates are UnitDouble values, so x and y each keep
 * their own unit. Constructors wrap plain doubles, AWT or vecmath points, or an array in a single
 * unit. The getters convert both coordinates into one requested unit.
 */
package eltabex.legacy_2006_2;

import java.awt.geom.Point2D;
import java.io.Serializable;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

public class UnitPoint2D implements Serializable, Cloneable {
  static final long serialVersionUID = 1L;
  // constructors
  public UnitPoint2D(UnitDouble x, UnitDouble y) {
    this.x = x;
    this.y = y;
  }

  public UnitPoint2D(java.awt.geom.Point2D p, Unit unit) {
    this(p.getX(), p.getY(), unit);
  }

  public UnitPoint2D(javax.vecmath.Point2d p, Unit unit) {
    this(p.x, p.y, unit);
  }

  public UnitPoint2D(double x, double y, Unit unit) {
    this(new UnitDouble(x, unit), new UnitDouble(y, unit));
  }

  /**
   * Only data[0] and data[1] are read, and the length assertion runs only when assertions are
   * enabled.
   */
  public UnitPoint2D(double[] data, Unit unit) {
    assert (data.length >= 2);
    x = new UnitDouble(data[0], unit);
    y = new UnitDouble(data[1], unit);
  }

  // data
  public UnitDouble x, y;

  // methods
  public Point2D.Double getValue(Unit desiredUnit) {
    return (new Point2D.Double(x.getValue(desiredUnit),
        y.getValue(desiredUnit)));
  }

  public javax.vecmath.Point2d getP2dValue(Unit desiredUnit) {
    return (new javax.vecmath.Point2d(x.getValue(desiredUnit), y
        .getValue(desiredUnit)));
  }

  /**
   * Writes the converted coordinates into the caller's array rather than allocating a new one.
   */
  public void getData(double[] data, Unit desiredUnit) {
    assert (data.length >= 2);
    data[0] = x.getValue(desiredUnit);
    data[1] = y.getValue(desiredUnit);
  }

  // dependent methods
  @Override
  public Object clone() {
    // Builds the copy from clones of both coordinates instead of calling super.clone().
    return (new UnitPoint2D((UnitDouble) this.x.clone(),
        (UnitDouble) this.y.clone()));
  }

  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof UnitPoint2D))
      return (false);
    UnitPoint2D p = (UnitPoint2D) obj;
    // Equality depends on UnitDouble.equals for each coordinate.
    if(this.x.equals(p.x) && this.y.equals(p.y))
      return (true);
    return (false);
  }

  @Override
  public String toString() {
    // when the units are the same, the units are displayed only once
    if(this.x.getUnit().equals(this.y.getUnit())) {
      return (""
          + "("
          + this.x.getValueNoUnit()
          + ", "
          + this.y.getValueNoUnit()
          + ") "
          + this.x.getUnit().toString());
    } else {
      // When the units differ, each coordinate's own toString is used, for example an x in feet
      // next to a y in inches.
      return ("(" + this.x + ", " + this.y + ")");
    }
  }
}
