package melvotra.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;

/**
 * This class provides an image to display on application startup.  This image
 * will be visible until the user clicks it or it is hidden by the application.
 */
public class SplashScreen {

    private final static int DefaultMillisVisible = 7000;
    private JWindow d_splash;
    private URL d_imageURL;
    private int d_minMillisVisible;
    private int d_hideCount = 0;

    /**
     * @param imageURL location of the image to load
     */
    public SplashScreen(URL imageURL) {
        this(imageURL, DefaultMillisVisible);
    }

    /**
     * 
     * @param imageURL
     * @param minMillisVisible minimum time to show splash screen
     */
    public SplashScreen(URL imageURL, int minMillisVisible) {
        d_imageURL = imageURL;
        d_minMillisVisible = minMillisVisible;
        showSplash();
    }

    /**
     * Creates a new window on each call. The constructor calls it once.
     */
    public void showSplash() {
        d_splash = new JWindow();
        JLabel label = new JLabel(new ImageIcon(Toolkit.getDefaultToolkit().createImage(d_imageURL)));
        label.setBorder(BorderFactory.createLineBorder(Color.black));
        d_splash.getContentPane().add(label);
        d_splash.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centered on the screen. A 400-pixel-wide window on a 1920-pixel screen gets x = 960 -
        // 200 = 760.
        d_splash.setLocation(screenSize.width / 2 - d_splash.getSize().width / 2,
                screenSize.height / 2 - d_splash.getSize().height / 2);

        d_splash.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                hideSplash();
            }
        });
        d_splash.setVisible(true);
    }

    /**
     * Call this during startup to ensure splash screen stays visible and
     * has not been broken behind any new windows.
     */
    public void toFront() {
        // Must not be called after hideSplash, which sets d_splash to null.
        d_splash.toFront();
    }

    /**
     * This method may be called to forcefully hide the splash screen.
     */
    public void hideSplash() {
        d_hideCount++;
        if (d_hideCount > 0 && d_splash != null) {
            d_splash.setVisible(false);
            d_splash.dispose();
            // Set to null so that later hide calls, such as a second click, do nothing.
            d_splash = null;
        }

    }
}
