/*
 * Opens every side of each given grid by creating six hidden vents with the OPEN surface, one on
 * each face of the grid's bounding box. The vents are built in queueBeginRuntimeTasks, when the
 * composite starts running, and not at construction. It then queues one task that adds all the
 * vents, keyed by grid, followed by a task that selects them.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AARectangle;
import melvotra.util.CompositeTask;
import melvotra.util.LinkedIdentityHashMap;

public class OpenGridsTask extends CompositeTask
{
    private static final String GRID_BOUNDARY_VENT_PARENT = "Grid Boundary Vents";
    private final Collection<? extends Grid> d_grids;
    private final PyroMod d_mediator;

    public OpenGridsTask(PyroMod mediator, Collection<? extends Grid> grids)
    {
        super(mediator);
        d_grids = grids;
        d_mediator = mediator;
    }

    private static AARectangle toRect(Point3d[] facePoints)
    {
        // Each face is flat, so its box has zero thickness on one axis. The rectangle spans the
        // box's min and max corners.
        AABox box = new AABox(facePoints);
        return AARectangle.construct(box.getMin(), box.getMax());
    }

    @Override
    protected void queueBeginRuntimeTasks()
    {
        // With no grids, no tasks are queued and the composite has nothing to run.
        if (d_grids.isEmpty())
            return;

        Unit lu = Geometry.LU;

        SurfaceManager surfMgr = d_mediator.getSurfaceMgr();
        Surface openMat = surfMgr.get((Object) "OPEN");

        Collection<Vent> allAddedVents = new ArrayList<Vent>();
        Map<Grid, Collection<Vent>> gridVentMap = new LinkedIdentityHashMap<Grid, Collection<Vent>>();
        for (Grid g : d_grids)
        {
            AABox bounds = g.getGeom().getBoundingBox(new AABox());
            Point3d[][] facePoints = bounds.getFaces();

            // The vent names tie face indexes 0 to 5 to min and max X, then Y, then Z, so they
            // depend on the order of faces that AABox.getFaces returns.
            Vent v1 =
                new Vent("Vent Min X for " + g.getName(), openMat, toRect(facePoints[0]));

            Vent v2 =
                new Vent("Vent Max X for " + g.getName(), openMat, toRect(facePoints[1]));

            Vent v3 =
                new Vent("Vent Min Y for " + g.getName(), openMat, toRect(facePoints[2]));

            Vent v4 =
                new Vent("Vent Max Y for " + g.getName(), openMat, toRect(facePoints[3]));

            Vent v5 =
                new Vent("Vent Min Z for " + g.getName(), openMat, toRect(facePoints[4]));

            Vent v6 =
                new Vent("Vent Max Z for " + g.getName(), openMat, toRect(facePoints[5]));

            // The vents are hidden, so they stay out of the view while they remain selectable.
            v1.setVisible(false);
            v2.setVisible(false);
            v3.setVisible(false);
            v4.setVisible(false);
            v5.setVisible(false);
            v6.setVisible(false);

            List<Vent> vents = Arrays.asList(v1, v2, v3, v4, v5, v6);
            gridVentMap.put(g, vents);
            allAddedVents.addAll(vents);
        }

        // The add task is queued before the select task, so the vents are already in the model
        // when SelectTask runs.
        addTask(new AddGridBoundaryVentsTask(d_mediator, gridVentMap));
        addTask(new SelectTask(d_mediator, allAddedVents));
    }
}
