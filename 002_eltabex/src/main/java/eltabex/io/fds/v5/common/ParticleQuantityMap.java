package eltabex.io.fds.v5.common;

public class ParticleQuantityMap extends IntStringMap {
	public ParticleQuantityMap() {
		// Each code accepts the spaced and the underscored spelling. getFDSVal returns the spaced
		// one because it is listed first.
		add( 4, "DROPLET AGE", "DROPLET_AGE" );
		add( 1, "DROPLET DIAMETER", "DROPLET_DIAMETER" );
		add( 3, "DROPLET MASS", "DROPLET_MASS" );
		add( 0, "DROPLET TEMPERATURE", "DROPLET_TEMPERATURE" );
		add( 2, "DROPLET VELOCITY", "DROPLET_VELOCITY" );
	}

	private static final ParticleQuantityMap s_instance = new ParticleQuantityMap();

	public static String getFDSVal( int pyroVal ) {
		return s_instance.getFDSValp( pyroVal );
	}

	public static Integer getPyroVal( String quantity ) {
		return s_instance.getPyroValp( quantity );
	}
}
