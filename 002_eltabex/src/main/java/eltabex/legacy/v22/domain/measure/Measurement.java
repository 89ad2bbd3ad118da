package eltabex.legacy.v22.domain.measure;

import eltabex.Intl;
import eltabex.domain.APyroObject;

public class Measurement extends APyroObject
{
   static final long serialVersionUID = 1L;

   //measurement relevance quantity types
   public static final int GAS = 0;    //quantity relevant in gas
   public static final int SOLID = 1;  //quantity relevant in solid
   /**
    * Quantity types are plain values, not bits; isOneOf compares them whole.
    */
   public static final int INTEGRATED = 2; //quantity is integrated over entire domain

   //measurement output types
   public static final int DEVICE_1D = 1;    //output as step plot
   /**
    * Output types are distinct bits (1, 2, 4 ... 256), so several can be OR'd into one mask and
    * tested with canOutput.
    */
   public static final int DEVICE_2D = 2;    //output as space contour
   public static final int DEVICE_3D = 4;    //output as space 3d
   public static final int DEVICE_BEAM = 8;  //for beam device
   public static final int BOUNDARY = 16;

   //summary stats/direct output options
   public static final int ISOSURFACE = 32;
   public static final int PLOT3D = 64;
   public static final int SLICE = 128;
   public static final int PROFILE = 256;

   //common output type groupings
   public static final int D1IPS = DEVICE_1D | ISOSURFACE | PLOT3D | SLICE;
   public static final int BD1 = DEVICE_1D | BOUNDARY;
   public static final int PS = PLOT3D | SLICE;


   private final String d_desc;           //short description of measurement
   private final int d_unitType;          //unit type
   private final int d_quantityType;      //gas or solid relevant quantity
   private final int d_outputTypes;       //output types

   private final boolean d_mixFracOnly;  //measurement applies to the mixture fraction only

   public Measurement(String desc, int unitType, int quantityType, int outputTypes)
   {
      this(desc,unitType,quantityType,outputTypes,false);
   }

   public Measurement(String desc, int unitType, int quantityType,
         int outputTypes, boolean mixFracOnly)
   {
      d_desc = desc;
      d_unitType = unitType;
      d_quantityType = quantityType;
      d_outputTypes = outputTypes;
      d_mixFracOnly = mixFracOnly;
   }

   @Override
   public boolean isMixFracOnly() {
      return d_mixFracOnly;
   }

   @Override
   public int hashCode()
   {
      // Uses only the description, which equals also requires to match, so equal measurements hash
      // alike; desc must not be null.
      return d_desc.hashCode();
   }

   @Override
   public boolean equals(Object obj)
   {
      if (!(obj instanceof Measurement))
         return false;

      Measurement quan = (Measurement)obj;
      if (!d_desc.equals(quan.d_desc))
         return false;
      else if (d_unitType != quan.d_unitType)
         return false;
      else if (d_quantityType != quan.d_quantityType)
         return false;
      else if (d_outputTypes != quan.d_outputTypes)
         return false;
      else if (d_mixFracOnly != quan.d_mixFracOnly)
         return false;

      return true;
   }

   public String getDescription()
   {
      return d_desc;
   }

   public String getName()
   {
      // The localized suffix is added only for mixture-fraction-only measurements; getDescription
      // stays bare.
      return (!d_mixFracOnly)?d_desc:d_desc+
            Intl.__(" (Mixture Fraction)");
   }

   public int getUnitType()
   {
      return d_unitType;
   }

   public int getType()
   {
      return d_quantityType;
   }

   public int getOutputTypes()
   {
      return d_outputTypes;
   }

   /**
    * True if the quantity type matches any argument; with no arguments it returns false.
    */
   public boolean isOneOf(int ...quantityTypes)
   {
      for (int qt: quantityTypes) {
         if (d_quantityType == qt) {
            return true;
         }
      }
      return false;
   }

   public boolean canOutput(int types)
   {
      // Every requested bit must be set. With outputs BD1 (17), canOutput(DEVICE_1D) is true but
      // canOutput(DEVICE_1D | SLICE) = 129 is false; canOutput(0) is always true.
      return ((d_outputTypes & types) == types);
   }

   @Override
   public String toString()
   {
      return this.getName();
   }
}
