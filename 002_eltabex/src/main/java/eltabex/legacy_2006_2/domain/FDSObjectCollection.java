package eltabex.legacy_2006_2.domain;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * A read-only collection view of {@link FDSObject}s of a given type.  It can look only at the
 * given objects (shallow) or also into composites (deep), and there are shallow/deep versions
 * for several of its operations.
 * 
 * <br><b>NOTE</b> this collection does not support adding or removing elements.  Its size is
 * cached, so it may report stale data after the underlying collection changes--if you're in
 * doubt, request a fresh collection.
 * 
 * @see DeepFDSObjectIterator
 * @see FDSObjectIterator
 * @see #iterator()
 */
public class FDSObjectCollection<T extends FDSObject> implements Collection<T> {

  
  /**
   * Whether or not sub-elements are used in operations.
   */
  private final boolean d_deep;
  
  
  /**
   * The containing collection.
   */
  private final Collection<? extends FDSObject> d_objs;
  
  
  /**
   * The class of the items in this collection.
   */
  private final Class<T> d_type;
  
  
  /**
   * The number of elements counted the last time we had to, or -1.
   */
  private int d_size = -1;
  
  
  /**
   * Creates a deep collection.
   * 
   * @param objs
   * @param type
   */
  public FDSObjectCollection(Collection<? extends FDSObject> objs, Class<T> type) {
    this(objs, true, type);
  }
  
  
  /**
   * @param objs
   * @param deep
   * @param type
   */
  public FDSObjectCollection(Collection<? extends FDSObject> objs, boolean deep, Class<T> type) {
    d_deep = deep;
    d_objs = objs;
    d_type = type;
  }


  /**
   * Counts the elements through this collection's iterator; the count is cached after
   * the first call.
   * 
   * @see java.util.Collection#size()
   */
  public int size() {
    // The value -1 means "not counted yet". Once counted, the value is never reset, so later
    // changes to d_objs are not reflected.
    if (d_size == -1) {
      d_size = 0;
      
      // Counting uses the typed and possibly deep iterator. For example, two composites holding
      // three matching objects each, deep, give 6, while shallowSize gives 2.
      for (FDSObject o : this)
        d_size++;
    }
    
    return d_size;
  }
  
  
  /**
   * @return {@link #d_objs} 's current size
   */
  public int shallowSize() {
    return d_objs.size();
  }


  /**
   * 
   * @see java.util.Collection#isEmpty()
   */
  public boolean isEmpty() {
    // This walks the iterator instead of using the cached size, so the answer reflects the current
    // objects and the type filter.
    return !iterator().hasNext();
  }
  
  
  /**
   * Just calls isEmpty() on the contained objects.
   * @return {@link #d_objs} 's emptiness
   */
  public boolean shallowIsEmpty() {
    return d_objs.isEmpty();
  }


  /**
   * 
   * @see java.util.Collection#contains(java.lang.Object)
   */
  public boolean contains(Object o) {
    // The type filter is applied here, so only objects that iterator() can yield are reported.
    if (!d_type.isInstance(o))
      return false;
    return contains(d_objs, o, d_deep);
  }
  
  
  /**
   * An object is found if it is one of the given objects or, for a deep search, if a
   * composite among them contains it directly or in its sub-collection.
   */
  private static boolean contains(Collection<? extends FDSObject> objs, Object o, boolean deep) {
    // Matching uses identity (==), not equals().
    for (FDSObject obj : objs) {
      if (obj == o)
        return true;

      if (deep && obj instanceof FDSComposite) {
        FDSComposite comp = (FDSComposite)obj;
        // The cast requires o to be an FDSObject or null as soon as a composite is reached in a
        // deep search; otherwise ClassCastException is thrown.
        if (comp.contains((FDSObject) o))
          return true;
        if (contains(comp.toCollection(), o, deep))
          return true;
      }
    }
    
    return false;
  }
  

  /**
   * True if every element of the given collection is contained in this.
   * 
   * @see java.util.Collection#containsAll(java.util.Collection)
   */
  public boolean containsAll(Collection<?> c) {
    // An empty collection c returns true.
    for (Object o : c) {
      if (!contains(o))
        return false;
    }
    return true;
  }


  /**
   * 
   * @see java.util.Collection#iterator()
   */
  public Iterator<T> iterator() {
    return new FDSObjectTypeIterator<T>(d_objs, d_deep, d_type);
  }
  
  
  /**
   * Returns a deep iterator over the contained objects, regardless of type.
   * @return a new iterator.
   */
  public DeepFDSObjectIterator deepIterator() {
    // Unlike iterator(), this yields objects of every type.
    return new DeepFDSObjectIterator(d_objs);
  }
  
  
  /**
   * Returns an iterator over only the immediate sub-objects of this.
   * @return a new iterator.
   */
  public FDSObjectIterator shallowIterator() {
    return new FDSObjectIterator(d_objs, false);
  }


  /**
   * @return the elements of this collection
   */
  public Object[] toArray() {
    // The array size comes from the cached size(). If iteration now yields more elements than that
    // count, toArray(a) throws ArrayIndexOutOfBoundsException.
    Object[] arr = new Object[size()];
    return toArray(arr);
  }


  /**
   * 
   * @see java.util.Collection#toArray(Object[])
   */
  public <T2> T2[] toArray(T2[] a) {
    int index = 0;
    // The array is filled from index 0; a larger array of the same type is allocated if it is too small.
    if (a.length < size())
      a = (T2[]) Array.newInstance(a.getClass().getComponentType(), size());
    // Storing through Object[] throws ArrayStoreException if an element does not fit T2.
    Object[] coll = a;
    for (FDSObject obj : this)
      coll[index++] = obj;
    return a;
  }


  /**
   * not supported
   * 
   * @see java.util.Collection#add(java.lang.Object)
   */
  public boolean add(T o) {
    throw new UnsupportedOperationException();
  }


  /**
   * not supported
   * 
   * @see java.util.Collection#remove(java.lang.Object)
   */
  public boolean remove(Object o) {
    throw new UnsupportedOperationException();
  }


  /**
   * not supported
   * 
   * @see java.util.Collection#addAll(java.util.Collection)
   */
  public boolean addAll(Collection<? extends T> c) {
    throw new UnsupportedOperationException();
  }


  /**
   * not supported
   * 
   * @see java.util.Collection#removeAll(java.util.Collection)
   */
  public boolean removeAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }


  /**
   * not supported
   * 
   * @see java.util.Collection#retainAll(java.util.Collection)
   */
  public boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }


  /**
   * not supported
   * 
   * @see java.util.Collection#clear()
   */
  public void clear() {
    throw new UnsupportedOperationException();
  }
  
  
}
