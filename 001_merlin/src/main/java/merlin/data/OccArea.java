/*
 * Describes an occupant count given as an area per occupant, with a display name that is "Custom"
 * unless one is supplied.
 */
package merlin.data;

import melvotra.units.UnitDouble;

public class OccArea implements IOccCount {

  public static final long serialVersionUID = 1;

  public static final String CUSTOM_NAME = "Custom";
  
  private final String d_name;
  
  private final UnitDouble d_area;
  
  public OccArea(UnitDouble area) {
    this(CUSTOM_NAME, area);
  }
  
  public OccArea(String name, UnitDouble area) {
    d_name = name;
    d_area = area;
  }
  
  public String getName() {
    return d_name;
  }
  
  public UnitDouble getArea() {
    return d_area;
  }
  
  @Override
  public String toString() {
    // An infinite area shows the name alone, with no per-occupant figure.
    if (Double.isInfinite(d_area.getValueNoUnit())) {
      return d_name;
    } else {
      return d_name + " -- " + d_area + "/occupant";
    }
  }
  
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof OccArea)) {
      return false;
    }
    OccArea other = (OccArea) o;
    // Two areas are equal when both the name and the area value match.
    return other == this || (other.d_name.equals(d_name) && other.d_area.equals(d_area));
  }
}
