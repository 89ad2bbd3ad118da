package merlin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.data.EgressAgent;
import merlin.data.EgressAgentComp;
import merlin.data.EgressRoom;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccLocation;
import merlin.data.OccProfile;

/** The per-type hooks the delete and hide/show actions go through. */
public class EntryPointTest
{
	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
	}

	private static EgressAgent agent(MerlinData data, double x)
	{
		EgressAgent agent = new EgressAgent(data.profiles.getMembers(OccProfile.class).iterator().next());
		agent.setLocation(new OccLocation(new Point3d(x, 100, 0)));
		return agent;
	}

	/**
	 * Deleting collects what must go with the selection (a group whose agents are all selected
	 * goes whole), then each object leaves its parent.
	 */
	@Test
	public void deleteTakesWholeGroupsAndRemovesFromParents()
	{
		MerlinData data = new MerlinData();
		EgressRoom a = Fixtures.addRoom(data, "A", 0, 0, 4, 4);
		EgressRoom b = Fixtures.addRoom(data, "B", 4, 0, 8, 4);
		EgressAgentComp group = new EgressAgentComp("Group");
		EgressAgent p = agent(data, 100), q = agent(data, 200);
		data.beginWrite();
		group.addAll(Arrays.asList(p, q));
		data.agents.add(group);
		data.endWrite();

		data.selection.set(Arrays.asList(a, p, q));
		Set<IMerlinObj> objs = new HashSet<IMerlinObj>(Arrays.<IMerlinObj>asList(a, p, q));
		for (IMerlinObj obj : Arrays.<IMerlinObj>asList(a, p, q))
			EntryPointFactory.get(obj).getOtherDeleteObjs(data, objs, obj);
		assertEquals(new HashSet<IMerlinObj>(Arrays.<IMerlinObj>asList(a, group)), objs);

		data.beginWrite();
		for (IMerlinObj obj : objs)
			assertTrue(EntryPointFactory.get(obj).delete(data, obj));
		data.endWrite();
		assertEquals(Arrays.asList(b), new ArrayList<EgressRoom>(data.floors.getDeepMembers(EgressRoom.class)));
		assertTrue(data.agents.getDeepMembers().isEmpty());
	}

	/**
	 * Hiding a group hides its members; a floor's flag is its own. The display filter hides a
	 * type in the model, not in the tree.
	 */
	@Test
	public void visibilityFollowsGroupsAndTheFilter()
	{
		MerlinData data = new MerlinData();
		EgressRoom a = Fixtures.addRoom(data, "A", 0, 0, 4, 4);
		EgressRoom b = Fixtures.addRoom(data, "B", 4, 0, 8, 4);
		GeomComposite<ICompElement> group = new GeomComposite<ICompElement>("G");
		data.beginWrite();
		data.activeFloor().remove(a);
		group.add(a);
		data.activeFloor().add(group);
		group.setVisible(false);
		data.endWrite();
		assertFalse(data.isVisible(a));
		assertFalse(data.isVisible(group));
		assertTrue(data.isVisible(b));
		assertTrue(data.isVisible(data.activeFloor()));

		data.displayFilter.filterAllOfType(EgressRoom.class);
		assertFalse(data.isVisible(b));
		assertTrue(EntryPointFactory.get(b).tvEntryPoint.isVisible(data, b));
	}
}
