package melvotra.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Translated strings from one resource bundle. A missing bundle or key gives the key itself.
 */
public class IntlPackage {
	private final ResourceBundle d_bundle;

	public IntlPackage(String bundleName) {
		ResourceBundle bundle;
		try {
			bundle = ResourceBundle.getBundle(bundleName);
		} catch (MissingResourceException e) {
			bundle = null;
		}
		d_bundle = bundle;
	}

	public String getText(String key) {
		if (d_bundle == null || !d_bundle.containsKey(key))
			return key;
		return d_bundle.getString(key);
	}
}
