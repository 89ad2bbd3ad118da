/*
 * Shared helpers for the geometry editors. newEditor looks at the geometry of every selected
 * object and returns an editor only when a single geometry kind covers the whole selection.
 * newField builds input fields in the current unit system. AGeomProp exposes one slot of a
 * geometry's flattened double array as a property. The bulk get and set helpers move its index
 * across the slots to read or write each component for a whole collection, converting between
 * Geometry.LU and a display unit, and validateMinMax uses the same property to fill in a blank
 * side of a min/max pair.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IGeomSrc;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.geometry.objs.WallGeom;
import melvotra.gui.Application;
import melvotra.gui.guiDialog;
import melvotra.gui.guiUnitDoubleField;
import melvotra.units.UnitDouble;
import melvotra.util.CollectionMetrics;
import melvotra.util.Global;
import melvotra.util.PropertyUtil;

public class GeomGuiUtil
{
   /**
    * Adapts a geometry of type T to one double property. Subclasses flatten the geometry into an
    * array with saveData and rebuild it from an edited array with constructGeom, and d_dataIx
    * picks the slot that get and set touch. The cast to T is unchecked, so a source holding
    * another geometry type fails with ClassCastException on first use.
    */
   public static abstract class AGeomProp<T extends IGeom> extends PropertyUtil.AProp<IGeomSrc, Double>
   {
      /**
       * This mutable index is shared by every call on the instance, and the helpers below reset it
       * before each read or write, so one instance serves one slot at a time.
       */
      private int d_dataIx;

      public AGeomProp()
      {
         this(0);
      }

      public AGeomProp(int dataIx)
      {
         super(IGeomSrc.class);
         d_dataIx = dataIx;
      }

      public void setIndex(int ix)
      {
         d_dataIx = ix;
      }

      protected abstract double[] saveData(T geom);

      protected abstract T constructGeom(T geom, double[] data);

      @SuppressWarnings("unchecked")
      public Object get(IGeomSrc obj)
      {
         IGeom geom = obj.getGeom();
         double[] data = saveData((T) geom);
         return data[d_dataIx];
      }

      @SuppressWarnings("unchecked")
      public void set(IGeomSrc obj, Double prop)
      {
         IGeom geom = obj.getGeom();
         double[] data = saveData((T) geom);
         data[d_dataIx] = prop.doubleValue();
         obj.setGeom(constructGeom((T) geom, data));
      }
   }

   /**
    * Kinds are checked in a fixed order and the first kind that accounts for every object wins. An
    * empty or mixed selection yields null.
    */
   public static IGeomEditor newEditor(Collection<? extends IGeomSrc> objs)
   {
      if (objs.isEmpty())
         return null;

      List<IGeom> allGeom = new ArrayList<IGeom>(objs.size());
      for (IGeomSrc obj : objs)
         allGeom.add(obj.getGeom());

      CollectionMetrics<IGeom> metrics = new CollectionMetrics<IGeom>(allGeom);

      int numAABox = metrics.getNum(AABoxGeom.class);
      int numWall = metrics.getNum(WallGeom.class);
      int numVentGeom = metrics.getNum(Vent.VentGeom.class);
      // Vent geometries are subtracted from the rectangle count, so the rectangle editor is picked
      // only when rectangles other than vents make up the whole selection.
      int numAARect = metrics.getNum(AARectangle.class) - numVentGeom;
      int numPolys = metrics.getNum(IPolygon.class);
      int numExtrudedPolys = metrics.getNum(ExtrudedPoly.class);
      int numXformed = metrics.getNum(TransformedGeom.class);

      if (numAABox == objs.size())
         return new AABoxGeomEditor(true, true);

      if (numWall == objs.size())
         return new WallGeomEditor();

      if (numAARect == objs.size())
         return new AARectangleEditor(true);

      if (numVentGeom == objs.size())
         return new VentGeomEditor();

      if (numPolys == objs.size())
         return new PolygonEditor();

      if (numExtrudedPolys == objs.size())
         return new ExtrudedPolyEditor();

      // Only this editor is given the selected objects when it is constructed.
      if (numXformed == objs.size())
         return new TransformedGeomEditor(objs);

      return null;
   }

   private static int countNonZero(int... vals)
   {
      int count = 0;
      for (int val : vals)
      {
         if (val != 0)
            ++count;
      }

      return count;
   }

   /**
    * Shows initVal in whatever unit the current unit system maps unitType to. Blank input is
    * accepted, so readers check isEmpty first, as validateMinMax does.
    */
   public static guiUnitDoubleField newField(double initVal, int unitType)
   {
      UnitSystem currentUS = ((EltaBex) Application.getApp()).getUnitSystem();
      Unit lu = currentUS.getUnit(unitType);
      guiUnitDoubleField fld = new guiUnitDoubleField(initVal, lu);
      fld.setEmptyAllowed(true);
      fld.setColumns(8);
      return fld;
   }

   /**
    * Returns {smallest, largest} of slot propIx in Geometry.LU. The range is gathered as a side
    * effect of a throwaway property: its get widens the range for each value read and its set does
    * nothing. If no value is read, the result stays {Double.MAX_VALUE, -Double.MAX_VALUE}. The
    * call also leaves propEditor's index at propIx.
    */
   public static <T extends IGeom> double[] getValueRange(
      final AGeomProp<T> propEditor,
      int propIx,
      Collection<? extends IGeomSrc> geoms)
   {
      propEditor.setIndex(propIx);
      final double[] valRange = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE };

      PropertyUtil.getProperty(
         new PropertyUtil.AProp<IGeomSrc, Double>(IGeomSrc.class)
         {
            public Object get(IGeomSrc obj)
            {
               Double val = (Double) propEditor.get(obj);
               if (val < valRange[0])
                  valRange[0] = val;

               if (val > valRange[1])
                  valRange[1] = val;

               return val;
            }

            public void set(IGeomSrc obj, Double prop)
            {
            }
         },
      geoms);

      return valRange;
   }

   /**
    * Two blank fields pass. When one side is blank, the existing geometry supplies the least
    * favourable value: a blank max becomes the smallest current max and a blank min becomes the
    * largest current min, and that side's label becomes the formatted number. For example, a min
    * field of 2 with current max values 3 and 5 is checked against 3.
    */
   public static <T extends IGeom> boolean validateMinMax(
      Component parent,
      guiUnitDoubleField min,
      guiUnitDoubleField max,
      String minLbl,
      String maxLbl,
      boolean equalAllowed,
      AGeomProp<T> propEditor,
      int minix,
      int maxix,
      Collection<? extends IGeomSrc> geoms,
      boolean showWarn,
      boolean allowModify)
   {
      if (min.isEmpty() && max.isEmpty())
         return true;

      UnitDouble minVal, maxVal;
      if (!min.isEmpty() && !max.isEmpty())
      {
         minVal = min.getValue();
         maxVal = max.getValue();
      }
      else if (!min.isEmpty())
      {
         double[] maxValRange = getValueRange(propEditor, maxix, geoms);
         minVal = min.getValue();
         maxVal = new UnitDouble(maxValRange[0], Geometry.LU);
         maxLbl = Global.format(maxVal);
      }
      else
      {
         double[] minValRange = getValueRange(propEditor, minix, geoms);
         minVal = new UnitDouble(minValRange[1], Geometry.LU);
         maxVal = max.getValue();
         minLbl = Global.format(minVal);
      }

      boolean result =
         validateMinMax(parent, minVal, maxVal, minLbl, maxLbl, equalAllowed, showWarn, allowModify);
      // Focus returns to the min field on failure, even when only the max field was filled in.
      if (!result && allowModify)
         min.requestFocus();

      return result;
   }

   /**
    * Only min greater than max fails when equalAllowed is true; otherwise equal values fail too,
    * so min 2 and max 2 pass only when equalAllowed is true.
    */
   public static <T extends IGeom> boolean validateMinMax(
      Component parent,
      UnitDouble minVal,
      UnitDouble maxVal,
      String minLbl,
      String maxLbl,
      boolean equalAllowed,
      boolean showWarn,
      boolean allowModify)
   {
      int compare = minVal.compareTo(maxVal);
      if (equalAllowed && compare > 0)
      {
         if (showWarn)
         {
            guiDialog.showInvalidEntryMessage(
               parent,
               String.format(
                  Intl.__("%1$s must be less than or equal to %2$s."),
                  minLbl,
                  maxLbl));
         }

         return false;
      }

      else if (!equalAllowed && compare >= 0)
      {
         if (showWarn)
         {
            guiDialog.showInvalidEntryMessage(
               parent,
               String.format(Intl.__("%1$s must be less than %2$s."), minLbl, maxLbl));
         }

         return false;
      }

      return true;
   }

   public static <T extends IGeom> UnitDouble[] getDataVals(
      Collection<? extends IGeomSrc> objs,
      AGeomProp<T> prop,
      int numVals)
   {
      return getDataVals(objs, prop, numVals, Geometry.LU);
   }

   /**
    * Reads slots 0 to numVals-1 with one PropertyUtil.getProperty call per slot and converts each
    * from Geometry.LU to dstUnit. Any result that is not a Double is stored as null, so each array
    * position still matches its slot.
    */
   public static <T extends IGeom> UnitDouble[] getDataVals(
      Collection<? extends IGeomSrc> objs,
      AGeomProp<T> prop,
      int numVals,
      Unit dstUnit)
   {
      UnitDouble[] props = new UnitDouble[numVals];
      for (int m = 0; m < numVals; ++m)
      {
         prop.setIndex(m);
         Object val = PropertyUtil.getProperty(prop, objs);
         props[m] =
            !(val instanceof Double) ? null
               : UnitDouble.from(((Double) val).doubleValue(), Geometry.LU, dstUnit);
      }

      return props;
   }

   /**
    * Each non-null vals[m] is converted to Geometry.LU and written to slot m of every object. A
    * null entry is skipped and that slot keeps its current value.
    */
   public static <T extends IGeom> void setDataVals(
      Collection<? extends IGeomSrc> objs,
      AGeomProp<T> prop,
      UnitDouble... vals)
   {
      for (int m = 0; m < vals.length; ++m)
      {
         UnitDouble ud = vals[m];
         if (ud != null)
         {
            prop.setIndex(m);
            PropertyUtil.setProperty(prop, ud.getValue(Geometry.LU), objs);
         }
      }
   }

   /**
    * Same walk as getDataVals, but returns plain numbers already converted to dstUnit.
    */
   public static <T extends IGeom> Double[] getDoubleDataVals(
      Collection<? extends IGeomSrc> objs,
      AGeomProp<T> prop,
      int numVals,
      Unit dstUnit)
   {
      Double[] props = new Double[numVals];
      for (int m = 0; m < numVals; ++m)
      {
         prop.setIndex(m);
         Object val = PropertyUtil.getProperty(prop, objs);
         props[m] =
            !(val instanceof Double) ? null
               : UnitDouble.convert(((Double) val).doubleValue(), Geometry.LU, dstUnit);
      }

      return props;
   }

   /**
    * Counterpart of getDoubleDataVals: each non-null value is taken to be in srcUnit, converted to
    * Geometry.LU and written to slot m, while a null entry leaves its slot untouched.
    */
   public static <T extends IGeom> void setDoubleDataVals(
      Collection<? extends IGeomSrc> objs,
      AGeomProp<T> prop,
      Unit srcUnit,
      Double... vals)
   {
      for (int m = 0; m < vals.length; ++m)
      {
         Double ud = vals[m];
         if (ud != null)
         {
            prop.setIndex(m);
            PropertyUtil.setProperty(
               prop,
               UnitDouble.convert(ud, srcUnit, Geometry.LU),
               objs);
         }
      }
   }
}
