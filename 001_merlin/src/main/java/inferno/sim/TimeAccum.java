package inferno.sim;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

/**
 * Class to accumulate timings of functions under different tags. Assumes
 * begin and end calls are balanced.
 */
public class TimeAccum implements Serializable {

   static final long serialVersionUID = 1;

   private static class ThreadAccum implements Serializable {

      static final long serialVersionUID = 1;

      /**
       * entrance tracks nesting depth: only the outermost begin/end pair is timed, while count
       * increases on every begin.
       */
      private long entrance = 0;
      private double msTotal = 0;
      /**
       * A value of -1 means no timing is in progress.
       */
      private long msBegin = -1;
      private long count = 0;

      public void begin()
      {
         if (entrance++ == 0) {
            assert msBegin == -1;
            msBegin = System.nanoTime();
         }
         count++;
      }

      public void end()
      {
         if (--entrance == 0) {
            long msElapsed = System.nanoTime() - msBegin;
            // Nanoseconds times 1e-9, so totals are in seconds, e.g. 2,500,000,000 ns adds 2.5.
            msTotal += (msElapsed * 0.000000001);
            msBegin = -1;
         }
      }

      /**
       * Ends the timing before writing
       * 
       * @param out
       * @throws IOException
       */
      private void writeObject(ObjectOutputStream out) throws IOException
      {
         // Closes the running segment in the written copy so time up to the save is counted (an
         // idle key is written one level below, which readObject's begin() puts back); the live
         // object's state is put back afterwards.
         long savedEntrance = entrance;
         double savedTotal = msTotal;
         long savedBegin = msBegin;
         end();
         try {
            out.defaultWriteObject();
         } finally {
            entrance = savedEntrance;
            msTotal = savedTotal;
            msBegin = savedBegin;
         }
      }

      /**
       * and restarts it after reading
       * 
       * @param in
       * @throws IOException
       * @throws ClassNotFoundException
       */
      private void readObject(ObjectInputStream in) throws IOException,
               ClassNotFoundException
      {
         in.defaultReadObject();
         // nanoTime values are not comparable across JVMs, so a new segment is started rather than
         // reusing the saved start.
         begin();
      }
   }

   /**
    * One accumulator per key, shared by every thread.
    */
   private Map<String, ThreadAccum> d_accums = new Hashtable<String, ThreadAccum>();

   public TimeAccum()
   {
   }

   /**
    * Start timing
    */
   public synchronized void begin(String key)
   {
      ThreadAccum accum = d_accums.get(key);
      if (accum == null) {
         accum = new ThreadAccum();
         d_accums.put(key, accum);
      }
      accum.begin();
   }

   public synchronized void end(String key)
   {
      ThreadAccum accum = d_accums.get(key);
      // end for a key never begun, or already cleared, is ignored.
      if (accum == null)
         return;
      accum.end();
   }

   public synchronized long getCount(String key)
   {
      ThreadAccum accum = d_accums.get(key);
      if (accum == null)
         return 0;
      return accum.count;
   }

   public synchronized double getTime(String key)
   {
      ThreadAccum accum = d_accums.get(key);
      if (accum == null)
         return 0;
      return accum.msTotal;
   }

   public synchronized void clear(String... keys)
   {
      // Removing a key discards its totals; a later end for it is ignored.
      for (String k : keys)
         d_accums.remove(k);
   }

   public synchronized void printSummary(PrintStream out,
                                         String total,
                                         String... rest)
   {
      double tot = getTime(total);
      long n = getCount(total);

      out.printf("FUNCTION           RUN TIME      PERCENT     COUNT     \n");
      out.printf("-----------------  ------------  ----------  ----------\n");
      for (String r : rest) {
         double t = getTime(r);
         long n2 = getCount(r);

         // Percentages are relative to the total key; a zero total gives NaN or Infinity.
         out.printf("%-16s   %10.3f s  (%6.2f %%)  %10d\n", r, t, t / tot * 100,
                    n2);
      }
      out.printf("-----------------  ------------  ----------  ----------\n");
      out.printf("%-16s   %10.3f s  (%6.2f %%)  %10d\n", total, tot,
                 tot / tot * 100, n);
   }
}
