package melvotra;

import java.io.ObjectStreamClass;

/**
 * Reading of the library's (TEcI) classes from a model stream, for the version of them the stream
 * was written with. The model readers ask it after their own mappings: a null class means the
 * stream's default resolution applies.
 */
public class TeciIO {
	/** The TEcI version that is written now. */
	public static final int CURRENT_VERSION = 3;

	private final int d_version;

	public TeciIO(int version) {
		d_version = version;
	}

	public int getVersion() {
		return d_version;
	}

	/**
	 * The library's classes are resolved by the library's own class loader, so a model reader
	 * loaded apart from it (as in a plug-in loader) still gets the classes the rest of the program
	 * uses. Other names, and names the library does not have, give null.
	 */
	public Class<?> resolveClass(ObjectStreamClass desc) {
		String name = desc.getName();
		if (!name.startsWith("melvotra."))
			return null;
		try {
			return Class.forName(name, false, TeciIO.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * The library's objects of versions 1 to CURRENT_VERSION are read as they are; the model
	 * readers convert their own older objects before this is asked.
	 */
	public Object resolveObject(Object obj) {
		assert d_version <= CURRENT_VERSION : "TEcI data of version " + d_version + " is newer than this program";
		return obj;
	}
}
