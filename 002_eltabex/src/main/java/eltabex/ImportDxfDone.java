package eltabex;

import java.util.Map;
import java.util.concurrent.Semaphore;

import eltabex.dxf.Dxf2Fds;
import eltabex.dxf.StatsDlg;

import melvotra.util.Task;

/**
 * Finishes a DXF import: executes the import task, resets the view, releases
 * the waiting semaphore and shows the import statistics.
 */
class ImportDxfDone implements Runnable
{
  ImportDxfDone(
    Actions.ImportDXFAction action,
    PyroMod pyMod, Task tImport, EltaBex pySim,
    Semaphore waitSema, Dxf2Fds dxf2Fds
  ) {
    this.action = action;
    this.pyMod = pyMod;
    this.tImport = tImport;
    this.pySim = pySim;
    this.waitSema = waitSema;
    this.dxf2Fds = dxf2Fds;
  }

  /**
   * Runs the import as a task through the model's task manager, then resets the view, then lets
   * the waiting thread go and shows the statistics dialog.
   */
  public void run() {
    // make task import into model.
    pyMod.getTaskManager().exec(tImport, Intl.__("Import DXF"));
    action.doResetView(pySim);
    // Released before the modal statistics dialog below, so whoever waits on waitSema is not held
    // until the user closes that dialog.
    waitSema.release();

    Map supportedMap = dxf2Fds.getSupportedCount();
    Map unsupportedMap = dxf2Fds.getUnsupportedCount();
    StatsDlg dlg = new StatsDlg(
      EltaBex.getApp_2().getMainFrame(), supportedMap, unsupportedMap
    );
    dlg.doModal();
  }

  ///////////////////////////////////////////////////////////////////////////

  final Actions.ImportDXFAction action;
  private final PyroMod pyMod;
  private final Task tImport;
  private final EltaBex pySim;
  private final Semaphore waitSema;
  private final Dxf2Fds dxf2Fds;
}
