package eltabex.geom.rasterization;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Tuple3i;
import javax.vecmath.Vector3d;

import melvotra.geometry.ConvexPolygon;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Inter3D;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.EdgeUse;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.FaceLoop;
import melvotra.geometry.nmt.Model;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class Raster3D_V2 implements IRaster3D {

	private static final double EPSILON = 1e-09;
	
	private static enum Dir { X, Y, Z };
	
	private static final Vector3d XPOS = new Vector3d(1, 0, 0);
	private static final Vector3d YPOS = new Vector3d(0, 1, 0);
	private static final Vector3d ZPOS = new Vector3d(0, 0, 1);
	
	private ConvexVolume d_rastVolume;
	
	private double[] d_xDiv, d_yDiv, d_zDiv;
	private int d_currGroup;

	private Map<Point3i,Integer> d_cells;
	
	public CellList xyCells;
	public CellList xzCells;
	public CellList yzCells;
	
	public Raster3D_V2(double[] xDiv, double[] yDiv, double[] zDiv) {
		this(xDiv, yDiv, zDiv, 0);
	}
	
	public Raster3D_V2(double[] xDiv, double[] yDiv, double[] zDiv, int defaultGroup) {
		assert xDiv.length > 0 && yDiv.length > 0 && zDiv.length > 0;
		
		// These must exist before setDivisions runs, since it calls clear().
		xyCells = new CellList(Dir.Z);
		xzCells = new CellList(Dir.Y);
		yzCells = new CellList(Dir.X);
		
		setCurrentGroup(defaultGroup);

		d_cells = new HashMap<Point3i,Integer>();
		setDivisions(xDiv, yDiv, zDiv);
	}
	
	/**
	 * Converts the given coordinate divisions into cell centers.
	 * @param div
	 * @return
	 */
	private static double[] getCenters(double[] div) {
		double[] centers = new double[div.length - 1];
		for (int i = 0; i < centers.length; i++) {
			centers[i] = 0.5 * (div[i] + div[i + 1]);
		}
		return centers;
	}

	@Override
	public void setDivisions(double[] xDiv, double[] yDiv, double[] zDiv) {
		// Cells are cleared before the new divisions are stored because their indices refer to the
		// old ones.
		clear();
		if (xDiv == null || yDiv == null || zDiv == null) return;
		d_xDiv = xDiv;
		d_yDiv = yDiv;
		d_zDiv = zDiv;
		double minx = d_xDiv[0];
		double maxx = d_xDiv[d_xDiv.length - 1];
		double miny = d_yDiv[0];
		double maxy = d_yDiv[d_yDiv.length - 1];
		double minz = d_zDiv[0];
		double maxz = d_zDiv[d_zDiv.length - 1];
		assert minx <= maxx && miny <= maxy && minz <= maxz : "Inside out raster error";
		
		Point3d mmm = new Point3d(minx, miny, minz);
		Point3d mmM = new Point3d(minx, miny, maxz);
		Point3d mMm = new Point3d(minx, maxy, minz);
		Point3d mMM = new Point3d(minx, maxy, maxz);
		Point3d Mmm = new Point3d(maxx, miny, minz);
		Point3d MmM = new Point3d(maxx, miny, maxz);
		Point3d MMm = new Point3d(maxx, maxy, minz);
		Point3d MMM = new Point3d(maxx, maxy, maxz);
		ConvexPolygon[] faces = new ConvexPolygon[] {
			new ConvexPolygon(new Point3d[] {mmm, mMm, mMM, mmM}),		// mmm,mMM plane
			new ConvexPolygon(new Point3d[] {Mmm, MmM, MMM, MMm}),		// Mmm,MMM plane
			new ConvexPolygon(new Point3d[] {mmm, mmM, MmM, Mmm}),		// mmm,MmM plane
			new ConvexPolygon(new Point3d[] {MMm, MMM, mMM, mMm}),		// MMm,mMM plane
			new ConvexPolygon(new Point3d[] {mmm, Mmm, MMm, mMm}),		// mmm,MMm plane
			new ConvexPolygon(new Point3d[] {mmM, mMM, MMM, MmM})		// mmM,MMM plane
		};
		d_rastVolume = new ConvexVolume(faces);
	}

	/**
	 * Returns the x division coordinates used for this rasterization.
	 * @return
	 */
	@Override
	public double[] getXDiv() {
		return d_xDiv;
	}
	
	/**
	 * Returns the y division coordinates used for this rasterization.
	 * @return
	 */
	@Override
	public double[] getYDiv() {
		return d_yDiv;
	}
	
	/**
	 * Returns the z division coordinates used for this rasterization.
	 * @return
	 */
	@Override
	public double[] getZDiv() {
		return d_zDiv;
	}

	/**
	 * Sets the current group id set during rasterization calls.
	 * @param group
	 */
	public void setCurrentGroup(int group) {
		d_currGroup = group;
	}
	
	@Override
	public void clear() {
		d_cells.clear();
		xyCells.clear();
		xzCells.clear();
		yzCells.clear();
	}
	
	@Override
	public boolean merge(IRaster3D rast) {
		if (!(rast instanceof Raster3D_V2)) return false;
		Raster3D_V2 r = (Raster3D_V2) rast;
		
		// Cell indices only line up when both rasters share the same divisions. On a duplicate
		// key, the other raster's group wins.
		d_cells.putAll(r.d_cells);
		
		xyCells.merge(r.xyCells);
		yzCells.merge(r.yzCells);
		xzCells.merge(r.xzCells);
		
		return true;
	}
	
	@Override
	public void finalizeData() {
		removeInternalFaces();
	}
	
	@Override
	public Pair<Point3i,int[]>[] getCellListings() {

		Point3i tempp = new Point3i();

		// Maps a cell coordinate to the group ids of its faces
		List<Pair<Point3i,int[]>> listing = new ArrayList<Pair<Point3i,int[]>>(d_cells.size());
		for (Map.Entry<Point3i,Integer> entry : d_cells.entrySet()) {
			Point3i loc = entry.getKey();
			int id = entry.getValue();

			// A cell's min face is keyed at the cell's own index, and its max face at one index
			// up. Faces absent from the lists default to the cell's own group.
			tempp.set(loc);
			Cell minz = xyCells.d_cells.get(tempp);
			Cell miny = xzCells.d_cells.get(tempp);
			Cell minx = yzCells.d_cells.get(tempp);
			
			tempp.set(loc.x, loc.y, loc.z + 1); 
			Cell maxz = xyCells.d_cells.get(tempp);
			tempp.set(loc.x, loc.y + 1, loc.z); 
			Cell maxy = xzCells.d_cells.get(tempp);
			tempp.set(loc.x + 1, loc.y, loc.z); 
			Cell maxx = yzCells.d_cells.get(tempp);

			int minxid = (minx != null) ? minx.minid : id;
			int maxxid = (maxx != null) ? maxx.maxid : id;
			int minyid = (miny != null) ? miny.minid : id;
			int maxyid = (maxy != null) ? maxy.maxid : id;
			int minzid = (minz != null) ? minz.minid : id;
			int maxzid = (maxz != null) ? maxz.maxid : id;

			// Order is minx, maxx, miny, maxy, minz, maxz; the array collapses to one entry when
			// all six agree.
			int[] ids = new int[] { minxid, maxxid, minyid, maxyid, minzid, maxzid };
			
			// Minimize cell data as much as possible
			if (areAllSame(ids)) {
				ids = new int[] {minxid};
			}
			listing.add(new Pair<Point3i,int[]>(loc, ids));
		}
		return listing.toArray(new Pair[listing.size()]);
	}
	
	private static boolean areAllSame(int[] vals) {
		int v = vals[0];
		for (int i = 1; i < vals.length; i++) {
			if (vals[i] != v) return false;
		}
		return true;
	}
	
	@Override
	public Pair<Point3i,int[]>[] getXYCellListings() {
		return xyCells.getCellListings();
	}
	
	@Override
	public Pair<Point3i,int[]>[] getXZCellListings() {
		return xzCells.getCellListings();
	}
	
	@Override
	public Pair<Point3i,int[]>[] getYZCellListings() {
		return yzCells.getCellListings();
	}

	private void addCell(Point3i cellIx, Integer id) {
		d_cells.put(new Point3i(cellIx), id);
	}

	@Override
	public void rasterizePolygon(int group, Point3d... poly) {
		// A count of 2 keeps face counts even, so a bare surface never toggles the parity used by
		// fill. Solids add 1 per face instead.
		rasterizeSimplePolygon(+2, group, poly);
	}
	
	/**
	 * Rasterizes the given simple polygon.
	 * @param count
	 * @param group
	 * @param poly
	 */
	public void rasterizeSimplePolygon(int count, int group, Point3d... poly) {

		setCurrentGroup(group);

		// Clip the polygon to the volume of the grid
		Point3d[] clippedPoly = clipPoly(poly);
		clippedPoly = deleteAdjacentDuplicates(EPSILON, clippedPoly);
		// Polygons lying fully outside the grid, or collapsed to a line, are skipped.
		if (clippedPoly.length < 3) return;

		rasterizeClippedPoly(count, clippedPoly);
	}
	
	/**
	 * Converts a point in world coordinates to discretized cell indices.
	 * Note that the output indices have a range of [0,n] from the min to max point.
	 * @param p
	 * @return
	 */
	private Point3i getRoundedIx(Point3d p) {
		// Assume that the coordinates have been clipped to the coordinate range
		return new Point3i(
			getRoundedCoord(d_xDiv, p.x),
			getRoundedCoord(d_yDiv, p.y),
			getRoundedCoord(d_zDiv, p.z)
		);
	}
	
	/**
	 * Binary searches the given array of coordinates for the given value. The index that is the
	 * closest to `val` is returned
	 * @param arr
	 * @param val
	 * @return
	 */
	private static int getRoundedCoord(double[] arr, double val) {
	
		// The divisions must be sorted ascending for binarySearch. The nearest division index is
		// returned, clamped to [0, arr.length-1]. With divisions {0, 1, 2} and val 1.4 the gaps
		// are 0.4 and 0.6, giving 1. When the two gaps compare as equal, the lower index wins.
		int ix = Arrays.binarySearch(arr, val);
		
		// If ix < 0 then val either falls between two coordinates or outside the range
		if (ix < 0) {
			ix = -(ix + 1);
			if (ix == 0) return 0;							// Outside min boundary
			if (ix == arr.length) return arr.length - 1;	// Outside max boundary
			
			double lower = arr[ix - 1];
			double upper = arr[ix];
			return theUtil.le(val - lower, upper - val, EPSILON) ? ix - 1 : ix;
		}
		
		return ix;
	}
	
	private static int compareNorm(int v1, int v2) {
		if (v1 < v2) return -1;
		if (v1 > v2) return 1;
		return 0;
	}
	
	private class ScanLineBoundsAdder {
		
		private final Plane3d d_plane;
		private final int d_planeAlign;
		private final Point3i d_min, d_max;
		
		@SuppressWarnings("unchecked")
		private final List<int[]>[] xScanBounds, yScanBounds;
		
		public ScanLineBoundsAdder(Plane3d plane, Point3i min, Point3i max) {
			d_plane = plane;
			d_min = min;
			d_max = max;
			
			int dx = max.x - min.x;
			int dy = max.y - min.y;
			int dz = max.z - min.z;
			
			int align;
			// Drops the axis with the smallest index extent and scans in the plane of the other
			// two. Align 0 maps local (x, y, depth) to world (x, y, z), +1 maps it to (x, z, y),
			// and +2 maps it to (y, z, x). On ties, dropping z is preferred, then y.
			if (dz <= dx && dz <= dy) {
				align = 0;
				// Entries are keyed by the lower index of a unit step, which lies in [min, max-1],
				// so an extent of d needs exactly d slots.
				xScanBounds = new ArrayList[dx];
				yScanBounds = new ArrayList[dy];
			} else if (dy <= dx && dy <= dz) {
				align = +1;
				xScanBounds = new ArrayList[dx];
				yScanBounds = new ArrayList[dz];
			} else {
				align = +2;
				xScanBounds = new ArrayList[dy];
				yScanBounds = new ArrayList[dz];
			}
			
			d_planeAlign = align;
		}
		
		public void add(Point3i p1, Point3i p2) {
			
			int lx1, ly1, lz1, lx2, ly2;
			int lmx, lmy;
			
			switch (d_planeAlign) {
				case 0:
					lx1 = p1.x; ly1 = p1.y; lz1 = p1.z;
					lx2 = p2.x; ly2 = p2.y;
					lmx = d_min.x; lmy = d_min.y;
					break;
				case +1:
					lx1 = p1.x; ly1 = p1.z; lz1 = p1.y;
					lx2 = p2.x; ly2 = p2.z;
					lmx = d_min.x; lmy = d_min.z;
					break;
				default:
					lx1 = p1.y; ly1 = p1.z; lz1 = p1.x;
					lx2 = p2.y; ly2 = p2.z;
					lmx = d_min.y; lmy = d_min.z;
					break;
			}
			
			// The walker changes exactly one index per step. A local y step records {x, depth} in
			// that row, a local x step records {y, depth} in that column, and a depth-only step
			// records nothing.
			if (ly1 != ly2) {
				int div = Math.min(ly1, ly2);
				div -= lmy;
				List<int[]> bounds = yScanBounds[div];
				if (bounds == null) {
					bounds = new ArrayList<int[]>(2);
					yScanBounds[div] = bounds;
				}
				bounds.add(new int[] {lx1, lz1});
			}
			else if (lx1 != lx2) {
				int div = Math.min(lx1, lx2);
				div -= lmx;
				List<int[]> bounds = xScanBounds[div];
				if (bounds == null) {
					bounds = new ArrayList<int[]>(2);
					xScanBounds[div] = bounds;
				}
				bounds.add(new int[] {ly1, lz1});
			}
		}
		
		public void sortScans() {
			sortScans(xScanBounds);
			sortScans(yScanBounds);
		}
		
		private void sortScans(List<int[]>[] scanBounds) {
			for (int i = 0; i < scanBounds.length; i++) {
				List<int[]> scan = scanBounds[i];
				if (scan != null) {
					int[][] vals = scan.toArray(new int[scan.size()][]);
					Arrays.sort(vals, d_comp);
					
					ArrayList<int[]> newList = new ArrayList<int[]>(vals.length);
					for (int j = 0; j < vals.length; j++) newList.add(vals[j]);
					scanBounds[i] = newList;
				}
			}
		}
		
		/**
		 * Subtraction cannot overflow here because entries are small non-negative division
		 * indices. Arrays.sort on objects is stable, so entries with equal x keep their insertion
		 * order.
		 */
		private final Comparator<int[]> d_comp = new Comparator<int[]>() {
			@Override
			public int compare(int[] o1, int[] o2) {
				return o1[0] - o2[0];
			}
		};
	}
	
	private void rasterizeLineSeg(Point3d p1, Point3d p2,
			Point3i p1i, Point3i p2i, Point3i[] testIncs, Point3d testPoint, Point3i nextCell,
			ScanLineBoundsAdder boundsAdder) {

		// Endpoints are put in (x, y, z) lexicographic order so the walk does not depend on the
		// edge's direction in the polygon. Two polygons sharing an edge then step through the same
		// grid vertices.
		if (p2.x < p1.x || (p2.x == p1.x && p2.y < p1.y) || (p2.x == p1.x && p2.y == p1.y && p2.z < p1.z)) {
			Point3d temp = p1; p1 = p2; p2 = temp;
			Point3i temp2 = p1i; p1i = p2i; p2i = temp2;
		}

		rasterizeLineSeg(p1, p2, p1i, p2i, testIncs, nextCell, testPoint, boundsAdder);
	}

	/**
	 * Walks grid vertices from p1i to p2i, moving one index by one unit per step toward p2i, so it
	 * takes |dx|+|dy|+|dz| steps. Of the two candidate moves it picks the vertex closer to the
	 * segment in the 2D plane of the axes compared. On a tie x wins over y and z, and y wins over
	 * z.
	 */
	private void rasterizeLineSeg(Point3d p1, Point3d p2,
						Point3i p1i, Point3i p2i, Point3i[] testIncs, Point3i tempP3i, Point3d tempP3d,
						ScanLineBoundsAdder boundsAdder) {

		int xdir = compareNorm(p2i.x, p1i.x);
		int ydir = compareNorm(p2i.y, p1i.y);
		int zdir = compareNorm(p2i.z, p1i.z);

		// Scan from (min)-(max) start
		Point3i curr = p1i;
		Point3i next = tempP3i;
		next.set(curr);
		
		while (!curr.equals(p2i)) {
			
			boolean canChangex = curr.x != p2i.x;
			boolean canChangey = curr.y != p2i.y;
			boolean canChangez = curr.z != p2i.z;

			if (canChangex && !canChangey && !canChangez) {
				next.x += xdir;
			}
			else if (!canChangex && canChangey && !canChangez) {
				next.y += ydir;
			}
			else if (!canChangex && !canChangey && canChangez) {
				next.z += zdir;
			}
			else {
				
				boolean checkXY = canChangex && canChangey;
				boolean checkXZ = canChangex && !canChangey && canChangez;
				boolean checkYZ = !canChangex && canChangey && canChangez;
				
				// Only perform x inc if x position decreases/increases the distance
				// to the closest point on the line compared to y increase
				if (checkXY) {
					
					// Use 2d distance since we are stepping in the xy plane and slices
					// will be handled separately
					double distxXY = Inter2D.distSqToNearestPtOnLine2(
							p1.x, p1.y, p2.x, p2.y,
							d_xDiv[curr.x + xdir], d_yDiv[curr.y]);
					double distyXY = Inter2D.distSqToNearestPtOnLine2(
							p1.x, p1.y, p2.x, p2.y,
							d_xDiv[curr.x], d_yDiv[curr.y + ydir]);

					// With all three indices still free, the xy comparison only chooses whether
					// the xz or the yz comparison makes the actual step.
					if (canChangez) {
						// Decide whether to step in the XZ or the YZ plane
						checkXZ = theUtil.le(distxXY, distyXY, 1e-12);
						checkYZ = !checkXZ;
					} else {
						// z is fixed, so step in x or y
						if (theUtil.le(distxXY, distyXY, 1e-12)) {
							next.x += xdir;
						} else {
							next.y += ydir;
						}
					}
				}
				
				// Only perform x inc if x position decreases/increases the distance
				// to the closest point on the line compared to z increase.
				if (checkXZ) {
					
					// Use 2d distance since we are stepping in the xz plane and slices
					// will be handled separately
					double distxXZ = Inter2D.distSqToNearestPtOnLine2(
							p1.x, p1.z, p2.x, p2.z,
							d_xDiv[curr.x + xdir], d_zDiv[curr.z]);
					double distzXZ = Inter2D.distSqToNearestPtOnLine2(
							p1.x, p1.z, p2.x, p2.z,
							d_xDiv[curr.x], d_zDiv[curr.z + zdir]);

					if (theUtil.le(distxXZ, distzXZ, 1e-12)) {
						next.x += xdir;
					} else {
						next.z += zdir;
					}
				}

				if (checkYZ) {
					
					// Use 2d distance since we are stepping in the yz plane and slices
					// will be handled separately
					double distyYZ = Inter2D.distSqToNearestPtOnLine2(
							p1.y, p1.z, p2.y, p2.z,
							d_yDiv[curr.y + ydir], d_zDiv[curr.z]);
					double distzYZ = Inter2D.distSqToNearestPtOnLine2(
							p1.y, p1.z, p2.y, p2.z,
							d_yDiv[curr.y], d_zDiv[curr.z + zdir]);

					if (theUtil.le(distyYZ, distzYZ, 1e-12)) {
						next.y += ydir;
					} else {
						next.z += zdir;
					}
				}
			}

			if (boundsAdder != null) {
				boundsAdder.add(curr, next);
			}
			
			// A fresh point is needed because next is a reused buffer that the following step
			// mutates. curr also starts as p1i, which must not be changed.
			curr = new Point3i(next);
		}
	}

	private void rasterizeClippedPoly(int count, Point3d... points) {

		// Find the min/max points in the polygon
		Point3i min = new Point3i(d_xDiv.length - 1, d_yDiv.length - 1, d_zDiv.length - 1);
		Point3i max = new Point3i(0, 0, 0);
		Point3i[] ipoints = new Point3i[points.length];
		for (int i = 0; i < points.length; i++) {
			Point3i rp = getRoundedIx(points[i]);
			ipoints[i] = rp;
			
			if (rp.x < min.x) min.x = rp.x;
			if (rp.x > max.x) max.x = rp.x;
			if (rp.y < min.y) min.y = rp.y;
			if (rp.y > max.y) max.y = rp.y;
			if (rp.z < min.z) min.z = rp.z;
			if (rp.z > max.z) max.z = rp.z;
		}
		
		Point3i[] testIncs = new Point3i[] { new Point3i(), new Point3i(), new Point3i() };
		Point3i tempP3i = new Point3i();
		Point3d tempP3d = new Point3d();

		Plane3d plane = new Plane3d(points);
		
		// Scan line combine steps are best performed after the scan lines are added
		// for all edges in the polygon to ensure the desired perimeter is found.
		ScanLineBoundsAdder scanBoundsAdder = new ScanLineBoundsAdder(plane, min, max);
		
		// Edges wrap from the last point back to the first.
		for (int i = 0; i < points.length; i++) {
			int nextIndex = (i + 1) % points.length;

			Point3d p1 = points[i];
			Point3d p2 = points[nextIndex];
			Point3i p1i = ipoints[i];
			Point3i p2i = ipoints[nextIndex];

			rasterizeLineSeg(p1, p2,
				p1i, p2i, testIncs, tempP3d, tempP3i, scanBoundsAdder);
		}
		
		/*
		 * Combine adjacent scans into whole polygon.
		 * The loops only use 2 cell lists, but 3 are needed to include the slice to the side.
		 * The slice to the side is added simply in each call.
		 */
		scanBoundsAdder.sortScans();
		// Cell lists are passed in local order: first the one normal to local depth, then local y,
		// then local x. The matrices map local coordinates back to world.
		if (scanBoundsAdder.d_planeAlign == 0) {
			rasterizePoly(count, d_currGroup, d_xDiv, d_yDiv, d_zDiv,
				plane,
				min.x, max.x, min.y, max.y,
				scanBoundsAdder.xScanBounds, scanBoundsAdder.yScanBounds,
				xyCells, xzCells, yzCells,
				new Matrix3i(
					1, 0, 0,
					0, 1, 0,
					0, 0, 1),
				new Matrix3d(
					1.0, 0, 0,
					0, 1.0, 0,
					0, 0, 1.0));
		}
		else if(scanBoundsAdder.d_planeAlign == +1) {
			rasterizePoly(count, d_currGroup, d_xDiv, d_zDiv, d_yDiv,
				plane,
				min.x, max.x, min.z, max.z,
				scanBoundsAdder.xScanBounds, scanBoundsAdder.yScanBounds,
				xzCells, xyCells, yzCells,
				new Matrix3i(
					1, 0, 0,
					0, 0, 1,
					0, 1, 0),
				new Matrix3d(
					1.0, 0, 0,
					0, 0, 1.0,
					0, 1.0, 0));
		}
		else {
			rasterizePoly(count, d_currGroup, d_yDiv, d_zDiv, d_xDiv,
				plane,
				min.y, max.y, min.z, max.z,
				scanBoundsAdder.xScanBounds, scanBoundsAdder.yScanBounds,
				yzCells, xyCells, xzCells,
				new Matrix3i(
					0, 0, 1,
					1, 0, 0,
					0, 1, 0),
				new Matrix3d(
					0, 0, 1.0,
					1.0, 0, 0,
					0, 1.0, 0));
		}
	}

	private static class Matrix3i {
		private int m00, m01, m02;
		private int m10, m11, m12;
		private int m20, m21, m22;

		public Matrix3i(int m00, int m01, int m02, int m10, int m11, int m12, int m20, int m21, int m22) {
			this.m00 = m00; this.m01 = m01; this.m02 = m02;
			this.m10 = m10; this.m11 = m11; this.m12 = m12;
			this.m20 = m20; this.m21 = m21; this.m22 = m22;
		}
		
		public <T extends Tuple3i> T transform(T t) {
			int x = (m00 * t.x + m01 * t.y + m02 * t.z);
			int y = (m10 * t.x + m11 * t.y + m12 * t.z);
			int z = (m20 * t.x + m21 * t.y + m22 * t.z);
			t.set(x, y, z);
			return t;
		}
	}
	
	private static void rasterizePoly(int count, int currGroup, double[] xDiv, double[] yDiv, double[] zDiv,
			Plane3d plane,
			int bminx, int bmaxx, int bminy, int bmaxy,
			List<int[]>[] xScanBounds, List<int[]>[] yScanBounds,
			CellList xyCells, CellList xzCells, CellList yzCells,
			Matrix3i lwXformi, Matrix3d lwXformd) {
		
			Point3d tempP3d = new Point3d();
			Point3d tempP3d2 = new Point3d();
			
			Point3i[] testIncs = new Point3i[] { new Point3i(), new Point3i() };
			
			// Maps a local x - local y pair to an actual z position. -1 indicates a z that
			// has not been set yet.
			int[][] zRestrictions = new int[bmaxx - bminx + 2][bmaxy - bminy + 2];	// +2 to include slice to the side
			for (int i = 0; i < zRestrictions.length; i++) {
				Arrays.fill(zRestrictions[i], -1);
			}

			Point3i lastPoint = new Point3i();
			// XY polygon
			for (int i = 0; i < yScanBounds.length; i++) {
				List<int[]> scans = yScanBounds[i];
				if (scans != null) {
					
					int y = i + bminy;
					// A closed outline crosses each row an even number of times. Consecutive
					// sorted entries pair up as the start and end of one interior span.
					assert scans.size() % 2 == 0;
					
					for (int k = 0; k + 1 < scans.size(); k += 2) {

						int[] s1 = scans.get(k);
						int[] s2 = scans.get(k + 1);
						
						int minx = s1[0];
						int minz = s1[1];
						int maxx = s2[0];
						int maxz = s2[1];
						
						int zdir = compareNorm(maxz, minz);
						
						// Horizontal scan line
						if (minx != maxx && zdir == 0) {
							for (int xi = minx; xi < maxx; xi++) {
								lastPoint.set(xi, y, minz);
								xyCells.addCell(count,
									lwXformi.transform(lastPoint),
									currGroup, plane);
								
								zRestrictions[xi - bminx + 1][y - bminy + 1] = minz;
							}
						}
						
						// Vertical scan line
						else if(minx == maxx && zdir != 0) {
							// Each depth step emits the face of the lower of the two indices; for
							// example, stepping from 5 to 4 emits face 4.
							for (int zi = minz; zi != maxz; zi += zdir) {
								lastPoint.set(minx, y, Math.min(zi, zi + zdir));
								yzCells.addCell(count,
									lwXformi.transform(lastPoint),
									currGroup, plane);
							}
						}
						
						else if (minx != maxx || zdir != 0) {
							
							// Scan lines are sorted on increasing x in the local 2D space,
							// so x only increases
							testIncs[0].set(1, 0, 0);
							testIncs[1].set(0, 0, zdir);
							
							// Candidate vertices are measured at the row's center in local y, then
							// mapped to world coordinates because the plane is in world space.
							tempP3d.y = (yDiv[y] + yDiv[y + 1]) * 0.5;
							
							// Step to next cell based on which is closer to the plane
							int currx = minx;
							int currz = minz;
							while (currx != maxx || currz != maxz) {
								
								int closestFace = -1;
								double closestDist = Double.MAX_VALUE;
								for (int j = 0; j < testIncs.length; j++) {
									Point3i inc = testIncs[j];
									int nextx = currx + inc.x;
									int nextz = currz + inc.z;
									
									// Moves past the span's end are skipped, so while the loop
									// runs at least one of the two candidates remains.
									if ((inc.x != 0 && currx == maxx) || (inc.z != 0 && currz == maxz)) continue;
									
									tempP3d.x = xDiv[nextx];
									tempP3d.z = zDiv[nextz];
									lwXformd.transform(tempP3d, tempP3d2);
									
									double dist = plane.distance(tempP3d2);
									if (theUtil.lt(dist, closestDist, 1e-12)) {
										closestFace = j;
										closestDist = dist;
									}
								}
								
								// At least one direction was considered
								assert closestDist != Double.MAX_VALUE;
								
								if (closestFace == 0) {
									lastPoint.set(currx, y, currz);
									xyCells.addCell(count,
										lwXformi.transform(lastPoint),
										currGroup, plane);

									zRestrictions[currx - bminx + 1][y - bminy + 1] = currz;
								} else {
									lastPoint.set(currx, y, Math.min(currz, currz + testIncs[closestFace].z));
									yzCells.addCell(count,
										lwXformi.transform(lastPoint),
										currGroup, plane);
								}
								
								currx += testIncs[closestFace].x;
								currz += testIncs[closestFace].z;
							}
						}
					}
				}
			}
			
			// XZ polygon
			for (int i = 0; i < xScanBounds.length; i++) {
				List<int[]> scans = xScanBounds[i];
				if (scans != null) {
					int x = i + bminx;
					assert scans.size() % 2 == 0;
					for (int k = 0; k + 1 < scans.size(); k += 2) {
						
						int[] s1 = scans.get(k);
						int[] s2 = scans.get(k + 1);
						
						int miny = s1[0];
						int minz = s1[1];
						int maxy = s2[0];
						int maxz = s2[1];
						
						int curry = miny;
						int currz = minz;
						while (curry != maxy || currz != maxz) {
							
							// The target depth comes from zRestrictions, which the row pass
							// writes, so the row pass must run before this column pass. On the
							// last row the walk heads for the span's own end depth instead.
							int desiredZ = (curry == maxy) ? maxz : zRestrictions[x - bminx + 1][curry - bminy + 1];
							int dir = compareNorm(desiredZ, currz);

							// This value needs to be set already from the XY scans
							assert desiredZ >= 0;
							
							if (dir == 0) {
								curry++;
								continue;
							}
							
							lastPoint.set(x, curry, Math.min(currz, currz + dir));
							xzCells.addCell(count,
								lwXformi.transform(lastPoint),
								currGroup, plane);
							
							currz += dir;
						}
					}
				}
			}
	}
	
	private int[] getFaceBounds() {
		// With no faces at all the bounds stay inverted, so the loops in fill and thicken run zero
		// times.
		int[] bounds = new int[] {
			Integer.MAX_VALUE, Integer.MIN_VALUE,
			Integer.MAX_VALUE, Integer.MIN_VALUE,
			Integer.MAX_VALUE, Integer.MIN_VALUE,
		};
		xyCells.getBounds(bounds);
		yzCells.getBounds(bounds);
		xzCells.getBounds(bounds);
		return bounds;
	}
	
	@Override
	public void thicken(int fillGroup) {
		int[] faceBounds = getFaceBounds();
		
		// Thicken cell-by-cell in each direction based on the surrounding faces
		thicken(fillGroup, new int[] {0,1,2}, d_zDiv.length, xyCells, xzCells, yzCells,
			new int[] { faceBounds[0], faceBounds[1] },
			new int[] { faceBounds[2], faceBounds[3] },
			new int[] { faceBounds[4], faceBounds[5] });
		
		thicken(fillGroup, new int[] {0,2,1}, d_yDiv.length, xzCells, xyCells, yzCells,
			new int[] { faceBounds[0], faceBounds[1] },
			new int[] { faceBounds[4], faceBounds[5] },
			new int[] { faceBounds[2], faceBounds[3] });
		
		thicken(fillGroup, new int[] {1,2,0}, d_xDiv.length, yzCells, xyCells, xzCells,
			new int[] { faceBounds[2], faceBounds[3] },
			new int[] { faceBounds[4], faceBounds[5] },
			new int[] { faceBounds[0], faceBounds[1] });
		
		// Thickened cells can bury faces between them, so internal faces are removed afterward.
		removeInternalFaces();
	}
	
	/**
	 * Thickens the xy faces in the +/- z direction and thickens the yz/xz faces
	 * accordingly.
	 */
	private void thicken(int internalID, int[] swizzle, int numZDivs, CellList xylist, CellList xzlist, CellList yzlist,
			int[] xbounds, int[] ybounds, int[] zbounds) {

		Integer id = internalID;

		int[] vals = new int[3];
		Point3i tempp = new Point3i();
		
		for (int z = zbounds[0]; z <= zbounds[1]; z++) {
			for (int y = ybounds[0]; y <= ybounds[1]; y++) {
				for (int x = xbounds[0]; x <= xbounds[1]; x++) {
					
					swizzle(swizzle, x, y, z, vals, tempp);					
					Cell cell = xylist.d_cells.get(tempp);
					// Odd-count faces belong to a solid boundary and are left alone. The phantom
					// increment below makes a thickened face odd, so the other two passes skip it.
					if (cell == null || cell.count % 2 == 1) continue;
					
					// Don't modify a location that already has a cell there.
					boolean filledAbove = d_cells.containsKey(tempp);
					swizzle(swizzle, x, y, z - 1, vals, tempp);
					boolean filledBelow = d_cells.containsKey(tempp);
					
					if (filledAbove || filledBelow) continue;

					// Determine which side to thicken in
					int thickenDir;
					int thickenID;
					
					// If on the borders of the grid, thicken to inside
					if (z == 0) {
						thickenDir = +1;
						thickenID = cell.maxid;
					}
					else if (z == numZDivs - 1) {
						thickenDir = -1;
						thickenID = cell.minid;
					}
					// Both distances are non-negative
					else if (cell.maxdist >= 0 && cell.mindist >= 0) {
						thickenDir = +1;
						thickenID = cell.maxid;
					}
					// Both distances are non-positive
					else if (cell.maxdist <= 0 && cell.mindist <= 0) {
						thickenDir = -1;
						thickenID = cell.minid;
					}
					// Thicken to wherever distance is largest
					else {
						thickenDir = (Math.abs(cell.maxdist) >= Math.abs(cell.mindist)) ? +1 : -1;
						thickenID = (thickenDir == +1) ? cell.maxid : cell.minid;
					}
					
					cell.addPhantom();
					
					swizzle(swizzle, x, y, z + thickenDir, vals, tempp);
					xylist.addPhantom(tempp, thickenID);

					// Add phantom yz/xz cells.
					// Use the min z so that the face can be always looked up using the location
					// one unit directly above in the z direction
					int zloc = (thickenDir < 0) ? z + thickenDir : z;
					
					swizzle(swizzle, x, y, zloc, vals, tempp);
					yzlist.addPhantom(tempp, thickenID);
					xzlist.addPhantom(tempp, thickenID);

					swizzle(swizzle, x + 1, y, zloc, vals, tempp);
					yzlist.addPhantom(tempp, thickenID);
					
					swizzle(swizzle, x, y + 1, zloc, vals, tempp);
					xzlist.addPhantom(tempp, thickenID);
					
					// tempp is set again here because the two side-face lookups above overwrote
					// it.
					swizzle(swizzle, x, y, zloc, vals, tempp);
					addCell(tempp, id);
				}
			}
		}
	}
	
	/**
	 * Maps local (x, y, z) to world: result[swizzle[k]] receives the k-th local value. With
	 * {0,2,1}, local y lands in world z and local z lands in world y.
	 */
	private static void swizzle(int[] swizzle, int lx, int ly, int lz, int[] result, Point3i p) {
		swizzle(swizzle, lx, ly, lz, result);
		p.set(result);
	}
	
	private static void swizzle(int[] swizzle, int lx, int ly, int lz, int[] result) {
		result[swizzle[0]] = lx;
		result[swizzle[1]] = ly;
		result[swizzle[2]] = lz;
	}
	
	public void fill(int internalID) {
		
		Integer id = internalID;
		
		/*
		 * Fills based on having an odd number of edge crosses along a line of cells
		 */
		
		Point3i tempp = new Point3i();

		int[] faceBounds = getFaceBounds();
		for (int y = faceBounds[2]; y <= faceBounds[3]; y++) {
			for (int x = faceBounds[0]; x <= faceBounds[1]; x++) {
		
				// Along each column, odd-count faces pair up as entry and exit. With odd faces at
				// z=2 and z=5, cells 2, 3 and 4 are filled. -1 means no entry is open, since face
				// indices are never negative.
				int prevz = -1;
				for (int z = faceBounds[4]; z <= faceBounds[5]; z++) {
					tempp.set(x, y, z);
					Cell cell = xyCells.d_cells.get(tempp);
					if (cell == null) continue;
					
					if (cell.count % 2 == 1) {
						
						if (prevz != -1) {
							for (int fillZ = prevz; fillZ < z; fillZ++) {
								d_cells.put(new Point3i(x, y, fillZ), id);
							}
							prevz = -1;
						} else {
							prevz = z;
						}
					}
				}
			}
		}
	}
	
	public void removeInternalFaces() {
		removeInternalFaces(xyCells, new int[] {0, 0, 1});
		removeInternalFaces(xzCells, new int[] {0, 1, 0});
		removeInternalFaces(yzCells, new int[] {1, 0, 0});
	}
	
	// Side is (0, 0, 1) for xy, (0, 1, 0) for xz, and (1, 0, 0) for yz
	private void removeInternalFaces(CellList xyCells, int[] zdir) {

		Point3i tempp = new Point3i();

		// A face at loc separates cell loc - zdir from cell loc. It is dropped once both cells are
		// filled, because it then bounds no filled region.
		Iterator<Map.Entry<Point3i,Cell>> it = xyCells.d_cells.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Point3i,Cell> entry = it.next();
			Cell cell = entry.getValue();
			Point3i loc = entry.getKey();

			boolean above = d_cells.containsKey(loc);
			tempp.set(loc.x - zdir[0], loc.y - zdir[1], loc.z - zdir[2]);
			boolean below = d_cells.containsKey(tempp);
			
			if (above && below) {
				it.remove();
			}
		}
	}
	
	private class FillRange {
		public int localx, localy;
		public int localZBegin, localZEnd;

		public FillRange(int x, int y, int zBegin, int zEnd) {
			localx = x;
			localy = y;
			localZBegin = zBegin;
			localZEnd = zEnd;
		}
	}
	
	@Override
	public void rasterizeSolid(int fillGroup, int[] faceGroups, Point3d[][] polyPoints) {
		Pair<Point3d[][],int[]> clipped = clipVolume(polyPoints, faceGroups, fillGroup);
		if (clipped == null) return;
		polyPoints = clipped.v1;
		faceGroups = clipped.v2;
		
		for (int i = 0; i < polyPoints.length; i++) {
			setCurrentGroup(faceGroups[i]);
			// Each solid face adds a count of 1, so fill can pair faces along a column by parity.
			rasterizeClippedPoly(1, polyPoints[i]);
		}
		
		fill(fillGroup);
		removeInternalFaces();
	}
	
	private Pair<Point3d[][],int[]> clipVolume(Point3d[][] volume, int[] groups, int innerGroup) {

		// A fixed seed makes the random ray directions, and so the inside tests, repeatable for
		// the same input.
		Random rand = new Random(1);

		Point3d[][] origVol = volume;
		
		Plane3d[] facePlanes = null;
		
		// Clip the given volume against all faces of the rasterization volume,
		// detecting internally intersecting edges
		for (ConvexPolygon gridFace : d_rastVolume.d_polys) {
			
			List<Integer> newGroups = new ArrayList<Integer>(groups.length);
			List<Point3d[]> clippedVolFaces = new ArrayList<Point3d[]>(volume.length);
			List<Point3d> isectPoints = new ArrayList<Point3d>();
			
			for (int f = 0; f < volume.length; f++) {
				
				Point3d[] volFace = volume[f];

				// Clip the face to the grid to fully detect intersections as edges
				// and generate full model first
				volFace = clipPolyToPoly(isectPoints, gridFace, volFace);
				volFace = deleteAdjacentDuplicates(EPSILON, volFace);
				
				if (volFace.length < 3) continue;

				clippedVolFaces.add(volFace);
				newGroups.add(groups[f]);
			}
			
			if (!isectPoints.isEmpty()) {
				// Build faces on the grid face from the intersection edges
				// and keep those that lie inside the solid
				assert isectPoints.size() % 2 == 0;
				// Crossing points arrive in pairs from clipPolyToPoly, and each pair is one edge
				// of the cut outline on the grid face.
				List<LineSeg3D> edges = new ArrayList<LineSeg3D>(isectPoints.size() / 2);
				for (int k = 0; k + 1 < isectPoints.size(); k += 2) {
					Point3d p1 = isectPoints.get(k);
					Point3d p2 = isectPoints.get(k + 1);
					edges.add(new LineSeg3D(p1, p2));
				}
				
				Model model = new Model();
				model.addFace(0, gridFace.d_plane, edges);

				// Planes are built once, from the unclipped solid, and faceInSolid tests caps
				// against that unclipped solid.
				if (facePlanes == null && !model.getFaces().isEmpty()) {
					facePlanes = new Plane3d[origVol.length];
					for (int f = 0; f < origVol.length; f++) {
						facePlanes[f] = Util3D.simplePolygonPlane(Arrays.asList(origVol[f]));
					}
				}
				
				for (Face face : model.getFaces()) {
					if (!faceInSolid(model, face, origVol, facePlanes, rand)) {
						continue;
					}
					
					Point3d[] fp = toPointFace(face);
					if (fp.length < 3) continue;
					
					clippedVolFaces.add(fp);
					newGroups.add(innerGroup);
				}
				
				volume = clippedVolFaces.toArray(new Point3d[clippedVolFaces.size()][]);
				groups = theUtil.toIntArray(newGroups);
			} else if (clippedVolFaces.isEmpty()) {
				// No crossings and no face left means the solid lies wholly outside this grid
				// face, so nothing is rasterized.
				return new Pair<Point3d[][],int[]>(new Point3d[0][0], new int[0]);
			}
		}
		
		return new Pair<Point3d[][],int[]>(volume, groups);
	}
	
	private static Point3d[] toPointFace(Face face) {
		List<Point3d> points = new ArrayList<Point3d>();
		face.outerLoop();
		for (FaceLoop loop : face.edgeLoops) {
			// Add all initial points
			for (EdgeUse eu : loop.edges) {
				points.add(eu.v1().loc);
			}
			// Add the first point again
			if (!loop.edges.isEmpty()) {
				// This repeated first point is removed again by deleteAdjacentDuplicates, whose
				// check wraps from last to first.
				points.add(loop.edges.get(0).v1().loc);
			}
		}
		Point3d[] pts = points.toArray(new Point3d[points.size()]);
		pts = deleteAdjacentDuplicates(EPSILON, pts);
		return pts;
	}
	
	private static boolean faceInSolid(Model faceModel, Face face, Point3d[][] solid, Plane3d[] solidFacePlanes,
										Random rand) {
		Point3d p = faceModel.findPointInFace(face);
		
		// Can occur if a face has zero area
		if (p == null) return false;
		
		Vector3d testvec = newRandomVec3D(rand);
		
		// Count the number of intersections
		int numIsects = 0;
		double[] st = new double[2];		// Buffer array
		
		for (int i = 0; i < solid.length; i++) {
			
			Point3d[] solidFace = solid[i];

			double isect = isect(p, testvec, solidFace, solidFacePlanes[i], rand);

			if (Double.isNaN(isect)) continue;

			Point3d isectPoint = Util3D.linePoint(p, testvec, isect);
			
			// p can lie inside the volume if the face is touching a face in the solid
			if (isectPoint.epsilonEquals(p, 1e-06)) return true;
			
			numIsects++;
		}

		// Odd number of intersections means that p is inside the solid face
		if (numIsects % 2 != 0) return true;
		
		return false;
	}
	
	/**
	 * Returns t value of intersection or Double.NaN if no intersection
	 * @param lp
	 * @param ldir
	 * @param face
	 * @param facePlane
	 * @param rand
	 * @return
	 */
	private static double isect(Point3d lp, Vector3d ldir, Point3d[] face, Plane3d facePlane, Random rand) {
		double isect = Inter3D.linePlaneIntersectionT(lp, ldir, facePlane, 1e-06);

		// No intersection and ray shouldn't point all the way to face
		if (Double.isNaN(isect) || theUtil.lt0(isect, 1e-06)) return Double.NaN;
		
		// Check if the face contains the intersection point
		Point3d p = Util3D.linePoint(lp, ldir, isect);
		return pointInFace(p, face, facePlane, rand) ? isect : Double.NaN;
	}
	
	private static boolean pointInFace(Point3d p, Point3d[] face, Plane3d plane, Random rand) {
		
		// Create a ray to pass through the polygon and count intersections
		
		Vector3d faceNorm = plane.getNormal();
		
		Vector3d testVec = newRandomVec3D(rand);
		testVec.normalize();
		// A test vector equal to the normal would project to a zero vector, so up to three more
		// are drawn.
		for (int i = 0; i < 3 && testVec.equals(faceNorm); i++) {
			testVec = newRandomVec3D(rand);
			testVec.normalize();
		}
		
		// Project test vector onto the plane
		Point3d projp = plane.projectOntoPlane(Util3D.add(p, testVec));
		testVec.sub(projp, p);
		testVec.normalize();
		
		// Count the number of intersections
		int isects = 0;
		double[] st = new double[2];		// Buffer array
		for (int i = 0; i < face.length; i++) {
			Point3d p1 = face[i];
			Point3d p2 = face[(i + 1) % face.length];

			if (!Inter3D.copLineLineSeg(p, testVec, p1, p2, st, 1e-06, 1e-06)) continue;
			
			if (theUtil.ge0(st[0], 1e-06)) {
				// A crossing at the ray start means p lies on the face boundary, which counts as
				// inside.
				if (theUtil.eq0(st[0], 1e-06)) return true;
				isects++;
			}
		}
		
		if (isects % 2 == 1) return true;
		return false;
	}

	private static double randomVecComp(Random rand) {
		return rand.nextDouble() * 2 - 1;
	}
	
	private static Vector3d newRandomVec3D(Random rand) {
		return new Vector3d(
			randomVecComp(rand),
			randomVecComp(rand),
			randomVecComp(rand));
	}
	
	private Point3d[] clipPoly(Point3d... poly) {
		Point3d[] result = poly;
		for (ConvexPolygon clipPoly : d_rastVolume.d_polys) {
			result = clipPolyToPoly(null, clipPoly, result);
		}
		return result;
	}
	
	/**
	 * Clips the given polygon to the plane of `clipPoly`.
	 * @param poly
	 * @return
	 */
	private static Point3d[] clipPolyToPoly(List<Point3d> isectPoints, ConvexPolygon clipPoly, Point3d... poly) {
		List<Point3d> result = new LinkedList<Point3d>();
		
		for (int i = 0; i < poly.length; i++) {
			
			Point3d p1 = poly[i];
			Point3d p2 = poly[(i + 1) % poly.length];

			// Points with a non-negative plane dot, within 1e-6, are kept, so the vertex order of
			// each grid face decides which side survives. A crossing point is added only when the
			// two ends fall on different sides.
			boolean p1Pos = theUtil.ge0(clipPoly.d_plane.dot(p1), 1e-06);
			boolean p2Pos = theUtil.ge0(clipPoly.d_plane.dot(p2), 1e-06);
			
			if (p1Pos) {
				result.add(p1);
			}
			
			if ((p1Pos && p2Pos) || (!p1Pos && !p2Pos)) continue;

			Point3d intersection = new Point3d();
			if (Inter3D.linePlaneIntersection(intersection, p1, p2, clipPoly.d_plane, 0.0)) {
				result.add(intersection);
				if (isectPoints != null) isectPoints.add(intersection);
			}
		}
		
		return result.toArray(new Point3d[result.size()]);
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] deleteAdjacentDuplicates(Class<T> type, T... points) {
		
		if (points.length <= 1) return points;
		List<T> uniquePoints = new ArrayList<T>(points.length);
		for (int i = 0; i < points.length; i++) {
			T currPoint = points[i];
			T nextPoint = points[(i + 1) % points.length];
			if (!currPoint.equals(nextPoint)) uniquePoints.add(currPoint);
		}
		
		// Avoid memory allocations if possible
		if (uniquePoints.size() != points.length) {
			T[] arr = (T[]) Array.newInstance(type, uniquePoints.size());
			return uniquePoints.toArray(arr);
		}
		
		return points;
	}
	
	private static Point3d[] deleteAdjacentDuplicates(double tol, Point3d... points) {

		if (points.length <= 1) return points;
		
		List<Point3d> uniquePoints = new ArrayList<Point3d>(points.length);
		// Each point is compared with the next one cyclically and dropped when they are equal, so
		// the last point is checked against the first. {A, A, B} becomes {A, B}, and a polygon
		// whose points are all equal becomes empty.
		for (int i = 0; i < points.length; i++) {
			Point3d currPoint = points[i];
			Point3d nextPoint = points[(i + 1) % points.length];
			if (!currPoint.epsilonEquals(nextPoint, tol)) uniquePoints.add(currPoint);
		}
		
		// Avoid memory allocations if possible
		if (uniquePoints.size() != points.length) {
			return uniquePoints.toArray(new Point3d[uniquePoints.size()]);
		}
		
		return points;
	}

	private static class ConvexVolume {
		public final ConvexPolygon[] d_polys;
		public ConvexVolume(ConvexPolygon[] polys) {
			d_polys = polys;
		}
		
	}
	
	/**
	 * Stores plane cells for rasterization. Important cells are the ones with a change in
	 * internal vs external
	 */
	public class CellList {
		
		private final int[] d_adds;
		private final Vector3d d_dir;
		private Map<Point3i,Cell> d_cells;
		
		public CellList(Dir dir) {
			switch (dir) {
			case X:
				d_dir = new Vector3d(1, 0, 0);
				d_adds = new int[] { 0, 1, 1 };
				break;
			case Y:
				d_dir = new Vector3d(0, 1, 0);
				d_adds = new int[] { 1, 0, 1 };
				break;
			default:
				d_dir = new Vector3d(0, 0, 1);
				d_adds = new int[] { 1, 1, 0 };
				break;
			}
			
			d_cells = new HashMap<Point3i,Cell>();
		}
		
		public void clear() {
			d_cells.clear();
		}
		
		public Pair<Point3i,int[]>[] getCellListings() {

			Point3i dir = new Point3i((int) d_dir.x, (int) d_dir.y, (int) d_dir.z);
			Point3i tempp = new Point3i();

			List<Pair<Point3i,int[]>> listings = new ArrayList<Pair<Point3i,int[]>>();
			for (Map.Entry<Point3i,Cell> entry : d_cells.entrySet()) {
				
				Point3i loc = entry.getKey();
				// Only faces with no filled cell on either side are listed. Faces touching filled
				// cells are reported through the outer getCellListings instead.
				boolean above = Raster3D_V2.this.d_cells.containsKey(loc);
				tempp.sub(loc, dir);
				boolean below = Raster3D_V2.this.d_cells.containsKey(tempp);
				
				if (!above && !below) {
					Cell cell = entry.getValue();
					listings.add(new Pair<Point3i,int[]>(loc, new int[] {cell.minid, cell.maxid}));
				}
			}
			
			return listings.toArray(new Pair[listings.size()]);
		}

		private double calcDist(Point3i cellIx, Plane3d plane) {

			// d_adds moves the two in-plane indices by one, so the midpoint is the face center. An
			// xy face spans x..x+1 and y..y+1 at zDiv[z].
			double x1 = d_xDiv[cellIx.x];
			double y1 = d_yDiv[cellIx.y];
			double z1 = d_zDiv[cellIx.z];
			
			double x2 = d_xDiv[cellIx.x + d_adds[0]];
			double y2 = d_yDiv[cellIx.y + d_adds[1]];
			double z2 = d_zDiv[cellIx.z + d_adds[2]];
			
			Point3d center = Util3D.getMidPoint(
				new Point3d(x1, y1, z1),
				new Point3d(x2, y2, z2));
			
			// Signed distance from the face center along the face normal to the plane. A plane
			// parallel to the normal yields NaN and counts as 0.
			double isect = Inter3D.linePlaneIntersectionT(center, d_dir, plane, 1e-06);
			return Double.isNaN(isect) ? 0 : isect;
		}

		public void addCell(int count, Point3i cellIx, int group, Plane3d plane) {
			
			double dist = calcDist(cellIx, plane);

			Cell cell = d_cells.get(cellIx);
			if (cell == null) {
				
				cell = new Cell(count, group, dist);
				// The key is copied because callers reuse and transform the same Point3i.
				d_cells.put(new Point3i(cellIx), cell);
			}
			else {
				cell.add(count, group, dist);
			}
		}
		
		public void addPhantom(Point3i cellIx, int group) {
			
			Cell cell = d_cells.get(cellIx);
			if (cell == null) {
				cell = new Cell(1, group, 0.0);
				d_cells.put(new Point3i(cellIx), cell);
			} else {
				cell.addPhantom();
			}
		}
		
		public void getBounds(int[] bounds) {
			for (Point3i cellix : d_cells.keySet()) {
				
				if (cellix.x < bounds[0]) bounds[0] = cellix.x;
				if (cellix.x > bounds[1]) bounds[1] = cellix.x;
				if (cellix.y < bounds[2]) bounds[2] = cellix.y;
				if (cellix.y > bounds[3]) bounds[3] = cellix.y;
				if (cellix.z < bounds[4]) bounds[4] = cellix.z;
				if (cellix.z > bounds[5]) bounds[5] = cellix.z;
			}
		}
		
		public void merge(CellList list) {
			for (Map.Entry<Point3i,Cell> entry : list.d_cells.entrySet()) {
				Point3i loc = entry.getKey();
				Cell cell = entry.getValue();
				
				Cell existing = d_cells.get(loc);
				if (existing == null) {
					// The other list's Cell and key objects are stored as they are, not copied, so
					// later changes made through either raster affect both.
					d_cells.put(loc, cell);
				} else {
					existing.merge(cell);
				}
			}
		}
	}
	
	private static class Cell {
		public int minid, maxid;					// Group ids for the min, max distances
		public double mindist, maxdist;
		public int count;

		public Cell(int count, int id, double dist) {
			minid = maxid = id;
			mindist = maxdist = dist;
			this.count = count;
		}
		
		public void add(int count, int id, double dist) {
			// A face hit by several polygons keeps, in maxid, the group of the plane furthest
			// along +dir and, in minid, the group furthest along -dir. Counts add, so their parity
			// follows the number of count-1 polygons through the face.
			if (dist >= maxdist) {
				maxdist = dist;
				maxid = id;
			} else if(dist < mindist){
				mindist = dist;
				minid = id;
			}
			
			this.count += count;
		}
		
		public void addPhantom() {
			count++;
		}
		
		public void merge(Cell cell) {
			if (cell.maxdist > maxdist) {
				maxdist = cell.maxdist;
				maxid = cell.maxid;
			}
			if (cell.mindist < mindist) {
				mindist = cell.mindist;
				minid = cell.minid;
			}
			count += cell.count;
		}
	}
}
