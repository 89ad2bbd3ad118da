/*
 * Holds one license-manager handle and one checked-out license for the product named in Version,
 * and answers status queries from them. startLM opens the handle and checks out the license. If
 * that license reports an empty host ID, it also starts a daemon timer that calls
 * checkServerStatus every minute. After three failed checks in a row, the timer checks the license
 * in and tries again, and it quits the application if that fails. The synchronized methods share
 * the instance lock with the timer thread. closeLM stops the timer, then releases the license and
 * the handle, in that order.
 */
package merlin;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

import melvotra.gui.Application;

public class PathfinderLM
{
    /**
     * Set by startLM and cleared by closeLM. getHostID, getHostIDs and getPathfinderProduct read
     * it directly, so getHostID needs startLM to have created it first.
     */
    private RlmHandle d_rlm = null;
    /**
     * Null means no license is held. isStarted, isAuthorized and getLicenseLocation all key on
     * this, and checkin resets it.
     */
    private RlmLicense d_pathfinder = null;
    /**
     * License location handed to the handle, here the current working directory.
     */
    private String d_licLoc = ".";
    /**
     * Message from the most recent failure. getDescription returns it while either the handle or
     * the license is missing.
     */
    private String d_lastError = "";
    private Timer d_timer;
    /**
     * Count of consecutive failed health checks. It is reset on each timer start and on each
     * healthy check.
     */
    private int d_strikes = 0;
    
    public synchronized boolean isStarted()
    {
	return null != d_pathfinder;
    }
    public synchronized boolean startLM(String licSpec)
    {
        // A null spec becomes an empty string before it reaches the handle constructor.
        if (null == licSpec) licSpec = "";
        try
        {
	    d_rlm = new RlmHandle(licSpec, d_licLoc, "<>");
        }
        catch (RlmException e)
        {
	    System.out.println("RLM Handle Exception...");
	    System.out.println(e.getMessage());
	    d_lastError = e.getMessage();
            return false;
        }
	catch (java.lang.UnsatisfiedLinkError e)
	{
	    System.out.println("RLM Handle Exception...");
	    System.out.println(e.getMessage());
	    d_lastError = e.getMessage();
            return false;
	}
	try
        {
	    d_pathfinder = new RlmLicense(d_rlm, Version.NAME, Version.LM_VERSION, 1);
        }
        catch (RlmException ex)
        {
	    d_lastError = ex.getMessage();
            return false;
        }
	// An empty host ID is what getDescription labels "Floating", and only that case gets periodic
	// server monitoring.
	if (d_pathfinder.getHostID().equals(""))
	{
	    System.out.println("Starting timer");	
//	    Start a timer
	    d_strikes = 0;
	    // A daemon timer does not keep the JVM alive. The first check runs 60 000 ms after start,
	    // then every 60 000 ms.
	    d_timer = new Timer(true);
	    d_timer.schedule(new TimerTask()
	    {
		public void run()
		{
		    PathfinderLM.this.checkServerStatus();
		}
	    }, 60*1000, 60*1000);
	}
        return true;
    }
    private synchronized void checkServerStatus()
    {
	// Starts at -1, so a missing license or an exception counts as a failure; only a health status
	// of 0 counts as OK.
	int status = -1;
	if (d_pathfinder != null)
	{
	    try
	    {
		status = d_pathfinder.getAttrHealth();
	    }
	    catch (RlmException e)
	    {
		System.out.println("RLM License Exception...");
		System.out.println(e.getMessage());
	    }
	}
	if (status != 0)
	{
	    System.out.println("License Server Down");
	    d_strikes++;
	    // The first and second consecutive failures only return. The third reaches the re-checkout
	    // below.
	    if (d_strikes < 3) return;

	    // Releases and nulls the current license before a new checkout is tried. The strike count
	    // is not reset here, so while it stays at 3 or more, each later failed check retries
	    // straight away.
	    checkin();
	    try
	    {
		d_pathfinder = new RlmLicense(d_rlm, Version.NAME, Version.LM_VERSION, 1);
	    }
	    catch (RlmException e)
	    {
		System.out.println("RLM License Exception...");
		System.out.println(e.getMessage());
		d_lastError = e.getMessage();
		// Shows a modal error and quits. d_pathfinder stays null after the earlier checkin.
		javax.swing.JOptionPane.showMessageDialog(
		    null, 
		    Intl.__("Lost floating license -- closing program."), 
		    Intl.__(Version.NAME + " (Unlicensed)"), javax.swing.JOptionPane.ERROR_MESSAGE
		);
		Application.getApp().quit();
	    }
	}
	else
	{
	    System.out.println("License Server OK");
	    d_strikes = 0;
	}
    }
    public String getHostID()
    {
        return d_rlm.getHostID(1).trim();
    }
    public String getHostIDs()
    {
	if (d_rlm == null) return Intl.__("unavailable");
	// All IDs from this call are trimmed and joined with single spaces into the "ether=" line.
	String[] macids = d_rlm.getAllHostIDs(3);
	String macidstr = "";
	for (int i = 0; i < macids.length; i++)
	{
	    if (i > 0) macidstr += (" ");
	    macidstr += (macids[i].trim());
	}
	
	return
	    "hostid=" + d_rlm.getHostID(1).trim() + "\n" +
	    "ether=" + macidstr + "\n" +
	    d_rlm.getHostID(6).trim();
    }
    public String getLicenseLocation()
    {
        return (null == d_pathfinder) ? "" : d_pathfinder.getLFPath();
    }
    public boolean isAuthorized()
    {
        return (null != d_pathfinder) && d_pathfinder.goodOnce();
    }
    public boolean inQueue()
    {
        if (null != d_pathfinder)
        {
            try
            {
                return (d_pathfinder.status() == -25); // rlm's "queued" constant
            }
            catch (RlmException e)
            {
		System.out.println("RLM License Exception...");
		System.out.println(e.getMessage());
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    public int getDaysRemaining()
    {
       return d_pathfinder.daysToExpiration();
    }
    
    public class NoAvailableProductsException extends Exception {}
    
    private RlmAvailableProduct getPathfinderProduct() throws NoAvailableProductsException
    {
        // Only the first product in the vector is used. A null vector becomes
        // NoAvailableProductsException, which getDescription turns into a server-communication
        // message.
        Vector prods = d_rlm.getAvailableProducts(Version.NAME, Version.LM_VERSION);
        if (null == prods)
        {
            throw new NoAvailableProductsException();
        }
        return (RlmAvailableProduct) prods.get(0);
    }
    
    /**
     * Returns the last error before startup and the "unknown error" text when the license is
     * neither authorized nor queued. Otherwise it builds two lines: capacity 0 shows "Unlimited",
     * and max 10 with 3 in use shows "3 of 10". Zero days to expiration also shows "Unlimited".
     */
    public String getDescription()
    {
        String ret = Intl.__("unknown error");
        if (null == d_rlm || null == d_pathfinder)
        {
            return d_lastError;
        }
        if (isAuthorized() || inQueue())
        {
            try
            {
                RlmAvailableProduct pathProd = getPathfinderProduct();
                ret = "";
                final int max = pathProd.getCount();
                System.out.println("Host ID: " + d_pathfinder.getHostID());
                final String hostType = (d_pathfinder.getHostID().equals(""))
                    ? Intl.__("Floating")
                    : Intl.__("Node-Locked");
                final String capacity = (0 == max) 
                    ? Intl.__("Unlimited")
                    : String.format(Intl.__("%1$d of %2$d"), pathProd.getCurrentInUse(), max);
                ret += String.format(Intl.__("Usage: %1$s, %2$s\n"),
                        hostType,
                        capacity);
                final int numDays = d_pathfinder.daysToExpiration();
                final String daysRemaining = (0 == numDays)
                    ? Intl.__("Unlimited")
                    : Integer.toString(numDays);
                ret += String.format(Intl.__("Days Remaining: %s\n"),
					daysRemaining);
            }
            catch (NoAvailableProductsException e)
            {
                ret = Intl.__("Unable to communicate with license server.");
            }
        }
        return ret;
    }
    
    public String getLastError()
    {
        return d_lastError;
    }
    
    /**
     * Safe to call twice: the null check makes a second call do nothing.
     */
    private synchronized void checkin()
    {
        if (null != d_pathfinder)
        {
	    d_pathfinder.checkin();
            d_pathfinder = null;
        }
    }
    
    public synchronized void closeLM()
    {
	// Cancelling first stops any later timer run from checking the license back out after the
	// checkin below.
	if (d_timer != null) d_timer.cancel();
	checkin();
        if (null != d_rlm)
        {
            d_rlm.close();
            d_rlm = null;
        }
    }
}
