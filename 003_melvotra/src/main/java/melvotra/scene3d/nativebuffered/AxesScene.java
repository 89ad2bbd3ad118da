/*
 * Wraps a native object that draws coordinate axes. Each setter forwards its arguments to
 * Native.manager.execMethod, along with this class and a fixed method index. Colours are sent as
 * float component arrays, and the font file name and Camera are passed as given. The constructor
 * sets the font first, using a path resolved once from the classpath when the class loads.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;

public class AxesScene extends ANativeObject implements ILayer {
	private static final String DEFAULT_FACE_NAME = "lib/kochi-gothic-subst.ttf";
	/**
	 * Looks the font up through the system class loader. If it is missing, the relative name is
	 * returned unchanged. Otherwise the URL's file part is decoded into a filesystem path.
	 */
	static String getDefaultFont() {
		URL fonturl = ClassLoader.getSystemResource(DEFAULT_FACE_NAME);
		if (fonturl == null) {
			return DEFAULT_FACE_NAME;
		} else {
			String rawPath = fonturl.getFile();
			File defaultFont = null;
			try {
				// URLDecoder turns '+' into a space, so '+' is escaped first to survive decoding.
				// A path such as "/opt/c++/lib/x.ttf" keeps "c++" instead of becoming "c  ".
				defaultFont = new File(URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return DEFAULT_FACE_NAME;
			}
			return defaultFont.getPath();
		}
	}

	/**
	 * Computed once during class initialization and shared by every instance.
	 */
	public static final String DEFAULT_FACE = getDefaultFont();

	public AxesScene() {
		setFontFace(DEFAULT_FACE);
	}

	@Override
	public Class resolveNativeClass() {
		// Returns the same class object that every execMethod call below passes in.
		return AxesScene.class;
	}

	/* Native methods */
	private static final int method_setAxesAxisColor              = 0;
	/**
	 * execMethod receives these indices, 0 to 5, to pick the native operation to run.
	 */
	private static final int method_setAxesBoxColor               = 1;
	private static final int method_setAxesTextColor              = 2;
	private static final int method_setAxesBackgroundColor        = 3;
	private static final int method_setFontFace                   = 4;
	private static final int method_setBaseCamera                 = 5;

	public void setAxisColor(Color c) {
		// getComponents fills the four-element array with the colour's components plus alpha,
		// which is red, green, blue and alpha in 0 to 1 for an sRGB Color. A null colour throws
		// NullPointerException here, before anything reaches native code.
		Native.manager.execMethod(AxesScene.class, this, method_setAxesAxisColor, new Object[] {c.getComponents(new float[4])});
	}

	public void setBoxColor(Color c) {
		Native.manager.execMethod(AxesScene.class, this, method_setAxesBoxColor, new Object[] {c.getComponents(new float[4])});
	}
	public void setTextColor(Color c) {
		Native.manager.execMethod(AxesScene.class, this, method_setAxesTextColor, new Object[] {c.getComponents(new float[4])});
	}
	public void setBackgroundColor(Color c) {
		Native.manager.execMethod(AxesScene.class, this, method_setAxesBackgroundColor, new Object[] {c.getComponents(new float[4])});
	}

	public void setFontFace(String filename) {
		Native.manager.execMethod(AxesScene.class, this, method_setFontFace, filename);
	}

	public void setBaseCamera(Camera c) {
		Native.manager.execMethod(AxesScene.class, this, method_setBaseCamera, c);
	}
}
