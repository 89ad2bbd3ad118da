package eltabex.domain.measure;

import java.util.List;

import eltabex.domain.INamed;

/**
 * A model object that makes measurements of its own available (e.g. the mass fraction of a
 * species).
 */
public interface IMsrProducer extends INamed {
	public List<? extends ObjectMsr> getMeasurements();

	/**
	 * @return the measurement with the id <code>id</code>
	 */
	public ObjectMsr getMeasurement(int id);
}
