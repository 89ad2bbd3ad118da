/*
 * Task that opens a model file into the mediator. It first tries the current format and falls back
 * to converting a 2006.2 legacy file when the version is too old. It then restores the view
 * settings stored after the model. The mediator's updates are paused for the whole open and
 * resumed at the end. Every result other than success or cancellation is shown to the user as an
 * error dialog, and success is reported only after a completed open.
 */
package eltabex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import eltabex.domain.rasterization.RasterizationOptions;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.mv.ModelView;

import melvotra.gui.Application;
import melvotra.io.CopyFile;
import melvotra.util.Task;

public class OpenModelTask implements Task {
  /**
   * Result codes passed from the open helpers to run; CANCELLED means the user declined a prompt,
   * and run shows nothing for it.
   */
  public static final int SUCCEEDED = 0;
  public static final int CANCELLED = 1;
  public static final int TOO_OLD = 2;
  public static final int TOO_NEW = 3;
  public static final int FAILED = 4;

  private final EltaBex d_pySim;
  private final PyroMod d_pyMod;
  private final String d_fn;
  private boolean d_success;
  /**
   * Holds the exception caught in openModel so run can print its trace when the result is FAILED.
   */
  private Throwable d_errOpenModel = null;

  public OpenModelTask(EltaBex pySim, PyroMod pyMod, String fn) {
    d_pySim = pySim;
    d_pyMod = pyMod;
    d_fn = fn;
    d_success = false;
  }

  public boolean canUndo() {
    return false;
  }

  public void undo() {
    assert canUndo();
  }

  public int getEst() {
    return 1;
  }

  public boolean success() {
    return d_success;
  }

  public void run() {
    d_pyMod.pauseUpdates();

    // The last directory is recorded before the open, so it is kept even when the open fails.
    d_pySim.setLastDir("File.lastDir.PSMFile", new File(d_fn));

    int result = openModel();
    if (result == SUCCEEDED) {
      d_success = true;
    } else if (result == TOO_NEW) {
      showError(String.format(
          Intl.__("Could not open %s.  The file was made with a newer version of EltaBex."),
          d_fn));
    } else if (result == TOO_OLD) {
      showError(String.format(
          Intl.__("Could not open %s.  The file was made with an old version of EltaBex."),
          d_fn));
    } else if (result == FAILED) {
      if (d_errOpenModel != null) {
        d_errOpenModel.printStackTrace();
      }

      showError(String.format(
          Intl.__("Could not open %s.  The file may be corrupt."),
          d_fn));
    }

    System.gc();

    // Updates resume on every path, because openModel returns a code rather than throwing.
    d_pyMod.resumeUpdates();
  }

  private void showError(String msg) {
    JFrame parent = d_pySim.getActiveFrame();

    JOptionPane.showMessageDialog(parent,
        msg,
        Intl.__("File Error"), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * A TOO_OLD result from the current reader triggers the legacy reader, whose result replaces it;
   * a throw from either becomes FAILED.
   */
  private int openModel() {
    try {
      int result = openCurrentModel();
      if (result == TOO_OLD) {
        result = openLegacyModel_2006_2();
      }

      return result;
    } catch (Throwable t) {
      d_errOpenModel = t;
      System.out.println("[11026] " + t.getMessage());
    }

    return FAILED;
  }

  private int openCurrentModel() throws Throwable {
    EltaBexObjectInputStream ois = null;
    try {
      FileInputStream fis = new FileInputStream(d_fn);

      BufferedInputStream bis = new BufferedInputStream(fis);
      // If the object stream cannot be built, ois is still null and the finally block would not
      // close anything, so the raw file stream is closed here.
      try {
        ois = new EltaBexObjectInputStream(bis);
      } catch (Throwable t) {
        fis.close();
        throw t;
      }
      if (!ois.canOpenVersion()) {
        return TOO_OLD;
      }

      // A newer file opens only if the user answers Yes; any other answer, including closing the
      // dialog, cancels.
      if (ois.isNewer()) {
        int option = JOptionPane.showConfirmDialog(
            (EltaBex.getApp_2()).getActiveFrame(),
            String.format(
                Intl.__("This file was created with EltaBex %s, which is newer\nthan this version.  Would you like to try to open it anyway?\nNOTE: Some newer features may be lost if the file is resaved."),
                ois.getRevision()),
            Intl.__("Newer EltaBex File"),
            JOptionPane.YES_NO_OPTION);

        if (option != JOptionPane.YES_OPTION) {
          return CANCELLED;
        }
      }

      // postRead must follow openModel because the view settings come after the model in the same
      // stream.
      d_pyMod.openModel(ois, false);
      postRead(ois, ois.getVersion());

      revertToUntitledIfAutoSave();
    } catch (Throwable t) {
      // A failure while reading a newer file is reported as TOO_NEW rather than thrown; other
      // failures reach openModel and become FAILED.
      if (ois != null && ois.isNewer()) {
        return TOO_NEW;
      }

      throw t;
    } finally {
      if (ois != null) {
        try {
          ois.close();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }

    return SUCCEEDED;
  }

  private int openLegacyModel_2006_2() throws Throwable {
    eltabex.legacy_2006_2.EltaBexObjectInputStream ois = null;
    try {
      InputStream is = new BufferedInputStream(new FileInputStream(d_fn));
      try {
        ois = new eltabex.legacy_2006_2.EltaBexObjectInputStream(is);
      } catch (Throwable t) {
        is.close();
        throw t;
      }
      // When the legacy reader cannot take the version either, the result is TOO_NEW.
      if (!ois.canOpenVersion()) {
        return TOO_NEW;
      }

      if (!doBackup(d_fn)) {
        return CANCELLED;
      }

      System.out.println("Reading legacy 2006.2 file...");
      eltabex.legacy_2006_2.PyroMod data = new eltabex.legacy_2006_2.PyroMod();
      data.openModel(ois, false);

      System.out.println("Converting legacy 2006.2 file...");
      // The legacy data is converted into the current model using the fds folder under the install
      // directory.
      File dbDir = new File(Application.getApp().getInstallDir(), "fds");
      d_pyMod.fromLegacy(dbDir, data, false);

      postReadLegacy(ois, ois.getVersion());
      revertToUntitledIfAutoSave();
    } catch (Throwable t) {
      throw t;
    } finally {
      if (ois != null) {
        try {
          ois.close();
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }

    return SUCCEEDED;
  }

  /**
   * Asks whether to back up the file before conversion. Yes returns 0, equal to OK_OPTION, and
   * copies the file to the same name plus .bak, returning false if the copy fails. No returns 1,
   * equal to YES_NO_CANCEL_OPTION, and continues without a backup. Cancel or closing the dialog
   * returns false, which cancels the open.
   */
  private boolean doBackup(String fn) {
    final int YES_NO_CANCEL = JOptionPane.YES_NO_CANCEL_OPTION;
    final int OK = JOptionPane.OK_OPTION;

    String title = Intl.__("Create Backup File");
    String msg = Intl.__("This model was made with a previous version of EltaBex.\n" +
        "Some data may be lost during the conversion process.\n" +
        "Would you like to create a backup of the original data?");

    JFrame parent = d_pySim.getActiveFrame();
    int val = JOptionPane.showConfirmDialog(parent, msg, title, YES_NO_CANCEL);

    if (val == OK) {
      File orig = new File(fn);
      File backup = new File(fn + ".bak");

      try {
        CopyFile.copy(orig, backup);

        String confTitle = Intl.__("Success");
        String confMsg = Intl.__("Backup created: " + backup.getName());
        int type = JOptionPane.INFORMATION_MESSAGE;
        JOptionPane.showMessageDialog(parent, confMsg, confTitle, type);

        return true;
      } catch (IOException e) {
        e.printStackTrace();

        String errTitle = Intl.__("Error");
        String errMsg = Intl.__("EltaBex has encountered an error while trying to \n"
            + "create the backup file.  Open operation aborted. \n"
            + "Error details:\n")
            + e.getLocalizedMessage();
        int type = JOptionPane.ERROR_MESSAGE;
        JOptionPane.showMessageDialog(parent, errMsg, errTitle, type);

        return false;
      }
    } else if (val == YES_NO_CANCEL) {
      return true;
    }

    return false;
  }

  /**
   * Files whose name starts with ~ are treated as autosaves, so the window gets no filename and
   * the MRU list is left alone. With / as separator, /models/~plan.psm gives name ~plan.psm; with
   * no separator, lastSep is -1 and the whole string is used.
   */
  private void revertToUntitledIfAutoSave() {
    int lastSep = d_fn.lastIndexOf(File.separatorChar);

    String name = d_fn.substring(lastSep + 1);

    if (name.startsWith("~")) {
      d_pySim.setFilename(null);
    } else {
      d_pySim.getMRUMenu().usedFile(d_fn);
      d_pySim.setFilename(d_fn);
    }

    d_pyMod.getEvents().changed(d_pyMod, new Object[] {PyroMod.EVT_FILENAME_CHANGED, PyroMod.EVT_MODEL_CHANGED});
  }

  /**
   * Reads the trailing legacy settings in stream order, each only from the version that wrote it.
   * Snap spacing comes from 7 and background-image visibility from 11, otherwise on. A snapping
   * grid comes from 18, and its presence selects the model-grid snapper instead of the sketch
   * grid.
   */
  private void postReadLegacy(ObjectInputStream ois, int ver)
      throws IOException, ClassNotFoundException {
    if (ver >= 7) {
      double data = ois.readDouble();
      d_pySim.setSnapToSpacing(data);
    }

    if (ver >= 11) {
      boolean on = ois.readBoolean();

      ModelView mv = d_pySim.getModelView();
      mv.getShowBGImagesAction().setSelected(on);
    } else {
      // Show BG images by default.
      ModelView mv = d_pySim.getModelView();
      mv.getShowBGImagesAction().setSelected(true);
    }

    if (ver >= 18) {
      Grid snappingGrid = (Grid)ois.readObject();
      // The snapper depends on whether a snapping grid was saved.
      int snapper = snappingGrid == null ? ModelView.SNAPPER_SKETCH_GRID : ModelView.SNAPPER_MODEL_GRIDS;
      d_pySim.get3DView().setActiveSnapper(snapper);
    } else {
      d_pySim.get3DView().setActiveSnapper(ModelView.SNAPPER_SKETCH_GRID);
    }
  }

  /**
   * Reads a current file's trailing settings in written order: snap spacing, background-image
   * visibility, the snapper, then rasterization options. Before version 29 the snapper is derived
   * from a stored grid, with null meaning the sketch grid. Before 32 no options are stored, so a
   * default RasterizationOptions is set.
   */
  private void postRead(ObjectInputStream ois, int ver)
      throws IOException, ClassNotFoundException {
    assert ver > 19;

    d_pySim.setSnapToSpacing(ois.readDouble());

    ModelView mv = d_pySim.getModelView();
    mv.getShowBGImagesAction().setSelected(
        ois.readBoolean());

    int snapper;
    if (ois instanceof EltaBexObjectInputStream &&
        ((EltaBexObjectInputStream)ois).getVersion() < 29) {
      // NOTE: Older files store a grid instead of the snapper.
      eltabex.domain.Grid grid = (eltabex.domain.Grid)ois.readObject();
      snapper = grid == null ? ModelView.SNAPPER_SKETCH_GRID : ModelView.SNAPPER_MODEL_GRIDS;
    } else {
      snapper = ois.readInt();
    }

    d_pySim.get3DView().setActiveSnapper(snapper);

    if (ver < 32) {
      RasterizationOptions rastOptions = new RasterizationOptions();
      d_pySim.getMediator().getRasterizations().setRastProps(rastOptions);
    } else {
      RasterizationOptions rastOptions =
          (RasterizationOptions)ois.readObject();
      d_pySim.getMediator().getRasterizations().setRastProps(rastOptions);
    }
  }
}
