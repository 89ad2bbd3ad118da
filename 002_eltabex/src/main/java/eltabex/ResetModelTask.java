/*
 * A task that resets the PyroMod's model, pausing updates before the reset and resuming them after
 * it; it reports an estimate of 1.
 */
package eltabex;

import melvotra.util.Task;

public class ResetModelTask
implements Task {

    private final PyroMod d_pyMod;

    public ResetModelTask(PyroMod pyMod) {
        d_pyMod = pyMod;
    }

    public boolean canUndo() {
        return false;
    }

    @Override
    public void undo() {
        // This task can never be undone, so with assertions enabled any call here fails.
        assert (canUndo());
    }

    public int getEst() {
        return 1;
    }

    @Override
    public void run() {
        d_pyMod.pauseUpdates();
        d_pyMod.resetModel();
        d_pyMod.resumeUpdates();
    }
};
