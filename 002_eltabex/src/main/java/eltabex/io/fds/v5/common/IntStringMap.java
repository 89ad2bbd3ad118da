/*
 * Keeps a two-way lookup between integer codes and one or more quantity strings, filled by
 * subclasses through add.
 */
package eltabex.io.fds.v5.common;

import java.util.HashMap;
import java.util.Map;

public class IntStringMap {
	private final Map<String, Integer> d_fdsPyroMap = new HashMap<String, Integer>();
	private final Map<Integer, String> d_pyroFDSMap = new HashMap<Integer, String>();

	protected void add( int pyroVal, String... fdsQuantities ) {
		assert fdsQuantities.length > 0;

		for( String fdsQuantity : fdsQuantities )
			d_fdsPyroMap.put( fdsQuantity, pyroVal );

		// Only the first alias goes into the reverse map, and a later add for the same code
		// replaces it.
		d_pyroFDSMap.put( pyroVal, fdsQuantities[0] );
	}

	public String getFDSValp( int pyroVal ) {
		return d_pyroFDSMap.get( pyroVal );
	}

	public Integer getPyroValp( String quantity ) {
		return d_fdsPyroMap.get( quantity );
	}
}
