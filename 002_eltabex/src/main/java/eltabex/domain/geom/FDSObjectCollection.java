package eltabex.domain.geom;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import melvotra.util.FilteredIterator;

/**
 * This class defines an implements a collection of FDSObjects whose members are contained
 * in a composite tree of potentially arbitrary depth. This collection is useful when
 * functions expect some logical collection of objects, but the user wishes to maintain
 * the logical grouping of the objects.
 *
 */
public class FDSObjectCollection<T extends FDSObject> extends AbstractCollection<T>
{
    private final boolean d_deep;
    private final Collection<? extends FDSObject> d_objs;
    private final Class<T> d_type;
    /**
     * Depth-first, pre-order walk over nested composites using a stack of member iterators. The
     * next element is always fetched one step ahead.
     */
    private static class DeepIterator implements Iterator<FDSObject> {
        private final boolean d_includeNodes;
        private final Stack<Iterator<? extends FDSObject>> d_iteratorStack;
        private FDSObject d_nextObj;

        public DeepIterator(Collection<? extends FDSObject> objs, boolean includeNodes) {
            d_includeNodes = includeNodes;
            d_iteratorStack = new Stack();
            d_iteratorStack.push(objs.iterator());
            prefetchNext();
        }

        /**
         * A non-empty stack on return means d_nextObj holds an element not yet handed out.
         */
        private void prefetchNext() {
            outer:
            while (true) {
                if (d_iteratorStack.isEmpty()) return;

                Iterator<? extends FDSObject> curIt = d_iteratorStack.peek();
                // Without includeNodes a composite is never returned; its members are descended
                // into at once. With includeNodes the composite is returned, and its members
                // follow on later calls.
                do {
                    if (!curIt.hasNext()) {
                        // Exhausted this level; resume with the enclosing one.
                        d_iteratorStack.pop();
                        continue outer;
                    }
                    d_nextObj = curIt.next();
                    if (!(d_nextObj instanceof FDSComposite)) return;
                    curIt = ((FDSComposite)d_nextObj).getMembers().iterator();
                    d_iteratorStack.push(curIt);
                } while (!d_includeNodes);

                return;
            }
        }

        public boolean hasNext() {
            return !d_iteratorStack.isEmpty();
        }

        public FDSObject next() {
            FDSObject next = d_nextObj;
            prefetchNext();
            return next;
        }

        public void remove() { throw new UnsupportedOperationException(); }
    }
    public FDSObjectCollection(Collection<? extends FDSObject> objs, Class<T> type) {
        this(objs, true, type);
    }
    public FDSObjectCollection(Collection<? extends FDSObject> objs, boolean deep, Class<T> type) {
        d_deep = deep;
        d_objs = objs;
        d_type = type;
    }

    public Iterator<T> iterator() {
        // In deep mode composites are excluded, and only non-composite objects of d_type are
        // produced.
        Iterator baseIt = (d_deep) ? new DeepIterator(d_objs, false) : d_objs.iterator();
        return  new FilteredIterator(baseIt, d_type);
    }

    public int size() {
        // Counted by a full walk on each call, since the underlying members may change.
        int size = 0;
        for (FDSObject obj : this) size++;
        return size;
    }

    @Override
    public boolean isEmpty() {
        // Stops at the first element instead of counting the whole tree.
        return !iterator().hasNext();
    }

    @Override
    public boolean contains(Object o) {
        // Only elements the iterator can yield are contained.
        if (!d_type.isInstance(o)) return false;
        if (d_deep && o instanceof FDSComposite) return false;
        return contains(d_objs, o, d_deep);
    }

    private static boolean contains(Collection<? extends FDSObject> objs, Object o, boolean deep) {
        // Direct members are checked first. In deep mode each nested composite is then searched
        // recursively.
        if (objs.contains(o)) return true;

        if (deep) {
            for (FDSObject obj : objs) {
                if (obj instanceof FDSComposite) {
                    FDSComposite comp = (FDSComposite)obj;
                    if (comp.contains((FDSObject)o)) return true;
                    if (contains(comp.toCollection(), o, deep)) return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object o : c) {
            if (!contains(o)) return false;
        }
        return true;
    }
}
