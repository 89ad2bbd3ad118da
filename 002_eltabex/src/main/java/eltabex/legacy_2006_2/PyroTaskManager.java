package eltabex.legacy_2006_2;

import eltabex.legacy_2006_2.melvotra.util.TaskManager;

import melvotra.util.Task;

/** The undo history of a 2006 model; tasks run while holding the model's lock. */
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
