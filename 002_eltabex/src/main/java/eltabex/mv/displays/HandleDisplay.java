package eltabex.mv.displays;

import java.awt.Color;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.mv.manipulators.IHandle;
import eltabex.mv.manipulators.IHandleGrip;

import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.GenericActor;
import melvotra.scene3d.nativebuffered.View;

/**
 * Draws a handle as a single point, or in display mode 1 as grip points joined to it by lines. It
 * observes the current camera and redraws on every camera change.
 */
public class HandleDisplay extends GenericActor implements IObjectDisplay<IHandle>, Observer {
    private final IHandle<?> d_handle;

    private Camera d_camera;
    private View d_view;


    public HandleDisplay(IHandle<?> obj, View view) {
        d_handle = obj;
        setPointSize(7);
        setLineWidth(1);
        setView(view);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public void setView(View view) {
        // Detaches from the old camera first, so a replaced view stops triggering redraws.
        if (d_view != null) d_camera.removeObserver(this);
        d_view = view;
        if (d_view != null) {
            d_camera = d_view.getCamera();
            d_camera.addObserver(this);
        } else {
            d_camera = null;
        }
        update();
    }


    @Override
    public void dispose() {
        if (d_camera != null) {
            d_camera.removeObserver(this);
        }
        super.dispose();
    }

    @Override
    public void update() {
        Point3d handleLoc = d_handle.getLocation();
        Point3d handleLocation = new Point3d(handleLoc.x, handleLoc.y, handleLoc.z);
        //display mode 1 shows the grips
        boolean displayGrips = d_handle.getDisplayMode() == 1;

        resetData();

        if (displayGrips) {
            for (IHandleGrip<?> g : d_handle.getGrips()) {
                //make sure the grip is not directed along camera normal
                if (d_view == null || gripAlongCamNormal(g))
                    continue;

                // Converts the grip's pixel offset to a world length at the handle, so grips keep
                // the same screen size at any zoom.
                double gripLengthWorld = d_view.screenToWorld(g.getPixelDistFromHandle(), handleLoc);

                g.setDistFromHandle(gripLengthWorld); //always just use the computed world distance

                Color gripColor;
                Color armatureColor;
                // Active grips are drawn all yellow; inactive ones are blue with a green arm.
                if (g.isActive()) {
                    armatureColor = Color.YELLOW;
                    gripColor = armatureColor;
                } else {
                    gripColor = Color.BLUE;
                    armatureColor = Color.GREEN;
                }

                Point3d gripLoc = g.getLocation();
                Point3d gripLocation = new Point3d(gripLoc.x, gripLoc.y, gripLoc.z);

                addLine(handleLocation, gripLocation, armatureColor);
                addPoint(gripLocation, gripColor);
            }
        } else {
            addPoint(handleLocation, Color.BLUE);
        }

        finalizeData();

        updateVisibility();
    }

    //@todo there are two possible criteria for visibility in the isometric view mode.
    //1. Handle visible if facing camera
    //2. Handle visible if facing camera AND not all grips are directed along normal
    //But, we currently use both
    //Ie. if facing camera and 1-d (normal), then invisible.
    public void updateVisibility() {
        // Without a view, visibility is left as it was.
        if (d_view == null) return;

        Vector3d viewDir = d_view.getCamera().getViewVector(d_handle.getLocation());

        //make sure the handle is facing the camera
        boolean facingCamera = false;
        for (Vector3d faceVec : d_handle.getAttachedFaceNormals()) {
            if (areVectorsFacing(viewDir, faceVec, 0.01)) {
                facingCamera = true;
                break;
            }
        }

        if (!facingCamera) {
            setVisible(false);
            return;
        }

        //make sure that there exists at least one grip that is not along the camera normal
        boolean existsGripNotAlongCamNorm = false;
        for (IHandleGrip g : d_handle.getGrips()) {
            if (!gripAlongCamNormal(g)) {
                existsGripNotAlongCamNorm = true;
                break;
            }
        }

        if (existsGripNotAlongCamNorm)
            setVisible(true);
        else
            setVisible(false);
    }

    /**
     * True only when every constraining direction lies within 0.01 rad of the view vector or its
     * reverse. A grip with no directions counts as along it. The upper bound is π minus 0.01.
     */
    private boolean gripAlongCamNormal(IHandleGrip<?> g) {
        Vector3d camNorm = d_view.getCamera().getViewVector();
        for (Vector3d direction : g.getConstrainingDirections()) {
            double angle = camNorm.angle(direction);
            //not within 0.01 rad of parallel or anti-parallel
            if (angle >= 0.01 && angle <= 3.1315926535897933) {
                return false;
            }
        }

        return true;
    }


    /**
     * True when the dot product is at most tol, so vectors that point opposite, or are
     * perpendicular within tol, count as facing. For example, (0,0,-1)·(0,0,1) = -1, which is
     * facing.
     */
    public static boolean areVectorsFacing(Vector3d vec1, Vector3d vec2, double tol) {
        double dotResult = vec1.dot(vec2);
        if (dotResult <= tol)
            return true;
        else
            return false;
    }


    @Override
    public void update(Observable o, Object arg) {
        update();
    }

    @Override
    public IHandle getObject() {
        return d_handle;
    }

    @Override
    public Object getSelectionObject() {
        return d_handle;
    }
}
