/*
 * Keeps the shared Measurements in step with the managed materials. Adding a material registers
 * its measurements and removing one drops them, and each task is run at once rather than returned.
 */
package eltabex.domain.boundcond.mat;

import eltabex.domain.managers.ADepPyroUniqueMap;
import eltabex.domain.measure.Measurements;

/**
 * Handles dependencies on materials and keeps their measurements registered.
 */
public class MaterialManager extends ADepPyroUniqueMap<Material>
{
	static final long serialVersionUID = 1L;
	// ---------------------------------------------------------------------- Fields
	private final Measurements d_measurements;
	// ------------------------------------------------------------------ Construction
	public MaterialManager(Measurements msrs)
	{
		super(false);
		d_measurements = msrs;
	}
	// --------------------------------------------------------------- Impl Methods
	@Override
	public Class<Material> getType()
	{
		return Material.class;
	}
	@Override
	protected boolean add(Material mat)
	{
		// Measurements are added only when the base map reports that the material was added, so a
		// rejected add leaves them untouched.
		if (super.add(mat)) {
			// ------------------------------------------------ add measurements
			d_measurements.taskAddAll(mat.getMeasurements()).run();
			return true;
		}
		else return false;
	}
	@Override
	protected boolean remove(Material mat)
	{
		// ------------------------------------------------ remove measurements
		d_measurements.taskRemoveAll(mat.getMeasurements(), null).run();
		return super.remove(mat);
	}
}
