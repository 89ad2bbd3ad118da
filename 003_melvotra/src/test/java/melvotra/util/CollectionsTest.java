package melvotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CollectionsTest {
	@Test
	public void linkedIdentitySetKeepsOrderAndIdentity() {
		String a1 = new String("a"), a2 = new String("a"), b = "b";
		Set<String> set = new LinkedIdentityHashSet<String>();
		assertTrue(set.add(b));
		assertTrue(set.add(a1));
		assertTrue(set.add(a2));
		assertFalse(set.add(b));
		assertEquals(Arrays.asList(b, a1, a2), new ArrayList<String>(set));
		assertTrue(set.remove(a1));
		assertSame(a2, new ArrayList<String>(set).get(1));
		assertFalse(set.contains(new String("b")));
	}

	@Test
	public void hasherDecidesKeyEquality() {
		Map<String, Integer> map = new theHashMap<String, Integer>(new IHasher<String>() {
			public boolean equal(String o1, Object o2) {
				return o1.equalsIgnoreCase((String) o2);
			}

			public int hash(Object o) {
				return ((String) o).toLowerCase().hashCode();
			}
		});
		map.put("Wall", 1);
		map.put("WALL", 2);
		assertEquals(1, map.size());
		assertEquals(Integer.valueOf(2), map.get("wall"));
		assertEquals("Wall", map.keySet().iterator().next());
	}

	@Test
	public void filteredCollectionKeepsTypeAndFilter() {
		List<Object> objs = Arrays.<Object>asList(1, "x", 2, 3.5, 4);
		Collection<Integer> evens = new FilteredCollection<Integer>(objs, Integer.class, new IObjectFilter<Integer>() {
			public boolean shouldFilter(Integer o) {
				return o % 2 != 0;
			}
		});
		assertEquals(Arrays.asList(2, 4), new ArrayList<Integer>(evens));
		assertEquals(2, evens.size());
	}

	@Test
	public void adjacentCellsMergeIntoBoxes() {
		List<MergedCell<String>> cells = new ArrayList<MergedCell<String>>();
		for (int x = 0; x < 2; x++)
			for (int y = 0; y < 2; y++)
				for (int z = 0; z < 3; z++)
					cells.add(new MergedCell<String>("s", x, x, y, y, z, z));
		cells.add(new MergedCell<String>("t", 2, 2, 0, 0, 0, 0));
		Collection<MergedCell<String>> merged = AdjacencyMerger.mergeCells(cells, new AdjacencyMerger.IMergeQuery<String>() {
			public String merge(String v1, String v2, AdjacencyMerger.Dir dir) {
				return v1.equals(v2) ? v1 : null;
			}
		});
		assertEquals(2, merged.size());
		for (MergedCell<String> c : merged) {
			if (c.val.equals("s"))
				assertEquals("[0..1, 0..1, 0..2] s", c.toString());
		}
	}

	@Test
	public void csvLineParsing() {
		assertEquals(Arrays.asList("a", "", "b c", "d"), CSVLineParser.parse("a,,\"b c\",d", ",", "\""));
		assertEquals(Arrays.asList("0.5", "wood", "two words"), CSVLineParser.parse(" 0.5  wood;\"two words\" ", " ;", "\""));
	}
}
