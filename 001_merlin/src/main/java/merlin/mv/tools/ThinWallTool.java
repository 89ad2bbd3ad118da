/*
 * A two-click tool that draws a dividing wall across rooms. Each left click snaps to a point on an
 * EgressRoom and collects every room at that point. The second click splits each room found at
 * both points along the segment between them. Between clicks, mouse moves track the candidate
 * second point, and a yellow dashed line previews either the split segment or lines from the first
 * point toward the cursor. The split runs as a worker operation under a write lock and one undo
 * step, and the tool then resets its pick state and finishes.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.EgressRoom;
import merlin.data.MerlinData;
import merlin.geom.PointGeomFinder;
import merlin.geom.RayGeomFinder;
import merlin.geom.SearchGeom;
import merlin.mv.ModelScene;

import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.nmt.Face;
import melvotra.scene3d.nativebuffered.GenericActor;

public class ThinWallTool extends CursorTool
{

    private final MerlinData d_data;
    private final ModelScene d_scene;

    private final GenericActor d_actor;

    // Rooms found at the first and at the second pick point.
    private Collection<RayGeomFinder.IntersectInfo> d_p0Isects = null;
    private Collection<RayGeomFinder.IntersectInfo> d_p1Isects = null;

    // This will be non-null if both pick points lie on a common room.
    private RayGeomFinder.IntersectInfo[] d_isects = null;

    public ThinWallTool(IToolController controller, MerlinData data)
    {
	super(controller);

	d_data = data;
	d_scene = controller.getMainScene();

	d_actor = new GenericActor();
	d_actor.setColor(Color.YELLOW);
	d_actor.setLineWidth(3);
	d_actor.setLineStipplePattern(0xff00ff00);
	d_actor.setPointSize(10);

	// Exclude rooms that have already been snapped to from snapping.
	setSnapFilter(new RayGeomFinder.IIntersectFilter(){
                public int passIntersection( RayGeomFinder.IntersectInfo info)
                {
                    if (d_p0Isects == null)
                        return 0;

                    for (RayGeomFinder.IntersectInfo i : d_p0Isects)
                        if (i.searchGeom.getSource() == info.searchGeom.getSource())
                            return 0;

                    return 1;
                }

                public boolean passSearchGeom(SearchGeom sg, int subEle)
                {
                    // Only EgressRoom geometry takes part in snapping.
                    return sg.getSource() instanceof EgressRoom;
                }
            });
    }

    public void cancel()
    {
	cancelPickPoints();
	super.cancel();
    }

    public void activate()
    {
	// The preview actor is in the scene only while the tool is active.
	d_scene.addRenderableObjects(d_actor);

    	super.activate();
    }

    public void deactivate()
    {
	d_scene.removeRenderableObjects(d_actor);

    	super.deactivate();
    }

    public void mouseReleased(MouseEvent e)
    {
	pauseRepaint();
	super.mouseReleased(e);

	// Left release will put the next pick-point and commit it.
	if (!dragAboveTolerance( TOLMODE_X_OR_Y )) {
	    if( e.getButton() == MouseEvent.BUTTON1){
		// First click: if the cursor snapped to nothing, the click is ignored and the tool keeps
		// waiting for a first point.
		if (d_p0Isects == null) {		    
		    if (p1Snapped()) {
                        // Only the first snap hit is used; its point is then queried again against
                        // all rooms, since several rooms can share it.
                        RayGeomFinder.IntersectInfo i = getP1SnapInfo().iterator().next();
			d_p0Isects = snapToPoint(i.isectPoint);
			updatePickPoints();
		    }
		} else {
		    // Second click: the split is committed and the tool finishes; with no snap the click
		    // is ignored.
		    if (p1Snapped()) {
                        RayGeomFinder.IntersectInfo i = getP1SnapInfo().iterator().next();
			d_p1Isects = snapToPoint(i.isectPoint);
			updatePickPoints();
			commitPickPoints();

			finish();
		    }
		}
		    
		updateGraphics();
		repaintSurface();
	    } else {
		// A non-left click without a drag discards both pick points.
		cancelPickPoints();
	    } 
	}

	resumeRepaint();
    }

    /**
     * Collects every EgressRoom whose geometry lies within 1e-09 of p through the data's locator,
     * and returns the values of the finder's result map.
     */
    private Collection<RayGeomFinder.IntersectInfo> snapToPoint(Point3d p)
    {
	PointGeomFinder pgf =
            new PointGeomFinder<EgressRoom>(p, 1e-09, EgressRoom.class);
	d_data.geomLocation.getLocator().find(pgf, false);

        return pgf.getResults().values();
    }

    public void mouseMoved(MouseEvent e)
    {
	pauseRepaint();
        super.mouseMoved(e);

        // Before the first click nothing is tracked. After it, the second point is cleared and
        // then recomputed on each move, so moving off every room leaves no candidate.
        if ( d_p0Isects != null ) {
            d_p1Isects = null;
            if (p1Snapped()) {
                RayGeomFinder.IntersectInfo i = getP1SnapInfo().iterator().next();
                d_p1Isects = snapToPoint(i.isectPoint);
            }
            updatePickPoints();
            updateGraphics();
        }

        resumeRepaint(true);
    }

    // Computes if there are candidate rooms to split.
    private void updatePickPoints()
    {
	d_isects = null;

	if (d_p0Isects == null || d_p1Isects == null)
	    return;      
	
	// Keeps the first room common to both collections in iteration order. d_isects only drives the
	// preview and the commit check; commitPickPoints splits every common room.
	for (RayGeomFinder.IntersectInfo i0 : d_p0Isects) {
	    for (RayGeomFinder.IntersectInfo i1 : d_p1Isects) {
		if (i0.searchGeom.getSource() == i1.searchGeom.getSource()) {
		    d_isects = new RayGeomFinder.IntersectInfo[] { i0, i1 };
		    return;
		}
	    }
	}
    }

    // Splits every room found at both pick points along the segment
    // between them, as one undoable worker operation.
    private void commitPickPoints()
    {
	// Does nothing unless updatePickPoints found a common room.
	if ( d_isects == null )
	    return;

        // The collections are copied into finals because resetIsects below clears the fields
        // before the worker runs.
        final Collection p0Isects = d_p0Isects;
        final Collection p1Isects = d_p1Isects;  

	d_data.pushWorkerOp(new Runnable(){
		public void run()
		{
		    boolean didSomething = false;

		    // The write lock covers the whole split and is released in finally, even if a split
		    // throws.
		    d_data.beginWrite();

		    try {
			Undo.begin(Intl.__("Room Split"));

			for (Iterator p0Iter = p0Isects.iterator(); p0Iter.hasNext();) {
			    RayGeomFinder.IntersectInfo i0 = (RayGeomFinder.IntersectInfo) p0Iter.next();
			    EgressRoom r = (EgressRoom) i0.searchGeom.getSource();
			    for (Iterator p1Iter = p1Isects.iterator(); p1Iter.hasNext();) {
				RayGeomFinder.IntersectInfo i1 = (RayGeomFinder.IntersectInfo) p1Iter.next();
				if (r == i1.searchGeom.getSource()) {
				    
				    LineSeg3D seg = new LineSeg3D(i0.isectPoint, i1.isectPoint);
				    
				    // The room's state is saved for undo before addBoundary changes it.
				    Undo.insertUndoEntry_restore(d_data, r);
				    List<EgressRoom> newRooms = r.addBoundary(Arrays.asList(new LineSeg3D[] {seg}));
				    // More than one result means the boundary divided the room: the original is
				    // removed from its parent Composite and the pieces are added in its place.
				    // Each undo entry is the inverse of its edit, so removing r records an add and
				    // adding the pieces records a delete. With one result the room stays, changed
				    // in place.
				    if (newRooms.size() > 1) {
					Composite p = (Composite) d_data.hierarchy.getParent(r);
					
					Undo.insertUndoEntry_add(d_data, r);
					p.remove(r);
					
					Undo.insertUndoEntry_delete(d_data, p, newRooms);
					EgressRoom.assignSeparatedProps(newRooms);
					p.addAll(newRooms);
				    }
				    // Set for any common room, whether it split or not.
				    didSomething = true;
				}
			    }
			}

			Undo.end(d_data, didSomething);
		    } finally {
			d_data.endWrite();
		    }
		    
		}
	    });

	resetIsects();
    }

    private void cancelPickPoints()
    {
	resetIsects();
	updatePickPoints();
	updateGraphics();
    }

    private void resetIsects()
    {
	d_p1Isects = null;
	d_p0Isects = null;
	d_isects = null;
    }

    // Updates the 3D display to reflect the current pick points.
    private void updateGraphics()
    {
	d_actor.resetData();

	// With a common room, one line joins the two points. Otherwise, after the first click, the
	// pick ray is intersected with each first-point room's face planes, and a line is drawn to the
	// first plane it meets.
	if (d_isects != null) {
	    d_actor.addLine(d_isects[0].isectPoint, d_isects[1].isectPoint);
	} else if (d_p0Isects != null) {
	    Point3d p = new Point3d();
	    CursorTool.Ray r = getPickRay();
	    for (RayGeomFinder.IntersectInfo i : d_p0Isects) {
		for (Face f : ((EgressRoom) i.searchGeom.getSource()).getFaces())
		    if (Inter3D.linePlaneIntersection(p, r.begin, r.dir, f.plane, 1e-09)) {
			d_actor.addLine(i.isectPoint, p);
			break;
		    }
	    }
	}

	d_actor.finalizeData();
    }

}
