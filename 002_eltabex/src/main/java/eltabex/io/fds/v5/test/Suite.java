/*
 * Gathers seven FDS 5 test classes into one JUnit 3 suite named "FDS5 Tests", so a runner can
 * start all of them through the static suite() method.
 */
package eltabex.io.fds.v5.test;

import junit.framework.Test;
import junit.framework.TestSuite;

public class Suite {

	/**
	 * addTestSuite adds one test for each public test method of the given class.
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite("FDS5 Tests");
		suite.addTestSuite(DeviceTest.class);
		suite.addTestSuite(ExSpecRendererTest.class);
		suite.addTestSuite(ProfRendererTest.class);
		suite.addTestSuite(SimParamsParseTest.class);
		suite.addTestSuite(SimParamsRenderTest.class);
		suite.addTestSuite(SurfaceParserTest.class);
		suite.addTestSuite(SurfaceRenderTest.class);
		return suite;
	}

}
