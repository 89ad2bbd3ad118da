/*
 * Builds a stair from one or two picked points, caching the result in the inherited d_stair.
 * getStair searches lazily: it uses the two-point findStair when both points are set, and the
 * one-point form with the inherited width when only the first is. Point and criteria setters mark
 * the stair dirty so the next getStair searches again.
 */
package merlin.builders;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.EgressStair;
import merlin.data.EgressStair.ITermCriteria;
import merlin.data.EgressStair.StepCountTermCrit;
import merlin.data.MerlinData;

import org.jscience.physics.units.SI;

import melvotra.units.UnitPoint3D;

public class OnePtStairBuilder extends StairBuilder {

	/**
	 * By default the stair stops after 17 steps.
	 */
	private ITermCriteria d_termCriteria = new StepCountTermCrit(17.0);

	private Point3d[] d_points = new Point3d[2];

	public OnePtStairBuilder(MerlinData data) {
		super( data );
	}

	/**
	 * Returns null when the first point is unset, even if the second point is set, or when the
	 * search finds nothing.
	 */
	public EgressStair getStair(){
		if (d_stair == null){
			if (d_points[0] != null && d_points[1] != null){
				d_stair = EgressStair.findStair(d_data, Intl.__("Stair"), d_points[0], d_points[1], d_treadRise, d_treadRun,
					1e-6, d_termCriteria, false );
			} else if (d_points[0] != null){
				d_stair = EgressStair.findStair(d_data, Intl.__("Stair"), d_points[0], d_width, d_treadRise, d_treadRun,
					1e-6, d_termCriteria, false);
			}
			// Door widths are not passed to findStair, so they are applied to each freshly found
			// stair.
			if (d_stair != null){
				d_stair.setDoor1Width( d_door1Width );
				d_stair.setDoor2Width( d_door2Width );
			}
		}
		return d_stair;
	}
	
	protected void reset(){
		markStairDirty();
	}
	
	public Point3d getPoint( int pidx ) {	assert pidx >= 0 && pidx <= 1;	return d_points[pidx];	}

	public UnitPoint3D getP0(){
		Point3d origPoint = getPoint( 0 );
		// getP0 and setP0 both treat coordinates as meters, so a point set through setP0 reads
		// back unchanged.
		return origPoint == null ? null : new UnitPoint3D( origPoint, SI.METER );
	}
	
	public void setPoint( int pidx, Point3d p ) {
		if ( !lock() ) return;
		assert pidx >= 0 && pidx <= 1;
		// Stores a copy, so later changes to the caller's point do not alter the stair input.
		d_points[pidx] = p == null ? null : new Point3d( p );
		markStairDirty();
		firePropChanged( POINT_SET );
		release();
	}
	
	public void setP0( UnitPoint3D p ) {
		double x = p.x(SI.METER);
		double y = p.y(SI.METER);
		double z = p.z(SI.METER);
		Point3d newPoint = new Point3d(x,y,z);
		setPoint(0, newPoint);
	}
	
	public ITermCriteria getTermCriteria() {
		return d_termCriteria;
	}

	public void setTermCriteria( ITermCriteria criteria ) {
		if (!lock()) return;
		d_termCriteria = criteria;
		markStairDirty();
		firePropChanged(TERM_CRITERIA_CHANGED);
		release();
	}
}
