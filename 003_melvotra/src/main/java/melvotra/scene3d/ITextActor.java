/*
 * Declares a disposable text label with a string, a Font, a colour, a Point3d location and a
 * text-height setter that takes three int values.
 */
package melvotra.scene3d;

import java.awt.Color;
import java.awt.Font;

import javax.vecmath.Point3d;

import melvotra.util.Disposable;

public interface ITextActor extends Disposable {
	public void setText(String str);
	public void setFont(Font f);
	public void setTextHeight(int advance, int x, int y);
	
	public void setColor(Color c);
	public void setLocation(Point3d loc);
}
