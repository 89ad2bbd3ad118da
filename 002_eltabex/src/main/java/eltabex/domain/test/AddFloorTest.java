/*
 * Checks that the Task returned by FDSComposite.taskAdd changes an obstruction's parent only when
 * run. Creating the task leaves the parent null, run() attaches it to the composite, undo()
 * detaches it, and a second run() attaches it again.
 */
package eltabex.domain.test;

import javax.vecmath.Point3d;

import junit.framework.TestCase;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Obstruction;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.Mediator;
import melvotra.util.Task;

/** A test for adding a floor to FDSComposite. */
public class AddFloorTest extends TestCase
{
  /// Members :
  private final Mediator MEDIATOR = new Mediator() {};
  /**
   * JUnit 3 builds a new TestCase instance for each test method, so every test starts with a fresh
   * composite and a parentless FLOOR1.
   */
  private final FDSComposite OWNER = new FDSComposite();
  private final FDSObject FLOOR1 =
      new Obstruction("test",
          new AABoxGeom(GeomConstants.PNT3D_ORIGIN, new Point3d(1, 1, 1), 0),
          new Surface[1]);

  /// Operations :

  public void test_do()
  {
    Task add1 = OWNER.taskAdd(FLOOR1);
    assertNull(FLOOR1.getParent());
    add1.run();
    assertNotNull(FLOOR1.getParent());
  }

  public void test_doUndo()
  {
    Task add1 = OWNER.taskAdd(FLOOR1);
    assertNull(FLOOR1.getParent());
    add1.run();
    assertNotNull(FLOOR1.getParent());
    add1.undo();
    assertNull(FLOOR1.getParent());
  }

  public void test_doUndoRedo()
  {
    Task add1 = OWNER.taskAdd(FLOOR1);
    assertNull(FLOOR1.getParent());
    add1.run();
    assertNotNull(FLOOR1.getParent());
    add1.undo();
    assertNull(FLOOR1.getParent());
    // Redo is the same task object run again after undo, not a new task from taskAdd.
    add1.run();
    assertNotNull(FLOOR1.getParent());
  }
}
