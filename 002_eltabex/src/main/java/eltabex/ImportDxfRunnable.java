package eltabex;

import java.awt.EventQueue;
import java.io.File;

/**
 * Runnable that runs the DXF import; any failure is rethrown on the event
 * dispatch thread.
 */
class ImportDxfRunnable implements Runnable
{
  ImportDxfRunnable(Actions.ImportDXFAction action, EltaBex pySim, File f) {
    this.action = action;
    this.pySim = pySim;
    this.file = f;
  }

  public void run() {
    try {
      action.doImport(pySim, file);
    }
    catch(Throwable ee) {
      // Any Throwable, errors included, is passed to the event dispatch thread instead of ending
      // this thread, so the failure surfaces there.
      EventQueue.invokeLater(new ImportErrorReporter(this, ee));
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  final Actions.ImportDXFAction action;
  private final EltaBex pySim;
  private final File file;
}
