/*
 * Extends the image type with a getter for a file name.
 */
package melvotra.scene3d;

public interface IFileImage extends IImage {
	public String getFilename();
}
