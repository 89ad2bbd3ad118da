/*
 * Runnable that builds the application from the command-line arguments and passes each one to
 * procArgs in order. It then shows the window and, when those arguments set a file, queues a task
 * that opens it afterwards.
 */
package eltabex;

import javax.swing.SwingUtilities;

import melvotra.util.Task;

/**
 * Class to start up EltaBex under Swing Threads.
 */
class EltaBexStarter implements Runnable {
  private final String[] args;

  EltaBexStarter(String[] ss) {
    args = ss;
  }

  public void run() {
    final EltaBex imAPyro = new EltaBex(args, true);

    for (int i = 0; i < args.length; i++) {
      imAPyro.procArgs(args[i]);
    }

    imAPyro.showApp();

    if (EltaBex.file != null) {
      Runnable openArgFile = new Runnable() {
        public void run() {
          PyroMod pyMod = imAPyro.getMediator();

          Task tsk = new OpenModelTask(imAPyro, pyMod, EltaBex.file);
          pyMod.getTaskManager().exec(tsk, Intl.__("Open EltaBex File"));
        }
      };

      SwingUtilities.invokeLater(openArgFile);
    }
  }
}
