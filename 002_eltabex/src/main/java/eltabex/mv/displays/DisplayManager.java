/*
 * Routes domain objects to the display managers that draw them, all built here around one scene
 * and one shared display filter. The constructor creates the grid, floor, geometry and label
 * managers, reuses a given surface manager, and adds a raster manager only when requested. Each
 * collection method asks getDispManagers which managers handle an object and forwards a
 * one-element list to each. Floor changes go to the grid, geometry, label and, if present, raster
 * managers.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.IGeomSrc;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FDSObject;
import eltabex.mv.ModelScene;
import eltabex.mv.ModelView;

import melvotra.scene3d.nativebuffered.IDisplayable;

public class DisplayManager {

  private final PyroMod d_domain;
  private final ModelView d_mv;
  private final ModelScene d_scene;

  public DisplayFilter d_dispFilter;

  public GridDisplayManager d_gridDispMan;
  public FloorDisplayManager d_floorDispMan;
  public SurfaceDisplayManager d_materialDispMan;
  public GeomDisplayMgr d_geomDispMan;
  public FDSObjRastDisplayManager d_rastDispMan;
  public LabelMgr d_labelMan;

  public DisplayManager(PyroMod domain, ModelView mv, ModelScene scene, boolean rastEnabled,
      SurfaceDisplayManager surfMgr) {
    d_domain = domain;
    d_mv = mv;
    d_scene = scene;

    // One filter is passed to every manager, so a filter change notifies them all.
    d_dispFilter = new DisplayFilter();

    d_materialDispMan = surfMgr == null ? new SurfaceDisplayManager(domain) : surfMgr;
    d_gridDispMan = new GridDisplayManager(domain, scene, d_materialDispMan, mv, d_dispFilter);
    d_floorDispMan = new FloorDisplayManager(domain, scene, mv, d_dispFilter);
    d_geomDispMan = new GeomDisplayMgr(domain, scene, d_dispFilter);
    // text display manager.
    d_labelMan = new LabelMgr(domain, scene, d_geomDispMan, d_dispFilter);
    // When false, d_rastDispMan stays null, which the methods below check for.
    if (rastEnabled)
      d_rastDispMan = new FDSObjRastDisplayManager(domain, mv, scene, d_geomDispMan, d_dispFilter);
  }

  /** Restrict display of all the FDSMapped items to the current floor specified. */
  public void setCurrentFloor(Floor floor) {
    if (d_rastDispMan != null)
      d_rastDispMan.setCurrentFloor(floor);
    d_gridDispMan.setCurrentFloor(floor);
    d_geomDispMan.setCurrentFloor(floor);
    d_labelMan.setCurrentFloor(floor);
  }

  // ------------------------------------------------------------
  // Adding, removing and updating IDisplayables
  // ------------------------------------------------------------

  // TODO only return relevant display managers
  private IDisplayManager[] getDispManagers(Object o) {
    // Grid is tested first, so a grid goes only to the grid manager even if it also matches a
    // later type.
    if (o instanceof Grid) {
      return new IDisplayManager[] { d_gridDispMan };
    } else if (o instanceof FDSObject) {
      return d_rastDispMan != null ? new IDisplayManager[] { d_geomDispMan, d_rastDispMan }
          : new IDisplayManager[] { d_geomDispMan };
    } else if (o instanceof IDevice) {
      // A device gets a geometry display and a label, with the geometry manager listed first.
      return new IDisplayManager[] { d_geomDispMan, d_labelMan };
    } else if (o instanceof IGeomSrc) {
      return new IDisplayManager[] { d_geomDispMan };
    }
    return null;
  }

  public void add(Collection<?> objs) {
    for (Object o : objs) {
      for (IDisplayManager mgr : getDispManagers(o))
        mgr.addDisplays(Arrays.asList(o));
    }
  }

  public void remove(Collection<?> objs) {
    for (Object o : objs) {
      IDisplayManager[] mgrs = getDispManagers(o);
      // Managers are walked in reverse of the add order, so for a device the label manager removes
      // its display before the geometry manager does.
      for (int m = mgrs.length - 1; m >= 0; m--)
        mgrs[m].removeDisplays(Arrays.asList(o));
    }
  }

  public void removeFromScene(Collection<?> objs) {
    for (Object o : objs) {
      IDisplayManager[] mgrs = getDispManagers(o);
      for (int m = mgrs.length - 1; m >= 0; m--) {
        // An object with no display in a manager is skipped for that manager.
        IDisplayable disp = mgrs[m].getDisplay(o);
        if (disp != null)
          mgrs[m].removeFromScene(Arrays.asList(disp));
      }
    }
  }

  public void addToScene(Collection<?> objs) {
    for (Object o : objs) {
      for (IDisplayManager mgr : getDispManagers(o)) {
        IDisplayable disp = mgr.getDisplay(o);
        if (disp != null)
          mgr.addToScene(Arrays.asList(disp));
      }
    }
  }

  public Collection<IDisplayable> getDisplays(Collection<?> objs) {
    Collection<IDisplayable> displays = new ArrayList<IDisplayable>(objs.size());
    for (Object o : objs) {
      IDisplayManager[] mgrs = getDispManagers(o);
      if (mgrs.length > 0) {
        // Only the first manager is asked, so for a device this returns the geometry display, not
        // the label.
        IDisplayable disp = mgrs[0].getDisplay(o);
        if (disp != null)
          displays.add(disp);
      }
    }
    return displays;
  }

  public void updateDisplays(Collection<?> objs) {
    for (Object o : objs) {
      IDisplayManager[] mgrs = getDispManagers(o);
      if (mgrs.length > 0) {
        // As above, only the first manager updates, e.g. the geometry manager for a device or
        // raster-enabled FDSObject.
        mgrs[0].updateDisplays(Arrays.asList(o));
      }
    }
  }

  public ModelScene getScene() {
    return d_scene;
  }
}
