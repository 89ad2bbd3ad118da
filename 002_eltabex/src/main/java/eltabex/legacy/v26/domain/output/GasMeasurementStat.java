/*
 * An output statistics entry for gas measurements. It changes the base class only in which
 * measurements it offers, and the short constructor starts it with no grids and no stats.
 */
package eltabex.legacy.v26.domain.output;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import eltabex.domain.Grid;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;

public class GasMeasurementStat extends AMeasurementStat
{
   static final long serialVersionUID = 1L;

   public GasMeasurementStat(Measurement msr) {
      this(msr,new ArrayList<Grid>(0),new ArrayList<Integer>(0));
   }

   public GasMeasurementStat(Measurement msr,
         Collection<Grid> grids, Collection<Integer> stats) {
      super(msr,grids,stats);
   }

   @Override
   public Set<Measurement> getValidMeasurements(Measurements msrs)
   {
      // This differs from the solid variant only in the second argument passed to getQuantities.
      return msrs.getQuantities(1, 0);
   }
}
