/*
 * Declares a disposable render layer that holds 3D, 2D and text actors through overloaded add and
 * remove calls that take one actor or an array and return a boolean. It also takes a background
 * colour, flat shading and wireframe flags, axis-aligned clip planes, a Camera with projection and
 * clipping updates, and a shared transform for a group of 3D actors. Camera comes from the
 * nativebuffered package, so callers of this interface depend on that class.
 */
package melvotra.scene3d;

import java.awt.Color;

import javax.vecmath.Matrix4d;

import melvotra.scene3d.nativebuffered.Camera;
import melvotra.util.Disposable;

public interface ILayer3D extends Disposable {

	public void setBackgroundColor(Color c);
	
	public void setShadingFlat(boolean f);
	public boolean isShadingFlat();
	
	public void setRepresentationWireframe(boolean f);
	public boolean isRepresentationWireframe();

	public boolean addActor(IActor3D a);
	public boolean addActors(IActor3D[] a3d);
	
	public boolean addActor(IActor2D a);
	public boolean addActors(IActor2D[] a2d);
	
	public boolean addActor(ITextActor a);
	public boolean addActors(ITextActor[] textActors);
	
	public boolean removeActor(IActor3D a);
	public boolean removeActors(IActor3D[] a3d);
	
	public boolean removeActor(IActor2D a);
	public boolean removeActors(IActor2D[] a2d);
	
	public boolean removeActor(ITextActor a);
	public boolean removeActors(ITextActor[] textActors);
	

	/**
	 * Unlike the add calls, rendering is declared only for 3D actors, singly or as an array.
	 */
	public boolean renderActor(IActor3D a);
	public boolean renderActors(IActor3D[] a3d);

	public void initKeyRender();
	public void finishKeyRender();

	public float[] getBounds(float[] index);
	
	/**
	 * The six constants number the positive and negative sides of the x, y and z axes from 0 to 5,
	 * positive before negative on each axis.
	 */
	public static final int CLIP_PLANE_PX = 0; //x+
	public static final int CLIP_PLANE_NX = 1; //x-
	public static final int CLIP_PLANE_PY = 2; //y+
	public static final int CLIP_PLANE_NY = 3; //y-
	public static final int CLIP_PLANE_PZ = 4; //z+
	public static final int CLIP_PLANE_NZ = 5; //z-
	
	//Public clipping plane API
	public void clearClipPlanes();

	public void addClipPlane(float fx, float fy, float fz, float tx, float ty, float tz);
	
	public void setCamera(Camera cam);
	
	public Camera getCamera();
	
	public void updateProjection();
	
	public void fitCameraClippingToGeometry();
	
	/**
	 * One Matrix4d is applied to the whole array, rather than to each actor separately through
	 * IActor3D.setTransform.
	 */
	public void setActorsTransform(IActor3D[] actors, Matrix4d mat);
	
	public void resetData();
}
