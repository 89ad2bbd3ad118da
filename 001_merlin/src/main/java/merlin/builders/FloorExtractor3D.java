/*
 * Holds the inputs for extracting a walkable floor from a picked point. These are the point
 * itself, the geometry it was picked on (possibly none), a maximum slope, a maximum head height
 * and a flag for searching hidden geometry. Setters update one value and fire a matching change
 * event. extractFloor builds ExtractFloor3D when geometry was picked and ExtractFloor2D otherwise,
 * then hands the op to UIHook.run.
 */
package merlin.builders;

import merlin.actions.AMerlinOp;
import merlin.actions.ExtractFloor2D;
import merlin.actions.ExtractFloor3D;
import merlin.actions.UIHook;
import merlin.data.geom.IGeom;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class FloorExtractor3D extends MerlinProps {

	public static final Object PICK_POINT_CHANGED = "FloorExtractor3D.PICK_POINT_CHANGED";
	public static final Object SLOPE_CHANGED = "FloorExtractor3D.SLOPE_CHANGED";
	public static final Object HEAD_HEIGHT_CHANGED = "FloorExtractor3D.HEAD_HEIGHT_CHANGED";
	public static final Object SEARCH_HIDDEN_CHANGED = "FloorExtractor3D.SEARCH_HIDDEN_CHANGED";

	private UnitPoint3D d_pickPoint = null;
	private IGeom d_pickGeom = null;
	
	/**
	 * Defaults are 45 degrees of slope and 6 feet of head height; both are converted when the op
	 * is built, so callers may pass any compatible units.
	 */
	private UnitDouble d_maxSlope =
		new UnitDouble( 45.0, NonSI.DEGREE_ANGLE );
	
	private UnitDouble d_maxHeadHeight = new UnitDouble( 6.0, NonSI.FOOT );

	private boolean d_searchHidden = true;
	
	public void setPickPoint( UnitPoint3D point, IGeom geom ) {
		if ( !lock() ) return;
		d_pickPoint = point;
		d_pickGeom = geom;
		firePropChanged( PICK_POINT_CHANGED );
		release();
	}
	
	public UnitPoint3D getPickPoint() {
		return d_pickPoint;
	}
	
	public IGeom getPickGeom() {
		return d_pickGeom;
	}
	
	public void setMaxSlope( UnitDouble maxSlope ) {
		if ( !lock() ) return;
		d_maxSlope = maxSlope;
		firePropChanged( SLOPE_CHANGED );
		release();
	}

	public UnitDouble getMaxSlope() {
		return d_maxSlope;
	}

	public void setMaxHeadHeight( UnitDouble maxHeadHeight ) {
		if ( !lock() ) return;
		d_maxHeadHeight = maxHeadHeight;
		firePropChanged( HEAD_HEIGHT_CHANGED );
		release();
	}

	public UnitDouble getMaxHeadHeight() {
		return d_maxHeadHeight;
	}

	public void setSearchHidden( boolean searchHidden ) {
		if ( !lock() ) return;
		d_searchHidden = searchHidden;
		firePropChanged( SEARCH_HIDDEN_CHANGED );
		release();
	}

	public boolean searchHidden() {
		return d_searchHidden;
	}

	/**
	 * Depends only on the pick point; a null geometry is allowed and selects the 2D extraction.
	 */
	public boolean canExtractFloor() {
		return d_pickPoint != null;
	}
	
	public void extractFloor() {
		if ( !canExtractFloor() ) {
			return;
		}
		AMerlinOp op;
		if ( d_pickGeom != null ) {
			// Slope goes in radians and lengths in Geometry.LENGTH_UNIT, the units the op is given
			// here.
			op =
				new ExtractFloor3D(
					d_pickGeom,
					d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT),
					d_maxSlope.getValue( SI.RADIAN ),
					d_maxHeadHeight.getValue(Geometry.LENGTH_UNIT),
					d_searchHidden );
		} else {
			// The 2D path ignores the slope and head-height settings and uses only the point and
			// the hidden flag.
			op = new ExtractFloor2D( d_pickPoint.getPoint3dValue(Geometry.LENGTH_UNIT), d_searchHidden );
		}
		UIHook.run( op, true, false );
	}
}
