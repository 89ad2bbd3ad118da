/*
 * Holds a fixed catalogue of occupancy types, each pairing a name with a floor area per person in
 * square inches, and answers lookups by name or by area. The constructor fills the catalogue once:
 * first an "Empty" default with infinite area, then every entry from getNonEmptySpecs. The methods
 * only read the catalogue afterwards, and getTypes exposes it through an unmodifiable view. The
 * min and max queries skip the default, so its infinite area never wins.
 */
package merlin.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;
import melvotra.util.IdentityHashSet;

/**
 * This class handles all the standard notional agent spacing (area per person)
 * available for occupancy types. It is intended to be a read-only class.
 */
public class OccAreaMgr implements Serializable {
	
	static final long serialVersionUID = 1L;
	
	/**
	 * Membership is by identity, so entries with equal areas are all kept as separate members.
	 * Four of them share 14400 sq in (100 sq ft).
	 */
	private final Collection<OccArea> d_occTypes = new IdentityHashSet();
	private final OccArea d_defaultOccType;
	
	public OccAreaMgr() {
		final Unit SQINperPERSON = NonSI.INCH.pow(2);
		// An infinite area per person means no one is placed. This instance is kept in a field so
		// that isDefault and the min/max scans can recognise it.
		d_defaultOccType = new OccArea("Empty", 
										new UnitDouble(Double.POSITIVE_INFINITY, SQINperPERSON));
		d_occTypes.add(d_defaultOccType);
		
		// add all the rest
		for (OccArea spec : getNonEmptySpecs()) {
			d_occTypes.add(spec);
		}
	}
	
	/**
	 * Builds a new list of 18 entries on each call, so callers may change it freely. Areas are
	 * square inches per person; for example, 1008 sq in is 7 sq ft and 43200 sq in is 300 sq ft.
	 */
	public static Collection<OccArea> getNonEmptySpecs() {
		final List<OccArea> specs = new ArrayList<OccArea>();
		final Unit SQINperPERSON = NonSI.INCH.pow(2);
		specs.add(new OccArea("Assembly (Concentrated)",             // concentrated use
				new UnitDouble(1008.0, SQINperPERSON)));
		specs.add(new OccArea("Assembly (Standing)",                 // standing room only
				new UnitDouble(432.0, SQINperPERSON)));
		specs.add(new OccArea("Assembly (Unconcentrated)",           // less concentrated use
				new UnitDouble(2160.0, SQINperPERSON)));
		specs.add(new OccArea("Business (gross)",                    // business areas
				new UnitDouble(14400.0, SQINperPERSON)));
		specs.add(new OccArea("Courtrooms",                          // courtrooms
				new UnitDouble(5760.0, SQINperPERSON)));
		specs.add(new OccArea("Industrial (gross)",                  // industrial areas
				new UnitDouble(14400.0, SQINperPERSON)));
		specs.add(new OccArea("Institutional (Inpatient)",           // inpatient treatment
				new UnitDouble(34560.0, SQINperPERSON)));
		specs.add(new OccArea("Institutional (OutPatient)",          // outpatient, day surgery
				new UnitDouble(14400.0, SQINperPERSON)));
		specs.add(new OccArea("Institutional (Sleeping)",            // where patients sleep
				new UnitDouble(17280.0, SQINperPERSON)));
		specs.add(new OccArea("Library (Reading Room)",              // reference, reading rooms
				new UnitDouble(7200.0, SQINperPERSON)));
		specs.add(new OccArea("Library (Stacks)",                    // stacks, reference files
				new UnitDouble(14400.0, SQINperPERSON)));
		specs.add(new OccArea("Mercantile (grade)",                  // grade floors
				new UnitDouble(4320.0, SQINperPERSON)));
		specs.add(new OccArea("Mercantile (public/other)",           // basement, upper floors
				new UnitDouble(8640.0, SQINperPERSON)));
		specs.add(new OccArea("Mercantile (Storage)",                // storage/receiving areas
				new UnitDouble(43200.0, SQINperPERSON)));
		specs.add(new OccArea("Parking Garage",                      // parking
				new UnitDouble(28800.0, SQINperPERSON)));
		specs.add(new OccArea("Residential",                         // dwellings, hotels
				new UnitDouble(28800.0, SQINperPERSON)));
		specs.add(new OccArea("Restaurant",                          // restaurants
				new UnitDouble(2160.0, SQINperPERSON)));
		specs.add(new OccArea("Mechanical/Storage",                  // storage areas
				new UnitDouble(43200.0, SQINperPERSON)));
		return specs;
	}
	
	public OccArea get(String name) {
		for (OccArea spec : d_occTypes) {
			if (spec.getName().equals(name))
				return spec;
		}
		return null;
	}
	
	/**
	 * Returns the first entry the set's iteration yields with an equal area. With shared areas
	 * such as 14400, which named entry comes back depends on that order. Unmatched areas get a new
	 * OccArea that is not added to the catalogue.
	 */
	public OccArea get(UnitDouble area) {
		for (OccArea spec : d_occTypes) {
			if (spec.getArea().equals(area))
				return spec;
		}
		return new OccArea(area);	// create a custom area
	}
	
	public OccArea getDefault() {
		return d_defaultOccType;
	}
	
	public boolean isDefault(OccArea spec) {
		return d_defaultOccType.equals(spec);
	}
	
	public boolean isCustom(OccArea spec) {
		return spec != null && spec.getName().equals("Custom");
	}
	
	public Collection<OccArea> getTypes() {
		return Collections.unmodifiableCollection(d_occTypes);
	}
	
	/**
	 * Starts from the largest representable value and keeps any smaller area. With the built-in
	 * entries the result is 432 sq in (Assembly Standing). If only the default were present, the
	 * starting value would be returned.
	 */
	public UnitDouble getMinDensity() {
		UnitDouble result = UnitDouble.maxValue(SIUS.unit(UnitSystem.OCC_DENSITY));
		for (OccArea spec : d_occTypes) {
			if (isDefault(spec)) continue;
			final UnitDouble val = spec.getArea();
			if (val.compareTo(result) < 0)
				result = val;
		}
		return result;
	}
	
	/**
	 * Mirror of getMinDensity; with the built-in entries the result is 43200 sq in, shared by the
	 * two storage entries.
	 */
	public UnitDouble getMaxDensity() {
		UnitDouble result = UnitDouble.maxNegValue(SIUS.unit(UnitSystem.OCC_DENSITY));
		for (OccArea spec : d_occTypes) {
			if (isDefault(spec)) continue;
			final UnitDouble val = spec.getArea();
			if (val.compareTo(result) > 0)
				result = val;
		}
		return result;
	}
	
}
