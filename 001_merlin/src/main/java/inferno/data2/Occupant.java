package inferno.data2;

import inferno.data2.ai.Goal;

import java.io.Serializable;
import java.util.Map;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Util;

public class Occupant implements Serializable {
	static final long serialVersionUID = 1L;
	public static final Color3b DEF_COLOR = new Color3b((byte)0xCC, (byte)0xCC, (byte)0xFF);
	

	public int id;
	public String name;
	public String modelid;
	
	
	// physical properties
	
	public float radius;		// m
	public float height;		// m
	public Point3d loc;			// m
	
	public float mass;			// kg
	public float maxVel;		// m/s
	public Vector3d orient;		// direction
	public Vector3d vel;		// complete velocity
	public Vector3d curForce;	// set by sim steering and physics

	public float delay;			// s, how long this occ stays still before it starts moving
		
	
	public Color3b visColor;	// color ID for visualization
	
	public float reacTime;		// s, current time allotted to react to changes in environment 
	public long rseed;			// rseed for decision making, updated after each decision
	
	
	
	// high-level state
	
	public Goal goal;
	public ANode curNode;				 // curNode and curTri define where occ is
	public Tri tri;
	public ANode nextNode;              // not defined when curNode has exactly 1 connected node
    public boolean waiting;            // waiting for door
	private boolean d_finished;			// set to true when finished processing the goal, OR for broken path, OR when an event script forces it

	// debugging properties
	public Map<String, Object> dbgProps = null; 
	
	
	/**
	 * tri must be non-null, and tri.node is entered at time 0 during construction. curNode starts
	 * null so that moveToNode sees a change and calls enter.
	 */
	public Occupant(int id, String name, String modelid, Goal g, Tri tri, Point3d start) {
		this.id = id;
		this.name = name;
		this.modelid = modelid;
		
		curNode = null;
		nextNode = null;
        this.goal = g;
		this.tri = tri;
		loc = new Point3d(start); 
		// 9 inches is 0.2286 m.
		radius = (float)Util.inchesToMeters(9);	// arbitrary occupant radius
		mass = 67.5f;					// arbitrary mass
		maxVel = 1.24f;                 // arbitrary velocity
		orient = new Vector3d(0,1,0);   
		vel = new Vector3d();           
		curForce = new Vector3d();
		// 1.8288 m is 6 feet.
		height = 1.8288f;				// arbitrary height
		delay = 0;
		visColor = DEF_COLOR;
		waiting = false;                // not waiting for door
		reacTime = 0;
		rseed = 0;						// rseed can be anything (defined when sim is set up)
		d_finished = false;
        
		// move onto first node in path
		moveToNode(tri.node, 0);
	}

	
	@Override
	public String toString() {
		String s = (waiting ? ":waiting" : "");
		return "[Occupant" + s + "] " + name + " " + loc;
	}
	
	
	public AABox getBoundingBox() {
		return getBoundingBox(loc);
	}
	
	
	/** Note: This is only a bounding *box*.  Collisions use circular XY regions of radius r. */
	public AABox getBoundingBox(Point3d pos) {
		// XY is a square of side 2*radius centred on pos, and Z runs from pos.z up to pos.z +
		// height. Example: radius 0.2286 gives a 0.4572 m square.
		double minX = pos.x - radius;
		double minY = pos.y - radius;
		double maxX = pos.x + radius;
		double maxY = pos.y + radius;
		return new AABox(new Point3d(minX, minY, pos.z), new Point3d(maxX, maxY, pos.z + height));
	}
	
	
	/** calls <code>enter</code> and <code>exit</code> on <code>ANodes</code> when appropriate.  To remove occupant from system, 
	 * call {@link #moveToNode(ANode, double)}  and pass in null. */
	public void moveToNode(ANode n, double time) {
		// curNode is updated before exit and enter run, so those callbacks see the new node. Exit
		// always runs before enter.
		ANode nOld = curNode;
		
		if (nOld != n) {
			curNode = n;
			if (nOld != null) nOld.exit(this, time);
			if (n != null)    n.enter(this, time);
		}
		
		// if maintaining an occupant list, occupant count, or other summary stat of all occupants passing through a node, 
		// NOTE 1: this count includes the count of occupants that passed through during the scheduled event
		// NOTE 2: exit time is not stored
		if (n == null && nOld != null) nOld.incrementExitCount();
	}
	
	
	/** this is true after occupant reaches goal node or has broken path to goal */
	public boolean isDone() {
		return d_finished;
	}
	
	
	/** sets occupant to be finished and calls <code>moveToNode(null, time)</code>. */
	public void finish(double time) {
		// The flag is set before leaving the node, so exit callbacks already see isDone() as true.
		d_finished = true;
		moveToNode(null, time);
	}
	
	
	/** Flags occupant as finished and does *not* exit the curNode ... call {@link #finish(double)} or {@link #moveToNode(ANode, double)} soon! */
	public void finishNoExit() {
		// curNode still holds this occupant until moveToNode is called.
		d_finished = true;
	}
	
}
