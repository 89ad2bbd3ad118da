package eltabex.domain.evac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JComboBox;

import org.junit.Test;

import eltabex.ActionsEvac;
import eltabex.Jobs;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.gui.evac.PersManagerDlg;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSStringRenderer;

import melvotra.util.Task;

/**
 * The evac records refer to meshes, person types and exits: deleting one of those points the
 * records at the chosen replacement (undoably), and the names of a list stay unique.
 */
public class EvacReferencesTest {

	@Test
	public void deletingAMeshRepointsTheExitsThatUseIt() {
		PyroMod mod = new PyroMod(true);
		Grid g1 = new Grid("G1"), g2 = new Grid("G2");
		mod.getGridManager().taskAddAll(Arrays.asList(g1, g2)).run();
		Exit exit = new Exit("EXIT1");
		exit.setProp("MESH_ID", g1);
		mod.getExitList().taskAdd(exit).run();

		Task del = mod.getGridManager().taskRemove(g1, g2);
		del.run();
		assertSame(g2, exit.getProp("MESH_ID"));
		del.undo();
		assertSame(g1, exit.getProp("MESH_ID"));

		mod.getGridManager().taskRemove(g1, null).run();
		assertNull(exit.getProp("MESH_ID"));
	}

	@Test
	public void deletingAnExitRepointsTheDoorProbabilitiesOfAnEvac() {
		PyroMod mod = new PyroMod(true);
		Exit e1 = new Exit("E1"), e2 = new Exit("E2");
		mod.getExitList().taskAddAll(Arrays.asList(e1, e2)).run();
		Evac evac = new Evac("EVAC1");
		Map<NamedPyroObject, Double> probs = new LinkedHashMap<NamedPyroObject, Double>();
		probs.put(e1, 0.25);
		evac.setProp("KNOWN_DOOR_PROBS", probs);
		mod.getEvacList().taskAdd(evac).run();

		Task del = mod.getExitList().taskRemove(e1, e2);
		del.run();
		assertEquals(Collections.singletonMap(e2, 0.25), evac.getProp("KNOWN_DOOR_PROBS"));
		del.undo();
		assertEquals(Collections.singletonMap(e1, 0.25), evac.getProp("KNOWN_DOOR_PROBS"));
	}

	@Test
	public void onlyAnObjectOfTheSameKindOrNothingCanReplaceAReference() {
		Grid g1 = new Grid("G1"), g2 = new Grid("G2");
		Set<IPyroObject> candidates = new LinkedHashSet<IPyroObject>(Arrays.asList(null, g2, new Pers("P")));
		new Exit("EXIT1").removeInvalidReplacements((IPyroObject) g1, candidates);
		assertEquals(new LinkedHashSet<IPyroObject>(Arrays.asList(null, g2)), candidates);
	}

	/** Person Types > Delete... on one an initial position uses: the chosen replacement takes its place. */
	@Test
	public void deletingAPersInUseAsksForItsReplacement() throws Exception {
		PyroMod mod = Jobs.newModel();
		Jobs.run(ActionsEvac.ENABLE_FDSEVAC);
		Pers a = new Pers("PERS_A"), b = new Pers("PERS_B");
		mod.getTaskManager().exec(mod.getPersList().taskAddAll(Arrays.asList(a, b)), "pers");
		Evac evac = new Evac("EVAC_A");
		evac.setProp("PERS_ID", a);
		mod.getTaskManager().exec(mod.getEvacList().taskAdd(evac), "evac");
		Jobs.run(ActionsEvac.EDIT_PERS, d -> {
			((PersManagerDlg) d).getList().select(a);
			Jobs.press(d, "Delete...");
			Jobs.OK.on(d);
		}, Jobs.click("Yes"), d -> {
			Jobs.find(d, JComboBox.class).setSelectedItem(b);
			Jobs.OK.on(d);
		});
		assertEquals(Arrays.asList(b), new ArrayList<Pers>(mod.getPersList().toCollection()));
		FDSStringRenderer rend = new FDSStringRenderer(new FDSRenderProps());
		FDS.newRenderer(mod).renderObjects(rend, Arrays.asList(evac));
		assertTrue(rend.toString(), rend.toString().contains("PERS_ID='PERS_B'"));
		Jobs.run(ActionsEvac.ENABLE_FDSEVAC);
	}

	@Test
	public void namesOfAListStayUnique() {
		PersList list = new PyroMod(true).getPersList();
		list.taskAdd(new Pers("P")).run();
		Pers twin = new Pers("P");
		list.taskAdd(twin).run();
		assertEquals(1, list.size());

		list.taskMakeUnique(twin).run();
		assertEquals("P02", twin.getName());
		list.taskAdd(twin).run();
		list.taskRename(twin, "P").run();
		assertEquals("P02", twin.getName());
		assertSame(twin, list.get("P02"));
	}
}
