/*
 * Checks how PyroMod merges model events while updates are paused. Tasks that add or remove
 * obstructions in the model or in an FDSComposite, and setters on Obstruction, run between
 * pauseUpdates and resumeUpdates. An anonymous TestListener registered on the model's event source
 * then asserts on the added, removed and changed sets in the affected EventChannels. Each test
 * expects opposing operations in one batch to cancel or fold together, so an object lands in at
 * most one of those sets. Where a setup batch precedes the checked batch, the observer is
 * registered only after the setup batch is resumed.
 */
package eltabex.test;

import java.awt.Color;
import java.util.Arrays;
import java.util.Set;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.test.TestListener;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.util.EventChannel;
import melvotra.util.Events;

/**
  * Test PyroMod tasking and event delivery.
  * 
  */
public class TestEvents extends TestCase
{
  // EltaBex application object.
  private EltaBex d_eltabex;
  // Model.
  private PyroMod d_pyMod;
    
  /**
   * JUnit 3 constructor; the name passed in selects which test method the runner invokes.
   */
  public TestEvents(String nm) {
    super(nm);
  }

  /**
   * Builds a fresh EltaBex for each test, so observers and paused state from one test never reach
   * the next.
   */
  protected void setUp()
  {
    d_eltabex = new EltaBex();
    d_pyMod = d_eltabex.getMediator();
  }
  
  /**
   * Expects one batch with comp1 on the FDSComposite channel and all four obstructions on a single
   * FDSObject channel, with no removals or changes. ab1 and ab2 are added to comp1, while ab3 and
   * ab4 go straight into the model's obstructions.
   */
  public void test_AddEventsMerged()
  {
    final FDSComposite comp1 = new FDSComposite();
    AABoxGeom defGeom = new AABoxGeom(new Point3d(0,0,0), new Point3d(1,1,1), 0);
    Surface defSurf = d_pyMod.getDefaultSurface();

    final Obstruction ab1 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab2 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab3 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab4 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    
    // ab3 and ab4 go in through one taskAddAll call, so the test also covers a bulk add merging
    // with single adds.
    Obstruction multi[] = new Obstruction[] {ab3, ab4};

    // The overridden update runs the assertions when the batched Events are delivered, after first
    // passing them to the base TestListener.
    TestListener eventCheckListener = new TestListener() {
      public void update(Events events) {
        super.update(events);
        
        // Event count: 1 composite, 1 fds object
        // FDSComposite channel: 1 addition, no chges/delt's
        Set<EventChannel<? extends FDSComposite>> compchs = events.getAffectedChannels(FDSComposite.class);
        assertSame(1, compchs.size());

        EventChannel<? extends FDSComposite> compch = compchs.iterator().next();
        assertSame(1, compch.getAddedObjs().size());
        assertTrue(compch.getAddedObjs().contains(comp1));
        
        // FDSObject channel: 4 additions, no chges/delt's
        Set<EventChannel<? extends FDSObject>> fdschs = events.getAffectedChannels(FDSObject.class, FDSComposite.class);
        // With FDSComposite as a second class the query is expected to yield exactly one channel,
        // while the one-class query further down is expected to yield two.
        assertSame(1, fdschs.size());

        EventChannel<? extends FDSObject> fdsch = fdschs.iterator().next();
        assertSame(4, fdsch.getAddedObjs().size());
        assertTrue(fdsch.getAddedObjs().contains(ab1));
        assertTrue(fdsch.getAddedObjs().contains(ab2));
        assertTrue(fdsch.getAddedObjs().contains(ab3));
        assertTrue(fdsch.getAddedObjs().contains(ab4));
        
        // Just checking.
        assertSame(2, events.getAffectedChannels(FDSObject.class).size());
        assertFalse(fdsch.hasRemovedObjs());
        assertFalse(fdsch.hasChangedObjs());
      }
    };
    
    d_pyMod.getEvents().addObserver(eventCheckListener);    

    // Pause PyroMod updates to accumulate events.
    d_pyMod.pauseUpdates();

    // Add fresh-made FDSComposite.
    // Add two (diff) Obstructions.
    // Add two Obstructions collectively.
    d_pyMod.getObstructions().taskAdd(comp1).run();
    // Each task is built and run at once, but the test relies on the resulting events being held
    // back until resumeUpdates.
    comp1.taskAdd(ab1).run();
    comp1.taskAdd(ab2).run();
    d_pyMod.getObstructions().taskAddAll(Arrays.asList(multi)).run();

    // Resuming is expected to deliver the whole accumulated batch in one Events object, which is
    // why the listener can check all four obstructions in a single call.
    d_pyMod.resumeUpdates();
    
    // Event should have arrived.
    eventCheckListener.ensureEvent();
  }

  /**
   * comp1 gets ab1, ab2 and ab5, and the model gets ab3 and ab4. Then ab5 and ab1 are removed from
   * comp1 and ab4 from the model. The expected net result is ab2 and ab3 added. ab1, ab4 and ab5,
   * each added then removed, appear in no set, not even as removals.
   */
  public void test_AddEventsCancelledByRemove()
  {
    final FDSComposite comp1 = new FDSComposite();
    AABoxGeom defGeom = new AABoxGeom(new Point3d(0,0,0), new Point3d(1,1,1), 0);
    Surface defSurf = d_pyMod.getDefaultSurface();
    
    final Obstruction ab1 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab2 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab3 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab4 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab5 = new Obstruction("test", defGeom, new Surface[] {defSurf});

    TestListener eventCheckListener = new TestListener() {
      public void update(Events events) {
        super.update(events);
        
        // FDSComposite channel: added comp1
        EventChannel<? extends FDSComposite> compch;
        compch = events.getAffectedChannels(FDSComposite.class).iterator().next();
        assertTrue(compch.getAddedObjs().contains(comp1));
        
        // FDSObject channel: addtion: ab2, ab3;
        EventChannel<? extends FDSObject> fdsch = events.getAffectedChannels(FDSObject.class, FDSComposite.class).iterator().next();
        assertFalse(fdsch.getAddedObjs().contains(ab1));
        assertTrue (fdsch.getAddedObjs().contains(ab2));
        // ab3 added to model (but NOT composite).
        assertTrue (fdsch.getAddedObjs().contains(ab3));
        assertFalse(fdsch.getAddedObjs().contains(ab4));
        assertFalse(fdsch.getAddedObjs().contains(ab5));

        assertFalse(fdsch.hasRemovedObjs());
        assertFalse(fdsch.hasChangedObjs());
      }
    };
    
    d_pyMod.getEvents().addObserver(eventCheckListener);

    // Pause PyroMod updates to accumulate events.
    d_pyMod.pauseUpdates();

    d_pyMod.getObstructions().taskAdd(comp1).run();
    comp1.taskAdd(ab1).run();
    comp1.taskAdd(ab2).run();
    d_pyMod.getObstructions().taskAddAll(Arrays.asList(new Obstruction[] {ab3, ab4})).run();
    comp1.taskAdd(ab5).run();
    
    comp1.taskRemoveAll(Arrays.asList(new Obstruction[] {ab5, ab1}), null).run();
    
    // ab4 is removed from the model's obstructions, the same collection it was added to, so this
    // pair is also expected to cancel out.
    d_pyMod.getObstructions().taskRemove(ab4, null).run();

    d_pyMod.resumeUpdates();
    
    eventCheckListener.ensureEvent();
  }

 
  /**
   * The first batch, resumed before the observer is registered, puts ab1 and ab5 in comp1 and ab3
   * and ab4 in the model. In the checked batch ab5 and ab1 are removed, then ab2 and ab1 are
   * added. The expected result is ab2 added and ab5 removed, with ab1, removed then re-added,
   * reported once as changed.
   */
  public void test_RemoveEventsCancelledByAdd()
  {
    final FDSComposite comp1 = new FDSComposite();
    AABoxGeom defGeom = new AABoxGeom(new Point3d(0,0,0), new Point3d(1,1,1), 0);
    Surface defSurf = d_pyMod.getDefaultSurface();
    
    final Obstruction ab1 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab2 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab3 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab4 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab5 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    
    TestListener eventCheckListener = new TestListener() {
      public void update(Events events) {
        super.update(events);
        
        EventChannel fdsch = events.getAffectedChannels(FDSObject.class, FDSComposite.class).iterator().next();
        assertSame(1, fdsch.getAddedObjs().size());
        assertSame(1, fdsch.getRemovedObjs().size());
        assertSame(1, fdsch.getChangedObjs().size());
       
        assertTrue(fdsch.getAddedObjs().contains(ab2));
        assertTrue(fdsch.getRemovedObjs().contains(ab5));
        assertTrue(fdsch.getChangedObjs().contains(ab1));
      }      
    };
    
    d_pyMod.pauseUpdates();
    d_pyMod.getObstructions().taskAdd(comp1).run();
    comp1.taskAdd(ab1).run();
    d_pyMod.getObstructions().taskAddAll(Arrays.asList(new Obstruction[] {ab3, ab4})).run();
    comp1.taskAdd(ab5).run();
    d_pyMod.resumeUpdates();
    
    
    // Registered only now, so the setup batch above is delivered with no observer and only the
    // second batch is checked.
    d_pyMod.getEvents().addObserver(eventCheckListener);
    // Pause PyroMod updates to accumulate events.
    d_pyMod.pauseUpdates();
    
    comp1.taskRemoveAll(Arrays.asList(new Obstruction[] {ab5, ab1}), null).run();
    
    comp1.taskAddAll(Arrays.asList(new Obstruction[] {ab2, ab1})).run();

    d_pyMod.resumeUpdates();
    
    eventCheckListener.ensureEvent();
  }
  
  /**
   * Everything happens in one batch: comp1, ab1 and ab2 are added and both obstructions are then
   * changed. The changes are expected to fold into the pending additions, leaving exactly ab1 and
   * ab2 as added and no changed or removed entries.
   */
  public void test_ChangeEventsEatenByPreviousAdd()
  {
    final FDSComposite comp1 = new FDSComposite();
    AABoxGeom defGeom = new AABoxGeom(new Point3d(0,0,0), new Point3d(1,1,1), 0);
    Surface defSurf = d_pyMod.getDefaultSurface();
    
    final Obstruction ab1 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab2 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab3 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab4 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab5 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    
    TestListener eventCheckListener = new TestListener() {
      public void update(Events events) {
        super.update(events);
        
        // comp1's own addition sits on the FDSComposite channel, so the count of two here covers
        // only ab1 and ab2.
        EventChannel fdsch = events.getAffectedChannels(FDSObject.class, FDSComposite.class).iterator().next();
        assertSame(2, fdsch.getAddedObjs().size());
        assertFalse(fdsch.hasChangedObjs());
        assertFalse(fdsch.hasRemovedObjs());
       
        assertTrue(fdsch.getAddedObjs().contains(ab1));
        assertTrue(fdsch.getAddedObjs().contains(ab2));
      }      
    };

    d_pyMod.getEvents().addObserver(eventCheckListener);
    // Pause PyroMod updates to accumulate events.
    d_pyMod.pauseUpdates();
    
    d_pyMod.getObstructions().taskAdd(comp1).run();
    comp1.taskAdd(ab1).run();
    ab1.setSelected(true); // Should be ignored (since destined to be IN added channel).

    comp1.taskAdd(ab2).run();
    ab1.setColors(Color.RED); // Should be ignored (since destined to be IN added channel).
   
    ab2.setSelected(true); // Should have no effect
    
    d_pyMod.resumeUpdates();
    
    eventCheckListener.ensureEvent(); 
  }
  
  /**
   * The setup batch puts ab2 and ab1 in comp1 before the observer exists. In the checked batch ab1
   * is changed and then removed, while ab2 is changed both before and after that removal. The
   * expected result is ab1 only as removed and ab2 once as changed, with nothing added.
   */
  public void test_ChangeEventsEatenByNextDelete()
  {
    final FDSComposite comp1 = new FDSComposite();
    AABoxGeom defGeom = new AABoxGeom(new Point3d(0,0,0), new Point3d(1,1,1), 0);
    Surface defSurf = d_pyMod.getDefaultSurface();
    
    final Obstruction ab1 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab2 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab3 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab4 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    final Obstruction ab5 = new Obstruction("test", defGeom, new Surface[] {defSurf});
    
    TestListener eventCheckListener = new TestListener() {
      public void update(Events events) {
        super.update(events);
        
        // FDSObject channel: 1 change, 1 removal, no additions
        EventChannel fdsch = events.getAffectedChannels(FDSObject.class, FDSComposite.class).iterator().next();
        assertSame(1, fdsch.getChangedObjs().size());
        assertSame(1, fdsch.getRemovedObjs().size());
        assertFalse(fdsch.hasAddedObjs());
       
        assertTrue(fdsch.getChangedObjs().contains(ab2));
        assertTrue(fdsch.getRemovedObjs().contains(ab1));
      }      
    };
    
    d_pyMod.pauseUpdates();
    d_pyMod.getObstructions().taskAdd(comp1).run();
    comp1.taskAdd(ab2).run();
    comp1.taskAdd(ab1).run();
    d_pyMod.resumeUpdates();
    
    
    d_pyMod.getEvents().addObserver(eventCheckListener);
    // Pause PyroMod updates to accumulate events.
    d_pyMod.pauseUpdates();
    
    ab1.setSelected(true); // Should be ignored (since destined to be OUT of changed channel).
    ab1.setColors(Color.RED); // Should be ignored (since destined to be OUT of changed channel).

    ab2.setSelected(true); // Should have no effect
    
    comp1.taskRemove(ab1, null).run();
    
    // This change comes after the removal and is expected to merge with ab2's earlier selection
    // change, keeping the changed set at one entry.
    ab2.setOptions(IObstruction.OPTION_THICKEN, true); // Should have no effect
    
    d_pyMod.resumeUpdates();
    
    eventCheckListener.ensureEvent(); 
  }
  
}
