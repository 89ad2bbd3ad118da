/*
 * Holds a bitmap as a geometry item whose extent is the image's pixel rectangle mapped through the
 * local-to-world transform. The four corners from getUnXformedPoints feed both the bounding box
 * and the convex search polygon. An enabled flag is copied on restore and hides the image when
 * off.
 */
package merlin.data.image;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.data.IDisablable;
import merlin.data.geom.AGeom;
import merlin.geom.ConvexPolySearch;
import merlin.geom.IGeomSource;
import merlin.geom.SearchGeomCollector;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import melvotra.geometry.AABox;
import melvotra.image.Image;

public class RasterImage extends AGeom implements IDisablable
{
    static final long serialVersionUID = 1;
    
    private Image d_image;
    private boolean d_enabled = true;
    
    public RasterImage(String name, Image image)
    {
        super(name);
        d_image = image;
    }
    
    private void readObject(ObjectInputStream inStream)
	    throws IOException, ClassNotFoundException
    {
        inStream.defaultReadObject();
        
        // Files older than version 7: assume enabled.
        if(inStream instanceof MerlinOIS &&
           ((MerlinOIS)inStream).getVersion() < MerlinIO.VER_0007)
        {
            d_enabled = true;
        }
    }
    
    // IRestorable
    public void restoreFrom(Object src)
    {
        RasterImage restore = beginRestore(RasterImage.class, src);
        // When beginRestore yields null, nothing is copied and endRestore is not called.
        if(restore == null)
            return;
        
        super.restoreFrom(src);
        d_image = restore.d_image;
        d_enabled = restore.d_enabled;
        
        endRestore();
    }
    
    public boolean isEnabled() { return d_enabled; }
    public void setEnabled(boolean enabled)
    {
        // Fires a change event only when the value actually changes.
        if(enabled != d_enabled)
        {
            d_enabled = enabled;
            changedEvt();
        }
    }
    
    public boolean isVisible()
    {
        // Both visible and enabled or invisible
        return super.isVisible() && d_enabled;
    }
    
    public void setImage(Image image)
    {
        d_image = image;
        changedEvt();
    }
    public Image getImage()
    {
        return d_image;
    }
    
    /**
     * Corners in pixel units, listed in order around the rectangle; a 640×480 image gives (0,0),
     * (640,0), (640,480), (0,480).
     */
    public Point3d[] getUnXformedPoints()
    {
        double w = d_image.getWidth();
        double h = d_image.getHeight();
        Point3d[] points = new Point3d[] {
            new Point3d(0, 0, 0),
            new Point3d(w, 0, 0),
            new Point3d(w, h, 0),
            new Point3d(0, h, 0)
        };
        return points;
    }
    public Point3d[] getXformedPoints()
    {
        Matrix4d xform = getLocalToWorldXform();
        Point3d[] points = getUnXformedPoints();
        // Transforms the fresh array from getUnXformedPoints in place, so each call returns its
        // own points.
        for(Point3d p : points)
        {
            xform.transform(p);
        }
        return points;
    }
    
    public AABox getBoundingBox()
    {
        AABox bbox = new AABox();
        bbox.add(getXformedPoints());
        return bbox;
    }
    
    public void getSearchGeom(IGeomSource parent, SearchGeomCollector searchGeoms, long searchFlags) 
    {
        Point3d[] points = getXformedPoints();
        searchGeoms.add(new ConvexPolySearch(parent, points));
    }
}
