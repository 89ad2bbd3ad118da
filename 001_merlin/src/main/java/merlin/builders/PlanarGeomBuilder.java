/*
 * Abstract base for tools that turn a 2D outline at a chosen elevation into room geometry, either
 * adding a new room or cutting the outline out of existing geometry. Subclasses supply the outline
 * through getShape and their own reset and readiness logic. addGeom flattens the outline into a
 * one-face model on the horizontal plane at the working plane's Z. It then queues a worker
 * operation that performs the add or subtract under the data write lock inside one undo step.
 * Elevation lives in the shared WorkingPlane, and this builder re-fires Z_LOC whenever that plane
 * notifies it.
 */
package merlin.builders;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Point3d;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.EgressAgent;
import merlin.data.EgressRoom;
import merlin.data.GeomComposite;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.geom.GeomLocator;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.ShapeUtil;
import melvotra.geometry.Util;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.units.UnitDouble;
import melvotra.util.IResponder;
import melvotra.util.theUtil;

public abstract class PlanarGeomBuilder extends MerlinProps implements Observer {
    
	public static final Object Z_LOC = "PlanarGeomBuilder.Z_LOC";
    public static final Object NAME_CHANGED = "PlanarGeomBuilder.NAME_CHANGED";
    public static final Object NAV_GEOM_TYPE = "PlanarGeomBuilder.NAV_GEOM_TYPE";
	public static final Object COMPLETED = "PlanarGeomBuilder.COMPLETED";
    public static final Object CANCELLED = "PlanarGeomBuilder.CANCELLED";
    public static final Object BOOLEAN_OP_CHANGED = "PlanarGeomBuilder.BOOLEAN_OP_CHANGED";
    /**
     * Values for d_bo: addGeom treats BO_ADD as creating a room and any other value as a
     * subtraction.
     */
    public static final int BO_ADD = 0;
    public static final int BO_SUB = 1;

	private final MerlinData d_data;
    private final IResponder<String> d_responder;
    /**
     * Shared elevation source; the builder keeps no Z of its own, so getZLoc and setZLoc always go
     * through this plane.
     */
    private final WorkingPlane d_workingPlane;
    private int d_bo = BO_ADD;
	
	public PlanarGeomBuilder(MerlinData model, IResponder<String> responder, WorkingPlane workingPlane) {
        
        d_data = model;
        d_responder = responder;
        d_workingPlane = workingPlane;
        // Registering here routes the plane's notifications to update(), which re-announces them
        // as this builder's Z_LOC.
        d_workingPlane.addWeakObserver(this);
	}
	
	public abstract Shape getShape();
	
    public void update(Observable o, Object arg) {
        
        firePropChanged(Z_LOC);
    }
    
    protected INameGenerator getNameGenerator() {
        
        return d_data.roomNameGen;
    }
    
    protected MerlinData getModel() {
        
        return d_data;
    }
    
    public void setZLoc(UnitDouble zLoc) {
        
        d_workingPlane.setZLoc(zLoc);
    }
    
    public UnitDouble getZLoc() {
        
        return d_workingPlane.getZLoc();
    }
    
    public void setBooleanOp(int bo) {
        
        // If lock() refuses, the call does nothing and no change event fires.
        if (!lock()) return;
        d_bo = bo;
        firePropChanged(BOOLEAN_OP_CHANGED);
        release();
    }
    
    public int getBooleanOp() {
        
        return d_bo;
    }
    
    protected abstract void reset();
    
    public abstract boolean isReadyToBegin();

    public void cancel() {
        
        pause();
        reset();
        firePropChanged(CANCELLED);
        resume();
    }
    
    protected void addGeom() {
        
        final Shape shape = getShape();
        
        // Plane z - zLoc = 0 in Geometry.LENGTH_UNIT: normal (0,0,1) with offset -zLoc, so zLoc 3
        // gives 0x + 0y + 1z - 3 = 0.
        Plane3d localPlane = new Plane3d(0.0, 0.0, 1.0, -getZLoc().getValue(Geometry.LENGTH_UNIT));
        // The outline is traced into 3D boundary curves by mapping it from the plane's local frame
        // to world coordinates.
        List<IParametric3D> pts = ShapeUtil.getBoundary3D(shape, Util.getLocalToWorldXform(localPlane), .1);
        final Model tempModel = new Model();
        GeomUtil.addFaceToModel(tempModel, 0, localPlane, pts);
        
        // Every edge of the temporary model shares this one array, tagging it with group 1.
        int[] groups = new int[] { 1 };
        for (Edge e : tempModel.getEdges()) e.groups = groups;
        
        d_data.pushWorkerOp(new Runnable() {

            public void run() {

                d_data.beginWrite();
                boolean success;
                try {
                    // getBooleanOp() is read inside the worker op, so the label and branch follow
                    // the mode when the op runs, not when addGeom was called.
                    Undo.begin(getBooleanOp() == BO_ADD ? Intl.__("New Room") : Intl.__("Subtract Area"));
                    String name = getNameGenerator().getCurrentName();
                    // The room takes the generator's current name; the name is advanced only after
                    // a successful edit, so a declined subtraction leaves it free for the next
                    // attempt.
                    EgressRoom room = new EgressRoom(name, tempModel);
                    
                    if (getBooleanOp() == BO_ADD) {
                        
                        GeomComposite floorComp = d_data.activeFloor().getWorkingGeomGroup();
                        assert floorComp != null;
                        success = tryAddArea(floorComp, room);
                        if (success) d_data.selection.set(room);
                    }
                    else {
                        
                        success = trySubArea(room, true);
                    }
                    
                    // success is false only when the user declines to remove occupants, since
                    // every other path through tryAddArea and trySubArea returns true.
                    Undo.end(d_data, success);
                    if (success) getNameGenerator().nextName();
                }
                finally {
                    
                    // The write lock is released even if the edit throws, in which case Undo.end
                    // and nextName are skipped.
                    d_data.endWrite();                
                }
            }
        });
    }
    
    /**
     * Runs the subtraction with occupant checking off, so that step always succeeds, then colours
     * the room, records an undo entry that deletes it, and adds it to the active floor's working
     * group.
     */
    private boolean tryAddArea(Composite floorComp, EgressRoom room) {
        
        if (!trySubArea(room, false)) return false;
        
        room.setColor(theUtil.newRandomColor());
        
        Undo.insertUndoEntry_delete(d_data, floorComp, room);        
        floorComp.add(room);
        
        return true;
    }
    
    /**
     * Returns false only when occupants fall in the area and the answer is not Yes; otherwise it
     * deletes those occupants, calls SubtractAction.subtract with the room and returns true.
     */
    private boolean trySubArea(EgressRoom removedRoom, boolean checkOccupants) {
        
        // find the agents whose current locations are within the floor subtraction area...
        if (checkOccupants) {
            GeomLocator.AABoxFinder<EgressAgent> finder = new GeomLocator.AABoxFinder<EgressAgent>(
                    removedRoom.getBoundingBox(), EgressAgent.class);
            if (d_data.agentOverlapDetector.getLocator().find(finder, true)) {
                
                // make sure that they are at the floor subtraction area's elevation...
                List<EgressAgent> affectedAgents = new ArrayList<EgressAgent>();
                for (EgressAgent agent : finder.getResult()) {
                    // Only agents for which isWalkable holds at their location count as affected;
                    // other box hits are left alone.
                    if (removedRoom.isWalkable(agent.getLocation())) {
                        affectedAgents.add(agent);
                    }
                }
                
                // if there are affected agents, ask the user if this is ok...
                boolean yes = true;
                if (!affectedAgents.isEmpty()) {
                    String title = Intl.__("Subtraction area contains occupants");
                    String msg = String.format(
                            "The area to be removed contains %d occupant(s).  Area you sure you\n" +
                            "want to remove the area and the occupants within?", affectedAgents.size());
                    String[] buttons = new String[] {
                            Intl.__("Yes"),
                            Intl.__("No")};
                    // No is passed as the default choice; any response other than exactly the Yes
                    // label, including null, counts as refusal.
                    String resp = d_responder.getResponse(
                            title, msg, buttons[1], buttons);
                    yes = buttons[0].equals(resp);
                }
        
                if (!yes) return false;
                
                // Agent deletions are bracketed by pauseUpdates and resumeUpdates, and the undo
                // entry that re-adds them is inserted before they are deleted.
                d_data.pauseUpdates();
                EntryPoint<EgressAgent> entryPoint = EntryPointFactory.get(EgressAgent.class);
                Undo.insertUndoEntry_add(d_data, affectedAgents);
                for (EgressAgent agent : affectedAgents) {
                    entryPoint.delete(d_data, agent);
                }
                d_data.resumeUpdates();
            }
        }

        // Reached whenever the user did not refuse, including when no agents were found or the
        // occupant check is off.
        SubtractAction.subtract(MerlinApp.getApp(), d_data, new EgressRoom[] { removedRoom });
        
        return true;
    }
}
