/*
 * Builds the JUnit suite "FDS Tests", nesting the v5 suite ahead of the array test class.
 */
package eltabex.io.fds.test;

import junit.framework.Test;
import junit.framework.TestSuite;

public class Suite
{
	/** Constructor */
	public Suite() { }
	
	public static Test suite()
	{
		final TestSuite suite = new TestSuite("FDS Tests");
		suite.addTest(eltabex.io.fds.v5.test.Suite.suite());
		suite.addTestSuite(FDSArrayTest.class);
		return suite;
	}
}
