/*
 * Holds the Plot3D output settings of an FDS input file: a set of quantity names, an optional
 * sampling interval, an enabled flag and a flag for writing XYZ files. Each mutator updates its
 * field and then fires an OBJECT_CHANGED domain event so listeners see the edit. getInputRecords
 * turns the current state into one PL3D input record. readObject drops a sampling time that fails
 * the DTSAM range when the stream is not an EltaBexObjectInputStream or reports a version below
 * 13.
 */
package eltabex.legacy_2006_2.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.io.FDSInputRecord;
import eltabex.legacy_2006_2.melvotra.gui.ADomainObject;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.ValueRange;

/**
 * The Plot3D output record (PL3D) of an FDS input file
 *
 */
public class PL3DRecord extends ADomainObject<PyroMod>
    implements Serializable, IFDSRenderable, IPyroObject
{
  static final long serialVersionUID = 1;

  //the maximum number of quantities that can be stored in this record
  public static final int MAX_QUANTITIES = 5;
  public static final int MIN_QUANTITIES = 1;

  //This is a map not a set, but its used as a set
  protected Hashtable d_hQuantities = new Hashtable(MAX_QUANTITIES);
  protected UnitDouble d_udDTSam; // null means to use the default
  protected boolean d_bEnabled = true;
  protected boolean d_bWriteXYZ = false;
  private static final Hashtable<String,ValueRange> d_ranges;
  /**
   * Ranges are keyed by field name and only DTSAM has one, a checked minimum of 0.0 in the FDS SI
   * time unit, so getValueRange returns null for any other field.
   */
  static
  {
    UnitSystem si = FdsSISystem.getInstance();
    d_ranges = new Hashtable(2);
    d_ranges.put("DTSAM",
            UnitDoubleValueRange.createCheckedMin(0.0,si.getTimeUnit(),false));
  }

  public static ValueRange getValueRange(String field)
  {
    return d_ranges.get(field);
  }

  /**
   * Starts with five default quantities, which fills the record to MAX_QUANTITIES; a null dtsam
   * means the default sampling time is used.
   */
  public PL3DRecord(UnitDouble dtsam)
  {
    d_hQuantities.put("TEMPERATURE", "TEMPERATURE");
    d_hQuantities.put("U-VELOCITY", "U-VELOCITY");
    d_hQuantities.put("V-VELOCITY", "V-VELOCITY");
    d_hQuantities.put("W-VELOCITY", "W-VELOCITY");
    d_hQuantities.put("HRRPUV", "HRRPUV");
    d_udDTSam = dtsam;
  }

  ///////////// IO stuff follows /////////////////////

  private void readObject(ObjectInputStream ois)
          throws IOException, ClassNotFoundException
  {
    ois.defaultReadObject();
    //update older file formats: drop an invalid sampling time
    if ((!(ois instanceof EltaBexObjectInputStream) ||
            (ois instanceof EltaBexObjectInputStream &&
            ((EltaBexObjectInputStream)ois).getVersion() < 13)))
    {
      // Clearing the value rather than failing lets older files load; the record then writes no
      // DTSAM.
      if (d_udDTSam != null && !getValueRange("DTSAM").checkValue(d_udDTSam))
        d_udDTSam = null;
    }
  }

  ///////////// Bean stuff follows /////////////////////

  public boolean equals(Object o)
  {
    if (!(o instanceof PL3DRecord))
      return false;
    PL3DRecord p = (PL3DRecord)o;
    // Quantities compare as sets, so two records holding the same names added in a different order
    // are equal.
    boolean equal = d_hQuantities.equals(p.d_hQuantities) && d_bEnabled == p.d_bEnabled &&
            d_bWriteXYZ == p.d_bWriteXYZ && (d_udDTSam == null ? p.d_udDTSam == null :
            d_udDTSam.equals(p.d_udDTSam));
    return equal;
  }

  public void setDTSam(UnitDouble dtsam)
  {
    d_udDTSam = dtsam;
    fireDomainEvent(new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
  }

  public UnitDouble getDTSam() { return d_udDTSam; }

  public void setWriteXYZ(boolean writeXYZ)
  {
    d_bWriteXYZ = writeXYZ;
    fireDomainEvent(new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
  }

  public boolean getWriteXYZ() { return d_bWriteXYZ; }

  /**
   * The order follows Hashtable iteration, not the order in which quantities were added.
   */
  public String[] getQuantities()
  {
    return (String[])d_hQuantities.values().toArray(new String[d_hQuantities.size()]);
  }

  public boolean addQuantity(String quantity)
  {
    // A duplicate name returns false and fires no event.
    String existing = (String)d_hQuantities.get(quantity);
    if (existing != null)
      return false;
    d_hQuantities.put(quantity, quantity);
    fireDomainEvent(new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
    return true;
  }

  public boolean removeQuantity(String quantity)
  {
    // Removing a name that is not present returns false and fires no event.
    if (d_hQuantities.remove(quantity) == null)
      return false;
    fireDomainEvent(new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
    return true;
  }


  public void clearQuantities()
  {
    d_hQuantities.clear();
    fireDomainEvent(new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
  }

  /////////////// IFDSRenderable implementation follows ///////////////
  public String getFDSType() { return "PL3D"; }

  public void getInputRecords(Collection<FDSInputRecord> recs)
  {
    // 1) The PL3D record
    FDSInputRecord record = new FDSInputRecord();
    record.setType("PL3D");

    String[] quantitiesS = getQuantities();
    Vector quantities = new Vector(d_hQuantities.size());
    for (int m = 0; m < quantitiesS.length; m++)
      quantities.add(quantitiesS[m]);
    record.setValue("QUANTITIES", quantities);

    UnitSystem us = FdsSISystem.getInstance();
    // When the sampling time is null, DTSAM is left out of the record; otherwise it is converted
    // to the FDS SI time unit.
    if (d_udDTSam != null)
      record.setValue("DTSAM", new Double(d_udDTSam.getValue(us.getTimeUnit())));

    // WRITE_XYZ is always written, whether true or false.
    record.setValue("WRITE_XYZ", new Boolean(d_bWriteXYZ));
    recs.add(record);
  }

  /////////////// IPyroObject implementation follows ///////////////

  public boolean isEnabled() { return d_bEnabled; }

  public void setEnabled(boolean enabled)
  {
    // With no quantities the flag keeps its value, but the change event is still fired.
    if (d_hQuantities.size() > 0) //the enabled state only changes while there are quantities
      d_bEnabled = enabled;
    fireDomainEvent(new PyroDomainEvent(this, PL3DRecord.class, PyroDomainEvent.OBJECT_CHANGED));
  }

  public String getTypeDescription() { return "Plot3D Record"; }

  public Object clone()
  {
	  PL3DRecord rec = new PL3DRecord(d_udDTSam!=null ? (UnitDouble)(d_udDTSam.clone()) : null);
	  rec.d_bEnabled = d_bEnabled;
	  rec.d_bWriteXYZ = d_bWriteXYZ;
	  // A shallow copy of the table is enough because its keys and values are immutable Strings;
	  // it replaces the defaults the constructor put in.
	  rec.d_hQuantities = (Hashtable)(d_hQuantities.clone());
	  return rec;
  }
}
