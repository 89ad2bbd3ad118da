package merlin.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.SetMetrics;

/**
 * The selected objects of a model. Every change is announced as a SELECTION_CHANGED event on the
 * object concerned.
 */
public class MerlinSelectionModel implements Serializable
{
	static final long serialVersionUID = 1;

	private final SetMetrics d_sel = new SetMetrics();
	private transient MerlinData d_domain;

	public void setDomain(MerlinData domain)
	{
		d_domain = domain;
	}

	private void fire(Object obj)
	{
		if (d_domain != null)
			d_domain.getEvents().changed(obj, MerlinData.SELECTION_CHANGED);
	}

	private void pause()
	{
		if (d_domain != null)
			d_domain.pauseUpdates();
	}

	private void resume()
	{
		if (d_domain != null)
			d_domain.resumeUpdates();
	}

	public void select(Object obj)
	{
		if (edit(true, obj))
			fire(obj);
	}

	public void selectAll(Collection<?> objs)
	{
		pause();
		for (Object obj : objs)
			select(obj);
		resume();
	}

	public void deselect(Object obj)
	{
		if (edit(false, obj))
			fire(obj);
	}

	/**
	 * Worker ops change the selection while the event thread reads it: changes and reads hold this
	 * object's lock, and events fire after it is released.
	 */
	private synchronized boolean edit(boolean add, Object obj)
	{
		return add ? d_sel.add(obj) : d_sel.remove(obj);
	}

	public void deselectAll(Collection<?> objs)
	{
		pause();
		for (Object obj : objs)
			deselect(obj);
		resume();
	}

	public void clear()
	{
		deselectAll(getSelected(Object.class));
	}

	/** Makes obj the only selected object. */
	public void set(Object obj)
	{
		pause();
		clear();
		select(obj);
		resume();
	}

	/** Makes objs the selection. */
	public void set(Collection<?> objs)
	{
		pause();
		clear();
		selectAll(objs);
		resume();
	}

	public synchronized boolean isSelected(Object obj)
	{
		return d_sel.contains(obj);
	}

	public synchronized boolean isEmpty()
	{
		return d_sel.isEmpty();
	}

	/** True when no selected object is an instance of one of the classes. */
	public synchronized boolean isEmpty(Class<?>... classes)
	{
		return d_sel.getNum(classes) == 0;
	}

	/** True when neither the selection nor anything below it holds an instance of cls. */
	public boolean isDeepEmpty(Class<?> cls)
	{
		return getDeepSelected(cls).isEmpty();
	}

	/** True when something is selected and every selected object is one of the classes. */
	public synchronized boolean isExclusive(Class<?>... classes)
	{
		return d_sel.isExclusive(classes);
	}

	public synchronized int getSelectionCount()
	{
		return d_sel.getNum(Object.class);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> Set<T> getSelected(Class<? extends T>... classes)
	{
		return d_sel.filter((Class[]) classes);
	}

	/**
	 * The selected objects and all objects below them in the model hierarchy that are instances of
	 * one of the classes.
	 */
	@SuppressWarnings("unchecked")
	public <T> Set<T> getDeepSelected(Class<? extends T>... classes)
	{
		Set<T> found = new LinkedIdentityHashSet<T>();
		for (Object obj : getSelected(Object.class))
			collect(obj, classes, (Set<Object>) found);
		return found;
	}

	/** The selected objects with their children, as far as they are instances of cls. */
	public <T> Set<T> getSelectedWithChildren(Class<T> cls)
	{
		return getDeepSelected(cls);
	}

	private void collect(Object obj, Class<?>[] classes, Set<Object> found)
	{
		for (Class<?> cls : classes)
		{
			if (cls.isInstance(obj))
			{
				found.add(obj);
				break;
			}
		}
		if (d_domain != null)
		{
			for (Object child : d_domain.hierarchy.getChildren(obj))
				collect(child, classes, found);
		}
	}

	/** Sets the selection to that of another selection model. */
	public void restoreFrom(Object obj)
	{
		set(((MerlinSelectionModel) obj).getSelected(Object.class));
	}
}
