package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Occupant;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * control whether agents can leave a doorway.
 */
public class DoorQueue implements Serializable {
	static final long serialVersionUID = 1L;
	private Param d_params;
	private double d_effWidth;
	private ANode d_node;
	private ANode d_r1;
	private ANode d_r2;
	/**
	 * Insertion order makes the iterator's first element the longest-waiting occupant.
	 */
	private LinkedHashSet<Occupant> d_qids; //waiting occupants in order of arrival
	private int d_autonumCounter;
	private double d_timeUntilNextRelease;
	/**
	 * Each list holds occupants whose destination is that node, e.g. an occupant in r1 waits in
	 * d_r2Queue.
	 */
	private List<Occupant> d_r1Queue;
	private List<Occupant> d_r2Queue;
	private boolean d_waitingOnEmptyQueueFlag;
	
	/**
	 * maintain waiting line of agents at door.
	 * @param params
	 * @param queueNode door node
	 * @param r1 node on one side of the door
	 * @param r2 node on the other side of the door
	 * @param effWidth
	 */
	public DoorQueue( Param params, ANode queueNode, ANode r1, ANode r2, double effWidth ) {
		d_params = params;
		d_node = queueNode;
		d_r1 = r1;
		d_r2 = r2;
		d_effWidth = effWidth;
		d_qids = new LinkedHashSet<Occupant>();
		d_autonumCounter = 0;
		d_timeUntilNextRelease = 0.0;
		d_r1Queue = new ArrayList<Occupant>();
		d_r2Queue = new ArrayList<Occupant>();
		d_waitingOnEmptyQueueFlag = false;
	}
	
	/**
	 * effective width of door, 
	 * (which takes into account stopping distance from walls) 
	 * in meters.
	 */
	public double getEffWidth() {
		return d_effWidth;
	}
	
	/**
	 * @return the r1
	 */
	public ANode getR1() {
		return d_r1;
	}

	/**
	 * @return the r2
	 */
	public ANode getR2() {
		return d_r2;
	}

	/**
	 * time between release of agents from queue.
	 * computed at last release.
	 * @return 0 if door has no width, else seconds until next release
	 */
	private double getTForNextRelease( double density ) {
		if( d_effWidth==0.0 ) return 0.0;
		// Example: a specific flow of 1.2 times a width of 0.5 gives 0.6 per second, so a release
		// every 1.67 s.
		return 1.0/getFlowRate( density );
	}
	
	/**
	 * flow rate through the whole door width
	 */
	private double getFlowRate( double density ) {
		return KnownFuncs.doorSpecificFlow( d_params, density )*d_effWidth;
	}
	
	public boolean isExitDoor() {
		return (d_r1==null || d_r2==null);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer( "Door Queue[" );
		sb.append( "name="+d_node.name );
		sb.append( ", size="+size() );
		sb.append( "]" );
		return sb.toString();
	}
	
	public ANode getNode() {
		return d_node;
	}
	
	public synchronized int size() {
		return d_qids.size();
	}
	
	public ANode dest( Occupant o ) {
		return (o.curNode==d_r1) ? d_r2 : d_r1;
	}
	
	private List<Occupant> getOccQueue( ANode node ) {		
		if( node==d_r1 ) return d_r1Queue;
		else if( node==d_r2 ) return d_r2Queue;
		assert false;
		return null;
	}
	
	private List<Occupant> getOccQueue( Occupant o ) {		
		if( o.curNode==d_r1 ) return d_r2Queue;
		else if( o.curNode==d_r2 ) return d_r1Queue;
		assert false;
		return null;
	}
	
	/**
	 * add agent to queue; it must not be in it already.
	 * @return the agent
	 */
	public synchronized Object enter( Occupant o ) {
		
		assert( !d_qids.contains( o ) );
		if( d_qids.isEmpty() && d_timeUntilNextRelease<=0.0 ) {
			// Marks arrival at an idle door, so the first release interval is not shortened by
			// leftover time.
			d_waitingOnEmptyQueueFlag = true;
		}
		d_qids.add( o );
		o.waiting = true;
		
		getOccQueue( o ).add( o );
		
		return o;
	}
	
	/**
	 * @param o
	 * @return true if object is contained in queue.
	 */
	public synchronized boolean contains( Object o ) {
		return d_qids.contains( o );
	}
	
	/**
	 * release agents from queue once enough time has elapsed.
	 */
	public synchronized void updateQueue( double timeElapsed ) {

		// A negative value is overshoot past the scheduled release and is carried into the next
		// interval.
		double myDT = d_timeUntilNextRelease-timeElapsed;
		
		if( d_qids.isEmpty() ) { 
			// At an empty door leftover overshoot is dropped and the timer never goes below zero.
			d_timeUntilNextRelease = Math.max( 0.0, myDT );
			return; 
		} else if( myDT>0.0 )  {
			d_timeUntilNextRelease = myDT;
			return;
		}

		//these will be the only agents that need attention from door
		Occupant o1 = d_qids.iterator().next();
		ANode d1 = dest( o1 );
		ANode orig2 = (d1==d_r1) ? d_r2 : d_r1;
		
		Occupant o2 = null;
		ANode d2 = null;
		ANode orig1 = null;

		// Occupants heading the opposite way to o1; their head is o2.
		List<Occupant> q2 = getOccQueue( orig2 );
		
		if( !q2.isEmpty() ) {
			o2 = q2.get( 0 );
			d2 = dest( o2 );
			orig1 = (d2==d_r1) ? d_r2 : d_r1;
		}
		
		// o1 goes first if its destination is null or has room; otherwise the head of the opposite
		// queue is tried.
		if( d1==null || orig2==d1 || d1.hasRoomForOneMore() ) { //1st in line can always move b/c he has room to get out of the way
			
			//if here, o1 can immediately move out
			d_timeUntilNextRelease = exit( o1, orig2, d1, timeElapsed );
			
		} else if( o2!=null && (d2==null || d2==orig1 || d2.hasRoomForOneMore()) ) { //2nd can move
			
			d_timeUntilNextRelease = exit( o2, orig1, d2, timeElapsed );
			
		} else if( o2!=null ) { //queue builds up in s1 and s2
			
			assert( d1==orig1 && orig2==d2 ); //if this fails, o1 or o2 wasn't determined properly
			
			assert( !d1.hasRoomForOneMore() ); 
			assert( !d2.hasRoomForOneMore() ); //if this fails, o1 and o2 don't build up queue right
			
			// Both heads are blocked, so they swap at once. The next interval is both intervals
			// summed, minus the overshoot counted once.
			double aveTimeInQs = Math.abs( d_timeUntilNextRelease-timeElapsed );
			boolean flag = d_waitingOnEmptyQueueFlag;
			
			double spawnedTime1 = exit( o1, orig2, d1, d_timeUntilNextRelease );
			//unset flag or no net effect
			d_waitingOnEmptyQueueFlag = flag;
			double spawnedTime2 = exit( o2, orig1, d2, d_timeUntilNextRelease );
			//flag should be unset now, so o1 or o2 can't affect d_timeUntilNextRelease.
			assert( !d_waitingOnEmptyQueueFlag );
			
			d_timeUntilNextRelease = spawnedTime1+spawnedTime2-aveTimeInQs;
			
		} else if( orig2.hasRoomForOneMore() ) {
			//if here, o1 can immediately move out and we WILL be able to put it in it's destination queue
			d_timeUntilNextRelease = exit( o1, orig2, orig2, timeElapsed );
		}

	}

	/**
	 * Returns the time until the next release, based on occupant density in orig. A null d skips
	 * node bookkeeping.
	 */
	private double exit( Occupant o, ANode orig, ANode d, double timeElapsed ) {
		
		if( d!=null ) {
			assert( orig!=null );
			orig.willExit( o );
			d.willEnter( o );
		} 
		
		d_qids.remove( o );
		getOccQueue( o ).remove( o );
		o.waiting = false;
		o.nextNode = d;
		
		double tForNextRelease =
				getTForNextRelease( orig.getNumOccupants()/orig.getArea() ); 

		if( d_waitingOnEmptyQueueFlag ) {
			d_waitingOnEmptyQueueFlag = false;
			return tForNextRelease;
		} else {
			// Subtracts the overshoot from the last schedule, so the release rate stays right over
			// many updates.
			return tForNextRelease-Math.abs( d_timeUntilNextRelease-timeElapsed );
		}
	}

}
