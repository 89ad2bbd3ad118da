package eltabex.gui.particle;

import static org.junit.Assert.assertSame;

import org.junit.Test;

import eltabex.domain.particle.FuelPartDesc;
import eltabex.domain.particle.GenericPartDesc;
import eltabex.domain.particle.TracerPartDesc;
import eltabex.domain.particle.WaterPartDesc;

public class PartDescComboTest {
	/** Fuel and water descriptions are generic ones too; each still selects its own type. */
	@Test
	public void initDescSelectsTheTypeOfTheDescription() {
		PartDescCombo combo = new PartDescCombo();
		combo.initDesc(new FuelPartDesc());
		assertSame(PartDescCombo.FUEL, combo.getSelectedItem());
		combo.initDesc(new WaterPartDesc());
		assertSame(PartDescCombo.WATER, combo.getSelectedItem());
		combo.initDesc(new TracerPartDesc());
		assertSame(PartDescCombo.MASSLESS_TRACER, combo.getSelectedItem());
		combo.initDesc(new GenericPartDesc());
		assertSame(PartDescCombo.GENERIC, combo.getSelectedItem());
	}
}
