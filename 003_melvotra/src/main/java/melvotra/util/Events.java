package melvotra.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Allows the publishing of events and the hiding of how they're dealt with.
 * <p>
 * Contains an event pause/resume counter. While this counter is positive,
 * notifications will not be sent.
 * </p>
 * <p>
 * Along with an Events instance is a map of objects indexed by the lowest class
 * of the object. Aswell, each class to which the event applies has a hierarchy
 * of interfaces and superclasses which have notification from the same event.
 * </p>
 */

public class Events {

	private final Set<IEventObserver> d_observers;

	private final Map<Class, EventChannel> d_typeChannelMap;
	private final Map<Class, Set<EventChannel>> d_superclassChannelMap;

	/**
	 * Pause depth. d_lastListeningPos is the depth at which listening comes back. For example,
	 * pause(true), pause(false), pause(true) gives a counter of 3 and a position of 1, and the
	 * second resume brings the counter to 1 and turns listening back on.
	 */
	private int d_pauseCounter = 0;
	private boolean d_listening = true;
	private int d_lastListeningPos = 0;
	private boolean d_changed = false;

	public Events() {
		d_observers = new WeakHashSet<IEventObserver>();
		d_typeChannelMap = new HashMap<Class, EventChannel>();
		d_superclassChannelMap = new HashMap<Class, Set<EventChannel>>();
	}

	public boolean isListening() {
		return d_listening;
	}

	public void addObserver(IEventObserver o) {
		d_observers.add(o);
	}

	public void removeObserver(IEventObserver o) {
		d_observers.remove(o);
	}

	public void clearObservers() {
		d_observers.clear();
	}

	/**
	 * Drops all channels along with their pending changes. Channels are recreated on the next
	 * event.
	 */
	public void resetEvents() {
		d_typeChannelMap.clear();
		d_superclassChannelMap.clear();
	}

	@SuppressWarnings("unchecked")
	public <T> Set<EventChannel<? extends T>> getAffectedChannels(Class<T> type,
			Class... exclusions) {
		Set<EventChannel<? extends T>> affectedChannels = new IdentityHashSet<EventChannel<? extends T>>();

		// Channels are registered under every supertype of their class, so this finds the channels
		// of type and of all its subtypes. Only channels with pending changes are kept.
		Set<EventChannel> channels = d_superclassChannelMap.get(type);
		if (channels != null) {
			for (EventChannel channel : channels) {
				if (channel.hasChanged())
					affectedChannels.add(channel);
			}
		}

		// An exclusion removes the channels of that class and of all its subtypes.
		for (Class exclusion : exclusions) {
			Set<EventChannel> exlChannels = d_superclassChannelMap
					.get(exclusion);
			if (exlChannels != null) {
				affectedChannels.removeAll(exlChannels);
			}
		}

		return affectedChannels;
	}

	public boolean isChannelAffected(Class type) {
		return !getAffectedChannels(type).isEmpty();
	}

	public void pause() {
		pause(true);
	}

	/**
	 * Opposite to the resume method
	 * 
	 * @see Events#resume
	 * @param listenToEvents
	 */
	public void pause(boolean listenToEvents) {
		d_pauseCounter++;

		// Once a pause stops listening, nested pauses stay non-listening and do not move the
		// listening position.
		if (!d_listening)
			return; // Ignore pauses inside pauses
		else
			d_listening = listenToEvents;

		if (d_listening)
			d_lastListeningPos = d_pauseCounter;
	}

	/**
	 * Subtracts one from the fire notification counter. If it becomes zero, fire
	 * the notification if there are pending changes, otherwise do nothing; see
	 * <code>willFireOnResume</code>.
	 * 
	 * @see Events#pause
	 * @return True if notifications were fired.
	 */
	public boolean resume() {
		assert d_pauseCounter > 0;

		// Still inside a non-listening pause, so only the counter drops. Listening returns when
		// the counter reaches the listening position, and no notification fires from this branch.
		if (d_pauseCounter > d_lastListeningPos) {
			--d_pauseCounter;
			if (d_pauseCounter == d_lastListeningPos) {
				d_listening = true;
			}
			return false;
		} else {
			--d_pauseCounter;
			--d_lastListeningPos;// The notification count fired should never
			// be lower than the non-listening count;
			// when listening resumes it starts at zero.
			// This is done by subtracting the same number from each, as they
			// begin equal regardless of the true number
			return tryFireNotification();
		}
	}

	/**
	 * Indicates if there is a pending notification waiting on a call to
	 * <code>resume</code>.
	 */
	public boolean willFireOnResume() {
		// True only when the next resume is the outermost one and a change is pending.
		if (d_pauseCounter == 1 && d_changed)
			return true;
		else
			return false;
	}

	private boolean d_tryFireLock = false;

	/**
	 * While the observers run, the changes they record go here rather than into the channels being
	 * dispatched, and are sent in the notification that follows.
	 */
	private Map<Class, EventChannel> d_pendingChannelMap = null;

	/**
	 * Fires update event to any listeners if there have been any changes. All
	 * is accomplished in a manner which ensures only the outer-most call of
	 * this method will go through and clean up observers. Therefore event
	 * channels may expect to receive notifications from all changes since the
	 * last time they were called.
	 */
	private boolean tryFireNotification() {
		// Fires only at depth zero with a pending change. While paused, changes stay pending until
		// the outermost resume.
		if (d_pauseCounter != 0 || !d_changed)
			return false; // Nothing to notify
		if (d_tryFireLock)
			return false; // We already exist higher up
		// in the method calling structure, so
		// must stop here
		else
			d_tryFireLock = true;

		// At this point we know we are the outermost possible call to be
		// asking to fire a notification
		try {
			fireNotification();

			// Clean up notification data
			for (EventChannel channel : d_typeChannelMap.values()) {
				// Buffers are cleared only after every observer's update has run.
				channel.eventDispatched();
			}

			d_changed = false;
			replayPendingChanges();
		} finally {
			d_tryFireLock = false;
			d_pendingChannelMap = null;
		}
		// The changes the observers made go out in a notification of their own.
		tryFireNotification();
		return true;
	}

	/**
	 * Records the changes the observers made during the last notification in the cleared channels,
	 * which sets d_changed if there are any.
	 */
	@SuppressWarnings("unchecked")
	private void replayPendingChanges() {
		Map<Class, EventChannel> pending = d_pendingChannelMap;
		d_pendingChannelMap = null;
		if (pending == null)
			return;
		for (EventChannel channel : pending.values()) {
			added(channel.getAddedObjs());
			removed(channel.getRemovedObjs());
			for (Map.Entry<Object, Set> change : ((Map<Object, Set>) channel.getChanges()).entrySet())
				changed(change.getValue(), change.getKey());
		}
	}

	protected void fireNotification() {
		d_pendingChannelMap = new HashMap<Class, EventChannel>();
		for (IEventObserver observer : d_observers) {
			observer.update(this);
		}
	}

	public Collection<EventChannel> getChannels() {
		return d_typeChannelMap.values();
	}

	public boolean added(Object obj) {
		// While not listening, events are dropped rather than queued, and nothing fires for them
		// later.
		if (!d_listening)
			return false;
		return tryChange(getSpecificChannel(obj).added(obj));
	}

	public boolean added(Object... objs) {
		if (!d_listening)
			return false;
		boolean changed = false;
		for (Object obj : objs) {
			// Each object goes to the channel of its exact runtime class, and tryChange runs once
			// for the whole batch.
			if (getSpecificChannel(obj).added(obj))
				changed = true;
		}

		return tryChange(changed);
	}

	public boolean added(Collection<?> objs) {
		if (!d_listening)
			return false;
		boolean changed = false;
		for (Object obj : objs) {
			if (getSpecificChannel(obj).added(obj))
				changed = true;
		}

		return tryChange(changed);
	}

	public boolean removed(Object obj) {
		if (!d_listening)
			return false;
		return tryChange(getSpecificChannel(obj).removed(obj));
	}

	public boolean removed(Object... objs) {
		if (!d_listening)
			return false;
		boolean changed = false;
		for (Object obj : objs) {
			if (getSpecificChannel(obj).removed(obj))
				changed = true;
		}

		return tryChange(changed);
	}

	public boolean removed(Collection<?> objs) {
		if (!d_listening)
			return false;
		boolean changed = false;
		for (Object obj : objs) {
			if (getSpecificChannel(obj).removed(obj))
				changed = true;
		}

		return tryChange(changed);
	}

	public boolean changed(Object obj, Object... changes) {
		if (!d_listening)
			return false;
		return tryChange(getSpecificChannel(obj).changed(obj, changes));
	}

	public boolean changed(Collection<?> objs, Object... changes) {
		if (!d_listening)
			return false;
		boolean changed = false;
		for (Object obj : objs) {
			if (getSpecificChannel(obj).changed(obj, changes))
				changed = true;
		}

		return tryChange(changed);
	}

	private EventChannel getSpecificChannel(Object o) {
		// A null object throws here.
		Class type = o.getClass();
		EventChannel ec;
		if (d_pendingChannelMap != null) {
			if ((ec = d_pendingChannelMap.get(type)) == null)
				d_pendingChannelMap.put(type, ec = new EventChannel(type));
			return ec;
		}
		if ((ec = d_typeChannelMap.get(type)) == null) { // This assignment
			// deliberate so no
			// repeat lookup

			ec = new EventChannel(type);
			d_typeChannelMap.put(type, ec);
			// Registering the channel under every supertype lets getAffectedChannels find it by
			// any of them.
			associateSuperclassesWithChannel(type, ec);
		}
		return ec;
	}

	private void associateSuperclassesWithChannel(Class clazz,
			EventChannel channel) {
		// Reached after Object and after interfaces, since getSuperclass() returns null for them.
		if (clazz == null)
			return;

		Set<EventChannel> channelSet;
		if ((channelSet = d_superclassChannelMap.get(clazz)) == null) {
			channelSet = new IdentityHashSet<EventChannel>();
			d_superclassChannelMap.put(clazz, channelSet);
		}
		channelSet.add(channel);

		associateSuperclassesWithChannel(clazz.getSuperclass(), channel);
		for (Class ifaceClass : clazz.getInterfaces()) {
			associateSuperclassesWithChannel(ifaceClass, channel);
		}
	}

	private boolean tryChange(boolean changed) {
		if (changed) {
			d_changed = true;
			return tryFireNotification();
		} else
			return false;
	}

}
