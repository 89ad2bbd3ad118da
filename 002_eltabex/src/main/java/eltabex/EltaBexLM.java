package eltabex;

import com.reprisesoftware.rlm.RlmAvailableProduct;
import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

import melvotra.gui.Application;

/**
 *  EltaBexLM: EltaBex License Manager class, contains methods for initiating and interacting with RLM
 *              License Manager
 */
public class EltaBexLM {
    private RlmHandle   d_rlm            = null;
    private RlmLicense  d_eltabex        = null;
    private String      d_licLoc         = ".";
    private String      d_lastError      = "";
    private Timer       d_timer;
    private int         d_strikes        = 0;

    /**
     *  startLM(): Starts RLM system, requires location of the licensing file, returns true if setup
     *              successfully completed
     *
     *@param  licenseLoc  Path to RLM license file
     *@return             <b>true</b> if a license could be obtained; <b>false</b> otherwise
     */
    public synchronized boolean startLM (String licenseLoc) {
        // A null location is treated as the empty string. Any failure below returns false and
        // leaves the message in d_lastError.
        boolean ret = true;
        if(licenseLoc == null){
            licenseLoc = "";
        }

        try {
            System.out.println("*** Using " + licenseLoc);
            d_rlm = new RlmHandle(licenseLoc, d_licLoc, "<LICENSE theng rlm_roam 1.0 permanent uncounted hostid=ANY sig=\"RLM_LICENSE_SIGNATURE\">");
        } catch (RlmException e) {
            System.out.println("RLM Handle Exception...");
            System.out.println(e.getMessage());
            d_lastError = e.getMessage();
            return false;
        } catch (java.lang.UnsatisfiedLinkError e) {
            System.out.println("RLM Handle Exception...");
            System.out.println(e.getMessage());
            d_lastError = e.getMessage();
            return false;
        }

        try{
            // Product name and version must match the ones used when re-requesting in
            // checkServerStatus and in getEltaBexProduct.
            d_eltabex = new RlmLicense(d_rlm, "EltaBex", "2009.09", 1);
        }catch (RlmException e){
            System.out.println("RLM License Exception...");
            System.out.println(e.getMessage());
            d_lastError = e.getMessage();
            return false;
        }

        // Floating licenses have no host ID; watch the server health periodically
        if(d_eltabex.getHostID().equals("")){
            System.out.println("Starting timer");
            d_strikes = 0;
            // Daemon timer, so it never keeps the JVM alive. The first check runs after 60 s and
            // then every 60 s.
            d_timer = new Timer(true);
            d_timer.schedule(new TimerTask(){
                @Override
                public void run() {
                    checkServerStatus();
                }
            }, 60000, 60000);
        }
        return ret;
    }


    /**
     * Synchronized with startLM, checkin and closeLM because it runs on the timer thread and
     * replaces d_eltabex.
     */
    private synchronized void checkServerStatus(){
        // Stays -1 when there is no license or the health query throws, and that counts as a
        // strike.
        int status = -1;
        if(d_eltabex != null){
            try {
                status = d_eltabex.getAttrHealth();
            } catch (RlmException ex) {
                System.out.println("RLM License Exception...");
                System.out.println(ex.getMessage());
            }
        }

        // 0 = healthy, -25 = queued
        if(status == 0 || status == -25){
            System.out.println("License Server OK");
            d_strikes = 0;
        }else{
            System.out.println("License Server Down -- status: " + status);
            // Only a healthy check resets strikes. After three straight failures (about three
            // minutes), every further failure re-requests at once.
            d_strikes++;

            if(d_strikes >= 3){
                // The old license is released and nulled before the new request. If the request
                // fails, d_eltabex stays null and the program quits.
                checkin();
                try{
                    d_eltabex = new RlmLicense(d_rlm, "EltaBex", "2009.09", 1);
                }catch (RlmException e){
                    System.out.println("RLM License Exception...");
                    System.out.println(e.getMessage());
                    d_lastError = e.getMessage();
                    JOptionPane.showMessageDialog(null, Intl.__("Lost floating license -- closing program."), Intl.__("EltaBex (Unlicensed)"), JOptionPane.ERROR_MESSAGE);
                    Application.getApp().quit();
                }
            }
        }

        return;
    }



    /**
     *  getHostID: Queries the RLM manager for the Host ID of the license information
     *
     *@return    the Host ID
     */
    public String getHostID(){
        // Assumes startLM created the handle. There is no null check here, unlike getHostIDs.
        return (d_rlm.getHostID(1)).trim();
    }


    /**
     * Get the hostids associated withthe license.
     *
     * @return Host IDs
     */
    public String getHostIDs(){
      if(d_rlm == null){
          return Intl.__("unavailable");
      }else{
        // The result has three lines, e.g. "hostid=X", "ether=A B" and a third host ID, with ether
        // entries space-joined.
        String ethers[] = d_rlm.getAllHostIDs(3);
        String ether    = "";
        for(int i = 0; i < ethers.length; i++){
            if(i > 0){
                ether += " ";
            }
            ether += ethers[i].trim();
        }
        return "hostid=" + d_rlm.getHostID(1).trim() + "\n" +
               "ether="  + ether + "\n" +
               d_rlm.getHostID(6).trim();
      }
    }

    /**
     * Get the location of the license file for our product.
     *
     * @return Path to the license file
     */
    public String getLicenseLocation(){
        String license = "";
        if(d_eltabex != null){
            license = d_eltabex.getLFPath();
        }
        return license;
    }


    /**
     * isAuthorized():  Queries to see if we can run the program at current moment, if we came up in a query once.
     * @return <b>true</b> if we can run the program.
     */
    public boolean isAuthorized(){
        if(d_eltabex != null && d_eltabex.goodOnce()){
            return true;
        }
        return false;
    }


    /**
     * isRoaming(): Queries if the program is roaming at current moment, returns true if roaming
     *
     * @return <b>true</b> if program is roaming, <b>false</b> if program is not.
     */
    public boolean isRoaming(){
        if(d_eltabex != null && d_eltabex.isRoaming()){
            return true;
        }
        return false;
    }

    /**
     * inQueue: Checks if our program is currently in a queue waiting for a license release.
     * @return true if queued, false if not
     */
    public boolean inQueue(){
         if(d_eltabex != null){
             try {
                 if(d_eltabex.status() == -25){
                     return true;
                 }
             } catch (RlmException ex) {
                System.out.println("RLM License Exception...");
                System.out.println(ex.getMessage());
                return false;
             }
         }
         return false;
    }

    public int getDaysRemaining() {
       // Requires a license obtained by startLM, because d_eltabex is dereferenced without a
       // check.
       return d_eltabex.daysToExpiration();
    }

    public class NoAvailableProductsException extends Exception {

    }

    /**
     *  getEltaBexProduct: Returns the available product object for EltaBex
     *
     *@return                                  The EltaBex RlmAvailableProduct
     *@exception  NoAvailableProductsException  if there are no available EltaBex products
     */
    private RlmAvailableProduct getEltaBexProduct() throws NoAvailableProductsException {
        // Only the first matching product is used. A null vector is reported as no products.
        Vector prod = d_rlm.getAvailableProducts("EltaBex", "2009.09");
        if (prod == null) {
            throw new NoAvailableProductsException();
        }
        return (RlmAvailableProduct)prod.get(0);
    }


    /**
     *  getDescription: Provides some details on the current state of the license
     *
     *@return    license type, usage and days remaining, or the last error if the license manager is not running
     */
    public String getDescription () {
        // Stays "unknown error" when a license exists but is neither authorized nor queued.
        String desc = Intl.__("unknown error");

        if(d_rlm != null && d_eltabex != null){
            if(this.isAuthorized() || this.inQueue()){
                desc = "";
                try {
                    //Get a vector of products which match the name and version, the first result is what we want
                    RlmAvailableProduct psProd = getEltaBexProduct();

                    //Determine the maximum number of seats we can have at once
                    int maxcount = psProd.getCount();

                    System.out.println("Host ID: " + d_eltabex.getHostID());

                    //Roaming licenses show 'Roaming' instead of a usage count.
                    String type  = (d_eltabex.getHostID().equals("") ? Intl.__("Floating") : Intl.__("Node-Locked"));
                    String usage = "";
                    if(d_eltabex.isRoaming()){
                        usage = Intl.__("Roaming");
                    }else{
                        // A count of 0 is shown as Unlimited. Otherwise the output looks like "2
                        // of 5".
                        usage = (maxcount == 0? Intl.__("Unlimited") : String.format(Intl.__("%1$d of %2$d"), psProd.getCurrentInUse(), maxcount));
                    }

                    desc += String.format(Intl.__("Usage: %1$s, %2$s\n"), type, usage);

                    //what is the expiration date of the entire package
                    int    days = d_eltabex.daysToExpiration();
                    // Zero days is shown as Unlimited. The full result looks like "Usage:
                    // Floating, 2 of 5\nDays Remaining: 30\n".
                    String daysText = (days == 0? Intl.__("Unlimited") : Integer.toString(days));
                    desc += String.format(Intl.__("Days Remaining: %s\n"), daysText);
                    System.out.println("ROAM: " + d_eltabex.isRoaming() );
                } catch (NoAvailableProductsException e) {
                    desc = Intl.__("Unable to communicate with license server.");
                }
            }
        }else{
            desc = d_lastError;
        }
        return desc;
    }

    public String getLastError(){
        return d_lastError;
    }

    /**
     * Can be called repeatedly. Nulling the field makes every later query report no license.
     */
    private synchronized void checkin(){
        if (d_eltabex != null){
            d_eltabex.checkin();
            d_eltabex = null;
        }
    }


    /**
     *  closeLM(): Completely stops the license manager program
     */
    public synchronized void closeLM () {
        // The timer is cancelled first so no later check can re-request after checkin. Being
        // synchronized, this waits for a check already in progress.
        if(d_timer != null){
            d_timer.cancel();
        }

        this.checkin();

        if(d_rlm != null){
            d_rlm.close();
            d_rlm = null;
        }
        return;
    }

} // End class
