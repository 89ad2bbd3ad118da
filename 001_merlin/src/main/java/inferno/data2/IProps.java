package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Per-occupant debug values that steering records for the debug view.
 */
public interface IProps extends Serializable {
	/** @return true when debug values are not kept at all */
	boolean isNull();

	void setDbg(Occupant occ, String key, Object val);

	boolean isDbgDefined(Occupant occ, String key);

	boolean getDbgBool(Occupant occ, String key);

	int getDbgInt(Occupant occ, String key, int def);

	Point3d getDbgP3D(Occupant occ, String key);
}
