package eltabex.io.fds.v5.parsers;

import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

/**
 * Any time this parser is called it adds the ramp records into the parsing info class.
 */
public class RampParser extends AFDS5Parser {

    public RampParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    /**
     * Get the record types this parser can handle.
     * 
     * @param types A set of record types this parser can handle. The set will be added to.
     */
    public void getRecordTypes(Set<String> types) {
        types.add("RAMP");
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
        // A missing ID, T or F throws, instead of sending the record to the aux records.
        String id = rec.getString("ID");
        if (id == null) {
            throw new FDSRecordFormatException(rec, Intl.__("Ramp does not have ID."));
        }

        Double t = rec.getDouble("T");
        if (t == null) {
            throw new FDSRecordFormatException(rec, Intl.__("Ramp does not have a T."));
        }

        Double f = rec.getDouble("F");
        if (f == null) {
            throw new FDSRecordFormatException(rec, Intl.__("Ramp does not have an F."));
        }

        // Each RAMP record carries one T/F pair. It is handed to the parsing info under the ramp
        // ID.
        getParsingInfo().addRampValue(id, t, f);

        return true;
    }
}
