package teltaria;

public class PyroLoadOptions {
	private boolean d_cutHoles = true;
	private boolean d_includeDisabled = false;
	/**
	 * Defaults to codes 0 to 7, which covers every TYPE_ constant.
	 */
	private int[] d_supportedGeomTypes = new int[8];

	public PyroLoadOptions() {
		for (int i=0;i<d_supportedGeomTypes.length;i++)
			d_supportedGeomTypes[i] = i;
	}

	public void setIncludeDisabled(boolean includeDis) {
		d_includeDisabled = includeDis;
	}

	public boolean includeDisabled() {
		return d_includeDisabled;
	}

	public void setCutHoles(boolean cutHoles) {
		d_cutHoles = cutHoles;
	}

	public boolean cutHoles() {
		return d_cutHoles;
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later changes to it show through the getter.
	 */
	public void setSupportedGeomTypes(int[] types) {
		d_supportedGeomTypes = types;
	}

	public int[] getSupportedGeomTypes() {
		return d_supportedGeomTypes;
	}
}
