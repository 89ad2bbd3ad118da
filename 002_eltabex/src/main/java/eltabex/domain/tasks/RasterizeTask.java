/*
 * Replaces objects with rasterized versions using the given options. queueBeginRuntimeTasks
 * installs those options on the model's rasterizations and computes every rasterization right
 * away, queuing only the changes. It then puts the previous options back. With merging on, groups
 * with several sources are removed and their fragments are added at the common parent. A single
 * source is updated in place or replaced through its parent. The inner tasks swap stored and
 * current state, so run and undo perform the same step.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSObjectCollection;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.RasterizationOptions;

import melvotra.geometry.objs.IGeom;
import melvotra.util.AUndoableTask;
import melvotra.util.CompositeTask;
import melvotra.util.Task;

public class RasterizeTask extends CompositeTask<PyroMod>
{
    private final PyroMod d_pyMod;
    private final RasterizationOptions d_props;

    private final Collection<? extends FDSObject> d_objs;

    public RasterizeTask(PyroMod pyMod, Collection<? extends FDSObject> objs, RasterizationOptions props)
    {
        super(pyMod);
        d_pyMod = pyMod;
        // The objects are copied into a Vector, so later changes to the caller's collection do not
        // change what is rasterized.
        d_objs = new Vector<FDSObject>(objs);
        d_props = props;
    }

    @Override
    public int getEst()
    {
        return 1;
    }

    @Override
    protected void queueBeginRuntimeTasks()
    {
        // This outer pause wraps the whole method and is matched by the final resumeUpdates call.
        // The options read next are stored so they can be restored afterwards.
        d_pyMod.pauseUpdates();
        RasterizationOptions oldOptions = d_pyMod.getRasterizations().getRastOptions();

        d_pyMod.pauseUpdates(false);
        d_pyMod.getRasterizations().setRastProps(d_props);
        d_pyMod.resumeUpdates();
        {
            // The rasterize calls run here, while d_props is installed, so the results depend on
            // this task's options even though the queued tasks apply them later.
            if (d_props.mergeIdentical)
                rasterizeAsOne();
            else
                rasterizeSeparately();
        }
        d_pyMod.pauseUpdates(false);
        d_pyMod.getRasterizations().setRastProps(oldOptions);
        d_pyMod.resumeUpdates();
        d_pyMod.resumeUpdates();
    }

    private static boolean isEmptyParent(FDSObject obj)
    {
        if (!(obj instanceof FDSComposite))
            return false;

        FDSComposite comp = (FDSComposite) obj;
        for (FDSObject member : comp.getMembers())
            if (!isEmptyParent(member))
                return false;

        return true;
    }

    private void rasterizeAsOne()
    {
        FDSRasterization rast = d_pyMod.getRasterizations();
        for (FDSObjectRasterization rastObjs : rast.rasterize(d_objs))
        {
            FDSObject newObj = rastObjs.getFrags(d_props.geomGroups);
            // A group with more than one source is a merge, so every source is removed. The
            // fragments are added under the sources' common parent, or under the obstruction root
            // when there is none. A group with exactly one source goes through newConvertTask.
            if (rastObjs.sources.size() != 1)
            {
                for (FDSObject src : rastObjs.sources)
                    addTask(src.getParent().taskRemove(src, null));

                if (newObj != null)
                {
                    FDSComposite commonParent = FDSComposite.getCommonParentFromRoot(rastObjs.sources, d_pyMod.getObstructions());
                    if (commonParent == null)
                        commonParent = d_pyMod.getObstructions();
                    addTask(commonParent.taskAdd(newObj));
                }
            }
            else
                addTask(newConvertTask(rastObjs.sources.get(0), newObj));
        }
    }

    private void rasterizeSeparately()
    {
        FDSRasterization rast = d_pyMod.getRasterizations();
        FDSObjectCollection<FDSObject> objs = new FDSObjectCollection<FDSObject>(d_objs, true, FDSObject.class);
        for (FDSObject obj : objs)
        {
            FDSObjectRasterization objRast = rast.rasterize(obj);
            // An object with no rasterization is left unchanged and gets no task.
            if (objRast == null)
                continue;

            FDSObject newObj = objRast.getFrags(d_props.geomGroups);
            addTask(newConvertTask(obj, newObj));
        }
    }

    private static Task newConvertTask(FDSObject obj, FDSObject newObj)
    {
        // A single, non-composite result replaces the geometry in place, so the object keeps its
        // identity. Obstructions also take the new surfaces and colors, and any other object is
        // treated as a hole. A null or composite result goes to the parent's taskRemove with that
        // result.
        if ((newObj != null) && !(newObj instanceof FDSComposite))
        {
            if (obj instanceof IObstruction)
            {
                IObstruction newObst = (IObstruction) newObj;
                return new SetObstGeomTask((IObstruction) obj, newObj.getGeom(), newObst.getSurfaces(), newObst.getColors());
            }
            else
                return new SetHoleGeomTask((IHole) obj, newObj.getGeom(), newObj.getColors());
        }
        else
            return obj.getParent().taskRemove(obj, newObj);
    }

    private static class SetObstGeomTask extends AUndoableTask
    {
        private final IObstruction d_obst;
        private IGeom d_newGeom;
        private Surface[] d_newSurfs;
        private Color[] d_newColors;

        public SetObstGeomTask(IObstruction obst, IGeom newGeom, Surface[] newSurfs, Color[] newColors)
        {
            d_obst = obst;
            d_newGeom = newGeom;
            d_newSurfs = newSurfs;
            d_newColors = newColors;
        }

        /**
         * Swaps the stored values with the obstruction's current ones. The first call applies the
         * new geometry and keeps the old one, and the next call restores it, which is why undo
         * just calls run. Updates are paused only when the obstruction belongs to a domain.
         */
        public void run()
        {
            IGeom newGeom = d_newGeom;
            Surface[] newSurfs = d_newSurfs;
            Color[] newColors = d_newColors;

            d_newGeom = d_obst.getGeom();
            d_newSurfs = d_obst.getSurfaces();
            d_newColors = d_obst.getColors();

            if (d_obst.getDomain() != null)
                d_obst.getDomain().pauseUpdates();

            d_obst.setGeom(newGeom);
            d_obst.setColors(newColors);
            d_obst.setSurfaces(newSurfs);

            if (d_obst.getDomain() != null)
                d_obst.getDomain().resumeUpdates();
        }

        @Override
        public void undo()
        {
            run();
        }
    }

    private static class SetHoleGeomTask extends AUndoableTask
    {
        private final IHole d_hole;
        private IGeom d_newGeom;
        private Color[] d_newColors;

        public SetHoleGeomTask(IHole hole, IGeom newGeom, Color[] newColors)
        {
            d_hole = hole;
            d_newGeom = newGeom;
            d_newColors = newColors;
        }

        /**
         * Same swap as SetObstGeomTask.run, with geometry and colors only, so undo and redo
         * alternate by calling run again.
         */
        public void run()
        {
            IGeom newGeom = d_newGeom;
            Color[] newColors = d_newColors;

            d_newGeom = d_hole.getGeom();
            d_newColors = d_hole.getColors();

            if (d_hole.getDomain() != null)
                d_hole.getDomain().pauseUpdates();

            d_hole.setGeom(newGeom);
            d_hole.setColors(newColors);

            if (d_hole.getDomain() != null)
                d_hole.getDomain().resumeUpdates();
        }

        @Override
        public void undo()
        {
            run();
        }
    }
}
