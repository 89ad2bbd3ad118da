package eltabex.domain.tasks;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.Vent;

import melvotra.util.CompositeTask;

/**
 * Task to add vents found along grid boundaries to the model in a composite for better grouping.
 */
public class AddGridBoundaryVentsTask extends CompositeTask<PyroMod> {
  private static final String GRID_BOUNDARY_VENT_PARENT = "Grid Boundary Vents";

  /**
   * 
   * @param mediator
   * @param gridVentMap vents to add for each grid, each grid getting its own composite
   */
  public AddGridBoundaryVentsTask(PyroMod mediator, Map<Grid, Collection<Vent>> gridVentMap) {
    super(mediator);

    // Make sure we have a parent composite
    FDSComposite gridCompsParent =
        findComposite(mediator.getObstructions(), GRID_BOUNDARY_VENT_PARENT, 0);

    for (Map.Entry<Grid, Collection<Vent>> entry : gridVentMap.entrySet()) {
      String gridCompName = String.format(Intl.__("Vents for %s"), entry.getKey().getName());
      // A null index makes a missing per-grid composite get appended at the end of the parent.
      FDSComposite gridComp = findComposite(gridCompsParent, gridCompName, null);

      addTask(gridComp.taskAddAll(entry.getValue()));
    }
  }

  private FDSComposite findComposite(FDSComposite parent, String name, Integer insertIndex) {

    // A newly created composite is not attached yet. The insert/add task queued here attaches it
    // before the vent-adding task queued after it runs.
    FDSComposite composite = parent.findComposite(name);

    if (composite == null) {
      composite = new FDSComposite(name);

      if (insertIndex != null)
        addTask(parent.taskInsert(insertIndex, Arrays.asList(composite)));
      else
        addTask(parent.taskAdd(composite));
    }

    return composite;
  }

}
