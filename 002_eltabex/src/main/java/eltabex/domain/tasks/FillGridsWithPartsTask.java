package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;

public class FillGridsWithPartsTask extends CompositeTask<PyroMod> {
  private final FDSComposite d_root;
  private final Collection<? extends Grid> d_grids;
  private final Particle d_particle;
  private final PartCloud.IDropletCount d_initDropCount;
  private final UnitDouble d_density;
  private final boolean d_isStatic;

  /**
   * Filled only when the task begins running. It includes the Particle Clouds group when that
   * group had to be created.
   */
  private List<IPyroObject> d_addedObjects;

  
  /**
   * The root must either be the root composite or belong to it
   * 
   * @param mediator
   * @param rootComp composite to add PartCloud object(s) to (under a 'Particle Clouds' composite)
   * @param grids
   * @param particle
   * @param initDropCount description of the droplet count to create
   * @param density cloud density
   * @param isStatic
   */
  public FillGridsWithPartsTask(PyroMod mediator, FDSComposite rootComp,
        Collection<? extends Grid> grids, Particle particle,
        PartCloud.IDropletCount initDropCount, UnitDouble density, boolean isStatic) {
    super(mediator);

    d_root = rootComp;
    d_grids = grids;
    d_particle = particle;
    d_initDropCount = initDropCount;
    d_density = density;
    d_isStatic = isStatic;

    d_addedObjects = new ArrayList<IPyroObject>();
  }

  /**
   * @see #FillGridsWithPartsTask(PyroMod, FDSComposite, Collection, Particle,
   *      PartCloud.IDropletCount, UnitDouble, boolean)
   */
  public FillGridsWithPartsTask(PyroMod mediator, Collection<? extends Grid> grids,
        Particle particle, PartCloud.IDropletCount initDropCount, UnitDouble density,
        boolean isStatic) {
    // Defaults the root to the model's obstruction composite.
    this(mediator, mediator.getObstructions(), grids, particle, initDropCount, density, isStatic);
  }

  @Override
  protected void queueBeginRuntimeTasks() {

    // With no grids, or no grid receiving droplets, nothing is added, not even the group.
    if (d_grids.isEmpty())
      return;

    List<PartCloud> clouds =
        createGridClouds(d_grids, d_particle, d_initDropCount, d_density, d_isStatic);

    if (clouds.isEmpty())
      return;

    d_addedObjects.addAll(clouds);

    // Find or create the parent composite to house clouds
    String groupName = Intl.__("Particle Clouds");
    // Looked up by the translated name, so only a group with that exact name is reused.
    FDSComposite cloudGroup = d_root.findComposite(groupName);

    // Group not found, so add a new one
    if (cloudGroup == null) {
      cloudGroup = new FDSComposite(groupName);
      addTask(d_root.taskAdd(cloudGroup));
      d_addedObjects.add(cloudGroup);
    }

    addTask(cloudGroup.taskAddAll(clouds));
  }

  public List<IPyroObject> getAddedObjects() {
    return d_addedObjects;
  }

  /**
   * @param grids
   * @param particle
   * @param initDropCount droplet count; a constant count is split among the grids by volume
   * @return one hidden part cloud per grid, skipping grids that would get no droplets
   */
  public static List<PartCloud> createGridClouds(Collection<? extends Grid> grids,
        Particle particle, PartCloud.IDropletCount initDropCount, UnitDouble density,
        boolean isStatic) {

    // Create clouds to add to obst. groups asked for
    List<PartCloud> clouds = new ArrayList<PartCloud>();

    if (initDropCount instanceof PartCloud.ConstDropletCount) {
      // Need to scale droplets count based on relative grid volumes
      Unit volUnit = SIUS.unit(UnitSystem.VOLUME);

      int totNumDrops = initDropCount.getNumDrops(null);
      UnitDouble totVolume = new UnitDouble(0.0, volUnit);

      List<UnitDouble> volumes = new ArrayList<UnitDouble>();
      for (Grid grid : grids) {
        // Volumes are stored in grid iteration order. The second loop pairs them by position, so
        // grids must iterate in the same order both times.
        UnitDouble volume = grid.getVolume();
        totVolume = totVolume.add(volume);
        volumes.add(volume);
      }

      int ix = 0;
      for (Grid grid : grids) {

        UnitDouble volume = volumes.get(ix++);
        // volFrac is this grid's share of the total volume. If every grid has zero volume, 0/0
        // gives NaN, which rounds to 0, so every grid is skipped.
        double volFrac = volume.getValue(volUnit) / totVolume.getValue(volUnit);

        // Example: 1000 drops over grids of volume 2 and 6 gives 250 and 750. Each share is
        // rounded on its own, so the sum can differ slightly from the total.
        int numDrops = (int) Math.round(totNumDrops * volFrac);

        // Part clouds cannot have 0 particles
        if (numDrops == 0)
          continue;

        // Create a new partcloud inside this bounding box
        AABox gridBounds = new AABox();
        // Each cloud fills its grid's bounding box.
        grid.getGeom().getBoundingBox(gridBounds);

        String name = getCloudName(grid, particle);
        PartCloud cloud = new PartCloud(name, particle, new AABoxGeom(gridBounds));
        cloud.setInitDrops(new PartCloud.ConstDropletCount(numDrops));

        clouds.add(cloud);
      }
    } else {
      // Only have one quantity, so do not do anything else complicated with the drop count
      for (Grid grid : grids) {

        // Create a new partcloud inside this bounding box
        AABox gridBounds = new AABox();
        grid.getGeom().getBoundingBox(gridBounds);

        String name = getCloudName(grid, particle);
        PartCloud cloud = new PartCloud(name, particle, new AABoxGeom(gridBounds));
        // Every cloud gets the same count object, not a copy.
        cloud.setInitDrops(initDropCount);

        clouds.add(cloud);
      }
    }

    // Set density and static flag, and hide the clouds
    for (PartCloud cloud : clouds) {
      cloud.setDensity(density);
      cloud.setStatic(isStatic);
      cloud.setVisible(false);
    }

    return clouds;
  }

  private static String getCloudName(Grid g, Particle p) {
    // Grids with the same name produce clouds with the same name.
    return String.format(Intl.__("%1$s %2$s cloud"), g.getName(), p.getName());
  }
}
