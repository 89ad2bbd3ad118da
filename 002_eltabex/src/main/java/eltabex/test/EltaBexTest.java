/*
 * Builds one JUnit 3 suite for the module by nesting single-class suites together with suites
 * returned by other packages' suite() methods, covering unit systems, FDS I/O, geometry,
 * dependencies, domain objects and the melvotra units library.
 */
package eltabex.test;

import junit.framework.Test;
import junit.framework.TestSuite;

import eltabex.domain.geom.test.AlignedBlockTest;
import eltabex.domain.geom.test.FDSCompositeTest;
import eltabex.domain.geom.test.FDSObjectIteratorTest;
import eltabex.domain.geom.test.VentTest;
import eltabex.domain.geom.test.WallTest;
import eltabex.unitsystem.UnitSystemTest;

/** Test suite for eltabex module. */
public class EltaBexTest {

    /**
     * JUnit 3 runners find this public static suite() method by reflection.
     */
    public static Test suite()
    {
        TestSuite suite = new TestSuite("EltaBex Tests");

        suite.addTest(new TestSuite(UnitSystemTest.class));

        // Entries that call suite() add a whole prebuilt suite rather than one test class.
        suite.addTest(eltabex.io.fds.test.Suite.suite());
        suite.addTest(new TestSuite(AlignedBlockTest.class));
        suite.addTest(new TestSuite(FDSCompositeTest.class));
        suite.addTest(new TestSuite(FDSObjectIteratorTest.class));
        suite.addTest(new TestSuite(VentTest.class));
        suite.addTest(new TestSuite(WallTest.class));
        suite.addTest(new TestSuite(eltabex.domain.dependencies.PyroDependencyTest.class));
        suite.addTest(eltabex.domain.test.AllTests.suite());
        suite.addTest(eltabex.test.AllTests.suite());
        suite.addTest(new TestSuite(eltabex.domain.test.SurfListTest.class));
        suite.addTest(new TestSuite(eltabex.domain.test.SurfaceTest.class));

        suite.addTest(new TestSuite(melvotra.units.UnitsTest.class));

        return suite;
    }

}
