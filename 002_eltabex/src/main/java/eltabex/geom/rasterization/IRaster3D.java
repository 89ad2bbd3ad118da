package eltabex.geom.rasterization;

import javax.vecmath.Point3d;
import javax.vecmath.Point3i;

import melvotra.util.Pair;

/**
 * Interface to something that can be rasterized to.
 * preconditions: clear(), setDivisisons(); 
 * postconditions: finalizeData() must be called before any
 *  relevant data is obtained
 *
 */
public interface IRaster3D {
    /**
     * clear all rasterized data
     * careful you don't call this when processing already-processed data
     */
    public void clear();
        
    /**
     * initialize the raster map.
     * You should call this before any backilling occurs to
     * set the defining divisions
     * Other methods should call getXDiv().length, getYDiv().length, etc.
     * to determine the number of cells shaped in each axis
     */
    public void setDivisions(double[] xDiv, double[] yDiv, double[] zDiv);

    /**
     * getters for coordinates
     */
    public double[] getXDiv();

    /**
     * Same contract as getXDiv, for the y axis. The array length tells callers how many cells the
     * y axis is shaped into.
     */
    public double[] getYDiv();

    /**
     * Same contract as getXDiv, for the z axis.
     */
    public double[] getZDiv();

    /**
     * Get the material data rasterized to this
     * material Integers [0, n) refer to the associated material
     * a value of 0 is returned for empty space
     * returned array may not be cached
     */
    public Pair<Point3i, int[]>[] getCellListings();

    /**
     * generates a representation with materials rasterized to only projected
     * into the XY plane.
     * A positive
     * material id means that material is in at least one cell. Negative materials
     * mean that at least one cell 
     * were in the material of the negative of the given id.
     * -1 is the 'empty' material
     */
    public Pair<Point3i, int[]>[] getXYCellListings();

    /**
     * Same return shape and material sign convention as getXYCellListings, with the data projected
     * into the YZ plane instead.
     */
    public Pair<Point3i, int[]>[] getYZCellListings();

    /**
     * Same return shape and material sign convention as getXYCellListings, with the data projected
     * into the XZ plane instead.
     */
    public Pair<Point3i, int[]>[] getXZCellListings();

    /**
     * Places the given polygon's interior surface material number in all cells
     * it intersects, overwriting the previous data in those cells. only open polygons
     * can be rasterized for this version
     */
    public void rasterizePolygon(int material, Point3d... vertex);

    /**
     * Rasterizes a solid with surfaces with the given material number
     * minimum of 4 polygons, as each vertex has at least 3 edges
     * and each polygon has at least 2 vertices
     * Note: polygons must be closed with actual physical boundaries!
     * This algorithm make no attempt to 'guess' where holes, spaces, and infinite voids
     * should be. If there is an oppening in an object, it will be rasterized as
     * being part of the object 
     * @param polyNum the number of polygons in polys
     * @param polys polygons[polygon] = a polygons vertices in
     * counterclockwise when viewed from outside the solid. Try to make sure that
     * all verticies overlap exactly on both sides of all adjecent cells.
     */
    public void rasterizeSolid(int material, int[] polyNum, Point3d[][] polys);

    /**
     * similar to addmaterial, but instead adds material only to previously empty
     * regions
     * thicken the current grid bu this many cells in +-k, +-i, and all combinations
     * but not corners
     * @param amount amount < 0 means thin
     * @throws IllegalStateException if any cell's material is invalid (like -1)
     * if any cell is empty  like that spaceless cells aren't really
     * spaceless
     */
    public void thicken(int amount);

    /**
     * Merge rasters by overlaying (non -1) cells on this raster
     * if the other raster has non-equivalent division with this one,
     * it will be interpolated.
     * @return true iff this had to interpolate the given raster
     * Does not call
     * finalizeData() on this or other
     * when this returns, other is invalid. (this method may make other surviving
     * by cloning some of its contents, but this might not always be the case from
     * class to class, so don't rely on it.)
     * not thread safe
     */
    public boolean merge(IRaster3D other);

    /**
     * Finish backbilling. This may do stuff like fill empty cells
     * or interpolate the raster data
     * as such, frequently called methods that return data should
     * see if this has been called
     */
    public void finalizeData();
}
