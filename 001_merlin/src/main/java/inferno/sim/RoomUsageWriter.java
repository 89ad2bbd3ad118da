/*
 * Writes room-usage CSV rows: a header of column names, then on each call the time, the occupants
 * remaining and exited, and each room's current count. The room list is taken once at construction
 * from all KB nodes except door nodes and sorted by name ignoring case, so header and frame
 * columns line up.
 */
package inferno.sim;

import inferno.data2.ANode;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoomUsageWriter implements Serializable {

   static final long serialVersionUID = 1;

   private static final int MIN_FLD_LEN = 6;

   private final List<ANode> d_sortedNodes;

   private int d_initialOccupants;

   public RoomUsageWriter(KB kb)
   {
      List<ANode> nodes = new ArrayList<ANode>(kb.getNodes());
      nodes.removeAll(kb.getDoorNodes());
      Collections.sort(nodes, new Comparator<ANode>() {
         @Override
         public int compare(ANode a, ANode b)
         {
            return a.name.compareToIgnoreCase(b.name);
         }
      });
      d_sortedNodes = nodes;
      // Remaining is this count minus the exits, so agents must already exist in the KB when the
      // writer is built.
      d_initialOccupants = kb.getAgents().size();
   }

   public void writeHeader(PrintStream out)
   {
      out.printf("%9s, ", "\"time(s)\"");
      out.printf("%8s, ", "\"Remaining (Total)\"");
      out.printf("%8s, ", "\"Exited (Total)\"");
      for (ANode n : d_sortedNodes) {
         // The width is the quoted name's length, with a minimum of 6; for example, "Lobby" gives
         // 7. Frame rows reuse the same width so the columns align.
         int len = Math.max(MIN_FLD_LEN, n.name.length() + 2);
         out.printf("%" + len + "s, ", "\"" + n.name + "\"");
      }
      out.println();
      out.flush();
   }

   public void writeFrame(PrintStream out, double time)
   {
      int occsExited = 0;
      for (ANode n : d_sortedNodes)
         occsExited += n.getExitedVia();

      out.printf("%9.2f, ", time);
      out.printf("%8d, ", d_initialOccupants - occsExited);
      out.printf("%8d, ", occsExited);
      for (ANode n : d_sortedNodes) {
         int len = Math.max(MIN_FLD_LEN, n.name.length() + 2);
         out.printf("%" + len + "d, ", n.getNumOccupants());
      }
      out.println();
      out.flush();
   }
}
