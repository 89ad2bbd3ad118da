/*
 * Holds the settings for placing occupants: an occupant count, which Occupancy treats as either a
 * fixed count or an area per occupant, and a spacing mode, either uniform grid (0) or random (1).
 * Two specs are equal when both the count object and the spacing match. Copies made through the
 * copy constructor or setData share the same count object.
 */
package merlin.data;

import melvotra.util.theUtil;

public class OccupancySpec implements Cloneable {
  
  public static final int OCCSPAC_UNIFORM = 0;
  public static final int OCCSPAC_RANDOM = 1;

  public static final Object OCC_COUNT = "OccupancySpec.OCC_COUNT";
  public static final Object OCC_CHAR_DIST = "OccupancySpec.OCC_CHAR_DIST";
  public static final Object OCC_SPACING = "OccupancySpec.OCC_SPACING";

  private IOccCount d_occType;
  private int d_occSpacing;

  public OccupancySpec() {}

  public OccupancySpec(OccupancySpec data) {
    setData(data);
  }

  // copy the unsticky data
  public void setData(OccupancySpec data) {
    // Copying is skipped when this spec already matches the source.
    if (equals(data))
      return;

    setOccCount(data.d_occType);
    setSpacing(data.d_occSpacing);
  }

  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof OccupancySpec))
      return false;
    OccupancySpec d = (OccupancySpec)obj;
    return
      theUtil.equal(d_occType, d.d_occType) &&
      d_occSpacing == d.d_occSpacing;
  }

  public Object clone() {
    try {
      // The copy is shallow, so the clone and the original share one count object.
      return (OccupancySpec)super.clone();
    } catch (CloneNotSupportedException ex) {
      assert false : ex;
      return null;
    }
  }

  public void setOccCount(IOccCount occCount) {
    d_occType = occCount;
  }

  public IOccCount getOccCount() {
    return d_occType;
  }

  public void setSpacing(int spacing) {
    d_occSpacing = spacing;
  }

  public int getSpacing() {
    return d_occSpacing;
  }
} // OccupancySpec
