/*
 * Describes one contour output as a measurement paired with the values at which its surface is
 * drawn. The display name comes from the measurement's description. Each setter swaps a reference
 * and then calls changedEvt. Two instances are equal when both their measurements and their
 * contour lists are equal.
 */
package eltabex.legacy.v28.domain.output;

import java.util.Arrays;
import java.util.List;

import eltabex.domain.APyroObject;
import eltabex.domain.INamed;
import eltabex.domain.measure.Measurement;

import melvotra.units.UnitDouble;
import melvotra.util.Task;

/**
 * Represents information about an isosurface (CONTOUR) output. There is
 * currently no geometry associated with the isosurface except for that
 * which is enclosed by the domain.
 */
public class Isosurface extends APyroObject implements INamed {

    private static final long serialVersionUID = 1L;

    private Measurement d_measurement;
    private List<UnitDouble> d_contours;

    public Isosurface( Measurement measurement, UnitDouble... contours ) {
        // Arrays.asList wraps the varargs array as a fixed-size backing list, so later add or
        // remove calls on the contours throw UnsupportedOperationException.
        this( measurement, Arrays.asList( contours ) );
    }

    public Isosurface( Measurement measurement, List<UnitDouble> contours ) {
        d_measurement = measurement;
        // The list is kept by reference, so a caller that later edits it changes this isosurface
        // without a change event.
        d_contours = contours;
    }

    public String getName() {
        return d_measurement.getDescription();
    }

    public Task taskSetName( final String name ) {
        return null;
    }

    public void setMeasurement( Measurement d_measure ) {
        this.d_measurement = d_measure;
        changedEvt();
    }

    public Measurement getMeasurement() {
        return d_measurement;
    }

    public void setContours( List<UnitDouble> d_contours ) {
        this.d_contours = d_contours;
        changedEvt();
    }

    public List<UnitDouble> getContours() {
        return d_contours;
    }

    public boolean equals( Object obj ) {
        if ( obj == this )
            return true;
        if ( obj instanceof Isosurface ) {
            Isosurface rec = (Isosurface) obj;
            if ( d_measurement.equals( rec.d_measurement ) &&
                    d_contours.equals( rec.d_contours ) ) {
                return true;
            }
        }
        return false;
    }

}
