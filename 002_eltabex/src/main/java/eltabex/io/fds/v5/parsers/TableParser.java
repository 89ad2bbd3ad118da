/*
 * Turns each TABL record into one table row, keyed by the record's ID and stored in the shared
 * parsing info. Records without an ID are passed back unconsumed. Records with no values are
 * dropped with a warning, and records containing null values are rejected.
 */
package eltabex.io.fds.v5.parsers;

import static eltabex.Intl.__;

import java.util.List;
import java.util.Set;

import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordFormatException;

import melvotra.util.Lists;

public class TableParser extends AFDS5Parser {

    public TableParser(FDS5ParsingInfo parsingInfo) {
        super(parsingInfo);
    }

    @Override
    public void getRecordTypes(Set<String> types) {
        types.add("TABL");
    }

    @Override
    public void getUnsupportedFields(String type, Set<String> unsupportedFields) {
    }

    @Override
    public boolean process(FDSParseRecord rec) throws FDSRecordFormatException {
        // Without an ID the row could not be looked up, so the method returns false rather than
        // true, which is the only way it declines the record; the warning text says the record
        // then goes to the additional records section.
        final String id = (String)rec.get("ID");
        if (id == null) {
            addWarning(rec,
                    __("Table entry has no ID."),
                    __("Adding table entry to additional records section."));
            return false;
        }

        final List<Double> vals =
            rec.getList("TABLE_DATA", false);
        // An absent or empty value list still counts as handled (true), but no row is stored.
        if (vals == null || vals.isEmpty()) {
            addWarning(rec,
                    __("Table entry has no values."),
                    __("Ignoring table entry."));
            return true;
        }

        // Unlike the cases above, a null inside the list is a hard format error, not a warning.
        if (Lists.containsNull(vals))
            throw new FDSRecordFormatException(rec,
                    __("Null values are not allowed in table entries."));

        getParsingInfo().addTableRow(id, vals);

        return true;
    }
}
