/*
 * Selects the objects of certain kinds that depend on the given objects, and replaces the current
 * selection with them. run takes a reverse-dependency snapshot and collects the dependents of each
 * given object into one set. It then clears the selection and selects that set, all between
 * pauseUpdates and resumeUpdates.
 */
package eltabex.domain.tasks;

import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.reaction.Reaction;

import melvotra.util.AOneTimeTask;
import melvotra.util.IdentityHashSet;
import melvotra.util.TypeFilter;

public class ReferenceObstTask extends AOneTimeTask
{
    private final PyroMod d_mediator;
    private final Collection<? extends IPyroObject> d_selObjs;

    public ReferenceObstTask(PyroMod med, Collection<? extends IPyroObject> objs)
    {
        d_mediator = med;
        d_selObjs = objs;
    }

    public int getEst()
    {
        return 1;
    }

    /**
     * Only dependents of these types pass the filter and can end up selected.
     */
    @SuppressWarnings("unchecked")
    private static final Class<? extends IPyroObject>[] s_selectableTypes =
        new Class[] { Reaction.class, Grid.class, FDSObject.class, IDevice.class, ControlBridge.class, Material.class, Surface.class };

    @SuppressWarnings("unchecked")
    public void run()
    {
        d_mediator.pauseUpdates();
        
        TypeFilter<Object> filter = new TypeFilter<Object>(s_selectableTypes);
        DepSnapshot ds = d_mediator.getReverseDependencies(d_selObjs);
        // An identity set adds an object reached from several given objects only once.
        Set<IPyroObject> total = new IdentityHashSet<IPyroObject>();
        for (IPyroObject obj : d_selObjs)
            ds.findAllDependents(filter, obj, total);

        d_mediator.getSelectionModel().clearSelection();
        d_mediator.getSelectionModel().selectAll(total);

        d_mediator.resumeUpdates();
    }
}
