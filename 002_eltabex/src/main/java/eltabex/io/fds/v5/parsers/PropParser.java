package eltabex.io.fds.v5.parsers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.v5.FDS5Const;

public class PropParser extends AFDS5Parser {
    /**
     * Built once when the class loads and shared by every caller of getDefaultProp.
     */
    private static final FDSParseRecord s_defPropRec;

    static {
        // Initialize the default prop record.
        s_defPropRec = new FDSParseRecord(FDS5Const.getRecordSpecs().get("PROP"), true);
    }

    private final Map<String, FDSParseRecord> d_propMap;

    public PropParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
        d_propMap = new HashMap<String, FDSParseRecord>();
    }

    /**
     * Get the record types this parser can handle.
     * 
     * @param types A set of record types this parser can handle. The set will be added to.
     */
    public void getRecordTypes(Set<String> types) {
        types.add("PROP");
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
     * @param rec The records to process this iteration.
     * @return If false, the record will go into the aux-records. Should return true if the record
     *         was processed.
     * @throws FDSRecordFormatException If any of the records are malformed.
     */
    protected boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        String id = rec.get("ID");
        // A PROP without an ID cannot be referenced, so it goes to the aux records with a warning.
        if (id == null || id.trim().equals("")) {
            addWarning(rec, String.format(Intl.__("%s has no ID."), "PROP"),
                    String.format(Intl.__("Adding %s to additional records section."), "PROP"));
            return false;
        }

        // The first PROP with a given ID wins. Later duplicates are warned about and still
        // consumed, so they never reach the aux records.
        if (d_propMap.containsKey(id)) {
            addWarning(rec, String.format(Intl.__("Duplicate %1$s ID found: %2$s"), "PROP", id),
                    String.format(Intl.__("Ignoring %s."), "PROP"));
            return true;
        }

        // The raw record is stored for later lookup by ID. No domain object is created here.
        d_propMap.put(id, rec);
        return true;
    }

    /**
     * Get all of the props associated with this parser.
     * 
     * @return All of the props associated with this parser. This may be modified.
     */
    public Map<String, FDSParseRecord> getProps() {
        // Returns the live map, so callers' changes affect later getProp lookups.
        return d_propMap;
    }

    /**
     * Get a prop record by its ID.
     * 
     * @param propID The ID of the prop record to get.
     * @return A parse record for the given prop record with the given ID or null if one doesn't
     *         exist in this parser.
     */
    public FDSParseRecord getProp(String propID) {
        return d_propMap.get(propID);
    }

    /**
     * Gets the default prop record.
     * 
     * @return A default prop record with FDS defaults set properly.
     */
    public static FDSParseRecord getDefaultProp() {
        return s_defPropRec;
    }

}
