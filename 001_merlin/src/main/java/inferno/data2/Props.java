package inferno.data2;

import javax.vecmath.Point3d;

/**
 * Keeps debug values in each occupant's dbgProps map, which must be set while these props are in
 * use. A key holding null counts as undefined.
 */
public class Props implements IProps {
	static final long serialVersionUID = 1L;

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public void setDbg(Occupant occ, String key, Object val) {
		occ.dbgProps.put(key, val);
	}

	@Override
	public boolean isDbgDefined(Occupant occ, String key) {
		return occ.dbgProps.get(key) != null;
	}

	@Override
	public boolean getDbgBool(Occupant occ, String key) {
		return (Boolean) occ.dbgProps.get(key);
	}

	@Override
	public int getDbgInt(Occupant occ, String key, int def) {
		Integer i = (Integer) occ.dbgProps.get(key);
		return (i != null ? i : def);
	}

	@Override
	public Point3d getDbgP3D(Occupant occ, String key) {
		return (Point3d) occ.dbgProps.get(key);
	}
}
