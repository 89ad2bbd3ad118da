/*
 * Gives a polygon geometry one movable handle per vertex. Each handle reads its vertex from the
 * source object's current geometry on every call. When moved, a handle rebuilds the whole polygon
 * with that vertex replaced and stores the result back on the object. Handles are built once in
 * the constructor from the point count at that time, so each handle index must stay below the
 * polygon's current point count. Each handle carries three positive-axis directional grips plus
 * one composite grip combining them.
 */
package eltabex.mv.manipulators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IPolygon;

//----------------------------------------------------------------------------

/**
 * A manipulator with a handle for each polygon point.
 *
 */
public class PolygonManipulator extends AbstractManipulator<IGeomSrc,PyroMod>
{
  private Collection<PolygonHandle> d_handles;

  public PolygonManipulator( IGeomSrc poly )
  {
    super( poly, IGeomSrc.class );
    // The cast requires the source geometry to be an IPolygon; any other geometry throws
    // ClassCastException here.
    IPolygon geom = (IPolygon) poly.getGeom();
    d_handles = new ArrayList<PolygonHandle>( geom.getNumPoints() );
    for (int i = 0; i < geom.getNumPoints(); i++) {
      d_handles.add( new PolygonHandle( i ) );
    }
  }

  @Override
  public Collection<? extends IHandle<IGeomSrc>> getHandles()
  {
    return d_handles;
  }

  private IGeomSrc getObject()
  {
    // The constructor passes one object, so the first representative object is the polygon that
    // handles read and edit.
    return getRepresentativeObjects().iterator().next();
  }

  private class PolygonHandle extends AbstractHandle<IGeomSrc>
  {
    private final int d_point;
    private final Collection<Vector3d> d_normals;
    private final Collection<IHandleGrip<IGeomSrc>> d_grips;

    public PolygonHandle( int point )
    {
      super( PolygonManipulator.this );
      d_point = point;
      // All six signed axis normals are reported regardless of the plane the polygon lies in.
      d_normals = Arrays.asList( new Vector3d[] { GeomConstants.VEC3D_XNEG, GeomConstants.VEC3D_XPOS,
        GeomConstants.VEC3D_YNEG, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZNEG, GeomConstants.VEC3D_ZPOS } );

      Collection<IHandleGrip<IGeomSrc>> dirGrips = new ArrayList<IHandleGrip<IGeomSrc>>();
      dirGrips.addAll( Arrays.<IHandleGrip<IGeomSrc>>asList(
        // No sense having grips in the negative direction.
        new DirectionalHandleGrip<IGeomSrc>( this, GeomConstants.VEC3D_XPOS ),
        new DirectionalHandleGrip<IGeomSrc>( this, GeomConstants.VEC3D_YPOS ),
        new DirectionalHandleGrip<IGeomSrc>( this, GeomConstants.VEC3D_ZPOS )
        ) );

      // Construct the full set of grips.
      d_grips = new ArrayList<IHandleGrip<IGeomSrc>>( dirGrips.size() + 1 );
      // Directional grips come first and the composite grip last, so each handle holds four grips.
      d_grips.addAll( dirGrips );

      // Add a composite grip which results in the point being moved
      // along all axis.
      d_grips.add( new CompositeHandleGrip<IGeomSrc>( this, dirGrips ) );
    }

    @Override
    public Collection<IHandleGrip<IGeomSrc>> getGrips()
    {
      return d_grips;
    }

    @Override
    public Collection<Vector3d> getAttachedFaceNormals()
    {
      return d_normals;
    }

    @Override
    public Point3d getLocation()
    {
      IPolygon poly = (IPolygon) getObject().getGeom();
      return new Point3d( poly.getPoint( d_point ) );
    }

    @Override
    public boolean modifyHandleLocation( Vector3d viewingDir, Point3d newLocation )
    {
      IPolygon poly = (IPolygon) getObject().getGeom();
      // An unchanged position returns false and skips rebuilding the geometry.
      if (poly.getPoint( d_point ).equals( newLocation )) {
        return false;
      }

      Point3d points[] = new Point3d[ poly.getNumPoints() ];
      for (int i = 0; i < poly.getNumPoints(); i++) {
        points[ i ] = poly.getPoint( i );
      }

      points[ d_point ] = new Point3d( newLocation );
      // The polygon is replaced with a new one built from the copied point array rather than
      // edited in place.
      getObject().setGeom( GeomUtil.newPoly( points ) );

      return true;
    }
  }

}
