/*
 * Describes a surface held at a regulated wall temperature, with the optional particle injection
 * inherited from AOutFlowSurfDesc. Equality combines the base class's injection check with the
 * temperature regulation, and the surface never invokes the mixture fraction model.
 */
package eltabex.domain.boundcond.surf;

/**
 * Provides the parameters for a surface that maintains a defined wall 
 * temperature.
 * 
 */
public class ConstantTempSurfDesc extends AOutFlowSurfDesc {
    
    //////////////////////////////////////////////////////////////////////////////
    // RESTORED FIELDS

       final static long serialVersionUID = 1L;
       
       public final TempRegulation d_tempReg;
       
       ////////////////////////////////////////////////////////////////////////////
       // CONSTRUCTORS
       
      /**
       * Default constructor, creates <code>TempRegulation.newDefault()</code>
       * (default: d_partInj=null)
       */
       public ConstantTempSurfDesc() {
           
           // Default temperature regulation and no particle injection.
           this(TempRegulation.newDefault(), null);
           
       }
       
       public ConstantTempSurfDesc(TempRegulation tempReg, ParticleInjection partInj) {
           
           super(partInj);
           d_tempReg = tempReg;
           
       }
    
       ////////////////////////////////////////////////////////////////////////////////
       // OVERRIDES
       
       @Override
       public boolean equals(Object obj)
       {
           if (!(obj instanceof ConstantTempSurfDesc) )
   	    return false;
           
           ConstantTempSurfDesc sd = (ConstantTempSurfDesc) obj;
           
           // Delegates the particle injection comparison to AOutFlowSurfDesc before comparing
           // d_tempReg, which is dereferenced directly and so must be non-null.
           if (!super.equals(obj) )
   	    return false;
           
           if (!d_tempReg.equals(sd.d_tempReg) )
   	    return false;
           
           return true;
       }
       
       ////////////////////////////////////////////////////////////////////////////////
       // ISURFDESC METHODS
           
    	@Override
       public boolean invokesMixFrac() { return false; }
}
