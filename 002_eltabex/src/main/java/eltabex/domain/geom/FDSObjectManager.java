/*
 * Presents the objects of type T held under one composite root as a managed collection.
 * Membership, size, iteration and arrays all come from the root: either its direct children only
 * or, when deep is set, nested composites too. Adds, uniqueness checks and domain access are
 * passed to the root as tasks or calls, while removals go to each object's own parent. When a
 * manager is read back from an EltaBex stream older than version 31, the legacy root is converted
 * and its parent links are rebuilt, because removal depends on getParent.
 */
package eltabex.domain.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.managers.APyroManager;
import eltabex.io.EltaBexObjectInputStream;

import melvotra.util.CompositeTask;
import melvotra.util.Task;

public class FDSObjectManager<T extends FDSObject> extends APyroManager<T> 
{
	static final long serialVersionUID = 1;
	
	private boolean d_deep;
	/**
	 * Declared as Object so that a legacy composite read from an old stream can sit here until
	 * readObject converts it; getRoot casts it back.
	 */
	private Object d_root;
	private final Class<T> d_type;
	
	public FDSObjectManager(FDSComposite root, boolean deep, Class<T> type)
	{
		super();
		
		d_root = root;
		d_deep = deep;
		d_type = type;
	}
	
	public Class<T> getType()
	{
		return d_type;
	}
	
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		
		// Only EltaBex streams older than version 31 hold the legacy composite. Any other stream
		// is read as is.
		if (s instanceof EltaBexObjectInputStream && ((EltaBexObjectInputStream)s).getVersion() < 31)
		{
			assert d_root instanceof eltabex.legacy.v31.domain.geom.FDSComposite;
			eltabex.legacy.v31.domain.geom.FDSComposite old = (eltabex.legacy.v31.domain.geom.FDSComposite)d_root;
			
			d_root = old.convert();
			// The converted tree gets its parent links from this walk, which taskRemoveAll later
			// uses through getParent.
			FDSObjectManager.restoreParents((FDSComposite)d_root);
		}
	}
	
	/**
	 * Recurses depth first and sets each child's parent to the composite that yields it, so every
	 * level of nesting is linked.
	 */
	private static void restoreParents(FDSComposite obj)
	{
		for (FDSObject child : obj)
		{
			child.setParent(obj);
			if (child instanceof FDSComposite)
				restoreParents((FDSComposite)child); 
		}
	}
	
	public boolean contains(T key)
	{
		return contains(getRoot(), key, d_deep);
	}
	/**
	 * Checks direct membership first and only descends into child composites when deep is true,
	 * returning on the first hit.
	 */
	private static boolean contains(FDSComposite root, FDSObject o, boolean deep)
	{
		if (root.contains(o))
			return true;
		if (deep)
			for (FDSObject child : root.toCollection())
				if (child instanceof FDSComposite && contains((FDSComposite)child, o, deep))
					return true;
		return false;
	}
	
	public T getExisting(T key)
	{
		// Returns the caller's own key when it is found, not a stored object that may be equal to
		// it.
		return contains(key) ? key : null;
	}
	
	public FDSComposite getRoot()
	{
		return (FDSComposite)d_root;
	}
	
	/**
	 * Counts by walking the full iterator, so each call rebuilds the filtered collection and costs
	 * time in proportion to its size.
	 */
	public int size()
	{
		int size = 0;
		for (@SuppressWarnings("unused") FDSObject o : this)
			size++;
		return size;
	}
	
	@SuppressWarnings("unchecked") public T[] toArray()
	{
		T[] result = (T[])Array.newInstance(d_type, size());
		return toArray(result);
	}
	
	/**
	 * The caller must pass an array at least size() long, or the index runs past the end and
	 * throws.
	 */
	public T[] toArray(T[] array)
	{
		int index = 0;
		for (T o : this)
			array[index++] = o;
		return array;
	}
	
	public Iterator<T> iterator()
	{
		return getRoot().toCollection(d_type, d_deep).iterator();
	}
	
	public boolean canMakeUnique(T pyroObject)
	{
		return getRoot().canMakeUnique(pyroObject);
	}
	public String describeObject(T pyroObject)
	{
		return getRoot().describeObject(pyroObject);
	}
	
	public Task taskAdd(T pyroObject)
	{
		return getRoot().taskAdd(pyroObject);
	}
	
	public Task taskAddAll(Collection<? extends T> pyroObjects)
	{
		return getRoot().taskAddAll(pyroObjects);
	}
	
	public Task taskMakeUnique(T pyroObject)
	{
		return getRoot().taskMakeUnique(pyroObject);
	}
	
	public void setDomain(PyroMod owner)
	{
		getRoot().setDomain(owner);
	}
	public PyroMod getDomain()
	{
		return getRoot().getDomain();
	}
	
	public Task taskRemove(final T pyroObject, final T replacement)
	{
		// Arrays.asList(null) gives a one-element list holding null, not a null list. A call with
		// no replacement therefore takes the paired branch and passes null to the parent, which is
		// the same call the null branch makes.
		return taskRemoveAll(Arrays.asList(pyroObject), Arrays.asList(replacement));
	}

	public Task taskRemoveAll(final List<? extends T> pyroObjects, final List<? extends T> replacements)
	{	
		// The tasks are built only when the composite task queues its runtime work, so each
		// object's parent is read at that moment, not when this method is called.
		return new CompositeTask<PyroMod>(getRoot().getDomain())
		{
			protected void queueBeginRuntimeTasks()
			{
				if (replacements == null)
				{
					for (FDSObject obj : pyroObjects)
					{
						final FDSComposite parent = obj.getParent();
						
						// objects without a parent are skipped
						if (parent != null)
							addTask(parent.taskRemove(obj, null));
					}
				}
				else
				{
					// Replacements pair with objects by position. If assertions are off and there
					// are fewer replacements than objects, replIt.next() throws
					// NoSuchElementException.
					assert replacements.size() == pyroObjects.size();
					Iterator<? extends T> replIt = replacements.iterator();
					for (FDSObject obj : pyroObjects)
					{
						final FDSObject replacement = (FDSObject)replIt.next();
						final FDSComposite parent = obj.getParent();
						
						// objects without a parent are skipped
						if (parent != null)
							addTask(parent.taskRemove(obj, replacement));
					}
				}
			}
		};
	}
}
