/*
 * Turns each SLCF record into a planar slice and adds it to the container's slice list. Records
 * whose quantity cannot be parsed, or that give no plane position, are rejected.
 */
package eltabex.io.fds.v5.parsers;

import static eltabex.Intl.__;

import java.util.Set;

import eltabex.domain.measure.Measurement;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;

public class SliceParser extends AFDS5Parser {

    public SliceParser( FDS5ParsingInfo parsingInfo ) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes( Set<String> types ){
        types.add("SLCF");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields){
        // The type argument is ignored, so MESH_NUMBER is reported for whatever type is asked
        // about.
        unsupportedFields.add("MESH_NUMBER");
    }

    @Override
    public boolean process( FDSParseRecord rec )
            throws FDSRecordFormatException {

        boolean includeFlowVectors = rec.getBoolean("VECTOR",true);

        Measurement measurement = parseQuantity(
            rec,
            "QUANTITY","PART_ID",
            "SPEC_ID",null,
            128,
            __("SLCF ignored"),
            true,
            false);

        if( measurement == null ) {
            return false;
        }

        Slice s=null;
        // PBX takes precedence over PBY, and PBY over PBZ; a record with several plane fields
        // becomes one slice on the first axis found.
        UnitDouble xplane = rec.getUnitDouble("PBX");
        if( xplane != null ) {
            s = new PlanarSlice(PlanarSlice.X, xplane, measurement, includeFlowVectors);
        } else {
            UnitDouble yplane = rec.getUnitDouble("PBY");
            if( yplane != null ) {
                s = new PlanarSlice(PlanarSlice.Y, yplane, measurement, includeFlowVectors);
            } else {
                UnitDouble zplane = rec.getUnitDouble("PBZ");
                if( zplane != null ) {
                    s = new PlanarSlice(PlanarSlice.Z, zplane, measurement, includeFlowVectors);
                }
            }
        }

        // With no plane field, the record is dropped with a warning and false, like a record whose
        // quantity failed to parse.
        if( s == null ) {
            addWarning(rec,
                    __("Unsupported Slice type encountered."),
                    __("Ignoring Slice record."));
            return false;
        }

        getContainer().getSlcfList().taskAdd(s).run();
        flagObjectAdded(s);

        return true;
    }

}
