/*
 * Legacy set used only to read old streams. Its readObject rebuilds the transient backing map from
 * the stored hasher, capacity, load factor and elements. Every set operation works on that map's
 * keys, with PRESENT as the value. convert then picks a standard set type according to the hasher.
 */
package merlin.legacy.v11.melvotra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import melvotra.util.IHasher;
import melvotra.util.IdentityHashSet;
import melvotra.util.PtrHasher;
import melvotra.util.theHashMap;
import melvotra.util.theLinkedHashMap;

public class theHashSet<E> extends AbstractSet<E>
    implements Set<E>, Cloneable, Serializable
{
    static final long serialVersionUID = -5024744406713321676L;

    /**
     * Null until readObject or clone assigns it.
     */
    private transient theHashMap<E,Object> map;
    
    // Dummy value to associate with an Object in the backing Map
    private static final Object PRESENT = new Object();

    public Iterator<E> iterator() {
        return map.keySet().iterator();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    public boolean add(E e) {
        // put returns the previous value, so add is true only when the element was absent.
        return map.put(e, PRESENT)==null;
    }

    public boolean remove(Object o) {
        return map.remove(o)==PRESENT;
    }

    public void clear() {
        map.clear();
    }


    /**
     * Must read exactly what the writer stored, in order: default fields, hasher, int capacity,
     * float load factor, int size, then size elements. The map type follows the runtime class, so
     * linked subclasses keep insertion order.
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException {
        // Read in any hidden serialization magic
        s.defaultReadObject();

        // Read in Hasher, capacity and loadfactor for theHashMap
        IHasher<E> hasher = (IHasher<E>)s.readObject();
        int capacity = s.readInt();
        float loadfactor = s.readFloat();
        
        //initialize the transient backing map; a linked map is used when
        // -- this is a theLinkedHashSet (or subclass of it)
        map=(
         (this instanceof theLinkedHashSet)
          ? new theLinkedHashMap<E,Object>(capacity,loadfactor,hasher) 
          : new theHashMap<E,Object>(capacity,loadfactor,hasher)
        );

        // Read in size
        int size = s.readInt();

        // Read in all elements in the proper order.
        for (int i=0; i<size; i++) {
            E e = (E) s.readObject();
            map.put(e, PRESENT);
        }
    }

    public Object clone() {
        try { 
            theHashSet<E> newSet = (theHashSet<E>) super.clone();
            // Cloning the map keeps the copy from sharing storage with the original.
            newSet.map = (theHashMap<E,Object>) map.clone();
            return newSet;
        } catch (CloneNotSupportedException e) { 
            throw new InternalError();
        }
    }
    
    @Override
    public boolean removeAll(Collection<?> delta) {
        boolean modified = false;
        for (Object o : delta) {
            // |= lets every element be tried, not just those up to the first removal.
            modified |= remove(o);
        }
        return modified;
    }
    
    @Override
    public int hashCode() {
        // Sums hasher.hash over the non-null elements; nulls add 0, and the result does not depend
        // on order.
        int hash=0;
        IHasher<Object> hasher = (IHasher<Object>)map.getHasher();
        for (Object o : this) {
            if (o != null) {
                hash += hasher.hash(o);
            }
        }
        
        return hash;
    }
    
    protected IHasher<E> getHasher() {
        return (IHasher<E>)map.getHasher();
    }
    
    /**
     * A set with a PtrHasher becomes an IdentityHashSet; any other hasher gives a
     * java.util.HashSet.
     */
    public java.util.Set<E> convert() {
        return (getHasher() instanceof PtrHasher)
         ? new IdentityHashSet<E>(this)
         : new HashSet(this);
    }
}
