/*
 * Static JUnit assertions on which keys an FDSRecord holds.
 */
package eltabex.io.fds.v5.test;

import junit.framework.TestCase;

import eltabex.io.fds.FDSRecord;

/**
 * Useful test assertions.
 */
public class Util {

	/**
	 * Passes only if get() returns null for every key given.
	 */
	public static void assertNotDefined(FDSRecord r, String... keys) {
		for (String k : keys)
			TestCase.assertNull(r.get(k));
	}

	/**
	 * Checks with contains(), so a key passes whenever the record reports it present, whatever
	 * value it holds.
	 */
	public static void assertDefined(FDSRecord r, String... keys) {
		for (String k : keys)
			TestCase.assertTrue(r.contains(k));
	}
}
