/*
 * Places a raster background image in model space from calibration data. The data is an anchor
 * pixel matched to a model point, optional image points A and B with their model distance, and an
 * optional target angle for the A→B line. setTransformInfo stores copies of these and, once both
 * anchors exist, builds the local-to-world matrix through the static generateTransform. imprint
 * and the IRestorable pair copy whole state between instances.
 */
package merlin.data.image;

import java.io.File;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.IRestorable;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.geom.SearchGeomCollector;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.image.Image;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class BGImage extends RasterImage implements IRestorable 
{
    static final long serialVersionUID = 1;
    
    /**
     * Passed to changedEvt by setOpacity so listeners can tell an opacity change from other
     * changes.
     */
    public static final Object OPACITY = "BGImage.OPACITY";
    
    private String d_filename;
    private Point2d d_anchorImage;
    private UnitPoint3D d_anchorModel;
    private Point2d d_aImage;
    private Point2d d_bImage;
    private UnitDouble d_distABModel;
    private UnitDouble d_abAngle;
    private float d_opacity = 1;
    
    public BGImage(String filename, Image image)
    {
        // The display name starts as the file's last path component, e.g. "/maps/site.png" gives
        // "site.png".
        super(nameFromFile(filename), image);
        d_filename = filename;
    }
    
    private static String nameFromFile(String filename)
    {
        return new File(filename).getName();
    }
    
    /**
     * Copies image, filename, calibration and opacity from another instance with updates paused
     * across the whole copy; restoreFrom uses it to return to a snapshot made by getRestoreObj.
     */
    public void imprint(BGImage bgimage)
    {
        pauseUpdates();
        setImage(bgimage.getImage());
        setFilename(bgimage.d_filename);
        setTransformInfo(bgimage.d_anchorImage, bgimage.d_anchorModel,
                bgimage.d_aImage, bgimage.d_bImage,
                bgimage.d_distABModel, bgimage.d_abAngle);
        setOpacity(bgimage.d_opacity);
        resumeUpdates();
    }
    
    public Object clone()
    {
        return (BGImage) super.clone();
    }
    
    public void getSearchGeom(IGeomSource parent, SearchGeomCollector searchGeoms, long searchFlags) 
    {
        /* BG image doesn't generate any search geom. */
    }
    
    public String getFilename()
    {
        return d_filename;
    }
    
    public void setFilename(String filename)
    {
        pauseUpdates();
        // Renames only while the name still matches the one derived from the old filename, so a
        // name set by hand survives a filename change.
        if (getName().equals(nameFromFile(d_filename)))
            setName(nameFromFile(filename));
        d_filename = filename;
        changedEvt();
        resumeUpdates();
    }
    
    public void setTransformInfo(Point2d anchorImage, UnitPoint3D anchorModel,
            Point2d aImage, Point2d bImage,
            UnitDouble distABModel, UnitDouble abAngle)
    {
        // Points are copied so later edits to the caller's objects do not alter the stored
        // calibration.
        d_anchorImage = anchorImage == null ? null : new Point2d(anchorImage);
        d_anchorModel = anchorModel;
        d_aImage = aImage == null ? null : new Point2d(aImage);
        d_bImage = bImage == null ? null : new Point2d(bImage);
        d_distABModel = distABModel;
        d_abAngle = abAngle;
        // Without both anchors no transform can be built, so the current local-to-world matrix is
        // kept unchanged.
        if (d_anchorImage != null && d_anchorModel != null)
            updateXform();
    }
    
    private void updateXform()
    {
        setLocalToWorldXform(generateTransform(d_anchorImage, d_anchorModel, 
                d_aImage, d_bImage, 
                d_distABModel, d_abAngle));
    }
    
    /**
     * Builds T(anchorModel)·S(scale)·R(rotation)·T(-anchorImage): an image point is shifted so the
     * anchor sits at the origin, rotated about z, scaled in x and y, then moved onto the model
     * anchor. With anchorImage (10,20), A (0,0), B (100,0), distance 50 and no angle, scale is
     * 0.5, so pixel (30,20) becomes (20,0), then (10,0), then anchorModel plus (10,0).
     */
    public static Matrix4d generateTransform(Point2d anchorImage, 
            UnitPoint3D anchorModel, Point2d aImage, Point2d bImage, 
            UnitDouble distABModel, UnitDouble abAngle)
    {
        assert (anchorImage != null && anchorModel != null);
        
        Unit u = Geometry.LENGTH_UNIT;
        
        Matrix4d bgImgXform = new Matrix4d();
        bgImgXform.setIdentity();
        
        // Special case: if aImage and bImage are the same, no transform,
        // to avoid divide-by-zero
        if ((aImage != null && aImage.equals(bImage)) ||
                (distABModel != null && distABModel.getValueNoUnit() == 0))
            return bgImgXform;
        
        double uperp = 1.0;
        if (aImage != null && bImage != null && distABModel != null) {
            UnitDouble uval = getBackgroundImageScale(aImage, bImage, distABModel);
            uperp = uval.getValue(u);
        }
        
        bgImgXform.setTranslation(new Vector3d(anchorModel.x(u),
                anchorModel.y(u),  anchorModel.z(u)));

        Matrix4d m2 = Util.scaleMat(uperp, uperp, 1.0);
        bgImgXform.mul(m2);
        
        if (abAngle != null) {
            UnitDouble rotation = getBGImageRotation(aImage, bImage, abAngle);
            Matrix4d m22 = Util.rotMat(0., 0., 1., rotation.getValue(Geometry.ANGLE_UNIT));
            bgImgXform.mul(m22);
        }
        
        Matrix4d m3 = Util.translateMat(-anchorImage.x, -anchorImage.y, 0);
        bgImgXform.mul(m3);
        return bgImgXform;
    }
    
    /**
     * Model length units per image pixel: A and B 200 pixels apart with a model distance of 10
     * give 0.05.
     */
    public static UnitDouble getBackgroundImageScale(Point2d aImage, 
            Point2d bImage, UnitDouble distABModel)
    {
        double distABImage = aImage.distance(bImage);
        Unit u = Geometry.LENGTH_UNIT;
        UnitDouble scale = new UnitDouble (distABModel.getValue(u) / distABImage, u);
        return scale;
    }
    
    public static UnitDouble getBGImageRotation(Point2d aImage, Point2d bImage, 
            UnitDouble abAngle)
    { 
        // find rotation of background image
        Vector2d line_ab = Util2D.vector(aImage, bImage);
        Vector2d xaxis= new Vector2d(1.0, 0.);
        double dtheta = Util2D.angle(xaxis, line_ab);
        // The angle Util2D.angle measures from the x axis to A→B is subtracted from abAngle,
        // giving the turn that brings the image line onto abAngle; a measured 0.5 with abAngle 1.5
        // gives 1.0.
        UnitDouble rotation = abAngle.sub(new UnitDouble(dtheta, Geometry.ANGLE_UNIT));
         
        return rotation;
    }

    public void setOpacity(float opacity)
    {
        d_opacity = opacity;
        changedEvt(OPACITY);
    }
    public float getOpacity()
    {
        return d_opacity;
    }
    
    public UnitPoint3D getAnchorModel()
    {
        return d_anchorModel;
    }
    public Point2d getAnchorImage()
    {
        return d_anchorImage;
    }
    public UnitDouble getDistABModel()
    {
        return d_distABModel;
    }
    public UnitDouble getABAngle()
    {
        return d_abAngle;
    }
    public Point2d getAImage()
    {
        return d_aImage;
    }
    public Point2d getBImage()
    {
        return d_bImage;
    }
    
    // methods for IRestorable
    public void restoreFrom(Object o)
    {
        imprint((BGImage) o);
    }
    public Object getRestoreObj()
    {
        return clone();
    }
    
}
