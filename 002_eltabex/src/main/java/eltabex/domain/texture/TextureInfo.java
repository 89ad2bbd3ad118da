package eltabex.domain.texture;

import java.io.Serializable;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * Stores a texture name with a width and height as unit values; the single-name constructor
 * defaults both to 1 metre.
 */
public class TextureInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private UnitDouble d_wid;
    private UnitDouble d_ht;
    private final String   d_texID;

    public TextureInfo(String id, UnitDouble wid, UnitDouble ht) {
        super();
        d_texID = id;
        d_wid = wid;
        d_ht = ht;
    }

    public TextureInfo(String tex){
    	this(tex, new UnitDouble(1.0, SI.METER), new UnitDouble(1.0, SI.METER));
    }

    public TextureInfo(TextureInfo ti) {
        // The copy shares the width and height objects with the original.
        this(ti.d_texID, ti.d_wid, ti.d_ht);
    }

    public String getTexID(){
        return d_texID;
    }
    
    public static Texture getTexture(TextureInfo ti, TextureDB texDB){
    	// Returns null when the database holds no texture under this ID.
    	return texDB.getTexture(ti.getTexID());
    }

    public UnitDouble getWidth(){
        return d_wid;
    }

    public void setWidth(UnitDouble wid){
        d_wid = wid;
    }

    public UnitDouble getHeight(){
        return d_ht;
    }

    public void setHeight(UnitDouble ht){
        d_ht = ht;
    }
    
    public boolean equals(Object o){
    	if(!(o instanceof TextureInfo))
    		return false;
    	final TextureInfo ti = (TextureInfo)o;
    	// All three fields are compared, with null treated as equal only to null.
    	final boolean equal = (d_wid == null ? ti.d_wid == null : d_wid.equals(ti.d_wid)) &&
    	(d_ht == null ? ti.d_ht == null : d_ht.equals(ti.d_ht)) &&
    	(d_texID == null ? ti.d_texID == null : d_texID.equals(ti.d_texID));
    	return equal;
    }
}
