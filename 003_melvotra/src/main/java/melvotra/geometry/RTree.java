package melvotra.geometry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * R-tree (Guttman, quadratic split) of items keyed by their boxes. Items are told apart by identity.
 * Removal condenses underfull nodes by reinserting their items, unless condensing is paused, in which
 * case it happens on resume.
 */
public class RTree<T> implements ARTree<T>, Serializable {
	private static final long serialVersionUID = 1L;

	private static class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		Node parent;
		final boolean leaf;
		final List<AABox> boxes = new ArrayList<AABox>();
		final List<Object> kids = new ArrayList<Object>();
		final AABox box = new AABox();

		Node(boolean leaf) {
			this.leaf = leaf;
		}

		void add(AABox b, Object kid) {
			boxes.add(b);
			kids.add(kid);
			box.add(b);
			if (kid instanceof Node)
				((Node) kid).parent = this;
		}

		void refit() {
			box.set(new AABox().min, new AABox().max);
			for (AABox b : boxes)
				box.add(b);
		}
	}

	private final int d_min, d_max;
	private Node d_root = new Node(true);
	private final Map<T, Node> d_leafOf = new IdentityHashMap<T, Node>();
	private int d_paused;
	private boolean d_needsCondense;

	public RTree() {
		this(2, 16);
	}

	public RTree(int minChildren, int maxChildren) {
		d_min = minChildren;
		d_max = maxChildren;
	}

	/** Box around all items (empty when there are none). */
	public AABox getBoundingBox() {
		return new AABox(d_root.box);
	}

	public void insert(AABox box, T item) {
		Node leaf = chooseLeaf(d_root, box);
		leaf.add(new AABox(box), item);
		d_leafOf.put(item, leaf);
		adjust(leaf);
	}

	private Node chooseLeaf(Node n, AABox box) {
		while (!n.leaf) {
			Node best = null;
			double bestGrow = Double.MAX_VALUE, bestVol = Double.MAX_VALUE;
			for (Object k : n.kids) {
				Node c = (Node) k;
				double vol = c.box.volume(0), grow = enlarged(c.box, box).volume(0) - vol;
				if (grow < bestGrow || (grow == bestGrow && vol < bestVol)) {
					best = c;
					bestGrow = grow;
					bestVol = vol;
				}
			}
			n = best;
		}
		return n;
	}

	private static AABox enlarged(AABox a, AABox b) {
		AABox r = new AABox(a);
		r.add(b);
		return r;
	}

	/** Splits overfull nodes and refits boxes from n up to the root. */
	private void adjust(Node n) {
		while (n != null) {
			if (n.kids.size() > d_max) {
				Node sibling = split(n);
				if (n.parent == null) {
					Node root = new Node(false);
					root.add(n.box, n);
					d_root = root;
				}
				n.parent.add(sibling.box, sibling);
			}
			n.refit();
			if (n.parent != null)
				n.parent.boxes.set(n.parent.kids.indexOf(n), n.box);
			n = n.parent;
		}
	}

	/** Quadratic split: moves part of n's entries to a new sibling. */
	private Node split(Node n) {
		List<AABox> boxes = new ArrayList<AABox>(n.boxes);
		List<Object> kids = new ArrayList<Object>(n.kids);
		int s1 = 0, s2 = 1;
		double worst = -Double.MAX_VALUE;
		for (int i = 0; i < boxes.size(); i++)
			for (int j = i + 1; j < boxes.size(); j++) {
				double waste = enlarged(boxes.get(i), boxes.get(j)).volume(0) - boxes.get(i).volume(0) - boxes.get(j).volume(0);
				if (waste > worst) {
					worst = waste;
					s1 = i;
					s2 = j;
				}
			}
		n.boxes.clear();
		n.kids.clear();
		n.refit();
		Node sib = new Node(n.leaf);
		place(n, boxes.get(s1), kids.get(s1));
		place(sib, boxes.get(s2), kids.get(s2));
		for (int i = 0; i < boxes.size(); i++) {
			if (i == s1 || i == s2)
				continue;
			int left = boxes.size() - i;
			Node target;
			if (n.kids.size() + left <= d_min)
				target = n;
			else if (sib.kids.size() + left <= d_min)
				target = sib;
			else {
				double g1 = enlarged(n.box, boxes.get(i)).volume(0) - n.box.volume(0);
				double g2 = enlarged(sib.box, boxes.get(i)).volume(0) - sib.box.volume(0);
				target = g1 < g2 || (g1 == g2 && n.kids.size() <= sib.kids.size()) ? n : sib;
			}
			place(target, boxes.get(i), kids.get(i));
		}
		return sib;
	}

	@SuppressWarnings("unchecked")
	private void place(Node n, AABox b, Object kid) {
		n.add(b, kid);
		if (n.leaf)
			d_leafOf.put((T) kid, n);
	}

	public boolean remove(T item) {
		Node leaf = d_leafOf.remove(item);
		if (leaf == null)
			return false;
		int ix = indexOf(leaf.kids, item);
		leaf.kids.remove(ix);
		leaf.boxes.remove(ix);
		if (d_paused > 0) {
			d_needsCondense = true;
			adjust(leaf);
		}
		else
			condense(leaf);
		return true;
	}

	private static int indexOf(List<Object> list, Object o) {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i) == o)
				return i;
		return -1;
	}

	/** Detaches underfull nodes on the way up and reinserts their items. */
	private void condense(Node n) {
		List<AABox> boxes = new ArrayList<AABox>();
		List<T> items = new ArrayList<T>();
		while (n.parent != null) {
			Node p = n.parent;
			if (n.kids.size() < d_min) {
				int ix = p.kids.indexOf(n);
				p.kids.remove(ix);
				p.boxes.remove(ix);
				collect(n, boxes, items);
			}
			else {
				n.refit();
				p.boxes.set(p.kids.indexOf(n), n.box);
			}
			n = p;
		}
		n.refit();
		while (!d_root.leaf && d_root.kids.size() == 1) {
			d_root = (Node) d_root.kids.get(0);
			d_root.parent = null;
		}
		if (!d_root.leaf && d_root.kids.isEmpty())
			d_root = new Node(true);
		for (int i = 0; i < items.size(); i++)
			insert(boxes.get(i), items.get(i));
	}

	@SuppressWarnings("unchecked")
	private void collect(Node n, List<AABox> boxes, List<T> items) {
		for (int i = 0; i < n.kids.size(); i++) {
			if (n.leaf) {
				boxes.add(n.boxes.get(i));
				items.add((T) n.kids.get(i));
				d_leafOf.remove(n.kids.get(i));
			}
			else
				collect((Node) n.kids.get(i), boxes, items);
		}
	}

	public void pauseCondensing() {
		d_paused++;
	}

	/** Condenses the tree once the last pause ends, by rebuilding it when items were removed meanwhile. */
	public void resumeCondensing() {
		if (d_paused > 0 && --d_paused == 0 && d_needsCondense) {
			d_needsCondense = false;
			List<AABox> boxes = new ArrayList<AABox>();
			List<T> items = new ArrayList<T>();
			collect(d_root, boxes, items);
			d_root = new Node(true);
			for (int i = 0; i < items.size(); i++)
				insert(boxes.get(i), items.get(i));
		}
	}

	public boolean find(IRTreeTest test, IRTreeTestResult<T> result) {
		return find(d_root, test, result, false);
	}

	@SuppressWarnings("unchecked")
	private boolean find(Node n, IRTreeTest test, IRTreeTestResult<T> result, boolean inside) {
		for (int i = 0; i < n.kids.size(); i++) {
			int code = inside ? AABox.INSIDE : test.testContainment(n.boxes.get(i));
			if (code == AABox.OUTSIDE)
				continue;
			boolean go;
			if (!n.leaf)
				go = find((Node) n.kids.get(i), test, result, code == AABox.INSIDE);
			else if (code == AABox.INSIDE)
				go = result.markInside((T) n.kids.get(i));
			else
				go = result.markIntersecting((T) n.kids.get(i));
			if (!go)
				return false;
		}
		return true;
	}
}
