/*
 * Turns BNDF input records into BNDFRecord entries on the container's BNDF list, then finishes the
 * list in done(). The constructor seeds a sorted set with DTSAM values from records already in the
 * source containers, and process adds each parsed record's DTSAM. done() then gives every record
 * the smallest DTSAM. It also attaches values from the misc record to the pressure coefficient and
 * gauge heat flux records. All records must go through process before done runs.
 */
package eltabex.legacy_2006_2.io;

import java.util.TreeSet;

import eltabex.legacy_2006_2.AbstractUnitSystem;
import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.SolidPhaseQuantitiesList;
import eltabex.legacy_2006_2.domain.SolidPhaseQuantity;
import eltabex.legacy_2006_2.domain.SolidPhaseQuantityParam;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.units.UnitDoubleValueRange;

public class BNDFProcessor extends AFDSRecordProcessor
{
	//This data member will hold all DTSAM values that are specified for each BNDF record.
	//If DTSAM is not supplied, it won't be added to this collection.
	private TreeSet<UnitDouble> d_sortedDTSams;

	public BNDFProcessor( FDSParsingInfo parsingInfo )
	{
		super( parsingInfo );
		d_sortedDTSams = new TreeSet<UnitDouble>();
		// Seeding from the source containers makes the minimum in done() cover records that
		// already exist there, not only the ones parsed now.
		for( PyroMod mod : getSourceContainers() )
		{
			for( BNDFRecord rec : mod.getBNDFList() )
			{
				if( rec.getDTSam() != null )
					d_sortedDTSams.add( rec.getDTSam() );
			}
		}
	}

	public String getFDSTypeParsed()
	{
		return "BNDF";
	}

	public boolean process( FDSInputRecord rec ) throws FDSRecordFormatException
	{
		boolean err = false;
		FDSRecordFormatException caughtExc = null;
		// Any other record type is left untouched and false is returned.
		if( !"BNDF".equals( rec.getType() ) )
		{
			return false;
		}

		try
		{
			FdsSISystem si = FdsSISystem.getInstance();

			//Extract DTSam.
			UnitDouble dtsam = rec.extractDouble( "DTSAM", si.getTimeUnit(), null, (UnitDoubleValueRange)BNDFRecord.getValueRange( "DTSAM" ) );
			if( dtsam != null )
				d_sortedDTSams.add( dtsam );

			//Extract QUANTITY
			Object quantityObj = rec.getValue( "QUANTITY" );
			if( quantityObj == null )
			{
				throw new FDSRecordFormatException( rec, "The BNDF record requires that a quantity be specified." );
			}
			if( !(quantityObj instanceof String) )
			{
				throw new FDSRecordFormatException( rec, "QUANTITY must be a String." );
			}
			String quantity = (String)quantityObj;

			SolidPhaseQuantitiesList quantitiesList = new SolidPhaseQuantitiesList();
			// A name is rejected if it is not in the list, and also if it is the inside wall
			// temperature, even though that name is in the list.
			if( !quantitiesList.contains( quantity ) || quantity.equals( SolidPhaseQuantitiesList.INSIDE_WALL_TEMPERATURE.getName() ) )
			{
				throw new FDSRecordFormatException( rec, quantity + " is not a valid BNDF quantity." );
			}

			BNDFRecord bndfRec = new BNDFRecord( null, quantity );

			SolidPhaseQuantity[] quantities = quantitiesList.getAllQuantities();
			// Finds the matching quantity and reads only its parameters. Absent parameters are
			// skipped, non-Double values throw, and each value gets the SI unit for the
			// parameter's unit type.
			for( int m = 0; m < quantities.length; m++ )
			{
				String quantityName = quantities[m].getName();
				if( quantity.equals( quantityName ) )
				{
					//Add the parameters to the record.
					SolidPhaseQuantityParam[] params = quantities[m].getParams();
					for( int n = 0; n < params.length; n++ )
					{
						Object extraParamValueObj = rec.getValue( params[n].getName() );
						if( extraParamValueObj != null )
						{
							if( !(extraParamValueObj instanceof Double) )
							{
								throw new FDSRecordFormatException( rec, params[n].getName() + " must a Real number." );
							}
							Double extraParamValue = (Double)extraParamValueObj;
							bndfRec.setExtraParam( params[n].getName(), new UnitDouble( extraParamValue.doubleValue(), si.getUnit( params[n].getUnitType() ) ), params[n].getUnitType() );
						}
					}
					break;
				}
			}
			// The returned task is run at once. Output is then enabled and BNDFRecord is flagged
			// as an affected type.
			getContainer().getBNDFList().taskAdd( bndfRec ).run();
			getContainer().getBNDFList().setOutputEnabled( true );
			flagPyroTypeAffected( BNDFRecord.class );
		}
		catch( FDSRecordFormatException e )
		{
			caughtExc = e;
			err = true;
		}
		catch( Exception e )
		{
			err = true;
		}

		if( err )
		{
			if( caughtExc != null )
			{
				throw caughtExc;
			}
			throw new FDSRecordFormatException( rec, "An unknown error occured." );
		}
		return true;
	}

	public void done()
	{
		BNDFList bndfs = getContainer().getBNDFList();

		//Add the characteristic velocity to the pressure coefficient record and the gauge
		//temperature to the gauge heat flux record.
		BNDFRecord pressureCoeff = bndfs.get( SolidPhaseQuantitiesList.PRESSURE_COEFFICIENT.getName() );
		// Characteristic velocity and gauge temperature are read from the container's misc record
		// at the time done() runs.
		if( pressureCoeff != null )
		{
			UnitDouble charVel = getContainer().getMiscManager().getMiscRecord().getCharVel();
			pressureCoeff.setExtraParam( "CHARACTERISTIC_VELOCITY", charVel, AbstractUnitSystem.VELOCITY );
		}

		BNDFRecord gaugeHF = bndfs.get( SolidPhaseQuantitiesList.GAUGE_HEAT_FLUX.getName() );
		if( gaugeHF != null )
		{
			UnitDouble gaugeTemp = getContainer().getMiscManager().getMiscRecord().getGaugeTemp();
			gaugeHF.setExtraParam( "GAUGE_TEMPERATURE", gaugeTemp, AbstractUnitSystem.TEMPERATURE );
		}

		//DTSAM only needs to be specified once.  Make sure that ALL BNDF records have a matching,
		//SMALLEST DTSAM.  This value must be the one used.
		if( d_sortedDTSams.size() > 0 )
		{
			UnitDouble minDTSam = d_sortedDTSams.first();
			for( BNDFRecord rec : bndfs )
			{
				rec.setDTSam( minDTSam );
			}
		}
	}
}
