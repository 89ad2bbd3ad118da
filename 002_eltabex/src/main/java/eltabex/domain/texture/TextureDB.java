/*
 * Holds textures and their default texture info, each keyed by texture name, for one model set
 * through setDomain. Serialization keeps only the textures that some surface of that model uses,
 * written as two parallel lists under format version 2. Reading rebuilds both maps from those
 * lists and also accepts older streams that stored raw images per texture. The model reference
 * itself is not written, so a deserialized database has no domain until setDomain is called again.
 */
package eltabex.domain.texture;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import eltabex.PyroMod;

import melvotra.gui.IDomainObject;
import melvotra.image.Image;

/**
 * Manage a set of Textures and all TextureInfos.
 *
 *   ~ Handles serialization/deserialization
 *      Only the Textures referenced by at least one Surface in the PyroMod,
 *      and their default TextureInfos, are serialized.
 *
 */
public class TextureDB implements IDomainObject<PyroMod>, Serializable{
    private static final long serialVersionUID = 1L;

    private PyroMod     d_domain;
    
    private Map<String, TextureInfo> d_defaults;
    private Map<String, Texture> d_textures;

    public TextureDB() {
        d_defaults = new HashMap<String, TextureInfo>();
        d_textures = new HashMap<String, Texture>();
    }
    
    public void setDomain(PyroMod domain) {
        d_domain = domain;
    }
    
    public PyroMod getDomain() {
        return d_domain;
    }
    
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // keep only the textures used by a surface
        List<Texture> inUse = new ArrayList<Texture>();
        List<TextureInfo> tis = new ArrayList<TextureInfo>();
        // Without a domain nothing counts as used, and two empty lists are written; tis stays
        // parallel to inUse and holds null where a texture has no default info.
        if(d_domain != null) {
            for(Texture tex : d_textures.values()) {
                if(tex.usedIn(d_domain)) {
                    inUse.add(tex);
                    tis.add(d_defaults.get(tex.getImageID()));
                }
            }
        }
        int version = 2;
        oos.writeInt(version);
        oos.writeObject(inUse);
        oos.writeObject(tis);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        int version = ois.readInt();
        d_textures = new HashMap<String, Texture>();
        d_defaults = new HashMap<String, TextureInfo>();
        // Older streams store each texture as a TextureData, whose image is re-encoded as JPEG
        // bytes and loaded as an Image; any texture whose image is missing, cannot be encoded or
        // fails to load is dropped, and these streams carry no default info.
        if(version < 2) {
            List<TextureData> inUse = (List<TextureData>)ois.readObject();
            for(TextureData td : inUse) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                if(td.img != null && ImageIO.write(td.img, "jpg", os)) {
                    Image newImg = Image.load(td.id, os.toByteArray());
                    if(newImg != null)
                        d_textures.put(td.id, new Texture(td.id, newImg));
                }
            }
            return;
        }
        List<Texture> inUse = (List<Texture>)ois.readObject();
        // Entries are keyed by each texture's own ID, whatever key setTexture used before writing.
        for(Texture tex : inUse) 
            d_textures.put(tex.getImageID(), tex);

        List<TextureInfo> tis = (List<TextureInfo>)ois.readObject();
        for(TextureInfo ti : tis)
            if(ti != null)
                d_defaults.put(ti.getTexID(), ti);
    }

    public Set<String> names() {
        // Returns the map's live key view, so removing a name through it also removes the texture.
        return d_textures.keySet();
    }
    
    public Texture getTexture(String id) {
        return d_textures.get(id);
    }
    
    public void setTexture(String id, Texture tex) {
        d_textures.put(id, tex);
    }
    
    public void removeTexture(String id) {
        d_textures.remove(id);
    }
    
    public void setDefaultInfo(String texname, TextureInfo defaultInfo) {
        d_defaults.put(texname, defaultInfo);
    }
    
    public TextureInfo getDefaultInfo(String texname) {
        return d_defaults.get(texname);
    }
    
    public void removeDefaultInfo(String texname) {
        d_defaults.remove(texname);
    }

    private static class TextureData implements Serializable {
        static final long serialVersionUID = 6282794853364214105L;

        private static final int VERSION = 1;
        public String   id;
        public BufferedImage img;

        public TextureData(String id, BufferedImage img) {
            this.id = id;
            this.img = img;
        }

        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.writeInt(VERSION);
            oos.writeObject(id);
            // The JPEG bytes go straight into the stream as block data rather than as an object.
            if(img != null)
                ImageIO.write(img, "jpg", oos);
            else
                oos.writeObject(null);
        }

        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            // format version, not checked
            ois.readInt();
            id = (String)ois.readObject();
            try {
                // a null marker was written when there was no image
                img = (BufferedImage)ois.readObject();
            } catch(OptionalDataException e) {
                // When image bytes follow, readObject meets block data instead of an object and
                // throws OptionalDataException, so the image is decoded from the raw bytes
                // instead.
                img = ImageIO.read(ois);
            }
        }
    }
}
