package eltabex.legacy.v31.domain.texture;

import java.io.IOException;
import java.io.ObjectInputStream;

import melvotra.image.Image;

/**
 * A ModelImage that wraps an Image. On deserialization the image is given the
 * stored id as its name when it has no file name.
 */
@SuppressWarnings("serial")
public class BufferModelImage extends ModelImage {
  static final long serialVersionUID = 1L;
  private Image d_baseImage;
  private String d_id;

  private void readObject(java.io.ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    // Fields are only filled by defaultReadObject, so the filename check must come after it; an
    // image that already has a file name keeps it.
    in.defaultReadObject();
    if (d_baseImage.getFilename() == null) {
      d_baseImage = Image.legacySetName(d_id, d_baseImage);
    }
  }

  @Override
  protected Image convertImage() {
    return d_baseImage;
  }
}
