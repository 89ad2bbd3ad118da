/*
 * Parses one record string against the record specs given at construction and asserts whether it
 * yields a single parsed record, so tests can check both accepted and rejected input.
 */
package eltabex.io.fds.test;

import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import eltabex.io.fds.FDSGrammar;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.FDSWarningReport;

public class ParseTest extends TestCase
{
	private final Map<String, FDSRecordSpec> d_recordSpecs;
	
	public ParseTest(final Map<String, FDSRecordSpec> recordSpecs)
	{
		d_recordSpecs = recordSpecs;
	}
	
	public ParseTest(final String arg, final Map<String, FDSRecordSpec> recordSpecs)
	{
		super(arg);
		d_recordSpecs = recordSpecs;
	}
	
	public FDSParseRecord parseRecord(final String rec)
	{
		return parseRecord(rec, true);
	}
	
	public FDSParseRecord parseRecord(final String rec, final boolean parseSuccessfully)
	{
		FDSParseRecord result = null;
		
		try
		{
			final List<FDSParseRecord> recs = FDSGrammar.parse(rec, null, new FDSWarningReport(), d_recordSpecs, null);
		
			// Only a result of exactly one record is kept; an exception, a null list or several
			// records all leave result null and count as failure.
			if ((recs != null) && (recs.size() == 1))
				result = recs.get(0);
		}
		catch (final Exception e)
		{
	
		}
		
		// The flag picks which assertion applies, so a rejected record is expected to return null.
		if (parseSuccessfully)
			assertNotNull(result);
		else
			assertNull(result);
		
		return result;
	}
}
