/*
 * Maps statistic names to integer codes through one shared instance; each name has a single
 * spelling, so both lookups are one-to-one.
 */
package eltabex.io.fds.v5.common;

public class StatisticMap extends IntStringMap {
	public StatisticMap() {
		// Each code is a distinct single bit, from 2^16 up to 2^24.
		add( 65536, "MIN" );
		add( 131072, "MAX" );
		add( 262144, "MEAN" );

		add( 524288, "VOLUME MEAN" );
		add( 1048576, "MASS MEAN" );
		add( 2097152, "VOLUME INTEGRAL" );
		add( 4194304, "AREA INTEGRAL" );
		add( 8388608, "SURFACE INTEGRAL" );
		add( 16777216, "TIME INTEGRAL" );
	}

	private static final StatisticMap s_instance = new StatisticMap();

	public static String getFDSVal( int pyroVal ) {
		return s_instance.getFDSValp( pyroVal );
	}

	public static Integer getPyroVal( String quantity ) {
		return s_instance.getPyroValp( quantity );
	}
}
