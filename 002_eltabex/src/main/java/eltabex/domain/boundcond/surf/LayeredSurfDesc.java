package eltabex.domain.boundcond.surf;

import eltabex.domain.dependencies.DepSnapshot;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 * A surface description made of a surface layer composition, with an
 * optional reaction, species injection and leak path.
 *
 */
public class LayeredSurfDesc extends AOutFlowSurfDesc {

	//RESTORED FIELDS
//-------------------------------------------------------------------------
	
	final static long serialVersionUID = 1L;
	
    /**
     * Must be non-null, because equals dereferences it. Geometry is not registered as a
     * dependency.
     */
    public final Geometry d_geom;
	/** The reaction mechanism for heat release and mass loss rates. */
	public final Fuel.IReaction d_iReac;
    public final SurfComposition d_surfComp;
	/**
	 * May be null. It is compared null-safely and registered even when null.
	 */
	public final SpecInjList d_specInj;
	public final boolean d_burnAway;
    public final ZonePath d_leakPath;
     /**
      * May be null; the default constructor passes null. It is compared null-safely.
      */
     public final UnitDouble d_surfDensity;
	
	//CONSTRUCTORS
//-------------------------------------------------------------------------
	
	/**
	 * Default constructor 
	 * (flat geometry, {@link Fuel.MaterialReac}, a new {@link SurfComposition},
	 * all other references <code>null</code>, no burn away)
	 */
	public LayeredSurfDesc() {
		
		// Defaults: flat geometry, a material reaction and a new composition. No species or
		// particle injection, no burn away, no leak path and no surface density.
		this( Geometry.FLAT, 
			  new Fuel.MaterialReac(),
			  new SurfComposition(),
			  null,
			  null, false, null,null);
		
	}
	
	public LayeredSurfDesc(
			Geometry geom,
			Fuel.IReaction reac,
			SurfComposition surfComp,
			SpecInjList specInj,
			ParticleInjection partInj,
			boolean burnAway,
			ZonePath leakPath,UnitDouble surfDensity)
	{
            // The particle injection lives in the base class, which compares and registers it.
            super(partInj);

            d_geom = geom;
            d_specInj = specInj;
            d_iReac = reac;
            d_surfComp = surfComp;
            d_burnAway = burnAway;
            d_leakPath = leakPath;
            d_surfDensity = surfDensity;
	}

///////////////////////////////////////////////////////////////////////////
// OVERRIDES
	
   /**
    * This is the override for equivalence of 2 LayeredSurfDesc objects based
    * on the equivalence of each specific field, including those contained
    * by the super type.  Nullable fields are compared null-safely.
    */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof LayeredSurfDesc) )
	       return false;
        
        LayeredSurfDesc lsd = (LayeredSurfDesc) obj;
        
        // Geometry, reaction and composition are dereferenced and must be non-null. The other
        // reference fields are compared null-safely, and || stops at the first difference.
        if ( !super.equals(obj) 
			|| !d_geom.equals(lsd.d_geom)
			|| !d_iReac.equals(lsd.d_iReac)
			|| !d_surfComp.equals(lsd.d_surfComp)
            || !theUtil.equal( d_surfDensity, lsd.d_surfDensity )
            || !theUtil.equal( d_specInj, lsd.d_specInj )
            || d_burnAway != lsd.d_burnAway
			|| !theUtil.equal( d_leakPath, lsd.d_leakPath ) )
        {
           return false;
        }
        
        return true;
    }


	// ///////////////////////////////////////////////////////////////
	// DEPENDENT METHODS	
	public boolean takeDepSnapshot(DepSnapshot deps) 
	{
		boolean result = super.takeDepSnapshot(deps);
		// Registers composition, species injection and leak path in one call; the last two may be
		// null. The reaction and geometry are never registered.
		result |= deps.add(this,d_surfComp,d_specInj,d_leakPath);
		
		return result;
	}
	
	// /////////////////////////////////////////////////////////////////
	// ENUMS
   
	public enum Geometry { FLAT, CYLINDRICAL, SPHERICAL }
	
	// //////////////////////////////////////////////////////////////////////////
	// METHODS

	public boolean invokesMixFrac() { return d_iReac.invokesMixFrac(); }

}
