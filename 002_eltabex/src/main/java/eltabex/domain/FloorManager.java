/*
 * Keeps the model's floors in a unique map and builds tasks that add floors. One task adds a
 * default floor from 0 to 3 m with no background image. The other sizes a floor to the vertical
 * extent of a group of objects, working out the bounds only when the task runs.
 */
package eltabex.domain;

import java.io.Serializable;
import java.util.Collection;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.managers.APyroUniqueMap;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;
import melvotra.util.Task;

public class FloorManager extends APyroUniqueMap<Floor> implements Serializable {

	static final long serialVersionUID = 1L;

    public FloorManager() {
        super(false);
    }
    
    public Class<Floor> getType() {
        return Floor.class;
    }
    
    public Task taskAddDefaultFloor() {
        final Floor f = new Floor(Intl.__("Default"), 0, 3.0, SI.METER, null);
        return taskAdd(f);
    }

    public Task taskAddFloorFromObst(final Collection<? extends FDSObject> obsts) {
        return new CompositeTask<PyroMod>(getDomain()) {
            protected void queueBeginRuntimeTasks() {
                // Bounds are computed when the task runs, not when it is created, so they reflect
                // the objects at run time.
                final AABox bounds = eltabex.util.GeomUtil.getBounds(obsts);
                // When the bounds are invalid or infinite, no subtasks are queued and the task
                // adds nothing.
                if (bounds.isValid() && !bounds.isInfinite()) {
                    Floor newFloor = new Floor("Floor", new UnitDouble(bounds.getMinZ(), Geometry.LU),
                            new UnitDouble(bounds.getMaxZ(), Geometry.LU), null);

                    // Queued before the add, so taskMakeUnique acts on the new "Floor" before it
                    // enters the map.
                    addTask(FloorManager.this.taskMakeUnique(newFloor));
                    addTask(FloorManager.this.taskAdd(newFloor));
                }
            }
        };
    }
}
