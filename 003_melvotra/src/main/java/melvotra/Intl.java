package melvotra;

import melvotra.util.IntlPackage;

/**
 * The library's user strings: looked up in the melvotra bundle, the English key when it has none.
 */
public class Intl {
	private static final IntlPackage s_intlPackage = new IntlPackage("melvotra.MelvotraIntl");

	public static String __(String key) {
		return s_intlPackage.getText(key);
	}
}
