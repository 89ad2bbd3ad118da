/*
 * Creates a new composite named with the given description, adds it under the parent, and makes it
 * the only selection, all within one paused-updates span. canUndo is false and undo does nothing.
 */
package eltabex.domain.tasks;

import eltabex.PyroMod;
import eltabex.domain.geom.FDSComposite;

import melvotra.util.Task;

public class AddGroupTask implements Task {
  private final PyroMod d_mediator;
  private final FDSComposite d_parent;
  private final String d_description;

  public AddGroupTask(PyroMod mediator, FDSComposite parent, String desc) {
    d_mediator = mediator;
    d_parent = parent;

    d_description = desc;
  }

  public boolean canUndo() {
    return false;
  }

  public void undo() {
    // NYI
  }

  public int getEst() {
    return 0;
  }

  public void run() {
    d_mediator.pauseUpdates();

    // The child's rename and its addition to the parent run immediately as sub-tasks rather than
    // being queued.
    FDSComposite child = new FDSComposite();
    child.taskSetName(d_description).run();
    d_parent.taskAdd(child).run();

    d_mediator.getSelectionModel().clearSelection();
    d_mediator.getSelectionModel().select(child);
    d_mediator.resumeUpdates();
  }
}
