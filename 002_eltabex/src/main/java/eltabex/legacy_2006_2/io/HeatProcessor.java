/*
 * Turns each HEAT record into a HeatDetector added to the container's heat detector list, handling
 * one record per call with no state kept between calls. The label defaults to the first free name
 * among HD1, HD2 and so on. It must not be ALL and must not already be in the list. XYZ, RTI and
 * ACTIVATION_TEMPERATURE are required and get the SI system's length, RTI and temperature units.
 */
package eltabex.legacy_2006_2.io;

import java.util.Vector;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.FdsSISystem;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

public class HeatProcessor extends AFDSRecordProcessor {
    
	public HeatProcessor( FDSParsingInfo parsingInfo ) {
		super( parsingInfo );
	}

	public String getFDSTypeParsed() { return( "HEAT" ); }

    private String getAutoName( HeatDetectorList hdList )
    {
        int     i;
        String  name;

        // Tries HD1, HD2 and so on and returns the first name the list does not contain; with HD1
        // and HD2 taken it yields HD3.
        for(  i = 1, name = "HD"+i; hdList.contains( name ); ++i, name = "HD"+i );
        
        return( name );
    }
    
	public boolean process(FDSInputRecord rec) throws FDSRecordFormatException {
		
        HeatDetectorList    hdList;
        HeatDetector        heatDetector;
        FDSRecordFormatException    caughtException;
        
        String         label;
        UnitPoint3D    unitLocation;
        UnitDouble     unitRTI;
        UnitDouble     unitActTemp;
        Vector         location;
        
        Double  		rti;
        double          x, y, z;
        Double          actTemp;
        Unit            length;
        
        boolean     err;
        
        hdList = getContainer().getHeatDetectors();
        caughtException = null;
        err = false;

		// Records of any other type make process return false.
		if( !"HEAT".equals( rec.getType() ) ) { return( false ); }
        
        try {
            label = ( String )rec.getValue( "LABEL" );
            if( label == null || label.equals( "" ) ) {
                label = getAutoName( hdList );
            }
            // Generated names start with HD, so only a label given in the record can hit this
            // check.
            if( label.equals( "ALL" ) ) {
                throw new FDSRecordFormatException( 
                    rec, "A heat detector cannot be named ALL since this name is reserved by FDS.");
            }
            if( getContainer().getHeatDetectors().contains( label ) ) {                
                throw new FDSRecordFormatException(
					rec,
					"The heat detector, \"" + label +
					",\" already exists in the model." );
            }
            
            location = (Vector)rec.getValue( "XYZ" );
            if( location == null ) {
                throw new FDSRecordFormatException( 
                    rec, "A HEAT record must specify a location (XYZ)." );
            }
            length = FdsSISystem.getInstance().getLengthUnit();
            // XYZ must hold at least three Double elements; a shorter vector or another element
            // type throws and ends as a format error for the record.
            x = ((Double)location.get( 0 )).doubleValue();
		    y = ((Double)location.get( 1 )).doubleValue();
		    z = ((Double)location.get( 2 )).doubleValue();
            unitLocation = new UnitPoint3D( x, y, z, length );

            rti = (Double)rec.getValue( "RTI" );
            if( rti == null ) {
                throw new FDSRecordFormatException( 
                    rec, "A HEAT record must specify a response time index (RTI)." );
            }
            unitRTI = new UnitDouble( rti.doubleValue(), FdsSISystem.getInstance().getRtiUnit() );
            
            actTemp = (Double)rec.getValue( "ACTIVATION_TEMPERATURE" );
            if( actTemp == null ) {
                throw new FDSRecordFormatException( 
                    rec, "A HEAT record must specify an activation temperature (ACTIVATION_TEMPERATURE)." );
            }
            unitActTemp = new UnitDouble( actTemp.doubleValue(), FdsSISystem.getInstance().getTempUnit() );
            
            heatDetector = new HeatDetector( unitLocation, unitRTI, unitActTemp, label );
            // The detector is added by running the list's add task at once, then the parser is
            // flagged that heat detectors changed.
            getContainer().getHeatDetectors().taskAdd(heatDetector).run();
            flagPyroTypeAffected( HeatDetector.class );
        }
        catch( ArrayIndexOutOfBoundsException e ) {
            e.printStackTrace();
            err = true;
        }
        catch( NullPointerException e ) {
            e.printStackTrace();
            err = true;
        }
        catch( ClassCastException e ) {
            e.printStackTrace();
            err = true;
        }
        catch( FDSRecordFormatException e ) {
            e.printStackTrace();
            err = true;
            caughtException = e;
        }
        
        // Validation errors raised in the try block are rethrown unchanged after printing, keeping
        // their message. Runtime errors such as a bad cast are reported with a generic format
        // exception for the record.
        if( err ) {
            if( caughtException != null ) {
                throw caughtException;
            }
            throw new FDSRecordFormatException( rec );
        }
        
        return( true );
    }

    /**
     * Each HEAT record is complete when processed, so nothing remains to finish here.
     */
    public void done() {
        return;
    }
}
