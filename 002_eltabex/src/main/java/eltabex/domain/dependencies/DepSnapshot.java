package eltabex.domain.dependencies;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.domain.IPyroObject;

import melvotra.util.FilteredSet;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.TypeFilter;

/**
 * <p>Overview: Record of the dependencies between objects.</p>
 *
 * <p>Description: Each DepSnapshot records parent/child relationships, where
 * the parent depends on the child. Relationships are stored either forward
 * (parent to the children it depends on) or reverse (child to the parents
 * depending on it), chosen when the snapshot is constructed. Objects are
 * compared by identity.</p>
 *
 * @see IDependent
 */
public class DepSnapshot {
    /**
     * <p>Overview: Direction of the snapshot. Forward maps a dependent to
     * the objects it depends on, reverse maps an object to its
     * dependents.</p>
     */
    private static final int COLLECT_FORWARD = 0, COLLECT_REVERSE = 1;

    /**
     * <p>Overview: Direction of this DepSnapshot, either COLLECT_FORWARD
     * or COLLECT_REVERSE.</p>
     */
    private final int d_direction;

    /**
     * <p>Overview: Contents of this DepSnapshot, keyed according to the
     * direction.</p>
     */
    private final Map<Object, Set<Object>> d_map;

    /**
     * <p>Overview: Depended-on objects of interest, or null if every
     * object is of interest.</p>
     */
    private final Set<?> d_interestingDepOns;

    /**
     * <p>Description: Creates an empty snapshot with the given direction.
     * A non-set collection of interesting objects is copied into an
     * identity set.</p>
     *
     * @param dir COLLECT_FORWARD or COLLECT_REVERSE.
     * @param interestingDepOns <tt>Collection</tt> of the depended-on
     * objects of interest, or null for all.
     */
    protected DepSnapshot(int dir, Collection<?> interestingDepOns) {
        d_direction = dir;
        d_map = new LinkedIdentityHashMap();
        // A Set argument is kept by reference, so its own contains() decides interest. Any other
        // collection is copied into an identity set.
        d_interestingDepOns =
                (interestingDepOns == null ||
                     interestingDepOns instanceof Set) ?
                         ((Set)interestingDepOns) :
                        new IdentityHashSet(interestingDepOns);
    }

    /**
     *
     * <p>Description: Creates a forward DepSnapshot, mapping from
     * dependent to dependee.</p>
     *
     * @return DepSnapshot
     */
    public static DepSnapshot collectAllForward() {
        return new DepSnapshot(COLLECT_FORWARD, null);
    }

    /**
     *
     * <p>Description: Creates a reverse DepSnapshot, mapping from
     * dependee to dependent.</p>
     *
     * @return DepSnapshot
     */
    public static DepSnapshot collectAllReverse() {
        return new DepSnapshot(COLLECT_REVERSE, null);
    }

    /**
     *
     * <p>Description: Creates a reverse DepSnapshot, mapping from
     * dependee to dependent, that only records dependencies on the
     * given objects.</p>
     *
     * @return DepSnapshot
     */
    public static DepSnapshot collectReverse(Collection <?> dependedOnObjs) {
        return new DepSnapshot(COLLECT_REVERSE, dependedOnObjs);
    }

    /**
     *
     * <p>Description: Records that the parent depends on the child, if the
     * child is of interest or leads to an object of interest.</p>
     *
     * @return whether the child is of interest or any of its own
     * dependencies were.
     */
    public boolean add(Object parent, Object child) {
        if(child == null)
            return false;

        // A null interest set makes every child of interest.
        boolean canMap = d_interestingDepOns == null || d_interestingDepOns.contains(child);
       
        // The child first records its own dependencies into this same snapshot. If any of them
        // reached an object of interest, the parent-child edge is kept as well, so whole chains
        // are recorded. Example: A depends on B, B on C, and only C is of interest; B is mapped
        // under C, and because add(B, C) returns true, A is mapped under B.
        if(child instanceof IDependent)
            canMap |= ((IDependent) child).takeDepSnapshot(this);

        // A null parent still walks the child's dependencies and returns whether they were of
        // interest; it just records no edge itself.
        if(parent != null && canMap) {
            if(d_direction == COLLECT_FORWARD) {
                Set<Object> depOnSet = d_map.get(parent);

                if(depOnSet == null) {
                    // Linked identity sets keep first-insertion order and hold each object once by
                    // identity.
                    depOnSet = new LinkedIdentityHashSet();
                    d_map.put(parent, depOnSet);
                }

                depOnSet.add(child);
            } else {
                Set<Object> revDeps = d_map.get(child);

                if(revDeps == null) {
                    revDeps = new LinkedIdentityHashSet();
                    d_map.put(child, revDeps);
                }

                revDeps.add(parent);
            }
        }
       
        return canMap;
    }

    public boolean add(Object parent, Object... children) {
        // Every child is processed; the result is true if any one of them was mapped.
        boolean result = false;

        for(Object child : children) {
            result |= add(parent, child);
        }

        return result;
    }

    public boolean add(Object parent, Collection<?> children) {
        boolean result = false;

        for(Object child : children) {
            result |= add(parent, child);
        }

        return result;
    }

    public<T> Set<T> findAllDependents(Class<T> dependentType, Object child) {
        Set<T> deps = new IdentityHashSet<T>();
        TypeFilter<Object> filter = new TypeFilter<Object>(dependentType);

        findAllDependents(filter, child, deps);

        return deps;
    }
   
    public Set<Object> findAllDependents(IObjectFilter<Object> filter, Object child) {
        Set<Object> deps = new IdentityHashSet<Object>();
        findAllDependents(filter, child, deps);

        return deps;
    }
   
    /**
     * Collects the dependents of the child that pass the filter; filtered
     * dependents are searched further for their own dependents.
     */
    public void findAllDependents(IObjectFilter<Object> filter, Object child, Set deps) {
        // Only valid on a reverse snapshot, where keys are depended-on objects.
        assert d_direction == COLLECT_REVERSE;
       
        Set<Object> parents = d_map.get(child);

        if(parents != null) {
            for(Object parent : parents) {
                // A parent that passes the filter is collected and not searched further; a
                // filtered-out parent is passed through to its own dependents. So the result holds
                // the nearest passing dependents on each path.
                if(!filter.shouldFilter(parent))
                    deps.add(parent);
                else {
                    findAllDependents(filter, parent, deps);
                }
            }
        }
    }
   
    public Set<IPyroObject> getAllDependedOn() {
        Set<Object> set;
       
        // In reverse the keys are the depended-on objects; forward needs the union of all value
        // sets.
        if(d_direction == COLLECT_REVERSE)
            set = d_map.keySet();
        else {
            set = new IdentityHashSet<Object>();
           
            for(Set<Object> children : d_map.values()) {
                set.addAll(children);
            }
        }
       
        return new FilteredSet(set, IPyroObject.class);
    }
   
   
   
   
    public Set<IDirectDependent> getDependents(IPyroObject o) {
        assert d_direction == COLLECT_REVERSE;

        Set<Object> deps = d_map.get(o);

        if(deps == null)
            return new HashSet<IDirectDependent>(0);

        return new FilteredSet(deps, IDirectDependent.class);
    }

    public Map<Object, Set<Object>> getMapping() {
        // Returns the live map, so changes to it change this snapshot.
        return d_map;
    }

    /**
     *
     * <p>Description: Removes the mappings whose keys are the given
     * objects.</p>
     */
    public void removeMappings(Collection<?> objs) {
        // Only keys are removed; the same objects can still appear inside other keys' sets.
        d_map.keySet().removeAll(objs);
    }
}
