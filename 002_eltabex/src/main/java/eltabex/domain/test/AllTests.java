package eltabex.domain.test;

import junit.framework.Test;
import junit.framework.TestSuite;

import eltabex.domain.output.IsosurfaceTest;
import eltabex.domain.output.SliceTest;

/**
 * The model tests that EltaBexTest does not add one by one.
 */
public class AllTests {

	public static Test suite() {
		TestSuite suite = new TestSuite("EltaBex Domain Tests");
		suite.addTestSuite(ReactionTest.class);
		suite.addTestSuite(AddFloorTest.class);
		suite.addTestSuite(SliceTest.class);
		suite.addTestSuite(IsosurfaceTest.class);
		return suite;
	}
}
