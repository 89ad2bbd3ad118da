package eltabex.test;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.jscience.physics.units.SI;

import eltabex.Actions;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.particle.FuelPartDesc;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.WaterPartDesc;
import eltabex.domain.reaction.Byproducts;
import eltabex.domain.reaction.FireSuppression;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.Soot;
import eltabex.io.PyroDataContainer;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.IdentityHashSet;
import melvotra.util.theUtil;

/**
Test cases for copying objects between EltaBex documents (and from one
document to itself).
*/
public class TestCopyPaste extends TestCase  {


    /** PyroMod used as the source of all copies. */
    private PyroMod d_src;
    /** PyroMod used when generating 'temporary' copies.  Replaced with a new
        mod after each set of copy-pastes. */
    private PyroMod d_tempSrc;
    /** PyroMod used as the destination for all pastes. */
    private PyroMod d_sink;

    /** Create test case. */
    public TestCopyPaste(String name) {
        // The EltaBex instance is created before any test runs because the clipboard path reads
        // contents with EltaBex.getApp() as requestor.
        super(name);
        // Create the application instance.
        new EltaBex();
    }

    /** Creates fresh source, temporary source and sink mods.  Overrides
        Test.setUp(). */
    @Override
    protected void setUp() throws Exception
    {
        super.setUp();

        // Each test gets fresh mods, so names from earlier tests never reach the sink and counts
        // such as 4 grids reflect only this test's pastes.
        d_sink = new PyroMod();
        d_src = new PyroMod();
        d_tempSrc = new PyroMod();
    }

    /** Response generator with per-source-object control over what the response
        shall be for the overwrite request methods. */
    private static class PerObjResponseGenerator
            implements Actions.ResponseGenerator {

        private final Map<IPyroObject, Object>    d_responses;
        private final Set<IPyroObject>            d_objsPromptedForOverwrite;
        private int                               d_numOverwriteResponseRequests;

        /** Create generator using the given map to generate responses. */
        public PerObjResponseGenerator(Map<IPyroObject, Object> responses) {
            // These checks run only with assertions enabled. The to-all answers are excluded so
            // that every mapped object must be asked about on its own.
            assert(responses == null
                    || !responses.values().contains(Actions.NO_TO_ALL));
            assert(responses == null
                    || !responses.values().contains(Actions.YES_TO_ALL));

            d_responses = responses;
            // With no map the prompted set stays null. Any prompt then fails at the assertNotNull
            // in generateResponse before the set is touched.
            d_objsPromptedForOverwrite = (
                    responses != null
                        ? new IdentityHashSet(responses.size()) : null);
            d_numOverwriteResponseRequests = 0;
        }

        @Override
        public Object generateResponse(IPyroObject o, PyroMod.IPaster paster)
        {
            // A null map means no overwrite prompt is expected, so any call fails the test. An
            // object missing from the map fails the same way.
            TestCopyPaste.assertNotNull(d_responses);

            Object response = d_responses.get(o);
            TestCopyPaste.assertNotNull(response);
            // The set is identity based, so distinct copies that compare equal are still recorded
            // separately.
            d_objsPromptedForOverwrite.add(o);
            ++d_numOverwriteResponseRequests;

            return response;
        }

        /** Retrieves set of all objects that were prompted for whether they
            should be overwritten.
        */
        public Set<IPyroObject> getObjsPromptedForOverwrite() {
            return d_objsPromptedForOverwrite;
        }

        /** Returns the number of overwrite responses that were generated.
        */
        public int getNumOverwriteRequestResponses() {
            return d_numOverwriteResponseRequests;
        }

    }

    /** Interface that covers methods for generating copies of objects. */
    private interface ObjectCopyGenerator<T extends IPyroObject> {
        Set<? extends IPyroObject> getObjectCopies(Collection<T> objs,
                PyroMod tempSrc);
    }

    /** Copy generator that actually does copy-paste through the c-p flavors.
    */
    private static class SerializeCopyGenerator<T extends IPyroObject>
            implements ObjectCopyGenerator<T> {

        final PyroMod           d_src;
        final PyroMod           d_dest;
        final Set<DataFlavor>   d_flavors;

        public SerializeCopyGenerator(PyroMod src, PyroMod dest,
                boolean pyroFlavor, boolean fdsFlavor) {
            d_src = src;
            d_dest = dest;
            // Either flavor, both, or neither may be requested; the identity set holds at most
            // these two constants.
            d_flavors = new IdentityHashSet(2);
            if (pyroFlavor)
                d_flavors.add(Actions.PYRO_DATA_FLAVOR);
            if (fdsFlavor)
                d_flavors.add(Actions.FDS_DATA_FLAVOR);
        }

        @Override
        public Set<? extends IPyroObject> getObjectCopies(Collection<T> objs,
                PyroMod tempSrc) {
            Set<IPyroObject> srcObjSet = new IdentityHashSet(objs);
            // This goes through the shared system clipboard, so these tests need a clipboard and
            // must not run alongside anything else that uses it.
            Actions.copyObjects(d_src, srcObjSet,
                    Toolkit.getDefaultToolkit().getSystemClipboard(), d_flavors);
            // Contents are read back with d_dest as the target mod, so the returned objects come
            // from the clipboard, not from d_src's lists.
            PyroDataContainer data = Actions.getClipboardObjects(
                    Toolkit.getDefaultToolkit().getSystemClipboard().getContents(
                            EltaBex.getApp()),
                    d_dest);
            return data.getObjects();
        }
    }

    /** Copy generator that does copy-paste by just cloning the object.
    */
    private static class CloneCopyGenerator<T extends IPyroObject>
            implements ObjectCopyGenerator<T> {

        final PyroMod           d_src;

        public CloneCopyGenerator(PyroMod src) {
            d_src = src;
        }

        @Override
        public Set<? extends IPyroObject> getObjectCopies(Collection<T> objs,
                PyroMod tempSrc) {
            Set<IPyroObject> srcObjSet = new IdentityHashSet(objs);
            // Copies without the clipboard, so this path exercises neither data flavor.
            return theUtil.serialCopy(srcObjSet);
        }
    }

    /** Returns set of all objects that would be pasted for a given set of
        copied objects. */
    private static Set<IPyroObject> collectObjects(
            Collection<? extends IPyroObject> objs) {
        // The reverse snapshot plus the copies yields everything they depend on. Those extra
        // objects are pasted too and are checked like the copies.
        DepSnapshot ds = DepSnapshot.collectAllReverse();
        ds.add(null, objs);
        // Gather every object linked to the copies through dependencies,
        // plus the copies themselves.
        Set<IPyroObject> dependedOn = new IdentityHashSet<IPyroObject>(
                ds.getAllDependedOn());
        dependedOn.addAll(objs);
        return dependedOn;
    }

    /** Performs a paste and checks that it all went as expected.
        This ensures only that objects copied to a mod either do or don't appear
        in the sink.
        @param pasteShouldFinish
            True if is expected that the paste operation would actually
            finish; false if paste is expected to be cancelled for some reason.
        @param overwriteResponses
            Mapping of objects to the response given when asked whether
            they should overwrite same-named objects.  If null is passed
            as this param, then no overwrite requests are expected.
    */
    private <T extends IPyroObject> void checkOverwritePaste(
            PyroMod sink, PyroMod tempSrc,
            Set<? extends IPyroObject> pasteObjs,
            boolean pasteShouldFinish,
            Map<IPyroObject, Object> overwriteResponses
            ) {
        final PerObjResponseGenerator org = new PerObjResponseGenerator(
                overwriteResponses);

        // Collected before pasting, so the expected set comes from the copies and their
        // dependencies, not from the sink after the paste.
        final Set<IPyroObject> objectsPasted = collectObjects(pasteObjs);

        boolean pasted = Actions.pasteObjects(sink, pasteObjs, "", org);
        assertSame(pasteShouldFinish, pasted);
        if (!pasted)
            return;

        // Check every object for whether it should appear.
        for (IPyroObject obj : objectsPasted) {
            // Objects answered with 'No' should not end up in the sink.
            boolean sinkShouldContain = true;

            if (overwriteResponses != null) {
                Object response = overwriteResponses.get(obj);
                // Only an explicit NO excludes an object. Objects with no mapped response,
                // dependencies included, must end up as the pasted instance.
                if (response != null && response.equals(Actions.NO))
                    sinkShouldContain = false;
            }
            // The paster for the object's class finds the sink's entry matching obj. The identity
            // checks below tell the pasted instance from the one already there.
            PyroMod.IPaster paster = sink.getPaster(obj.getClass());

            if (sinkShouldContain) {
                // The pasted object should be the one now in the sink.
                assertSame(paster.getExisting(obj), obj);
            }
            else {
                // The pasted object should not be the one in the sink.
                assertNotSame(paster.getExisting(obj), obj);
            }
        }

        // Every given response should have been requested once.
        if (overwriteResponses != null) {
            // The count is compared to the map size, so each mapped object is expected to be
            // prompted exactly once.
            assertSame(org.getNumOverwriteRequestResponses(),
                    overwriteResponses.size());
        }
    }

    /** Performs a paste and checks that it all went as expected.
        This method handles cases where all pasted objects should be renamed if
        necessary instead of overwriting existing objects.
    */
    private <T extends IPyroObject> void checkRenamePaste(
            PyroMod sink, PyroMod tempSrc,
            Set<? extends IPyroObject> pasteObjs,
            boolean pasteShouldFinish
            ) {
        final Set<IPyroObject> objectsPasted = collectObjects(pasteObjs);

        // A null generator means no prompts can be answered. Per the method doc, same-named
        // objects are renamed instead of overwritten.
        boolean pasted = Actions.pasteObjects(sink, pasteObjs, "", null);

        assertSame(pasteShouldFinish, pasted);
        if (!pasted)
            return;

        // Check all objects for correspondence in sink
        for (IPyroObject obj : objectsPasted) {
            PyroMod.IPaster paster = sink.getPaster(obj.getClass());
            // Every collected object, renamed or not, must be the pasted instance itself, not a
            // match already in the sink.
            assertSame(paster.getExisting(obj), obj);
        }
    }

    public void test_GridPyroFlavor() {
        checkGrid(new SerializeCopyGenerator<Grid>(d_src, d_sink, true, false));
    }
    public void test_GridFDSFlavor() {
        checkGrid(new SerializeCopyGenerator<Grid>(d_src, d_sink, false, true));
    }
    public void test_GridClone() {
        checkGrid(new CloneCopyGenerator<Grid>(d_src));
    }


    private void checkGrid(ObjectCopyGenerator<Grid> cg) {
        final String grid1Name = "Grid #1";
        final String grid2Name = "Grid #2";

        UnitSystem si = new SIUS();

        Grid[] objs = {
            new Grid(grid1Name,
                    new UnitPoint3D(0., 0., 0., si.getLengthUnit()),
                    new UnitPoint3D(1., 1., 1., si.getLengthUnit()), 4, 5, 6),
            new Grid(grid2Name,
                    new UnitPoint3D(1., 1., 1., si.getLengthUnit()),
                    new UnitPoint3D(2., 2., 2., si.getLengthUnit()), 7, 8, 9),
        };

        Collection<Grid> coll = Arrays.asList(objs);
        // taskAddAll only builds the task; run() applies it, so the grids are in d_src before they
        // are copied.
        d_src.getGridManager().taskAddAll(coll).run();

        Set<? extends IPyroObject> pasteObjs =
                cg.getObjectCopies(coll, d_tempSrc);
        // The sink is empty here, so no names clash and both original names must survive, as
        // checked below.
        checkRenamePaste(d_sink, d_tempSrc, pasteObjs, true);

        assertTrue(d_sink.getGridManager().get("Grid #1") != null);
        assertTrue(d_sink.getGridManager().get("Grid #2") != null);

        // Per the field doc, each round of copies uses a new temporary source.
        d_tempSrc = new PyroMod();
        pasteObjs = cg.getObjectCopies(coll, d_tempSrc);
        // Both names now clash and get renamed, not replaced: 2 existing + 2 renamed = 4 grids.
        checkRenamePaste(d_sink, d_tempSrc, pasteObjs, true);

        assertSame(d_sink.getGridManager().size(), 4);
    }

    public void test_IsofRecordPyroFlavor() {
        checkIsofRecord(new SerializeCopyGenerator<Isosurface>(d_src, d_sink, true, false));
    }
    public void test_IsofRecordFDSFlavor() {
        checkIsofRecord(new SerializeCopyGenerator<Isosurface>(d_src, d_sink, false, true));
    }
    public void test_IsofRecordClone() {
        checkIsofRecord(new CloneCopyGenerator<Isosurface>(d_src));
    }


    private void checkIsofRecord(ObjectCopyGenerator<Isosurface> cg) {
        Map<IPyroObject, Object> overwriteResponses = new IdentityHashMap<IPyroObject, Object>();

        UnitSystem si = new SIUS();

        UnitDouble[] tempUnits = {
            new UnitDouble(1.0, si.getTempUnit()),
            new UnitDouble(5.0, si.getTempUnit()),
        };
        UnitDouble[] densityUnits = {
            new UnitDouble(2.0, si.getDensityUnit()),
            new UnitDouble(6.0, si.getDensityUnit()),
        };
        Isosurface[] objs = {
            new Isosurface(Measurements.TEMPERATURE, Arrays.asList(tempUnits)),
            new Isosurface(Measurements.DENSITY, Arrays.asList(densityUnits)),
        };

        Collection<Isosurface> coll = Arrays.asList(objs);
        d_src.getIsofList().taskAddAll(coll).run();

        Set<? extends IPyroObject> pasteObjs = cg.getObjectCopies(coll, d_tempSrc);
        // First paste into an empty sink: the null map makes any overwrite prompt fail the test.
        checkOverwritePaste(d_sink, d_tempSrc, pasteObjs, true, null);

        d_tempSrc = new PyroMod();
        pasteObjs = cg.getObjectCopies(coll, d_tempSrc);
        Set<IPyroObject> objectsToPaste = collectObjects(pasteObjs);   // comb out the dependencies.
        assertSame(objectsToPaste.size(), objs.length);   // We will overwrite the first, but we will say 'no' for the second.
        // The identity set has no fixed order, so which isosurface gets YES varies between runs.
        // The check needs only one of each answer.
        Iterator<IPyroObject> iterator = objectsToPaste.iterator();
        overwriteResponses.put(iterator.next(), Actions.YES);
        overwriteResponses.put(iterator.next(), Actions.NO);
        // The YES copy must replace the sink's isosurface. The NO copy must not be the one in the
        // sink.
        checkOverwritePaste(d_sink, d_tempSrc, pasteObjs, true, overwriteResponses);
    }

    public void test_PartRecordPyroFlavor() {
        checkPartRecord(new SerializeCopyGenerator<Particle>(d_src, d_sink, true, false));
    }
    public void test_PartRecordFDSFlavor() {
        checkPartRecord(new SerializeCopyGenerator<Particle>(d_src, d_sink, false, true));
    }
    public void test_PartRecordClone() {
        checkPartRecord(new CloneCopyGenerator<Particle>(d_src));
    }


    private void checkPartRecord(ObjectCopyGenerator<Particle> cg) {
        final String PartRecord1Name = "PartRecord #1";
        final String PartRecord2Name = "PartRecord #2";

        new SIUS();

        // One water and one fuel description, so both particle description kinds go through the
        // copy.
        Particle[] objs = {
            new Particle(PartRecord1Name, new WaterPartDesc()),
            new Particle(PartRecord2Name, new FuelPartDesc()),
        };

        Collection<Particle> coll = Arrays.asList(objs);
        d_src.getPartList().taskAddAll(coll).run();

        Set<? extends IPyroObject> pasteObjs =
                cg.getObjectCopies(coll, d_tempSrc);
        checkRenamePaste(d_sink, d_tempSrc, pasteObjs, true);

        assertTrue(d_sink.getPartList().get(PartRecord1Name) != null);
        assertTrue(d_sink.getPartList().get(PartRecord2Name) != null);

        d_tempSrc = new PyroMod();
        pasteObjs = cg.getObjectCopies(coll, d_tempSrc);
        // Both names clash on the second paste: 2 originals + 2 renamed copies = 4.
        checkRenamePaste(d_sink, d_tempSrc, pasteObjs, true);
        assertSame(d_sink.getPartList().size(), 4);
    }

    public void test_ReactionPyroFlavor() {
        checkReaction(new SerializeCopyGenerator<Reaction>(d_src, d_sink, true, false));
    }
    public void test_ReactionFDSFlavor() {
        checkReaction(new SerializeCopyGenerator<Reaction>(d_src, d_sink, false, true));
    }
    public void test_ReactionClone() {
        checkReaction(new CloneCopyGenerator<Reaction>(d_src));
    }


    private void checkReaction(ObjectCopyGenerator<Reaction> cg) {
        final String Reaction1Name = "Reaction #1";
        final String Reaction2Name = "Reaction #2";

        new SIUS();

        Reaction[] objs = {
            new Reaction(Reaction1Name),
            new Reaction(Reaction2Name),
        };
        // One reaction carries byproducts and the other suppression, so each is copied on a
        // separate object.
        objs[0].setByproducts(new  Byproducts(0.6, 0.0, 0.5, new Soot(), new Byproducts.OxygenEnergy()));
        objs[1].setSuppression(new  FireSuppression(0.15, new UnitDouble(78.0, SI.CELSIUS)));

        Collection<Reaction> coll = Arrays.asList(objs);
        d_src.getReactions().taskAddAll(coll).run();

        Set<? extends IPyroObject> pasteObjs = cg.getObjectCopies(coll, d_tempSrc);
        checkRenamePaste(d_sink, d_tempSrc, pasteObjs, true);

        assertTrue(d_sink.getReactions().get(Reaction1Name) != null);
        assertTrue(d_sink.getReactions().get(Reaction2Name) != null);

        d_tempSrc = new PyroMod();
        pasteObjs = cg.getObjectCopies(coll, d_tempSrc);
        // Second paste renames both reactions: 2 + 2 = 4 in the sink.
        checkRenamePaste(d_sink, d_tempSrc, pasteObjs, true);
        assertSame(d_sink.getReactions().size(), 4);
    }

    public void test_SlcfRecordPyroFlavor() {
        checkSlcfRecord(new SerializeCopyGenerator<Slice>(d_src, d_sink, true, false));
    }
    public void test_SlcfRecordFDSFlavor() {
        checkSlcfRecord(new SerializeCopyGenerator<Slice>(d_src, d_sink, false, true));
    }
    public void test_SlcfRecordClone() {
        checkSlcfRecord(new CloneCopyGenerator<Slice>(d_src));
    }


    private void checkSlcfRecord(ObjectCopyGenerator<Slice> cg) {
        Map<IPyroObject, Object> overwriteResponses = new IdentityHashMap<IPyroObject, Object>();

        UnitSystem si = new SIUS();

        // Slices follow the overwrite path like isosurfaces, not the rename path used for grids,
        // particles and reactions.
        Slice[] objs = {
            new  PlanarSlice(0,
                    new UnitDouble(3.4, si.getLengthUnit()),
                    Measurements.ABSORPTION_COEFFICIENT, true),
            new  PlanarSlice(1,
                    new UnitDouble(3.6, si.getLengthUnit()),
                    Measurements.CONDUCTIVITY, true),
        };

        Collection<Slice> coll = Arrays.asList(objs);
        d_src.getSlcfList().taskAddAll(coll).run();

        Set<? extends IPyroObject> pasteObjs = cg.getObjectCopies(coll, d_tempSrc);
        // Empty sink: no prompt is expected, and the null map fails the test on any prompt.
        checkOverwritePaste(d_sink, d_tempSrc, pasteObjs, true, null);

        d_tempSrc = new PyroMod();
        pasteObjs = cg.getObjectCopies(coll, d_tempSrc);
        Set<IPyroObject> objectsToPaste = collectObjects(pasteObjs);   // comb out the dependencies.
        assertSame(objectsToPaste.size(), objs.length);   // We will overwrite the first, but we will say 'no' for the second.
        // The identity set has no fixed order, so the slice given YES can differ between runs.
        Iterator<IPyroObject> iterator = objectsToPaste.iterator();
        overwriteResponses.put(iterator.next(), Actions.YES);
        overwriteResponses.put(iterator.next(), Actions.NO);
        checkOverwritePaste(d_sink, d_tempSrc, pasteObjs, true, overwriteResponses);
    }

}
