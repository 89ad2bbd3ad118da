/*
 * Shows only the given objects. Run hides every geometry source the mediator reports, then makes
 * the selected ones visible, and undo restores each object's earlier visibility.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;

import melvotra.util.AUndoableTask;

public class FilterGeomTask extends AUndoableTask {
  private final PyroMod d_mediator;
  private final List<? extends IGeomSrc> d_selObjs;

  private List<? extends IGeomSrc> d_allObjs;
  private boolean[] d_oldVisible;

  public FilterGeomTask(PyroMod med, Collection<? extends IGeomSrc> objs) {
    d_mediator = med;
    d_selObjs = new ArrayList<IGeomSrc>(objs);
  }

  public boolean canUndo() {
    return true;
  }

  public void undo() {
    d_mediator.pauseUpdates();

    int count = 0;
    for (IGeomSrc o : d_allObjs)
      o.setVisible(d_oldVisible[count++]);

    // The snapshot is released once it is restored, so undo needs a preceding run to set it again.
    d_oldVisible = null;
    d_allObjs = null;

    d_mediator.resumeUpdates();
  }

  public int getEst() {
    return 0;
  }

  public void run() {

    // The full list and its prior visibility flags form parallel arrays by position. Undo walks
    // the same list in the same order, so entry i of d_oldVisible belongs to the i-th object.
    d_allObjs = new ArrayList<IGeomSrc>(d_mediator.getAllGeom(true));
    d_oldVisible = new boolean[d_allObjs.size()];
    d_mediator.pauseUpdates();

    int count = 0;

    for (IGeomSrc o : d_allObjs) {
      d_oldVisible[count++] = o.isVisible();
      o.setVisible(false);
    }

    for (IGeomSrc o : d_selObjs)
      o.setVisible(true);

    d_mediator.resumeUpdates();
  }
}
