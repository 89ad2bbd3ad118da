package merlin.util;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Observer;
import java.util.Set;

import melvotra.util.theObservable;

/**
 * Observable properties of a builder, manipulator or panel. Changes fired while paused are
 * collected and handed to the observers as one notification on the last resume; during a
 * notification the observers can ask which changes it holds and which object caused it.
 */
public class MerlinProps extends theObservable
{
	private int d_pauseCount = 0;
	private Object d_pauseSource = null;
	private final Set<Object> d_pending = new LinkedHashSet<Object>();
	private Set<Object> d_changes = Collections.emptySet();
	private Object d_source = null;
	private boolean d_locked = false;

	/**
	 * Records the changes and notifies the observers unless paused.
	 */
	public void firePropChanged(Object... changes)
	{
		d_pending.addAll(Arrays.asList(changes));
		if (d_pauseCount == 0)
			notifyChanges();
	}

	private void notifyChanges()
	{
		if (d_pending.isEmpty())
			return;
		Set<Object> outerChanges = d_changes;
		Object outerSource = d_source;
		d_changes = new LinkedHashSet<Object>(d_pending);
		d_source = d_pauseSource;
		d_pending.clear();
		d_pauseSource = null;
		try
		{
			setChanged();
			notifyObservers(d_changes);
		}
		finally
		{
			d_changes = outerChanges;
			d_source = outerSource;
		}
	}

	/** True when the current notification holds the change. */
	public boolean propChanged(Object change)
	{
		return d_changes.contains(change);
	}

	/** True when the current notification holds any of the changes. */
	public boolean aPropChanged(Object... changes)
	{
		for (Object c : changes)
		{
			if (d_changes.contains(c))
				return true;
		}
		return false;
	}

	/** The changes of the current notification. */
	public Set<Object> getChanges()
	{
		return d_changes;
	}

	public void pause()
	{
		d_pauseCount++;
	}

	/**
	 * Pauses; the notification given on resume names src as its source.
	 */
	public void pause(Object src)
	{
		d_pauseSource = src;
		pause();
	}

	public void resume()
	{
		if (--d_pauseCount == 0)
			notifyChanges();
	}

	/** True when src caused the current notification. */
	public boolean wasSource(Object src)
	{
		return d_source != null && d_source == src;
	}

	public Object getCurrentSource()
	{
		return d_source != null ? d_source : d_pauseSource;
	}

	/**
	 * Guards a property change against changes its own observers make in return: false while
	 * another change holds the lock.
	 */
	public boolean lock()
	{
		if (d_locked)
			return false;
		d_locked = true;
		return true;
	}

	public void release()
	{
		d_locked = false;
	}

	/**
	 * A weak reference to the properties an owner observes; setting it moves the owner's
	 * observation from the old properties to the new.
	 */
	public static class WeakRef<T extends MerlinProps>
	{
		private final Observer d_owner;
		private WeakReference<T> d_ref = new WeakReference<T>(null);

		public WeakRef(Observer owner)
		{
			d_owner = owner;
		}

		/** Returns false when p is already held. */
		public boolean set(T p)
		{
			T old = d_ref.get();
			if (old == p)
				return false;
			if (old != null)
				old.deleteWeakObserver(d_owner);
			d_ref = new WeakReference<T>(p);
			if (p != null)
				p.addWeakObserver(d_owner);
			return true;
		}

		public T val()
		{
			return d_ref.get();
		}

		public boolean isNull()
		{
			return d_ref.get() == null;
		}
	}
}
