/*
 * Renames an object through the subclass's getName and setName hooks, and restores the previous
 * name on undo.
 */
package eltabex.domain.tasks;

import melvotra.util.Task;

/**
 * Sets the name of a Pyro-object.
 */
public abstract class ASetNameTask implements Task {

  protected abstract String getName();

  protected abstract void setName(String name);

  private final String d_newName;
  private String d_oldName;

  public ASetNameTask(String newName) {
    d_newName = newName;
  }

  @Override
  public boolean canUndo() {
    return true;
  }

  @Override
  public int getEst() {
    return 0;
  }

  @Override
  public void undo() {
    setName(d_oldName);
  }

  @Override
  public void run() {
    // The old name is captured when the task runs rather than when it is built, so undo restores
    // the name that was current just before the rename.
    d_oldName = getName();
    setName(d_newName);
  }

}
