package eltabex.legacy_2006_2.legacy.v17;

import java.io.Serializable;
import java.util.Hashtable;

/** The textures as stored before version 18, by name. Read only to be turned into a TextureDB. */
public class TextureDB implements Serializable {
	static final long serialVersionUID = 1L;

	private Hashtable<String, TextureInfo> d_textures = new Hashtable<String, TextureInfo>();

	public TextureInfo get(String name) {
		return d_textures.get(name);
	}

	public Iterable<String> keys() {
		return d_textures.keySet();
	}
}
