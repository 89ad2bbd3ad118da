/*
 * A solid point measurer whose measurement must be a material object measurement of type 1, plus a
 * depth that is part of equality and fires a change event when set. Its static validity helpers
 * hide the ones in SolidPointMeasurer, so the class named in the call decides which rule applies.
 */
package eltabex.domain.devices.measurers;

import java.util.Set;

import org.jscience.physics.units.SI;

import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;
import eltabex.domain.measure.ObjectMsr;

import melvotra.units.UnitDouble;
import melvotra.util.IdentityHashSet;

public class SolidDensityMeasurer extends SolidPointMeasurer {

    static final long serialVersionUID = 1L;

    public SolidDensityMeasurer(String name, ObjectMsr<Material> measurement, AttachedPointLoc loc) {
        this(name, measurement, new UnitDouble(0.0, SI.METER), loc);
    }

    public SolidDensityMeasurer(String name, ObjectMsr<Material> measurement, UnitDouble depth, AttachedPointLoc loc) {
        super(name, measurement, loc);
        d_depth = depth;
        // Checked only when assertions are enabled; otherwise a measurement of another type is
        // accepted without complaint.
        assert measurement.getType() == 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SolidDensityMeasurer && super.equals(obj) && d_depth.equals(((SolidDensityMeasurer) obj).d_depth)) {
            return true;
        } else {
            return false;
        }
    }

    public UnitDouble getDepth() {
        return d_depth;
    }

    public void setDepth(UnitDouble depth) {
        d_depth = depth;
        changedEvt();
    }

    @SuppressWarnings("unchecked")
    public static Set<Measurement> getValidMeasurements(Measurements measurements) {
        // Membership is by reference, so two distinct but equal measurements are both kept.
        Set<Measurement> msrs = new IdentityHashSet();
        for (Measurement msr : measurements) {
            if (isMeasurementValid(msr))  {
                msrs.add(msr);
            }
        }
        return msrs;
    }

    public static boolean isMeasurementValid(Measurement msr) {
        // All three tests must pass: an ObjectMsr, whose source is a Material, with type 1.
        if (msr instanceof ObjectMsr && ((ObjectMsr) msr).getSource() instanceof Material && ((ObjectMsr) msr).getType() == 1) {
            return true;
        } else {
            return false;
        }
    }

    private UnitDouble d_depth;
}
