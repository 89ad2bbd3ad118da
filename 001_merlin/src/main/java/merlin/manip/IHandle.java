package merlin.manip;

import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.IGeomSource;
import merlin.geom.ISnappable;

/**
 * A draggable point on an object. HandleManip calls start() once, then modifyHandleLocation() any
 * number of times, then finish() once, each on the worker between beginWrite and endWrite.
 */
public interface IHandle extends ISnappable, IGeomSource {
	
	public IManipulatable getAttachedObj();
	/**
	 * Also used as the snapping point, so it must reflect the latest move.
	 */
	public Point3d getLocation();
	/**
	 * 
	 * @param rayDirN the mouse ray direction
	 * @param raySrc the source point of the mouse ray
	 * @param snappedPos the snapped position of the cursor
	 * @return true for valid move, false if move is illegal (in which case, handle stays in its
	 * old position)
	 */
	public boolean modifyHandleLocation(Vector3d rayDirN, Point3d raySrc, Point3d snappedPos);
	/**
	 * AHandle returns -z and +z by default.
	 */
	public Collection<Vector3d> getAttachedFaceNormals();
	
	/**
	 * Called by the system at the beginning of a user manipulation operation. 
	 */
	public void start();
	
	/**
	 * Called by the system when the user manipulation operation is completed (either committed
	 * or aborted)
	 * @param commit whether to commit or abort
	 */
	public void finish(boolean commit);
	
}
