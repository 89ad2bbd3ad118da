package inferno.sim;

public class KnownFuncs {

   /**
    * Speed falls linearly with density and reaches zero at 1/0.266, about 3.76 persons/m².
    */
   public static final double ALPHA = 0.266;

   /**
    * Speed factor for stairs of the given slope
    * 
    * @param slope
    * @return
    */
   public static double kForStairs(double slope)
   {
      double ma = Math.abs(slope);
      // Range ends are shared and neighbouring ranges agree there, e.g. 0.54 gives 1.16 from
      // either side. Slope 0.59 gives 1.12.
      if (.50 <= ma && ma <= .54) {
         double xlo = .50;
         double xhi = .54;
         double ylo = 1.23;
         double yhi = 1.16;
         return linInterp(xlo, ylo, xhi, yhi, ma);
      }
      else if (.54 <= ma && ma <= .64) {
         double xlo = .54;
         double xhi = .64;
         double ylo = 1.16;
         double yhi = 1.08;
         return linInterp(xlo, ylo, xhi, yhi, ma);
      }
      else if (.64 <= ma && ma <= .75) {
         double xlo = .64;
         double xhi = .75;
         double ylo = 1.08;
         double yhi = 1.0;
         return linInterp(xlo, ylo, xhi, yhi, ma);
      }
      else
         // Linear fit outside the tabulated ranges
         return yAt(-0.92, ma, 1.69);
   }

   /**
    * Specific flow through a door
    * 
    * @param param Config param
    * @param dens density in persons per m^2
    * 
    * @return specific flow
    */
   public static double doorSpecificFlow(Param param, double dens)
   {
      if (param.door_flow_from_density_flag) {
         // Density is clamped first; with the defaults 1.9 to 3.0, a density of 2 gives
         // 1.4*(1-0.532)*2 ≈ 1.31.
         dens = Math.min(Math.max(dens, param.door_flow_density_min), param.door_flow_density_max);
         return flowRate(1.4, dens);
      }
      else
         return 1.32;
   }

   /**
    * @param maxFlow free movement speed
    * @param density in persons per m^2
    * 
    * @return
    */
   public static double flowRate(double maxFlow, double density)
   {
      return (maxFlow /* = speed*/) * (1 - ALPHA * density) * density;
   }

   /**
    * @param area
    * @param density
    *           persons per m^2
    * @return
    */
   public static int maxPersons(double area, double density)
   {
      // Partial persons are dropped, e.g. 2.5 m² at 3.55 gives 8.875, so 8.
      return (int) Math.floor(density * area);
   }

   /**
    * Velocity in open areas
    * 
    * @return
    */
   public static double velOpen(double density)
   {
      return KnownFuncs.vel(density, 1.4);
   }

   /**
    * Velocity on stairs
    * 
    * @param density
    * @param grade
    * @return
    */
   public static double velStairs(double density, double grade)
   {
      return KnownFuncs.vel(density, KnownFuncs.kForStairs(grade));
   }

   private static double vel(double density, double sf)
   {
      // At 0.55 or below the density itself is ignored. Above it the result is clamped at 0 past
      // about 3.76.
      if (density > 0.55) {
         return Math.max(0, sf - ALPHA * sf * density);
      }
      else {
         // Go 15% slower than the free speed at low density
         return sf * 0.85;
      }
   }

   /**
    * Velocity by distance to the next person
    * 
    * @param dist
    * @return
    */
   public static double velInterPerson(double dist)
   {
      // NaN matches none of the branches.
      if (dist < 0.2)
         return 0.0;
      else if (0.2 <= dist && dist <= 1.2)
         return linInterp(0.2, 0, 1.2, 1.4, dist);
      else if (1.2 < dist)
         return 1.4;
      assert false;
      return -1.0;
   }

   public static double linInterp(double x1, double y1, double x2, double y2, double x)
   {
      return y1 + ((x - x1) / (x2 - x1)) * (y2 - y1);
   }

   // y = mx + b
   public static double yAt(double m, double x, double b)
   {
      return m * x + b;
   }
}
