package eltabex.legacy.v31.domain.texture;

import melvotra.image.Image;
import melvotra.image.ImageManager;

/**
 * A ModelImage read from the image file named by its id.
 */
public class FileModelImage extends ModelImage {
	static final long serialVersionUID = 1L;
	private String d_id;

	@Override
	protected Image convertImage() {
		Image img = ImageManager.getImage(d_id);
		return img != null ? img : Image.loadUncached(d_id);
	}
}
