/*
 * Holds the settings for filling picked areas with many occupants: the profile, a count and a
 * spacing mode, the last two kept in an OccupancySpec taken from the data defaults. The chosen
 * count lives in d_occType and reaches the spec only when createRect calls fixOccSpec. createRect
 * queues a worker op that places agents under a read lock and may ask the user how to handle a
 * shortfall. It then hands the result to distributeAgents under a write lock. Like the
 * single-agent dropper, it falls back to the first remaining profile when its profile is removed.
 */
package merlin.builders;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

import merlin.actions.OverlapUtil;
import merlin.data.ConstOccCount;
import merlin.data.IOccCount;
import merlin.data.MerlinData;
import merlin.data.OccProfile;
import merlin.data.Occupancy;
import merlin.data.OccupancySpec;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.geometry.nmt.Model;
import melvotra.units.UnitDouble;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/**
 *	This class keeps track of the agent profile, count and spacing and manages
 *	dropping groups of new agents into areas of the model.
 */
public class AgentRectDropper extends MerlinProps implements IEventObserver {
	
	public static final Object	COUNT_CHANGED = "AgentRectDropper.COUNT_CHANGED";
	public static final Object	SPACING_CHANGED = "AgentRectDropper.SPACING_CHANGED";
	public static final Object	PROFILE_CHANGED = "AgentRectDropper.PROFILE_CHANGED";

	private final MerlinData d_data;

	private OccupancySpec d_occupancy;
	
	/**
	 * Time limit and try count passed unchanged to every populateAreas call.
	 */
	public UnitDouble d_searchTimeout = new UnitDouble( 0.125, SI.SECOND );
	public int d_maxNumTries = 200;
	
	public OccProfile d_currentProfile;
	
	/**
	 * The user's count choice; setOccCount changes only this field and leaves the spec untouched
	 * until fixOccSpec copies it across.
	 */
	private IOccCount d_occType;
	
	public AgentRectDropper( MerlinData data ) {
		d_data = data;
		d_occupancy = d_data.getDefaultOccupancySpec();
		// The spec and d_occType each start with their own constant count of 10.
		d_occupancy.setOccCount( new ConstOccCount(10) );
		d_occupancy.setSpacing( OccupancySpec.OCCSPAC_RANDOM );
		d_occType = new ConstOccCount(10);
		d_currentProfile = d_data.profiles.getMembers( OccProfile.class ).iterator().next();
		d_data.getEvents().addObserver( this );
	}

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

	public OccProfile getProfile()	{	return d_currentProfile;	}
	
	public void setProfile( OccProfile profile ) {
		if ( !lock() ) return;
		d_currentProfile = profile;
		firePropChanged( PROFILE_CHANGED );
		release();
	}

	public IOccCount getOccCount() {	return d_occType;	}
	
	public void setOccCount( IOccCount occCount ) {
		if ( !lock() ) return;
		d_occType = occCount;
		firePropChanged( COUNT_CHANGED );
		release();
	}

	public int getSpacing() {	return d_occupancy.getSpacing();	}
	
	public void setSpacing( int spacing ) {
		if ( !lock() ) return;
		d_occupancy.setSpacing( spacing );
		firePropChanged( SPACING_CHANGED );
		release();
	}
	
	/**
	 * Must run before populating, or the spec would still hold the count from the previous
	 * createRect.
	 */
	private void fixOccSpec() {
		d_occupancy.setOccCount( d_occType );
	}
	
	public void createRect( final Collection<Model> pgeoms ) {
		fixOccSpec();
		d_data.pushWorkerOp( new Runnable() {
			public void run() {
				d_data.beginRead();
				Collection newAgents;
				try {
					// Seeded with 0, so the same areas and settings produce the same placement;
					// the second pass reuses this generator and continues its sequence.
					Random rand = new Random(0);
					newAgents = Occupancy.populateAreas(d_data, rand, pgeoms, d_occupancy,
						d_currentProfile, d_searchTimeout, d_maxNumTries, true);
					// Prompts only when the count is constant and fewer agents fit than asked, and
					// either some fit or spacing is uniform. For example, asking for 10 and
					// placing 7 prompts, while random spacing that places 0 adds nothing and gives
					// no prompt.
					if (d_occupancy.getOccCount() instanceof ConstOccCount
						&& newAgents.size() < ((ConstOccCount) d_occupancy.getOccCount()).count
						&& (newAgents.size() > 0 || d_occupancy.getSpacing() == OccupancySpec.OCCSPAC_UNIFORM))
					{
						int res = OverlapUtil.promptOverlap(d_occupancy.getSpacing(), newAgents.size(),
							((ConstOccCount) d_occupancy.getOccCount()).count);
						// Result 0 reruns placement with the last flag false. If the count is
						// still not exact, a failure notice is shown, but the agents from that
						// pass are still distributed.
						if (res == 0) {
							newAgents.clear();
							newAgents = Occupancy.populateAreas(d_data, rand, pgeoms, d_occupancy,
								d_currentProfile, d_searchTimeout, d_maxNumTries, false);
							if (newAgents.size() != ((ConstOccCount) d_occupancy.getOccCount()).count) {
								OverlapUtil.showOverlapFailure();
							}
						}
						// Results 2 and -1 discard everything; any other result keeps the partial
						// set from the first pass.
						if (res == 2 || res == -1) {
							newAgents.clear();
						}
					}
				}
				finally { d_data.endRead(); }
				// The read lock is released before the write lock is taken; distribution runs even
				// when the collection is empty.
				d_data.beginWrite();
				try {
					Occupancy.distributeAgents(newAgents, d_data);
				}
				finally { d_data.endWrite(); }
			}
		});
	}
	
}
