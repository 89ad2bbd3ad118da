/*
 * Shows modal license reminder dialogs, one wording for trial users and one for renewal, both
 * built from the same icon, header, notice and link text and handed to LicensePrompt with the
 * license manager and a used/total day count.
 */
package eltabex.gui;

import java.net.URL;

import javax.swing.JFrame;

import eltabex.EltaBex;
import eltabex.EltaBexLM;

/***************************************************************************************************
 * Tools for giving license reminder messages.
 **************************************************************************************************/
public class PyroLicensePrompts
    {
    
    /**
     * Days already used are passed first: with daysTotal 30 and daysRem 12 the dialog receives 18
     * and 30.
     */
    public static void showTrialReminder(JFrame frmParent, EltaBexLM licMan, int daysTotal, int daysRem)
        {
        // Don't show reminders if disabled for testing/debugging.
        if (System.getProperty("debug")!=null)
            return;

        // Resolved from the root of the class path; getResource yields null if the image is not
        // packaged.
        URL urlIcon = EltaBex.class.getResource("/eltabex/icons/PyroSplash2.jpg");
        
        String header     = "Welcome";
        String welcome    = "<html>Thank you for evaluating EltaBex.<br><br>If you have already purchased Eltabex, please enter your site<br>code using the <b>Register</b> button below.</html>";
        String urlLink    = "www.product.example";
        String notice = "<html><b>NOTICE:</b>&nbsp;&nbsp;EltaBex will stop functioning when your license expires.</html>";
        LicensePrompt dlg = new LicensePrompt(frmParent, licMan, daysTotal - daysRem, daysTotal, header, welcome, notice, urlLink, urlIcon);
        dlg.doModal();
        }
    
    
    /**
     * Returns without any dialog whenever the debug system property is set, whatever its value;
     * otherwise only the welcome text differs from the trial reminder.
     */
    public static void showRenewReminder(JFrame frmParent, EltaBexLM licMan, int daysTotal, int daysRem)
        {
        // Don't show reminders if disabled for testing/debugging.
        if (System.getProperty("debug")!=null)
            return;
        
        URL urlIcon = EltaBex.class.getResource("/eltabex/icons/PyroSplash2.jpg");
        
        String header     = "Welcome";
        String welcome    = "<html>Thank you for using EltaBex.<br><br>To renew your EltaBex license, click the <b>Register</b> button below.</html>";
        String urlLink    = "www.product.example";
        String notice     = "<html><b>NOTICE:</b>&nbsp;&nbsp;EltaBex will stop functioning when your license expires.</html>";
        LicensePrompt dlg = new LicensePrompt(frmParent, licMan, daysTotal - daysRem, daysTotal, header, welcome, notice, urlLink, urlIcon);
        dlg.doModal();
        }
    
    
    }
