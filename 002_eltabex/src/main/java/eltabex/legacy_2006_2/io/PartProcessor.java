package eltabex.legacy_2006_2.io;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;
import eltabex.legacy_2006_2.melvotra.util.IntValueRange;

/**
 * This class reads the PART tags in the FDS input file.
 *
 */
public class PartProcessor extends AFDSRecordProcessor {



	/**
	 * Units are fetched once from the FDS SI system, and every parsed value is stored in them.
	 */
	private UnitSystem d_unitSystem;
	private Unit d_densityUnit, d_tempUnit, d_specHeatUnit, d_specEnergyUnit,
	d_diameterUnit, d_timeUnit;


	/**
	 * @param parsingInfo
	 */
	public PartProcessor(final FDSParsingInfo parsingInfo) {

		super(parsingInfo);
		this.d_unitSystem = FdsSISystem.getInstance();
		this.d_densityUnit = this.d_unitSystem.getDensityUnit();
		this.d_tempUnit = this.d_unitSystem.getTempUnit();
		this.d_specHeatUnit = this.d_unitSystem.getSpecHeatUnit();
		this.d_specEnergyUnit = this.d_unitSystem.getSpecEnergyUnit();
		this.d_diameterUnit = this.d_unitSystem.getDiameterUnit();
		this.d_timeUnit = this.d_unitSystem.getTimeUnit();

	}


	/**
	 * Name: getFDSTypeParsed<br>
	 * Description: This identifies which type of record this processor
	 * parses, namely PART.
	 * Parameters: None.
	 * PreCond: None.
	 * PostCond: None.
	 * Returns: String, "PART", the FDS Record type this object can parse.
	 *
	 * @see eltabex.legacy_2006_2.io.AFDSRecordProcessor#getFDSTypeParsed()
	 */
	@Override
	public String getFDSTypeParsed() {

		return "PART";

	}


	/**
	 * Name: process<br>
	 * Description: This processes a singular PART record and will throw a
	 * FDSRecordFormatException if this is not a valid PART record.
	 * Parameters: FDSInputRecord, the PART record to be processed.<br>
	 * PreCond: This does not set any attribute to an FDS default value if
	 * the attribute is not defined in the input file.
	 * PostCond: This throws FDSRecordFormatException if the record is
	 * malformed.<br>
	 * Returns: boolean, true if the record was a PART record and has been
	 * parsed, false otherwise.
	 *
	 * @see eltabex.legacy_2006_2.io.AFDSRecordProcessor#process(eltabex.legacy_2006_2.io.FDSInputRecord)
	 * @see eltabex.legacy_2006_2.domain.PartRecord
	 * @see FdsSISystem
	 */
	@Override
	public boolean process(final FDSInputRecord rec)
	throws FDSRecordFormatException {

		boolean err = false;
		FDSRecordFormatException caughtExc = null;

		try {

			// A record with no type is reported as malformed rather than passed on by returning
			// false.
			if(rec.getType() == null) {
				throw new Exception();
			}

			if(!"PART".equals(rec.getType()))
				return false;

			// Use "Particle" when no ID is given.
			String id = (String)rec.getValue("ID");
			// A missing or empty ID becomes "Particle". Only explicit IDs are checked for
			// uniqueness, so several unnamed PART records all get this ID.
			if((id == null) || (id.equals(""))) {
				id = "Particle";
			} else if(this.getContainer().getPartList().contains(id)) {
				final FDSRecordFormatException formatExc =
					new FDSRecordFormatException(rec,
						"Several particles in the model have the same id, \""+
							id+".\" Each particle in a model must have a unique id.");
				throw formatExc;
			}
			PartRecord partRec = new PartRecord(id);

			// Go through the attributes of the record and set the attributes for
			// the PartRecord Object.
			final String[] allKeys = rec.getKeys();
			// Only keys present in the record are applied, and unknown keys are ignored. Absent
			// attributes keep whatever PartRecord starts with.
			for(int i=0; i<allKeys.length; i++) {
				if(allKeys[i].equals("DENSITY")) {
					// Range-checked values are read in the unit they are stored in, so getValue
					// returns the number unchanged.
					final UnitDouble density = rec.extractDouble("DENSITY", this.d_densityUnit, (UnitDouble)null,
						(UnitDoubleValueRange)PartRecord.getValueRange("DENSITY"));
					partRec.setDensity(density.getValue(this.d_densityUnit), this.d_densityUnit);
				} else if(allKeys[i].equals("VAPORIZATION_TEMPERATURE")) {
					// Temperatures are taken as plain numbers in the SI temperature unit, with no
					// range check.
					final double vapTemp = ((Double)rec.getValue("VAPORIZATION_TEMPERATURE")).doubleValue();
					partRec.setVapTemp(vapTemp, this.d_tempUnit);
				} else if(allKeys[i].equals("MELTING_TEMPERATURE")) {
					final double meltTemp = ((Double)rec.getValue("MELTING_TEMPERATURE")).doubleValue();
					partRec.setMeltTemp(meltTemp, this.d_tempUnit);
				} else if(allKeys[i].equals("SPECIFIC_HEAT")) {
					final UnitDouble specificHeat = rec.extractDouble("SPECIFIC_HEAT", this.d_specHeatUnit,
						(UnitDouble)null, (UnitDoubleValueRange)PartRecord.getValueRange("SPECIFIC_HEAT"));
						partRec.setSpecificHeat(specificHeat.getValue(this.d_specHeatUnit), this.d_specHeatUnit);
				} else if(allKeys[i].equals("HEAT_OF_VAPORIZATION")) {
					final UnitDouble heatVap = rec.extractDouble("HEAT_OF_VAPORIZATION", this.d_specEnergyUnit,
						(UnitDouble)null, (UnitDoubleValueRange)PartRecord.getValueRange("HEAT_OF_VAPORIZATION"));
					partRec.setHeatVap(heatVap.getValue(this.d_specEnergyUnit), this.d_specEnergyUnit);
				} else if(allKeys[i].equals("DIAMETER")) {
					final UnitDouble diameter = rec.extractDouble("DIAMETER", this.d_diameterUnit, (UnitDouble)null,
						(UnitDoubleValueRange)PartRecord.getValueRange("DIAMETER"));
					partRec.setDiameter(diameter.getValue(this.d_diameterUnit), this.d_diameterUnit);
				} else if(allKeys[i].equals("GAMMA_D")) {
					final double gammaD = ((Double)rec.getValue("GAMMA_D")).doubleValue();
					partRec.setGamma(gammaD);
				} else if(allKeys[i].equals("MASSLESS")) {
					final boolean massless = ((Boolean)rec.getValue("MASSLESS")).booleanValue();
					partRec.setMassless(massless);
				} else  if(allKeys[i].equals("STATIC")) {
					final boolean staticVar = ((Boolean)rec.getValue("STATIC")).booleanValue();
					partRec.setStatic(staticVar);
				} else if(allKeys[i].equals("FUEL")) {
					final boolean fuel = ((Boolean)rec.getValue("FUEL")).booleanValue();
					partRec.setFuel(fuel);
				} else if(allKeys[i].equals("HEAT_OF_COMBUSTION")) {
					final UnitDouble heatCombust = rec.extractDouble("HEAT_OF_COMBUSTION", this.d_specEnergyUnit,
						(UnitDouble)null, (UnitDoubleValueRange)PartRecord.getValueRange("HEAT_OF_COMBUSTION"));
					partRec.setHeatCombust(heatCombust.getValue(this.d_specEnergyUnit),
						this.d_specEnergyUnit);
				} else if(allKeys[i].equals("WATER")) {
					final boolean water = ((Boolean)rec.getValue("WATER")).booleanValue();
					partRec.setWater(water);
				} else  if(allKeys[i].equals("SAMPLING_FACTOR")) {
					// The factor is truncated toward zero, so 2.9 becomes 2.
					final int sample = ((Double)rec.getValue("SAMPLING_FACTOR")).intValue();
					partRec.setSample(sample);
				} else if(allKeys[i].equals("QUANTITY")) {
					final String quantity = (String)rec.getValue("QUANTITY");
					if(!quantity.equals("none"))
						partRec.setQuantity(quantity);
					else partRec.setQuantity("none");
				} else if(allKeys[i].equals("NUMBER_INITIAL_DROPLETS")) {
					Double initDrop = (Double)rec.getValue("NUMBER_INITIAL_DROPLETS");
					// The count is read as an int with default 0 and checked against PartRecord's
					// range.
					int initDropI = rec.extractInt("NUMBER_INITIAL_DROPLETS", 0,
						(IntValueRange)PartRecord.getValueRange("NUMBER_INITIAL_DROPLETS"));
					partRec.setInitDrop(initDropI);
				} else if(allKeys[i].equals("MASS_PER_VOLUME")) {
					final UnitDouble massVol = rec.extractDouble("MASS_PER_VOLUME", this.d_densityUnit,
						(UnitDouble)null, (UnitDoubleValueRange)PartRecord.getValueRange("MASS_PER_VOLUME"));
					partRec.setMassVol(massVol.getValue(this.d_densityUnit), this.d_densityUnit);
				} else if(allKeys[i].equals("DROPLETS_PER_SECOND")) {
					final int dropSec = rec.extractInt("DROPLETS_PER_SECOND", 0,
						(IntValueRange)PartRecord.getValueRange("DROPLETS_PER_SECOND"));
					partRec.setDropSec(dropSec);
				} else if(allKeys[i].equals("AGE")) {
					final UnitDouble age = rec.extractDouble("AGE", this.d_timeUnit, (UnitDouble)null,
						(UnitDoubleValueRange)PartRecord.getValueRange("AGE"));
					partRec.setAge(age.getValue(this.d_timeUnit), this.d_timeUnit);
				} else  if(allKeys[i].equals("INITIAL_TEMPERATURE")) {
					final Double initTemp = (Double)rec.getValue("INITIAL_TEMPERATURE");
					partRec.setInitTemp(initTemp.doubleValue(), this.d_tempUnit);
					if(initTemp != null)
						partRec.setInitTempFDS(false);
					else partRec.setInitTempFDS(true);
				}
			} // for

			// The particle is added only after every attribute parsed, so a failing attribute adds
			// nothing.
			this.getContainer().getPartList().taskAdd(partRec).run();

			this.flagPyroTypeAffected(PartRecord.class);
		} // try
		catch(final NullPointerException e1) { err = true; }
		catch(final ClassCastException e2) { err = true; }
		catch(final ArrayIndexOutOfBoundsException e3) { err = true; }
		catch(final FDSRecordFormatException e5) { err = true; caughtExc = e5; }
		catch(final Exception e4) { err = true; }
		if(err) {
			if(caughtExc != null) throw caughtExc;
			throw new FDSRecordFormatException(rec);
		}
		return true;

	}


	/**
	 * Name: done<br>
	 * Description: For internal use only.
	 * Parameters: None.
	 * PreCond: None.
	 * PostCond: None.
	 * Returns: None.
	 *
	 * @see eltabex.legacy_2006_2.io.AFDSRecordProcessor#done()
	 */
	@Override
	public void done() { }


}
