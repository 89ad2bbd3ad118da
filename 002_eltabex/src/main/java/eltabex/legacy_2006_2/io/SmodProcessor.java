/*
 * Builds one smoke detector from each SMOD record and adds it to the container's smoke-detector
 * list. Each present numeric value is wrapped in a UnitDouble with a unit from the FDS SI unit
 * system. Absent values are simply not set on the detector. The detector type depends on whether
 * all four coefficients are given. The detector is added even when the record carries no values at
 * all.
 */
package eltabex.legacy_2006_2.io;

import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * Processes SMOD records. Each record creates a smoke detector
 * with the given settings and adds it to the model.
 */
public class SmodProcessor extends AFDSRecordProcessor
{
	public
	SmodProcessor( FDSParsingInfo parsingInfo )
	{
		super( parsingInfo );
	}


	@Override
	public boolean
	process( FDSInputRecord rec )
		throws FDSRecordFormatException
	{
		// The type comparison is case-sensitive.
		if( !rec.getType().equals( "SMOD" ) )
			return false;

		FDSRecordFormatException caughtException = null;
		boolean err = false;


		SmodList smList = getContainer().getSmokeDetectors();
		SmodRecord smod = new SmodRecord( smList );

		// These casts sit outside any try block. A value of the wrong type therefore escapes
		// process as a ClassCastException rather than a format exception. A label that is already
		// in use is passed over silently instead of being rejected.
		String reqLabel = (String)rec.getValue( "LABEL");
		Vector reqXYZ = (Vector)rec.getValue( "XYZ" );
		Double reqLen = (Double)rec.getValue( "LENGTH" );
		Double reqAlphaC = (Double)rec.getValue( "ALPHA_C" );
		Double reqBetaC = (Double)rec.getValue( "BETA_C" );
		Double reqAlphaE = (Double)rec.getValue( "ALPHA_E" );
		Double reqBetaE = (Double)rec.getValue( "BETA_E" );
		Double reqObs = (Double)rec.getValue( "ACTIVATION_OBSCURATION" );


		// Use the requested label only if no detector in the list already has it
		if( reqLabel != null && !smList.contains( reqLabel ) )
			smod.setLabel( reqLabel );

		if( reqXYZ != null ) {
			// XYZ must hold at least three Double entries, and any extra entries are ignored.
			// Fewer entries, or entries that are not Doubles, raise an exception that is turned
			// into a generic FDSRecordFormatException.
			try {
				Unit lu = FdsSISystem.getInstance().getLengthUnit();
				double x = ( (Double)reqXYZ.get(0) ).doubleValue();
				double y = ( (Double)reqXYZ.get(1) ).doubleValue();
				double z = ( (Double)reqXYZ.get(2) ).doubleValue();
				UnitPoint3D unitLocation = new UnitPoint3D( x, y, z, lu );
				smod.setLocation( unitLocation );
			} catch( Exception e ) {
				throw new FDSRecordFormatException( rec );
			}
		}

		if( reqLen != null ) {
			Unit lu = FdsSISystem.getInstance().getLengthUnit();
			UnitDouble len = new UnitDouble( reqLen.doubleValue(), lu );
			// LENGTH is stored as the detector's H length, in the length unit.
			smod.setHLength( len );
		}

		if( reqAlphaC != null ) {
			// The four coefficients are given the unitless unit, so their numbers are stored
			// exactly as read.
			Unit u = FdsSISystem.getInstance().getUnitlessUnit(); // assume conversion not necessary
			UnitDouble alphaC = new UnitDouble( reqAlphaC.doubleValue(), u );
			smod.setCAlphaC( alphaC );
		}

		if( reqBetaC != null ) {
			Unit u = FdsSISystem.getInstance().getUnitlessUnit(); // assume conversion not necessary
			UnitDouble betaC = new UnitDouble( reqBetaC.doubleValue(), u );
			smod.setCBetaC( betaC );
		}

		if( reqAlphaE != null ) {
			Unit u = FdsSISystem.getInstance().getUnitlessUnit(); // assume conversion not necessary
			UnitDouble alphaE = new UnitDouble( reqAlphaE.doubleValue(), u );
			smod.setCAlphaE( alphaE );
		}

		if( reqBetaE != null ) {
			Unit u = FdsSISystem.getInstance().getUnitlessUnit(); // assume conversion not necessary
			UnitDouble betaE = new UnitDouble( reqBetaE.doubleValue(), u );
			smod.setCBetaE( betaE );
		}

		if( reqObs != null ) {
			// The activation obscuration uses the obscuration unit rather than the unitless one.
			Unit u = FdsSISystem.getInstance().getObscurationUnit(); // assume conversion not necessary
			UnitDouble obs = new UnitDouble( reqObs.doubleValue(), u );
			smod.setObscuration( obs );
		}

		// All four coefficients given selects type 1, otherwise type 0
		if( 	reqAlphaC != null && reqBetaC != null &&
				reqAlphaE != null && reqBetaE != null ) {
			// For example, if all four coefficients are present the type is 1. If only ALPHA_C and
			// BETA_C are present, the type is 0.
			smod.setType( 1 );
		} else {
			smod.setType( 0 );
		}

		smList.taskAdd( smod ).run();

		// The detector type is flagged as changed for each record processed, including one with
		// only defaults.
		flagPyroTypeAffected( SmodRecord.class );
		return true;
	}


	/**
	 * Nothing to finish, because each SMOD record is complete on its own.
	 */
	@Override
	public void
	done()
		throws FDSRecordFormatException
	{
	}


	@Override
	public String
	getFDSTypeParsed()
	{ return "SMOD"; }
}
