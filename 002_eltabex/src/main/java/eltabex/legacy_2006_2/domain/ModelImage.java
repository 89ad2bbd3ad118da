package eltabex.legacy_2006_2.domain;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.Serializable;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.UnitPoint2D;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * This class represents an imported image that is drawn beneath the model view
 *
 */
public abstract class ModelImage implements Serializable, Cloneable
{
  static final long serialVersionUID = 1;

  private Point2d d_anchorImage; // pixel location in image (anchor pt in PIXELS)
  private UnitPoint2D d_anchorModel; // location in model coords of the anchor point
  private Point2d d_aImage; // pixel location of first point
  private Point2d d_bImage; // pixel location of second point
  private UnitDouble d_distABModel; // distance between a-b in model coords
  private UnitDouble d_zLocationModel;
  private float d_opacity = 1.0f; // 1.0 = opaque, 0.0 = clear
  public abstract String getID();

  /**
   * Creates a new ModelImage
   * @param anchorImage Anchor point in image
   * @param anchorModel Anchor point in model
   * @param aImage 1st pt used to scale image
   * @param bImage 2nd pt used to scale image
   * @param distABModel distance between 1st and 2nd pt used to scale the image
   * @param zLocModel model z location
   * @param opacity image opacity
   */
  public ModelImage(Point2d anchorImage, UnitPoint2D anchorModel,
                    Point2d aImage, Point2d bImage, UnitDouble distABModel, UnitDouble zLocModel, float opacity)
  {
    // Every argument is copied, so later changes to the caller's objects do not move or rescale
    // this image. A null argument throws NullPointerException.
    d_anchorImage = new Point2d(anchorImage);
    d_anchorModel = (UnitPoint2D)anchorModel.clone();
    d_aImage = new Point2d(aImage);
    d_bImage = new Point2d(bImage);
    d_distABModel = (UnitDouble)distABModel.clone();
    d_zLocationModel = (UnitDouble)zLocModel.clone();
    d_opacity = opacity;
  }

  /** Returns the transform to apply to this image so it is in model coords */
  public AffineTransform getTransform()
  {
    final Unit u = Geometry.GEOM_LENGTH_UNIT;

    // Steps apply to a point in reverse order: a pixel p maps to (p - anchorImage) * scale +
    // anchorModel. Example: anchor pixel (100,50), scale 0.02, anchor model (3,4) maps pixel
    // (150,50) to (3+1, 4+0) = (4,4), and the anchor pixel lands exactly on the anchor model
    // point.
    AffineTransform imgTransform = new AffineTransform();

    //This moves the image in model length units, rather than pixels!
    imgTransform.translate(d_anchorModel.x.getValue(u), d_anchorModel.y.getValue(u));

    //Note that the scale is calculated in model length units per PIXEL
    double scale = getBackgroundImageScale().getValue(u);
    imgTransform.scale(scale, scale);

    //This moves the image in PIXELS, rather than meters!
    imgTransform.translate(-d_anchorImage.x, -d_anchorImage.y);

    return imgTransform;
  }

  public UnitDouble getBackgroundImageScale()
  {
	// Scale is model distance per pixel between the two reference points. Example: a=(0,0),
	// b=(300,400) gives 500 px, and 10 m between them gives 0.02 m per pixel. a and b must be
	// different pixels.
	double pixelDist = d_aImage.distance(d_bImage); 
	final Unit u = Geometry.GEOM_LENGTH_UNIT;
    return new UnitDouble((d_distABModel.getValue(u) / pixelDist), u);
  }

  /** Textual representation of this ModelImage */
  public String toString()
  {
	Unit u = Geometry.GEOM_LENGTH_UNIT;
    Point2D.Double anchor = d_anchorModel.getValue(u);
    double distAB = d_distABModel.getValue(u);
    // Semicolon-separated fields: the anchor model point is written as bare numbers in
    // GEOM_LENGTH_UNIT, while z uses its own toString.
    return new StringBuilder().append(getID()).append(";").append(d_anchorImage).
            append(";").append(anchor.getX()).append(",").append(anchor.getY()).
            append(";").append(d_aImage).
            append(";").append(d_bImage).
            append(";").append(d_zLocationModel).
            append(";").append(distAB).
            append(";").append(d_opacity).
            toString();
  }

  /** Clone */
  public Object clone()
  {
    try
    {
      // The mutable point and unit fields are replaced with copies so the clone shares no objects
      // with this image.
      ModelImage clone = (ModelImage)super.clone();
      clone.d_anchorImage = new Point2d(d_anchorImage);
      clone.d_anchorModel = (UnitPoint2D)d_anchorModel.clone();
      clone.d_aImage = new Point2d(d_aImage);
      clone.d_bImage = new Point2d(d_bImage);
      clone.d_distABModel = (UnitDouble)d_distABModel.clone();
      clone.d_zLocationModel = (UnitDouble)d_zLocationModel.clone();
      clone.d_opacity = d_opacity;
      return clone;
    }
    catch(CloneNotSupportedException ex) { return null; }
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof ModelImage))
      return false;
    ModelImage i = (ModelImage)o;
    // ID, anchor model and distance may be null on either side. The other points and z are
    // dereferenced directly, so they must be non-null. Opacity must match exactly.
    boolean equal = (i.getID() != null ? i.getID().equals(getID()) : getID() == null) &&
            (i.d_anchorModel != null ? i.d_anchorModel.equals(d_anchorModel) : d_anchorModel == null) &&
            (i.d_distABModel != null ? i.d_distABModel.equals(d_distABModel) : d_distABModel == null) &&
            i.d_anchorImage.equals(d_anchorImage) && i.d_aImage.equals(d_aImage) &&
            i.d_bImage.equals(d_bImage) && i.d_zLocationModel.equals(d_zLocationModel) &&
            i.d_opacity == d_opacity;
    return equal;
  }

  public int hashCode()
  {
    return (31 * d_anchorImage.hashCode() + d_aImage.hashCode()) * 31 + d_bImage.hashCode();
  }

  public int compareTo(Object obj)
  {
    if (!(obj instanceof ModelImage))
      return 1;
    // This compares the argument's ID to this one, so sorting puts IDs in descending order. Any
    // non-ModelImage compares as smaller. IDs must be non-null.
    return ((ModelImage)obj).getID().compareTo(getID());
  }

  // Getter/Setters

  public UnitPoint2D getAnchorModel() { return d_anchorModel; }

  /**
   * Setters store copies, but getters return the stored objects themselves, so changing a getter's
   * result changes this image.
   */
  public void setAnchorModel(UnitPoint2D bgImageModelPt) { d_anchorModel = (UnitPoint2D)bgImageModelPt.clone();}

  public Point2d getAnchorImage() { return d_anchorImage; }

  public void setAnchorImage(Point2d anchorImage) { d_anchorImage = new Point2d(anchorImage); }

  public UnitDouble getDistABModel() { return d_distABModel; }

  public void setDistABModel(UnitDouble distAB) { d_distABModel = (UnitDouble)distAB.clone(); }

  public Point2d getAImage() { return d_aImage; }

  public void setAImage(Point2d ptA) { d_aImage = new Point2d(ptA); }

  public Point2d getBImage() { return d_bImage; }

  public void setBImage(Point2d ptB) { d_bImage = new Point2d(ptB); }

  public UnitDouble getZLocationModel() { return d_zLocationModel; }

  public void setZLocationModel(UnitDouble loc) { d_zLocationModel = (UnitDouble)loc.clone(); }

  public float getOpacity() { return d_opacity;  }

  public void setOpacity(float opacity) { d_opacity = opacity; }
}
