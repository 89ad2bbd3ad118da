package eltabex.legacy.v31.domain.geom;

import eltabex.domain.signals.ISignalSink;

/**
 * A geometric object as stored before version 31; it is read only to be converted into the
 * current geometry.
 */
public interface FDSObject extends ISignalSink {
	public eltabex.domain.geom.FDSObject convert();
}
