/*
 * Holds the settings for dropping a single occupant into the model: the current profile, an
 * optional name, a candidate location and the room that location falls in. setLocation snaps the
 * requested point with findValidOccLocation, using the profile's widest diameter as the clearance.
 * It records a room only when the spot is clear, and createAgent refuses to build an agent without
 * that room. createAndAddAgent queues the insertion, with an undo entry, on the worker thread and
 * then draws a fresh seed. As an event observer it moves to the first remaining profile whenever
 * its own profile is removed from the data.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.EgressAgent;
import merlin.data.IEgressOccupiable;
import merlin.data.MerlinData;
import merlin.data.OccLocation;
import merlin.data.OccProfile;
import merlin.data.stat.ICurve;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 *	This class keeps track of the agent profile and location and manages
 *	dropping new agents into the model.
 */
public class AgentDropper extends MerlinProps implements IEventObserver {

	public static final Object	NAME_CHANGED = "AgentDropper.NAME_CHANGED";
	public static final Object	LOC_CHANGED = "AgentDropper.LOC_CHANGED";
	public static final Object	CREATE_AGENT = "AgentDropper.CREATE_AGENT";
	public static final Object	PROFILE_CHANGED = "AgentDropper.PROFILE_CHANGED";

	private final MerlinData								d_data;

	private OccProfile							d_currentProfile;
	private String							d_name;
	private UnitPoint3D 					d_location = new UnitPoint3D( 0.0, 0.0, 0.0, SI.METER );
	private IEgressOccupiable				d_room = null;
	private long							d_profileSeed;		//	will use new seed on next occ created.

	public AgentDropper( MerlinData data ) {
		d_data = data;
		// The seed is drawn up front and handed to each new agent; createAndAddAgent replaces it
		// only after an agent was actually built.
		d_profileSeed = OccProfile.newSeed();
		// Takes the first profile in the data, so at least one profile must exist or next() throws
		// NoSuchElementException.
		d_currentProfile = (OccProfile) d_data.profiles.getMembers().iterator().next();
		d_name = null;	// auto-name by default..
		d_data.getEvents().addObserver( this );
	}

	public void setProfile( OccProfile profile ) {
		if ( !lock() ) return;
		d_currentProfile = profile;
		firePropChanged( PROFILE_CHANGED );
		release();
	}

	/**
	 * Reacts only when the current profile is among an OccProfile channel's removed objects. It
	 * then switches to the first remaining profile and stops, because one reset is enough.
	 */
	public void update( Events events ) {
		for ( Iterator modifiedIt = events.getAffectedChannels( OccProfile.class, new Class[] {} ).iterator(); modifiedIt
				.hasNext(); ) {
			EventChannel chan = (EventChannel) modifiedIt.next();
			if ( !chan.getRemovedObjs().contains( d_currentProfile ) ) continue;
			assert !d_data.profiles.isEmpty();
			setProfile( d_data.profiles.getMembers( OccProfile.class ).iterator().next() );
			break;
		}
	}

	public long getProfileSeed()		{	return d_profileSeed;	}
	public OccProfile getProfile()	{	return d_currentProfile;	}
	public boolean canCreate()				{	return d_room != null;	}

	public void setName( String name ) {
		if ( !lock() ) return;
		d_name = name;
		firePropChanged( NAME_CHANGED );
		release();
	}

	public String getName() {	return d_name;	}

	public void setLocation( UnitPoint3D p ) {
		if ( !lock() ) return;
		OccLocation loc = d_data.findValidOccLocation( p.getPoint3dValue(Geometry.LENGTH_UNIT), getShoulderWidth(), true, true, false );
		// If the point has no room, overlaps another agent or overlaps a wall, the raw point is
		// kept and the room is cleared, which makes canCreate false and createAgent return null.
		if ( loc.room == null || loc.isOverlappingAgents() || loc.overlapsWalls ) {
			d_location = p;
			d_room = null;
		}
		else {
			// Converts the snapped point from Geometry.LENGTH_UNIT back into the unit of the point
			// passed in, so getLocation answers in that same unit.
			d_location = UnitPoint3D.convert( loc.point, Geometry.LENGTH_UNIT, p.getUnit() );
			d_room = loc.room;
		}
		firePropChanged( LOC_CHANGED );
		release();
	}

	public UnitPoint3D getLocation() {	return d_location;	}

	public IEgressOccupiable getRoom() {	return d_room;	}

	public OccLocation getOccLocation() {
		return new OccLocation( d_room, Collections.EMPTY_LIST, false, d_location.getPoint3dValue(Geometry.LENGTH_UNIT) );
	}

	public UnitDouble getShoulderWidth() {
		ICurve diamDist = (ICurve) d_currentProfile.getProperty( OccProfile.PROP_DIAMETER );
		// Uses the maximum of the diameter distribution, so the placement test in setLocation
		// leaves room for the widest occupant this profile can produce.
		return diamDist.getMax();
	}

	public EgressAgent createAgent() {
		if ( d_room == null ) return null;
		final EgressAgent ret = new EgressAgent( d_currentProfile, d_profileSeed );
		// An unseeded Random picks the sex for each agent; it is used only to choose between the
		// name generator's two name lists.
		boolean isMale = (new Random()).nextBoolean();
		ret.setName( d_data.occNameGen.nextName( isMale ) );
		ret.setLocation( getOccLocation() );
		return ret;
	}

	public void createAndAddAgent() {
		final EgressAgent agent = createAgent();
		if (agent == null) {
			return;
		}
		// Reseeds before the worker op runs, so the next agent gets its own seed even while this
		// one is still waiting to be inserted.
		d_profileSeed = OccProfile.newSeed();
		final MerlinData data = MerlinApp.getApp().getData();
		data.pushWorkerOp(new Runnable(){ public void run(){
			data.beginWrite();
			try {
				Undo.begin(Intl.__("New Occupant"));
				// The undo entry is recorded before the agent is added, so undoing "New Occupant"
				// deletes it again.
				Undo.insertUndoEntry_delete(d_data, d_data.agents, agent);
				d_data.agents.add(agent);
				d_data.selection.set(agent);
				Undo.end(data);
			}
			finally { data.endWrite(); }
		}});
		// CREATE_AGENT fires right after the op is queued, not after the worker has inserted the
		// agent.
		pause();
			firePropChanged( CREATE_AGENT );
		resume();
	}

}
