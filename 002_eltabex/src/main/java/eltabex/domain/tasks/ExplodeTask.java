/*
 * Splits grouped geometry of obstructions and holes into separate objects. For each object that
 * actually splits, it queues a parent task that swaps the original for its pieces. Each piece is a
 * clone of the original holding one sub-geometry and its share of the colors, and a decorator
 * gives obstructions their share of the surfaces in the same order. A single piece replaces the
 * original directly, while several pieces are first gathered into a new composite named after it.
 * Other object types, and geometry that cannot explode, contribute no task.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

import lombok.SneakyThrows;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;

import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.util.CompositeTask;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public class ExplodeTask extends CompositeTask<PyroMod> {

  private static interface Decorator<T extends FDSObject> {

    void begin(T obj);

    void decorateNext(T newObj);
  }

  private static class EmptyDecorator<T extends FDSObject> implements Decorator<T> {

    public void begin(T obj) {}

    public void decorateNext(T newObj) {}
  }

  /**
   * Surfaces map sequentially onto the exploded obstructions
   */
  private static class ObstDecorator implements Decorator<IObstruction> {
    /**
     * Surfaces of the object being exploded and the offset of the next unused one; begin resets
     * both.
     */
    private Surface[] d_surfs;
    private int d_surfIx;

    public void begin(IObstruction obj) {
      d_surfs = obj.getSurfaces();
      d_surfIx = 0;
    }

    public void decorateNext(IObstruction newObj) {

      // Pass the appropriate surface array to each obstruction
      int numSurfs = newObj.getGeom().getNumPrims(1);

      // Get sublist for sub-surfaces
      final Surface[] subSurfs = subArray(Surface.class, d_surfs, d_surfIx, numSurfs);

      // The offset advances by each piece's surface count, so pieces take consecutive runs: with
      // counts 6 and 6, the first piece gets surfaces 0-5 and the second gets 6-11.
      d_surfIx += numSurfs;

      newObj.setSurfaces(subSurfs);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T> T[] subArray(Class<T> clazz, T[] baseArray, int offset, int count) {
    // A one-element array is handed whole to every piece instead of being sliced, so a single
    // color or surface applies to all parts.
    if (baseArray.length == 1)
      return baseArray;

    T[] newArray = (T[]) Array.newInstance(clazz, count);
    for (int i = 0; i < count; ++i)
      newArray[i] = baseArray[offset + i];
    return newArray;
  }

  public ExplodeTask(PyroMod mediator, Collection<? extends FDSObject> objs) {
    super(mediator);

    enqueueTasks(objs);
  }

  private void enqueueTasks(Collection<? extends FDSObject> d_objects) {
    ObstDecorator obstDec = new ObstDecorator();
    EmptyDecorator<IHole> holeDec = new EmptyDecorator<IHole>();

    for (FDSObject obj : d_objects) {
      // EmptyTask.INSTANCE marks objects with nothing to do; these are filtered out below rather
      // than queued.
      Task t = EmptyTask.INSTANCE;

      if (obj instanceof IObstruction)
        t = explode((IObstruction) obj, obstDec);
      else if (obj instanceof IHole)
        t = explode((IHole) obj, holeDec);
      
      if (!(t instanceof EmptyTask))
        addTask(t);
    }
  }

  @SneakyThrows
  private static <T extends FDSObject> Task explode(T obj, Decorator<T> decorator) {
    IGeom geom = obj.getGeom();

    // Collapse nested transforms into a single transform before exploding
    Matrix4d xform = null;
    // Nested transforms are collapsed, so explode receives one matrix plus the inner geometry;
    // xform stays null for untransformed geometry.
    if (geom instanceof TransformedGeom) {
      TransformedGeom tg = (TransformedGeom) geom;
      tg = TransformedGeom.collapse(tg);

      xform = tg.xform;
      geom = tg.geom;
    }

    if (geom instanceof GeomGroup && ((GeomGroup) geom).canExplode()) {

      // The prim count is used only as the list's initial capacity.
      List<IGeom> resultGeom = new ArrayList<IGeom>(geom.getNumPrims(7));
      geom.explode(resultGeom, xform, 0);

      Color[] colors = obj.getColors();
      int colorIx = 0;

      // Decorator is now left holding sub-surfaces
      decorator.begin(obj);

      List<T> newObjs = new ArrayList<T>(resultGeom.size());

      for (IGeom geomObj : resultGeom) {

        // Get sublist for sub-obstruction
        int numColors = geomObj.getNumPrims(7);
        // Colors are consumed in consecutive runs, the same way surfaces are, with each piece
        // taking as many as its own count.
        Color[] subColors = subArray(Color.class, colors, colorIx, numColors);

        colorIx += numColors;

        // Each piece starts as a clone so it keeps the original's other settings; its geometry,
        // colors and surfaces are then overwritten.
        @SuppressWarnings("unchecked")
        T newObj = (T) obj.clone();
        newObj.setGeom(geomObj);
        newObj.setColors(subColors);

        // Pass the appropriate sub-object to each obstruction
        decorator.decorateNext(newObj);

        newObjs.add(newObj);
      }

      if (newObjs.size() == 1) {
        return obj.getParent().taskRemove(obj, newObjs.get(0));
      }

      FDSComposite group = new FDSComposite(obj.getName());
      // The new group is filled right away, outside any undo, because it is not yet in the model;
      // only the parent swap is returned as a task.
      group.taskAddAll(newObjs).run();

      return obj.getParent().taskRemove(obj, group);
    }
    
    return EmptyTask.INSTANCE;
  }
}
