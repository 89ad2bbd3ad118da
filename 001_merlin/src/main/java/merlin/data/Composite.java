/*
 * Groups ICompElement members into one tree node. Property reads and writes on the node fan out to
 * its members, and the results are cached until members or their values change. getProperty merges
 * member values into one value, NOT_SUPPORTED or NON_UNIFORM. Property-type sets are the
 * intersection (shared) or union (all) of the members' types, plus the composite's own types. add,
 * remove and clear invalidate the caches here and in each Composite reached through getParent.
 * DeepIterator walks nested composites depth first using a stack of member iterators.
 */
package merlin.data;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import melvotra.util.FilteredCollection;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/**
 * A composite element.
 */
public class Composite<DataT extends ICompElement> extends NamedMerlinObj implements ICompElement, IRestorable {
	static final long serialVersionUID = 1;

	/**
	 * Only NAME is handled by the composite itself; getProperty and setProperty test for it by
	 * reference before consulting members.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(NAME);

	/**
	 * Member set of this node; clone gives each copy its own set, and restoreFrom works out the
	 * differences between two such sets.
	 */
	private Set<ICompElement> d_members;

	// set to null when invalid
	private transient Map<Object, Object> d_cachedProps = null;
	/**
	 * Caches for getPropTypes(true) and getPropTypes(false), with null meaning stale; being
	 * transient, they also start null after deserialization and are rebuilt on demand.
	 */
	private transient Set<Object> d_sharedPropTypes = null;
	private transient Set<Object> d_allPropTypes = null;

	/**
	 * Subclasses may override to add more property types.  The default
	 * implementation returns a set holding {@code NamedMerlinObj.NAME}.
	 * Don't return null.
	 */
	protected  Set<Object> getCompositePropTypes() {
		return PROP_TYPES;
	}
	public Composite(String name) {
		super(name);
		d_members = new LinkedIdentityHashSet();
	}

	/**
	 * Walks upward because a parent's merged values are computed from this composite's values, so
	 * they go stale together.
	 */
	protected void markPropsCacheDirty() {
		d_cachedProps = null;
		Object parent = getParent();
		if (parent instanceof Composite)
			((Composite)parent).markPropsCacheDirty();
	}

	private void markTypesCacheDirty() {
		d_sharedPropTypes = d_allPropTypes = null;
		Object parent = getParent();
		if (parent instanceof Composite)
			((Composite)parent).markTypesCacheDirty();
	}

	private Map<Object, Object> getCachedProps() {
		// Null marks the cache invalid, so a fresh empty map is created and refilled lazily by
		// getProperty.
		if (d_cachedProps == null) d_cachedProps = new HashMap<Object, Object>();
		return d_cachedProps;
	}

	// A Composite is only equivalent to itself.
	@Override public boolean equals(Object o) { return o == this; }

	/**
	 * Differences are collected into lists before any change so that d_members is not modified
	 * while it is being iterated. Members missing from the other composite are removed, and
	 * members only in the other composite are added.
	 */
	public void restoreFrom(Object obj) {
		Composite other = (Composite)obj;
		pauseUpdates();
		List toRemove = new ArrayList();
		List toAdd = new ArrayList();
		for(ICompElement o: d_members)
			if (!other.d_members.contains(o))
				toRemove.add(o);
		for(ICompElement o: (Iterable<ICompElement>)other.d_members)
			if (!d_members.contains(o))
				toAdd.add(o);
		removeAll(toRemove);
		addAll(toAdd);
		resumeUpdates();
	}

	/**
	 * The clone holds a shallow copy of the member set, which records exactly which member objects
	 * were present when restoreFrom is later given it.
	 */
	public Object getRestoreObj() {
		return clone();
	}

	@SuppressWarnings("unchecked") // see implementation
	@Override public Object clone() {
		try {
			// super.clone copies field references, including the transient caches, so the clone
			// needs its own member set and cleared caches. Clearing them also reaches the parent
			// that the clone's getParent returns.
			Composite c = (Composite)super.clone();
			// this copies my member set, but it's shallow
			c.d_members = new LinkedIdentityHashSet(d_members);
			c.markPropsCacheDirty();
			c.markTypesCacheDirty();
			return c;
		} catch(Throwable t) { throw rethrow(t); }
	}

	// Sort this composite by name.
	public void sortByName() {
		// The members are copied out, sorted by getName().compareTo, then put back in the new
		// order. Caches are not dirtied because membership is unchanged; only CHILDREN_CHANGED is
		// fired.
		final int sz = d_members.size();
		ICompElement[] members = new ICompElement[sz];
		d_members.toArray(members);
		Arrays.sort(members, new Comparator<ICompElement>() {
			public int compare(ICompElement ice1, ICompElement ice2) {
				return ice1.getName().compareTo(ice2.getName());
			}
		});
		d_members.clear();
		for(int i=0; i<sz; i++) d_members.add(members[i]);
		changedEvt(MerlinData.CHILDREN_CHANGED);
	}

	// see ICompElement
	public <T> void setProperty(Object type, T val) {
		// NAME is stored on the composite itself. Any other type is written to every member, after
		// which the cached merged values no longer hold.
		if (type == NAME) setName((String)val);
		else {
			pauseUpdates();
			setProperty(type, val, d_members);
			markPropsCacheDirty();
			changedEvt(type);
			resumeUpdates();
		}
	}

	public static <T> void setProperty(Object type, T val,
								Collection<? extends ICompElement> ec) {
		for(ICompElement e: ec) e.setProperty(type, val);
	}

	// see ICompElement
	public Object getProperty(Object type) {
		// containsKey is used instead of a null check, so cached null, NOT_SUPPORTED or
		// NON_UNIFORM results are also reused without asking members again.
		if (type == NAME) return getName();
	    Map<Object, Object> cachedProps = getCachedProps();
	    if (cachedProps.containsKey(type))
		    return cachedProps.get(type);
		Object v = getProperty(type, d_members);
		// save v for future calls
		cachedProps.put(type, v);
		return v;
	}

	/**
	 * Merges member values: NOT_SUPPORTED members are skipped, and the first supported value
	 * becomes the candidate. Example: members giving A, NOT_SUPPORTED, A yield A; A then B yields
	 * NON_UNIFORM; all NOT_SUPPORTED, or no members, yields NOT_SUPPORTED. Any member answering
	 * NON_UNIFORM ends the loop at once.
	 */
	public static Object getProperty(Object type, Collection<? extends ICompElement> ec) {
		if (ec.isEmpty()) return NOT_SUPPORTED;
		Object cur = NOT_SUPPORTED;
		Object next;
		for(ICompElement e: ec) {
			next = e.getProperty(type);
			if (next == NON_UNIFORM) return NON_UNIFORM;
			else if (next == NOT_SUPPORTED) continue;
			else if (cur == NOT_SUPPORTED) cur = next;
			else if (!theUtil.equal(cur, next)) return NON_UNIFORM;
		}
		return cur;
	}

	/**
	 * The member set is copied before the composite's own types are added. The static getPropTypes
	 * can return the immutable Collections.emptySet(), on which addAll would throw.
	 */
	private Set<Object> calcPropTypes(boolean reqShared) {
		Set<Object> memPropTypes = getPropTypes(reqShared, d_members);
	    Set<Object> envPropTypes = getCompositePropTypes();
	    if (!envPropTypes.isEmpty()) {
		    // add this composite's own property types to a copy
		    memPropTypes = new HashSet<Object>(memPropTypes);
		    memPropTypes.addAll(envPropTypes);
	    }
		return memPropTypes;
	}

	/**
	 * Each flag has its own cache, so shared and all results never overwrite each other.
	 */
	public Set<Object> getPropTypes(boolean reqShared) {
		Set<Object> propTypes;
		if (reqShared) {
			if (d_sharedPropTypes == null) d_sharedPropTypes = calcPropTypes(true);
			propTypes = d_sharedPropTypes;
		} else {
			if (d_allPropTypes == null) d_allPropTypes = calcPropTypes(false);
			propTypes = d_allPropTypes;
		}
		return propTypes;
	}

	public static Set<Object> getPropTypes(boolean reqShared,
								ICompElement...ec) {
		return getPropTypes(reqShared, Arrays.asList(ec));
	}

	/**
	 * Shared mode intersects: it starts from a copy of the first member's types and keeps only
	 * types every later member also has. Example: {NAME, COLOR} and {NAME} give {NAME}. No members
	 * give an empty set. All mode returns the union.
	 */
	public static Set<Object> getPropTypes(boolean reqShared,
								Collection<? extends ICompElement> ec) {
		if (reqShared) {
			// get the first ns
			Iterator<? extends ICompElement> e = ec.iterator();
			if (!e.hasNext())
				return Collections.emptySet();
			Set<Object> ns = new HashSet<Object>(
						e.next().getPropTypes(reqShared));
			while (e.hasNext())
				ns.retainAll(e.next().getPropTypes(true));
			return ns;
		} else {
			Set<Object> ns = new HashSet<Object>();
			for(ICompElement e: ec) ns.addAll(e.getPropTypes(false));
			return ns;
		}
	}

	// =======================================================================

	public boolean contains(ICompElement ice) {
		return d_members.contains(ice);
	}

	/**
	 * Checks direct members first, then recurses depth first into child composites.
	 */
	public boolean containsDeep(ICompElement ice) {
		if (d_members.contains(ice)) return true;
		for(Composite c: getComposites())
			if (c.containsDeep(ice)) return true;
		return false;
	}
	/**
	 * Returns the live member set, not a copy.
	 */
	public Collection<ICompElement> getMembers() {
		return d_members;
	}
	
	public <T> Collection<T> getMembers(Class<T> clazz) {
		return new FilteredCollection(d_members, clazz);
	}

	public Collection<Composite<DataT>> getComposites() {
		// Copied into a list, so the result is a snapshot that later membership changes do not
		// affect.
		return new ArrayList(getMembers(Composite.class));
	}

	public Collection<ICompElement> getDeepMembers() {
		return getDeepMembers(true);
	}
	public Collection<ICompElement> getDeepMembers(boolean includeNodes) {
		return new DeepCollection(d_members, includeNodes);
	}
	/**
	 * Composites can only match clazz when clazz is a supertype or subtype of Composite; only then
	 * are nodes included in the walk. For example, Composite.class includes nodes, while a
	 * leaf-only class yields just leaves.
	 */
	public <T> Collection<T> getDeepMembers(Class<T> clazz) {
		boolean isNode = clazz.isAssignableFrom(Composite.class)
				|| Composite.class.isAssignableFrom(clazz);
		return new FilteredCollection(new DeepCollection(d_members, isNode), clazz);
	}
	public Collection<Composite> getDeepNodes() {
		return getDeepMembers(Composite.class);
	}

	/**
	 * Returns the domain of the first element; a null or empty collection gives null.
	 */
	public static MerlinData getDomain(Collection<? extends ICompElement> elems) {
		if (elems == null) return null;
		for(Object o: elems) return ((ICompElement)o).getDomain();
		return null;
	}

	/**
	 * Flattens to leaves only, depth first in member order; composites themselves and empty
	 * composites add nothing.
	 */
	public static List<ICompElement> collectDeeply(Collection<? extends ICompElement> elems) {
		ArrayList<ICompElement> leaves = new ArrayList<ICompElement>(elems.size());
		for (ICompElement ce : elems)
			collectDeeply(leaves, ce);
		return leaves;
	}

	private static void collectDeeply(List<ICompElement> leaves, ICompElement ce) {
		if (ce instanceof Composite) {
			for (ICompElement ce2 : (Collection<ICompElement>)(((Composite)ce).getMembers())) 
				collectDeeply(leaves, ce2);
		} else {
			leaves.add(ce);
		}
	}
	
	// non-deep one-level manipulation methods

	/**
	 * Remove all elements (including composite).
	 */
	public void clear() {
		pauseUpdates();
		// Members are copied before clearing so that removeChildren still receives the former
		// members.
		ArrayList<ICompElement> toRemove =
				new ArrayList<ICompElement>(d_members);
		d_members.clear();
		// remove children contained in 'toRemove'
		super.removeChildren(toRemove);
		markPropsCacheDirty();
		markTypesCacheDirty();
		resumeUpdates();
	}

	public boolean isEmpty() {
		return d_members.isEmpty();
	}

	/**
	 * Prune empty subcomposites recursively.
	 */
	public void prune() {
		pauseUpdates();
		// Iterates a snapshot because remove changes d_members. Children are pruned first, so a
		// composite holding only empty composites becomes empty and is removed as well.
		for (Composite child :
			new ArrayList<Composite>(getMembers(Composite.class))) {
			child.prune();
			if (child.isEmpty()) remove(child);
		}
		resumeUpdates();
	}

	public Collection<? extends IMerlinObj> getChildren() {
		return d_members;
	}

	/**
	 * Caches are dirtied before addChildren, so any update it triggers sees the new membership.
	 */
	public void add(ICompElement ma) {
		d_members.add(ma);
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(ma);
	}
	public void addAll(Collection<? extends ICompElement> mas) {
		pauseUpdates();
		for (ICompElement ma : mas)
			add(ma);
		resumeUpdates();
	}
	public boolean remove(ICompElement ma) {
		// Child removal and cache invalidation happen only when the member was actually present.
		boolean changed = d_members.remove(ma);
		if (changed) {
			super.removeChild(ma);
			markPropsCacheDirty();
			markTypesCacheDirty();
		}
		return changed;
	}
	public boolean removeAll(Collection<? extends ICompElement> mas) {
		// Result is true if at least one element was removed.
		boolean changed = false;
		pauseUpdates();
		for (ICompElement ce : mas)
			changed |= remove(ce);
		resumeUpdates();
		return changed;
	}

	// ==========================================================================
	// Deep support
	// ==========================================================================

	///////////////////
	// DeepCollection
	///////////////////

	public static class DeepCollection extends AbstractCollection<ICompElement> {
		/**
		 * -1 means not yet counted; the first size() call walks the whole tree once, and later
		 * tree changes do not update the stored count.
		 */
		private int d_size = -1;
		private final boolean d_includeNodes;
		private final Collection<? extends ICompElement> d_objs;

		/**
		 * Wraps a single composite in a list, so with includeNodes the walk also yields that
		 * composite itself.
		 */
		public DeepCollection(Composite c, boolean includeNodes) {
			this(Arrays.asList(c), includeNodes);
		}
		public DeepCollection(Collection<? extends ICompElement> objs, boolean includeNodes) {
			d_includeNodes = includeNodes;
			d_objs = objs;
		}
		public Iterator<ICompElement> iterator() {
		    return new DeepIterator(d_objs, d_includeNodes);
		}
		public int size() {
		    if (d_size == -1) {
			    d_size = 0;
			    for(ICompElement o: this) d_size++;
		    }
		    return d_size;
		}
		/**
		 * Needs only the first element, avoiding the full count that size() does.
		 */
		public boolean isEmpty() {
		    return !iterator().hasNext();
		}
	};

	///////////////////
	// DeepIterator
	///////////////////

	private static class DeepIterator implements Iterator<ICompElement> {
		// true if i'm suppose to include composites
		private final boolean d_includeNodes;
		// Contains Iterator<LeafMember> (very bottom)
		// thru Iterator<Composite> (if includeNodes is true)
		private final Stack<Iterator<? extends ICompElement>> d_iteratorStack;
		/**
		 * Element that next() will return; it is meaningful only while the stack is non-empty.
		 */
		private ICompElement d_nextObj;

		public DeepIterator(Collection<? extends ICompElement> objs, boolean includeNodes) {
			d_includeNodes = includeNodes;
			d_iteratorStack = new Stack<Iterator<? extends ICompElement>>();
			d_iteratorStack.push(objs.iterator());
			// Prefetching here makes hasNext correct before the first next().
			prefetchNext();
		}
		// Advance to the next object to return; the stack is empty
		// once the iteration is finished.
		private void prefetchNext() {
			ICompElement obj;
			Iterator it;
			// Trace with members [A, C{B}] and includeNodes false: A is a leaf and is returned. On
			// the next call C's iterator is pushed and the inner loop continues with it, returning
			// B. C's iterator and then the outer one run dry and are popped, leaving the stack
			// empty. With includeNodes true, C is returned before B.
			while (!d_iteratorStack.isEmpty()) {
				it = d_iteratorStack.peek();
				while (it.hasNext()) {
					obj = (ICompElement)(it.next());
					d_nextObj = obj;
					if (!(obj instanceof Composite)) {
						return; // we're done; we have non-composite
					}
					// descend down the tree if obj is a composite
					Collection<? extends ICompElement> members =
							((Composite)obj).d_members;
					// Reassigning it makes the inner loop continue inside the child once the outer
					// loop resumes.
					it = members.iterator();
					d_iteratorStack.push(it);
					if (d_includeNodes) {
						return;
					}
				}
				d_iteratorStack.pop(); // iterator is exhausted; pop it out.
			}
			// there are no more iterators to pop; we're done
		}

		/**
		 * The stack is non-empty exactly when prefetchNext stopped on an element.
		 */
		public boolean hasNext() {
			return !d_iteratorStack.isEmpty();
		}
		public ICompElement next() {
			ICompElement rslt = d_nextObj;
			prefetchNext(); // the next object to return by next()
			return rslt;
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	@SuppressWarnings({ "unchecked", "all" })
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}
}
