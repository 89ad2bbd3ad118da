/*
 * Turns FDS input text into a list of FDSParseRecord objects, one per record of the form &TYPE
 * FIELD=value,... / trailing comment. parse calls readNextRecord in a loop, and each record is
 * split into FDSFieldAssign entries by extractFieldAssign, extractAssignmentRanges and
 * extractAssignmentValues, all moving one shared FDSLexer cursor forward. Each assignment's
 * subscripts and raw value strings are expanded into array indices and written through the
 * matching FDSRecordSpec field, while fields without a spec are kept as unknown properties. A
 * failure surfaces as a single FDSParseException carrying the source file and the line of the last
 * match.
 */
package eltabex.io.fds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltabex.Intl;

/**
 * Grammar parser for FDS data files.
 */
public class FDSGrammar
{
	/**
	 * Identifier for both record types and field names: a letter or underscore, then letters,
	 * digits or underscores; it has no capture group, so match returns the whole text.
	 */
	private static final String REC_FIELD = "[a-zA-Z_]+[a-zA-Z_0-9]*";
	
	/**
	 * Reads records until the input ends, no further '&' record starts, or a record whose
	 * uppercased type equals finishRecType has been added; that record is included in the result.
	 */
	public static List<FDSParseRecord> parse(CharSequence data, String sourceFile, FDSWarningReport warnings, Map<String, FDSRecordSpec> recordSpecs, String finishRecType) throws FDSParseException
	{
		List<FDSParseRecord> records = new ArrayList<FDSParseRecord>();
		FDSLexer advancer = new FDSLexer(data);
		
		FDSParseException caughtExc = null;
		try
		{
			while (advancer.hasNext())
			{	
				// Scan for next record.
				FDSParseRecord record = readNextRecord(sourceFile, warnings, advancer, recordSpecs);
				if (record == null)
					break;
				
				records.add(record);
				if (record.getType().equals(finishRecType))
					break;
			}
		}
		catch (FDSParseException e)
		{
			caughtExc = e;
		}
		catch (Exception e)
		{
			// Any non-parse exception is rewrapped with the line of the lexer's last match, so the
			// reported line is where the failing token began.
			caughtExc = new FDSParseException(sourceFile, advancer.getLineNumberLastMatch(), e.getMessage(), e.getStackTrace());
		}
		
		if (caughtExc != null)
			throw caughtExc;
		else
			return records;
	}
	
	private static FDSParseRecord readNextRecord(String filename, FDSWarningReport warnings, FDSLexer advancer, Map<String, FDSRecordSpec> recordSpecs) throws Exception
	{
		boolean recBeginFound = false;
		
		// Lines that do not start with '&' after whitespace and '!' comments are discarded whole,
		// so free text before the first record is skipped.
		while (advancer.hasNext())
		{
			// Skip spaces.
			advancer.swallowSpace();
			
			if (!advancer.hasNext())
				break;
			
			// See if this could be the beginning of a new record.
			if (advancer.match('&', true))
			{
				recBeginFound = true;
				break;
			}
			
			advancer.swallowLine();
		}
		
		if (!recBeginFound)
			return null;
		
		// Read record type.
		int recBeginIx = advancer.getLastMatchIx();
		int beginLine = advancer.getLineNumberLastMatch();
		
		// Uppercasing lets &mesh and &MESH both look up the spec keyed MESH.
		String type = advancer.match(REC_FIELD, true);
		if (type == null)
		{
			throw new Exception(Intl.__("Record has no type."));
		}
		type = type.toUpperCase();
		
		boolean recordRecognized = true;
		FDSRecordSpec recSpec = recordSpecs.get(type);
		// An unknown type gets a fresh spec, and recordRecognized=false suppresses per-field
		// warnings for it.
		if (recSpec == null)
		{
			recSpec = new FDSRecordSpec(type);
			recordRecognized = false;
		}
			
		List<FDSFieldAssign> fieldAssigns = new ArrayList<>();
		while (advancer.hasNext())
		{
			if (advancer.peek() == '/')
				break;
			
			FDSFieldAssign assign = extractFieldAssign(advancer);
			if (assign == null)
				break;
			fieldAssigns.add(assign);
		}
		
		// No whitespace is swallowed after '/', so swallowLine returns the rest of that line as
		// the comment, e.g. "&TIME T_END=10./ run time" gives "run time".
		if (advancer.match('/', false))
		{
			// Grab rest of the line as a comment.
			String comment = advancer.swallowLine();
			if (comment == null)
				comment = "";
			else
				comment = comment.trim();
				
			// Get text of record.
			int recEndIx = advancer.getLastMatchIx();
			String recText = advancer.getText(recBeginIx, recEndIx);
			
			FDSRecordDebugInfo debugInfo = new FDSRecordDebugInfo(filename, recText, beginLine);
			FDSParseRecord record = new FDSParseRecord(recSpec, false);
			record.setDebugInfo(debugInfo);
			record.setComment(comment);
			
			for (FDSFieldAssign assign : fieldAssigns)
			{
				FDSRecordSpec.Field fieldSpec = recSpec.fields.get(assign.field);
				if (fieldSpec == null)
				{
					if (recordRecognized)
					{
						warnings.addWarning(new FDSParseWarning(record,
								String.format(Intl.__("Unknown property, %1$s, for record %2$s."), assign.field, type),
								Intl.__("Property ignored.")));
					}
					// The assignment is kept verbatim under its rendered key, e.g. XB(1:2,3), so
					// it is not lost when the record is unrecognized or the field is unknown.
					record.addUnknownProp(assign.renderKey(), assign.values);
				}
				else
				{
					// Starting from any existing value lets repeated assignments such as A(1)=1
					// and A(2)=2 in one record accumulate into one value instead of replacing it.
					Object existingVal = record.get(assign.field);
					if (existingVal == null)
						existingVal = fieldSpec.newInitialValue();
					Object newVal = assign.assign(fieldSpec, existingVal);
					record.setValue(assign.field, newVal);
				}
			}
			
			return record;
		}
		else
		{
			throw new Exception(String.format(Intl.__("Record is missing its closing '/'.")));
		}
	}
	
	/**
	 * getRange gives {low, high} with inclusive ends; a null end means the field's default bound
	 * is used.
	 */
	private static interface IArraySubscript
	{
		String render();
		
		Integer[] getRange();
	}
	
	private static class RangeSubscript implements IArraySubscript
	{
		public final Integer ix1;
		public final Integer ix2;
		
		public RangeSubscript(Integer i1, Integer i2)
		{
			this.ix1 = i1;
			this.ix2 = i2;
		}
		
		@Override
		public String render()
		{
			// Open ends render as "1:", ":3" or ":" so renderKey reproduces the written subscript.
			if (ix1 != null && ix2 != null)
				return ix1 + ":" + ix2;
			else if (ix1 != null)
				return ix1 + ":";
			else if (ix2 != null)
				return ":" + ix2;
			else
				return ":";
		}
		
		@Override
		public Integer[] getRange()
		{
			return new Integer[] {ix1, ix2};
		}
	}
	
	private static class ElementSubscript implements IArraySubscript
	{
		public final int ix;
		
		public ElementSubscript(int ix)
		{
			this.ix = ix;
		}
		
		@Override
		public String render()
		{
			return new Integer(ix).toString();
		}
		
		@Override
		public Integer[] getRange()
		{
			// A single index is a range whose two ends are equal.
			return new Integer[] {ix, ix};
		}
	}
	
	/**
	 * One parsed assignment: the uppercased field name, its subscripts in written order, and raw
	 * value strings, where null marks an empty slot between commas.
	 */
	private static class FDSFieldAssign
	{
		public final String field;
		public final List<IArraySubscript> subscripts;
		public final List<String> values;
		
		public FDSFieldAssign(String field, List<IArraySubscript> subscripts, List<String> values)
		{
			this.field = field;
			this.subscripts = subscripts;
			this.values = values;
		}
		
		public String renderKey()
		{
			String key = field;
			if (subscripts.size() > 0)
			{
				key += "(";
				
				for (int i = 0; i < subscripts.size(); i++)
				{
					if (i != 0)
						key += ',';
					key += subscripts.get(i).render();
				}
				
				key += ")";				
			}
			return key;
		}
		
		/**
		 * Without subscripts the whole declared range is filled starting at the field's offsets,
		 * e.g. size {3}, offset {1} and two values give indices (1) and (2); with subscripts their
		 * count must equal the field's dimension count, or an exception is thrown.
		 */
		public <T> T assign(final FDSRecordSpec.Field<T> fieldSpec, T obj) throws Exception
		{
			int[] dimensions = fieldSpec.getDimensions();
			int[] offsets = fieldSpec.getIndexOffsets();
			
			// Get ordered index set.
			List<int[]> ixes = new ArrayList<>();
			
			if (subscripts.isEmpty())
			{
				// Generate from last dimension to first, up to some valid dimension.
				getIxes(ixes, values.size(), new int[dimensions.length], dimensions.length - 1, dimensions, offsets, null);
			}
			else
			{
				// Ensure the user didn't try to assign invalid number of subscripts.
				if (subscripts.size() != dimensions.length)
					throw new Exception(String.format(
							Intl.__("Field %1$s must have 0 or %2$d subscripts."), fieldSpec.name, dimensions.length));
				
				// Generate set of ixes.
				getIxes(ixes, values.size(), new int[dimensions.length], dimensions.length - 1, dimensions, offsets, subscripts);
			}
			
			// Set all of the values.
			int numVals = Math.min(ixes.size(), values.size());
			// Extra values beyond the generated indices are ignored, and extra indices get no
			// value.
			for (int i = 0; i < numVals; i++)
			{
				int[] ix = ixes.get(i);
				obj = fieldSpec.set(obj, ix, values.get(i));
			}
			
			return obj;
		}

		/**
		 * Recursion runs the last dimension outermost and dimension 0 innermost, so values fill
		 * first-dimension-fastest. Open subscript ends fall back to the field's offset and offset
		 * plus size minus one. Generation stops once maxNum indices exist. For example, X(1:2,3)=a,b,c
		 * yields (1,3),(2,3), and c is dropped because only min(indices, values) are assigned.
		 */
		private static void getIxes(List<int[]> ixes, int maxNum, int[] currIx, int dimIx, int[] dimensions, int[] offsets, List<IArraySubscript> subscripts)
		{
			// Calculate index range.
			int min = offsets[dimIx];
			// Bounds are inclusive: offset 1 and size 3 give 1..3.
			int max = offsets[dimIx] + dimensions[dimIx] - 1;
			
			// Use subscripts to calc ranges.
			if (subscripts != null)
			{
				IArraySubscript subscript = subscripts.get(dimIx);
				Integer[] range = subscript.getRange();
				// Subscript bounds are used as written, not shifted by the offset.
				if (range[0] != null)
					min = range[0];
				if (range[1] != null)
					max = range[1];
			}
			
			// Generate index ranges/set.
			if (dimIx == 0)
			{
				// Assign from [min, max] for given dim.
				for (int i = min; i <= max; i++)
				{
					currIx[dimIx] = i;
					// currIx is reused across the recursion, so each stored index must be a copy.
					ixes.add(currIx.clone());
					if (ixes.size() >= maxNum)
						break;
				}
			}
			else
			{
				for (int i = min; i <= max; i++)
				{
					currIx[dimIx] = i;
					getIxes(ixes, maxNum, currIx, dimIx - 1, dimensions, offsets, subscripts);
					// Breaking here unwinds every outer level once maxNum indices exist.
					if (ixes.size() >= maxNum)
						break;
				}
			}
		}
	}
	
	/**
	 * Returns null when the next text is not NAME(...)= , which ends the record's assignment loop;
	 * a name with '=' but no readable value throws.
	 */
	private static FDSFieldAssign extractFieldAssign(FDSLexer advancer) throws Exception
	{
		List<IArraySubscript> subscripts = new ArrayList<>();
		
		String fieldName = advancer.matchField(subscripts, true);
		if (fieldName == null)
			return null;
			
		fieldName = fieldName.toUpperCase();
		
		// Read values.
		List<String> values = extractAssignmentValues(advancer);
		if (values.isEmpty())
			throw new Exception(String.format(Intl.__("Invalid values specified for field, %s."), fieldName));
		else
			return new FDSFieldAssign(fieldName, subscripts, values);	
	}
	
	/**
	 * Parses an optional parenthesized subscript list, e.g. "(1:2,3)" gives RangeSubscript(1,2)
	 * and ElementSubscript(3).
	 */
	private static void extractAssignmentRanges(FDSLexer advancer, List<IArraySubscript> subscripts) throws Exception
	{
		if (advancer.match("\\(", true) == null)
			return;
		
		// Extract array subscripts.
		try
		{
			while (advancer.hasNext())
			{
				// Try to read array range.
				String[] range = advancer.matchMultiple("([-]?[0-9]*)\\:([-]?[0-9]*)", true);
				if (range != null)
				{
					Integer ix1 = null;
					Integer ix2 = null;
					
					if (range.length > 0 && range[0] != null && range[0].length() > 0)
						ix1 = Integer.parseInt(range[0]);
					if (range.length > 1 && range[1] != null && range[1].length() > 0)
						ix2 = Integer.parseInt(range[1]);
					
					subscripts.add(new RangeSubscript(ix1, ix2));
				}
				else
				{
					String elementIx = advancer.match("[-]?[0-9]+", true);
					if (elementIx == null)
						throw new Exception(Intl.__("Array assignment is missing a subscript."));
					Integer ix = Integer.parseInt(elementIx);
					subscripts.add(new ElementSubscript(ix));
				}
				
				if (!advancer.match(',', true))
					break;
			}
		}
		catch (NumberFormatException e)
		{
			// Also covers digit strings too large for an int.
			throw new Exception(Intl.__("Array subscript must be an integer."));
		}
		
		// Swallow the closing ')'.
		if (advancer.match("\\)", true) == null)
			throw new Exception(Intl.__("Array subscript is missing its closing ')'."));
	}
	
	/**
	 * Collects values until the next NAME= assignment or the closing '/'; e.g. "X=,,5" gives
	 * [null, null, "5"], and "1,,3" gives ["1", null, "3"].
	 */
	private static List<String> extractAssignmentValues(FDSLexer advancer) throws Exception
	{
		List<String> values = new ArrayList<String>();
		
		while (advancer.hasNext())
		{
			// Assume nulls till a value shows up.
			while (advancer.match(',', true))
				values.add(null);
			
			List<IArraySubscript> fieldSubscripts = new ArrayList<>();
			if (advancer.matchField(fieldSubscripts, false) != null || advancer.match('/', false))
			{
				// Rewinds to the start of the detected field name or '/' so the caller sees it
				// again.
				advancer.unmatchLast();
				break;
			}
			
			String val = advancer.matchSingleVal();
			if (val == null)
				break;
			
			values.add(val);
			
			// Consumes at most one separator comma; further commas are read as empty slots on the
			// next pass.
			advancer.match(',', true);
		}
		
		return values;
	}
	
	/**
	 * Cursor over the input text: d_ix is the read position, d_ixLastMatch the start of the most
	 * recent match, used by unmatchLast, record text and line numbers, and d_numLines/d_ixNumLines
	 * cache a line count up to a position so it can be updated incrementally.
	 */
	private static class FDSLexer
	{
		private final CharSequence d_seq;
		private final int d_length;
		
		private int d_numLines = 1;
		private int d_ixNumLines = 0;
		private int d_ixLastMatch = 0;
		private int d_ix = 0;
		
		public FDSLexer(CharSequence seq)
		{
			this.d_seq = seq;
			this.d_length = this.d_seq.length();
		}
		
		public char peek()
		{
			return d_seq.charAt(d_ix);
		}
		
		public boolean hasNext()
		{
			if (d_ix < d_length)
				return true;
			else
				return false;
		}
		
		public String swallowLine()
		{
			// Records the line start as the last match, so getLastMatchIx afterwards points just
			// past whatever preceded the line.
			d_ixLastMatch = d_ix;
			String result;
			
			// In multiline mode $ is zero-width just before a line terminator, so the cursor is
			// left on the terminator itself.
			int[] found = findNext("(?m)$");
			if (found != null)
			{
				result = d_seq.subSequence(d_ix, found[0]).toString();
				d_ix = found[1];
			}
			else
			{
				result = d_seq.subSequence(d_ix, d_seq.length()).toString();
				d_ix = d_length;
			}
			
			return result;
		}
		
		public void swallowSpace()
		{
			while (d_ix < d_length)
			{
				switch (d_seq.charAt(d_ix))
				{
					case '\t':
					case '\n':
					case '\r':
					case ' ':
						break;
					// A '!' starts a comment running to end of line.
					case '!':
						// Ignore comments.
						swallowLine();
						// The decrement cancels the increment below, leaving the cursor on the
						// terminator, which the next pass skips as whitespace.
						d_ix--;
						break;
					default:
						// Character is not a space.
						return;
				}
				
				d_ix++;
			}
		}
		
		public boolean match(char m, boolean swallowSpace)
		{
			if (d_seq.charAt(d_ix) == m)
			{
				d_ixLastMatch = d_ix;
				d_ix++;
				if (swallowSpace)
					this.swallowSpace();
				return true;
			}
			else
			{
				return false;
			}
		}
		
		public String matchBool()
		{
			// Accepts forms such as T, F, .TRUE. or .false., returning the text with its dots.
			return match("([\\.]*[tT]{1}[a-zA-Z]*[\\.]*)|([\\.]*[fF]{1}[a-zA-Z]*[\\.]*)", true);
		}
		
		public String matchNumber()
		{
			// Group 1 is the whole number, e.g. "1.", ".5" or "-2.0e3".
			return match("([-+]?(([0-9]+\\.[0-9]+)|([0-9]+\\.)|(\\.[0-9]+)|([0-9]+))([eE][-+]?[0-9]+)?)", true);
		}
		
		/**
		 * Group 1 includes the quotes, so the value returned still carries them; a doubled quote
		 * inside, as in 'it''s', is part of the string.
		 */
		public String matchString()
		{
			// Match double-quoted string.
			String match1 = match("(\\\"([^\\\"]*(\\\"\\\"[^\\\"]*)*)\\\")", true);
			if (match1 != null)
				return match1;
			
			// Match single-quoted string.
			String match2 = match("(\\'([^\\']*(\\'\\'[^\\']*)*)\\')", true);
			if (match2 != null)
				return match2;
			
			return null;
		}
		
		/**
		 * On a name without a following '=', the cursor and last match are restored to before the
		 * name and null is returned, though subscripts may already have been added to the list.
		 */
		public String matchField(List<IArraySubscript> subscripts, boolean skipSpace) throws Exception
		{
			int lastIx = d_ix;
			String field = this.match(REC_FIELD, true);
			if (field == null)
				return null;
			
			// Grab subscripts.
			extractAssignmentRanges(this, subscripts);
			
			// Verify that this is an assignment.
			if (!match('=', skipSpace))
			{
				// Not an assignment so reset and return nothing.
				d_ixLastMatch = lastIx;
				d_ix = lastIx;
				return null;
			}
			
			// Resetting the last match to the name's start lets unmatchLast rewind over the whole
			// "NAME(...)=".
			d_ixLastMatch = lastIx;
			return field;
		}
		
		public int[] findNext(String regex)
		{
			Matcher matcher = Pattern.compile(regex).matcher(d_seq);
			if (!matcher.find(d_ix))
				return null;
			else
				return new int[] {matcher.start(), matcher.end()};
		}
		
		public String matchSingleVal()
		{
			String boolv = this.matchBool();
			if (boolv != null)
				return boolv;
			
			String numv = this.matchNumber();
			if (numv != null)
				return numv.replaceFirst("^[+]", "");
			
			return this.matchString();
		}

		public String match(String regex, boolean swallowSpace)
		{
			// The region plus lookingAt anchors the match at the cursor instead of searching
			// ahead.
			Matcher matcher = Pattern.compile(regex).matcher(d_seq).region(d_ix, d_length);
			if (!matcher.lookingAt())
				return null;
			
			assert(matcher.start() == d_ix);
			String match;
			// Returns group 1 when the regex has one and it took part, otherwise the whole match.
			if (matcher.groupCount() > 0 && matcher.group(1) != null)
				match = matcher.group(1);
			else
				match = matcher.group(0);
			
			d_ixLastMatch = d_ix;
			d_ix = matcher.end();
			
			if (swallowSpace)
				this.swallowSpace();
			
			return match;
		}
		
		public String[] matchMultiple(String regex, boolean swallowSpace)
		{
			Matcher matcher = Pattern.compile(regex).matcher(d_seq).region(d_ix, d_length);
			if (!matcher.lookingAt())
				return null;
			
			assert(matcher.start() == d_ix);
			
			// Holds only the capture groups, not group 0; a group that did not take part is null.
			String[] matches = new String[matcher.groupCount()];
			for (int i = 0; i < matcher.groupCount(); i++)
				matches[i] = matcher.group(i + 1);
			
			d_ixLastMatch = d_ix;
			d_ix = matcher.end();
			
			if (swallowSpace)
				this.swallowSpace();
			
			return matches;
		}
	
		/**
		 * Rewinds only the most recent match.
		 */
		public void unmatchLast()
		{
			d_ix = d_ixLastMatch;
		}
		
		public int getLastMatchIx()
		{
			return d_ixLastMatch;
		}
		
		public int getLineNumberLastMatch()
		{
			if (d_ixNumLines == d_ixLastMatch)
				return d_numLines;
			
			// Start counting from last line number counted to last match ending index.
			Matcher nlmatcher = Pattern.compile("(?m)^").matcher(d_seq);
			if (nlmatcher.find(d_ixNumLines))
			{
				// A line start exactly at the cached position was already counted, so it is
				// skipped.
				if (nlmatcher.start() > d_ixNumLines && nlmatcher.end() <= d_ixLastMatch)
					d_numLines++;
				while (nlmatcher.find() && nlmatcher.end() <= d_ixLastMatch)
					d_numLines++;
				d_ixNumLines = d_ixLastMatch;
			}
			
			return d_numLines;
		}
	
		/**
		 * endIx is exclusive.
		 */
		public String getText(int beginIx, int endIx)
		{
			return d_seq.subSequence(beginIx, endIx).toString();
		}
	}
}
