package eltabex.legacy_2006_2;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import eltabex.legacy_2006_2.domain.Texture;
import eltabex.legacy_2006_2.domain.TextureInfo;

/**
 * <p>
 * Title: TextureDB
 * </p>
 * 
 * <p>
 * Description: Repository of image data available for textures. It holds the
 * image data as well as default texture info for each texture.
 * </p>
 *
 */
public class TextureDB implements Serializable {
  private static final long serialVersionUID = 1L;

  //----------------------------------------------------------------
  //data
  //----------------------------------------------------------------
  private Map<String, TextureInfo> d_defaults = new HashMap<String, TextureInfo>(); //default texture info
  private Map<String, Texture> d_textures = new HashMap<String, Texture>();

  //----------------------------------------------------------------
  //methods
  //----------------------------------------------------------------
  /**
   * Custom deserialization
   */
  private void readObject( ObjectInputStream ois ) throws IOException,
    ClassNotFoundException {
    //initialize the fields
    d_textures = new HashMap<String, Texture>();
    // Field initializers do not run during deserialization, so both maps must be created here.
    d_defaults = new HashMap<String, TextureInfo>();

    // Stream layout: an int, read and ignored, then a List of TextureData. Default info is not in
    // the stream, so d_defaults is empty afterwards.
    ois.readInt();
    List<TextureData> inUse = (List<TextureData>)ois.readObject();
    for(TextureData td : inUse) {
      // If an ID is repeated, the later entry replaces the earlier one.
      addToDB( td.id, td.img );
    }
  }

  /**
   * Custom serialization, the layout readObject expects: an int, then a List of TextureData.
   */
  private void writeObject( ObjectOutputStream oos ) throws IOException {
    oos.writeInt( 1 );
    List<TextureData> inUse = new ArrayList<TextureData>();
    for(Texture tex : d_textures.values()) {
      inUse.add( new TextureData( tex.getImageID(), tex.getImage() ) );
    }
    oos.writeObject( inUse );
  }

  /**
   * Creates a TextureDB holding the images of an old v17 TextureDB.
   */
  public static TextureDB fromLegacy( eltabex.legacy_2006_2.legacy.v17.TextureDB oldDB ) {
    TextureDB db = new TextureDB();
    eltabex.legacy_2006_2.legacy.v17.TextureInfo ti;
    String fn;
    BufferedImage img;

    for(String texName : oldDB.keys()) {
      if(!db.d_defaults.containsKey( texName )) {
        System.out.println( "importing legacy texture " + texName + "..." );
        ti = oldDB.get( texName );
        fn = ti.getFileName();
        img = ti.getImage();

        // Keyed by the file name, not texName, so legacy textures sharing a file name collapse
        // into one entry.
        db.addToDB( fn, img );
      }
    }

    return( db );
  }

  /**
   * Setup a new texture (with the specified ID) and add it to the DB.
   */
  public void addToDB( String texID, BufferedImage img ) {
    Texture tex = new Texture( texID, img );
    // Replaces any texture with the same ID and adds no default info.
    d_textures.put( texID, tex );
  }

  /**
   * Adds the texture to the texture DB.
   * 
   * @param file
   *          File specifying the image to add.
   * @return TextureInfo for the newly added texture, or null if the image
   *         could not be read.
   */
  public TextureInfo addToDB( File file ) {

    try {
      // ImageIO.read returns null when no reader accepts the file. Both that case and an
      // IOException leave the maps unchanged.
      BufferedImage img = ImageIO.read(file);
      if (img == null)
        return null;
      // The key is the bare file name, so same-named files from different directories overwrite
      // each other's texture and default info.
      d_textures.put(file.getName(), new Texture(file.getName(), img));
      TextureInfo ti = new TextureInfo(file.getName());
      d_defaults.put(file.getName(), ti);
      return ti;
    } catch (IOException e) {
      return null;
    }
  }
  
  /**
   * Returns the names of the current textures.
   */
  public Set<String> names() {
    // HashMap's live key view: it reflects later additions, and removing a key through it removes
    // the texture.
    return( d_textures.keySet() );
  }

  /**
   * Returns the texture identified by the passed ID.
   * 
   * If no texture has that ID, null is returned.
   */
  public Texture getTexture( String id ) {
    return( d_textures.get( id ) );
  }

  public void setDefaultInfo( String texname, TextureInfo defaultInfo ) {
    d_defaults.put( texname, defaultInfo );
  }

  public TextureInfo getDefaultInfo( String texname ) {
    return( d_defaults.get( texname ) );
  }

  //----------------------------------------------------------------
  //INNER CLASS: TextureData - used for serialization
  //----------------------------------------------------------------
  /**
   * TextureData is used to package up texture id and texture data for
   * serialization.
   */
  private static class TextureData implements Serializable {
    static final long serialVersionUID = 8878324277380607853L;

    //----------------------------------------------------------------
    //data
    //----------------------------------------------------------------
    private static final int VERSION = 1;
    public String id;
    public BufferedImage img;

    //----------------------------------------------------------------
    //constructor
    //----------------------------------------------------------------
    public TextureData( String id, BufferedImage img ) {
      this.id = id;
      this.img = img;
    }

    //----------------------------------------------------------------
    //methods
    //----------------------------------------------------------------
    private void writeObject( ObjectOutputStream oos ) throws IOException {
      // Layout: version int, id, then JPEG-encoded pixels, so the image read back is
      // lossy-compressed, not the original bytes.
      oos.writeInt( VERSION );
      oos.writeObject( this.id );
      if(img != null) {
        if(!ImageIO.write( img, "jpg", oos ) && !ImageIO.write( toRGB( img ), "jpg", oos ))
          throw new IOException( "no JPEG writer for texture " + id );
      }
      else
        oos.writeObject(null);
    }

    private void readObject( ObjectInputStream ois ) throws IOException,
      ClassNotFoundException {
      // The version is read and discarded; every stream is treated as version 1.
      ois.readInt();
      this.id = (String)ois.readObject();
      this.img = ImageIO.read( ois );
    }

    private static BufferedImage toRGB( BufferedImage src ) {
      BufferedImage rgb = new BufferedImage( src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB );
      Graphics2D g = rgb.createGraphics();
      g.drawImage( src, 0, 0, null );
      g.dispose();
      return rgb;
    }

  }
}
