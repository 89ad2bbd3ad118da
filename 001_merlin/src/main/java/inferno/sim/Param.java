package inferno.sim;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Field;

import melvotra.geometry.Util;

/**
 * Manages simulation parameters, both setting and getting. Should be
 * serializable.
 */
public class Param implements Serializable {

   static final long serialVersionUID = 1;

   /**
    * Amount of time to run for in seconds.
    */
   public double max_time = 0;

   /**
    * Show direct visualization as the sim runs.
    */
   public boolean show_vis = false;

   /**
    * Write PFD-file of sim parameters and output
    */
   public String out_time_history = "vis.pfd";
   
   /**
    * Write text file of summary parameters and output
    */
   public String out_summary = "summary.txt";

   /**
    * Write CSV of room usage
    */
   public String out_room_usage = "rooms.csv";

   /**
    * Write CSV of door usage
    */
   public String out_door_usage = "doors.csv";
   
   /**
    * Write CSV of last time each room is seen being occupied
    */
   public String out_clear_times = "clear.csv";
   
   /**
    * Base name for snapshot files
    */
   public String out_snapshot_base = "snapshot";
   
   /**
    * Dump results suitable for animation to disk
    */
   public String out_results = ".pfr";
   

   /**
    * Initial time-slice (delta time) in seconds.
    */
   public double dt_init = .025;

   /**
    * Amount of simulated time between vis updates
    */
   public double dt_vis = 1 / 4f;
   
   public double dt_wall_meta = 0.5;

   /**
    * Typical time between writing observation points to CSV file for data collection
    */
   public double dt_csv_data = 5f;

   /**
    * Time between writing entire simulation state to disk
    */
   public double dt_snapshot = 120;

   /**
    * Where to send normal output.
    */
   public transient PrintStream out = System.out;

   /**
    * Where to send error output.
    */
   public transient PrintStream err = System.err;

   /**
    * Input stream for reading in command-line params.
    */
   public transient InputStream in = System.in;

   /**
    * Amount to slow down by throttling visualization timing; 10 = 10-times
    * slower.
    */
   public int slower = 0;

   // Simulation engine (MOTION PARAMETERS):

   public boolean handle_collisions = false;

   /**
    * Optionally have occupants "take steps around objects" as opposed to
    * intersecting with their bodies.
    */
   public boolean reactive_steering = true;

   /**
    * Do occupants have inertia?
    */
   public boolean inertia = true;

   public boolean vel_from_density = true;

   /**
    * Experimental queues at doors
    */
   public boolean use_door_queues = false;

   /**
    * Do occupants slide along walls?
    */
   public boolean wall_slide = true;
   
   /**
    * Compute door flow as function of density in it
    * Otherwise fixed 
    */
   public boolean door_flow_from_density_flag = false;
   /**
    * Used only when door_flow_from_density_flag is set, as the clamp range for door density.
    */
   public double door_flow_density_min = 1.9;
   public double door_flow_density_max = 3.0;

   /**
    * Print some performance data
    */
   public boolean print_performance = false;

   /**
    * Maximum walking density
    */
   public double density_max = 3.55;
   
   public boolean use_hpa = true;

   /**
    * for mesh trimming
    */
   public double max_trim_error = Util.inchesToMeters(1);

   /**
    * License server and license directory.
    */
   public String license_server = "";
   /**
    * Computed from the environment at construction. Being serialized, a restored Param keeps the
    * value from the machine that wrote it.
    */
   public String license_dir = getDefaultLicenseDir();

   /**
    * Restores the transient streams after reading
    * 
    * @param in
    * @throws java.io.IOException
    * @throws java.lang.ClassNotFoundException
    */
   private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException
   {
      // The transient streams come back null, so they are reset to the process's standard streams,
      // not whatever was set before writing.
      in.defaultReadObject();
      out = System.out;
      err = System.err;
      this.in = System.in;
   }

   /**
    * Set a param--used reflection, to avoid needless code.
    */
   public void set(String param, String val)
   {
      Field f;

      try {
         // Only public fields are found, and the name must match the field exactly.
         f = getClass().getField(param);
         Class c = f.getType();
         // The field type decides the parse. Booleans take an integer where nonzero means true, so
         // "true" fails to parse. Other types, such as the stream fields, are rejected.
         if (c.getSimpleName().equals("double"))
            f.set(this, Double.parseDouble(val));
         else if (c.getSimpleName().equals("int"))
            f.set(this, Integer.parseInt(val));
         else if (c.getSimpleName().equals("boolean"))
            f.set(this, Integer.parseInt(val) != 0 ? true : false);
         else if (c.getSimpleName().equals("String"))
            f.set(this, val);
         else
            throw new Exception("Error setting param " + param);
      }
      catch (Exception e) {
         // Every failure, including parse errors, becomes an unchecked exception carrying only the
         // message text.
         throw new RuntimeException("[0985] " + e.getMessage());
      }
   }

   /**
    * Get a parameter--use reflection, to avoid mindless code.
    */
   public Object get(String param)
   {
      Field f;

      try {
         // Unknown names print a message and return null instead of throwing, unlike set.
         f = getClass().getField(param);
         return f.get(this);
      }
      catch (Exception e) {
         System.err.println("[0986] " + e.getMessage());
         return null;
      }
   }

   private String getDefaultLicenseDir()
   {
      String sep = File.separator;
      String allUsers = System.getenv("ALLUSERSPROFILE");
      return allUsers + sep + "Application Data" + sep + "Pathfinder" + sep + "license";
   }
}
