package eltabex.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.domain.managers.Util;
import eltabex.domain.measure.Measurement;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.ProfRec;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class ProfParser extends AFDS5Parser {

    public ProfParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    /**
     * Get the record types this parser can handle.
     * 
     * @param types A set of record types this parser can handle. The set will be added to.
     */
    public void getRecordTypes(Set<String> types) {
        types.add("PROF");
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

        // Separate bits let every missing field get its own warning before the record is rejected.
        final int WARN_IOR = 0x2;
        final int WARN_QUANTITY = 0x4;
        final int WARN_XYZ = 0x8;

        int warn = 0;
        if (!rec.contains("IOR"))
            warn |= WARN_IOR;
        if (!rec.contains("QUANTITY"))
            warn |= WARN_QUANTITY;
        if (!rec.contains("XYZ"))
            warn |= WARN_XYZ;

        String act = Intl.__("PROF Record Ignored");
        if ((warn & WARN_IOR) > 0) {
            addWarning(rec, Intl.__("Unable to process PROF record: IOR missing"), act);
        }
        if ((warn & WARN_QUANTITY) > 0) {
            addWarning(rec, Intl.__("Unable to process PROF record: QUANTITY missing"), act);
        }
        if ((warn & WARN_XYZ) > 0) {
            addWarning(rec, Intl.__("Unable to process PROF record: XYZ missing"), act);
        }

        if (warn > 0) {
            // Any missing required field sends the record to the aux records.
            return false;
        }

        String id = rec.get("ID");
        // A blank ID gets a name that is unique within the PROF list.
        if (id == null || id.trim().equals("")) {
            id = Util.getUniqueName(getContainer().getProfList(), Intl.__("PROF"));
        }

        Measurement qMsre = parseQuantity(rec, "QUANTITY", null, null, null, 256, act, true, false);
        // A quantity that cannot be parsed also sends the record to the aux records.
        if (qMsre == null) return false;

        int ior = rec.getInteger("IOR");
        FDSArray<UnitDouble> xyz = rec.getArray("XYZ", true);
        // XYZ must hold at least three values, because indices 0 to 2 are read.
        UnitPoint3D xyzPt = new UnitPoint3D(xyz.get(0), xyz.get(1), xyz.get(2));

        ProfRec prof = new ProfRec(id, ior, qMsre, xyzPt);

        // A nonzero status returns before the add, so a matching PROF is not added twice.
        int exists = existsStatus(rec, prof, ProfRec.class);
        if (exists != VALID) {
            return convertToReturn(exists);
        }

        ProfList profList = getContainer().getProfList();
        // run applies the add to the container at once.
        profList.taskAdd(prof).run();
        flagObjectAdded(prof);

        return true;
    }
}
