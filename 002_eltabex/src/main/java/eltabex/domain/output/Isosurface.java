/*
 * Pairs one measurement with a list of contour values, firing a change event whenever either is
 * set; two isosurfaces are equal when both the measurement and the contour list are equal.
 */
package eltabex.domain.output;

import java.util.Arrays;
import java.util.List;

import eltabex.domain.APyroObject;
import eltabex.domain.measure.Measurement;

import melvotra.units.UnitDouble;

public class Isosurface extends APyroObject {

    private static final long serialVersionUID = 1L;

    private Measurement d_measurement;
    private List<UnitDouble> d_contours;
    
    public Isosurface(Measurement measurement, UnitDouble... values) {
        // Arrays.asList gives a fixed-size list backed by the argument array, so adding or
        // removing contours through getContours would throw.
        this(measurement, Arrays.asList(values));
    }

    public Isosurface(Measurement measurement, List<UnitDouble> values) {
        d_measurement= measurement;
        // The list is stored as given, not copied, and getContours hands the same list back.
        d_contours= values;
    }

    public void setMeasurement(Measurement measurement) {
        d_measurement= measurement;
        changedEvt();
    }

    public Measurement getMeasurement() {
        return d_measurement;
    }
    
    public void setContours(List<UnitDouble> values) {
        d_contours= values;
        changedEvt();
    }
    
    public List<UnitDouble> getContours() {
        return d_contours;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (obj instanceof Isosurface) {
            Isosurface rec= (Isosurface) obj;
            if (d_measurement.equals(rec.d_measurement) &&
                d_contours.equals(rec.d_contours)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

}
