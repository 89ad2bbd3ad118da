package merlin.data;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import melvotra.geometry.IParametric3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.RTree;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.units.UnitDouble;

/**
 * Encapsulation of an egress network node, that is, a region that accepts {@link EgressAgent}s.
 */
public interface IEgressOccupiable extends IEgressComp
{
/**
 * These keys are matched by reference, not by their text.
 */
public static final Object AREA = "IEgressOccupiable.AREA";

public static final Object OCC_COUNT = "IEgressOccupiable.OCC_COUNT";

/**
 * Object indicating that the occupancy of the egress occupiable has changed in some way.
 */
public static final Object OCCUPANCY_CHANGED = "IEgressOccupiable.OCCUPANCY_CHANGED";

	/**
	 * Returns the area of this occupiable
	 */
	public UnitDouble getArea();
	
	/**
	 * Returns the occupancy for this occupiable
	 */
	public Occupancy getOccupancy();
	
	/**
	 * Determine if the agent can reasonably stand at the specified point.
	 * The point will have a z coordinate.
	 *
	 * @param point
	 * @return true if, yes, the agent can stand there.
	 */
	public boolean isWalkable(Point3d point);
	
	/**
	 * Get a list of current occupants.
	 */
	public Set<EgressAgent> getOccupants();
	
	/**
	 * The model that getFaces and getBoundary present parts of.
	 */
	public Model getGeometry();
	
	/**
	 * This gets the faces of the geometry.
	 */
	public Collection<Face> getFaces();
	
	/**
	 * This returns the external boundary.
	 * @return  The segments of the boundary.
	 */
	public Collection<LineSeg3D> getBoundary();
	
	/**
	 * Finds the boundaries that pass the given filter.
	 * @return  The set of region boundaries.
	 */
	public List<IParametric3D> findBoundaries(RTree.IRTreeTest filter);
	
	
}
