package melvotra.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * A data structure to maintain a set of differences between collections of
 * objects of the same type. Replacements can be recorded by simply calling
 * remove then add. The user may also provide information about the nature of
 * the change, in the form of "change objects". These can be any type, allowing
 * the user to filter updates in the manner they choose.
 * </p>
 * <p>
 * An example of use is a GUI repainting only interesting objects. The GUI may
 * repaint only objects who's colour or positions has been changed, either in
 * response to user input or automated behaviour. To do this the GUI would look
 * to the changes for those objects who's colour or position has been modified.
 * Objects that have been added or removed are not recorded as changed.
 * </p>
 * <p>
 * This class is geared towards objects of one type.
 * </p>
 * 
 * @see #EVT_GENERAL
 */
public class EventChannel<ObjT> {

	/**
	 * An object that can be used as a change identifier, denoting a general
	 * change that might not apply to all the objects in the channel since the
	 * last update.
	 */
	public static final Object EVT_GENERAL = "EventChannel.EVT_GENERAL";

	/**
	 * Pending adds and removes, kept in insertion order. An object is never in both, because
	 * added() cancels a pending remove and removed() cancels a pending add.
	 */
	private Set<ObjT> d_adds = new LinkedIdentityHashSet<ObjT>();
	private Set<ObjT> d_removes = new LinkedIdentityHashSet<ObjT>();

	/**
	 * Maps each change object to the objects changed with it. A key is kept only while its set is
	 * non-empty, and hasChangedObjs(Object) and areChangesExclusiveTo rely on that.
	 */
	private Map<Object, Set<ObjT>> d_changeMap = new LinkedHashMap<Object, Set<ObjT>>();

	private final Class<ObjT> d_type;

	public EventChannel(Class<ObjT> objType) {
		d_type = objType;
	}

	public Class<ObjT> getObjectType() {
		return d_type;
	}

	/**
	 * True when this channel's objects are instances of type, meaning type is the channel's class
	 * or one of its superclasses or interfaces.
	 */
	public boolean handlesSubType(Class type) {
		return type.isAssignableFrom(d_type);
	}

	public boolean added(ObjT obj) {
		// A remove followed by an add of the same object is a replacement, so it is reported as a
		// general change, not an add. Adding the same object again returns true each time.
		if (!d_removes.remove(obj)) {
			d_adds.add(obj);
			return true;
		} else {
			return changed(obj);
		}
	}

	/**
	 * Every object is processed, and the result is true if any one of them produced an event.
	 */
	public boolean added(ObjT... objs) {
		boolean evtFired = false;
		for (ObjT obj : objs) {
			if (added(obj))
				evtFired = true;
		}
		return evtFired;
	}

	public boolean added(Collection<? extends ObjT> objs) {
		boolean evtFired = false;
		for (ObjT obj : objs) {
			if (added(obj))
				evtFired = true;
		}
		return evtFired;
	}

	/**
	 * Drops obj from every change set and removes any change key whose set becomes empty.
	 */
	private void removeChangesTo(ObjT obj) {
		Iterator<Map.Entry<Object, Set<ObjT>>> changeIt = d_changeMap
				.entrySet().iterator();
		while (changeIt.hasNext()) {
			Map.Entry<Object, Set<ObjT>> entry = changeIt.next();
			Set<ObjT> objs = entry.getValue();
			if (objs.remove(obj))
				if (objs.isEmpty())
					changeIt.remove();
		}
	}

	private void addChangeTo(ObjT obj, Object change) {
		Set<ObjT> changedObjs = d_changeMap.get(change);
		if (changedObjs == null) {
			changedObjs = new IdentityHashSet<ObjT>();
			d_changeMap.put(change, changedObjs);
		}
		changedObjs.add(obj);
	}

	/**
	 * Returns false when this cancels a pending add, since the net result is no event.
	 */
	public boolean removed(ObjT obj) {
		if (d_adds.remove(obj)) { // A pending add and this remove cancel out
			return false;
		}
		// A removed object is no longer reported as changed.
		removeChangesTo(obj);
		d_removes.add(obj);
		return true;
	}

	public boolean removed(ObjT... objs) {
		boolean evtFired = false;
		// |= is used rather than || so that every object is removed even after one returns true.
		for (ObjT obj : objs)
			evtFired |= removed(obj);
		return evtFired;
	}

	public boolean removed(Collection<? extends ObjT> objs) {
		boolean evtFired = false;
		for (ObjT obj : objs)
			evtFired |= removed(obj);
		return evtFired;
	}

	/**
	 * Indicates that the object <code>obj</code> has been changed with
	 * <code>changes</code>. An object can simultaneously be changed for many
	 * different reasons.
	 */
	public boolean changed(ObjT obj, Object... changes) {
		// Objects with a pending add or remove are not also recorded as changed, and false is
		// returned for them.
		if (d_adds.contains(obj) || d_removes.contains(obj))
			return false;
		else {
			// With no change objects given, the change is recorded under EVT_GENERAL.
			if (changes.length == 0) {
				addChangeTo(obj, EventChannel.EVT_GENERAL);
			} else {
				for (Object change : changes)
					addChangeTo(obj, change);
			}
			return true;
		}
	}

	public boolean changed(Collection<? extends ObjT> objs, Object... changes) {
		boolean evtFired = false;
		for (ObjT obj : objs) {
			evtFired |= changed(obj, changes);
		}
		return evtFired;
	}

	/**
	 * Gets the set of added objects for inspection. Note that although the set
	 * returned is unmodifiable, the objects crucially are not.
	 */
	public Set<ObjT> getAddedObjs() {
		// A read-only view over the live set, so it becomes empty when eventDispatched clears the
		// buffers.
		return Collections.unmodifiableSet(d_adds);
	}

	/**
	 * Gets the set of removed objects for inspection. Note that although the
	 * set returned is unmodifiable, the objects crucially are not.
	 */
	public Set<ObjT> getRemovedObjs() {
		return Collections.unmodifiableSet(d_removes);
	}

	/**
	 * Gets the map of objects indexed by the type of change. Note that although
	 * the map returned is unmodifiable, the sets are crucially not.
	 */
	public Map<Object, Set<ObjT>> getChanges() {
		return Collections.unmodifiableMap(d_changeMap);
	}

	public boolean hasAddedObjs() {
		return !d_adds.isEmpty();
	}

	public boolean hasRemovedObjs() {
		return !d_removes.isEmpty();
	}

	/**
	 * Returns true if there are more than 0 changes that have occurred; that
	 * is, at least one object has been changed for at least one type of change.
	 */
	public boolean hasChangedObjs() {
		return !d_changeMap.isEmpty();
	}

	/**
	 * Returns true if there are more than 0 objects that have been changed with
	 * the type <code>change</code>.
	 */
	public boolean hasChangedObjs(Object change) {
		if (d_changeMap.get(change) != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns the identity hash set of objects that have been changed for the
	 * change type <code>changes</code>. If the parameter is comprised of
	 * multiple changes then the objects that have been changed for any of
	 * those specified will be returned; with no change, all changed objects are
	 * returned. That is the result is a union of object sets changed with all
	 * change types specified.
	 * <p>
	 * Note that because the objects are not returned according to any order,
	 * the object <code>O_1</code>'s change will not necessarily precede
	 * <code>O_2</code>'s in the list.
	 * </p>
	 */
	public Set<ObjT> getChangedObjs(Object... changes) {
		return getChangedObjs(new IdentityHashSet<ObjT>(), changes);
	}

	/**
	 * Identical to <code>getChangedObjs(Object...)</code> but the objects are
	 * added to the supplied <code>set</code>, which is returned.
	 */
	public Set<ObjT> getChangedObjs(Set<ObjT> set, Object... changes) {
		if (changes.length == 0) {
			for (Set<ObjT> changedObjs : d_changeMap.values())
				set.addAll(changedObjs);
		} else {
			for (Object change : changes) {
				Set<ObjT> changedObjs = d_changeMap.get(change);
				if (changedObjs != null)
					set.addAll(changedObjs);
			}
		}
		return set;
	}

	/**
	 * Returns the set of objects that have been changed with change types
	 * other than the provided ones. Empty if there are no such changes.
	 */
	public Set<ObjT> getChangedNotOfType(Object... changes) {
		// Keeps only the change keys not listed. If none remain, a new empty set is returned.
		Set<Object> types = new IdentityHashSet<Object>(d_changeMap.keySet());
		types.removeAll(Arrays.asList(changes));
		if (types.isEmpty()) {
			return new HashSet<ObjT>(0);
		} else {
			return getChangedObjs(types.toArray());
		}
	}

	/**
	 * Gets the objects that have been modified using a certain change object.
	 * 
	 * @param change
	 * @return The set of objects modified with change event
	 *         <code>change</code>. Empty if it doesn't apply to any objects.
	 */
	public Set<ObjT> getChangedObjs(Object change) {
		// A call to getChangedObjs with exactly one argument binds here, not to the varargs form.
		// When the change is present this returns the internal set itself, so writes to it alter
		// the channel. The empty fallback is a new, detached set.
		Set<ObjT> changedObjs = d_changeMap.get(change);
		if (changedObjs == null)
			return new HashSet<ObjT>(0);
		else
			return changedObjs;
	}

	/**
	 * Indicates whether the specified object has been changed for any reason.
	 * 
	 * @return True if the object has been changed for any reason.
	 */
	public boolean isChanged(ObjT obj) {
		for (Set<ObjT> changedObjs : d_changeMap.values()) {
			if (changedObjs.contains(obj))
				return true;
		}
		return false;
	}

	public boolean containsChange(Object change) {
		return d_changeMap.containsKey(change);
	}

	/**
	 * Returns true if there are any objects added, removed, or that have been
	 * modified.
	 */
	public boolean hasChanged() {
		if (d_adds.isEmpty() && d_removes.isEmpty() && d_changeMap.isEmpty())
			return false;
		else
			return true;
	}

	/**
	 * Returns true if there is at least one add, no removes and no changes.
	 */
	public boolean areAddsOnly() {
		if (!d_adds.isEmpty() && d_removes.isEmpty() && d_changeMap.isEmpty())
			return true;
		else
			return false;
	}

	/**
	 * Returns true if there is at least one removed object, no additions and no
	 * modifications.
	 */
	public boolean areRemovesOnly() {
		if (d_adds.isEmpty() && !d_removes.isEmpty() && d_changeMap.isEmpty())
			return true;
		else
			return false;
	}

	/**
	 * Returns true if there are changes and no adds or removes. Note that just
	 * as one cannot make strict guarantees about the number of adds or removes,
	 * one cannot make any strict guarantees about the frequency or nature of
	 * changes. However, if there is at least one change recorded, because there
	 * was at least one {@link #changed(Object, Object...) notification} then
	 * this change was one reported by the user.
	 */
	public boolean areChangesOnly() {
		if (d_adds.isEmpty() && d_removes.isEmpty() && !d_changeMap.isEmpty())
			return true;
		else
			return false;
	}

	/**
	 * Returns true if and only if all the changes are of type
	 * <code>change</code>
	 */
	public boolean areChangesExclusiveTo(Object change) {
		// Needs exactly one change key. With no changes recorded this returns false, unlike the
		// Set overload.
		if (d_changeMap.size() != 1)
			return false;
		else if (d_changeMap.containsKey(change))
			return true;
		else
			return false;
	}

	/**
	 * Returns true if and only if all changes type are used by
	 * <code>changes</code> and nothing else. false otherwise.
	 */
	public boolean areChangesExclusiveTo(Object... changes) {
		// A call with a single argument binds to the Object overload above, not to this one.
		return areChangesExclusiveTo(Sets.fromArrayIHS(changes));
	}

	/**
	 * Returns true if and only if all changes type are used by the elements of
	 * <code>changes</code> and nothing else. false otherwise.
	 */
	public boolean areChangesExclusiveTo(Set<Object> changes) {
		// Returns true when no changes are recorded.
		for (Object existingChange : d_changeMap.keySet()) {
			if (!changes.contains(existingChange))
				return false;
		}
		return true;
	}

	/**
	 * Called by the <code>Events</code> class when an event announcement is
	 * finished in order to notify the <code>EventChannel</code> that its buffer
	 * may be cleared.
	 */
	protected void eventDispatched() {
		// All three buffers are cleared together, and views handed out earlier become empty.
		d_adds.clear();
		d_removes.clear();
		d_changeMap.clear();
	}

	@Override
	public String toString() {
		return "EventChannel of " + d_type;
	}

}
