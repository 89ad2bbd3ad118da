/*
 * Wraps exec, undo and redo in a lock on the object returned by the PyroMod's getLockObj, so these
 * task operations never overlap with other code that synchronizes on that same object.
 */
package eltabex;

import melvotra.util.Task;
import melvotra.util.TaskManager;

public class PyroTaskManager extends TaskManager {

    private final PyroMod d_pyMod;

    public PyroTaskManager(PyroMod pyMod) {
        d_pyMod = pyMod;
    }

    @Override
    public void exec(Task tsk) {
        synchronized(d_pyMod.getLockObj()) {
            super.exec(tsk);
        }
    }

    @Override
    public void exec(Task tsk, String desc) {
        synchronized(d_pyMod.getLockObj()) {
            super.exec(tsk, desc);
        }
    }

    @Override
    public void redo() {
        synchronized(d_pyMod.getLockObj()) {
            super.redo();
        }
    }

    @Override
    public void undo() {
        synchronized(d_pyMod.getLockObj()) {
            super.undo();
        }
    }
}
