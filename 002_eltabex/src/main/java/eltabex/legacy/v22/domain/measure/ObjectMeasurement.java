/*
 * Ties a measurement to one simulation object, along with an id and an object type label. The
 * displayed name is prefixed with the object's type and name. Hashing and equality build on the
 * inherited description-based ones by also requiring an equal source object, so two measurements
 * with identical fields but different sources are not equal.
 */
package eltabex.legacy.v22.domain.measure;

import eltabex.Intl;
import eltabex.domain.measure.IMsrProducer;

public class ObjectMeasurement<T extends IMsrProducer>
      extends Measurement
{
   static final long serialVersionUID = 1L;
   private final int d_id;
   private final String d_objType;  //type of object
   private final T d_obj;        //object in simulation referred to by this measurement

   public ObjectMeasurement(int id, String objType, T obj, String mdesc,
         int unitType, int quantityType, int outputTypes)
   {
      this(id,objType,obj,mdesc,unitType,quantityType,outputTypes,false);
   }

   public ObjectMeasurement(int id, String objType, T obj, String mdesc,
         int unitType, int quantityType, int outputTypes, boolean mixFracOnly)
   {
      super(mdesc, unitType, quantityType, outputTypes, mixFracOnly);
      d_id = id;
      d_objType = objType;
      d_obj = obj;
   }

   public int getID()
   {
      return d_id;
   }

   public T getSource()
   {
      return d_obj;
   }

   @Override
   public String getName()
   {
      // With objType "Device", an object named "TC1" and description "Temp" without the
      // mixture-fraction flag, an untranslated format gives "[Device: TC1] Temp".
      return String.format(Intl.__("[%1$s: %2$s] %3$s"),
            d_objType,d_obj.getName(),super.getName());
   }

   @Override
   public int hashCode()
   {
      // Adds the source's hash to the description hash, so objects that are equal (same
      // description, equal source) still hash the same.
      return super.hashCode() + d_obj.hashCode();
   }

   @Override
   public boolean equals(Object obj)
   {
      if (!super.equals(obj))
         return false;

      // Rejects a plain Measurement with matching fields, which super.equals alone would accept.
      if (!(obj instanceof ObjectMeasurement<?>))
         return false;

      ObjectMeasurement<?> objm = (ObjectMeasurement<?>)obj;
      // The id and object type are not compared, so entries that differ only in them are equal.
      return objm.d_obj.equals(d_obj);
   }
}
