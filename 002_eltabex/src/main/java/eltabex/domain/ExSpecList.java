/*
 * Holds the user-defined extra species in a unique map and keeps a shared set of measurements in
 * step with it. Each spec added gets all its measurements registered with the supplied
 * Measurements, and those are removed again when the spec is removed. Mixture-fraction specs (ID
 * other than ID_NONE) are never stored here: add and remove reject them, and getExisting resolves
 * them to the static MIXFRAC_EXSPECS instances instead. Two static tables describe the built-in
 * species: PREDEFINED by name, and MIXFRAC_EXSPECS by ID.
 */
package eltabex.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.managers.ADepPyroUniqueMap;
import eltabex.domain.measure.Measurements;

import melvotra.units.UnitDouble;

/**
 * The specie manager is an ordered collection of all the extra gaseous specie
 * 
 */
public class ExSpecList extends ADepPyroUniqueMap<ExSpec> {

	static final long serialVersionUID = 1L;

    /**
     * Assigned in the static block, one instance per ID from ID_FUEL to ID_OTHER.
     */
    public static final ExSpec[] MIXFRAC_EXSPECS;
    
    public static final String AIR = "AIR";
    public static final String CARBON_DIOXIDE = "CARBON DIOXIDE";
    public static final String CARBON_MONOXIDE = "CARBON MONOXIDE";
    public static final String HELIUM = "HELIUM";
    public static final String HYDROGEN = "HYDROGEN";
    public static final String METHANE = "METHANE";
    public static final String NITROGEN = "NITROGEN";
    public static final String OXYGEN = "OXYGEN";
    public static final String PROPANE = "PROPANE";
    public static final String WATER_VAPOR = "WATER VAPOR";
    
    
    public Class<ExSpec> getType() {
        return ExSpec.class;
    }
	
	/**
	 * Linear search by ID; returns null when nothing matches, e.g. for ID_NONE.
	 */
	public static ExSpec getMFSpec(int id) {
	    for (ExSpec spec : MIXFRAC_EXSPECS) {
	        if (spec.getID() == id)
	            return spec;
	    }
	    
	    return null;
	}
	
	
	/**
	 * Molecular weight is in g/mol, sigma in angstroms and epsilon/k in kelvin; each entry is
	 * stored as a Lennard/Jones spec.
	 */
	private static void initPredef(String id, double molWt, double sigma, double ek) {
	    final Unit uMolWt = SI.GRAM.divide(SI.MOLE);
	    final Unit ang = NonSI.ANGSTROM;
	    final Unit kelvin = SI.KELVIN;
	    
	    ExSpec spec = new ExSpec(id, true);

	    spec.setMolWt(new UnitDouble(molWt, uMolWt));
	    spec.setDNSLJ(new UnitDouble(sigma, ang), 
	            		new UnitDouble(ek, kelvin));

	    PREDEFINED.put(id, spec);
	}
	
	/**
	 * This initializer must stay above the static block, because static initialization runs in
	 * text order and initPredef would otherwise put into a null map.
	 */
	public static final Map<String, ExSpec> PREDEFINED = new LinkedHashMap<String, ExSpec>();

	static {
	    initPredef(AIR, 29, 3.711, 78.6);
	    initPredef(CARBON_DIOXIDE, 44, 3.941, 195.2);
	    initPredef(CARBON_MONOXIDE, 28, 3.690, 91.7);
	    initPredef(HELIUM, 4, 2.551, 10.22);
	    initPredef(HYDROGEN, 2, 2.827, 59.7);
	    initPredef(METHANE, 16, 3.758, 148.6);
	    initPredef(NITROGEN, 28, 3.798, 71.4);
	    initPredef(OXYGEN, 32, 3.467, 106.7);
	    initPredef(PROPANE, 44, 5.118, 237.1);
	    initPredef(WATER_VAPOR, 18, 2.641, 809.1);
	    
	    assert PREDEFINED.size() == 10;
	    
	    // With ID_NONE = 0 and ID_OTHER = 9 this gives 9 slots, filled with IDs 1 through 9.
	    final int specCount = ExSpec.ID_OTHER - ExSpec.ID_NONE;
	    MIXFRAC_EXSPECS = new ExSpec[specCount];
	    for (int i = 0; i < specCount; i++)
	        MIXFRAC_EXSPECS[i] = new ExSpec(i + 1);
	}
	
	/** measurements managed by pyromod and sent to us when we add/remove specs */
	private final Measurements d_measurements;
	
	public ExSpecList(Measurements measurements) {
		super(false);
		d_measurements = measurements;
	}
	
	/**
	 * Returns the predefined names not yet used by any spec in this list, sorted alphabetically;
	 * e.g. if the list holds "OXYGEN", it is left out.
	 */
	public List<String> getPredefinedSpeciesNamesFree() {
	    List<String> names = new ArrayList<String>(PREDEFINED.keySet());
	    
	    for (final ExSpec es : this) {
	        final String name = es.getName();
	        if (names.contains(name))
	            names.remove(name);
	    }
	    
	    Collections.sort(names);
	    return names;
	}
	
	public static boolean isPredefinedSpecies(String id) {
	    return PREDEFINED.containsKey(id);
	}
	
	/** {@inheritDoc} */
	@Override
	public ExSpec getExisting(ExSpec specIn) {
	    if (specIn.isMixFracOnly())
	        return getMFSpec(specIn.getID());
	    
	    return super.getExisting(specIn);
	}
	
	
	/**
	 * The assert only runs with assertions enabled; without them an unknown name returns null from
	 * the map.
	 */
	public static ExSpec getPredefinedSpecies(String name) {
	    assert isPredefinedSpecies(name);

	    return PREDEFINED.get(name);
	}
	
	/** {@inheritDoc} */
	@Override
	protected boolean add(ExSpec spec) {
		if (spec.isMixFracOnly())
		    return false;
		else if (super.add(spec)) {
			// Registers every measurement of the new spec (MAX_MSRS of them), but only after the
			// map really accepted it.
			d_measurements.taskAddAll(spec.getMeasurements()).run();
			return true;
		}
		else
		    return false;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean remove(ExSpec obj) {
		if (obj.isMixFracOnly())
		    return false;

	    // Measurements are dropped before the map entry is removed.
	    d_measurements.taskRemoveAll(obj.getMeasurements(), null).run();
		return super.remove(obj);
	}
}
