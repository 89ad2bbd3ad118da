package eltabex.io.fds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import eltabex.domain.devices.sprayers.SprayModel;

/**
 * The FDS 4 sprinkler files that the conversion of FDS 4 input reads.
 */
public class SPKReaderTest {
	
	@Rule
	public TemporaryFolder d_dir = new TemporaryFolder();
	
	private String spk(String text) throws Exception {
		File f = d_dir.newFile();
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
		return f.getPath();
	}
	
	@Test
	public void readsLinkAndSpray() throws Exception {
		SPKReader.SPKResult res = new SPKReader().parse(spk(
			"K-11 sprinkler\n" +
			"RTI=148.                ! (m s)^1/2\n" +
			"ACTIVATION_TEMPERATURE=68.\n" +
			"OFFSET_DISTANCE=0.10\n" +
			"FLOW_RATE=95.\n" +
			"SPRAY_ANGLE=30.,80.\n"), FDSParsingInfo.DBL_FAIL_ON_ERROR);
		assertEquals(148., res.d_linkModel.getRti().getValueNoUnit(), 0);
		assertEquals(68., res.d_linkModel.getActivationTemp().getValueNoUnit(), 0);
		assertEquals(0.1, res.d_sprayModel.getSprayOffset().getValueNoUnit(), 0);
		assertEquals(95., ((SprayModel.ExplicitFlowRate) res.d_sprayModel.getFlowRate()).d_rate.getValueNoUnit(), 0);
		assertTrue(res.d_sprayModel.getParticle().isWater());
	}
	
	@Test
	public void unknownKeywordFailsOnlyWhenAskedTo() throws Exception {
		String file = spk("RTI=100.\nNO_SUCH_KEYWORD=1\n");
		new SPKReader().parse(file, FDSParsingInfo.DBL_CONTINUE_ON_ERROR);
		try {
			new SPKReader().parse(file, FDSParsingInfo.DBL_FAIL_ON_ERROR);
			fail();
		} catch (FDSParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("NO_SUCH_KEYWORD"));
		}
	}
	
}
