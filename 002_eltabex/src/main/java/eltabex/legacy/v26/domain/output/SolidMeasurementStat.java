/*
 * An output statistics entry for solid measurements. Besides the base grids and stats, it keeps a
 * set of surfaces compared by reference. Surfaces are added to the dependency snapshot, are
 * replaced through the same set-replacement task used for grids, and are unioned in when merging
 * with another solid entry.
 */
package eltabex.legacy.v26.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.tasks.SetReplacementTask;

import melvotra.util.IdentityHashSet;
import melvotra.util.Task;

public class SolidMeasurementStat extends AMeasurementStat
{
   static final long serialVersionUID = 1L;

   private final Set<Surface> d_surfaces;

   public SolidMeasurementStat(Measurement msr) {
      this(msr,new ArrayList<Grid>(0),new ArrayList<Surface>(0),new ArrayList<Integer>(0));
   }

   public SolidMeasurementStat(Measurement msr,
         Collection<Grid> grids, Collection<Surface> surfs,
         Collection<Integer> stats) {
      super(msr,grids,stats);
      d_surfaces = new IdentityHashSet<>(surfs);
   }

   @Override
   public Set<Measurement> getValidMeasurements(Measurements msrs)
   {
      return msrs.getQuantities(1, 1);
   }

   public Set<Surface> getSurfaces()
   {
      return Collections.unmodifiableSet(d_surfaces);
   }

   public void setSurfaces(Collection<Surface> surfs)
   {
      d_surfaces.clear();
      d_surfaces.addAll(surfs);
      changedEvt();
   }

   @Override
   public boolean takeDepSnapshot(DepSnapshot deps)
   {
      // The base class adds the grids and the measurement source first, then the surfaces are
      // added; the |= keeps the result true if any add returned true.
      boolean result = super.takeDepSnapshot(deps);
      result |= deps.add(this,d_surfaces);
      return result;
   }

   @Override
   public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
   {
      if (old instanceof Surface) {
         return new SetReplacementTask<Surface>(this,d_surfaces,old,replacement);
      } else {
         // Any dependency that is not a Surface falls through to the base class, which asserts
         // that it is a Grid.
         return super.taskReplaceDep(old, replacement);
      }
   }

   @Override
   public void merge(IMeasurementStat stat)
   {
      // pauseUpdates and resumeUpdates bracket both changedEvt calls, the one inside super.merge
      // and the one below.
      pauseUpdates();
      super.merge(stat);
      // A stat that is not a solid entry contributes only its statistic codes.
      if (stat instanceof SolidMeasurementStat) {
         d_surfaces.addAll(((SolidMeasurementStat) stat).d_surfaces);
      }
      changedEvt();
      resumeUpdates();
   }
}
