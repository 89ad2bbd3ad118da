/*
 * Default base for handles: a handle is located by one point, offered to snapping as a
 * PointSearch, and is always visible.
 */
package merlin.manip;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Vector3d;

import merlin.geom.IGeomSource;
import merlin.geom.PointSearch;
import merlin.geom.SearchGeomCollector;

public abstract class AHandle implements IHandle {

	/**
	 * The two normals, pointing down and up along z, are returned by every handle that does not
	 * override getAttachedFaceNormals.
	 */
	private static final Collection<Vector3d> s_faceNormals = Arrays.asList( //default face normals
		new Vector3d(0,0,-1), new Vector3d(0,0,1));
	
	public void prepareForFinish(boolean commit) { }
	
	/**
	 * Two handles are equal when they are attached to the same object, by identity. HandleManip
	 * relies on this to find a regenerated handle that matches the one that was selected.
	 */
	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof AHandle)) return false;
		AHandle h = (AHandle)obj;
		return h.getAttachedObj() == getAttachedObj();
	}
	
	public void getSearchGeom(SearchGeomCollector sgc, long flags) {
		getSearchGeom(this, sgc, flags);
	}
	public void getSearchGeom(IGeomSource src, SearchGeomCollector sgc, long flags) {
		sgc.add(new PointSearch(src, getLocation()));
	}
	
	public Collection<Vector3d> getAttachedFaceNormals() {
		return s_faceNormals;
	}
	
	public boolean isVisible() { return true; }

}
