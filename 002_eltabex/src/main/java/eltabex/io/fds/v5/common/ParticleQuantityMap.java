/*
 * Maps droplet colouring codes to their quantity names, accepting the spaced and the underscored
 * spelling of each name, through one shared instance.
 */
package eltabex.io.fds.v5.common;

import eltabex.domain.particle.DropletColoring;

public class ParticleQuantityMap extends IntStringMap {
	public ParticleQuantityMap() {
		// Example: getPyroVal("DROPLET_AGE") and getPyroVal("DROPLET AGE") both return AGE, while
		// getFDSVal(AGE) returns "DROPLET AGE". An unknown key returns null.
		add( DropletColoring.AGE, "DROPLET AGE", "DROPLET_AGE" );
		add( DropletColoring.DIAMETER, "DROPLET DIAMETER", "DROPLET_DIAMETER" );
		add( DropletColoring.MASS, "DROPLET MASS", "DROPLET_MASS" );
		add( DropletColoring.TEMPERATURE, "DROPLET TEMPERATURE", "DROPLET_TEMPERATURE" );
		add( DropletColoring.VELOCITY, "DROPLET VELOCITY", "DROPLET_VELOCITY" );
	}

	private static final ParticleQuantityMap s_instance = new ParticleQuantityMap();

	public static String getFDSVal( int pyroVal ) {
		return s_instance.getFDSValp( pyroVal );
	}

	public static Integer getPyroVal( String quantity ) {
		return s_instance.getPyroValp( quantity );
	}
}
