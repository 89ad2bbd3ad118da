package eltabex.legacy_2006_2.io;

import java.util.Map;
import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.domain.Activatable;
import eltabex.legacy_2006_2.domain.HeatActivationEvent;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.TimeActivationEvent;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

public class EventParser
{
	/**
	 * Objects with equal property hash strings collapse to the one already in the map, which is
	 * keyed by that string. The new object is returned only when no match exists.
	 */
	public static Activatable getCorrectObject( Map objectsOfSameType, Activatable newObject )
	{
		Activatable correctObject = newObject;
		if( objectsOfSameType.size() > 0 )
		{
			//Only use the object if another object doesn't have the same parameters.  That
			//way there will be only one of these objects for each set of properties.  For
			//example if you define vent1 and vent2 with the same properties, there will
			//only be one vent.
			Activatable existingObject = (Activatable)objectsOfSameType.get( newObject.getPropertyHashString() );
			if( existingObject != null )
				correctObject = existingObject;
		}
		return correctObject;
	}

	public static void parseEvents( AFDSRecordProcessor processor, Activatable object, FDSInputRecord rec,
		String[] activateStrings, String[] deactivateStrings, String heatActivateString,
		String heatDeactivateString, HeatDetectorList heatDetectors )
		throws FDSRecordFormatException, ClassCastException
	{
		Unit time = FdsSISystem.getInstance().getTimeUnit();

		Vector prevHeatDetectorIDs = new Vector( activateStrings.length );
		for( int m = 0; m < activateStrings.length; m++ )
		{
			// A non-Double value throws ClassCastException, which is declared.
			Double value = (Double)rec.getValue( activateStrings[m] );
			if( value != null )
			{
				// Non-negative values are times. A negative value is a 1-based heat detector
				// index: -1 gives index 0, -2.7 truncates to index 1. The second event argument is
				// 0 for activation.
				if( value.doubleValue() >= 0 )
					object.addEvent( new TimeActivationEvent( new UnitDouble( value.doubleValue(), time ), 0 ) );
				else
				{
					int heatDetIndex = Math.abs( value.intValue() ) - 1;
					HeatDetector h = heatDetectors.getAt( heatDetIndex );
					// When no detector exists at that index, any heat detector may trigger the
					// object.
					if( h == null )
						object.setCanBeTriggeredByAnyHeatDetector( true, 0 );
					else
						object.addEvent( new HeatActivationEvent( h, 0 ) );
				}
			}
		}

		Vector prevHeatDetIDs2 = new Vector( deactivateStrings.length );
		for( int m = 0; m < deactivateStrings.length; m++ )
		{
			Double value = (Double)rec.getValue( deactivateStrings[m] );
			if( value != null )
			{
				// Same rules as activation, with 1 marking deactivation.
				if( value.doubleValue() >= 0 )
					object.addEvent( new TimeActivationEvent( new UnitDouble( value.doubleValue(), time ), 1 ) );
				else
				{
					int heatDetIndex = Math.abs( value.intValue() ) - 1;
					HeatDetector h = heatDetectors.getAt( heatDetIndex );
					if( h == null )
						object.setCanBeTriggeredByAnyHeatDetector( true, 1 );
					else
						object.addEvent( new HeatActivationEvent( h, 1 ) );
				}
			}
		}

		//Heat activation detector.
		String heatActivateID = (String)rec.getValue( heatActivateString );
		// "ALL" is matched case-sensitively. Any other ID must name an existing heat detector, or
		// the record is rejected.
		if( heatActivateID != null )
		{
			//If this field equals "ALL", then this object will turn on when any heat
			//detector turns on.
			if( heatActivateID.equals( "ALL" ) )
				object.setCanBeTriggeredByAnyHeatDetector( true, 0 );
			else
			{
				HeatDetector h = processor.getResource( heatActivateID, HeatDetector.class );
				if( h == null )
				{
					throw new FDSRecordFormatException( rec, "The heat detector, \"" + heatActivateID + "," + "\" does not exist in the model." );
				}
				object.addEvent( new HeatActivationEvent( h, 0 ) );
			}
		}

		//Heat deactivation detector.
		String heatDeactivateID = (String)rec.getValue( heatDeactivateString );
		if( heatDeactivateID != null )
		{
			//If this field equals "ALL", then this object will turn off when any heat
			//detector turns on.
			if( heatDeactivateID.equals( "ALL" ) )
				object.setCanBeTriggeredByAnyHeatDetector( true, 1 );
			else
			{
				HeatDetector h = processor.getResource( heatDeactivateID, HeatDetector.class );
				if( h == null )
				{
					throw new FDSRecordFormatException( rec, "The heat detector, \"" + heatDeactivateID + "," + "\" does not exist in the model." );
				}
				object.addEvent( new HeatActivationEvent( h, 1 ) );
			}
		}
	}
}
