/*
 * Extends the shared parsing state with FDS 5 lookup data that parsers fill while reading records
 * and look up later by ID: ramp points, table rows and multipliers. It also holds a measurement
 * map built from the read model and the list of evacuation parsers, which FDS5Parser links after
 * the main pass.
 */
package eltabex.io.fds.v5.parsers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.Ramp;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.v5.MeasurementMap;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

public class FDS5ParsingInfo extends FDSParsingInfo {

	/**
	 * Ramp ID to its (t, f) pairs, each stored as a two-element array in the order they were
	 * added.
	 */
	private final Map<String, Collection<Double[]>>	d_rampValMap	=
		new HashMap<String, Collection<Double[]>>();

	/**
	 * Table ID to its rows, in the order they were added.
	 */
	private final Map<String, List<List<Double>>> d_tableValMap =
		new HashMap<String, List<List<Double>>>();

	private final Map<String, Multiplier> d_multMap =
		new HashMap<String, Multiplier>();

	private final MeasurementMap	d_measurementMap;

	private final List<AEvacParser<?>> d_evacParsers = new ArrayList<AEvacParser<?>>();

	public FDS5ParsingInfo(String parsingFile,
							PyroMod writeMod, PyroMod readMod) {

		super(parsingFile, writeMod, readMod);

		// Calls readMod.getMeasurements(), so readMod must not be null.
		d_measurementMap = new MeasurementMap(readMod.getMeasurements());
	}

	public MeasurementMap getMeasurementMap() {
		return d_measurementMap;
	}

	/**
	 * The FDS+Evac parsers, whose references are resolved once all records are read.
	 */
	public List<AEvacParser<?>> getEvacParsers() {
		// Returns the live list, not a copy, so parsers can register themselves by adding to it.
		return d_evacParsers;
	}
	
	public void addMultipler(Multiplier mult) {
		// A later multiplier with the same ID replaces the earlier one.
		d_multMap.put(mult.getID(), mult);
	}
	
	public Multiplier getMultiplier(String id) {
		return d_multMap.get(id);
	}

	public void addRampValue(String id, double t, double f) {

		Collection<Double[]> vals = d_rampValMap.get(id);
		if (vals == null) {
			vals = new ArrayList<Double[]>();
			d_rampValMap.put(id, vals);
		}

		vals.add(new Double[]{t, f});
	}

	/**
	 * Builds a new Ramp on each call, attaching the SI units for the two unit types to every
	 * stored pair. For example, pairs (0, 0) and (10, 1) become two entries. Returns null for an
	 * ID that has no values.
	 */
	public Ramp getRamp(String id, int tUnitType, int fUnitType) {

		Collection<Double[]> vals = d_rampValMap.get(id);
		if (vals == null) {
			return null;
		}

		Unit tUnit = SIUS.unit(tUnitType);
		Unit fUnit = SIUS.unit(fUnitType);

		Collection<Ramp.Entry> entries = new ArrayList<Ramp.Entry>(vals.size());
		for (Double[] val : vals) {

			Ramp.Entry rr = new Ramp.Entry(
											new UnitDouble(val[0], tUnit),
											new UnitDouble(val[1], fUnit));
			entries.add(rr);
		}

		return new Ramp(entries, tUnitType, fUnitType);
	}
	
	public void addTableRow(String id, List<Double> row) {

		List<List<Double>> table = d_tableValMap.get(id);
		if (table == null) {
			table = new ArrayList<List<Double>>();
			d_tableValMap.put(id, table);
		}

		table.add(row);
	}
	
	/**
	 * Returns the stored list itself, or null when no row was added under that ID.
	 */
	public List<List<Double>> getTable(String id) {
		return d_tableValMap.get(id);
	}
}
