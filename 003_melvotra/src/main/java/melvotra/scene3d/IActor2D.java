/*
 * Declares a 2D drawable that collects points, lines, triangles, quads, polygons and triangle
 * strips given as Point2D, each primitive with an optional Color of its own. It also carries
 * visibility, a selection key, face, edge and vertex colours and a point size, and it can be
 * disposed.
 */
package melvotra.scene3d;

import java.awt.Color;
import java.awt.geom.Point2D;

import melvotra.util.Disposable;

public interface IActor2D extends Disposable {
	public void resetData();
	public void finalizeData();
	/**
	 * The return type is Object, so callers must cast the result to whatever type the
	 * implementation hands back.
	 */
	public Object getData();
	
	public void setSelectionKey(int sel);
	public int getSelectionKey();
	
	public void setVisible(boolean newVisibility);
	public boolean isVisible();

	public void setFaceColor(Color f);
	public void setEdgeColor(Color e);
	public void setVertexColor(Color v);
	public void setColor(Color c);
	
	public void setPointSize(double px);
	
	public void addPoint(Point2D pt);
	public void addPoint(Point2D pt, Color c);
	
	public void addLine(Point2D p1, Point2D p2);
	public void addLine(Point2D p1, Point2D p2, Color c);

	public void addTriangle(Point2D p1, Point2D p2, Point2D p3);
	public void addTriangle(Point2D p1, Point2D p2, Point2D p3, Color c);
	
	public void addQuad(Point2D p1, Point2D p2, Point2D p3, Point2D p4);
	public void addQuad(Point2D p1, Point2D p2, Point2D p3, Point2D p4, Color c);

	/**
	 * Polygon stores Point3d boundaries and loops, so even this 2D actor receives three-coordinate
	 * points through the polygon overloads.
	 */
	public void addPolygon(Polygon poly);
	public void addPolygon(Polygon poly, Color clr);

	public void addTriangleStrip(Point2D[] pts, Color clr);
}
