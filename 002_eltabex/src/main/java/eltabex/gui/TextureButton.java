package eltabex.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Observer;

import javax.swing.JButton;

import eltabex.EltaBex;
import eltabex.domain.texture.Texture;
import eltabex.domain.texture.TextureDB;
import eltabex.domain.texture.TextureInfo;

import melvotra.gui.Comm;
import melvotra.gui.Modifiable;

/**
 * The <code>TextureButton</code> class represents a button depicting a texture.
 */
public class TextureButton extends JButton implements Modifiable
{
   /**
    * Cached copy of the texture scaled to the inner area. It is built on first paint, rebuilt when
    * the inner area changes size, and cleared when a texture is set.
    */
   private TextureInfo d_ti;
   private boolean d_modified;
   private BufferedImage d_tbImg;
   private final Comm d_comm;

   /**
    * Creates the button from a specified texture and its parametrization.
    */
   public TextureButton(TextureInfo texinfo)
   {
      d_ti = texinfo;
      d_modified = false;
      d_tbImg = null;
      d_comm = new Comm();
      verifyTI();
      super.setText("MMM");
   }

   /**
    * Verifies that a given texture exists.
    *<p>
    * Resets the texture to null if the texture doesn't exist.
    */
   public void verifyTI()
   {
      // A texture no longer valid in the database is cleared and counted as a modification, so
      // observers are notified. getTexture and setTexture both repeat this check.
      if (d_ti != null) {
         TextureInfo ti = d_ti;
         TextureDB db = EltaBex.getApp().getMediator().getTextureDB();
         Texture tex = TextureInfo.getTexture(ti,db);
         if (!tex.isValid()) {
            d_ti = null;
            d_modified = true;
            d_comm.touch(this);
         }
      }
   }

   /**
    * Paints the texture button.
    */
   @Override
   public void paintComponent(Graphics g)
   {
      Rectangle rect = getVisibleRect();
      super.paintComponent(g);

      // The inset is 6 px horizontally and 5 px vertically, plus one pixel for the border. A 60x30
      // visible area gives a 47x19 image.
      int offsetX = 6, offsetY = 5;
      rect.width -= 2*offsetX + 1;
      rect.height -= 2*offsetY + 1;

      g.setColor(super.getBackground());
      g.fillRect(offsetX, offsetY, rect.width, rect.height);

      if (d_ti != null) {
         if (d_tbImg == null || d_tbImg.getWidth() != rect.width
               || d_tbImg.getHeight() != rect.height) {
            // A visible area too small for the inset leaves nothing to draw the image into.
            if (rect.width <= 0 || rect.height <= 0) {
               return;
            }
            TextureDB db = EltaBex.getApp().getMediator().getTextureDB();
            Texture tex = db.getTexture(d_ti.getTexID());
            BufferedImage tmp = tex.getBufferedImage();
            // If there is no image, only the background fill is drawn. The cache stays null, so
            // the next paint tries again.
            if (tmp == null) {
               return;
            }
            // Each axis is scaled independently, so the image is stretched to fill and the aspect
            // ratio is not kept.
            double sx = rect.getWidth()/tmp.getWidth();
            double sy = rect.getHeight()/tmp.getHeight();
            AffineTransform xform;
            xform = AffineTransform.getScaleInstance(sx, sy);
            d_tbImg = new BufferedImage(rect.width,rect.height,BufferedImage.TYPE_INT_RGB);
            Graphics2D igx = d_tbImg.createGraphics();
            igx.drawImage(tmp, xform, null);
            igx.dispose();
         }
         g.drawImage(d_tbImg, offsetX, offsetY, this);
         g.setColor(Color.black);
         g.drawRect(offsetX, offsetY, rect.width, rect.height);
      }
      else {
         ((Graphics2D)g).drawImage(TextureDlg.NO_TEX_IMG, null,
              offsetX + rect.width/2 - TextureDlg.NO_TEX_IMG.getWidth()/2, offsetY);
      }
   }

   /**
    * Sets a texture and its parametrization.
    */
   public void setTexture(TextureInfo ti)
   {
      d_ti = ti;
      verifyTI();
      // The cache is cleared so the new texture is rescaled. It is marked modified even when the
      // same texture is set again.
      d_tbImg = null;
      d_modified = true;
      d_comm.touch(this);
      repaint();
   }

   /**
    * Returns the texture and its parametrization.
    */
   public TextureInfo getTexture()
   {
      verifyTI();
      return d_ti;
   }

   /**
    * Returns the modification status.
    */
   @Override
   public boolean isModified() {return d_modified;}

   /**
    * Sets the modification status.
    */
   @Override
   public void setModified(boolean modified) {d_modified = modified;}

   /**
    * Adds an observer for modification notices.
    */
   public void addObserver(Observer o) {d_comm.addObserver(o);}

   /**
    * Removes an observer for modification notices.
    */
   public void removeObserver(Observer o) {d_comm.deleteObserver(o);}
}
