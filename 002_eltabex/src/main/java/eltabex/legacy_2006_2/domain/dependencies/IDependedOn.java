package eltabex.legacy_2006_2.domain.dependencies;

/** An object that other objects may refer to (a material, a particle, a heat detector ...). */
public interface IDependedOn {
}
