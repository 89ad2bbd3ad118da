package eltabex.domain.test;

import java.awt.Color;

import junit.framework.TestCase;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;

/** Tests the SurfaceManager class. */
public class SurfListTest extends TestCase
{
  /// Members :

  private Surface[] d_mats = new Surface[NUM_MATS];
  private String[] d_names = new String[NUM_MATS];

  /**
   * This is a compile-time constant, so the array initializers above can use it even though they
   * appear first.
   */
  private static final int NUM_MATS = 5;
  private SurfaceManager d_list;

  /**
   * The surfaces are built once per test instance. setUp replaces only the manager.
   */
  public SurfListTest(String name)
  {
    super(name);
    for (int i = 0; i < NUM_MATS; ++i)
    {
      d_names[i] = "Material_"+i;
      // Gives gray levels i/5 in the range 0 to 1, for example 0.0 for i = 0 and 0.8 for i = 4.
      Color color = new Color(i / (float)NUM_MATS, i / (float)NUM_MATS, i / (float)NUM_MATS);

      d_mats[i] = new Surface(d_names[i], color, null);
    }
  }

  @Override
  protected void setUp()
  {
    // A new manager already holds 4 surfaces, INERT among them.
    d_list = new SurfaceManager();
  }

  protected void tearDown()
  {
    d_list = null;
    System.gc();
  }

  /**
   * The clone acts as a child. Adding 5 surfaces gives it 9 (4 + 5), while the parent keeps 4.
   */
  public void test_allCount()
  {
    assertEquals(4,d_list.size());
    // Make sure the parent is not changed.
    SurfaceManager childList = (SurfaceManager)d_list.clone();
    for (int i = 0; i < NUM_MATS; ++i)
      childList.taskAdd(d_mats[i]).run();

    assertEquals(9,childList.size());
    assertEquals(4,d_list.size());    
  }

  public void testSingleLevelAddGet_empty()
  {
    assertEquals(null,d_list.get(d_names[0]));
  }

  public void testSingleLevelAddGet_single()
  {
    // Add an object that the list will be able to contain.
    d_list.taskAdd(d_mats[0]).run();

    assertEquals(d_mats[0],d_list.get(d_names[0]));
  }

  public void testSingleLevelAddGet_multi()
  {
    // Add a bunch of objects that the list will be able to contain.
    for (int i = 0; i < NUM_MATS; ++i)
      d_list.taskAdd(d_mats[i]).run();

    for (int i = 0; i < NUM_MATS; ++i)
      assertEquals(d_mats[i],d_list.get(d_names[i]));
  }

  public void testMultiLevelAddGet_single()
  {
    // Add an object that the list will be able to contain.
    d_list.taskAdd(d_mats[0]).run();

    // A clone made after an add still returns the parent's surface by name.
    SurfaceManager child = (SurfaceManager)d_list.clone();

    assertEquals(d_mats[0],child.get(d_names[0]));
  }

  public void testMultiLevelAddGet_complex()
  {
    // Add a bunch of objects that the parent list will be able to contain.
    for (int i = 0; i < 3; ++i)
      d_list.taskAdd(d_mats[i]).run();

    // The first 3 surfaces go to the parent and the last 2 only to the child.
    SurfaceManager child = (SurfaceManager)d_list.clone();
    // Add other objects.
    for (int i = 3; i < NUM_MATS; ++i)
      child.taskAdd(d_mats[i]).run();

    for (int i = 3; i < NUM_MATS; ++i)
      assertEquals(d_mats[i],child.get(d_names[i]));
  }

  public void testRemove()
  {
    // Add a bunch of objects that the list will be able to contain.
    for (int i = 0; i < NUM_MATS; ++i)
      d_list.taskAdd(d_mats[i]).run();

    // taskRemove needs a replacement surface. INERT is used.
    Surface inert = d_list.get((Object)"INERT");

    // Point where to start removing from.
    int remove = 0;
    // Removes from the first, then the last, then the middle index. Each time, only the removed
    // names must stop resolving.
    d_list.taskRemove(d_mats[remove], inert).run();

    // Rest should be fine.
    for (int i = 0; i < NUM_MATS; ++i)
    {
      if (i != remove)
        assertEquals(d_mats[i],d_list.get(d_names[i]));
      else
        assertEquals(null,d_list.get(d_names[i]));
    }

    // Remove another.
    remove = 4;
    d_list.taskRemove(d_mats[remove],inert).run();

    // Rest should be fine.
    for (int i = 0; i < NUM_MATS; ++i)
    {
      if (i != remove && i != 0)
        assertEquals(d_mats[i],d_list.get(d_names[i]));
      else
        assertEquals(null,d_list.get(d_names[i]));
    }

    // Remove a third.
    remove = 2;
    d_list.taskRemove(d_mats[remove],inert).run();

    // Rest should be fine.
    for (int i = 0; i < NUM_MATS; ++i)
    {
      // NUM_MATS - 1 is index 4, removed in the step before.
      if (i != remove && i != 0 && i != (NUM_MATS - 1))
        assertEquals(d_mats[i],d_list.get(d_names[i]));
      else
        assertEquals(null,d_list.get(d_names[i]));
    }
  }
}
