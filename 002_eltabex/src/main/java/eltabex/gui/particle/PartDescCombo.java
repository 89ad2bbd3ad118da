package eltabex.gui.particle;

import eltabex.Intl;
import eltabex.domain.particle.FuelPartDesc;
import eltabex.domain.particle.IParticleDesc;
import eltabex.domain.particle.TracerPartDesc;
import eltabex.domain.particle.WaterPartDesc;

import melvotra.gui.guiComboBox;

/**
 * Combo box of the particle types. Its items are the constants below themselves, so callers may
 * compare the selection with ==.
 */
public class PartDescCombo extends guiComboBox<String>
{
	public static final String MASSLESS_TRACER = Intl.__("Massless Tracer");
	public static final String WATER = Intl.__("Water Droplet");
	public static final String FUEL = Intl.__("Fuel Droplet");
	public static final String GENERIC = Intl.__("Generic");

	public PartDescCombo()
	{
		super(new String[] { MASSLESS_TRACER, WATER, FUEL, GENERIC });
	}

	/** Selects the type of the given description. */
	public void initDesc(IParticleDesc desc)
	{
		// Fuel and water descriptions are generic ones too, so they are tested first.
		if (desc instanceof TracerPartDesc)
			setSelectedItem(MASSLESS_TRACER);
		else if (desc instanceof FuelPartDesc)
			setSelectedItem(FUEL);
		else if (desc instanceof WaterPartDesc)
			setSelectedItem(WATER);
		else
			setSelectedItem(GENERIC);
	}
}
