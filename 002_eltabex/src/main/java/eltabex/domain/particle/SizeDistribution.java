/*
 * Immutable description of a particle set's size distribution: a median diameter plus a
 * distribution Type, either Constant or RosinRammler. The no-argument constructors chain to the
 * full ones. A default distribution is therefore 100 micrometres with a Rosin-Rammler shape of
 * exponent 2.4, spanning 20 micrometres to unbounded. Every class here has value semantics: equals
 * compares all fields, and hashCode sums the field hashes onto a fixed per-class seed, so equal
 * objects hash alike.
 */
package eltabex.domain.particle;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
  * A class representing the size distribution of a particle set.
  */
public class SizeDistribution implements Serializable {
    static final long serialVersionUID = 1;

    //==================================
    //  DATA
    //==================================

    public final UnitDouble d_medianDiameter;
    public final Type d_type;

    //==================================
    //  CONSTRUCTOR
    //==================================

    public SizeDistribution() {
        this(new UnitDouble(100., SI.MICRO(SI.METER)),
             new RosinRammler());
    }
    public SizeDistribution(UnitDouble f_medianDiameter, Type f_type) {
        d_medianDiameter = f_medianDiameter;
        d_type=f_type;
    }

    //==================================
    //  OBJECT METHODS
    //==================================


    @Override
    public boolean equals(Object other) {
        // The instanceof test also rejects null. The median diameter and type are then compared by
        // calling equals on them, so both must be non-null on this object.
        if (!(other instanceof SizeDistribution)) { return false;}
        SizeDistribution o = (SizeDistribution)other;
        return (d_medianDiameter.equals(o.d_medianDiameter) &&
                d_type                .equals(o.d_type                ));
    }

    @Override
	public int hashCode() {
        // Summing is order-independent, and int overflow simply wraps, which does no harm to
        // hashing.
        int h = 1665355757;
        h+=d_medianDiameter.hashCode();
        h+=d_type.hashCode();
        return h;
    }

    //==================================
    //  INNER CLASSES
    //==================================

    /** Marker interface for different types of distribution. */
    static public interface Type extends Serializable {}

    /**
     * Carries no parameters: any two Constant instances are equal and share one fixed hash, so
     * they are interchangeable.
     */
    static public class Constant implements Type {
        static final long serialVersionUID = 1;
        @Override
        public boolean equals(Object other) {
            if (other==this || other instanceof Constant) return true;
            return false; 
        }
        @Override
		public int hashCode() {
            return -2110521542;
        }
    }

    public static class RosinRammler implements Type {
        static final long serialVersionUID = 1;
        //--------------------------------------------
		public final double d_gammaD;
		public final UnitDouble d_minDiameter;
		public final UnitDouble d_maxDiameter;
		/**
		 * The chained default constructors leave this null, so equals and hashCode route it
		 * through theUtil instead of calling methods on it.
		 */
		public final Double d_sigma;

		public RosinRammler() { this(2.4); }
		public RosinRammler(double f_gammaD) {
			this(f_gammaD,
						new UnitDouble(20., SI.MICRO(SI.METER)),
						new UnitDouble(Double.POSITIVE_INFINITY, SI.MICRO(SI.METER)),
						null);
		}
        public RosinRammler(double f_gammaD, UnitDouble f_minDiameter,
                            UnitDouble f_maxDiameter, Double f_sigma) {
			d_gammaD=f_gammaD;
			d_minDiameter=f_minDiameter;
			d_maxDiameter=f_maxDiameter;
			d_sigma=f_sigma;
		}
        @Override
        public boolean equals(Object other) {
            if (other==this) return true;
            if (!(other instanceof RosinRammler)) return false;
            RosinRammler o = (RosinRammler)other;
            // gammaD is a primitive compared with ==. Both diameters have equals called on them,
            // so they must be non-null.
            return (d_gammaD==o.d_gammaD &&
					d_minDiameter.equals(o.d_minDiameter) &&
					d_maxDiameter.equals(o.d_maxDiameter) &&
					theUtil.equal(d_sigma,o.d_sigma));
        }
        @Override
		public int hashCode() {
            int h = 593801012;
            h+=theUtil.hashCode(d_gammaD);
            h+=d_minDiameter.hashCode();
            h+=d_maxDiameter.hashCode();
            h+=theUtil.hashCode(d_sigma   );
            return h;
        }
    }
}
