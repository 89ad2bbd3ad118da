package melvotra.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * A named image. A cached image holds its encoded data (e.g. PNG) in memory and is stored with a
 * model; an uncached one refers to its file by name and reads it when its pixels are needed.
 */
public class Image implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String d_filename;
	/** the encoded image, null for an uncached image */
	private final byte[] d_data;
	private transient BufferedImage d_pixels;

	private Image(String filename, byte[] data, BufferedImage pixels) {
		d_filename = filename;
		d_data = data;
		d_pixels = pixels;
	}

	/** Reads the file into a cached image; null when it is no readable image. */
	public static Image load(String filename) {
		try {
			return load(filename, Files.readAllBytes(new File(filename).toPath()));
		} catch (IOException e) {
			return null;
		}
	}

	/** A cached image named id from encoded data; null when the data is no readable image. */
	public static Image load(String id, byte[] data) {
		BufferedImage pixels = decode(data);
		return pixels == null ? null : new Image(id, data, pixels);
	}

	/** A cached image named id holding img. */
	public static Image load(String id, BufferedImage img) {
		if (img == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(img, "png", out))
				return null;
			return new Image(id, out.toByteArray(), img);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A cached image named id from raw pixels: rows of pitch bytes, each pixel taking pitch/width
	 * bytes with its red, green and blue bytes at the given offsets.
	 */
	public static Image load(String id, byte[] bytes, int width, int height, int pitch, int redOffset,
			int greenOffset, int blueOffset) {
		if (bytes == null || width <= 0 || height <= 0 || pitch < width * 3 || bytes.length < pitch * height)
			return null;
		int bpp = pitch / width;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int ix = y * pitch + x * bpp;
				int rgb = (bytes[ix + redOffset] & 0xff) << 16 | (bytes[ix + greenOffset] & 0xff) << 8
						| (bytes[ix + blueOffset] & 0xff);
				img.setRGB(x, y, rgb);
			}
		}
		return load(id, img);
	}

	/** An image that reads the file when needed. */
	public static Image loadUncached(String filename) {
		return new Image(filename, null, null);
	}

	/** img under the name id. */
	public static Image legacySetName(String id, Image img) {
		return new Image(id, img.d_data, img.d_pixels);
	}

	private static BufferedImage decode(byte[] data) {
		try {
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			return null;
		}
	}

	public String getFilename() {
		return d_filename;
	}

	public boolean isCached() {
		return d_data != null;
	}

	/** The encoded data of a cached image. */
	public ByteBuffer getBuffer() {
		return ByteBuffer.wrap(d_data);
	}

	/** The pixels, or null when they cannot be read. */
	public BufferedImage toBufferedImage() {
		if (d_pixels == null) {
			if (d_data != null) {
				d_pixels = decode(d_data);
			} else if (d_filename != null) {
				try {
					d_pixels = ImageIO.read(new File(d_filename));
				} catch (IOException e) {
					d_pixels = null;
				}
			}
		}
		return d_pixels;
	}

	/** This image if cached, else its file read into a cached image (null when unreadable). */
	public Image toCachedImage() {
		return isCached() ? this : (d_filename == null ? null : load(d_filename));
	}

	public boolean isValid() {
		return toBufferedImage() != null;
	}

	public double getWidth() {
		BufferedImage img = toBufferedImage();
		return img == null ? 0 : img.getWidth();
	}

	public double getHeight() {
		BufferedImage img = toBufferedImage();
		return img == null ? 0 : img.getHeight();
	}

	/**
	 * Writes the image to path in the format its extension names; a cached image whose format
	 * has no writer is written as its data. Returns whether it was written.
	 */
	public boolean save(String path) {
		BufferedImage img = toBufferedImage();
		if (img == null)
			return false;
		File file = new File(path);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String format = dot > 0 ? name.substring(dot + 1).toLowerCase() : "png";
		try {
			if (ImageIO.write(img, format, file))
				return true;
			if (d_data != null) {
				Files.write(file.toPath(), d_data);
				return true;
			}
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return "Image[" + d_filename + (isCached() ? ", cached" : "") + "]";
	}
}
