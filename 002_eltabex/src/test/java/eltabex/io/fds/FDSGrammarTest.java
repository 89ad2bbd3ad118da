package eltabex.io.fds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

import eltabex.PyroMod;
import eltabex.io.fds.v5.FDS5Const;

/**
 * The error paths of the FDS 5 grammar: what is only warned about, and what rejects the input.
 */
public class FDSGrammarTest {
	
	private static List<FDSParseRecord> parse(String text, FDSWarningReport warnings) throws FDSParseException {
		return FDSGrammar.parse(text, null, warnings, FDS5Const.getRecordSpecs(), "TAIL");
	}
	
	private static void assertRejected(String text) {
		try {
			parse(text, new FDSWarningReport());
			fail(text);
		} catch (FDSParseException e) {
			// expected
		}
	}
	
	@Test
	public void unknownFieldIsWarnedAndKept() throws Exception {
		FDSWarningReport warnings = new FDSWarningReport();
		FDSParseRecord rec = parse("&MESH ID='M', BOGUS=3 /", warnings).get(0);
		assertEquals(1, warnings.getWarnings().size());
		assertNull(rec.get("BOGUS"));
		assertEquals("BOGUS=3", rec.getUnknownProps().get(0).render());
		// It is written back as it was given.
		assertTrue(FDSRenderRecord.fromParseRecord(rec).renderRecord(new FDSRenderProps(), DefaultFieldRenderer.INSTANCE)
				.contains("BOGUS=3"));
	}
	
	@Test
	public void badValuesAreRejected() {
		// a subscript count that is not the field's dimension
		assertRejected("&MESH XB(1,1)=0 /");
		// a value out of the field's range
		assertRejected("&MESH IJK=0,10,10 /");
		// a value of the wrong kind
		assertRejected("&MESH IJK=10,'x',10 /");
		// no closing '/'
		assertRejected("&MESH IJK=10,10,10");
	}
	
	@Test
	public void unknownRecordGoesToExtraRecords() throws Exception {
		PyroMod mod = new PyroMod();
		FDSParseResult result = FDS.newParser(FDS.V5).parseBuffer("&NONSENSE A=1 /\n&TAIL /", mod);
		assertEquals(1, result.warningReport.getWarnings().size());
		assertTrue(mod.getUnprocessedRecords().contains("&NONSENSE A=1"));
	}
	
}
