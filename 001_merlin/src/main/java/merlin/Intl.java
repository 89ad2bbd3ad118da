package merlin;

import melvotra.util.IntlPackage;

public class Intl {
	private static final IntlPackage s_intlPackage = new IntlPackage("merlin.MerlinIntl");

	public static String __(String key) {
		return s_intlPackage.getText(key);
	}
}
