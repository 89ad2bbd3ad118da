package eltabex.legacy_2006_2.melvotra.scene3d.nativebuffered;

import java.io.Serializable;

/**
 * The raw pixels of an image as the 2006 model stores them: rows of d_pitch bytes, with the red,
 * green and blue bytes of each pixel at the given offsets.
 */
public class Image implements Serializable {
	static final long serialVersionUID = 1L;

	public byte[] d_bytes;
	public int d_width;
	public int d_height;
	public int d_pitch;
	public int d_redOffset;
	public int d_greenOffset;
	public int d_blueOffset;
}
