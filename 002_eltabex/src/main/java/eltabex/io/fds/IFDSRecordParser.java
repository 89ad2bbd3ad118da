package eltabex.io.fds;

import java.util.Collection;
import java.util.Set;

/**
 * Turns the parsed records of the types it claims into model objects.
 */
public interface IFDSRecordParser {
	
	/** adds the record types this parser handles to types. */
	void getRecordTypes(Set<String> types);
	
	/** adds the fields of records of the given type that this parser ignores. */
	void getUnsupportedFields(String type, Set<String> unsupportedFields);
	
	/** processes recs; records not consumed go into unprocessed. */
	void process(Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed) throws FDSRecordFormatException;
	
}
