package eltabex.io.fds;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.Intl;
import eltabex.PyroMod;

import melvotra.util.IdentityHashSet;

/**
 * Top level module for handling parsing of FDS files.  Parsing is done by
 * first using a content grammar (FDSGrammar) to extract FDSRecord objects
 * corresponding to those in the FDS file.  Then, unique parsers are used to
 * process various subsets of these FDSRecord objects based on information they
 * contain (e.g. head parsers look at HEAD records, etc).
 */
public abstract class FDSParser {

	/** the decoder to use for reading in files */
	private static final String DECODER_NAME = "UTF-8";

    /** character set for this parser */
	private static Charset CHARSET = Charset.forName(DECODER_NAME);

	/** decoder for this parser */
    private static CharsetDecoder DECODER = CHARSET.newDecoder();

	/**
	 * Gets the object that has information for this parse.
	 * @param filename the filename that we are parsing or null if we are
	 * not parsing from a file
	 * @param writeModel the model that we are reading in
	 * @param readModel the model from which this import file is being read.
	 * @return an object with all of the relevant parsing information for
	 * this parsing operation
	 */
	protected abstract FDSParsingInfo createParsingInfo(String filename, PyroMod writeModel,
		 											    PyroMod readModel);

    /**
	 * Gets list of classes that parse FDSRecords in the FDSParseResult into the
	 * PyroMod format.
	 * @param parsingInfo the object with all of the relevant parsing information
	 * @return list of PyroMod parsers
	 */
	protected abstract List<? extends IFDSRecordParser> createParsers(FDSParsingInfo parsingInfo);

	/**
	 * Get FDS Content Grammar Record Specifications.
	 * @return map with record type as key, FDSRecordSpec as value.
	 */
	protected abstract Map<String, FDSRecordSpec> getRecordSpecs();

	/**
	 * Outputs type of FINISH record to insert at end of parsing.
	 * @return Record type of finish record to insert at end of parsing.
	 */
	protected abstract String getFinishRecType();

	/**
	 * Parses the FDS file at the given filename path and saves the results
	 * in the given model.
     * @param filename the path to the filename that we want to parse
	 * @param model the model to save the results in.
	 * @return the result of the parse
	 */
	public FDSParseResult parseFile(String filename, PyroMod model)
		throws IOException, FDSParseException {
		// Reading from and writing to the same model is the plain open case.
		return parseFile(filename, model, model);
	}

	/**
	 * Parses the FDS file at the given filename path and saves the results
	 * in the given model.  This version of the method allows us to handle
	 * information differently depending on if we are actually updating the
	 * model.
     * @param filename the path to the filename that we want to parse
	 * @param writeModel the model that we want to write to
	 * @param readModel the model from which we are importing or updating.
	 * @return the result of the parse
	 */
	public FDSParseResult parseFile(String filename, PyroMod writeModel, PyroMod readModel)
		throws IOException, FDSParseException {
		// The whole file is decoded into memory before any parsing begins.
		CharSequence buffer = getBufferFromFile(filename);
		return parseBuffer(filename, buffer, writeModel, readModel);
	}

	/**
	 * Parses the FDS buffer and saves the results in the given model.
	 * @param buffer the buffer that we want to parse
	 * @param model the model to save the results in.
	 * @return the result of the parse
	 */
	public FDSParseResult parseBuffer(CharSequence buffer, PyroMod model)
		throws IOException, FDSParseException {
		return parseBuffer(buffer, model, model);
	}

	/**
	 * Parses the FDS buffer and saves the results in the given model.  This
	 * version of the method allows us to handle information differently
	 * depending on if we are actually updating the model.
	 * @param buffer the buffer that we want to parse
	 * @param writeModel the model to save the results in
	 * @param readModel the model from which this file is being imported.
	 * @return the result of the parse
	 */
	public FDSParseResult parseBuffer(CharSequence buffer, PyroMod writeModel, PyroMod readModel)
		throws IOException, FDSParseException {
		// A null filename marks text that was not read from a file.
		return parseBuffer(null, buffer, writeModel, readModel);
	}

	/**
	 * Parses the given records and saves the results in the given model.
	 * @param recs the list of records to process
	 * @param model the model to save the results in.
	 * @return the result of the parse
	 */
	public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod model)
		throws IOException, FDSParseException {
		return parseRecords(recs, model, model);
	}

	/**
	 * Parses the given records and saves the results in the given model.  This
	 * version of the method allows us to handle information differently
	 * depending on if we are actually updating the model.
	 * @param recs the list of records to process
	 * @param writeModel the model to save the results in
	 * @param readModel the model from which this file is being imported.
     * @return the result of the parse
	 */
	public FDSParseResult parseRecords(List<FDSParseRecord> recs, PyroMod writeModel,
								  	   PyroMod readModel) throws IOException, FDSParseException {
		// Initialize parse information for this parse.
		FDSParsingInfo pi = createParsingInfo(null, writeModel, readModel);
		// These records bypass the grammar, so no finish record is appended on this path; callers
		// that need one must include it in recs.
		parseRecords(recs, null, pi);
		return pi.getParseResult();
	}

	/**
	 * Parses the FDS buffer and saves the results in the given model.
	 * @param filename the path to the FDS file that we want to parse.  this can be
	 * null to denote that we are not parsing from a file
	 * @param buffer the data from the file that we are parsing
	 * @param writeModel the model we are updating
	 * @param readModel the model from which this file is being imported.
	 * @return the result of the parse
	 */
	protected FDSParseResult parseBuffer(String filename, CharSequence buffer, PyroMod writeModel,
									     PyroMod readModel)
		throws IOException, FDSParseException {

		// Initialize parse information for this parse.
		FDSParsingInfo pi = createParsingInfo(filename, writeModel, readModel);
		// Fresh parsing info per call, so results and warnings from earlier parses do not carry
		// over.
		return parseBuffer(filename, buffer, pi);
	}

	/**
	 * Parses the FDS buffer and saves the results in the given model.
	 * @param filename the path to the FDS file that we want to parse.  this can be
	 * null to denote that we are not parsing from a file
	 * @param buffer the data from the file that we are parsing
	 * @param pi the context information parsed up to this point
	 * @return the result of the parse
	 */
	protected FDSParseResult parseBuffer(String filename, CharSequence buffer, FDSParsingInfo pi)
		throws IOException, FDSParseException {

		// Parse the records in the given buffer with the content grammar.
		// A record of the finish record type is inserted at the end of the
		// records list by the grammar.
		List<FDSParseRecord> records = FDSGrammar.parse(buffer, filename,
	 									   pi.getParseResult().warningReport,
			 								getRecordSpecs(), getFinishRecType());

		parseRecords(records, null, pi);
		return pi.getParseResult();
	}

	/**
	 * Creates a buffer from the given filename.
	 * @param filename the file from which we want to read
	 * @return the decoded contents of the file
	 */
	protected static CharBuffer getBufferFromFile(String filename)
		throws IOException, CharacterCodingException {
		
		FileInputStream fis = new FileInputStream(filename);
		FileChannel fc = fis.getChannel();
		CharBuffer cb;
		try {
			int sz = (int)fc.size();  // we assume that the size is an integer (< 2Gb)
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);

			// Try UTF-8 first, then fall back to ISO-8859-15 and finally US-ASCII.
			try {
				// Decoders from newDecoder report malformed input as CharacterCodingException by
				// default, which is what triggers the fallbacks below.
				cb = DECODER.decode(bb);
			}
			catch (CharacterCodingException e) {
				System.err.println("[" + DECODER_NAME + "] " + e.getMessage());
				try {
					CharsetDecoder decode = Charset.forName("ISO-8859-15").newDecoder();
					// The failed decode advanced the buffer position. Without the rewind the next
					// decoder would start partway through the file.
					bb.rewind();
					cb = decode.decode(bb);
				} catch (CharacterCodingException e2) {
					System.err.println("[" + "ISO-8859-15" + "] " + e2.getMessage());
					try {
						CharsetDecoder decode = Charset.forName("US-ASCII").newDecoder();
						bb.rewind();
						// The rewind is needed again for the same reason before the last attempt.
						cb = decode.decode(bb);
					} catch (CharacterCodingException e3) {
						System.err.println("[" + "US-ASCII" + "] " + e3.getMessage());
						// Throw exception under this non-ASCII failure case.
						throw e3;
					}
				}
			}
		}
		finally {
		    // Close the channel.
			fc.close();
			fis.close();
		}

		return cb;
	}

	/**
	 * Parses the list of records into PyroMod class structures using concrete
	 * implementations of IFDSRecordParser to process the individual records.
	 * @param records the list of records to parse into intermediate
	 * PyroMod representations
	 * @param filename the path to the filename that we want to parse
	 * @param parsingInfo the parsing information for this parse
	 */
	protected void parseRecords(List<FDSParseRecord> records, String filename,
						        FDSParsingInfo parsingInfo)
		throws IOException, FDSParseException {
		
		// Pause updates while we are parsing the records.
		parsingInfo.getContainer().pauseUpdates(false);
		try {

		// Parse the various PyroMod field sections from the records
		// collection that we got from the grammar.
		List<FDSParseRecord> unprocessedRecs = new ArrayList<FDSParseRecord>();
		// This runs between pausing and resuming container updates, so the model changes made by
		// the parsers are not announced one at a time.
		parse(parsingInfo, records, unprocessedRecs);

		// For the unprocessed records, we render them out and append them to the
		// container's additional records text.
		if (!unprocessedRecs.isEmpty()) {
			// The new records are appended to any text already there, so unprocessed records from
			// earlier parses are kept.
			String unprocessedRecordsStr = parsingInfo.getContainer().getUnprocessedRecords();
			FDSStringRenderer props = new FDSStringRenderer(unprocessedRecordsStr, new FDSRenderProps());
			for (FDSParseRecord rec : unprocessedRecs) {
				// Unprocessed records are turned back into FDS text so they survive in the
				// container even though no parser understood them.
				FDSRenderRecord renRec = FDSRenderRecord.fromParseRecord(rec);
				props.render(renRec, null);
			}
			parsingInfo.getContainer().setUnprocessedRecords(props.toString());
		}
		} finally {
		// Resume updates after we are done parsing.
		parsingInfo.getContainer().resumeUpdates();
		}
		
		// Manually fire the filename changed and model changed events.
		parsingInfo.getContainer().getEvents().changed(parsingInfo.getContainer(),
				new Object[] {PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_MODEL_CHANGED});
	}

	/**
	 * Parses the record collection into PyroMod classes using concrete
	 * implementations of IFDSRecordParser to process the individual records.
	 * Records which aren't explicitly consumed will be returned in the
	 * unprocessedRecs out parameter.
	 * @param pi the parsing information for this parse
	 * @param recs the list of records to parse into intermediate
	 * PyroMod representations.
     * @param unprocessedRecs output parameter, contains the set of records
	 * passed in that we did not process.  Pass an empty list to this method
	 * so it can fill it up for you.
	 */
	private void parse(FDSParsingInfo pi, List<FDSParseRecord> recs,
					   List<FDSParseRecord> unprocessedRecs) throws FDSParseException {

		// Create the parsers for this parse.
		List<? extends IFDSRecordParser> parsers = createParsers(pi);

		// Collect all the record types that we have parsers for and all of the particular
		// fields that they do not support.  If a FDSParseRecord is not handled by one of
		// these parsers, we will ignore it (and add it to unprocessedRecs).
		Map<IFDSRecordParser, List<FDSParseRecord>> parserRecMap =
			new IdentityHashMap<IFDSRecordParser, List<FDSParseRecord>>();
		// Keyed by instance, so two parsers that compare equal still get separate record lists.
		for (IFDSRecordParser parser : parsers) {
			parserRecMap.put(parser, new ArrayList<FDSParseRecord>());
		}
		// Initialize the map of each type of record that we support and the fields
		// known to be unsupported.
		Map<String, List<IFDSRecordParser>> typeParserMap = new HashMap<String, List<IFDSRecordParser>>();
		Map<String, Set<String>> unsupportedFieldsMap = new HashMap<String, Set<String>>();
		// A type may be claimed by several parsers. Its unsupported-field set is the union of what
		// each of them reports, kept in the order first reported.
		for (IFDSRecordParser parser : parsers) {
			Set<String> types = new HashSet<String>();
			parser.getRecordTypes(types);
			for (String type : types) {
				List<IFDSRecordParser> typeParsers = typeParserMap.get(type);
				if (typeParsers == null) {
					typeParsers = new ArrayList<IFDSRecordParser>();
					typeParserMap.put(type, typeParsers);
				}
				typeParsers.add(parser);

				Set<String> unsupportedFields = unsupportedFieldsMap.get(type);
				if (unsupportedFields == null) {
					unsupportedFields = new LinkedHashSet<String>();
					unsupportedFieldsMap.put(type, unsupportedFields);
				}
				parser.getUnsupportedFields(type, unsupportedFields);
			}
		}

		// Collect the records for each parser.  But, for all those that we don't
		// handle at all, record that fact in the unprocessedRecs list.
		for (FDSParseRecord rec : recs) {
			// If no parser handles this record type, add a warning saying this record
			// goes to the additional records section.
			List<IFDSRecordParser> typeParsers = typeParserMap.get(rec.getType());
			// Records no parser claims go straight to the unprocessed list with a warning and are
			// never handed to any parser.
			if (typeParsers == null) {
				pi.addWarning(rec, String.format(Intl.__("%s records are not yet supported."), rec.getType()),
						      Intl.__("Adding to additional records section."));
				unprocessedRecs.add(rec);
				continue;
			}
			
			// For any unsupported fields, we add a warning saying these fields
			// are ignored.
			Set<String> unsupportedFields = new LinkedHashSet<String>(unsupportedFieldsMap.get(rec.getType()));
			// The copy keeps the shared per-type set intact for later records of the same type.
			// Intersecting with this record's keys limits the warning to fields it actually sets:
			// unsupported {A, B, C} and a record setting B and X warn about B only.
			unsupportedFields.retainAll(rec.getProperties().keySet());
			if (!unsupportedFields.isEmpty()) {
				String fieldsStr = "";
				for (String unsupportedField : unsupportedFields) {
					if (fieldsStr.length() > 0) fieldsStr += ", ";
					fieldsStr += unsupportedField;
				}
				pi.addWarning(rec, String.format(Intl.__("These fields are not yet supported: %s"), fieldsStr),
						      Intl.__("Ignoring unsupported fields."));
			}

			// For each of these parser types, put on our list.
			for (IFDSRecordParser parser : typeParsers) {
				// The same record instance goes to every parser registered for its type.
				parserRecMap.get(parser).add(rec);
			}
		}

		// Run each parser in order on its records, accumulating the records that the
		// parsers report as unparsed.
		Set<FDSParseRecord> unparsedRecs = new IdentityHashSet<FDSParseRecord>();
		// Parsers run in the order createParsers returned them. The identity set holds a record
		// reported unparsed by several parsers only once.
		for (IFDSRecordParser parser : parsers) {
			List<FDSParseRecord> records = parserRecMap.get(parser);
			parser.process(records, unparsedRecs);
		}

		// Records rejected by parsers are added after the records of unhandled types.
		unprocessedRecs.addAll(unparsedRecs);
	}
}
