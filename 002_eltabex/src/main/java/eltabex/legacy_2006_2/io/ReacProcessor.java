/*
 * Turns a REAC input record into a Reaction and stores it in the container's reaction list, looked
 * up by the record's ID. process checks the record type, then fills the new reaction from each
 * optional key that is present. Double values are wrapped in a UnitDouble, using the key's unit
 * from the FDS SI unit system, and checked against the key's range. The static field last then
 * holds the reaction just stored.
 */
package eltabex.legacy_2006_2.io;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitSystem;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.ReactionList;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * Processes REAC records, which add a Reaction to
 * the PyroMod.
 */
public class
ReacProcessor extends AFDSRecordProcessor
{
	/**
	 * Static, so it is shared by every instance. It is set only after a reaction has been stored,
	 * so a rejected record leaves the earlier value in place.
	 */
	public static Reaction last = null;
	public
	ReacProcessor( FDSParsingInfo parsingInfo )
	{
		super( parsingInfo );
	}


	@Override
	public String
	getFDSTypeParsed()
	{
		return "REAC";
	}


	@Override
	public boolean
	process( FDSInputRecord rec )
		throws FDSRecordFormatException
	{
		PyroMod pyMod = getContainer();

		boolean err = false;
		FDSRecordFormatException caughtExc = null;
		// The type check is case-sensitive, so a record typed "reac" is not handled here.
		if( !"REAC".equals( rec.getType() ) )
			return false;

		try {
			String name = (String)rec.getValue( "ID" );
			Reaction  newReac = new Reaction( name );

			String[] optRecs = Reaction.getOptionalKeys();
			UnitSystem fdsUS = FdsSISystem.getInstance();

			for( int i = 0; i < optRecs.length; i++ ) {
				Object value = rec.getValue( optRecs[i] );

				if( value != null ) {
					Reaction.ValueInfo vi = Reaction.getValueInfo( optRecs[i] );
					// Each present value must match the key's declared parsing type. For example,
					// a String given for a Double key is rejected with a message naming the key.
					if( !vi.d_fdsParsingDataType.isInstance( value ) ) {
						throw
							new FDSRecordFormatException(
									rec, optRecs[i] + " is of the wrong data type." );
					}

					if( value instanceof Double ) {
						Unit unit = fdsUS.getUnit( vi.d_unitType );
						value = new UnitDouble( ((Double)value).doubleValue(), unit );
						// The range check runs on the unit-wrapped value, and the error message
						// quotes the allowed range.
						if( !vi.d_valueRange.checkValue( (UnitDouble)value ) ) {
							throw
								new FDSRecordFormatException(
									rec, optRecs[i] + " must be " + vi.d_valueRange.describeRange()
									+ "." );
						}
					}

					newReac.setValue( optRecs[i], value );
				}
			}

			ReactionList rList = pyMod.getReactions();
			// The lookup uses the ID read above, which is null when the record has none.
			Reaction existing = rList.get( name );
			if( existing != null )
				rList.taskRemove( existing, newReac ).run();
			else
				rList.taskAdd(newReac).run();

			flagPyroTypeAffected( Reaction.class );
			last = newReac;
		}
		catch( FDSRecordFormatException e ) {
			caughtExc = e;
			err = true;
		}
		catch( ClassCastException e ) { err = true; }

		// A ClassCastException, such as a non-String ID, becomes a generic format exception.
		// Format errors are rethrown unchanged.
		if( err ) {
			if( caughtExc != null )
				throw caughtExc;
			else
				throw new FDSRecordFormatException( rec );
		}

		return true;
	}


	@Override
	public void
	done()
	{
	}
}
