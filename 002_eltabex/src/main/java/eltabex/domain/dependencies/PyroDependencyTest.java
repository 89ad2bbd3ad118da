/*
 * Tests that removing or renaming particles, reactions and surfaces in the mod from getMod updates
 * the surfaces and obstructions that refer to them. Each test builds a task from the list or
 * manager, executes it through the mod's task manager, checks the result, undoes it and asserts
 * the original state, then redoes it and checks the same result again. Objects are looked up by
 * their fixture names, such as "PART #3", and a lookup that returns null means no object has that
 * name.
 */
package eltabex.domain.dependencies;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.test.CompTestMod;

import melvotra.util.Task;

/**
 * <p>Overview: Checks that removing and renaming particles, reactions and
 * surfaces updates the objects depending on them, and that the changes can
 * be undone and redone.</p>
 *
 * @see CompTestMod
 */
public class PyroDependencyTest extends CompTestMod.ATest {
    /**
     * New names given by the rename tests; after a rename the old name must look up null and the
     * new name must find the object.
     */
    private static final String

            HEAT_RENAMED1 = "HEAT renamed1",

            PART_RENAMED1 = "PART renamed1",

            PART_RENAMED2 = "PART renamed2",

            REAC_RENAMED1 = "REAC renamed1",

            MAT_RENAMED1 = "MAT renamed1";

    /**
     * Removes PART #3 and PART #4 in one task, pairing them by position with PART #2 and PART #1,
     * so references to PART #3 should move to PART #2 and references to PART #4 to PART #1.
     */
    public void testRemovePartRecords() {
        ParticleList list = getMod().getPartList();

        List<Particle> objs = new Vector<Particle>(),
                replacements = new Vector<Particle>();

        // The cast to Object makes the call resolve to the get overload that takes an Object
        // rather than any more specific one.
        objs.add(list.get((Object) "PART #3"));
        objs.add(list.get((Object) "PART #4"));

        // Order matters here: the replacement at each index stands in for the removed object at
        // the same index.
        replacements.add(list.get((Object) "PART #2"));
        replacements.add(list.get((Object) "PART #1"));

        Task t = list.taskRemoveAll(objs, replacements);

        // Executing through the task manager rather than running the task directly is what makes
        // the later undo and redo possible.
        getMod().getTaskManager().exec(t);

        checkRemovedPartRecords();

        // Undo must restore both the removed particles and every reference that was re-pointed, or
        // assertIsInOriginalState fails.
        getMod().getTaskManager().undo();

        assertIsInOriginalState();

        // Redo re-applies the same task, so the checks after it must give the same result as after
        // the first exec.
        getMod().getTaskManager().redo();

        checkRemovedPartRecords();
    }

    /**
     * MAT #4 referred to PART #4 (see checkRenamedPartRecords), so it must now inject PART #1, the
     * replacement paired with PART #4; MAT #3 referred to PART #3 and must now inject PART #2.
     */
    private void checkRemovedPartRecords() {
        ParticleList pl = getMod().getPartList();
        SurfaceManager ml = getMod().getSurfaceMgr();

        assertNull(pl.get((Object) "PART #3"));
        assertNull(pl.get((Object) "PART #4"));

        // The cast assumes the fixture surface uses a layered description; any other kind throws
        // ClassCastException here.
        assertTrue(
                ((LayeredSurfDesc)
                        ml.get((Object) "MAT #4").getSurfDesc()).d_partInj.getParticle()
                            .equals(pl.get((Object) "PART #1")));

        assertTrue(
                ((LayeredSurfDesc)
                        ml.get((Object) "MAT #2").getSurfDesc()).d_partInj.getParticle()
                            .equals(pl.get((Object) "PART #2")));

        assertTrue(
                ((LayeredSurfDesc)
                        ml.get((Object) "MAT #3").getSurfDesc()).d_partInj.getParticle()
                            .equals(pl.get((Object) "PART #2")));
    }

    /**
     * REAC #2 is paired with REAC #1, while the null element gives REAC #3 no replacement, so its
     * dependents are re-pointed at null.
     */
    public void testRemoveReactions() {
        ReactionList list = getMod().getReactions();

        List<Reaction> objs = new Vector<Reaction>(),
                replacements = new Vector<Reaction>();

        objs.add(list.get((Object) "REAC #2"));
        objs.add(list.get((Object) "REAC #3"));

        replacements.add(list.get((Object) "REAC #1"));
        replacements.add(null);

        Task t = list.taskRemoveAll(objs, replacements);

        getMod().getTaskManager().exec(t);

        checkRemovedReactions();

        getMod().getTaskManager().undo();

        assertIsInOriginalState();

        getMod().getTaskManager().redo();

        checkRemovedReactions();
    }

    /**
     * Only the removal of REAC #2 is asserted here.
     */
    private void checkRemovedReactions() {
        ReactionList rl = getMod().getReactions();
        assertNull(rl.get((Object) "REAC #2"));
    }

    /**
     * Three surfaces are removed: MAT #1 is replaced by MAT #2, MAT #4 by nothing (null), and MAT
     * #3 by MAT #5.
     */
    public void testRemoveMaterials() {
        SurfaceManager list = getMod().getSurfaceMgr();

        List<Surface> objs = new Vector<Surface>(),
                replacements = new Vector<Surface>();

        objs.add(list.get((Object) "MAT #1"));
        objs.add(list.get((Object) "MAT #4"));
        objs.add(list.get((Object) "MAT #3"));

        replacements.add(list.get((Object) "MAT #2"));
        replacements.add(null);
        replacements.add(list.get((Object) "MAT #5"));

        Task t = list.taskRemoveAll(objs, replacements);

        getMod().getTaskManager().exec(t);

        checkRemovedMaterials();

        getMod().getTaskManager().undo();

        assertIsInOriginalState();

        getMod().getTaskManager().redo();

        checkRemovedMaterials();
    }

    /**
     * Obstruction ab1 had surfaces MAT #2, MAT #1, MAT #3 and vent1 had MAT #3, so after the
     * replacements ab1 becomes MAT #2, MAT #2, MAT #5 and vent1 becomes MAT #5.
     */
    private void checkRemovedMaterials() {
        SurfaceManager list = getMod().getSurfaceMgr();

        assertNull(list.get((Object) "MAT #1"));
        assertNull(list.get((Object) "MAT #3"));
        assertNull(list.get((Object) "MAT #4"));

        assertTrue(getMod().d_wall1.getSurfaces()[0].equals(list.get((Object) "MAT #2")));

        assertTrue(getMod().d_ab1.getSurfaces()[0].equals(list.get((Object) "MAT #2")));
        assertTrue(getMod().d_ab1.getSurfaces()[1].equals(list.get((Object) "MAT #2")));
        assertTrue(getMod().d_ab1.getSurfaces()[2].equals(list.get((Object) "MAT #5")));

        assertTrue(getMod().d_vent1.getSurface().equals(list.get((Object) "MAT #5")));
    }

    /**
     * The two renames run as separate tasks, so two undos are needed to reach the original state
     * and two redos to return.
     */
    public void testRenamePartRecords() {
        ParticleList pl = getMod().getPartList();

        Task t1 =
            pl.taskRename(pl.get((Object) "PART #3"), PART_RENAMED1);

        getMod().getTaskManager().exec(t1);

        Task t2 =
            pl.taskRename(pl.get((Object) "PART #4"), PART_RENAMED2);

        getMod().getTaskManager().exec(t2);

        checkRenamedPartRecords();

        // Undo reverses the most recent task first, so the first call restores PART #4's name and
        // the second restores PART #3's.
        getMod().getTaskManager().undo();
        getMod().getTaskManager().undo();

        assertIsInOriginalState();

        getMod().getTaskManager().redo();
        getMod().getTaskManager().redo();

        checkRenamedPartRecords();
    }

    /**
     * A rename must keep the dependents attached: MAT #3 must still inject the particle now named
     * PART_RENAMED1, and MAT #4 the one named PART_RENAMED2.
     */
    private void checkRenamedPartRecords() {
        ParticleList pl = getMod().getPartList();
        SurfaceManager ml = getMod().getSurfaceMgr();

        assertNull(pl.get((Object) "PART #3"));
        assertNotNull(pl.get((Object) PART_RENAMED1));
        assertNull(pl.get((Object) "PART #4"));
        assertNotNull(pl.get((Object) PART_RENAMED2));

        assertTrue(
                ((LayeredSurfDesc)
                        ml.get((Object) "MAT #4").getSurfDesc()).d_partInj.getParticle()
                            .equals(pl.get((Object) PART_RENAMED2)));

        assertTrue(
                ((LayeredSurfDesc)
                        ml.get((Object) "MAT #3").getSurfDesc()).d_partInj.getParticle()
                            .equals(pl.get((Object) PART_RENAMED1)));
    }

    /**
     * A single rename, so one undo and one redo.
     */
    public void testRenameReactions() {
        ReactionList rl = getMod().getReactions();

        Task t1 = rl.taskRename(rl.get((Object) "REAC #2"), REAC_RENAMED1);

        getMod().getTaskManager().exec(t1);

        checkRenamedReactions();

        getMod().getTaskManager().undo();

        assertIsInOriginalState();

        getMod().getTaskManager().redo();

        checkRenamedReactions();
    }

    private void checkRenamedReactions() {
        ReactionList rl = getMod().getReactions();
        assertNull(rl.get((Object) "REAC #2"));
        assertNotNull(rl.get((Object) REAC_RENAMED1));
    }

    /**
     * MAT #3 is referred to by ab1's third surface and by vent1, so both must follow the rename.
     */
    public void testRenameMats() {
        SurfaceManager ml = getMod().getSurfaceMgr();

        Task t1 = ml.taskRename(ml.get((Object) "MAT #3"), MAT_RENAMED1);

        getMod().getTaskManager().exec(t1);

        checkRenamedMats();

        getMod().getTaskManager().undo();

        assertIsInOriginalState();

        getMod().getTaskManager().redo();

        checkRenamedMats();
    }

    private void checkRenamedMats() {
        SurfaceManager ml = getMod().getSurfaceMgr();

        // The old name must no longer resolve and the new one must, which shows the manager's name
        // lookup was updated and not just the object.
        assertNull(ml.get((Object) "MAT #3"));
        assertNotNull(ml.get((Object) MAT_RENAMED1));

        assertTrue(getMod().d_ab1.getSurfaces()[2].equals(
                ml.get((Object) MAT_RENAMED1)));

        assertTrue(getMod().d_vent1.getSurface().equals(
                ml.get((Object) MAT_RENAMED1)));
    }

    private void checkClonedDependencyUpdates(
        Map<Object, Object> objCloneMap)
    {
        SurfaceManager mats = getMod().getSurfaceMgr();
        getMod().getReactions();
        getMod().getPartList();

        for(Map.Entry<Object, Object> entry : objCloneMap.entrySet()) {
            Object obj = entry.getKey(),
                    clonedObj = entry.getValue();

            if(obj == getMod().d_ab1) {
                Obstruction
                    ab1Orig = (Obstruction)obj,
                    ab1Clone = (Obstruction)clonedObj;

                assertNotSame(ab1Orig, ab1Clone);
               
                System.out.println("testing ab "+ab1Orig.getSurfaces()[0]+" "+ab1Clone.getSurfaces()[0]);
                System.out.println("testing ab "+ab1Orig.getSurfaces()[1]+" "+ab1Clone.getSurfaces()[1]);
                System.out.println("testing ab "+ab1Orig.getSurfaces()[2]+" "+ab1Clone.getSurfaces()[2]);

                assertNotSame(
                        ab1Orig.getSurfaces()[0],
                        ab1Clone.getSurfaces()[0]);
                assertSame(
                        ab1Orig.getSurfaces()[0],
                        mats.get((Object) "MAT #2"));
                assertSame(
                        ab1Clone.getSurfaces()[0],
                        objCloneMap.get(mats.get((Object) "MAT #2")));

                assertNotSame(
                        ab1Orig.getSurfaces()[1],
                        ab1Clone.getSurfaces()[1]);
                assertSame(
                        ab1Orig.getSurfaces()[1],
                        mats.get((Object) "MAT #1"));
                assertSame(
                        ab1Clone.getSurfaces()[1],
                        objCloneMap.get(mats.get((Object) "MAT #1")));

                assertNotSame(
                        ab1Orig.getSurfaces()[2],
                        ab1Clone.getSurfaces()[2]);
                assertSame(
                        ab1Orig.getSurfaces()[2],
                        mats.get((Object) "MAT #3"));
                assertSame(
                        ab1Clone.getSurfaces()[2],
                        objCloneMap.get(mats.get((Object) "MAT #3")));
            } else if(
                    obj.equals(getMod().d_vent1) ||
                    obj.equals(getMod().d_wall1) ||
                    obj.equals(getMod().d_hole1) ||
                    obj.equals(mats.get((Object) "MAT #1")) ||
                    obj.equals(mats.get((Object) "MAT #2")) ||
                    obj.equals(mats.get((Object) "MAT #3")) ||
                    obj.equals(mats.get((Object) "MAT #4")) ||
                    obj.equals(mats.get((Object) "MAT #5")))
            {

            }
        }
    }
}
