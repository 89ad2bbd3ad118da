package melvotra.scene3d.nativebuffered;

import java.awt.Point;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;

/**
 * View helper class, pairing a render surface with a scene and forwarding
 * coordinate conversions to the scene's camera.
 * <p>
 * Y index for events and camera Y are different (inverted)
 */
public class View
{
    /**
     * Every conversion calls updateLayout on the surface before asking the camera, so the result
     * reflects the surface's current layout.
     */
    private final Scene d_scene;
    private final IRenderSurface d_surface;

    public View(IRenderSurface surface, Scene scene)
    {
        d_scene = scene;
        d_surface = surface;
    }

    public Scene getScene()
    {
        return d_scene;
    }

    public Camera getCamera()
    {
        return d_scene.getCamera();
    }

    public IRenderSurface getSurface()
    {
        return d_surface;
    }

    /**
     * Zoom about the given point in screen coords.
     */
    public void zoomAboutPoint(double factor, Point2d zoomPointScreen)
    {
        // The screen point is taken at z 0, and only its camera x and y are used as the zoom
        // point.
        Point3d zoomPointCam3d = screenToCamera(new Point3d(zoomPointScreen.x,
                zoomPointScreen.y, 0));
        Point2d zoomPointCam2d = new Point2d(zoomPointCam3d.x, zoomPointCam3d.y);
        d_surface.updateLayout();
        getCamera().zoomAboutPoint(factor, zoomPointCam2d);
    }

    /**
     * @see zoomAboutPoint
     * @see Camera.zoom
     */
    public void zoom(double factor, Point2d zoomCenterScreen)
    {
        Point3d zoomCenterCam3d = screenToCamera(new Point3d(zoomCenterScreen.x,
                zoomCenterScreen.y, 0));
        Point2d zoomCenterCam2d = new Point2d(zoomCenterCam3d.x,
                zoomCenterCam3d.y);
        d_surface.updateLayout();
        getCamera().zoom(factor, zoomCenterCam2d);
    }

    /**
     * Zooms about the center of the screen.
     * 
     * @see zoom
     */
    public void zoom(double factor)
    {
        // Center of the surface: 800 x 600 gives (400, 300), and odd sizes give half-pixel
        // centers.
        double width = getSurface().getWidth();
        double height = getSurface().getHeight();
        d_surface.updateLayout();
        zoom(factor, new Point2d(width * 0.5, height * 0.5));
    }

    /**
     * Get location in Camera View coords
     * 
     * @param world
     * @return location in view coords
     */
    public Point3d worldToView(Point3d world)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().worldToView(world);
    }

    public Point4d worldToView(Point4d world)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().worldToView(world);
    }

    /**
     * Translate position in view coords to position in 3D world
     */
    public Point3d viewToWorld(Point3d view)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().viewToWorld(view);
    }

    public Point4d viewToWorld(Point4d view)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().viewToWorld(view);
    }

    public Point3d worldToLocal(Point3d world)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().worldToLocal(world);
    }

    /**
     * Translate position in 3D world to position on screen
     */
    public Point3d worldToScreen(Point3d world)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().worldToScreen(world);
    }

    /**
     * @see Camera.worldToScreen
     */
    public Point3d worldToScreen(Point4d world)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().worldToScreen(world);
    }

    /**
     * @see Camera.screenToWorld
     */
    public Point3d screenToWorld(Point3d screen)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().screenToWorld(screen);
    }

    public Point3d screenToWorld(Point2d screen, double z)
    {
        return screenToWorld(new Point3d(screen.x, screen.y, z));
    }

    /**
     * @param lengthScreen
     * @param refWorld
     *            ref point for dist to make screen into zvalue (view.z)
     */
    public double screenToWorld(double lengthScreen, Point3d refWorld)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().screenToWorld(lengthScreen, refWorld);
    }

    /**
     * @see Camera.viewToScreen
     */
    public Point3d viewToScreen(Point4d view)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().viewToScreen(view);
    }

    public Point3d viewToScreen(Point3d view)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().viewToScreen(view);
    }

    public Point3d screenToView(Point3d screen)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().screenToView(screen);
    }

    /**
     * @see Camera.screenToView
     */
    public double screenToView(double lengthScreen)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().screenToView(lengthScreen);
    }

    /**
     * Translate position in 2D screen to position in 3D world
     * 
     * @param p
     *            point in 2d screen space
     */
    // the depth is read from the surface only when it is an
    // IConcreteRenderSurface, otherwise z = 0 is used
    public Point3d screenToWorld(Point2d p)
    {
        
        double z;
        if (d_surface instanceof IConcreteRenderSurface)
        {
            // The casts truncate toward zero, so x 10.7 reads the depth at pixel 10.
            z = ((IConcreteRenderSurface) d_surface).getZValue((int) p.x, (int) p.y);
        }
        else
        {
            z = 0;
        }
        Point3d screen = new Point3d(p.x, p.y, z);
        
        return screenToWorld(screen);
    }

    public double screenToWorld(double lengthDisplay)
    {
        // Measured at screen z 0.
        return screenToWorld(lengthDisplay, 0);
    }

    /**
     * Convert a screen distance into world units within this scene, measured
     * at the given screen z value.
     * 
     * @param lengthDisplay
     * @return distance in display pixels, converted to world units at the
     *         given z value
     */
    public double screenToWorld(double lengthDisplay, double z)
    {
        // Two points lengthDisplay apart along screen x at depth z are taken to world, and their
        // separation is returned. Under perspective the result changes with z. It is never
        // negative, even for a negative length.
        Point3d refWorld = screenToWorld(new Point3d(lengthDisplay, 0, z));
        Point3d originWorld = screenToWorld(new Point3d(0, 0, z));
        return refWorld.distance(originWorld);
    }

    /**
     * Get point in Camera coords that corresponds to the point in Screen
     * coords.<br>
     * The camera is located at 0,0 on it's view reference. The position in
     * world coords is used simply to set the camera z plane. In camera coords,
     * the camera's x,y,z coordinates look like this:<br>
     * <PRE>
     *    x, y
     *    0, 0 ------- xspan, 0
     *        \         /      
     *         \       / 
     *          \     /
     *           \   /
     *            \ /
     *        xspan,yspan
     * 
     * As z goes from 0 towards infinity, xspan and yspan grow linearly.  z values are in world units,
     * <p>
     * Convsersely, screen coords are a 2D plane with a Z buffer, like this:
     * 
     *
     *    [x,y]
     *    0, 0-------------width/2,y-------------width,0
     *     |                                        |
     *     |                                        |
     *     |                                        |
     *     |                                        |
     *     |                                        |
     *     |                                        |
     *     |                  z                     |
     *    0,height-----------width/2,height---------width,height
     * 
     * z values are for the zBuffer can range from {0,1}
     * 
     */
    public Point3d screenToCamera(Point3d screen)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().screenToCamera(screen);
    }

    // NOTE: Java windowing System has both x and y measured Top Left in
    // AWTEvents

    /**
     * Convert from Java canvas coords to clippingview screen coords. Both 2D
     * coordinate systems, away from camera.
     * 
     */
    public Point2d windowScreenToViewScreen(Point windowScreen)
    {
        return windowScreenToViewScreen(new Point2d(windowScreen.x,
                windowScreen.y));
    }

    public Point2d windowScreenToViewScreen(Point2d windowScreen)
    {
        // Move to lower left coordinate system, then move to lower left pixel
        // (subtract one because of 0-starting coordinates) from the origin)
        double x = windowScreen.x;
        // Flips y between a top-left and a bottom-left origin: with height 600, window y 0 becomes
        // 599 and 599 becomes 0.
        double y = d_surface.getHeight() - windowScreen.y - 1;
        return new Point2d(x, y);
    }

    /**
     * Convert from clippingView screen coords to Java canvas coords. Both 2D
     * coordinate systems, away from camera.
     */
    public Point2d viewScreenToWindowScreen(Point2d viewScreen)
    {
        // Move to lower left coordinate system, then move to lower left pixel
        // (subtract one because of 0-starting coordinates) from the origin)
        double x = viewScreen.x;
        // Same formula as windowScreenToViewScreen. It is its own inverse, so converting twice
        // returns the original point.
        double y = d_surface.getHeight() - viewScreen.y - 1;
        return new Point2d(x, y);
    }

    /**
     * Constrain a point to intersect with camera viewing frustum for the
     * current view. Also, if the passed refPoint is an actual object within the
     * camera's view, this method returns a new point which appears to lie on
     * the same plane as refPoint has relative to the camera's view.
     * <p>
     * This method is useful to constrain a ray probe returned by a hittest
     * method to the objects which correspond to the renderable modes of the
     * camera's view space.
     * 
     * @param desiredLocation
     *            a point to be converted intersect with camera frustum
     * @param refPoint
     *            an in-bounds point to select z for returned point.
     * @return same as desiredPoint, but with z value matching refPoint
     */
    public Point3d constrainPointToView(Point3d refPoint,
            Point3d desiredLocation)
    {
        d_surface.updateLayout();
        return d_scene.getCamera().constrainPointToView(refPoint,  desiredLocation);
    }

}
