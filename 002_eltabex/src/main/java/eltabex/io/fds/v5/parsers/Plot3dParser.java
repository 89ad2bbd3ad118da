package eltabex.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.measure.Measurement;
import eltabex.domain.output.Plot3d;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

public class Plot3dParser extends AFDS5Parser {

    public Plot3dParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    /**
     * Get the record types this parser can handle.
     * 
     * @param types A set of record types this parser can handle. The set will be added to.
     */
    public void getRecordTypes(Set<String> types) {
        types.add("DUMP");
    }

    /**
     * Get the unsupported fields for a specific record type.
     * 
     * @param type The record type.
     * @param unsupportedFields The set of unsupported fields. The set will be added to.
     */
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {

    }

    /**
     * Process the records for this parser.
     * 
     * @param rec The one record to process this iteration.
     * @return If false, the record will go into the aux-records. Should return true if the record
     *         was processed.
     * @throws FDSRecordFormatException If any of the records are malformed.
     */
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        FDSArray<String> quantities = rec.getArray("PLOT3D_QUANTITY", true);
        // A DUMP without PLOT3D_QUANTITY is consumed and leaves the Plot3d unchanged.
        if (quantities == null)
            return true;

        FDSArray<String> exSpecIds = rec.getArray("PLOT3D_SPEC_ID", true);
        FDSArray<String> partIds = rec.getArray("PLOT3D_PART_ID", true);

        getContainer().getMeasurements();
        List<Measurement> measurements = new ArrayList<Measurement>(5);
        // At most five quantities are read. With seven given, only indices 0 to 4 are used.
        for (int m = 0; m < Math.min(quantities.getTotalLength(), 5); m++) {
            String quantity = quantities.get(m);
            // A null entry is skipped, but the index still advances, so SPEC_ID and PART_ID stay
            // aligned by position.
            if (quantity == null)
                continue;

            String exSpecId = exSpecIds != null ? exSpecIds.get(m) : null;
            String partId = partIds != null ? partIds.get(m) : null;

            // The species ID lookup is tried first, and the particle ID is tried only if it finds
            // nothing.
            Measurement msr = getMeasurementMap().getMeasurement(quantity, exSpecId);
            if (msr == null) {
                msr = getMeasurementMap().getMeasurement(quantity, partId);
            }

            // A quantity that fails the output check is warned about and dropped. An unknown
            // quantity is dropped without a warning.
            if (msr != null && !msr.canOutputAll(64)) {
                addWarning(rec, String.format(Intl.__("Quantity %s is invalid for output."),
                        quantity), Intl.__("Quantity ignored"));
            } else if (msr != null) {
                measurements.add(msr);
            }
        }

        Plot3d plot3d = getContainer().getPlot3d();
        // Replaces the whole measurement list, even with an empty one.
        plot3d.setMeasurements(measurements);
        flagObjectAdded(plot3d);

        return true;
    }
}
