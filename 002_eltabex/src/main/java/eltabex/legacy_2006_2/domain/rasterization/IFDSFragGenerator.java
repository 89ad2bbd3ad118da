package eltabex.legacy_2006_2.domain.rasterization;

import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.melvotra.rasterization.IFragGenerator;

/** Makes the FDS objects that fill raster cells; where generators overlap the higher priority wins. */
public interface IFDSFragGenerator extends IFragGenerator<FDSObject> {
	public int getPriority();
}
