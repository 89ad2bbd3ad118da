package inferno.data2;

import inferno.sim.DoorQueue;
import inferno.sim.KnownFuncs;
import inferno.sim.Param;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import melvotra.util.IdentityHashSet;

/**
 * A room or region of the mesh that tracks occupant counts and entry and exit times. The transient
 * fields can refer back to this node, so they are stored through writeSelfRefData/readSelfRefData
 * rather than by default serialization.
 */
public class ANode implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public final String name;
		
	public StairData stairData = null;
	
	private double d_tForFirstPersonEntering;
	private double d_tForLastPersonExiting;
	
	/** meters squared */
	private double d_area;
	private int d_numOccupants;
	private int d_peakOccupants;
	/** Calculated in setArea(). The maximum number of occupants */
	private int d_maxOccupants;
	
	/** exited naturally, no mention of casualties */
	private int d_numExitedVia;
	
	/** Occupants that exited the node, less those reentering */
	private int d_passedThrough;
	
	/** net entries in the current time step, applied in updateOccupantCounts() */
	private int d_tsEntered;
	
	/**
	 * The # of Occupants willing to enter this Node (e.g. they've invoked the
	 * behavior) within the current time step
	 */
	private int d_enteringCount;
	
	public transient DoorQueue doorQueue = null;
	
	/** tris making up this node */
	private transient List<Tri> d_mesh;
	
	private transient List<ANode> d_adjNodes;
	
	/** door edges that this node touches (may be from door to door; or door to
	 * exit door; or door/exit door to other node). */
	private transient List<WingedEdge> d_doorEdges;
	
	private transient Set<Occupant> d_totalUsage;
			
	public ANode(String name)
	{
		this.name = name;
		
		// NaN means no one has entered or exited yet; the getters report 0 in that case.
		d_tForFirstPersonEntering = Double.NaN;
		d_tForLastPersonExiting = Double.NaN;
		
		d_area = Double.NaN;
		d_numOccupants = 0;
		
		d_maxOccupants = 0;
		
		d_numExitedVia = 0;
		d_passedThrough = 0;
		d_tsEntered = 0;
		d_enteringCount = 0;
		
		d_mesh = new Vector<Tri>();
		d_adjNodes = new ArrayList<ANode>();
		d_doorEdges = new ArrayList<WingedEdge>();
		d_totalUsage = new IdentityHashSet<Occupant>();
	}
	
	/** Writes the transient fields, which may refer back to this node */
	public void writeSelfRefData(ObjectOutputStream stream) throws IOException
	{
		// The read order in readSelfRefData must match this write order exactly.
		stream.writeObject(doorQueue);
		stream.writeObject(d_mesh);
		stream.writeObject(d_adjNodes);
		stream.writeObject(d_doorEdges);
		stream.writeObject(d_totalUsage);
	}
	
	/** Reads the fields written by writeSelfRefData */
	@SuppressWarnings("unchecked")
	public void readSelfRefData(ObjectInputStream stream)
	throws IOException, ClassNotFoundException
	{
		doorQueue = (DoorQueue)stream.readObject();
		d_mesh = (List<Tri>)stream.readObject();
		d_adjNodes = (List<ANode>)stream.readObject();
		d_doorEdges = (List<WingedEdge>)stream.readObject();
		d_totalUsage = (Set<Occupant>)stream.readObject();
	}
	
	public void createStairData(double rise, double run)
	{
		stairData = new StairData(rise, run);
	}
	
	//TODO: make sure occupants on par with doorway
	//TODO: enforce only one door queue per node
	/**
	 * Creates a door queue
	 * @param address1 node on one side of the door, or null if the door leads
	 * to an exterior edge
	 * @param address2 node on the other side of the door, or null
	 * @param doorWidth the width of the door queue
	 */
	public void createDoorQueue(Param p, ANode address1, ANode address2, double doorWidth)
	{		
		// Replaces any door queue this node already has. Adjacency is recorded in both directions
		// so that isAdjacent works from either side.
		doorQueue = new DoorQueue(p, this, address1, address2, doorWidth);
		if(address1 != null)
		{
			address1.addAdjacentNode(this);
			addAdjacentNode(address1);
		}
		if(address2 != null)
		{
			address2.addAdjacentNode(this);
			addAdjacentNode(address2);
		}
	}
	
	public void addAdjacentNode(ANode n)
	{
		// Null and self are ignored. The contains check makes repeated calls harmless, at the cost
		// of a linear scan.
		if(n == null || n == this)
			return;
		if(!d_adjNodes.contains(n))
			d_adjNodes.add(n);
	}
	
	public Collection<ANode> getAdjacentNodes()
	{
		// A read-only view of the live list, not a copy, so later additions show through it.
		return Collections.unmodifiableCollection(d_adjNodes);
	}
	
	public boolean isAdjacent(ANode n)
	{
		return d_adjNodes.contains(n);
	}
		
	public void addDoorEdge(WingedEdge w)
	{
		if(w == null)
			return;
		if(!d_doorEdges.contains(w))
			d_doorEdges.add(w);
	}
	
	public List<WingedEdge> getDoorEdges()
	{
		// This is the backing list, so changes made through it change this node.
		return d_doorEdges;
	}
	
	public double getArea() { return d_area; }
	
	public void setArea(double a, double occDensity)
	{
		d_area = a;
		
		d_maxOccupants = KnownFuncs.maxPersons(d_area, occDensity);
		// Always at least 1, so even a very small area admits one occupant.
		d_maxOccupants = Math.max(1, d_maxOccupants);
	}
		
	/** Called after all occupants added/removed from a node */
	public synchronized void updateOccupantCounts()
	{
		// Entries and exits made during the step are applied here as one net change.
		d_numOccupants += d_tsEntered;
		d_tsEntered = 0;
		
		// The peak is sampled only at step boundaries, so a crowd that arrives and leaves within
		// one step is never recorded.
		d_peakOccupants = Math.max(d_peakOccupants, d_numOccupants);
		
		/* Within one simulation time step, willEnter/willExit calls keep
		 * d_enteringCount accurate for the synchronized hasRoomForOneMore;
		 * it starts over each step.
		 */
		d_enteringCount = 0;
	}
	
	/** An Occupant announced having willed to enter this Node */
	public synchronized void willEnter(Occupant o)
	{
		d_enteringCount++;
	}
	
	public synchronized void willExit(Occupant o)
	{
		// Withdraws an earlier willEnter for this step.
		d_enteringCount--;
	}
	
	public synchronized boolean hasRoomForOneMore()
	{
		// Counts occupants who announced entry this step but are not yet counted. With max 10, 8
		// present and 1 entering, room is 1 and this returns true; with 2 entering it returns
		// false.
		int potentialOccupants = getNumOccupants() + d_enteringCount;
		
		int potentialRoom = getMaxOccupants() - potentialOccupants;
		
		return potentialRoom > 0;		
	}
	
	/** unexited person count */
	public synchronized int getNumOccupants() { return d_numOccupants; }
	/** The max number of persons that can Occupy this node at once */
	public int getMaxOccupants() { return d_maxOccupants; }
	/** Don't forget, there's also the exit queue */
	public synchronized int getPeakNumberOfOccupants() { return d_peakOccupants; }
	/**
	 * The number of distinct occupants, by identity, who have exited; an occupant passing through
	 * twice counts once.
	 */
	public synchronized int getTotalUsage() { return d_totalUsage.size(); }
	
	/** Returns 0 before a person enters */
	public synchronized double getTimeFirstPersonEntered() 
	{
		return Double.isNaN(d_tForFirstPersonEntering) ?
				0 : d_tForFirstPersonEntering;
	}
	
	/** Returns 0 if no one exited yet */
	public synchronized double getTimeLastPersonExited()
	{
		return Double.isNaN(d_tForLastPersonExiting) ?
				0 : d_tForLastPersonExiting;
	}
	
	public synchronized void reEnter(Occupant o, double simulationTime)
	{
		// Undoes this occupant's earlier pass-through before counting the new entry.
		--d_passedThrough;
		enter(o, simulationTime);
	}
		
	public synchronized void enter(Occupant o, double simulationTime)
	{
		++d_tsEntered;
		
		// Set only by the first entry; later entries never move it.
		if(Double.isNaN(d_tForFirstPersonEntering))
			d_tForFirstPersonEntering = simulationTime;
	}
		
	public synchronized int getAndClearPassedThrough()
	{
		// Reading resets the counter, so each call reports only what happened since the previous
		// call.
		int p = d_passedThrough;
		d_passedThrough = 0;
		return p;
	}
	
	public synchronized int getExitedVia() { return d_numExitedVia; }
	
	public synchronized void incrementExitCount() { ++d_numExitedVia; }
	
	public synchronized void exit(Occupant o, double sTime)
	{
		// Net entries for the step may go negative when exits outnumber entries.
		--d_tsEntered;
		++d_passedThrough;
		
		d_totalUsage.add(o);
		
		// Overwritten on every exit, so it holds the latest exit time.
		d_tForLastPersonExiting = sTime;
	}
		
	public void addMeshElem(Tri t)
	{
		// Checked only when assertions are enabled.
		assert !d_mesh.contains(t);
		d_mesh.add(t);
	}
	
	public List<Tri> getMesh() { return Collections.unmodifiableList(d_mesh); }
	
	@Override
	public String toString()
	{
		return name;
	}
}
