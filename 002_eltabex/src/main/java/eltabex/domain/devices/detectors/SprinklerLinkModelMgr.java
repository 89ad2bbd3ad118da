package eltabex.domain.devices.detectors;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.managers.ADepPyroUniqueMap;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;

/**
 * Sprinkler link model manager
 */
public class SprinklerLinkModelMgr extends ADepPyroUniqueMap<SprinklerLinkModel> {
	static final long serialVersionUID = 1L;

	public SprinklerLinkModelMgr() {
		super(false);
	}

	@Override
	public Class<SprinklerLinkModel> getType() {
		return SprinklerLinkModel.class;
	}

	/**
	 * Adds the default sprinkler links (standard and quick response), with no initial
	 * temperature.
	 */
	public void addDefaults() {
		taskAdd(new SprinklerLinkModel(Intl.__("Standard Response Link"), new UnitDouble(148, SIUS.getInstance().getRtiUnit()), null, new UnitDouble(74, SI.CELSIUS), SIUS.newud(0.7, UnitSystem.C_FACTOR))).run();
		taskAdd(new SprinklerLinkModel(Intl.__("Quick Response Link"), new UnitDouble(50, SIUS.getInstance().getRtiUnit()), null, new UnitDouble(68, SI.CELSIUS), SIUS.newud(0.7, UnitSystem.C_FACTOR))).run();
	}
}
