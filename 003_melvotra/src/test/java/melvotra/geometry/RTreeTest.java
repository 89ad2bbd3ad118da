package melvotra.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.vecmath.Point3d;

import org.junit.Test;

public class RTreeTest {

	private static Set<Integer> query(RTree<Integer> tree, RTree.IRTreeTest test) {
		final Set<Integer> found = new HashSet<Integer>();
		tree.find(test, new ARTree.IRTreeTestResult<Integer>() {
			public boolean markInside(Integer i) {
				return found.add(i);
			}

			public boolean markIntersecting(Integer i) {
				return found.add(i);
			}
		});
		return found;
	}

	/** Queries find exactly the items (told apart by identity) whose boxes meet the query, before and after removals. */
	@Test
	public void findAndRemove() {
		RTree<Integer> tree = new RTree<Integer>(2, 4);
		AABox[] boxes = new AABox[200];
		Integer[] items = new Integer[boxes.length];
		for (int i = 0; i < boxes.length; i++) {
			double x = (i * 37) % 100, y = (i * 53) % 100;
			tree.insert(boxes[i] = new AABox(x, y, 0, x + 3, y + 3, 1), items[i] = Integer.valueOf(i));
		}
		AABox q = new AABox(20, 20, 0, 50, 40, 1);
		Set<Integer> expect = new HashSet<Integer>();
		for (int i = 0; i < boxes.length; i++)
			if (q.intersects(boxes[i]))
				expect.add(i);
		assertEquals(expect, query(tree, new AABoxRTreeTest(q)));
		tree.pauseCondensing();
		for (int i = 0; i < boxes.length; i += 2)
			assertTrue(tree.remove(items[i]));
		tree.resumeCondensing();
		for (int i = 0; i < boxes.length; i += 2)
			expect.remove(i);
		assertEquals(expect, query(tree, new AABoxRTreeTest(q)));
		for (int i = 1; i < 100; i += 2)
			assertTrue(tree.remove(items[i]));
		Set<Integer> seg = query(tree, new LineSegRTreeTest(new Point3d(0, 0, 0.5), new Point3d(100, 100, 0.5)));
		for (int i = 0; i < boxes.length; i++)
			assertEquals(i >= 100 && i % 2 == 1 && boxes[i].min.x - boxes[i].max.y <= 0 && boxes[i].max.x - boxes[i].min.y >= 0,
					seg.contains(i));
	}
}
