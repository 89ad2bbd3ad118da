/*
 * Declares a 3D drawable with the same primitive-adding calls as the 2D actor, using Point3d. It
 * adds textured quads, a texture image, line and polygon stipple patterns, a Matrix4d transform,
 * front-face culling, wireframe mode, point size, line width and opacity. Like the 2D actor, it
 * exposes visibility, a selection key and disposal.
 */
package melvotra.scene3d;

import java.awt.Color;
import java.awt.geom.Point2D;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.util.Disposable;

public interface IActor3D extends Disposable {
	public void resetData();
	public void finalizeData();
	public Object getData();
	
	public void setSelectionKey(int sel);
	public int getSelectionKey();
	
	public void setVisible(boolean newVisibility);
	public boolean isVisible();

	/**
	 * The texture is an IImage, the same image type that IFileImage extends, so an image loaded
	 * from a file can be passed here.
	 */
	public void setTexture(IImage image);
	public IImage getTexture();
	
	public void setLineStipplePattern(int pattern);
	/**
	 * Line stipple is a single int while polygon stipple is a byte array, so the two patterns
	 * cannot share one value.
	 */
	public void setPolygonStipplePattern(byte[] pattern);

	public void setFaceColor(Color f);
	public void setEdgeColor(Color e);
	public void setVertexColor(Color v);
	public void setColor(Color c);
	
	public void addPoint(Point3d pt);
	public void addPoint(Point3d pt, Color c);
	
	public void addLine(Point3d p1, Point3d p2);
	public void addLine(Point3d p1, Point3d p2, Color c);

	public void addTriangle(Point3d p1, Point3d p2, Point3d p3);
	public void addTriangle(Point3d p1, Point3d p2, Point3d p3, Color c);
	
	public void addQuad(Point3d p1, Point3d p2, Point3d p3, Point3d p4);
	public void addQuad(Point3d p1, Point3d p2, Point3d p3, Point3d p4, Color c);
	
	/**
	 * Each corner point pairs with the texture coordinate in the same position: p1 with txt1
	 * through p4 with txt4.
	 */
	public void addTexturedQuad(Point3d p1, Point3d p2, Point3d p3, Point3d p4, Point2D txt1, Point2D txt2, Point2D txt3, Point2D txt4);

	public void addPolygon(Polygon poly);
	public void addPolygon(Polygon poly, Color clr);

	public void addTriangleStrip(Point3d[] pts, Color clr);
	
	public void setTransform(Matrix4d xform);
	public void setCullFrontFace(boolean f);
	
	public void setWireframe(boolean f);

	public void setPointSize(double px);
	public void setLineWidth(double px);
	
	public void setOpacity(double opac);
}
