/*
 * Applies Plot3D choices to the model's PL3D record: each listed quantity is added or removed
 * according to its flag, then the sampling time and the XYZ flag are set.
 */
package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.List;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * Applies the chosen Plot3D quantities, sampling time and XYZ output flag
 * to the model's PL3D record
 *
 */
public class PL3DTask implements Task
{
  private final PyroMod d_mediator;
  private final boolean d_writeXYZ;
  private final UnitDouble d_FWI;
  /**
   * Parallel lists: entry n of d_selected is the Boolean flag for the quantity name at entry n of
   * d_quantity, so d_selected needs at least as many entries.
   */
  private final List d_quantity;
  private final List d_selected;

  public PL3DTask(PyroMod mediator, boolean writeXYZ, UnitDouble FWI,
                  ArrayList quantity, ArrayList selected)
  {
    d_mediator = mediator;
    d_writeXYZ = writeXYZ;
    d_FWI = FWI;
    d_quantity = quantity;
    d_selected = selected;
  }

  /**
   * The task cannot be undone, and undo does nothing.
   */
  public boolean canUndo()
  {
    return false;
  }

  public void undo()
  {
  }

  public int getEst()
  {
    return 0;
  }

  public void run()
  {
    d_mediator.pauseUpdates();

    new ArrayList<UnitDouble>();

    PL3DRecord pl3dRecord = d_mediator.getPL3DManager().getPL3DRecord();

    for (int n = 0; n < d_quantity.size(); n++)
    {
      boolean selected = ((Boolean)d_selected.get(n)).booleanValue();
      String quantity = (String)d_quantity.get(n);

      if (!selected) {
        pl3dRecord.removeQuantity(quantity);
      }
      else{
        pl3dRecord.addQuantity(quantity);
      }
    }

    // A null value here clears the sampling time, so the record omits DTSAM.
    pl3dRecord.setDTSam(d_FWI);
    pl3dRecord.setWriteXYZ(d_writeXYZ);

    d_mediator.resumeUpdates();
  }
}
