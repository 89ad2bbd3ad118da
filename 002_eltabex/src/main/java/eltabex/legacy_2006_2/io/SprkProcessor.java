/*
 * Turns each SPRK record into a sprinkler, checks its label and particle reference, and attaches
 * activation and deactivation events. d_allSprks maps each sprinkler this processor has added to
 * its property hash string. EventParser.getCorrectObject uses this map to return an earlier
 * sprinkler with matching properties in place of the new one. In that case the record only adds
 * events to the earlier sprinkler, and nothing new is added to the list. Every failure leaves
 * process as an FDSRecordFormatException; format exceptions keep their own message.
 */
package eltabex.legacy_2006_2.io;

import java.util.Hashtable;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.SprkRecord;

/**
 * Parses Sprk from the file into the mod
 */
public class SprkProcessor extends AFDSRecordProcessor
{
	/**
	 * Lives as long as the processor and is never cleared, so matching spans all records it
	 * parses.
	 */
	private Hashtable d_allSprks = new Hashtable();

	public
	SprkProcessor( FDSParsingInfo parsingInfo )
	{
		super( parsingInfo );
	}

	@Override
	public String
	getFDSTypeParsed()
	{ return "SPRK"; }

	@Override
	public boolean
	process( FDSInputRecord rec )
		throws FDSRecordFormatException
	{
		boolean err = false;
		FDSRecordFormatException caughtExc = null;

		if( !rec.getType().equals( "SPRK" ) )
			return false;


		try {
			String label = null;
			label = (String)rec.getValue( "LABEL" );
			String make = null;
			make = (String)rec.getValue( "MAKE" );

			// These casts are inside the try block, so a value of the wrong type becomes a generic
			// format exception.
			String partID = (String)rec.getValue( "PART_ID" );
			Vector orient = (Vector)rec.getValue( "ORIENTATION" );
			Double rotation = (Double)rec.getValue( "ROTATION" );
			Vector xyz = (Vector)rec.getValue( "XYZ" );

			// Make sure that the required parameters exist.
			if( make == null || xyz == null ) {
				// Only MAKE and XYZ are actually required. A missing label gets a default below.
				throw new FDSRecordFormatException( rec,
						"Sprinkler records must contain a label, make, and xyz coordinates" +
						", at a minimum." );
			}

			// Construct a sprk record object
			Unit angleUnit = FdsSISystem.getInstance().getAngleUnit();
			Unit lengthUnit = FdsSISystem.getInstance().getLengthUnit();

			// A missing or empty label becomes "Sprinkler", and the duplicate check is skipped for
			// that default.
			if( label == null || label.equals("") )
				label = "Sprinkler";
			else
			if( getContainer().getSprkList().contains( label ) ) {
				throw new FDSRecordFormatException( rec, "The sprinkler, \"" +
							label + ",\" already exists in the model." );
			}

			SprkRecord sprkRec = new SprkRecord( label );
			sprkRec.setMake( make );

			// If the part ID isn't set, then just use the
			// default particles.
			if( partID == null )
				partID = "";

			// A non-empty PART_ID must name a PartRecord known to getResource, or the record is
			// rejected.
			if( !partID.equals( "" ) ) {
				PartRecord part = getResource( partID, PartRecord.class );
				if( part == null ) {
					throw new FDSRecordFormatException( rec, "The particle '" + partID +
							"' specified in the SPRK record(s) does not exist in the file." );
				}

				sprkRec.getSetParticleTask( partID ).run();
			}


			// ORIENTATION needs three Double entries. Fewer entries throw
			// ArrayIndexOutOfBoundsException, which the catch below turns into a format exception.
			if( orient != null )
				sprkRec.setOrientation(
						(Double) orient.elementAt(0),
						(Double) orient.elementAt(1),
						(Double) orient.elementAt(2) );

			if( rotation != null )
				sprkRec.setRotation( rotation, angleUnit );

			// XYZ is stored in the length unit, while ROTATION above uses the angle unit.
			sprkRec.setXYZ(
					(Double) xyz.elementAt(0),
					(Double) xyz.elementAt(1),
					(Double) xyz.elementAt(2), lengthUnit );

			// The result is either sprkRec itself or an earlier sprinkler from d_allSprks. The
			// identity comparison tells which one was returned.
			SprkRecord correctSprk = (SprkRecord)EventParser.getCorrectObject( d_allSprks, sprkRec );
			boolean usingExisting = ( correctSprk != sprkRec );
			sprkRec = correctSprk;

			// Parse all events
			String[] activateStrings = { "T_ACTIVATE" };
			String[] deactivateStrings = { "T_DEACTIVATE" };
			String[] samplerStrings = null;
			String[] thermoStrings = null;
			String[] propertyStrings = null;


			// T_ACTIVATE and T_DEACTIVATE are parsed onto whichever sprinkler was chosen, with the
			// heat detectors passed for reference.
			EventParser.parseEvents( this, sprkRec, rec,
					activateStrings, deactivateStrings,
					null, null, getContainer().getHeatDetectors() );

			// Only a new sprinkler is added to the list and the map, so later records with the
			// same properties will find it.
			if( !usingExisting ) {
				// Add the sprk.
				getContainer().getSprkList().taskAdd( sprkRec ).run();

				flagPyroTypeAffected( SprkRecord.class );
				d_allSprks.put( sprkRec.getPropertyHashString(), sprkRec );
			}

		} catch( FDSRecordFormatException e ) {
			e.printStackTrace();
			caughtExc = e;
			err = true;
		} catch( ClassCastException e ) {
			e.printStackTrace();
			err = true;
		} catch( ArrayIndexOutOfBoundsException e ) {
			e.printStackTrace();
			err = true;
		} catch( Exception e ) {
			e.printStackTrace();
			err = true;
		}

		// Every caught exception ends in a throw, so process returns true only when the record was
		// handled.
		if( err ) {
			if( caughtExc != null )
				throw caughtExc;
			else
				throw new FDSRecordFormatException( rec );
		}

		return true;
	}


	/**
	 * Nothing to finish; d_allSprks is kept after the last record.
	 */
	@Override
	public void
	done()
	{
	}


}
