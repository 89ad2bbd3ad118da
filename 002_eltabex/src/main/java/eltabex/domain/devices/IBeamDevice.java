package eltabex.domain.devices;

import melvotra.units.UnitLineSeg3D;

/**
 * A device that measures along a line (beam).
 */
public interface IBeamDevice extends IDevice {
	public UnitLineSeg3D getBeam();
}
