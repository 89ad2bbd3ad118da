/*
 * Writes a MerlinData model to a file and reads one back. writeModel holds the data's read lock
 * while MerlinOOS serializes it, returns false on an IOException and keeps that exception for
 * getLastError. openModel builds a MerlinOIS, rejects files it cannot open as too old, asks the
 * user before reading a file from a newer revision, and returns an OpenResult holding either the
 * data or a reason and error. isTopologyResetNeeded is instance state set only by a successful
 * open, so it reflects the last one.
 */
package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;

public class MerlinIO
{
  public static class OpenResult
  {
    /**
     * TOO_NEW is returned when reading fails on a file from a newer revision; FAILED covers other
     * errors.
     */
    public static enum Reason {SUCCEEDED, FAILED, CANCELLED, TOO_NEW, TOO_OLD};
    
    public final MerlinData data;
    public final Throwable err;
    public final Reason reason;
    
    public OpenResult(MerlinData d, Reason reason, Throwable err)
    {
      data = d;
      this.reason = reason;
      this.err = err;
    }
  }
  
  public static final int VER_ALPHA = 0;
  public static final int VER_0001  = 1;
  public static final int VER_0002  = 2;
  public static final int VER_0003  = 3;
  public static final int VER_0004  = 4;
  public static final int VER_0005  = 5;
  public static final int VER_0006  = 6;
  public static final int VER_0007  = 7;
  public static final int VER_0008  = 8;
  public static final int VER_0009	= 9;
  public static final int VER_0010	= 10;
  public static final int VER_0011  = 11;
  public static final int VER_0012	= 12;
  
  public static final int VER_CURRENT = VER_0012;
  public static final int TECI_VERSION = 3;
  
  private boolean d_topologyResetNeeded = false;
  private Throwable d_err = null;
  
  public Throwable getLastError()
  {
    return d_err;
  }
  
  /** if true, the caller to this class should reset ALL topology that it possibly refers to */
  public boolean isTopologyResetNeeded()
  {
    return d_topologyResetNeeded;
  }
  
  public boolean writeModel(String fn, MerlinData data)
  {
    MerlinOOS oos = null;
    try
    {
      // The read lock covers only the serialization; endRead runs even if writing throws, and the
      // stream is closed afterwards in the outer finally.
      data.beginRead();
      try
      {
        FileOutputStream fos = new FileOutputStream(fn);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        oos = new MerlinOOS(bos);
        oos.writeModel(data);
      }
      finally
      {
        data.endRead();
      }
      
      return true;
    }
    catch(IOException ex)
    {
      // Only IOException is caught here; any other exception propagates after the stream is
      // closed.
      d_err = ex;
      return false;
    }
    finally
    {
      try
      {
        if(oos != null)
          oos.close();
      }
      catch(IOException ex)
      {
        ex.printStackTrace();
      }
    }
  }
  
  public OpenResult openModel(Component parent, String fn)
  {
    MerlinOIS ois = null;
    try
    {
      FileInputStream fis = new FileInputStream(fn);
      BufferedInputStream bis = new BufferedInputStream(fis);
      try
      {
        // If constructing the reader throws, ois is still null and the outer finally would not
        // close the stream, so it is closed here before rethrowing for the outer catch.
        ois = new MerlinOIS(bis);
      }
      catch(Throwable e)
      {
        try
        {
          bis.close();
        }
        catch(IOException ce)
        {
          ce.printStackTrace();
        }
        throw e;
      }
      
      // Returning here still closes the reader in the finally block.
      if(!ois.canOpenVersion())
        return new OpenResult(null, OpenResult.Reason.TOO_OLD, null);

      if(ois.isNewer())
      {
        // Any answer other than Yes, including closing the dialog, yields CANCELLED.
        if(JOptionPane.showConfirmDialog(parent, 
                        String.format(Intl.__("This file was created with %s, which is newer\n"+
                                              "than this version.  Would you like to try to open it anyway?\n"+
                                              "NOTE: Some newer features may be lost if the file is resaved."), 
                                      "Pathfinder "+ois.getRevision()),
                        String.format(Intl.__("Newer %s File"), "Pathfinder"),
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
          return new OpenResult(null, OpenResult.Reason.CANCELLED, null);
      }
      
      MerlinData newdata = ois.readModel(parent);
      newdata.setUSfromInt();
      d_topologyResetNeeded = ois.isTopologyResetNeeded();
      
      return new OpenResult(newdata, OpenResult.Reason.SUCCEEDED, null);
    }
    catch(Throwable e)
    {
      // For example, if the user accepts a newer file and readModel then throws, the result is
      // TOO_NEW; a missing file fails before ois exists and gives FAILED.
      if(ois != null && ois.isNewer())
        return new OpenResult(null, OpenResult.Reason.TOO_NEW, e);
      else
        return new OpenResult(null, OpenResult.Reason.FAILED, e);
    }
    finally
    {
      if(ois != null)
        try
        {
          ois.close();
        }
        catch(Throwable e)
        {
          e.printStackTrace();
        }
    }
  }
}
