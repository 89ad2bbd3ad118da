/*
 * Declares a disposable image with integer width and height, copying, equality and a Disposable
 * persistent graphics object.
 */
package melvotra.scene3d;

import melvotra.util.Disposable;

public interface IImage extends Disposable {
	public int getWidth();
	public int getHeight();
	
	/**
	 * Object.clone is protected, so redeclaring it here makes it public and callable through the
	 * interface.
	 */
	public Object clone();
	public boolean equals(Object o);
	
	public Disposable getPersistentGraphics();
}
