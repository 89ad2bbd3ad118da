package teltaria;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class TeltaRia {
	private static final String s_loaderClassName = "eltabex.io.extloader.DataStore";

	private final ClassLoader d_pyroClassLoader;
	private final Exception d_pyroClassLoaderError;

	/**
	 * Never throws; a bad path's URL error is kept and rethrown on each load.
	 */
	public TeltaRia(String pyroLiteJarName) {
		File file = new File(pyroLiteJarName);
		ClassLoader loader = null;
		Exception error = null;
		try {
			loader = new CustomClassLoader(file);
		} catch (MalformedURLException e) {
			error = e;
			loader = null;
		}
		d_pyroClassLoader = loader;
		d_pyroClassLoaderError = error;
	}

	private IPyroDataStore newDataStore() throws Exception {
		if (d_pyroClassLoader == null) {
			throw d_pyroClassLoaderError;
		}
		// A fresh store per load. The cast needs the jar to hold no copy of its own of
		// IPyroDataStore, because the jar is searched first.
		return (IPyroDataStore) d_pyroClassLoader.loadClass(s_loaderClassName).newInstance();
	}

	public IPyroDataStore loadFDS(String filename, PyroLoadOptions options) throws Exception {
		IPyroDataStore ds = newDataStore();
		ds.readFDS(filename, options);
		return ds;
	}

	public IPyroDataStore loadEltaBex(String filename, PyroLoadOptions options) throws Exception {
		IPyroDataStore ds = newDataStore();
		ds.readEltaBex(filename, options);
		return ds;
	}

	private static class CustomClassLoader extends URLClassLoader {
		public CustomClassLoader(File jarFile) throws MalformedURLException {
		    super(new URL[] { jarFile.toURI().toURL() });
		}

		/**
		 * Jar first, then parent, except the three names below, which go straight to the parent.
		 */
		@Override public Class<?> loadClass(String name)
			throws ClassNotFoundException {
			// Avoids defining one class twice, which fails.
			Class c = findLoadedClass(name);
			if (c == null) {
				// check for excepted names
				if (name.equals("melvotra.gui.Application") ||
					name.equals("melvotra.gui.guiError") ||
					name.equals("melvotra.gui.guiFrame"))
					return super.loadClass(name);
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					c = super.loadClass(name);
				}
			}
			return c;
		}
	}
}
