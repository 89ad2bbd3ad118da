/*
 * Applies a MISC record to the container's shared MiscRecord, field by field, and reports whether
 * every key in the record was recognised. REACTION and SURF_DEFAULT names are resolved through
 * getResource first. The remaining settings are read through the record's extract helpers, using
 * units from FdsSISystem and, for several keys, ranges from MiscRecord.getValueRange. Settings are
 * written as they are read, so a later failure leaves earlier ones applied. Recognised keys are
 * then removed from the record, leaving only unsupported ones behind.
 */
package eltabex.legacy_2006_2.io;

import java.util.HashSet;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.DoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.IntValueRange;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

public class MiscProcessor extends AFDSRecordProcessor {



  //---------------------------------------------------------------------
  //  Constants.
  //---------------------------------------------------------------------

  /**  The fields that are supported in the MISC record.
   */
  private static final HashSet d_supportedFields;
  
  static {
  String[] supportedFields = 
  {
  	"DATABASE", "DATABASE_DIRECTORY", "RESTART", "DTCORE", "REACTION",
  	"AUTOMATIC_Z", "SUPPRESSION", "DT0DZ", "TMPA", "PINF", "TMPO",
  	"U0", "V0", "W0", "NFRAMES", "CHARACTERISTIC_VELOCITY", "GAUGE_TEMPERATURE", 
  	"POROUS_FLOOR", "DTSPAR", "DTSAM_PART", "DTPAR", "NPPS", "MAXIMUM_DROPLETS",
  	"DNS", "ISOTHERMAL", "INCOMPRESSIBLE", "RADIATION", "CSMAG", "SC", "PR",
  	"SMOKE3D", "BAROCLINIC", "GVEC", "SURF_DEFAULT", "RENDER_FILE"
  };
  
  // Built once at class load. Membership is tested by string equality, so case must match exactly.
  d_supportedFields = new HashSet(new VectorFromArray(supportedFields));
  }
  
  




  //---------------------------------------------------------------------
  //  Construction.
  //---------------------------------------------------------------------

  public MiscProcessor(FDSParsingInfo parsingInfo) {
    super(parsingInfo);
  }




  //---------------------------------------------------------------------
  //  Outside access.
  //---------------------------------------------------------------------

  // Specified by FDSRecordProcessor.
  public String getFDSTypeParsed() { return "MISC"; }




  //---------------------------------------------------------------------
  // Specified by FDSRecordProcessor.
  public boolean process(FDSInputRecord rec) throws FDSRecordFormatException
  //---------------------------------------------------------------------
  {
    if(!"MISC".equals(rec.getType())) { return false; }

    FDSRecordFormatException caughtExc=null;
    boolean err=false;

    try {
      // Mutated in place: the setters below write straight into the container's record rather than
      // building a new one.
      PyroMod.MiscRecord misc = getContainer().getMiscManager().getMiscRecord();

      // A GVEC value that is not a Vector fails this cast and becomes a generic format error.
      Vector gvecCheck = (Vector) rec.getValue("GVEC");
      if (gvecCheck != null && gvecCheck.size() < 3) {
        throw new FDSRecordFormatException(rec, "GVEC requires three numbers.");
      }

      // The reaction is applied before SURF_DEFAULT is checked, so an unknown default surface
      // still leaves the new reaction set.
      String reactionKey = (String) rec.getValue("REACTION");
      if (reactionKey != null) {
        // Lookup by name and type; null means no Reaction is known under that key.
        Reaction reaction = getResource(reactionKey,Reaction.class);
        if (reaction == null) {
          throw new FDSRecordFormatException(rec,
              "The specified reaction, \"" + reactionKey + ",\" does not exist.");
        } else {
          misc.taskSetReaction(reactionKey).run();
        }
      }

      String defaultMatKey = (String) rec.getValue("SURF_DEFAULT");
      if (defaultMatKey != null) {
        Material defMat = getResource(defaultMatKey, Material.class);
        if (defMat == null) {
          throw new FDSRecordFormatException(rec,
              "The specified default surface, \"" + defaultMatKey + ",\" does not exist.");
        } else {
          // The default material is stored on the parsing info, not on MiscRecord.
          getParsingInfo().setDefaultMaterial(defMat);
        }
      }

      Unit time = FdsSISystem.getInstance().getTimeUnit();
      
      Unit atmTempLapseUnit = FdsSISystem.getInstance().getAtmGradUnit();
      Unit temperature = FdsSISystem.getInstance().getTempUnit();
      Unit ambPressUnit = FdsSISystem.getInstance().getAmbientPressureUnit();
                             
      // Each extract call receives the key and the current MiscRecord setting, plus a unit and a
      // value range from MiscRecord.getValueRange where given. DT0DZ, TMPA and TMPO are read with
      // no range.
      misc.setRestart(rec.extractBoolean("RESTART", misc.getRestart()));
      
      misc.setDtcore(rec.extractDouble("DTCORE", time, misc.getDtcore(),
                           (UnitDoubleValueRange) PyroMod.MiscRecord.getValueRange("DTCORE")));
      misc.setAutoMFAdjust(rec.extractBoolean("AUTOMATIC_Z", misc.getAutoMFAdjust()));
      misc.setGPFSuppress(rec.extractBoolean("SUPPRESSION", misc.getGPFSuppress()));
      misc.setAtmTempLapse(rec.extractDouble("DT0DZ", atmTempLapseUnit, misc.getAtmTempLapse(), null));
      misc.setAmbientTemp(rec.extractDouble("TMPA", temperature, misc.getAmbientTemp(), null));
      misc.setAmbientPressure(rec.extractDouble("PINF", ambPressUnit, misc.getAmbientPressure(), (UnitDoubleValueRange) PyroMod.MiscRecord.getValueRange("PINF")));
      misc.setOutsideTemp(rec.extractDouble("TMPO", temperature, misc.getOutsideTemp(), null));
      
      // The initial velocity is rebuilt only when at least one of U0, V0 or W0 appears.
      if((rec.getValue("U0") != null) || (rec.getValue("V0") != null) || 
         (rec.getValue("W0") != null)) {
         
        Unit vel = FdsSISystem.getInstance().getVelocityUnit();
        
        // Each component falls back to the current initial velocity or, if none is set yet, to
        // FDSInputRecord.DEF_INIT_VEL. For example, only V0=2 with no prior velocity gives
        // (default x, 2, default z).
        UnitDouble initVelX = rec.extractDouble("U0", vel, (misc.getInitVel() != null)?misc.getInitVel().xu():FDSInputRecord.DEF_INIT_VEL.xu(), null);
        UnitDouble initVelY = rec.extractDouble("V0", vel, (misc.getInitVel() != null)?misc.getInitVel().yu():FDSInputRecord.DEF_INIT_VEL.yu(), null);
        UnitDouble initVelZ = rec.extractDouble("W0", vel, (misc.getInitVel() != null)?misc.getInitVel().zu():FDSInputRecord.DEF_INIT_VEL.zu(), null);
        
        // Components are turned into plain numbers in the velocity unit before the point is
        // rebuilt in that same unit.
        misc.setInitVel(new UnitPoint3D(initVelX.getValue(vel), initVelY.getValue(vel), initVelZ.getValue(vel), vel));
      }
      
      misc.setNumFrames(rec.extractInt("NFRAMES", 
                          misc.getNumFrames(), (IntValueRange)
                          PyroMod.MiscRecord.getValueRange("NFRAMES")));
      
      Unit vel = FdsSISystem.getInstance().getVelocityUnit();
      misc.setCharVel(rec.extractDouble("CHARACTERISTIC_VELOCITY", 
                                      vel, misc.getCharVel(), null));
      
      misc.setGaugeTemp(rec.extractDouble("GAUGE_TEMPERATURE", 
                                      temperature, misc.getGaugeTemp(), null));
      
      misc.setPorousFloor(rec.extractBoolean("POROUS_FLOOR", 
                                      misc.getPorousFloor()));
      
      misc.setSprkDtspar(rec.extractDouble("DTSPAR", time, 
                                      misc.getSprkDtspar(), (UnitDoubleValueRange)
                                      PyroMod.MiscRecord.getValueRange("DTSPAR")));
      
      misc.setPartDtsam(rec.extractDouble("DTSAM_PART", time, 
                                      misc.getPartDtsam(), (UnitDoubleValueRange)
                                      PyroMod.MiscRecord.getValueRange("DTSAM_PART")));
      
      misc.setPartDtpar(rec.extractDouble("DTPAR", time, 
                                      misc.getPartDtpar(), (UnitDoubleValueRange)
                                      PyroMod.MiscRecord.getValueRange("DTPAR")));
      
	  if(rec.getValue("NPPS") != null) {
      	// Read only when NPPS is present; the resulting int is stored as a UnitDouble carrying the
      	// time unit.
      	int npps = rec.extractInt("NPPS", -1, (IntValueRange) PyroMod.MiscRecord.getValueRange("NPPS"));
      	misc.setPartNpps(new UnitDouble(npps, time));
	  }
      
      misc.setPartMaxDrop(rec.extractInt("MAXIMUM_DROPLETS",
                                      misc.getPartMaxDrop(), (IntValueRange)
                                      PyroMod.MiscRecord.getValueRange("MAXIMUM_DROPLETS")));
      
      // CSMAG, SC and PR are read without a unit and checked against a DoubleValueRange.
      misc.setSmag(rec.extractDouble("CSMAG", misc.getSmag(), (DoubleValueRange)
                          PyroMod.MiscRecord.getValueRange("CSMAG")));
      
      misc.setSchmidt(rec.extractDouble("SC", misc.getSchmidt(), (DoubleValueRange)
                          PyroMod.MiscRecord.getValueRange("SC")));
      
      misc.setPrandtl(rec.extractDouble("PR", misc.getPrandtl(), (DoubleValueRange)
                          PyroMod.MiscRecord.getValueRange("PR")));
      
      misc.setIsothermal(rec.extractBoolean("ISOTHERMAL", misc.getIsothermal()));
      
      // RADIATION is read only when the ISOTHERMAL value just set is false; otherwise radSolverOff
      // keeps its prior value. The flag is stored inverted, so RADIATION=false on a non-isothermal
      // run sets radSolverOff to true.
      boolean radSolverOff = misc.getRadSolverOff();
      if(misc.getIsothermal() == false) {
        radSolverOff = !rec.extractBoolean("RADIATION", !misc.getRadSolverOff());
      }
      misc.setRadSolverOff(radSolverOff);
      
      misc.setIncompressible(rec.extractBoolean("INCOMPRESSIBLE", misc.getIncompressible()));
      // SMOKE3D is likewise stored inverted, as smokeOff.
      misc.setSmokeOff(!rec.extractBoolean("SMOKE3D", !misc.getSmokeOff()));
      
      int simType = misc.getSimulationType();
      // Only DNS=true switches to SIMTYPE_DNS; false or absent keeps the current simulation type.
      Boolean b = (Boolean) rec.getValue("DNS");
         if(b != null && b.booleanValue()) { simType = FDSInputRecord.SIMTYPE_DNS; }
         misc.setSimulationType(simType);
      
      int baroclinic = misc.getBaroclinic();
      b = (Boolean) rec.getValue("BAROCLINIC");
      // Only true sets baroclinic to BAROCLINIC_RESTORE. False or absent keeps the current value.
      if(b != null) {
      	if(b==Boolean.TRUE) {
      		baroclinic = FDSInputRecord.BAROCLINIC_RESTORE;
      	} 
      }
      
      	misc.setBaroclinic(baroclinic);
      	
        // GVEC needs three numbers, read in acceleration units. Fewer elements are rejected as a
        // format error before any field is applied.
        Vector v = (Vector) rec.getValue("GVEC");
        if (v != null) {
          Unit accel = FdsSISystem.getInstance().getAccelUnit();
          // Only the first three elements are used, and any extra ones are ignored.
          misc.setGvec(new UnitPoint3D(((Double)v.elementAt(0)).doubleValue(), 
                                         ((Double)v.elementAt(1)).doubleValue(), 
                                         ((Double)v.elementAt(2)).doubleValue(), 
                                         accel));
        }
      
	  // Flagged before the unsupported-key check, so the MiscRecord is marked affected even when
	  // process returns false.
	  flagPyroTypeAffected(PyroMod.MiscRecord.class);


	  // Check for any unsupported fields.
	  boolean unsupportedFields = false;
	  String[] keys = rec.getKeys();
	  // Recognised keys are removed from rec, so afterwards the record holds only the keys this
	  // processor does not handle.
	  for(int m=0;m<keys.length;m++) {
	  	if(d_supportedFields.contains(keys[m])) {
	  	  rec.removeValue(keys[m]);
		} else {
		  unsupportedFields = true;
		}
	  }
	  // false here means a MISC record with unrecognised fields, unlike the false at the top for a
	  // non-MISC record. All supported settings have already been applied by this point.
	  return (!unsupportedFields);
	  	
	  }
    catch(ClassCastException e) { e.printStackTrace(); err=true; }
    catch(NullPointerException e) { e.printStackTrace(); err=true; }
    catch(FDSRecordFormatException e) { e.printStackTrace(); err=true; caughtExc=e; }

    // Format exceptions thrown above keep their own message, while cast and null-pointer failures
    // become a generic one for the record.
    if(err) {
      if(caughtExc != null) { throw caughtExc; }
      else { throw new FDSRecordFormatException(rec); }
    }
    
    return true;
  }
  



  //---------------------------------------------------------------------
  // Specified by FDSRecordProcessor.
  public void done() throws FDSRecordFormatException { }
  
}
