/*
 * Formats doubles with a pattern picked by magnitude, parses numbers that must fill the whole
 * string, and reads "value unit" text into a UnitDouble whose unit must be convertible to a given
 * default. Formatting and parsing both go through java.text with the default locale, and
 * parseUnitDouble relies on parseDouble for its numeric token.
 */
package melvotra.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.jscience.physics.units.ConversionException;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import melvotra.units.UnitDouble;

public class Global {

	public static String s_engLenFormat = "ft;in;";

	/**
	 * Picks the pattern from the absolute value: zero gives "0.0", [10, 9999) allows up to four
	 * decimals, (0.0999, 10) up to five, and anything else, 9999 itself included, is scientific;
	 * e.g. 12345 gives "1.2345E04" and 0.05 gives "5.0E-02".
	 */
	public static String format(double number) {
		DecimalFormat df = new DecimalFormat();
		if (Math.abs(number) == 0) {
			df.applyPattern("##0.0");
		} else if (Math.abs(number) < 9999 && Math.abs(number) >= 10) {
			df.applyPattern("###0.0###");
		} else if (Math.abs(number) < 10 && Math.abs(number) > .0999) {
			df.applyPattern("0.0####");
		} else {
			df.applyPattern("0.0####E00");
		}
		return df.format(number);
	}

	public static String formatGraph(double number) {
		DecimalFormat df = new DecimalFormat();
		if (Math.abs(number) == 0) {
			df.applyPattern("##0.0");
		} else if (Math.abs(number) < 9999 && Math.abs(number) >= 100) {
			df.applyPattern("###0.0");
		} else if (Math.abs(number) < 100 && Math.abs(number) >= 1) {
			df.applyPattern("#0.00");
		} else if (Math.abs(number) < 1 && Math.abs(number) > .099) {
			df.applyPattern("#.000");
		} else {
			df.applyPattern("0.0##E00");
		}
		return df.format(number);
	}

	public static double parseDouble(String s) throws ParseException {
		NumberFormat nf = NumberFormat.getInstance();
		ParsePosition pos = new ParsePosition(0);
		// Uppercasing lets a lowercase exponent letter match "E"; e.g. "1.5e+3" becomes "1.5E+3",
		// then "1.5E3" below, which parses to 1500.
		s = s.toUpperCase();

		// strip a leading plus sign
		if (s.startsWith("+") && s.length() > 1)
			s = s.substring(1);

		// turn an "E+" exponent into a plain "E"
		int i = s.indexOf("E+");
		if (i > 0 && s.length() > i + 1)
			s = s.substring(0, i) + "E" + s.substring(i + 2, s.length());

		Number num = nf.parse(s.toUpperCase(), pos);
		// A partial parse is rejected: "12abc" stops at index 2, so the position check throws
		// rather than returning 12.
		if ((num == null) || (pos.getIndex() != s.length())) {
			throw new ParseException("Unparseable number: \"" + s + "\"",
					pos.getIndex());
		}
		return num.doubleValue();
	}

	public static UnitDouble parseUnitDouble(String value, Unit defUnit)
			throws ParseException {

		// Tokens split on spaces only. No text gives null, and one token takes defUnit. With two
		// or more tokens the second names the unit and any further tokens are ignored.
		StringTokenizer tok = new StringTokenizer(value, " ");
		int numToks = tok.countTokens();
		if (numToks == 0)
			return null;
		if (numToks == 1)
			return new UnitDouble(parseDouble(tok.nextToken()), defUnit);

		try {
			double val = parseDouble(tok.nextToken());
			String unitName = tok.nextToken();
			Unit u = Unit.valueOf(unitName);
			if (!u.isCompatible(defUnit)) {
				throw getIncompatibleExc(defUnit, u, unitName);
			}

			try {
				u.getConverterTo(defUnit);
			} catch (ConversionException e) {
				throw getIncompatibleExc(defUnit, u, unitName);
			}

			// The value keeps the unit that was typed and is not converted to defUnit, so "3 ft"
			// against a metre default yields 3 in feet.
			return new UnitDouble(val, u);

		} catch (IllegalArgumentException e) {
			throw new ParseException("Unrecognized unit.", 0);
		}
	}

	private static ParseException getIncompatibleExc(Unit u1, Unit u2,
			String u2Desc) {
		return new ParseException(u2Desc + " is an incompatible unit.", 0);
	}

	private static Map<Unit, String> s_unitDisplays = new HashMap<Unit, String>();
	static {
		s_unitDisplays.put(NonSI.FOOT, "'");
		s_unitDisplays.put(NonSI.INCH, "\"");
	}

	public static String format(UnitDouble val) {
		return format(val.getValueNoUnit(), val.getUnit());
	}

	public static String format(double val, Unit unit) {
		return format(val) + " " + unit;
	}

}
