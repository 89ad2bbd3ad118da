/*
 * Lists measurements narrowed by a filter, which is either built from a type and quantity types or
 * supplied by the caller.
 */
package eltabex.gui.comboboxes;

import eltabex.domain.measure.Measurement;
import eltabex.domain.measure.Measurements;

import melvotra.util.IObjectFilter;

public class MeasurementComboBox extends PyroComboBox<Measurement> {
    public MeasurementComboBox(Measurements measurements, int type,
            int... qTypes) {
        super(measurements, Measurement.class);
        // The superclass constructor first lists every measurement. setFilter then rebuilds the
        // list, and a preselected measurement the filter drops is replaced by the first one left.
        setFilter(new Measurements.TypeFilter(type, qTypes));
    }

    public MeasurementComboBox(Measurements measurements,
            IObjectFilter<Measurement> filter) {
        super(measurements, Measurement.class);
        setFilter(filter);
    }

    public MeasurementComboBox(Measurements measurements, String nullName,
            IObjectFilter<Measurement> filter) {
        super(measurements, nullName, Measurement.class);
        setFilter(filter);
    }
}
