package eltabex.dxf;

import de.caff.dxf.image.DxfImageProvider2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Renders a 2D DXF view into an RGB image and picks a pixel scale for it.
 */
public class ImageUtil {
    /**
     * Limits for the rendered image width in pixels.
     */
    private static final int MIN_RES = 512;
    private static final int MAX_RES = 4096;

    /**
     * Converts the image provider to a BufferedImage (using RGB).
     * @param prov Provider.
     * @param bg Background color.
     * @param res Resolution.
     * @return BufferedImage.
     */
    public static BufferedImage toImage(DxfImageProvider2D prov, Color bg, float res) {
        Rectangle2D bounds = prov.getBounds();
        double ratio = bounds.getHeight()/bounds.getWidth();
        // Size is bounds × res, truncated; 100×50 at res 4 gives 400×200. A size that rounds to 0
        // makes the BufferedImage constructor throw IllegalArgumentException.
        int iWid = (int)(bounds.getWidth()*res);
        int iHt = (int)(bounds.getHeight()*res);

        BufferedImage bImg = new BufferedImage(iWid,iHt,BufferedImage.TYPE_INT_RGB);

        Graphics2D g2d = (Graphics2D)bImg.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Render into the image.
        prov.paint(g2d,iWid,iHt,bg);

        return bImg;
    }

    /**
     * Given the size of a rectangle, returns a scale based on its width.
     * @param width Width.
     * @param height Height.
     * @return Scale.
     */
    public static float getPreferredRes(double width, double height) {
        // Only width matters. Width 256 gives 2.0 (512 pixels), width 8192 gives 0.5 (4096
        // pixels), and width 0 gives infinity.
        if(width<MIN_RES) {
            return (float)(MIN_RES/width);
        } else if(width>MAX_RES) {
            return (float)(MAX_RES/width);
        }

        return 1;
    }

    /**
     * Given the bounds, returns a scale based on their width.
     * @param bounds Bounds, i.e., width and height.
     * @return Scale.
     */
    public static float getPreferredRes(Rectangle2D bounds) {
        return getPreferredRes(bounds.getWidth(),bounds.getHeight());
    }

    public static void main(String[] args) throws Exception {
        String testPath = args[0];

        JFrame frm = new JFrame();
        DxfImageProvider2D prov = new DxfImageProvider2D(testPath);

        BufferedImage img = toImage(prov,Color.BLACK,4f);

        JLabel lab = new JLabel(new ImageIcon(img));
        frm.getContentPane().add(lab);
        frm.pack();
        frm.setLocationRelativeTo(null);
        frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frm.setVisible(true);
    }
}
