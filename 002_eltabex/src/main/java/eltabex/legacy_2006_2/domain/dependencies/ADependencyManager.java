package eltabex.legacy_2006_2.domain.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.legacy_2006_2.melvotra.util.TypedList;

/**
 * Finds who refers to what in a model, from the map of possible dependencies and the objects of
 * each type.
 */
public abstract class ADependencyManager {
	public abstract Map<Class, Set<Class>> getPossibleDepedentsForDependedOns();

	public abstract Map<Class, Set<Class>> getPossibleDependedOnsForDependents();

	/** The objects of a dependent type, or null when the model holds none of that type. */
	public abstract <T extends IDependent> Iterator<T> getDependentObjectsIteratorForType(Class<T> type);

	public abstract <T extends IDependedOn> List<T> getReplacementsFor(TypedList<T> objects);

	/** The objects that refer to obj. */
	@SuppressWarnings("unchecked")
	public Set<IDependent> getDependentsOf(IDependedOn obj) {
		Set<IDependent> dependents = new LinkedHashSet<IDependent>();
		for (Map.Entry<Class, Set<Class>> entry : getPossibleDepedentsForDependedOns().entrySet()) {
			if (!entry.getKey().isInstance(obj))
				continue;
			for (Class type : entry.getValue()) {
				Iterator<IDependent> it = getDependentObjectsIteratorForType(type);
				while (it != null && it.hasNext()) {
					IDependent dep = it.next();
					if (dep.dependsOnObject(obj))
						dependents.add(dep);
				}
			}
		}
		return dependents;
	}

	/**
	 * The given groups of objects plus, as further groups, the objects they refer to that the
	 * groups do not hold yet; what is written out then carries everything it refers to.
	 */
	@SuppressWarnings("unchecked")
	public <T> Collection<Collection<T>> collectObjects(Collection<Collection<T>> objectsByType) {
		Set<Object> present = new LinkedHashSet<Object>();
		for (Collection<T> objs : objectsByType)
			present.addAll(objs);
		Set<IDependedOn> missing = new LinkedHashSet<IDependedOn>();
		for (Collection<T> objs : objectsByType) {
			for (T obj : objs) {
				if (!(obj instanceof IDependent))
					continue;
				Set<IDependedOn> deps = new LinkedHashSet<IDependedOn>();
				((IDependent) obj).getObjectsDependedOn(deps, IDependedOn.class);
				for (IDependedOn dep : deps)
					if (!present.contains(dep))
						missing.add(dep);
			}
		}
		Collection<Collection<T>> result = new ArrayList<Collection<T>>(objectsByType);
		if (!missing.isEmpty())
			result.add((Collection<T>) new ArrayList<Object>(missing));
		return result;
	}
}
