/*
 * Records a point where occupants may stand: its room, whether it overlaps walls, and the set of
 * agents already overlapping it. The agent set is the only mutable state. It uses an immutable
 * shared empty set while empty, and add and remove swap it for a linked identity set and back.
 * Equality and hashing cover all four parts, so a location's hash changes as agents are added or
 * removed.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;

import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
This class represents a point in pedestrian space at which occupants can reside.<br>
<br>
Locations are defined by the following:<ul>
<li>Room</li>
<li>Position</li>
<li>Overlapping walls (true or false)</li>
<li>Other agents overlapping the same point</li>
</ul><br>
*/
public class OccLocation implements Serializable, Cloneable {
	static final long serialVersionUID = 1;
	
	public final IEgressOccupiable room;
	public final boolean overlapsWalls;
	public final Point3d point;
	private Set<EgressAgent> overlappingOccs;
	
	public OccLocation(Point3d point) {
		this(null, Collections.<EgressAgent>emptyList(), false, point);
	}
	
	public OccLocation(IEgressOccupiable room,
							 Collection<EgressAgent> overlapping,
							 boolean overlapsWalls,
							 Point3d point) {
		this.room = room;
		this.point = point;
		this.overlapsWalls = overlapsWalls;
		// Agents are kept by identity and in insertion order; the caller's collection is copied,
		// not kept.
		overlappingOccs = overlapping.isEmpty() 
						  ? Collections.<EgressAgent>emptySet()
						  : new LinkedIdentityHashSet<EgressAgent>(overlapping);
	}
	
	@Override
	public Object clone() {
		try {
			final OccLocation result = (OccLocation) super.clone();
			// Without this copy the clone would share the agent set, and add or remove on one
			// location would change the other.
			result.overlappingOccs = new LinkedIdentityHashSet<EgressAgent>(overlappingOccs);
			return result;
		} catch (final CloneNotSupportedException cne) {
			assert false;
			return null;
		}
	}
	
	@Override
	public int hashCode() {
		return point.hashCode() + overlappingOccs.hashCode() + theUtil.hashCode(overlapsWalls)
		 	   + ((room == null) ? 0 : room.hashCode());
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == this) return true;
		if (!(other instanceof OccLocation)) return false;
		final OccLocation oc = (OccLocation) other;
		return theUtil.equal(oc.room, room)
			   && oc.point.equals(point) 
			   && oc.overlapsWalls == overlapsWalls
			   && oc.overlappingOccs.equals(overlappingOccs);
	}
	
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Guarantees a non-null set even if the stream supplied none, since every method
		// dereferences it.
		if (overlappingOccs == null) 
			overlappingOccs = Collections.emptySet();
	}
	
	public boolean isOverlappingAgents() {
		return !overlappingOccs.isEmpty();
	}
	
	/**
	 * Returns the live set, which is immutable while empty; change membership through add and
	 * remove instead.
	 */
	public Set<EgressAgent> getOverlappingAgents() {
		return overlappingOccs;
	}
	
	public boolean add(EgressAgent occ) {
		// The empty set is immutable, so a mutable set must replace it before the first add.
		if (overlappingOccs.isEmpty())
			overlappingOccs = new LinkedIdentityHashSet<EgressAgent>();
		return overlappingOccs.add(occ);
	}
	
	public boolean remove(EgressAgent occ) {
		if (overlappingOccs.remove(occ)) {
			// Returns to the shared empty set once the last agent leaves.
			if (overlappingOccs.isEmpty())
				overlappingOccs = Collections.emptySet();
			return true;
		}
		else
			return false;
	}
	
	@Override
	public String toString() {
		return point.toString();
	}
}
