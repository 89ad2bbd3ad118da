package eltabex.legacy_2006_2.legacy.v17;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/** A texture as stored before version 18: its file name and its pixels. */
public class TextureInfo implements Serializable {
	static final long serialVersionUID = 1L;

	private String d_fileName;
	private transient BufferedImage d_image;

	public TextureInfo(String fileName, BufferedImage image) {
		d_fileName = fileName;
		d_image = image;
	}

	public String getFileName() {
		return d_fileName;
	}

	public BufferedImage getImage() {
		return d_image;
	}

	/** The pixels follow the fields as PNG bytes (null without an image). */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		byte[] png = null;
		if (d_image != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(d_image, "png", out);
			png = out.toByteArray();
		}
		oos.writeObject(png);
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		byte[] png = (byte[]) ois.readObject();
		if (png != null)
			d_image = ImageIO.read(new ByteArrayInputStream(png));
	}
}
