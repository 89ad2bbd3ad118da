package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * This class defines a burner surface with a temperature regulation and
 * a heat release.
 * 
 */
public class BurnerSurfDesc extends AOutFlowSurfDesc {

//////////////////////////////////////////////////////////////////////////////
// RESTORED FIELDS

    final static long serialVersionUID = 1L;
    
    /** Surface temperature regulation; restored as the default when missing. */
    public TempRegulation d_temperature;
    /**
     * Must be non-null, because equals and invokesMixFrac dereference it.
     */
    public final HeatRelease d_heatRelease;
    
////////////////////////////////////////////////////////////////////////////
// CONSTRUCTORS
    
   /**
    * Default constructor, creates <code>TempRegulation.newDefault()</code>, and
    * <code>new HeatRelease()</code>
    * (default: d_partInj=null)
    */
   public BurnerSurfDesc() {
       
       this(TempRegulation.newDefault(), new HeatRelease(), null);
       
   }
   
   public BurnerSurfDesc(TempRegulation temperature,
           HeatRelease hr, ParticleInjection partInj) {
       
       super(partInj);
       
       d_temperature = temperature;
       d_heatRelease = hr;
       
   }
   
////////////////////////////////////////////////////////////////////////////
// I/O

   /**
    * Set the default temperature regulation in case the restored object
    * has none.
    */
   private void readObject(ObjectInputStream in) 
   	throws IOException, ClassNotFoundException 
   {
       // Restores the stored fields first, so the null check below sees the deserialized value.
       in.defaultReadObject();
       
       if ( d_temperature == null )
       {
    	   // A stream lacking this field restores it as null. Replacing it with the default keeps
    	   // equals, which dereferences it, working. The field is non-final so this assignment is
    	   // possible.
    	   d_temperature = TempRegulation.newDefault();
       }

   }

//////////////////////////////////////////////////////////////////////////
// OVERRIDES
    
    /**
     * This is the override for equivalence of 2 BurnerSurfDesc objects based
     * on the equivalence of each specific field, including those contained
     * by the super type.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof BurnerSurfDesc) )
	    return false;
        
        BurnerSurfDesc sd = (BurnerSurfDesc) obj;
        
        if (!super.equals(obj) )
	    return false;
        
        // d_temperature is non-null after deserialization. It can only be null if the constructor
        // was given null.
        if (!d_temperature.equals(sd.d_temperature) )
	    return false;
        
        if (!d_heatRelease.equals(sd.d_heatRelease) )
	    return false;
        
        return true;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // ISURFDESC METHODS
    
    @Override
    public boolean invokesMixFrac() { return d_heatRelease.invokesMixFrac(); }
    
}
