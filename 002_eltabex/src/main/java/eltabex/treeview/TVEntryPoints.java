/*
 * Maps each class of model object shown in the project tree to a TVEntryPoint adapter that
 * supplies that object's name, icon, parent, children, rename permission and drop handling. The
 * static registry is filled once below. ep(Class) looks up the exact class first, falls back to
 * theUtil.findObjectForClass and stores that answer under the queried class. RootEP fixes the nine
 * top-level rows. One of those rows is a synthetic ResultsNode that groups the statistics and
 * slice managers. The drop handlers use allOfType to accept only the right element type, and they
 * use isOwnParent, which walks getParent links through these same entry points, to refuse moves
 * that would form a cycle.
 */
package eltabex.treeview;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreePath;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.GridList;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.IDevice;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.geom.Vent;
import eltabex.domain.managers.APyroManager;
import eltabex.domain.output.IMeasurementStat;
import eltabex.domain.output.Slice;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.tasks.ReorderObjectsTask;
import eltabex.domain.zones.Zone;
import eltabex.domain.zones.ZoneMgr;
import eltabex.gui.guiUtil;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.TransformedGeom;
import melvotra.geometry.objs.WallGeom;
import melvotra.gui.DecoratedIcon;
import melvotra.util.SortCache;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Entry points for all PyroMod objects placed in a tree view.
 */
public class TVEntryPoints
{
  /**
   * Small overlay that newMgrIcon paints onto the icon of a manager node, so container rows look
   * different from the items they hold.
   */
  private static final Icon s_mgrIcon = guiUtil.loadEltaBexIcon("manager8.png", 8);
  /**
   * Registry keyed by model class. It is filled in the static block and also written by ep(Class)
   * on every lookup that misses the exact key, so it can grow as new concrete classes are queried.
   */
  private static final Map<Class,TVEntryPoint> s_entryPoints =
    new HashMap<Class, TVEntryPoint>();
  /**
   * One shared instance. RootEP returns it as a child, and StatMgrEP and SliceMgrEP return it as
   * their parent. isDescendent compares by identity, so every one of these must be the same
   * object.
   */
  private static final ResultsNode RESULTS_NODE = new ResultsNode();

  static{
    // A few keys are interfaces or base types (IDevice, IMeasurementStat, FDSObject,
    // FDSComposite). Concrete objects of those types reach their entry point through the fallback
    // lookup in ep(Class) rather than by an exact key match.
    s_entryPoints.put(PyroMod.class, new RootEP());
    s_entryPoints.put(MaterialManager.class, new MatlMgrEP());
    s_entryPoints.put(Material.class, new MatlEP());
    s_entryPoints.put(ReactionList.class, new ReacMgrEP());
    s_entryPoints.put(Reaction.class, new ReacEP());
    s_entryPoints.put(SurfaceManager.class, new SurfaceMgrEP());
    s_entryPoints.put(Surface.class, new SurfaceEP());
    s_entryPoints.put(DeviceManager.class, new DevcMgrEP());
    s_entryPoints.put(IDevice.class, new DevcEP());
    s_entryPoints.put(ControlMgr.class, new CtrlMgrEP());
    s_entryPoints.put(ControlBridge.class, new CtrlEP());
    s_entryPoints.put(GridList.class, new GridMgrEP());
    s_entryPoints.put(Grid.class, new GridEP());
    s_entryPoints.put(ZoneMgr.class, new ZoneMgrEP());
    s_entryPoints.put(Zone.class, new ZoneEP());
    s_entryPoints.put(FDSComposite.class, new CompositeMgrEP());
    s_entryPoints.put(FDSObject.class, new FDSObjEP());
    s_entryPoints.put(ResultsNode.class, new ResultsNodeEP());
    s_entryPoints.put(StatisticMgr.class, new StatMgrEP());
    s_entryPoints.put(IMeasurementStat.class, new StatisticEP());
    s_entryPoints.put(SliceList.class, new SliceMgrEP());
    s_entryPoints.put(Slice.class, new SliceEP());
  }
  
  //==============================================================================
  /**
  Find an entry point for an object of type <c>clazz</c>.
  */
  //==============================================================================
  public static <T> TVEntryPoint<T> ep(Class<T> clazz)
  {
    // The cast is unchecked. Each entry is registered under the class it is parameterized on, and
    // that is what makes the cast hold.
    TVEntryPoint<T> ep = (TVEntryPoint<T>)s_entryPoints.get(clazz);
    if (ep == null) {
      // When the exact class has no entry, the search is delegated to theUtil.findObjectForClass
      // over the registry. Its result is stored under clazz so the next lookup for the same class
      // hits the map directly.
      ep = (TVEntryPoint<T>)theUtil.findObjectForClass(s_entryPoints, clazz);
      s_entryPoints.put(clazz, ep);
    }
    return ep;
  }
  
  //==============================================================================
  public static <T> TVEntryPoint<T> ep(T obj)
  {
    // Resolution uses the runtime class, not the static type T. A Vent instance therefore resolves
    // through the fallback to the entry registered for its matching supertype.
    if (obj == null)
      return null;
    else
      return (TVEntryPoint<T>)ep(obj.getClass());
  }
  
  //==============================================================================
  // Private methods
  //==============================================================================
  
  /**
  Return true if any of the paths are a parent of or equal to <c>target</c>.
  */
  private static boolean isOwnParent(PyroMod md, List<TreePath> paths, Object target)
  {
    // Only the last component of each selected path is tested. Example: dropping a selection
    // containing composite A onto B, where B is inside A, makes isDescendent(md, A, B) true, so
    // the result is true.
    for (TreePath path : paths) {
      Object member = path.getLastPathComponent();
      if (isDescendent(md, member, target))
        return true;
    }
    return false;
  }
  
  //==============================================================================
  /**
  Returns true if parent is the same or an ancestor of "child".
  */
  //==============================================================================
  private static boolean isDescendent(PyroMod md, Object parent, Object child)
  {
    // Climbs from child toward the root through each object's entry point getParent. The walk ends
    // at null, which RootEP returns for the model itself. Example: if B's getParent gives A, then
    // isDescendent(md, A, B) sees B != A, steps to A, and returns true.
    while (child != null) {
      // Identity comparison, not equals, so two distinct but equal objects are never treated as
      // the same node.
      if (parent == child)
        return true;
      TVEntryPoint ep = TVEntryPoints.ep(child);
      // An object with no registered entry point cannot be walked further, so it is treated as not
      // descended.
      if (ep == null)
        return false;
      child = ep.getParent(md, child);
    }
    return false;
  }
  
  //==============================================================================
  /**
  Return true if all of the paths (i.e. the last item in the TreePath) are
  of class type.
  */
  //==============================================================================
  private static boolean allOfType(List<TreePath> paths, Class type)
  {
    // An empty selection passes trivially and returns true. The drop handlers then have nothing to
    // move.
    for (TreePath path: paths) {
      Object obj = path.getLastPathComponent();
      if (!type.isInstance(obj))
        return false;
    }
    return true;
  }
  
  //==============================================================================
  /**
  Add a small 'manager' icon to the icon so it will be obvious that the object
  is a manager.
  */
  //==============================================================================
  private static Icon newMgrIcon(Icon baseIcon)
  {
    // A missing base icon yields null rather than a decorated icon with nothing underneath.
    if (baseIcon == null)
      return null;
    else
      return new DecoratedIcon(baseIcon, s_mgrIcon, 3);
  }

  //==============================================================================
  // Inner classes
  //==============================================================================

  //==============================================================================
  public static class RootEP extends TVEntryPoint<PyroMod>{
    /**
     * These row indexes must stay in the same order as the list built in getChildren and the cases
     * in getChild. Reordering one without the others would show rows that disagree with index
     * lookups.
     */
    public static final int ROW_GRIDS   = 0;
    public static final int ROW_ZONES   = 1;
    public static final int ROW_REACS   = 2;
    public static final int ROW_MATS    = 3;
    public static final int ROW_SURFS   = 4;
    public static final int ROW_DEVICES = 5;
    public static final int ROW_CONTROLS= 6;
    public static final int ROW_RESULTS = 7;
    public static final int ROW_OBSTR   = 8;
    public static final int NUM_ROWS    = 9;
    
    /**
     * The root row gets an empty label.
     */
    public String getName(PyroMod md, PyroMod obj) {return "";}
    /**
     * The root belongs to the model only when it is that very model instance.
     */
    public boolean objectInModel(PyroMod md, PyroMod obj) {return (obj == md);}
    public boolean isLeaf(PyroMod md, PyroMod obj) {return false;}
    
    /**
     * The list order is ROW_GRIDS through ROW_OBSTR. RESULTS_NODE sits at index 7 as a stand-alone
     * grouping row with no model object behind it.
     */
    public Collection<?> getChildren(PyroMod md, PyroMod obj) {
      return Arrays.asList(new Object[] {
            obj.getGridManager(),
            obj.getZoneMgr(),
            obj.getReactions(),
            obj.getMaterialMgr(),
            obj.getSurfaceMgr(),
            obj.getDevices(),
            obj.getControls(),
            RESULTS_NODE,
            obj.getObstructions()
        });
    }
    
    /**
     * getChild and getNumChildren answer by fixed index, so no index cache is requested for the
     * root.
     */
    public boolean cacheIndexes(PyroMod md, PyroMod obj){return false;}
    
    public Object getChild(PyroMod md, PyroMod obj, int index) {
      switch(index){
        case ROW_GRIDS:    return obj.getGridManager();
        case ROW_ZONES:    return obj.getZoneMgr();
        case ROW_REACS:    return obj.getReactions();
        case ROW_MATS:     return obj.getMaterialMgr();
        case ROW_SURFS:    return obj.getSurfaceMgr();
        case ROW_DEVICES:  return obj.getDevices();
        case ROW_CONTROLS: return obj.getControls();
        case ROW_RESULTS:  return RESULTS_NODE;
        case ROW_OBSTR:    return obj.getObstructions();
        // An index outside 0..8 trips the assertion when assertions are enabled. Otherwise control
        // falls through to the null return below.
        default:           assert(false);
      }
      return null;
    }
    
    public int getNumChildren(PyroMod md, PyroMod obj){return NUM_ROWS;}
    /**
     * A null parent is what stops the upward walk in isDescendent.
     */
    public Object getParent(PyroMod md, PyroMod obj){return null;}
    
  };
  
  //==============================================================================
  public static class MatlMgrEP extends TVEntryPoint<MaterialManager>
  {
    /**
     * Reuses the surface image but adds the manager overlay, so the Materials row differs from
     * individual material rows that use the plain image.
     */
    public static final Icon ICON_MATLDB = newMgrIcon(
      guiUtil.loadEltaBexIcon("surf.png"));
    
    /**
     * Every top-level manager reports the model itself as its parent, which matches RootEP listing
     * it as a child.
     */
    public Object getParent(PyroMod md, MaterialManager obj) {return md;}
    public String getName(PyroMod md, MaterialManager obj) {return Intl.__("Materials");}
    protected Icon getIcon(PyroMod md, MaterialManager obj) {return ICON_MATLDB;}
    public boolean objectInModel(PyroMod md, MaterialManager obj) {
      // Membership is an identity test against the model's own manager, so a manager taken from
      // another model is rejected.
      return md.getMaterialMgr() == obj;
    }
  };
  
  //==============================================================================
  public static class MatlEP extends TVEntryPoint<Material>
  {
    public static final Icon ICON = guiUtil.loadEltaBexIcon("surf.png");
    public Object getParent(PyroMod md, Material obj) {return md.getMaterialMgr();}
    protected Icon getIcon(PyroMod md, Material obj) {return ICON;}
    public boolean objectInModel(PyroMod md, Material obj) {
      // A material is in the model only while its manager still returns an existing entry for it.
      // A removed material yields null and is reported absent.
      return md.getMaterialMgr().getExisting(obj) != null;
    }
  };
  
  //==============================================================================
  public static class ReacMgrEP extends TVEntryPoint<ReactionList>{
    public static final Icon ICON_REACT = newMgrIcon(
      guiUtil.loadEltaBexIcon("reaction16.gif"));
    
    public Object getParent(PyroMod md, ReactionList obj) {return md;}
    public String getName(PyroMod md, ReactionList obj){return Intl.__("Reactions");}
    protected Icon getIcon(PyroMod md, ReactionList obj) {return ICON_REACT;}
    public boolean objectInModel(PyroMod md, ReactionList obj){
      return obj == md.getReactions();
    }
  };
  
  //==============================================================================
  public static class ReacEP extends TVEntryPoint<Reaction>
  {
    private static Icon ICON = guiUtil.loadEltaBexIcon("reaction16.gif");
    
    public ReacEP(){}
    
    public Object getParent(PyroMod md, Reaction obj){return md.getReactions();}
    
    /**
     * Active reactions are shown in bold. All others use the base font from TVEntryPoint.
     */
    public Font getBaseFont(PyroMod md, Reaction obj){
      if (obj.isActive())
        return s_bold;
      else
        return super.getBaseFont(md, obj);
    }
    
    protected Icon getIcon(PyroMod md, Reaction obj){return ICON;}
    public boolean objectInModel(PyroMod md, Reaction obj){
      return md.getReactions().getExisting(obj) != null;
    }
  };
  
  //==============================================================================
  public static class SurfaceMgrEP extends TVEntryPoint<SurfaceManager>{
    public static final Icon ICON_SURFDB = newMgrIcon(
      guiUtil.loadEltaBexIcon("surf2a.gif"));
    public Object getParent(PyroMod md, SurfaceManager obj) {return md;}
    public String getName(PyroMod md, SurfaceManager obj){return Intl.__("Surfaces");}
    protected Icon getIcon(PyroMod md, SurfaceManager obj) {return ICON_SURFDB;}
    public boolean objectInModel(PyroMod md, SurfaceManager obj){
      return md.getSurfaceMgr() == obj;
    }
  };
  
  //==============================================================================
  public static class SurfaceEP extends TVEntryPoint<Surface>
  {
    public static final Icon DEF_ICON = guiUtil.loadEltaBexIcon("surf2a.gif");
    
    public Object getParent(PyroMod md, Surface obj){return md.getSurfaceMgr();}
    public Font getBaseFont(PyroMod md, Surface obj){
      // Only the surface set as the model's default in the misc simulation parameters is shown in
      // bold.
      if (obj == md.getSimParams().getMisc().getSurfDefault())
        return s_bold;
      else
        return super.getBaseFont(md, obj);
    }
    /**
     * Predefined surfaces keep their names. Only user-defined surfaces can be renamed.
     */
    public boolean canRename(PyroMod md, Surface obj){return !obj.isPredefined();}
    protected Icon getIcon(PyroMod md, Surface obj){
      // Each surface can draw its own icon, requested at the default icon's width and height so
      // rows line up. When it returns null, the default image is used instead.
      Icon icon = obj.getIcon(DEF_ICON.getIconWidth(), DEF_ICON.getIconHeight());
      return icon == null ? DEF_ICON : icon;
    }
    public boolean objectInModel(PyroMod md, Surface obj){
      return md.getSurfaceMgr().getExisting(obj) != null;
    }
  };
  
  //==============================================================================
  public static class DevcMgrEP extends TVEntryPoint<DeviceManager>{
    /**
     * Loaded through the system class loader from the eltabex icons resource path, and not
     * decorated with the manager overlay, unlike most manager icons here.
     */
    public static final Icon ICON_DEVICE =
            new ImageIcon(ClassLoader.getSystemResource("eltabex/icons/sprk3.gif"));
    
    public Object getParent(PyroMod md, DeviceManager obj){return md;}
    public String getName(PyroMod md, DeviceManager obj){return Intl.__("Devices");}
    protected Icon getIcon(PyroMod md, DeviceManager obj){return ICON_DEVICE;}
    public boolean objectInModel(PyroMod md, DeviceManager obj){
      return md.getDevices() == obj;
    }
  };
  
  //==============================================================================
  public static class DevcEP extends TVEntryPoint<IDevice>
  {
    public Object getParent(PyroMod md, IDevice obj){return md.getDevices();}
    /**
     * The icon comes from each device, so different device kinds can show different images.
     */
    protected Icon getIcon(PyroMod md, IDevice obj){return obj.getIcon();}
    public boolean objectInModel(PyroMod md, IDevice obj){
      return md.getDevices().getExisting(obj) != null;
    }
  };
  
  //==============================================================================
  public static class CtrlMgrEP extends TVEntryPoint<ControlMgr>{
    public static final Icon ICON = guiUtil.loadEltaBexIcon("or16.png");
    
    public Object getParent(PyroMod md, ControlMgr obj){return md;}
    public String getName(PyroMod md, ControlMgr obj){return Intl.__("Controls");}
    protected Icon getIcon(PyroMod md, ControlMgr obj){return ICON;}
    public boolean objectInModel(PyroMod md, ControlMgr obj){
      return md.getControls() == obj;
    }
  };
  
  //==============================================================================
  public static class CtrlEP extends TVEntryPoint<ControlBridge>
  {
    /**
     * Controls have no icon override and fall back to whatever the base class supplies.
     */
    public Object getParent(PyroMod md, ControlBridge obj){return md.getControls();}
    public boolean objectInModel(PyroMod md, ControlBridge obj){
      return md.getControls().getExisting(obj) != null;
    }
  };

  //==============================================================================
  public static class GridMgrEP extends TVEntryPoint<GridList>{
    public static final Icon ICON_GRID = newMgrIcon(
      guiUtil.loadEltaBexIcon("3dgrid_smooth16.gif"));
    
    public Object getParent(PyroMod md, GridList obj){return md;}
    public String getName(PyroMod md, GridList obj){return Intl.__("Meshes");}
    protected Icon getIcon(PyroMod md, GridList obj){ return ICON_GRID;}
    /**
     * Children are read straight from the list by position, so no index cache is needed.
     */
    public boolean cacheIndexes(PyroMod md, GridList obj){return false;}
    public Object getChild(PyroMod md, GridList obj, int index){
      return obj.get(index);
    }
    public int indexOfChild(PyroMod md, GridList obj, Object child){
      // indexOf is only meaningful for Grid children. Any other type trips the assertion when
      // assertions are enabled.
      assert(child instanceof Grid);
      return obj.indexOf((Grid)child);
    }
    
    /**
     * The mesh list accepts a drop only when every dragged node is a Grid. A mixed selection is
     * refused as a whole.
     */
    public boolean canDrop(PyroMod md, List<TreePath> objs, GridList obj){
      return allOfType(objs, Grid.class);
    }
    
    public void drop(PyroMod md, List<TreePath> selPaths, GridList target, int insertPos){
      // The type check is repeated here, so drop does nothing if it is called with a selection
      // that canDrop would have refused.
      if (allOfType(selPaths, Grid.class)){
        // Grids are collected in selection order, and that order is passed on to the reorder task.
        List<Grid> grids = new ArrayList<Grid>(selPaths.size());
        for (int i=0; i<selPaths.size(); ++i)
          grids.add((Grid)selPaths.get(i).getLastPathComponent());
        
        // The move is wrapped in a model task and run through the task manager under a named
        // label, rather than changing the list directly.
        Task tsk = md.taskReorderGrids(grids, insertPos);
        md.getTaskManager().exec(tsk, Intl.__("Reorder Meshes"));
      }
    }
    
    public boolean objectInModel(PyroMod md, GridList obj){
      return md.getGridManager() == obj;
    }
  };
  
  //==============================================================================
  public static class GridEP extends TVEntryPoint<Grid>{
    private static Icon ICON = guiUtil.loadEltaBexIcon("3dgrid_smooth16.gif");
    private static Icon ICON_EVAC = guiUtil.loadEltaBexIcon("3dgrid_evac16.gif");
    
    public Object getParent(PyroMod md, Grid obj){return md.getGridManager();}
    
    protected Icon getIcon(PyroMod md, Grid obj){
      // Evacuation meshes get a separate icon so they can be told apart from regular meshes in the
      // list.
      return obj.getEvacuation() ? ICON_EVAC : ICON;
    }
    
    /**
     * Renaming is routed through a grid manager task executed by the task manager, rather than
     * setting the name on the Grid directly.
     */
    public void setName(PyroMod md, Grid obj, String newText){
      md.getTaskManager().exec(md.getGridManager().taskRename(obj, newText),
        Intl.__("Rename"));
    }
    
    public boolean objectInModel(PyroMod md, Grid obj){
      return md.getGridManager().getExisting(obj) != null;
    }
  };
  
  //==============================================================================
  public static class ZoneMgrEP extends TVEntryPoint<ZoneMgr>
  {
    public static final Icon ICON = newMgrIcon(
      guiUtil.loadEltaBexIcon("zones16.png"));
    public String getName(PyroMod md, ZoneMgr obj){return Intl.__("Zones");}
    protected Icon getIcon(PyroMod md, ZoneMgr obj){return ICON;}
    
    public boolean objectInModel(PyroMod md, ZoneMgr obj){
      return md.getZoneMgr() == obj;
    }
    public Object getParent(PyroMod md, ZoneMgr obj){return md;}
  };
  
  //==============================================================================
  public static class ZoneEP extends TVEntryPoint<Zone>
  {
    public static final Icon ICON = guiUtil.loadEltaBexIcon("zones16.png");

    public Object getParent(PyroMod md, Zone obj){return md.getZoneMgr();}
    protected Icon getIcon(PyroMod md, Zone obj){return ICON;}
    
    public boolean objectInModel(PyroMod md, Zone obj){
      return md.getZoneMgr().getExisting(obj) != null;
    }
    /**
     * The outer zone cannot be renamed, and it is the one zone drawn in bold.
     */
    public boolean canRename(PyroMod md, Zone obj){return !obj.isOuter();}
    public Font getBaseFont(PyroMod md, Zone obj){
      return obj.isOuter() ? s_bold : super.getBaseFont(md, obj);
    }
  };
  
  //==============================================================================
  public static class CompositeMgrEP extends TVEntryPoint<FDSComposite>
  {
    public static final Icon ICON = guiUtil.loadEltaBexIcon("composite16_2.gif");
    protected Icon getIcon(PyroMod md, FDSComposite obj){return ICON;}
    
    /**
     * Child order and lookup come from a SortCache built over the composite's members each time
     * this is called.
     */
    public SortCache cacheChildren(PyroMod md, FDSComposite obj) {
      return new SortCache(obj.getMembers());
    }
    /**
     * Both conditions must hold. Example: dragging composite A onto composite B nested inside A
     * passes the type test, but isOwnParent finds A above B and the drop is refused.
     */
    public boolean canDrop(PyroMod md, List<TreePath> objs, FDSComposite obj){
      return allOfType(objs, FDSObject.class) &&
             !isOwnParent(md, objs, obj);
    }
    /**
     * Unlike canDrop, this only rechecks the element type. The no-cycle guarantee relies on
     * canDrop having been consulted first.
     */
    public void drop(PyroMod md, List<TreePath> selPaths, FDSComposite target, int insertPos){
      if (allOfType(selPaths, FDSObject.class)){
        FDSObject[] objs = new FDSObject[selPaths.size()];
        for (int i=0; i<selPaths.size(); ++i)
          objs[i] = (FDSObject)selPaths.get(i).getLastPathComponent();
        
        // The objects are handed over in selection order together with the insert position, and
        // ReorderObjectsTask performs the move.
        Task tsk = new ReorderObjectsTask(md, target, objs, insertPos);
        md.getTaskManager().exec(tsk, Intl.__("Reorder Objects"));
      }
    }
    
    /**
     * The root obstruction composite appears under the model row. Nested composites report the
     * composite that contains them.
     */
    public Object getParent(PyroMod md, FDSComposite obj){
      if (obj == md.getObstructions())
        return md;
      else
        return obj.getParent();
    };
    public boolean objectInModel(PyroMod md, FDSComposite obj){
      // The root composite is accepted directly. Any other composite must be reachable from the
      // root obstructions through FDSComposite.getPath.
      return obj == md.getObstructions() ||
             FDSComposite.getPath(obj, md.getObstructions()) != null;
    }
  };
  
  //==============================================================================
  public static class FDSObjEP extends TVEntryPoint<FDSObject>
  {
    public static final Icon VENT_ICON     = guiUtil.loadEltaBexIcon("vent16.gif");
    public static final Icon SLAB_ICON     = guiUtil.loadEltaBexIcon("triangle.png");
    public static final Icon WALL_ICON     = guiUtil.loadEltaBexIcon("block16_2.gif");
    public static final Icon PART_CLOUD_ICON = guiUtil.loadEltaBexIcon("partCloud16.gif");
    public static final Icon ABLOCK_ICON   = guiUtil.loadEltaBexIcon("cube16.png");
    public static final Icon AHOLE_ICON    = guiUtil.loadEltaBexIcon("hole16.gif");
    public static final Icon HOLE_ICON     = guiUtil.loadEltaBexIcon("wall_hole16.png");
    public static final Icon GEOMGROUP_ICON= guiUtil.loadEltaBexIcon("geomgroup16.png");
    
    public Object getParent(PyroMod md, FDSObject obj){return obj.getParent();}
    
    protected Icon getIcon(PyroMod md, FDSObject obj){
      // Icons are chosen by geometry first and object kind second. A TransformedGeom is unwrapped
      // one level, so a transformed box still gets the box icon.
      IGeom geom = obj.getGeom();
      // If it's a transformed geom, extract the real object inside.
      if (geom instanceof TransformedGeom)
        geom = ((TransformedGeom)geom).geom;
      
      // Deal with the types which could be either Obstr or Hole
      if (geom instanceof AABoxGeom & obj instanceof IObstruction)
        return ABLOCK_ICON;
      // An axis-aligned box is shown either as a solid block or as a hole, depending on whether
      // the object is an obstruction or a hole.
      if (geom instanceof AABoxGeom & obj instanceof IHole)
        return AHOLE_ICON;
      if (geom instanceof WallGeom & obj instanceof IObstruction)
        return WALL_ICON;
      if (geom instanceof WallGeom & obj instanceof IHole)
        return HOLE_ICON;
      
      // Deal with the other types uniquely.
      if (geom instanceof ExtrudedPoly)
        return SLAB_ICON;
      if (geom instanceof GeomGroup)
        return GEOMGROUP_ICON;
      // The object-kind checks come after every geometry check. A PartCloud whose geometry is an
      // ExtrudedPoly therefore gets the slab icon, not the particle cloud icon.
      if (obj instanceof PartCloud)
        return PART_CLOUD_ICON;
      if (obj instanceof Vent)
        return VENT_ICON;
      // Anything not matched above gets the default icon from the base class.
      return super.getIcon(md, obj);
    }
    
    public boolean objectInModel(PyroMod md, FDSObject obj){
      // An object counts as part of the model only if a path to it exists from the root
      // obstruction composite.
      return FDSComposite.getPath(obj, md.getObstructions()) != null;
    }
  };
  
  //==============================================================================
  /**
  A node that has no real parent/object of it's own.
  */
  //==============================================================================
  private static class ResultsNode{}
  
  //==============================================================================
  public static class ResultsNodeEP extends TVEntryPoint<ResultsNode>
  {
    /**
     * The Results row uses the same image as composites, and it has no manager overlay.
     */
    public static final Icon ICON = guiUtil.loadEltaBexIcon("composite16_2.gif");
    protected Icon getIcon(PyroMod md, ResultsNode obj){return ICON;}
    public boolean isLeaf(PyroMod md, ResultsNode obj){return false;}
    /**
     * The node has no model object behind it, so it is always reported present and is never a
     * leaf.
     */
    public boolean objectInModel(PyroMod md, ResultsNode obj){return true;}
    public Object getParent(PyroMod md, ResultsNode obj){return md;}
    public boolean canRename(PyroMod md, ResultsNode obj){return false;}
    public String getName(PyroMod md, ResultsNode obj){
      return Intl.__("Results");
    }
    /**
     * The count of 2 must match the two entries built in getChildren and the two cases in
     * getChild.
     */
    public int getNumChildren(PyroMod md, ResultsNode obj){return 2;}
    public Collection<?> getChildren(PyroMod md, ResultsNode obj) {
      // Statistics come first and slices second. getChild uses the same order with indexes 0 and
      // 1.
      return Arrays.asList(new APyroManager[] {
          md.getMsrStatMgr(),
          md.getSlcfList()
      });
    }
    public boolean cacheIndexes(PyroMod md, ResultsNode obj){return false;}
    public Object getChild(PyroMod md, ResultsNode obj, int index) {
      switch(index){
      case 0: return md.getMsrStatMgr();
      case 1: return md.getSlcfList();
      }
      // Any index other than 0 or 1 returns null, with no assertion.
      return null;
    }
    
  };
  
  //==============================================================================
  public static class StatMgrEP extends TVEntryPoint<StatisticMgr>
  {
    /**
     * The manager overlay is applied on top of the statistics image, so this row differs from the
     * individual statistic rows.
     */
    public static final Icon ICON = newMgrIcon(guiUtil.loadEltaBexIcon("stat16.png"));
    protected Icon getIcon(PyroMod md, StatisticMgr obj){return ICON;}
    public boolean objectInModel(PyroMod md, StatisticMgr obj){
      return md.getMsrStatMgr() == obj;
    }
    public String getName(PyroMod md, StatisticMgr obj){
      return Intl.__("Statistics");
    }
    /**
     * The parent is the shared RESULTS_NODE instance. That is what lets isDescendent climb from
     * here to the model through ResultsNodeEP.
     */
    public Object getParent(PyroMod md, StatisticMgr obj){return RESULTS_NODE;}
  };
  
  //==============================================================================
  public static class StatisticEP extends TVEntryPoint<IMeasurementStat>
  {
    public static final Icon ICON = guiUtil.loadEltaBexIcon("stat16.png");
    public boolean objectInModel(PyroMod md, IMeasurementStat obj){
      // A statistic is in the model only while the statistics manager still returns an existing
      // entry for it.
      return md.getMsrStatMgr().getExisting(obj) != null;
    }
    protected Icon getIcon(PyroMod md, IMeasurementStat obj){return ICON;}
    public Object getParent(PyroMod md, IMeasurementStat obj){
      return md.getMsrStatMgr();
    }
  };
  
  //==============================================================================
  public static class SliceMgrEP extends TVEntryPoint<SliceList>
  {
    /**
     * The manager overlay is applied to the slice image. SliceEP uses the same image without the
     * overlay.
     */
    private static final Icon ICON = newMgrIcon(guiUtil.loadEltaBexIcon("slices16.png"));
    protected Icon getIcon(PyroMod md, SliceList obj){return ICON;}
    public boolean objectInModel(PyroMod md, SliceList obj){
      return md.getSlcfList() == obj;
    }
    public String getName(PyroMod md, SliceList obj) {
      return Intl.__("Slices");
    }
    /**
     * The parent is the shared results node, so this list sits under Results rather than directly
     * under the model row.
     */
    public Object getParent(PyroMod md, SliceList obj) {return RESULTS_NODE;} 
  }
  
  //==============================================================================
  public static class SliceEP extends TVEntryPoint<Slice>
  {
    private static final Icon ICON = guiUtil.loadEltaBexIcon("slices16.png");
    protected Icon getIcon(PyroMod md, Slice obj){return ICON;}
    public boolean objectInModel(PyroMod md, Slice obj){
      return md.getSlcfList().getExisting(obj) != null;
    }
    /**
     * Every slice reports the model's slice list as its parent, which ties it into the Results
     * branch.
     */
    public Object getParent(PyroMod md, Slice obj){
      return md.getSlcfList();
    }
  }
;
}
