/*
 * Collects the parameters for one door and caches a door search over them. The parameters are a
 * pick point, an optional second point, maximum width and depth, an edge-angle limit and a
 * force-as-exit flag. Every setter calls markSearchDirty, so getSearchResult reruns
 * EgressDoor.findDoor lazily on its next call. It uses the point form when only p1 is set and the
 * segment form when p2 is also set. addDoor takes the current result, clears the cache and queues
 * a worker op. That op inserts the door with an undo entry, cutting thick doors out of the
 * surrounding rooms first, and then advances the door name generator.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.EgressDoor;
import merlin.data.EgressDoor.SearchResult;
import merlin.data.EgressRoom;
import merlin.data.IEgressObj;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.geometry.nmt.Model;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/** This class builds a door from a point or segment on the model geometry
 *  and adds it to the model.  */
public class DoorBuilder extends MerlinProps {
	
	public static final Object NAME_CHANGED = "DoorBuilder.NAME_CHANGED";
	/**
	 * Fired by both setP1 and setP2.
	 */
	public static final Object LOC_CHANGED = "DoorBuilder.CENTER_CHANGED";
	public static final Object WIDTH_CHANGED = "DoorBuilder.WIDTH_CHANGED";
	public static final Object DEPTH_CHANGED = "DoorBuilder.DEPTH_CHANGED";
	public static final Object FORCEEXIT_CHANGED = "DoorBuilder.FORCEEXIT_CHANGED";
	
	private final MerlinData 								d_data;

	private UnitPoint3D d_p1 = new UnitPoint3D(0,0,0,SI.METER);
	private UnitPoint3D d_p2 = null;
	/**
	 * Default limits are stored in inches and converted to Geometry.LENGTH_UNIT only when a search
	 * runs.
	 */
	private UnitDouble d_maxWidth = new UnitDouble( 32.0, NonSI.INCH );
	private UnitDouble d_maxDepth = new UnitDouble( 10.0, NonSI.INCH );
	private UnitDouble d_maxEdgeAngle = EgressDoor.DEF_MAX_EDGE_ANGLE;

	private boolean d_forceAsExit = false;

	/**
	 * Starts dirty so the first getSearchResult searches. A null result is cached as well, so
	 * repeated isValidDoor calls on an unchanged setup do not search again.
	 */
	private boolean d_doorSearchDirty = true;
	private SearchResult d_doorSearch = null;

	public DoorBuilder( MerlinData data ) {
		d_data = data;
	}
	
	public UnitDouble getMaxWidth() {	return d_maxWidth;	}
	public void setMaxWidth( UnitDouble width ) {
		if ( !lock() ) return;
		d_maxWidth = width;
		markSearchDirty();
		firePropChanged( WIDTH_CHANGED );
		release();
	}
	
	public UnitDouble getMaxDepth() {	return d_maxDepth;	}
	public void setMaxDepth( UnitDouble depth ) {
		if ( !lock() ) return;
		d_maxDepth = depth;
		markSearchDirty();
		firePropChanged( DEPTH_CHANGED );
		release();
	}

	public boolean isForceAsExit() {	return d_forceAsExit;	}
	public void setForceAsExit( boolean forceAsExit ) {
		if ( !lock() ) return;
		d_forceAsExit = forceAsExit;
		markSearchDirty();
		firePropChanged( FORCEEXIT_CHANGED );
		release();
	}
	
	public UnitPoint3D getP1() {	return	d_p1;	}
	public void setP1( UnitPoint3D p1 ) {
		if ( !lock() ) return;
		d_p1 = p1;
		markSearchDirty();
		firePropChanged( LOC_CHANGED );
		release();
	}
	
	public UnitPoint3D getP2() {	return	d_p2;	}
	public void setP2( UnitPoint3D p2 ) {
		if ( !lock() ) return;
		d_p2 = p2;
		markSearchDirty();
		firePropChanged( LOC_CHANGED );
		release();
	}
	
	private void markSearchDirty() {
		d_doorSearchDirty = true;
		d_doorSearch = null;
	}
	
	public SearchResult getSearchResult() {
		if ( d_doorSearchDirty ) {
			if ( d_p2 == null ) {
				// Point form: width and depth are searched over the ranges 0 to their maximums,
				// and the door takes the name generator's current name.
				d_doorSearch = EgressDoor.findDoor(
					d_data,
					d_p1.getPoint3dValue(Geometry.LENGTH_UNIT),
					d_data.doorNameGen.getCurrentName(),
					d_forceAsExit,
					0, d_maxWidth.getValue(Geometry.LENGTH_UNIT),
					0, d_maxDepth.getValue(Geometry.LENGTH_UNIT),
					d_maxEdgeAngle.getValue(SI.RADIAN),
					false );
			} else {
				Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
				Point3d p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
				// Segment form: width and depth limits are not passed; the last numeric argument
				// is half the segment length, so endpoints 2 m apart give 1.0 m.
				d_doorSearch = EgressDoor.findDoor(
					d_data, p1, p2,
					d_data.doorNameGen.getCurrentName(),
					d_forceAsExit,
					d_maxEdgeAngle.getValue(SI.RADIAN),
					0.5 * p1.distance(p2), false );
			}
			// Marked clean even when nothing was found, so the null result stays cached until a
			// setter changes something.
			d_doorSearchDirty = false;
		}
		return d_doorSearch;
	}
	
	public boolean isValidDoor() {	return getSearchResult() != null;	}
	
	public void addDoor() {
		final SearchResult searchResult = getSearchResult();
		if ( searchResult == null ) return;
		// Clears the cache so the next query searches again instead of returning the door that is
		// now being added.
		markSearchDirty();
		d_data.pushWorkerOp( new Runnable() { public void run() {
			d_data.beginWrite();
			try {
				addDoorToModel( d_data, searchResult );
				// Advanced only after the door is in the model, so later searches use the next
				// name.
				d_data.doorNameGen.nextName();
			}
			finally { d_data.endWrite(); }
		} } );
	}
	
	/**
	 * Wraps the door's shape in an unnamed room so that SubtractAction can cut it out of the
	 * existing geometry.
	 */
	private static EgressRoom toRoom( EgressDoor door ) {
		Model rgeom = door.getShape();
		return new EgressRoom( "", rgeom );
	}
	
	private static void addDoorToModel( MerlinData data, SearchResult searchResult ) {
		Undo.begin( Intl.__("New Door") );
		// Thin doors skip this step. Thick doors are first detached from their connections,
		// iterating over a copy so disconnectFrom may change the door's list during the loop.
		if ( !searchResult.door.isThin() ) {
			for( IEgressObj connection : new ArrayList<IEgressObj>(searchResult.door.getConnections()) ) {
				searchResult.door.disconnectFrom(connection);
			}
			//	cut the door's shape out of the surrounding geometry
			EgressRoom room = toRoom( searchResult.door );
			SubtractAction.subtract( MerlinApp.getApp(), data, Arrays.asList( new EgressRoom[]{room} ) );
		}
		Composite geomGroup = data.activeFloor().getWorkingGeomGroup();
		// The undo entry is recorded before the door joins the active floor's working group, so
		// undoing "New Door" deletes it from that group.
		Undo.insertUndoEntry_delete( data, geomGroup, searchResult.door );
		geomGroup.add( searchResult.door );
		data.selection.set(searchResult.door);
		Undo.end( data );
	}
	
}
