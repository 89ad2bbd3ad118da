package eltabex.legacy_2006_2.io;

import java.util.HashSet;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.RadiRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * Implements the AFDSRecordProcessor abstract class for
 * RADI records.
 */
public class RadiProcessor extends AFDSRecordProcessor
{
	private static final Set FIELDS = new HashSet( 15 );

	// Add the fields from this RadiProcessor to the list
	static {
		FIELDS.add( "ANGLE_INCREMENT" );
		FIELDS.add( "CH4_BANDS" );
		FIELDS.add( "KAPPA0" );
		FIELDS.add( "NMIEANG" );
		FIELDS.add( "NUMBER_RADIATION_ANGLES" );
		FIELDS.add( "PATH" );
		FIELDS.add( "RADTMP" );
		FIELDS.add( "TIME_STEP_INCREMENT" );
		FIELDS.add( "WIDE_BAND_MODEL" );
	}

	public
	RadiProcessor( FDSParsingInfo nfo )
	{
		super( nfo );
	}

	/**
	 * Checks the input record for the RADI type. Reads the data
	 * off the record into the container's RADI record.
	 * @param rec The input record.
	 * @return false if the record is not a RADI record or could not
	 * be read, true otherwise.
	 */
	@Override
	public boolean
	process( FDSInputRecord rec )
		throws FDSRecordFormatException
	{
		// The type match ignores case, so "radi" also qualifies. Any other type returns false
		// without touching the model.
		if( !rec.getType().equalsIgnoreCase( "RADI") )
			return false;

		FDSRecordFormatException caughtExc = null;
		boolean err = false;
		try {
			// Every key is written into the one RADI record the manager returns for a null key. A
			// later RADI record overwrites only the keys it carries.
			RadiRecord radi = getContainer().getRadiManager().get( null );

			// Integer keys are parsed as doubles and then truncated toward zero, e.g. "5.7" is
			// stored as 5 and "-2.9" as -2.
			readInt(   radi, rec, "ANGLE_INCREMENT" );
			readInt(   radi, rec, "NMIEANG" );
			readInt(   radi, rec, "NUMBER_RADIATION_ANGLES" );
			readInt(   radi, rec, "TIME_STEP_INCREMENT" );
			// Only "true", in any case, gives true. Any other string, such as ".TRUE.", is stored
			// as false.
			readBool(  radi, rec, "CH4_BANDS" );
			readBool(  radi, rec, "WIDE_BAND_MODEL" );
			UnitSystem uSys = FdsSISystem.getInstance();
			readNumber(radi, rec, "KAPPA0", uSys.getKappa0Unit() );
			readNumber(radi, rec, "PATH",   uSys.getLengthUnit() );
			readNumber(radi, rec, "RADTMP", uSys.getTempUnit() );

			flagPyroTypeAffected( RadiRecord.class );
		} catch( ClassCastException e ) {
			e.printStackTrace();
			err = true;
		} catch( NumberFormatException e ) {
			e.printStackTrace();
			err = true;
		} catch( NullPointerException e ) {
			e.printStackTrace();
			err = true;
		}

		return !err;
	}


	/**
	 * Copies the given key from the input record into the RADI
	 * record as an integer, if present.
	 */
	private RadiRecord
	readInt( RadiRecord radi, FDSInputRecord rec, String key )
	{
		Object value = rec.getValue( key );

		if( value != null )
			radi.set( key, (int)Double.parseDouble( value.toString() ) );

		return radi;
	}


	/**
	 * Copies the given key from the input record into the RADI
	 * record as a boolean, if present.
	 */
	private RadiRecord
	readBool( RadiRecord radi, FDSInputRecord rec, String key )
	{
		Object value = rec.getValue( key );

		if( value != null )
			radi.set( key, Boolean.parseBoolean( value.toString() ) );

		return radi;
	}


	/**
	 * Copies the given key from the input record into the RADI
	 * record as a number in the given unit, if present.
	 */
	private RadiRecord
	readNumber( RadiRecord radi, FDSInputRecord rec, String key, Unit u )
	{
		Object value = rec.getValue( key );

		if( value != null ) {
			double val = Double.parseDouble(  value.toString() );
			radi.set( key, new UnitDouble( val, u ));
		}
		return radi;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void
	done()
		throws FDSRecordFormatException
	{
	}


	/**
	 * Returns "RADI"
	 */
	@Override
	public String
	getFDSTypeParsed()
	{ return "RADI"; }

}
