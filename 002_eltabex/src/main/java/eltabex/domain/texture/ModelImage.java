/*
 * Maps a background image onto model coordinates. An anchor pixel is matched to an anchor point in
 * the model, and two reference pixels A and B, whose model distance is known, fix a uniform scale.
 * getTransform combines these into an affine map from pixels to model space, using
 * getBackgroundImageScale for the length per pixel, both in the default length unit. The z
 * location and opacity are stored alongside but play no part in the transform.
 */
package eltabex.domain.texture;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.Serializable;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

import eltabex.geom.Geometry;

import melvotra.image.Image;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint2D;

public class ModelImage implements Serializable, Cloneable, Comparable<ModelImage>{
    
    static final long serialVersionUID = 1L;
    
    private final Image d_image;

    // This is the anchor point in the bg image corresponding to the anchor
    // point in the model
    private Point2d     d_anchorImage;
    
    // anchor point in model
    private UnitPoint2D d_anchorModel;          
    private Point2d     d_aImage;
    private Point2d     d_bImage;
    private UnitDouble  d_distABModel;
    private UnitDouble  d_zLocationModel;
    private float       d_opacity = 1.0f;


    /**
     * The points and the model anchor are copied, so later changes to the caller's objects do not
     * move this mapping; the image and the two UnitDouble values are kept by reference.
     */
    public ModelImage(Image image, Point2d anchorImg, UnitPoint2D anchorModel, Point2d aImage, Point2d bImage,
    		UnitDouble distABModel, UnitDouble zLocModel, float opacity) {
        super();
        
        d_image = image;
        d_anchorImage  = new Point2d(anchorImg);
        d_anchorModel  = (UnitPoint2D)(anchorModel.clone());
        d_aImage = new Point2d (aImage);
        d_bImage = new Point2d (bImage);
        d_distABModel = distABModel;
        d_zLocationModel = zLocModel;
        d_opacity = opacity;
    }

    // Return the background image.
    
    public Image getImage(){
    	return d_image;
    }
    
    // Return the transform which maps the background image onto the model
    
    public AffineTransform getTransform(){
    	Unit u = Geometry.LU;		// use the default length unit
	AffineTransform imgTransform = new AffineTransform();
    	// Applied to a pixel p, the three steps give anchorModel + scale*(p - anchorImage); e.g.
    	// anchorImage (100,50), anchorModel (2,3) and scale 0.01 map pixel (200,50) to (3,3).
    	imgTransform.translate(d_anchorModel.x.getValue(u), 
    		d_anchorModel.y.getValue(u)); // translation to anchor point in model
	double scale = getBackgroundImageScale().getValue(u);
	imgTransform.scale (scale, scale);
	imgTransform.translate (-d_anchorImage.x, -d_anchorImage.y);
	return (imgTransform);
    }
    
    // The image resolution (dimension per pixel) 
    
    public UnitDouble getBackgroundImageScale(){
	// Scale is model length over pixel length: A at (0,0) and B at (300,400) are 500 pixels apart,
	// so a model distance of 10 gives 0.02 per pixel; if A and B coincide, the double division
	// yields infinity or NaN rather than an exception.
	double pixelDist = d_aImage.distance(d_bImage);
        Unit u = Geometry.LU;			// use the default length unit
	return (new UnitDouble(d_distABModel.getValue(u) / pixelDist, u));
    }
    
    public String toString(){
    	Unit u = Geometry.LU;		// use the default length unit
    	Point2D.Double anchor = d_anchorModel.getValue(u);
    	double distAB = d_distABModel.getValue(u);
    	
    	// Fields are joined with semicolons, with the model anchor and AB distance as plain
    	// numbers in the default length unit.
    	return ("" + d_anchorImage + ";" + anchor.getX() + "," + anchor.getY() + 
                ";" + d_aImage + ";" + d_bImage + ";" + d_zLocationModel + 
                ";" + distAB + ";" + d_opacity);
    }

    public Object clone() {
    	try{
            // super.clone shares the image and UnitDouble values; the points and model anchor are
            // then replaced by copies so the clone's mapping can be edited independently.
            ModelImage obj = (ModelImage)(super.clone());
            obj.d_anchorImage =  new Point2d(d_anchorImage);
            obj.d_anchorModel = (UnitPoint2D)(d_anchorModel.clone());
            obj.d_aImage = new Point2d(d_aImage);
            obj.d_bImage = new Point2d(d_bImage);
            obj.d_distABModel = d_distABModel;
            obj.d_zLocationModel = d_zLocationModel;
            obj.d_opacity = d_opacity;
            
            return obj;
    	}catch(CloneNotSupportedException e){
            return null;
    	}
    }
    
    public boolean equals(Object o){
    	boolean result;

    	if (!(o instanceof ModelImage)){
    		result = false;
    	}else{
    		ModelImage i = (ModelImage)o;
    		
    		// The image itself is not compared; only the anchor model and AB distance tolerate
    		// null, and the other fields of the argument are dereferenced directly.
    		result =     (i.d_anchorModel != null ? i.d_anchorModel.equals(d_anchorModel) : d_anchorModel == null) &&
                         (i.d_distABModel != null ? i.d_distABModel.equals(d_distABModel) : d_distABModel == null) &&
    		          i.d_anchorImage.equals(d_anchorImage) &&
    		          i.d_aImage.equals(d_aImage) &&
    		          i.d_bImage.equals(d_bImage) &&
    		          i.d_zLocationModel.equals(d_zLocationModel) &&
    		          i.d_opacity == d_opacity;
    	}
    	return result;
    }

    public int hashCode(){
    	// Hashes only the three image points, which equals also compares, so equal objects get
    	// equal hashes.
    	int h = d_anchorImage.hashCode();
    	h = 31 * h + d_aImage.hashCode();
    	h = 31 * h + d_bImage.hashCode();
    	return h;
    }

    public int compareTo(ModelImage o) {
        if(o == null)
            return 1;
        // The argument's filename is compared with this one's, so sorting puts filenames in
        // descending order; a null argument sorts before any image.
        return o.d_image.getFilename().compareTo(d_image.getFilename());
    }
    
    /*---------------------------------------------------------------------------
     * ACCESSORS
     *--------------------------------------------------------------------------*/  

    // Anchor point in the model
    
    public UnitPoint2D getAnchorModel(){
        // Returns the stored object, not a copy, so changing it moves the transform, whereas the
        // setter clones its argument.
        return d_anchorModel;
    }

    public void setAnchorModel(UnitPoint2D bgImageModelPt) {
        d_anchorModel = (UnitPoint2D)(bgImageModelPt.clone());
    }

    // Point in image corresponding to anchor position in model
    
    public Point2d getAnchorImage(){
        return d_anchorImage;
    }
    
    public void setAnchorImage(Point2d anchorImage){
        d_anchorImage = new Point2d(anchorImage);
    }
    
    // Reference points A and B in the image and their distance in the model
    
    public UnitDouble getDistABModel(){
        return d_distABModel;
    }

    public void setDistABModel (UnitDouble distAB) {
        d_distABModel = distAB;
    }
    
    public Point2d getAImage(){
        return d_aImage;
    }

    public void setAImage (Point2d ptA) {
        d_aImage = new Point2d (ptA);
    }

    public Point2d getBImage(){
        return d_bImage;
    }
    
    public void setBImage (Point2d ptB) {
        d_bImage = new Point2d (ptB);
    }

    // Z location of background image in the model
    
    public UnitDouble getZLocationModel(){
        return d_zLocationModel;
    }
    
    public void setZLocationModel (UnitDouble loc){
        d_zLocationModel = loc;
    }

    // Image opacity

    public float getOpacity(){
        return d_opacity;
    }
    
    public void setOpacity(float opacity){
        d_opacity = opacity;
    }    

}
