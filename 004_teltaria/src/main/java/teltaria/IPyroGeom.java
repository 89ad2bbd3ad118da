package teltaria;

import java.util.Collection;

/**
 * The geometry of one fire-model object as the loaded fire editor hands it on. Which members
 * carry data depends on the type code: 1 group, 2 transformed, 3 mesh, 4 axis-aligned box,
 * 5 polygon, 6 polyline, 7 point; 0 is unsupported. The others return null.
 */
public interface IPyroGeom {
	int getType();
	/** {min, max} */
	PyroPoint3d[] getBoundingBox();
	int getNumPrims();
	/** Type 1 */
	Collection<? extends IPyroGeom> getChildren();
	/** Type 2 */
	IPyroGeom getBaseGeom();
	/** Type 2: 16 values, row-major m00..m33 */
	double[] getTransform();
	/** Type 3: mesh primitive type + 1 */
	int getSubType();
	/** Type 3 */
	PyroPoint3d[] getVerts();
	/** Type 3 */
	int[] getIndices();
	/** Type 4: {min, max} */
	PyroPoint3d[] getCorners();
	/** Type 4 */
	short getFaceSwizzle();
	/** Type 5 */
	PyroPoint3d[][] getLoops();
	/** Type 6 */
	PyroPoint3d[] getPoints();
	/** Type 7 */
	PyroPoint3d getLocation();
}
