/*
 * Converts an ISOF record into an IsofRecord holding a quantity name, its VALUE(...) levels as
 * UnitDoubles and an optional DTSAM sample interval. It then appends the IsofRecord to the
 * container's isof list and flags IsofRecord as affected. The quantity picks the unit given to
 * every level. A failure inside process ends as an FDSRecordFormatException: one built with its
 * own message is rethrown as is, and anything else is replaced by a generic one for the record.
 */
package eltabex.legacy_2006_2.io;

import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.IsofRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

public class IsofProcessor extends AFDSRecordProcessor {
  



  //---------------------------------------------------------------------
  //  Construction.
  //---------------------------------------------------------------------

  public IsofProcessor(FDSParsingInfo parsingInfo) {
    super(parsingInfo);
  }




  //---------------------------------------------------------------------
  //  Outside access.
  //---------------------------------------------------------------------

  // Specified by FDSRecordProcessor.
  public String getFDSTypeParsed() { return "ISOF"; }




  //---------------------------------------------------------------------
  // Specified by FDSRecordProcessor.
  public boolean process(FDSInputRecord rec) throws FDSRecordFormatException
  //---------------------------------------------------------------------
  {
    boolean err=false;
    FDSRecordFormatException caughtExc=null;

    try {
      // A null type counts as malformed rather than as another record type, through the catch-all
      // Exception clause below.
      if (rec.getType() == null) { throw new Exception(); }
      if (!"ISOF".equals(rec.getType())) { return false; }
      
      // A missing QUANTITY makes the equals call below throw NullPointerException, which ends as a
      // generic format error.
      String quantity = (String)rec.getValue("QUANTITY");
      UnitDouble dtsam = null;
      Unit unit;
      Vector values = new Vector();
      if (quantity.equals("TEMPERATURE")) {
        unit = FdsSISystem.getInstance().getTempUnit();
      } else if (quantity.equals("HRRPUV")) {
        unit = FdsSISystem.getInstance().getHRRPUVUnit();
      } else if (quantity.equals("DENSITY")) {
        unit = FdsSISystem.getInstance().getDensityUnit();
      } else if (quantity.equals("MIXTURE_FRACTION")) {
        unit = FdsSISystem.getInstance().getMixFracUnit();
      } else {
        // Thrown inside the try but kept by the FDSRecordFormatException clause, so the caller
        // sees this list of allowed quantities instead of the generic message.
        throw new FDSRecordFormatException(rec, "Only the following gas phase " +
                "quantities are allowed for ISOF records in FDS:\nDENSITY\nTEMPERATURE\n" +
                "HRRPUV\nMIXTURE_FRACTION");
      }
      Vector valueKeys = new Vector();
      String[] allKeys = rec.getKeys();
      int numKeys = allKeys.length;
      // Collects every key starting with "VALUE(" in the order getKeys returns them, and reads
      // DTSAM as a time. Without DTSAM, dtsam stays null in the resulting IsofRecord.
      for (int i=0; i<numKeys; i++) {
        if (allKeys[i].startsWith("VALUE(")) { valueKeys.add(allKeys[i]); }
        if (allKeys[i].equals("DTSAM")) {
          double value = ((Double)rec.getValue(allKeys[i])).doubleValue();
          Unit timeUnit = FdsSISystem.getInstance().getTimeUnit();
          dtsam = new UnitDouble(value, timeUnit);
        }
      }
      boolean cont = true;
      UnitDouble value = null;
      int x = 1;
      // A record with no VALUE keys is rejected as a format error.
      if ((valueKeys.size() == 0) && (quantity != null)) { throw new Exception(); }
      else {
        // Each level gets the unit chosen above. For example, QUANTITY='TEMPERATURE' with
        // VALUE(1)=300 and VALUE(2)=500 yields two UnitDoubles in the temperature unit, listed in
        // key order.
        for (int i=0; i<valueKeys.size(); i++) {
          Double tempValue = (Double)rec.getValue(valueKeys.elementAt(i).toString());
          value = new UnitDouble(tempValue.doubleValue(), unit);
          values.add(value);
        }
      }
      IsofRecord isofRec = new IsofRecord(values, quantity, dtsam);
      // The IsofRecord is added to the list before the class is flagged, so the flag reflects a
      // change already made.
      getContainer().getIsofList().taskAdd(isofRec).run(); 
      flagPyroTypeAffected(IsofRecord.class);
    }
    catch(NullPointerException e1) { err=true; }
    catch(ClassCastException e2) { err=true; }
    catch(ArrayIndexOutOfBoundsException e3) { err=true; }
    catch(FDSRecordFormatException e5) { caughtExc = e5; err = true; }
    catch(Exception e4) { err=true; }

    if(err) {
      if(caughtExc != null) { throw caughtExc; }
      else { throw new FDSRecordFormatException(rec); }
    }
    
    return true;
  }
  



  //---------------------------------------------------------------------
  // Specified by FDSRecordProcessor.
  public void done() { }
  
  
}
