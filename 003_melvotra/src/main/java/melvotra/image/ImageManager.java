package melvotra.image;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares images by name: each image is loaded (or created) once and handed out again after.
 */
public class ImageManager {
	/** Makes the image for a name that is not loaded yet. */
	public static abstract class Creator {
		public abstract Image create(String id);
	}

	private static final Map<String, Image> s_images = new HashMap<String, Image>();

	/** The image read from the file filename; null when it cannot be read. */
	public static Image getImage(String filename) {
		return getImage(filename, new Creator() {
			public Image create(String id) {
				return Image.load(id);
			}
		});
	}

	/** The image named id, made by creator when there is none yet; null when it makes none. */
	public static synchronized Image getImage(String id, Creator creator) {
		Image img = s_images.get(id);
		if (img == null) {
			img = creator.create(id);
			if (img != null)
				s_images.put(id, img);
		}
		return img;
	}
}
