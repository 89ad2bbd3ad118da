package inferno.data2;

import javax.vecmath.Point3d;

/**
 * Used while the debug view is closed: values are dropped and every key reads as undefined.
 */
public class NullProps implements IProps {
	static final long serialVersionUID = 1L;

	@Override
	public boolean isNull() {
		return true;
	}

	@Override
	public void setDbg(Occupant occ, String key, Object val) {
	}

	@Override
	public boolean isDbgDefined(Occupant occ, String key) {
		return false;
	}

	@Override
	public boolean getDbgBool(Occupant occ, String key) {
		return false;
	}

	@Override
	public int getDbgInt(Occupant occ, String key, int def) {
		return def;
	}

	@Override
	public Point3d getDbgP3D(Occupant occ, String key) {
		return null;
	}
}
