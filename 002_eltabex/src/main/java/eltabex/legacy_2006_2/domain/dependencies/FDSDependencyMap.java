package eltabex.legacy_2006_2.domain.dependencies;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.FDSConvexPoly;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.Hole;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.PartRecord;
import eltabex.legacy_2006_2.domain.Reaction;
import eltabex.legacy_2006_2.domain.Slab;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.domain.Wall;

/**
 * Which types of the 2006 model may refer to which: the obstructions to materials and heat
 * detectors, sprinklers to particles, the MISC record to reactions.
 */
public class FDSDependencyMap {
	private static final Map<Class, Set<Class>> s_dependedOnByDependent = new HashMap<Class, Set<Class>>();
	private static final Map<Class, Set<Class>> s_dependentsByDependedOn = new HashMap<Class, Set<Class>>();

	static {
		Class[] obsts = { AlignedBlock.class, Wall.class, Slab.class, FDSConvexPoly.class, AlignedHole.class, Hole.class,
				Vent.class };
		for (Class c : obsts) {
			put(c, Material.class);
			put(c, HeatDetector.class);
		}
		put(SprkRecord.class, PartRecord.class);
		put(PyroMod.MiscRecord.class, Reaction.class);
	}

	private static void put(Class dependent, Class dependedOn) {
		get(s_dependedOnByDependent, dependent).add(dependedOn);
		get(s_dependentsByDependedOn, dependedOn).add(dependent);
	}

	private static Set<Class> get(Map<Class, Set<Class>> map, Class key) {
		Set<Class> set = map.get(key);
		if (set == null)
			map.put(key, set = new HashSet<Class>());
		return set;
	}

	/** For each dependent type, the types it may refer to. */
	public static Map<Class, Set<Class>> getPossibleDependenciesForDependentObjects() {
		return s_dependedOnByDependent;
	}

	/** For each type referred to, the types that may refer to it. */
	public static Map<Class, Set<Class>> getPossibleDependenciesForObjectsDependedOn() {
		return s_dependentsByDependedOn;
	}
}
