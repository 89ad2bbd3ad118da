/*
 * Turns scene objects into grid-aligned boxes, each tagged with face properties, for every enabled
 * grid it tracks. Objects are grouped by fragment generator. For each group, every face property
 * in use gets an index through a SortCache, and that index serves as the group id inside each
 * grid's raster. Solids, shells and off-grid blocks are written into the raster, and the filled
 * cells are read back, optionally merged into larger blocks, as AABoxGeom/FaceProps pairs. The
 * per-grid rasters live in an identity map that is kept in step with grid add, remove and change
 * events through update.
 */
package eltabex.domain.rasterization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import org.jscience.physics.units.Unit;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSObjectCollection;
import eltabex.geom.Geometry;
import eltabex.geom.Util;
import eltabex.geom.rasterization.IRaster3D;
import eltabex.geom.rasterization.Raster3D_V2;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.util.AdjacencyMerger;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.MergedCell;
import melvotra.util.Pair;
import melvotra.util.SortCache;
import melvotra.util.theUtil;

public class FDSRasterization {
   //group id used for the interior of rasterized solids
   private static final int INTERIOR_GROUP = -1;

   /**
    * Mediator that supplies the event bus, the default surface for interior cells and the grid
    * manager used when rebuilding after a reset.
    */
   private final PyroMod d_domain;

   /**
    * Keyed by grid identity rather than equals, so two equal grids still get separate rasters.
    * Each stored raster is also reused as scratch space and is cleared after every rasterize pass.
    */
   private final Map<Grid,IRaster3D> d_gridRasterMap;
      public Map<Grid,IRaster3D> getGridRasters() { return d_gridRasterMap; }

   private RasterizationOptions d_rastProps;
      public RasterizationOptions getRastOptions() { return d_rastProps; }

   private static IRaster3D createRaster(double[] xDiv, double[] yDiv, double[] zDiv) {
      return new Raster3D_V2(xDiv, yDiv, zDiv);
   }

   public FDSRasterization(PyroMod mediator) {
      d_gridRasterMap = new IdentityHashMap<>();
      d_domain = mediator;
      d_rastProps = new RasterizationOptions();
   }

   public FDSRasterization(PyroMod mediator, Collection<? extends Grid> grids) {
      this(mediator);
      addRasters(grids);
   }

   public void setRastProps(RasterizationOptions props) {
      // An equal options object changes nothing and fires no event. Only a real replacement
      // notifies listeners through EVT_RAST_PROPS.
      if (d_rastProps.equals(props)) return;
      d_rastProps = props;
      d_domain.getEvents().changed(d_domain, PyroMod.EVT_RAST_PROPS);
   }

   //COMPUTATION

   private SortCache<FaceProps> getFaceProps(Collection<? extends FDSObject> objs) {
      // Gathers every distinct FaceProps over all faces of the objects that pass shouldRasterize.
      // The resulting SortCache position of a FaceProps is the group id written into the raster
      // and later mapped back by getProp.
      Set<FaceProps> faceProps = new HashSet<>();
      for (FDSObject obj : objs) {
         IFDSObjProps fragGen = retrieveRasterProps(obj,d_gridRasterMap.values());
         if (fragGen == null) continue;
         // The loop bound is the count reported by getNumPrims(1), and fragGen.getFace is indexed
         // over the same range.
         int numFaces = obj.getGeom().getNumPrims(1);
         for (int idx = 0; idx < numFaces; idx++) {
            faceProps.add(fragGen.getFace(idx));
         }
      }
      return new SortCache<>(faceProps,false);
   }

   public FDSObjectRasterization rasterize(FDSObject obj) {
      FDSObjectRasterization[] rast = rasterize(Arrays.asList(obj));
      // Returns null when the object produced no rasterization, for example when it has no
      // fragment generator or is not selected for rasterizing.
      return (rast.length > 0) ? rast[0] : null;
   }

   public FDSObjectRasterization[] rasterize(FDSObject... objs) {
      return rasterize(Arrays.asList(objs));
   }

   public FDSObjectRasterization[] rasterize(Collection<? extends FDSObject> objs) {
      // Produces one FDSObjectRasterization per fragment generator, holding all objects that share
      // it. Groups whose objects yield no face properties are dropped, so the result can be
      // shorter than the number of groups.
      Map<IFragGenerator,List<FDSObject>> separated = separateByFragGen(objs);
      List<FDSObjectRasterization> rast = new ArrayList<>(separated.size());
      for (Map.Entry<IFragGenerator,List<FDSObject>> entry : separated.entrySet()) {
         List<Pair<IGeom,FaceProps[]>> rastGeom = new ArrayList<>();
         boolean rasterized = rasterize(rastGeom,entry.getValue());
         if (rasterized) {
            FDSObjectRasterization objRast =
                  new FDSObjectRasterization(entry.getKey(),entry.getValue(),rastGeom.toArray(new Pair[rastGeom.size()]));
            rast.add(objRast);
         }
      }
      return rast.toArray(new FDSObjectRasterization[rast.size()]);
   }

   private Map<IFragGenerator,List<FDSObject>> separateByFragGen(Collection<? extends FDSObject> objs) {
      Map<IFragGenerator,List<FDSObject>> map = new HashMap<>();
      for (FDSObject obj : new FDSObjectCollection<>(objs,true,FDSObject.class)) {
         IFDSObjProps rastProps = retrieveRasterProps(obj,d_gridRasterMap.values());
         // Objects rejected by retrieveRasterProps never reach a group and therefore produce no
         // output.
         if (rastProps == null) continue;
         IFragGenerator fragGen = rastProps.getFragGenerator();
         List<FDSObject> simObjs = map.get(fragGen);
         if (simObjs == null) {
            simObjs = new ArrayList<>(2);
            map.put(fragGen, simObjs);
         }
         simObjs.add(obj);
      }
      return map;
   }

   protected boolean rasterize(List<Pair<IGeom,FaceProps[]>> rastGeom, Collection<? extends FDSObject> objs) {
      // Returns false when no object contributes a face property. Otherwise each grid's cells are
      // appended to rastGeom and the method returns true.
      SortCache<FaceProps> faceProps = getFaceProps(objs);
      if (faceProps.size() == 0) return false;
      for (Map.Entry<Grid,IRaster3D> entry : d_gridRasterMap.entrySet()) {
         Grid grid = entry.getKey();
         // With several objects, a fresh raster is built from the grid to accumulate the result.
         // The first object is written straight into it, and each later object is drawn into the
         // grid's stored raster, then merged in. With one object, the stored raster serves both
         // roles.
         IRaster3D finalRaster = (objs.size() > 1) ? createRaster(grid) : entry.getValue();
         IRaster3D raster = (finalRaster != null) ? finalRaster : entry.getValue();
         if (!grid.isEnabled()) continue;
         AABox gridBounds = grid.getGeom().getBoundingBox(new AABox());
         for (FDSObject obj : objs) {
            IFDSObjProps fragGen = retrieveRasterProps(obj,d_gridRasterMap.values());
            if (fragGen == null) continue;
            IGeom geom = obj.getGeom();
            // The bounding box is compared with the grid bounds using a 1e-6 tolerance. Objects
            // for which contains reports 2 are skipped without touching the raster, which matches
            // the note about staying within the bounds.
            AABox objBounds = geom.getBoundingBox(new AABox());

            //rasterize one by one
            //do a bounds test, don't check anything outside the bounds
            int containment = objBounds.contains(gridBounds, 1e-6);
            if (containment == 2) continue;

            // The working raster is cleared before each object so that only that object's cells
            // are thickened and merged.
            raster.clear();
            rasterize(raster,fragGen,geom,faceProps,0,rastGeom);
            if (d_rastProps.forceThicken || fragGen.thickenEnabled()) raster.thicken(INTERIOR_GROUP);

            // After the first rasterized object, later objects are drawn into the grid's stored
            // raster. If the first object was skipped by the bounds test, the next one still goes
            // directly into finalRaster.
            if (raster == finalRaster) {
               raster = entry.getValue();
            } else {
               finalRaster.merge(raster);
            }
         }
         // Must run after all objects are merged and before the cell listings are read.
         finalRaster.finalizeData();

         //convert data into fragments
         retrieveRasterizations(finalRaster,faceProps,d_rastProps.largeBlocks,rastGeom);

         // Empties the stored raster so no cells carry over into the next rasterize call.
         entry.getValue().clear();
      }
      return true;
   }

   private void rasterize(IRaster3D raster, IFDSObjProps fragGen, IGeom geom, SortCache<FaceProps> faceProps, int faceOffset, List<Pair<IGeom,FaceProps[]>> rastGeom) {
      // faceOffset keeps face numbering global across nested groups. For example, with children of
      // 6 and 4 faces, the second child's faces are looked up from index 6, and a following
      // sibling would start at 10.
      if (geom instanceof GeomGroup) {
         //recurse into collections...
         GeomGroup group = (GeomGroup)geom;
         for (IGeom child : group.children) {
            rasterize(raster,fragGen,child,faceProps,faceOffset,rastGeom);
            faceOffset += child.getNumPrims(1);
         }
      } else {
         // Alignment is judged against this grid's raster only. A leaf that needs no rasterizing
         // is emitted as its bounding box, with the six face props taken from faceOffset to
         // faceOffset+5.
         if (!shouldRasterize(geom,Arrays.asList(raster))) {
            AABoxGeom aaGeom = (geom instanceof AABoxGeom) ? (AABoxGeom)geom : new AABoxGeom(geom.getBoundingBox(new AABox()));
            FaceProps[] props = new FaceProps[6];
            for (int idx = 0; idx < 6; idx++) {
               props[idx] = fragGen.getFace(idx+faceOffset);
            }
            // When all six faces carry equal props, a single-element array stands for the whole
            // box, the same convention getProps uses.
            if (areAllEqual(props)) props = new FaceProps[] { props[0] };
            rastGeom.add(new Pair<IGeom,FaceProps[]>(aaGeom,props));
            return;
         }

         List<IPolygon> faces = GeomUtil.explodeToType(geom,IPolygon.class);
         // Non-shell geometry is filled as a solid, with the interior marked INTERIOR_GROUP and
         // each boundary polygon tagged with its face group. Shells are drawn polygon by polygon
         // with no interior.
         if (!geom.isShell()) {
            int[] faceGroups = new int[faces.size()];
            Point3d[][] polys = new Point3d[faces.size()][];
            for (int idx = 0; idx < faces.size(); idx++) {
               faceGroups[idx] = faceProps.indexOf(fragGen.getFace(idx+faceOffset));
               IPolygon face = faces.get(idx);
               polys[idx] = GeomUtil.getVerts(face);
            }
            raster.rasterizeSolid(INTERIOR_GROUP, faceGroups, polys);
            return;
         }
         for (int idx = 0; idx < faces.size(); idx++) {
            int fg = faceProps.indexOf(fragGen.getFace(idx+faceOffset));
            IPolygon face = faces.get(idx);
            Point3d[] verts = GeomUtil.getVerts(face);
            raster.rasterizePolygon(fg,verts);
         }

      }
   }

   private void retrieveRasterizations(IRaster3D raster, SortCache<FaceProps> faceProps, boolean merge, List<Pair<IGeom,FaceProps[]>> rastGeom) {
      // Face slot convention used throughout: 0/1 are the two x faces, 2/3 the y faces, 4/5 the z
      // faces. Planar cells therefore only fill the slot pair normal to their plane.
      double[] divx = raster.getXDiv(), divy = raster.getYDiv(), divz = raster.getZDiv();
      // When largeBlocks is set, adjacent cells with compatible props are merged into larger boxes
      // before conversion. Each listing kind uses its own merger.
      if (merge) {
         Collection<MergedCell<MultiProps>> mcells = mergeCells(raster.getCellListings(),new MultiPropMerger());
         // Each planar merger is constructed with the planes' normal direction, so stacked planes
         // along that axis are never fused.
         Collection<MergedCell<MultiProps>> mxyCells = mergeCells(raster.getXYCellListings(),new PlaneMultiPropMerger(AdjacencyMerger.Dir.Z));
         Collection<MergedCell<MultiProps>> mxzCells = mergeCells(raster.getXZCellListings(),new PlaneMultiPropMerger(AdjacencyMerger.Dir.Y));
         Collection<MergedCell<MultiProps>> myzCells = mergeCells(raster.getYZCellListings(),new PlaneMultiPropMerger(AdjacencyMerger.Dir.X));

         getFragGeom(mcells,new int[]{1,1,1},new int[]{0,1,2,3,4,5},divx,divy,divz,faceProps,rastGeom);
         // adds of 0 on an axis gives a zero-thickness box, so an XY cell is flat in z.
         getFragGeom(mxyCells,new int[]{1,1,0},new int[]{4,5},divx,divy,divz,faceProps,rastGeom);
         getFragGeom(mxzCells,new int[]{1,0,1},new int[]{2,3},divx,divy,divz,faceProps,rastGeom);
         getFragGeom(myzCells,new int[]{0,1,1},new int[]{0,1},divx,divy,divz,faceProps,rastGeom);
      } else {
         Pair<Point3i,int[]>[] cellListings = raster.getCellListings();
         getFragGeom(cellListings,new int[]{1,1,1},new int[]{0,1,2,3,4,5},divx,divy,divz,faceProps,rastGeom);

         Pair<Point3i,int[]>[] xyCellListings = raster.getXYCellListings();
         getFragGeom(xyCellListings,new int[]{1,1,0},new int[]{4,5},divx,divy,divz,faceProps,rastGeom);

         Pair<Point3i,int[]>[] xzCellListings = raster.getXZCellListings();
         getFragGeom(xzCellListings,new int[]{1,0,1},new int[]{2,3},divx,divy,divz,faceProps,rastGeom);

         Pair<Point3i,int[]>[] yzCellListings = raster.getYZCellListings();
         getFragGeom(yzCellListings,new int[]{0,1,1},new int[]{0,1},divx,divy,divz,faceProps,rastGeom);

      }
   }

   private void getFragGeom(Pair<Point3i,int[]>[] rast, int[] adds, int[] facePositions, double[] divx, double[] divy, double[] divz, SortCache<FaceProps> faceProps, List<Pair<IGeom,FaceProps[]>> rastGeom) {
      for (Pair<Point3i,int[]> cell : rast) {
         // loc holds division indices. For example, XY cell (2,3,0) becomes the box from
         // (divx[2],divy[3],divz[0]) to (divx[3],divy[4],divz[0]).
         Point3i loc = cell.v1;
         int[] groups = cell.v2;
         AABoxGeom geom = new AABoxGeom(
               new Point3d(divx[loc.x],divy[loc.y],divz[loc.z]),
               new Point3d(divx[loc.x+adds[0]],divy[loc.y+adds[1]],divz[loc.z+adds[2]]),
               0);
         FaceProps[] props = getProps(faceProps,groups,facePositions);
         rastGeom.add(new Pair<IGeom,FaceProps[]>(geom, props));
      }
   }

   private void getFragGeom(Collection<MergedCell<MultiProps>> rast, int[] adds, int[] facePositions, double[] divx, double[] divy, double[] divz, SortCache<FaceProps> faceProps, List<Pair<IGeom,FaceProps[]>> rastGeom) {
      for (MergedCell<MultiProps> cell : rast) {
         // x1..x2 is an inclusive cell range, so the far corner uses division x2+adds[0]. A merged
         // run of cells 2..4 in x spans divx[2] to divx[5].
         IGeom geom = new AABoxGeom(
               new Point3d(divx[cell.x1],divy[cell.y1],divz[cell.z1]),
               new Point3d(divx[cell.x2+adds[0]],divy[cell.y2+adds[1]],divz[cell.z2+adds[2]]),
               0);
         FaceProps[] props = getProps(faceProps,cell.val.props,facePositions);
         rastGeom.add(new Pair<IGeom,FaceProps[]>(geom, props));
      }
   }

   private FaceProps[] getProps(SortCache<FaceProps> faceProps, int[] groups, int[] facePositions) {
      FaceProps[] props;
      // Differing groups give a 6-slot array. It is prefilled from groups[0], then the listed
      // slots are overwritten. For example, groups {3,5} with positions {4,5} give all slots group
      // 3 except slot 5, which gets group 5. groups must hold at least as many entries as
      // facePositions.
      if (!areAllSame(groups)) {
         props = new FaceProps[6];
         Arrays.fill(props,getProp(faceProps,groups[0]));
         for (int idx = 0; idx < Math.min(facePositions.length,6); idx++) {
            props[facePositions[idx]] = getProp(faceProps,groups[idx]);
         }
      } else {
         props = new FaceProps[] { getProp(faceProps,groups[0]) };
      }
      return props;
   }

   private FaceProps getProp(SortCache<FaceProps> props, int groupid) {
      // Each interior lookup creates a new FaceProps built from the domain's default surface.
      if (groupid == INTERIOR_GROUP) {
         //interior cells get the default surface
         return new FaceProps(d_domain.getDefaultSurface(),null);
      }
      return props.get(groupid);
   }

   private static boolean areAllSame(int[] vals) {
      // Expects a non-empty array, because vals[0] is read unconditionally.
      if (vals.length == 1) return true;
      int val = vals[0];
      for (int idx = 1; idx < vals.length; idx++) {
         if (vals[idx] != val) return false;
      }
      return true;
   }


   /**
    * Compares elements with equals, so no element after the first may be null.
    */
   private static <T> boolean areAllEqual(T[] vals) {
      if (vals.length == 1) return true;
      T val = vals[0];
      for (int idx = 1; idx < vals.length; idx++) {
         if (!vals[idx].equals(val)) return false;
      }
      return true;
   }


   /**
    * Wraps a cell's group ids: either a single shared id or one per face slot.
    */
   private static class MultiProps {
      public final int[] props;
      public MultiProps(int[] props) {
         this.props = props;
      }
   }

   /**
    * Merges 3D cells along an axis only if the four faces parallel to that axis agree. The two
    * faces normal to it become the outer faces of the merged block.
    */
   private static class MultiPropMerger implements AdjacencyMerger.IMergeQuery<MultiProps> {
      /**
       * Scratch buffers reused by expand on every merge call. The returned MultiProps always gets
       * its own new array.
       */
      private final int[] props1 = new int[6];
      private final int[] props2 = new int[6];

      @Override
      public MultiProps merge(MultiProps v1, MultiProps v2, AdjacencyMerger.Dir dir) {
         switch (dir) {
            case X:
               return mergeX(v1,v2);
            case Y:
               return mergeY(v1,v2);
            case Z:
               return mergeZ(v1,v2);
         }
         return null;
      }

      private MultiProps mergeX(MultiProps v1, MultiProps v2) {
         // Merging along x requires the y faces (2,3) and z faces (4,5) to match.
         return merge(v1,v2,2,4);
      }

      private MultiProps mergeY(MultiProps v1, MultiProps v2) {
         return merge(v1,v2,0,4);
      }

      private MultiProps mergeZ(MultiProps v1, MultiProps v2) {
         return merge(v1,v2,0,2);
      }

      private MultiProps merge(MultiProps v1, MultiProps v2, int f0, int f1) {
         int[] props1 = expand(v1.props,6,this.props1);
         int[] props2 = expand(v2.props,6,this.props2);
         // A -1 (INTERIOR_GROUP) on either side counts as matching anything, so interior-facing
         // slots never block a merge.
         if (!compareProps(props1[f0],props2[f0])) return null;
         if (!compareProps(props1[f0+1],props2[f0+1])) return null;
         if (!compareProps(props1[f1],props2[f1])) return null;
         if (!compareProps(props1[f1+1],props2[f1+1])) return null;

         int[] newProps = new int[6];
         for (int idx = 0; idx < 6; idx += 2) {
            // Low slots prefer v1's value and high slots prefer v2's, falling back to the other
            // side when the preferred one is -1. For example, x slots {-1,7} and {4,-1} merge into
            // {4,7}.
            newProps[idx] = (props1[idx] != -1) ? props1[idx] : props2[idx];
            newProps[idx+1] = (props2[idx+1] != -1) ? props2[idx+1] : props1[idx+1];
         }
         return new MultiProps(newProps);
      }
   }

   private static class PlaneMultiPropMerger implements AdjacencyMerger.IMergeQuery<MultiProps> {
      private final int[] props1 = new int[2];
      private final int[] props2 = new int[2];
      private final AdjacencyMerger.Dir dir;

      public PlaneMultiPropMerger(AdjacencyMerger.Dir dir) {
         this.dir = dir;
      }

      @Override
      public MultiProps merge(MultiProps v1, MultiProps v2, AdjacencyMerger.Dir dir) {
         // Refuses to merge along the plane's own normal. Within the plane, both slot values must
         // match exactly, with no -1 wildcard, and v1 is kept as the merged value.
         if (dir.equals(this.dir)) return null;
         int[] props1 = expand(v1.props,2,this.props1);
         int[] props2 = expand(v2.props,2,this.props2);
         if (props1[0] != props2[0]) return null;
         if (props1[1] != props2[1]) return null;
         return v1;
      }
   }

   private static boolean compareProps(int props1, int props2) {
      if (props1 == -1 || props2 == -1 || props1 == props2) return true;
      return false;
   }

   private static int[] expand(int[] vals, int count, int[] result) {
      // A single value is broadcast into the scratch buffer. Otherwise the original array is
      // returned, and it is assumed to already hold count entries.
      if (vals.length == 1) {
         for (int idx = 0; idx < count; idx++) {
            result[idx] = vals[0];
         }
         return result;
      }
      return vals;
   }

   private static Collection<MergedCell<MultiProps>> mergeCells(Pair<Point3i,int[]>[] rasts, AdjacencyMerger.IMergeQuery<MultiProps> merger) {
      Collection<MergedCell<MultiProps>> mergeCells = new ArrayList<>();
      for (Pair<Point3i,int[]> rast : rasts) {
         // Every listed cell starts as a one-cell block whose low and high indices are equal, and
         // AdjacencyMerger then grows the blocks.
         MergedCell<MultiProps> mcell = new MergedCell<>(new MultiProps(rast.v2),rast.v1.x,rast.v1.x,rast.v1.y,rast.v1.y,rast.v1.z,rast.v1.z);
         mergeCells.add(mcell);
      }
      return AdjacencyMerger.mergeCells(mergeCells,merger);
   }

   //UPDATE

   public void update(Events events) {
      // A model-changed event on any PyroMod channel causes a full rebuild, and the per-grid
      // events are then ignored.
      boolean reset = false;
      for (EventChannel<? extends PyroMod> evt : events.getAffectedChannels(PyroMod.class)) {
         if (evt.containsChange(PyroMod.EVT_MODEL_CHANGED)) { reset = true; break; }
      }
      if (!reset) {
         for (EventChannel<? extends Grid> evt : events.getAffectedChannels(Grid.class)) {
            // Applied per channel in order: additions first, then removals, then in-place division
            // updates.
            addRasters(evt.getAddedObjs());
            removeRasters(evt.getRemovedObjs());
            updateRasters(evt.getChangedObjs(EventChannel.EVT_GENERAL));
         }
      } else {
         reset();
      }
   }

   private void reset() {
      d_gridRasterMap.clear();
      // Restores default options directly without firing EVT_RAST_PROPS, unlike setRastProps.
      d_rastProps = new RasterizationOptions();
      if (d_domain != null) addRasters(d_domain.getGridManager().toCollection());
   }

   private static IRaster3D createRaster(Grid g) {
      Unit lu = Geometry.LU;
      // Grid line positions are converted into Geometry.LU before becoming raster divisions.
      double[] xDiv = Util.convertArray(g.getXLinePositions(), lu);
      double[] yDiv = Util.convertArray(g.getYLinePositions(), lu);
      double[] zDiv = Util.convertArray(g.getZLinePositions(), lu);
      return createRaster(xDiv,yDiv,zDiv);
   }

   //Grid management

   public void addRasters(Collection<? extends Grid> grids) {
      for (Grid g : grids) {
         IRaster3D raster = createRaster(g);
         d_gridRasterMap.put(g, raster);
      }
   }

   public void removeRasters(Collection<? extends Grid> grids) {
      for (Grid g : grids) {
         d_gridRasterMap.remove(g);
      }
   }

   public void updateRasters(Collection<? extends Grid> grids) {
      Unit lu = Geometry.LU;
      for (Grid g : grids) {
         // The grid must already be registered. Its existing raster is kept and only its divisions
         // are replaced.
         IRaster3D raster = d_gridRasterMap.get(g);
         assert raster != null;
         double[] xDiv = Util.convertArray(g.getXLinePositions(), lu);
         double[] yDiv = Util.convertArray(g.getYLinePositions(), lu);
         double[] zDiv = Util.convertArray(g.getZLinePositions(), lu);
         raster.setDivisions(xDiv,yDiv,zDiv);
      }
   }

   public Collection<IRaster3D> getRasters() {
      // Returns the live map view, so later grid changes show through it.
      return d_gridRasterMap.values();
   }

   public Collection<Grid> getRasterGrids() {
      return d_gridRasterMap.keySet();
   }

   public boolean shouldRasterize(FDSObject obj) {
      return shouldRasterize(obj, getRasters());
   }

   private boolean shouldRasterize(FDSObject obj, Collection<? extends IRaster3D> rasters) {
      // Objects without a fragment generator are never rasterized.
      if (obj.getFragGenerator() == null) return false;
      return shouldRasterize(obj.getGeom(),rasters);
   }

   /**
    * Treats values within 1e-6 as equal, with the arguments passed to theUtil.compare in swapped
    * order. It is used to test whether a coordinate sits on a grid line.
    */
   private static final theUtil.DoubleComparator s_gridAlignComp = new theUtil.DoubleComparator() {
      public int compare(double v1, double v2) {
         return theUtil.compare(v2, v1, 1e-6);
      }
   };

   private boolean shouldRasterize(IGeom geom, Collection<? extends IRaster3D> rasters) {
      // A block that is not axis-aligned always needs rasterizing. An aligned block is rasterized
      // only when rasterizeAligned is on and some bounding-box corner misses a grid line in some
      // raster. For example, a corner at x=0.15 with lines at 0.1 and 0.2 gives a negative search
      // result and returns true.
      if (!geom.isAxisAlignedBlock(null)) return true; //objects which can't be axis-aligned need to be split up to be axis aligned
      if (!d_rastProps.rasterizeAligned) return false; //axis-aligned blocks are only rasterized when requested
      AABox bounds = geom.getBoundingBox(new AABox());
      Point3d[] verts = bounds.getVerts();
      for (IRaster3D raster : rasters) {
         double[] xdiv = raster.getXDiv();
         double[] ydiv = raster.getYDiv();
         double[] zdiv = raster.getZDiv();
         for (Point3d p : verts) {
            int loc = theUtil.binarySearch(xdiv, p.x, s_gridAlignComp);
            if (loc < 0) return true;

            loc = theUtil.binarySearch(ydiv, p.y, s_gridAlignComp);
            if (loc < 0) return true;

            loc = theUtil.binarySearch(zdiv, p.z, s_gridAlignComp);
            if (loc < 0) return true;
         }
      }
      return false;
   }

   private IFDSObjProps retrieveRasterProps(FDSObject obj, Collection<? extends IRaster3D> rasters) {
      // Returns the object's fragment generator as its props only when the object is to be
      // rasterized, and null otherwise. Every caller skips objects for which this returns null.
      return (shouldRasterize(obj,rasters)) ? obj.getFragGenerator() : null;
   }


}
