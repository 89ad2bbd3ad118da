/*
 * Pairs a texture name with its image; equality and hashing use the name alone, so two textures
 * with the same name but different images count as equal. usedIn reports whether any surface of a
 * model refers to the texture by that name. Custom serialization writes a version number, the name
 * and then the image, and readObject reads them back in the same order.
 */
package eltabex.domain.texture;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;

import melvotra.image.Image;

public class Texture implements Serializable{

    static final long serialVersionUID = 1L;
    
    private Image     d_image;
    private String    d_texName;

    public Texture(String texName, Image image) { 
        d_texName = texName;
        d_image = image;
    }

    public String getImageID() {
        return d_texName;
    }
    
    public Image getImage() {
        return d_image;
    }

    // Return a BufferedImage object.
    
    public BufferedImage getBufferedImage() {
        BufferedImage img = d_image.toBufferedImage();
        return img;  
    }
    
    public boolean isValid() {
    	return d_image.isValid();
    }

    // make sure an image is compatible with full colour selection
    public static BufferedImage makeSafe(BufferedImage img) {
        if (img == null) {
            return null;
        }
        
        // TYPE_INT_RGB has no alpha channel, so the copy drops any transparency and always has a
        // packed RGB layout, whatever the source type.
        BufferedImage compat = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = compat.createGraphics();
        g2d.drawImage(img, null, 0, 0);
        g2d.dispose();
        return compat;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[[TextureInfo]");
        sb.append("filename=");
        sb.append(getImageID());
        sb.append("]");
        return sb.toString();
    }
    
    public boolean equals(Object o) {
        if(o == null || (!(o instanceof Texture)))
            return false;
        return ((Texture)o).getImageID().equals(getImageID());
    }
    
    public int hashCode() {
        return getImageID().hashCode();
    }

    public boolean usedIn(PyroMod mod) {
        SurfaceManager surfMgr = mod.getSurfaceMgr();
        TextureInfo texInfo;
        for(Surface surf : surfMgr) {
            // Surfaces without texture info are skipped, and the first surface whose texture ID
            // matches this name ends the scan.
            texInfo = surf.getTextureInfo();
            if((texInfo != null) && texInfo.getTexID().equals(getImageID()))
                return true;
        }
        return false;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        int version = 0;
        oos.writeInt(version);
    
        oos.writeObject(d_texName);
        // prefer the cached form of the image when there is one
        Image img = d_image.toCachedImage();
        if(img == null)
            img = d_image;
        oos.writeObject(img);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // format version, not checked
        ois.readInt();

        // Name and image are read in the order writeObject wrote them; the version is consumed
        // only to keep the stream aligned.
        d_texName = (String)ois.readObject();
        d_image = (Image)ois.readObject();
    }

}
