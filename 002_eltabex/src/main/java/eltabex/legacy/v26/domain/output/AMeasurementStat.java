/*
 * An output statistics entry that pairs one measurement with a set of grids and a set of integer
 * statistic codes. It has no geometry and is never visible, so the geometry and visibility setters
 * do nothing, and its name is the measurement description. Replacing the grids or stats, or
 * merging in another entry's stats, fires changedEvt. For dependency tracking it reports its grids
 * and the measurement's source, lets a grid be replaced only by Grid instances, and drops every
 * non-null replacement for the source. Subclasses decide which measurements are valid.
 */
package eltabex.legacy.v26.domain.output;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.Grid;
import eltabex.domain.IGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.measure.IMsrProducer;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.tasks.SetReplacementTask;
import eltabex.util.Util;

import melvotra.geometry.objs.IGeom;
import melvotra.util.EmptyTask;
import melvotra.util.IdentityHashSet;
import melvotra.util.Task;

public abstract class AMeasurementStat extends APyroObject
      implements IMeasurementStat, IDirectDependent
{
   static final long serialVersionUID = 1L;

   private final Measurement d_msr;
   private final Set<Grid> d_grids;
   private final Set<Integer> d_stats;

   public AMeasurementStat(Measurement msr,
         Collection<Grid> grids, Collection<Integer> stats) {
      d_msr = msr;
      //done to get rid of duplicates semi-efficiently (don't want to count stats twice)
      d_grids = new IdentityHashSet<>(); //just to ensure not duplicate references (NO need for a group)
      if (grids != null) {
         d_grids.addAll(grids);
      }
      // Unlike grids, stats must not be null, because the HashSet constructor throws on a null
      // collection.
      d_stats = new HashSet<>(stats);
   }

   public abstract Set<Measurement> getValidMeasurements(Measurements msrs);

   //no geom
   @Override
   public IGeom getGeom()
   {
      return null;
   }
   @Override
   public void setGeom(IGeom geom)
   {
      //n/a
   }

   //no geometry
   @Override
   public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps)
   {
      return null;
   }

   //not visible
   @Override
   public boolean isVisible()
   {
      return false;
   }
   @Override
   public void setVisible(boolean visible)
   {
      //n/a
   }

   @Override
   public String getName()
   {
      return d_msr.getDescription();
   }

   @Override
   public Task taskSetName(String id)
   {
      //n/a but return empty
      return new EmptyTask();
   }

   @Override
   public Measurement getMeasurement()
   {
      return d_msr;
   }

   public void setGrids(Collection<Grid> grids)
   {
      // Clears and refills the set in place, because the field is final and other code may hold
      // the live views returned by the getters.
      d_grids.clear();
      d_grids.addAll(grids);
      changedEvt();
   }

   public Set<Grid> getGrids()
   {
      // This is a read-only view backed by the live set, so later calls to setGrids show through
      // it.
      return Collections.unmodifiableSet(d_grids);
   }

   @Override
   public void setStats(Collection<Integer> stats)
   {
      d_stats.clear();
      d_stats.addAll(stats);
      changedEvt();
   }

   @Override
   public Set<Integer> getStats()
   {
      return Collections.unmodifiableSet(d_stats);
   }

   //depends on the grids and the measurement source
   @Override
   public boolean takeDepSnapshot(DepSnapshot deps)
   {
      // The |= does not short-circuit, so both adds always run; the result is true if either call
      // returned true.
      boolean result = deps.add(this,d_grids);
      result |= deps.add(this,d_msr.getSource());
      return result;
   }

   @Override
   public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
   {
      // A measurement source may not be replaced: every non-null candidate is dropped. For a grid,
      // candidates not of type Grid are removed.
      if (old instanceof IMsrProducer) {
         //measurement source replacements are not allowed
         for (Iterator<T> it = objs.iterator(); it.hasNext();) {
            // Null candidates are left in the set; every other candidate is removed.
            if (it.next() != null) {
               it.remove();
            }
         }
      } else if (old instanceof Grid) {
         Util.removeAllNotOfType(objs,Grid.class,false);
      }
   }

   @Override
   public Task taskReplaceDep(IPyroObject old, IPyroObject replacement)
   {
      // Only grids should reach this point, since candidate replacements for the measurement
      // source are filtered out by removeInvalidReplacements.
      assert old instanceof Grid;
      return new SetReplacementTask<Grid>(this,d_grids,old,replacement);
   }

   public void merge(IMeasurementStat stat)
   {
      // Merging unions the other entry's stats, with duplicates dropped by the set; its grids are
      // not merged.
      d_stats.addAll(stat.getStats());
      changedEvt();
   }

   @Override
   public boolean isMixFracOnly() {
      return d_msr.isMixFracOnly();
   }
}
