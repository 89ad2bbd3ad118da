/*
 * A measurement statistic over gas quantities that offers the quantities Measurements selects with
 * arguments 1 and 0; its short constructor places it on a unit box with no statistics selected.
 */
package eltabex.domain.output;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;

/**
 * This class represents a statistic of a gas-type quantity over a geometry.
 */
public class GasMsrStat extends AMsrStat {

    static final long serialVersionUID= 1L;
    
    public GasMsrStat(String name, Measurement msr) {
        // An AABoxGeom from (0,0,0) to (1,1,1) passes isValidGeom, so the constructor's assertion
        // holds.
        this(name, msr, new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0), Collections.<Integer>emptyList());
    }

    public GasMsrStat(String name, Measurement msr, IGeom geom, Collection<Integer> stats) {
        super(name, msr, stats, geom);
    }
    
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        // Only another GasMsrStat can be equal, even if a different subclass matches every
        // inherited field.
        if (!(obj instanceof GasMsrStat)) { return false; }
        if (!super.equals(obj)) { return false; }
        return true;
    }
    
    @Override
    public Set<Measurement> getValidMeasurements(Measurements msrs) {
        return msrs.getQuantities(1, 0);
    }

}
