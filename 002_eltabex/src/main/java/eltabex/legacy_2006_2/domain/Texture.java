package eltabex.legacy_2006_2.domain;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Iterator;

import eltabex.legacy_2006_2.PyroMod;

/**
 * Represents a light weight image. We use this class to identify when a
 * database texture is already in use by a material, and to get the name of
 * that image.
 * 
 * 
 */
public class Texture implements Serializable {
	static final long serialVersionUID = 1L;

	private final String d_texName;

	/**
	 * The image is not serialized, so a deserialized texture has a null image and isHeavy()
	 * returns false.
	 */
	private transient BufferedImage d_natImage;

	/**
	 * Creates a texture with the given name and image.
	 * 
	 * @param texName
	 * @param img
	 */
	public Texture(String texName, BufferedImage img) {
		d_texName = texName;
		d_natImage = img;
	}

	/**
	 * @return the ID of this image.
	 */
	public String getImageID() {
		return d_texName;
	}

	/**
	 * @return always true.
	 */
	public boolean isValid() {
		return true;
	}

	/**
	 * @return true if the image is loaded.
	 */
	public boolean isHeavy() {
		if (d_natImage != null) {
			return true;
		}
		return false;
	}

	/**
	 * @return the image, or null if it is not loaded.
	 */
	public BufferedImage getImage() {
		return d_natImage;
	}

	/**
	 * Equality and hash use only the ID. Two textures with the same ID but different images count
	 * as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof Texture) {
			return ((Texture) o).getImageID().equals(getImageID());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getImageID().hashCode();
	}

	
	/**
	 * True if any material's texture info has this ID. Materials without texture info are skipped.
	 */
	public boolean usedIn(PyroMod mod) {
		MaterialList mats = mod.getMaterials();
		Iterator it = mats.iterator();
		while (it.hasNext()) {
			Material mat = (Material) it.next();
			TextureInfo texInfo = mat.getTextureInfo();
			if (texInfo != null && texInfo.getTexID().equals(getImageID())) {
				return true;
			}
		}
		return false;
	}
	
}
