package eltabex.legacy_2006_2.domain;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/** A Collection adapter for Eltabex managers.
    @param <K> Key of EltaBex manager
    @param <V> Available EltaBex objects managed by this adapter */
public class PyroCollection<K, V extends IPyroObject> implements Collection<V>
{
	/**
	 * This is a read-only view. Size, contents and iteration come from the manager at each call,
	 * and every mutating method throws UnsupportedOperationException.
	 */
	private IPyroManager<K, V> d_manager;
	
	public PyroCollection(IPyroManager<K, V> manager)
	{
		d_manager = manager;
	}

    public int size()
    {
	    
		return d_manager.size();
    }

    public boolean isEmpty()
    {
	    return d_manager.isEmpty();
    }

    /** Will throw <code>ClassCastException</code> if key is not correct type.
        @param key will try to convert to <K> value of this collection to check
        @see IPyroManager#getKClass() */
    public boolean contains(Object key)
    {
    	Class<K> keyType = d_manager.getKClass();
    	return d_manager.contains(keyType.cast(key));
    }

	/** Will throw <code>ClassCastException</code> if any key is not correct type.
        @param keys will try to convert each object to <K> value of this collection
                    to check
        @see IPyroManager#getKClass() */
    public boolean containsAll(Collection<?> keys)
    {
    	Class<K> keyType = d_manager.getKClass();
    	// Returns true for an empty collection and stops at the first key the manager lacks.
    	for (Object k : keys)
    		if (!d_manager.contains(keyType.cast(k)))
    			return false;
    	
    	return true;
    }

    public Iterator<V> iterator()
    {
	    return d_manager.iterator();
    }

    public Object[] toArray()
    {
	    return d_manager.toArray();
    }

    public <T> T[] toArray(T[] a)
    {
    	// Fills a from index zero and returns a itself when it has room for every managed object,
    	// otherwise a new array of the same runtime type.
    	int size = d_manager.size();
    	if (a.length < size)
    		a = Arrays.copyOf(a, size);
    	int i = 0;
    	for (V o : d_manager)
    		a[i++] = (T) o;
    	if (i < a.length)
    		a[i] = null;
    		
	    return a;
    }

    public boolean add(V pyroObject)
    {
	    throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection<? extends V> pyroObjects)
    {
	    throw new UnsupportedOperationException();
    }

    public boolean remove(Object key)
    {
	    throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> objs)
    {
	    throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> keys)
    {
	    throw new UnsupportedOperationException();
    }

    public void clear()
    {
    	throw new UnsupportedOperationException();
    }
}
