package eltabex.legacy_2006_2.domain.dependencies;

import java.util.Set;

import eltabex.legacy_2006_2.domain.IPyroObject;

import eltabex.legacy_2006_2.melvotra.util.Task;

/** An object that refers to other objects, and follows them when they change or are replaced. */
public interface IDependent extends IPyroObject {
	/** Adds to dependencies the objects of the given type this object refers to. */
	public void getObjectsDependedOn(Set<IDependedOn> dependencies, Class<IDependedOn> type);

	public boolean dependsOnObject(IDependedOn depOn);

	/** null when nothing needs doing. */
	public Task taskUpdateAfterDependedOnReplaced(IDependedOn old, IDependedOn replacement);

	public Task taskUpdateBeforeDependedOnRenamed(IDependedOn dep, String newID);

	public Task taskUpdateAfterDependedOnChanged(IDependedOn dep, Object info);
}
