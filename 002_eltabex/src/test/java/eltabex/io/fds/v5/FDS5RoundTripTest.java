package eltabex.io.fds.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import eltabex.PyroMod;
import eltabex.domain.evac.Door;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSParseResult;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;

/**
 * CTRL and FDS+Evac records read into the model and written back: a second read and write gives
 * the same text.
 */
public class FDS5RoundTripTest {
	
	static final String MESH = "&MESH ID='M1', IJK=10,10,10, XB=0,1,0,1,0,1 /\n";
	
	private static PyroMod parse(String text) throws Exception {
		PyroMod mod = new PyroMod();
		FDSParseResult result = FDS.newParser(FDS.V5).parseBuffer(text + "&TAIL /\n", mod);
		assertTrue(result.warningReport.getWarnings().toString(), result.warningReport.isEmpty());
		return mod;
	}
	
	private static String render(PyroMod mod) {
		FDSStringRenderer rend = new FDSStringRenderer(new FDSRenderProps());
		FDS.newRenderer(mod).renderAllObjects(rend);
		return rend.toString();
	}
	
	private static String roundTrip(String text) throws Exception {
		String once = render(parse(text));
		assertEquals(once, render(parse(once)));
		return once;
	}
	
	@Test
	public void controls() throws Exception {
		String text = roundTrip(MESH
			+ "&DEVC ID='D1', XYZ=0.5,0.5,0.9, QUANTITY='TEMPERATURE', SETPOINT=100. /\n"
			+ "&DEVC ID='D2', XYZ=0.5,0.5,0.5, QUANTITY='TEMPERATURE', SETPOINT=200. /\n"
			+ "&DEVC ID='TC', XYZ=0.5,0.5,0.5, QUANTITY='TEMPERATURE' /\n"
			+ "&DEVC ID='CLOCK', XYZ=0.5,0.5,0.5, QUANTITY='TIME' /\n"
			+ "&CTRL ID='C1', FUNCTION_TYPE='ANY', INPUT_ID='D1','D2' /\n"
			+ "&CTRL ID='C2', FUNCTION_TYPE='AT_LEAST', N=2, INPUT_ID='D1','D2','C1' /\n"
			+ "&CTRL ID='C3', FUNCTION_TYPE='TIME_DELAY', DELAY=5., INPUT_ID='C2' /\n"
			+ "&CTRL ID='DB', FUNCTION_TYPE='DEADBAND', SETPOINT=20.,30., ON_BOUND='UPPER', INPUT_ID='TC' /\n"
			+ "&CTRL ID='CU', FUNCTION_TYPE='CUSTOM', RAMP_ID='cyc', LATCH=.FALSE., INPUT_ID='CLOCK' /\n"
			+ "&RAMP ID='cyc', T=0, F=-1 /\n&RAMP ID='cyc', T=30, F=-1 /\n&RAMP ID='cyc', T=31, F=1 /\n"
			+ "&CTRL ID='STOP', FUNCTION_TYPE='KILL', INPUT_ID='C3' /\n"
			+ "&OBST XB=0.2,0.4,0.2,0.4,0,0.2, CTRL_ID='C1' /\n"
			+ "&HOLE XB=0.2,0.4,0.2,0.4,0,0.2, CTRL_ID='DB' /\n"
			+ "&OBST XB=0.6,0.8,0.6,0.8,0,0.2, CTRL_ID='CU' /\n");
		assertTrue(text, text.contains("&CTRL ID='C1', FUNCTION_TYPE='ANY', LATCH=.TRUE., INPUT_ID='or'"));
		assertTrue(text, text.contains("FUNCTION_TYPE='AT_LEAST', N=2"));
		assertTrue(text, text.contains("FUNCTION_TYPE='TIME_DELAY', DELAY=5.0000000E000"));
		assertTrue(text, text.contains("SETPOINT=2.0000000E001,3.0000000E001, ON_BOUND='UPPER'"));
		// The custom control changes state where its ramp crosses zero.
		assertTrue(text, text.contains("T=3.0500000E001, F=0.0000000E000"));
		assertTrue(text, text.contains("FUNCTION_TYPE='KILL', CTRL_ID='C3'"));
	}
	
	@Test
	public void controlWithNullInput() throws Exception {
		// A single NULL input ID means no control is picked for the input.
		PyroMod mod = parse(MESH + "&CTRL ID='STOP', FUNCTION_TYPE='KILL', INPUT_ID='NULL' /\n");
		assertNotNull(mod.getDevices().get("STOP"));
	}
	
	@Test
	public void statisticIdDoesNotRepeatADeviceId() throws Exception {
		String text = render(parse(MESH
			+ "&DEVC ID='T_MAX', XYZ=0.5,0.5,0.5, QUANTITY='TEMPERATURE' /\n"
			+ "&DEVC ID='T', XYZ=0.5,0.5,0.5, QUANTITY='TEMPERATURE', STATISTICS='MAX' /\n"));
		// The statistic's own ID would be T_MAX too; it must not be written twice.
		assertEquals(text, text.indexOf("ID='T_MAX',"), text.lastIndexOf("ID='T_MAX',"));
		assertTrue(text, text.contains("STATISTICS='MAX'"));
	}
	
	@Test
	public void evacRecords() throws Exception {
		String evac = MESH
			+ "&PERS ID='P1', DEFAULT_PROPERTIES='Adult' /\n"
			+ "&EXIT ID='X1', XB=0,0,0.4,0.6,0,1, IOR=-1, MESH_ID='M1', COLOR='RED' /\n"
			+ "&ENTR ID='E1', XB=0,0,0.1,0.2,0,1, IOR=1, PERS_ID='P1', KNOWN_DOOR_NAMES='X1','DR1', KNOWN_DOOR_PROBS=0.5,1.0 /\n"
			+ "&DOOR ID='DR1', XB=1,1,0.4,0.6,0,1, IOR=1, TO_NODE='CO1' /\n"
			+ "&CORR ID='CO1', MAX_HUMANS_INSIDE=20, FAC_SPEED=0.6, TO_NODE='X1' /\n"
			+ "&EVAC ID='EV1', XB=0.1,0.9,0.1,0.9,0,1, NUMBER_INITIAL_PERSONS=10, PERS_ID='P1' /\n"
			+ "&EVHO ID='H1', XB=0.1,0.2,0.1,0.2,0,1, EVAC_ID='EV1' /\n"
			+ "&EVSS ID='S1', XB=0.1,0.2,0.1,0.2,0,1, IOR=1, HEIGHT=1., FAC_V0_UP=0.5 /\n";
		PyroMod mod = parse(evac);
		assertTrue(mod.getFdsEvacEnabled());
		// References to records further down the file are resolved.
		Door door = mod.getDoorList().get("DR1");
		assertSame(mod.getCorrList().get("CO1"), door.getProp("TO_NODE"));
		Map<?, ?> known = (Map<?, ?>) mod.getEntrList().get("E1").getProp("KNOWN_DOOR_PROBS");
		assertEquals(1.0, known.get(door));
		String text = roundTrip(evac);
		assertTrue(text, text.contains("KNOWN_DOOR_NAMES='X1','DR1', KNOWN_DOOR_PROBS=5.0000000E-001,1.0000000E000"));
		assertTrue(text, text.contains("&EVHO ID='H1'"));
	}
	
}
