/*
 * Declares a factory that creates 3D actors, 2D actors, layers and text actors in batches of a
 * given count. Each batch is given back as an array through its matching release or dispose
 * method. It also adds a single coloured point.
 */
package melvotra.scene3d;

import java.awt.Color;

import javax.vecmath.Point3d;

public interface IScene3D {
	public void addPoint(Point3d pt, Color c);
	 
	public IActor3D[] create3DActors(int num);
	public void release3DActors(IActor3D[] actor);
	
	public IActor2D[] create2DActors(int num);
	public void dispose2DActors(IActor2D[] actor);
	
	public ILayer3D[] createLayers(int num);
	public void disposeLayers(ILayer3D[] layers);
	
	public ITextActor[] createTextActors(int num);
	public void disposeTextActors(ITextActor[] textActors);
}
