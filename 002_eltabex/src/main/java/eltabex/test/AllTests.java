package eltabex.test;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * The tests of this package that EltaBexTest does not add one by one.
 */
public class AllTests {

	public static Test suite() {
		TestSuite suite = new TestSuite("EltaBex Tests");
		suite.addTestSuite(TestEvents.class);
		suite.addTestSuite(TestCopyPaste.class);
		suite.addTestSuite(TestDeleteParticles.class);
		return suite;
	}
}
