/*
 * Collects occupants by projecting each requested start point onto a mesh and keeps them in a set
 * ordered by start location. Calling finish hands them to a KB in that order. Ids come from the
 * set size at each add, so ids follow insertion order while the KB receives location order.
 */
package inferno.sim;

import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.ai.Goal;

import java.util.Comparator;
import java.util.TreeSet;

import javax.vecmath.Point3d;

/**
 * Class to accumulate occupants, kept ordered by their start locations
 */
public class OccAdder {

   private final TreeSet<Occupant> d_occs = new TreeSet<Occupant>(new OccComp()); 
   private final Mesh d_mesh;

   private static class OccComp implements Comparator<Occupant>
   {
      public int compare(Occupant a, Occupant b)
      {
         // Compare the start locations--impose a (brittle) ordering on
         // the occupant
         int rslt = OccAdder.compare(a.loc, b.loc);
         if (rslt != 0)
            return rslt;
         
         // Equal locations fall back to hash codes so that distinct occupants at one point are
         // both kept.
         return Integer.signum(a.hashCode() - b.hashCode());
      }
   }

   public OccAdder(Mesh mesh)
   {
      d_mesh = mesh;
   }

   public Occupant add(String name, String grp, Goal prof,
                       Point3d p)
   {
      TriPoint tp = d_mesh.projectToMesh(p);
      // A point that does not project onto a triangle is reported and skipped, so the set does not
      // grow and no id is used up.
      if (tp == null || tp.tri == null) {
         System.err
               .println(String
                        .format(
                                "Invalid occupant, \"%s\", being added to simulation at location %s.",
                                name, p.toString()));
         return null;
      }
      Occupant occ = new Occupant(d_occs.size(), name, grp, prof, tp.tri, tp.p);
      d_occs.add(occ);
      return occ;
   }
   
   public void finish(KB kb)
   {
      // Add them in sorted order
      for (Occupant occ : d_occs)
         kb.addOcc(occ);
   }

   /**
    * Compares x, then y, then z. For example, (1,5,0) sorts before (2,0,0) even when added second:
    * it gets id 1 but still reaches the KB first.
    */
   private static int compare(Point3d p, Point3d q)
   {
      int rslt;
      rslt = Double.compare(p.x, q.x);
      if (rslt != 0)
         return rslt;
      rslt = Double.compare(p.y, q.y);
      if (rslt != 0)
         return rslt;
      return Double.compare(p.z, q.z);
   }
}
