package eltabex.legacy_2006_2.melvotra.io;

import java.io.File;
import java.util.Hashtable;

import javax.swing.filechooser.FileFilter;

/** A file filter that filters based on filename. Files are
  * accepted if their name exactly matches one of the
  * registered filenames; directories are always accepted.
  */

public class BetterFileFilter extends FileFilter {
  /**
   * Only the keys of this table are used; the stored value is ignored.
   */
  private String d_desc;
  private Hashtable d_filenames;
  private static Integer junk = new Integer(0); // shared since its never used
  
  public BetterFileFilter(String description) {
    d_desc = description;
    d_filenames = new Hashtable();
  }
  public BetterFileFilter(String filename, String description) {
    this(description);
    addFilename(filename);
  }
  public void addFilename(String filename) {
    // Hashtable rejects null keys and values, so every entry shares one placeholder value, and a
    // null filename throws instead of being ignored.
    d_filenames.put(filename,junk);
  }
  public boolean accept(File f) {
    // Names must match exactly, including case. Directories always pass, so the chooser can still
    // navigate.
    if (d_filenames.containsKey(f.getName()) || f.isDirectory())
      return true;
    else
      return false;
  }
  public String getDescription() {
    return d_desc;
  }
}
