/*
 * Turns each HOLE input record into an AlignedHole and adds it to the container's obstructions.
 * When EventParser.getCorrectObject hands back a different object for a hole, the code reuses that
 * earlier hole instead. The parsing info given to the constructor goes to the superclass, and
 * process relies on getContainer() for the obstructions and heat detectors. d_allHoles and
 * d_nextHoleNum persist across process calls on one instance, so hole naming and duplicate
 * matching span every record this processor sees. Records of other types are declined with false,
 * and malformed ones surface as FDSRecordFormatException.
 */
package eltabex.legacy_2006_2.io;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

public class HoleProcessor extends AFDSRecordProcessor {
  



  //---------------------------------------------------------------------
  //  Member variables.
  //---------------------------------------------------------------------

  private Hashtable d_allHoles = new Hashtable(243);



  //---------------------------------------------------------------------
  /**
   *  Next hole number to be used in constructing unique descriptions.
   */ 
  private int d_nextHoleNum = 1;



  //---------------------------------------------------------------------
  //  Construction.
  //---------------------------------------------------------------------

  public HoleProcessor(FDSParsingInfo parsingInfo) {
    super(parsingInfo);
  }




  //---------------------------------------------------------------------
  //  Outside access.
  //---------------------------------------------------------------------

  // Specified by FDSRecordProcessor.
  public String getFDSTypeParsed() { return "HOLE"; }




  //---------------------------------------------------------------------
  // Specified by FDSRecordProcessor.
  public boolean process(FDSInputRecord rec) throws FDSRecordFormatException
  //---------------------------------------------------------------------
  {
    boolean err=false;

    // A record of any other type is left for other processors; a null type also fails equals and
    // returns false.
    if(!"HOLE".equals(rec.getType())) { return false; }

    Vector coords=null;

    try {
      // XB must be a Vector of at least six Doubles ordered x1,x2,y1,y2,z1,z2. A missing XB causes
      // a NullPointerException, a short one an ArrayIndexOutOfBoundsException and a non-Double
      // element a ClassCastException, and each becomes a format error below.
      coords = (Vector)rec.getValue("XB");
      double
        minX = ((Double)coords.get(0)).doubleValue(),
        minY = ((Double)coords.get(2)).doubleValue(),
        minZ = ((Double)coords.get(4)).doubleValue(),
        maxX = ((Double)coords.get(1)).doubleValue(),
        maxY = ((Double)coords.get(3)).doubleValue(),
        maxZ = ((Double)coords.get(5)).doubleValue(),
        temp;

      // Corners may come in either order, so each axis is swapped until min <= max. For example,
      // XB=(5,1,0,2,3,3) gives min (1,0,3) and max (5,2,3); equal bounds are kept unchanged.
      if(maxX < minX) { temp = minX; minX = maxX; maxX = temp; }
      if(maxY < minY) { temp = minY; minY = maxY; maxY = temp; }
      if(maxZ < minZ) { temp = minZ; minZ = maxZ; maxZ = temp; }
      
      // Raw numbers are taken as lengths in FdsSISystem's length unit.
      Unit u = FdsSISystem.getInstance().getLengthUnit();
      UnitPoint3D min = new UnitPoint3D(minX, minY, minZ, u);
      UnitPoint3D max = new UnitPoint3D(maxX, maxY, maxZ, u);
      
      String desc = rec.getComment();
      // A missing or empty comment gets a generated "Hole #n" name. The counter advances for each
      // generated name, even when the hole later matches an existing one.
      if ((desc == null) || (desc.equals(""))) {
        // No description.
		desc = new String("Hole #" + (d_nextHoleNum++));
		// Skips numbers whose generated name is already a key in d_allHoles.
		while (d_allHoles.get(desc) != null) {
			desc = new String("Hole #" + (d_nextHoleNum++));
		}
      }
      
      AlignedHole hole = new AlignedHole(min, max, desc);
      
      // extract the color
      Vector color = (Vector)rec.getValue("RGB"); 
      // RGB is optional; when present, its first three Doubles become float components.
      // java.awt.Color's float constructor accepts only 0.0 to 1.0 and throws
      // IllegalArgumentException otherwise, and none of the catch clauses below handles that
      // exception.
      if(color != null) {
        float r = ((Double)color.get(0)).floatValue();
        float g = ((Double)color.get(1)).floatValue();
        float b = ((Double)color.get(2)).floatValue();
        Color c = new Color(r, g, b);
        hole.setColor(c);
      }
      
      // consult the hole cache, to see if there's an identical hole.
      AlignedHole correctHole = (AlignedHole)EventParser.getCorrectObject(d_allHoles, hole);
      // A different object coming back marks an identical, already known hole. From here on the
      // shared instance is used, and the freshly built one, with its description and color, is
      // dropped.
      boolean usingExisting = correctHole != hole;
      hole = correctHole;
      
      String[] activateStrings = {"T_CREATE"};
      String[] deactivateStrings = {"T_REMOVE"};
      String heatActivateString = "HEAT_CREATE";
      String heatDeactivateString = "HEAT_REMOVE";
      // Runs for every HOLE record, duplicates included, so the T_CREATE/T_REMOVE and
      // HEAT_CREATE/HEAT_REMOVE events of each record attach to the shared hole.
      EventParser.parseEvents(this, hole, rec, activateStrings, deactivateStrings, heatActivateString, heatDeactivateString, getContainer().getHeatDetectors());
  
      // only modify the pyromod if we havn't already seen this hole.
      // (and remember the hole for later!)
      if(!usingExisting) { 
        // Adding to obstructions and registering in d_allHoles happen together, and only for a new
        // hole, so a repeated hole never adds a second obstruction.
        getContainer().getObstructions().taskAdd(hole).run();
        d_allHoles.put(hole.getPropertyHashString(), hole);
        flagPyroTypeAffected(AlignedHole.class);		
      }
    }
    catch(NullPointerException e1) { e1.printStackTrace(); err=true; }
    catch(ClassCastException e2) { e2.printStackTrace(); err=true; }
    catch(ArrayIndexOutOfBoundsException e3) { e3.printStackTrace(); err=true; }

    // Any of the three caught runtime exceptions becomes a generic FDSRecordFormatException for
    // the record. Steps done before the failure, such as a used-up hole number, stay in effect.
    if(err) {
      throw new FDSRecordFormatException(rec);
    }
    
    return true;
  }
  



  //---------------------------------------------------------------------
  // Specified by FDSRecordProcessor.
  public void done() { }
  

  
  
  
  //---------------------------------------------------------------------
  //  Utility methods.
  //---------------------------------------------------------------------
  
  /**  Construct a UnitDouble from the given number, and a length unit.
   */
  private UnitDouble makeDouble(Object value) {
    return new UnitDouble(((Double)value).doubleValue(),
                          FdsSISystem.getInstance().getLengthUnit());
  }
  

}
