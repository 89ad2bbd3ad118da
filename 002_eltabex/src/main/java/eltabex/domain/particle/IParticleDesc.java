package eltabex.domain.particle;

import java.io.Serializable;

/**
 * What kind of particle a particle class is (tracer, water, fuel, generic).
 */
public interface IParticleDesc extends Serializable {
	public boolean isMassless();

	/**
	 * @return true when particles of this kind switch the mixture fraction combustion model on
	 */
	public boolean invokesMixFrac();
}
