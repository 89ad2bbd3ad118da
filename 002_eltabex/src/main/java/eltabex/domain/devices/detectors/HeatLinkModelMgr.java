package eltabex.domain.devices.detectors;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.managers.ADepPyroUniqueMap;
import eltabex.unitsystem.SIUS;

import melvotra.units.UnitDouble;

/**
 * Heat link model manager
 */
public class HeatLinkModelMgr extends ADepPyroUniqueMap<HeatLinkModel> {
	static final long serialVersionUID = 1L;

	public HeatLinkModelMgr() {
		super(false);
	}

	@Override
	public Class<HeatLinkModel> getType() {
		return HeatLinkModel.class;
	}

	/**
	 * Adds the default heat detector links (standard and quick response).
	 */
	public void addDefaults() {
		taskAdd(new HeatLinkModel(Intl.__("Standard Heat Link"), new UnitDouble(132, SIUS.getInstance().getRtiUnit()), new UnitDouble(74, SI.CELSIUS))).run();
		taskAdd(new HeatLinkModel(Intl.__("Quick Heat Link"), new UnitDouble(50, SIUS.getInstance().getRtiUnit()), new UnitDouble(57, SI.CELSIUS))).run();
	}
}
