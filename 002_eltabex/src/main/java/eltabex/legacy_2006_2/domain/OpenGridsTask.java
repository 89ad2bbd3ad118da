package eltabex.legacy_2006_2.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.UnitPoint3D;
import eltabex.legacy_2006_2.geom.Geometry;
import eltabex.legacy_2006_2.melvotra.util.CompositeTask;

/**
 * This task creates open vents on the six boundary faces of each given grid
 *
 */
public class OpenGridsTask extends CompositeTask
{
  private static final String GRID_BOUNDARY_VENT_PARENT = "Grid Boundary Vents";
  private final Collection<? extends Grid> d_grids;
  private final PyroMod d_mediator;

  public OpenGridsTask(PyroMod mediator, Collection<? extends Grid> grids)
  {
    super(mediator);
    d_grids = grids;
    d_mediator = mediator;
  }

  protected void queueBeginRuntimeTasks()
  {
    //if there are no valid selected grids, just return and do nothing
    if (d_grids.isEmpty()) {
      // An empty collection queues no tasks, so running this task changes nothing.
      return;
    }

    Unit lu = Geometry.GEOM_LENGTH_UNIT;

    //get a material object that represents an open mesh
    MaterialList mats = d_mediator.getMaterials();
    Material openMat = mats.get("OPEN");

    //for each distinct grid, create six vents on the surfaces of the grid
    List<FDSComposite> addedObsts = new ArrayList<FDSComposite>(d_grids.size());
    for (Grid g : d_grids)
    {
    	Point3d min = g.getMinPoint().getPoint3dValue(lu);
		Point3d max = g.getMaxPoint().getPoint3dValue(lu);
		
		// Each vent is a flat box with one axis pinned to the grid's min or max and spanning the
		// other two. Here both corners use min.x.
		Vent v1 = new Vent(
				new UnitPoint3D(min.x, min.y, min.z, lu),
				new UnitPoint3D(min.x, max.y, max.z, lu),
				"Vent Min X for "+g.getName(),
				openMat);
		Vent v2 = new Vent(
				new UnitPoint3D(max.x, min.y, min.z, lu),
				new UnitPoint3D(max.x, max.y, max.z, lu),
				"Vent Max X for "+g.getName(),
				openMat);
		Vent v3 = new Vent(
				new UnitPoint3D(min.x, min.y, min.z, lu),
				new UnitPoint3D(max.x, min.y, max.z, lu),
				"Vent Min Y for "+g.getName(),
				openMat);
		Vent v4 = new Vent(
				new UnitPoint3D(min.x, max.y, min.z, lu),
				new UnitPoint3D(max.x, max.y, max.z, lu),
				"Vent Max Y for "+g.getName(),
				openMat);
		Vent v5 = new Vent(
				new UnitPoint3D(min.x, min.y, min.z, lu),
				new UnitPoint3D(max.x, max.y, min.z, lu),
				"Vent Min Z for "+g.getName(),
				openMat);
		Vent v6 = new Vent(
				new UnitPoint3D(min.x, min.y, max.z, lu),
				new UnitPoint3D(max.x, max.y, max.z, lu),
				"Vent Max Z for "+g.getName(),
				openMat);
		
		v1.setVisible(false);
		v2.setVisible(false);
		v3.setVisible(false);
		v4.setVisible(false);
		v5.setVisible(false);
		v6.setVisible(false);		

		FDSComposite parent =new FDSComposite("Vents for "+g.getName());
		// The six vents are added to the new per-grid composite at once because it is not in the
		// model yet. Only attaching it to the model is queued.
		parent.taskAddAll(Arrays.asList(new Vent[]{v1,v2,v3,v4,v5,v6})).run();
		addedObsts.add(parent);
    }


    //find the parent, if it exists
    FDSComposite ventsParent = null;
    // Only a top-level composite whose name exactly matches is reused, and only the first one
    // found.
    for (FDSObject obj : d_mediator.getObstructions())
    {
      if (!(obj instanceof FDSComposite)) 
    	  continue;
      
      if (!obj.getName().equals(GRID_BOUNDARY_VENT_PARENT)) 
    	  continue;
      
      ventsParent = (FDSComposite)obj;
      addTask(ventsParent.taskAddAll(addedObsts));
      break;
    }

    //if the parent did not exist, create a new one
    if (ventsParent == null){
    	ventsParent = new FDSComposite(GRID_BOUNDARY_VENT_PARENT);
    	ventsParent.taskAddAll(addedObsts).run();
    	// A newly created parent is inserted at index 0 of the obstructions.
    	addTask(d_mediator.getObstructions().taskAdd(ventsParent,0));
    }
    
    //finally, select the vents that were added,
    //e.g. so that they will be brought into view
    addTask(new SelectTask(d_mediator,addedObsts));
  }
}
