package eltabex.dxf;

import de.caff.dxf.file.AbstractBasicDxf14Converter;
import de.caff.dxf.file.Dxf3DFACE;
import de.caff.dxf.file.DxfARC;
import de.caff.dxf.file.DxfBLOCK;
import de.caff.dxf.file.DxfCIRCLE;
import de.caff.dxf.file.DxfColors;
import de.caff.dxf.file.DxfELLIPSE;
import de.caff.dxf.file.DxfEntity;
import de.caff.dxf.file.DxfEntitySet;
import de.caff.dxf.file.DxfFile;
import de.caff.dxf.file.DxfINSERT;
import de.caff.dxf.file.DxfLINE;
import de.caff.dxf.file.DxfLWPOLYLINE;
import de.caff.dxf.file.DxfLWPOLYLINE.LwVertex;
import de.caff.dxf.file.DxfPOINT;
import de.caff.dxf.file.DxfPOLYLINE;
import de.caff.dxf.file.DxfSOLID;
import de.caff.dxf.file.DxfSPLINE;
import de.caff.dxf.file.DxfTRACE;
import de.caff.dxf.file.DxfVERTEX;
import de.caff.trafo.Point3D;
import de.caff.trafo.Transformation3D;
import de.caff.trafo.Vector3D;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util2D;
import melvotra.util.ColorPool;

/**
 * Base class for DXF entity converters. Each supported entity type is converted
 * into geometry that is handed to the abstract add/begin/end methods, while
 * blocks and inserts are reported to an {@link IEntryPoint} which keeps track of
 * the current insert transformation.
 *
 * @see IEntryPoint
 */
public abstract class ADxfImportCvt extends AbstractBasicDxf14Converter {
    private static final double PI2 = 2 * Math.PI;

    public static interface IEntryPoint {
	void pushInsertMatrix();
	void popInsertMatrix();
	void multInsertMatrix(Matrix4d xform3d);
	void beginInsert(DxfINSERT insert, String blockName, Matrix4d[] xforms);
	void endInsert(DxfINSERT insert, String blockName, Matrix4d[] xforms);
	void beginBlock(DxfBLOCK block, String blockName, Matrix4d xform);
	void endBlock(DxfBLOCK block, String blockName, Matrix4d xform);
    }

    public abstract static class AEntryPoint implements IEntryPoint {

	private final Settings d_settings;
	private final Stack<Matrix4d> d_insertXforms3d;

	public AEntryPoint(final Settings settings) {
	    this(settings, null);
	}

	public AEntryPoint(final Settings settings, final Matrix4d initXform) {
	    d_settings = settings;
	    d_insertXforms3d = new Stack<>();
	    Matrix4d xform = initXform;
	    if (xform == null) {
		xform = new Matrix4d();
		xform.setIdentity();
	    }
	    d_insertXforms3d.push(xform);
	    updateSettings(settings);
	}

	protected Settings getPrefs() {
	    return d_settings;
	}

	private Matrix4d getUnitScaleXform(Settings settings) {
	    Unit sourceUnit = settings.getUnitVal("dxf.import.unit");
	    Unit targetUnit = settings.getUnitVal("dxf.store.unit");
	    double scale = sourceUnit.getConverterTo(targetUnit).convert(1);
	    return Util.scaleMat(scale, scale, scale);
	}

	public void updateSettings(final Settings settings) {
	    if (d_insertXforms3d.size() == 2) {
		d_insertXforms3d.pop();
	    } else if (d_insertXforms3d.size() != 1) {
		System.err.println("Trying to update unit transform with non-empty transform stack.");
		return;
	    }
	    pushInsertMatrix();
	    multInsertMatrix(getUnitScaleXform(settings));
	}

	@Override
	public void pushInsertMatrix() {
	    d_insertXforms3d.push((Matrix4d) d_insertXforms3d.peek().clone());
	}

	@Override
	public void popInsertMatrix() {
	    d_insertXforms3d.pop();
	}

	@Override
	public void multInsertMatrix(final Matrix4d xform3d) {
	    d_insertXforms3d.peek().mul(xform3d);
	}

	public Matrix4d getInsertMatrix() {
	    return d_insertXforms3d.peek();
	}
    }

    private final Settings d_prefs;
    private final Map<Object, Integer> d_stats;
    private final Map<Object, Integer> d_unsupported;
    private final Stack<Color> d_insertColors;
    private final IEntryPoint d_ep;

    public ADxfImportCvt(final Settings prefs, final IEntryPoint entryPoint) {
	d_prefs = prefs;
	d_ep = entryPoint;
	d_stats = new HashMap<>();
	d_unsupported = new HashMap<>();
	d_insertColors = new Stack<>();
    }

    private static void inc(final DxfEntity ent, final Map<Object, Integer> stats) {
	final Object key = ent.getEntityType();
	final Integer val = stats.get(key);
	if (val == null) {
	    stats.put(key, 1);
	} else {
	    stats.put(key, val + 1);
	}
    }

    protected void incSupported(final DxfEntity ent) {
	inc(ent, d_stats);
    }

    protected void incUnsupported(final DxfEntity ent) {
	inc(ent, d_unsupported);
    }

    /**
     * Returns a Map with the number of supported Entities in it.
     *
     * @return    a Map with keys equal to the entity types whose values are Integers representing
     *            the number of that entity type supported.
     */
    public Map getSupportedCount() {
	return d_stats;
    }

    /**
     * Returns a Map with the number of unsupported Entities in it.
     *
     * @return    a Map with keys equal to the entity types whose values are Integers representing
     *            the number of that entity type unsupported.
     */
    public Map getUnsupportedCount() {
	return d_unsupported;
    }

    /**
     * Gets the entry point.
     * @return the entry point
     */
    public IEntryPoint getEntryPoint() {
	return d_ep;
    }

    /**
     * Gets the settings object.
     * @return the settings object
     */
    public Settings getPrefs() {
	return d_prefs;
    }

    /**
     * Determines whether two doubles are equal, given some tolerance, which is the bounding sphere radius of the
     * given entity, divided by 1000.<br><br>
     *
     * This function compares the absolute value of the difference of the two doubles to the tolerance.
     * If it is less than or equal to it, this function returns true, indicating they are the same,
     * otherwise it returns false.
     *
     * @param first     the first number to compare for sameness
     * @param second    the second number to compare for sameness
     * @param ent       the entity whose bounding sphere is used for determining the threshold
     * @param dxf       the DxfFile ent belongs to
     * @return          true if first and second are equivalent, given tolerance, false otherwise
     */
    private static boolean same(final double first, final double second, final DxfEntity ent, final DxfFile dxf) {
	final double tol = ent.getBoundingBox(dxf).getSphereRadius() / 1000.0;
	if (Math.abs(second - first) <= tol)
	    return true;
	return false;
    }

    /**
     * Gets the Plane3d the entity lies on, built from its normalized upward direction and its elevation.
     *
     * @param ent    the entity whose plane is to be retreived
     * @return       the plane the ent entity lies on
     */
    protected static Plane3d getPlane(final DxfEntity ent) {
	final Vector3D normal = ent.getUpwardDirection();
	normal.normalize();
	return new Plane3d(normal.x, normal.y, normal.z, -ent.getElevation());
    }

    private static Point3d toP3d(final Point3D p) {
	return new Point3d(p.x, p.y, p.z);
    }

    /**
     * Gets the line type name for the given entity.
     *
     * @param ent    the entity whose line type name is to be retreived
     * @return       the line type name for that entity
     */
    private static String getLineType(final DxfEntity ent) {
	final String ltEnt = ent.getLtypeName();
	if (ltEnt == null)
	    return ent.getLayer().getLineTypeName();
	if (ltEnt.length() == 0)
	    return ent.getLayer().getLineTypeName();
	if (ltEnt.equals("BYLAYER"))
	    return ent.getLayer().getLineTypeName();
	return ltEnt;
    }

    /**
     * Returns the pushed insert color, if one is set, or color 7, if not.
     *
     * @return    the pushed insert color, if set, otherwise color 7
     */
    private Color getInsertColor() {
	if (d_insertColors.isEmpty())
	    return getColor((short) 7);
	return d_insertColors.peek();
    }

    private void pushInsertColor(final Color c) {
	d_insertColors.push(c);
    }

    private Color popInsertColor() {
	return d_insertColors.pop();
    }

    /**
     * Gets the color for the entity, or null if color import is disabled.
     *
     * @param ent    the entity whose color is to be retreived
     */
    protected Color getColor(final DxfEntity ent) {
	if (!d_prefs.getBoolVal("dxf.import.colors"))
	    return null;
	final short entC = ent.getColor();
	switch (ent.getColor()) {
	    case 0:
		// got inserted...
		return getInsertColor();
	    case 256:
		// colors are bylayer
		return getColor(ent.getLayer().getColor());
	    default:
		// colors redefined on entity...
		return getColor(entC);
	}
    }

    private Color getColor(final short c) {
	final int colorIndex = Math.abs(c);
	return ColorPool.get(new Color(DxfColors.red[colorIndex], DxfColors.green[colorIndex], DxfColors.blue[colorIndex]));
    }

    /**
     * Gets the name of the entity: the block name for inserts, otherwise the main autocad class name.
     *
     * @param ent    the entity whose name is to be retreived
     */
    protected static String getName(final DxfEntity ent) {
	if (ent instanceof DxfINSERT)
	    return ((DxfINSERT) ent).getBlockName();
	else
	    return ent.getMainAutocadClassName();
    }

    /**
     * Parses the INSERT entity. Calculates one transformation per row and column of the insert from the
     * insert point, rotation and scale, and converts the inserted sub entities under each of them.
     *
     * @param ent          The entity to be parsed
     * @param dxf          The DxfFile which the entity belongs to.
     * @param coll         The container to be inserted into
     */
    public void convert(final DxfINSERT ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);

	final long numXforms = (long) ent.getRows() * ent.getColumns();
	if ((ent.getRows() < 0) || (ent.getColumns() < 0) || (numXforms > Integer.MAX_VALUE)) {
	    System.err.println("Invalid insert specified; it has " + ent.getRows() + " rows and " + ent.getColumns() + " columns.");
	    return;
	}

	final Color insertColor = getColor(ent);
	pushInsertColor(insertColor);

	final Point3D offset = ent.getInsertPoint();
	final double sx = ent.getScaleX();
	final double sy = ent.getScaleY();
	final double sz = ent.getScaleZ();
	final double rot = ent.getRotation();

	final Matrix4d baseXform = Util.getLocalToWorldXform(getPlane(ent));
	baseXform.mul(Util.translateMat(offset.x, offset.y, offset.z));
	baseXform.mul(Util.rotMat(0, 0, 1, rot));

	final Matrix4d[] xforms = new Matrix4d[(int) numXforms];

	final Matrix4d scaleMat = Util.scaleMat(sx, sy, sz);

	for (int row = 0; row < ent.getRows(); row++) {
	    final double y = row * ent.getRowDistance();

	    for (int col = 0; col < ent.getColumns(); col++) {
		final double x = col * ent.getColumnDistance();

		final Matrix4d xform = new Matrix4d(baseXform);
		xform.mul(Util.translateMat(x, y, 0));
		xform.mul(scaleMat);
		xforms[row * ent.getColumns() + col] = xform;
	    }
	}

	d_ep.beginInsert(ent, ent.getBlockName(), xforms);
	for (int i = 0; i < xforms.length; i++) {
	    final Matrix4d xform = xforms[i];
	    d_ep.pushInsertMatrix();
	    d_ep.multInsertMatrix(xform);
	    convert(ent.getSubEntities(dxf), dxf, coll);
	    d_ep.popInsertMatrix();
	}
	d_ep.endInsert(ent, ent.getBlockName(), xforms);

	popInsertColor();
    }

    protected abstract void add3DFace(Dxf3DFACE face, Point3d... points);

    /**
     * Parses the Dxf3DFACE entity. Passes its three or four distinct corners to add3DFace.
     *
     * @param ent          The entity to be parsed
     * @param dxf          The DxfFile which the entity belongs to.
     * @param coll         The container to be inserted into, may be null
     */
    public void convert(final Dxf3DFACE ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.3dface"))
	    return;
	if (!d_prefs.getBoolVal("dxf.import.3dface"))
	    return;
	final Point3D verts[] = ent.getCorners();
	final Point3d[] points;
	if (verts[2].equals(verts[3])) {
	    points = new Point3d[3];
	    points[0] = new Point3d(verts[0].x, verts[0].y, verts[0].z);
	    points[1] = new Point3d(verts[1].x, verts[1].y, verts[1].z);
	    points[2] = new Point3d(verts[2].x, verts[2].y, verts[2].z);
	} else {
	    points = new Point3d[4];
	    points[0] = new Point3d(verts[0].x, verts[0].y, verts[0].z);
	    points[1] = new Point3d(verts[1].x, verts[1].y, verts[1].z);
	    points[2] = new Point3d(verts[2].x, verts[2].y, verts[2].z);
	    points[3] = new Point3d(verts[3].x, verts[3].y, verts[3].z);
	}
	add3DFace(ent, points);
    }

    /**
     * Parses the DxfBLOCK entity. Reports the block to the entry point and converts its sub entities,
     * translated so that the block's base point lies at the origin.
     *
     * @param ent          The entity to be parsed
     * @param dxf          The DxfFile which the entity belongs to.
     * @param coll         The container to be inserted into, should be ignored
     */
    public void convert(final DxfBLOCK ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.block"))
	    return;
	final Point3D basePoint = ent.getBasePoint();
	final Matrix4d xform = new Matrix4d();
	xform.setIdentity();
	xform.setTranslation(new Vector3d(-basePoint.x, -basePoint.y, -basePoint.z));
	d_ep.beginBlock(ent, ent.getBlockName(), xform);
	d_ep.pushInsertMatrix();
	d_ep.multInsertMatrix(xform);
	convert(ent.getEntities(), dxf, null);
	d_ep.popInsertMatrix();
	d_ep.endBlock(ent, ent.getBlockName(), xform);
    }

    protected abstract void addLine(DxfLINE line, Point3d start, Point3d end);

    /**
     * Parses the DxfLINE entity. Passes its start and end point to addLine.
     *
     * @param ent          The entity to be parsed
     * @param dxf          The DxfFile which the entity belongs to.
     * @param coll         The container to be inserted into
     */
    public void convert(final DxfLINE ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.line"))
	    return;
	addLine(ent, toP3d(ent.getStartPoint()), toP3d(ent.getEndPoint()));
    }

    protected abstract void addTrace(DxfTRACE trace, Point3d... corners);

    /**
     * Parses the DxfTRACE entity. Passes its four corners to addTrace, with the last two swapped so
     * that they are in outline order.
     *
     * @param ent          The entity to be parsed
     * @param dxf          The DxfFile which the entity belongs to.
     * @param coll         The container to be inserted into
     */
    public void convert(final DxfTRACE ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.trace"))
	    return;
	final Point3D[] corners = ent.getCorners();
	if (corners.length != 4) {
	    System.err.println("Invalid trace specified; it has " + corners.length + " corners, but should have 4.");
	    return;
	}
	final Point3d[] points = new Point3d[4];
	points[0] = toP3d(corners[0]);
	points[1] = toP3d(corners[1]);
	points[2] = toP3d(corners[3]);
	points[3] = toP3d(corners[2]);
	addTrace(ent, points);
    }

    protected abstract void addPoint(DxfPOINT point, Point3d position);

    /**
     * Parses the DxfPOINT entity.
     *
     * @param ent          The entity to be parsed
     * @param dxf          The DxfFile which the entity belongs to.
     * @param coll         The container to be inserted into
     */
    public void convert(final DxfPOINT ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.point"))
	    return;
	addPoint(ent, toP3d(ent.getPosition()));
    }

    private static <T> List<T> convertEntities(final DxfEntitySet ents, final Class<T> type) {
	final List<T> newEnts = new ArrayList<>(ents.getNrOfEntities());
	final Collection<?> entsColl = ents.getEntities();
	for (final Object o : entsColl) {
	    if (!type.isInstance(o))
		return null;
	    newEnts.add(type.cast(o));
	}
	return newEnts;
    }

    protected abstract void addPolygonMesh(DxfPOLYLINE polyline, Point3d[] vertices, int[] indices);

    private void convertAsPolygonMesh(final DxfPOLYLINE ent, final DxfFile dxf, final Object coll, final boolean closedM, final boolean closedN) {
	final int numRows = ent.getNrCtrlU();
	final int numCols = ent.getNrCtrlV();
	if ((numRows < 2) || (numCols < 2))
	    return;
	final List<DxfVERTEX> verts = convertEntities(ent.getVertices(), DxfVERTEX.class);
	if (verts == null) {
	    System.err.println("Invalid entities specified for polygon mesh vertices.");
	    return;
	}
	if (verts.size() < (long) numRows * numCols) {
	    System.err.println("Not enough vertices are specified for polygon mesh.");
	    System.err.println(verts.size() + " were given, but " + ((long) numRows * numCols) + " are needed.");
	    return;
	}

	final Point3d[] vertices = new Point3d[verts.size()];
	for (int i = 0; i < verts.size(); i++)
	    vertices[i] = toP3d(verts.get(i).getPosition());

	final int maxRow = closedM ? numRows : numRows - 1;
	final int maxCol = closedN ? numCols : numCols - 1;
	final int numFaces = maxRow * maxCol;
	final int[] indices = new int[numFaces * 4];
	int indicesIx = 0;

	for (int row = 0; row < maxRow; row++) {
	    final int nextRow = (row + 1) % numRows;
	    final int rowIx = row * numCols;
	    final int nextRowIx = nextRow * numCols;
	    for (int col = 0; col < maxCol; col++) {
		final int nextCol = (col + 1) % numCols;
		indices[indicesIx++] = rowIx + col;
		indices[indicesIx++] = rowIx + nextCol;
		indices[indicesIx++] = nextRowIx + nextCol;
		indices[indicesIx++] = nextRowIx + col;
	    }
	}
	addPolygonMesh(ent, vertices, indices);
    }

    private int[] toIntArray(final Collection<Integer> ints) {
	final int[] arr = new int[ints.size()];
	int ix = 0;
	for (Integer value : ints)
	    arr[ix++] = value;
	return arr;
    }

    protected abstract void addPolyfaceMesh(DxfPOLYLINE polyline, Point3d[] vertices, int[][] faceIndices);

    private void convertAsPolyfaceMesh(final DxfPOLYLINE ent, final DxfFile dxf, final Object coll) {

	final int numVerts = ent.getNrPolyMeshKnots();
	final int numFaces = ent.getNrPolyMeshFaces();
	final long neededNumVertEntities = (long) numVerts + numFaces;
	if ((numVerts < 0) || (numFaces < 0)) {
	    System.err.println("Invalid polyface specified; " + numVerts + " vertices and " + numFaces + " faces.");
	    return;
	}

	final List<DxfVERTEX> verts = convertEntities(ent.getVertices(), DxfVERTEX.class);
	if (verts == null) {
	    System.err.println("Invalid entities specified for polygon mesh vertices.");
	    return;
	}
	if (verts.size() < neededNumVertEntities) {
	    System.err.println("Invalid polyface specified; not enough vertices: " + verts.size() + " provided, " + neededNumVertEntities + " needed.");
	    return;
	}
	final List<Point3d> vertices = new ArrayList<>(numVerts);

	getColor(ent);
	ent.getLayer();
	// one face set per face size (1 to 4 vertex references)
	final List[] faceSets = new List[4];
	for (int i = 0; i < faceSets.length; i++)
	    faceSets[i] = new ArrayList<>(numFaces * (i + 1));

	int maxVertIx = Integer.MIN_VALUE;
	for (final DxfVERTEX vert : verts) {
	    final short type = vert.getType();
	    if (testFlag(type, (short) (128 + 64))) {
		// we have a vertex
		vertices.add(toP3d(vert.getPosition()));
	    } else if (testFlag(type, (short) 128)) {
		// we have a face record
		final int[] indexes = vert.getReferences();
		// count the leading non-zero vertex references
		int faceSetNum;
		for (faceSetNum = 0; (faceSetNum < indexes.length) && (indexes[faceSetNum] != 0); faceSetNum++)
		    continue;
		if (faceSetNum != 0) {
		    final List<Integer> faceSet = faceSets[faceSetNum - 1];
		    for (int i = 0; i < faceSetNum; i++) {
			// vertex references are 1-based and may be negative
			final int index = Math.abs(indexes[i]) - 1;
			if (index >= numVerts) {
			    System.err.println("Bad polyface vertex index: " + index + ". The maximum possible is " + numVerts + ".");
			    return;
			}
			faceSet.add(index);
			if (index > maxVertIx)
			    maxVertIx = index;
		    }
		}
	    }
	}

	if (maxVertIx >= vertices.size()) {
	    System.err.println("Invalid polyface specified; not enough vertices exist to fulfill index requirements.");
	    return;
	}

	final int[][] faceSetIxes = new int[4][];
	for (int i = 0; i < 4; i++) {
	    if (!faceSets[i].isEmpty())
		faceSetIxes[i] = toIntArray(faceSets[i]);
	}
	addPolyfaceMesh(ent, vertices.toArray(new Point3d[vertices.size()]), faceSetIxes);
    }

    protected abstract void add3DPolyline(DxfPOLYLINE polyline, Point3d... points);

    private void convertAs3DPolyline(final DxfPOLYLINE ent, final DxfFile dxf, final Object coll, final boolean closed) {
	final List<DxfVERTEX> verts = convertEntities(ent.getVertices(), DxfVERTEX.class);
	if (verts == null) {
	    System.err.println("Invalid entities specified for polygon mesh vertices.");
	    return;
	}
	if (verts.size() < 2)
	    return;

	final List<Point3d> points = new ArrayList<>();

	for (int i = 0; i < verts.size(); i++) {
	    final DxfVERTEX vert = verts.get(i);
	    final short type = vert.getType();
	    if (testFlag(type, (short) 32)) {
		// we have a vertex
		points.add(toP3d(vert.getPosition()));
	    }
	}
	if (closed)
	    points.add(points.get(0));
	add3DPolyline(ent, points.toArray(new Point3d[points.size()]));
    }

    protected abstract void beginPolyline2D(DxfEntity entity, Matrix4d xform, Point2d startPoint);

    protected abstract void addPolyline2DSeg(DxfEntity entity, Point2d point);

    protected abstract void addPolyline2DBulge(DxfEntity entity, Point2d point, double bulge);

    protected abstract void endPolyline2D(DxfEntity entity, boolean closed);

    private void add2DPolylineSeg(final DxfPOLYLINE ent, final DxfVERTEX v1, final DxfVERTEX v2, final Transformation3D invXform) {
	final Point3D loc1 = new Point3D(v1.getPosition());
	final Point3D loc2 = new Point3D(v2.getPosition());

	invXform.transform(loc1);
	invXform.transform(loc2);
	final double bulge = v1.getBulge();
	if (bulge == 0.0) {
	    addPolyline2DSeg(ent, new Point2d(loc2.x, loc2.y));
	} else {
	    addPolyline2DBulge(ent, new Point2d(loc2.x, loc2.y), bulge);
	}

    }

    private void convertAs2DPolyline(final DxfPOLYLINE ent, final DxfFile dxf, final Object coll, final boolean closed) {
	final List<DxfVERTEX> verts = convertEntities(ent.getVertices(), DxfVERTEX.class);
	if (verts == null) {
	    System.err.println("Invalid entities specified for polygon mesh vertices.");
	    return;
	}
	if (verts.size() < 2)
	    return;

	final Transformation3D invXform = ent.getArbitraryAxisTransformationOrUnity().getInverse();

	final Point3D startLoc = new Point3D(verts.get(0).getPosition());
	invXform.transform(startLoc);
	final Matrix4d xform = Util.translateMat(0, 0, startLoc.z);
	beginPolyline2D(ent, xform, new Point2d(startLoc.x, startLoc.y));

	for (int i = 0; i < verts.size() - 1; i++)
	    add2DPolylineSeg(ent, verts.get(i), verts.get(i + 1), invXform);

	boolean closePLine = false;
	if (closed) {
	    final DxfVERTEX v1 = verts.get(verts.size() - 1);
	    final DxfVERTEX v2 = verts.get(0);
	    //also check if lines already closed
	    if (!v1.getPosition().equals(v2.getPosition())) {
		if (v1.getBulge() == 0.0) {
		    closePLine = true;
		} else {
		    add2DPolylineSeg(ent, v1, v2, invXform);
		}
	    }
	}
	endPolyline2D(ent, closePLine);
    }

    private static boolean testFlag(final short flagBits, final short flag) {
	if ((flagBits & flag) == flag)
	    return true;
	else
	    return false;
    }

    public void convert(final DxfPOLYLINE ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.polyline"))
	    return;

	final short type = ent.getType();
	if (testFlag(type, (short) 64)) {
	    // polyface mesh...
	    convertAsPolyfaceMesh(ent, dxf, coll);
	} else if (testFlag(type, (short) 16)) {
	    // polygon mesh....
	    convertAsPolygonMesh(ent, dxf, coll, testFlag(type, (short) 0x01), testFlag(type, (short) 32));
	} else if (testFlag(type, (short) 8)) {
	    // 3D Polyline...
	    convertAs3DPolyline(ent, dxf, coll, testFlag(type, (short) 0x01));
	} else {
	    // 2D Polyline...
	    convertAs2DPolyline(ent, dxf, coll, testFlag(type, (short) 0x01));
	}
    }

    private void addLwPolylineSeg(final DxfLWPOLYLINE ent, final LwVertex v1, final LwVertex v2) {

	final double bulge = v1.getBulge();
	if (bulge == 0.0) {
	    addPolyline2DSeg(ent, new Point2d(v2.getX(), v2.getY()));
	} else {
	    addPolyline2DBulge(ent, new Point2d(v2.getX(), v2.getY()), bulge);
	}
    }

    public void convert(final DxfLWPOLYLINE ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.lwpolyline"))
	    return;
	final LwVertex verts[] = ent.getVertices();
	if (verts.length < 2)
	    return;
	final Matrix4d identity = new Matrix4d();
	identity.setIdentity();
	final LwVertex startVert = verts[0];
	beginPolyline2D(ent, identity, new Point2d(startVert.getX(), startVert.getY()));
	for (int i = 0; i < verts.length - 1; i++)
	    addLwPolylineSeg(ent, verts[i], verts[i + 1]);

	boolean close = false;

	if ((ent.getType() & 0x01) == 0x01) {
	    final LwVertex v1 = verts[verts.length - 1];
	    if (!v1.getPosition().equals(startVert.getPosition())) {
		if (v1.getBulge() == 0.0) {
		    close = true;
		} else {
		    addLwPolylineSeg(ent, v1, startVert);
		}
	    }
	}

	endPolyline2D(ent, close);
    }

    // Splines are counted as unsupported and not converted.
    public void convert(final DxfSPLINE ent, final DxfFile dxf, final Object coll) {
	incUnsupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.spline"))
	    return;
    }

    protected abstract void addSolid(DxfSOLID solid, Point3d... points);

    /**
     * Parses the DxfSOLID entity. Passes its three or four corners to addSolid, with the last two of four
     * corners swapped so that they are in outline order.
     *
     * @param ent          The entity to be parsed
     * @param dxf          The DxfFile which the entity belongs to.
     * @param coll         The container to be inserted into, may be null
     */
    public void convert(final DxfSOLID ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.solid"))
	    return;
	final Point3D[] corners = ent.getCorners();
	int numPoints = corners.length;
	if (numPoints < 3)
	    return;
	if (corners.length == 4 && corners[3].equals(corners[2]))
	    numPoints = 3;
	final Point3d[] points = new Point3d[numPoints];
	if (numPoints == 3) {
	    for (int i = 0; i < numPoints; i++)
		points[i] = toP3d(corners[i]);
	} else if (numPoints == 4) {
	    points[0] = toP3d(corners[0]);
	    points[1] = toP3d(corners[1]);
	    points[2] = toP3d(corners[3]);
	    points[3] = toP3d(corners[2]);
	}
	addSolid(ent, points);
    }

    protected abstract void addCircle(DxfEntity entity, Matrix4d xform, double radius);

    protected abstract void addCirclularArc(DxfEntity entity, Matrix4d xform, double radius, double beginAngle, double endAngle);

    public void convert(final DxfCIRCLE ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.circle"))
	    return;
	final Point3D center = ent.getCenter();
	final double radius = ent.getRadius();
	final Matrix4d xform = Util.translateMat(center.x, center.y, center.z);
	addCircle(ent, xform, radius);
    }

    public void convert(final DxfARC ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.arc"))
	    return;

	final double beginAngle = ent.getStartAngle();
	final double endAngle = ent.getEndAngle();
	if (beginAngle == endAngle)
	    return;
	final double radius = ent.getRadius();
	final Point3D center = ent.getCenter();
	final Matrix4d lwXform = Util.translateMat(center.x, center.y, center.z);

	if (!isFullAngle(beginAngle, endAngle)) {
	    addCirclularArc(ent, lwXform, radius, beginAngle, endAngle);
	} else {
	    addCircle(ent, lwXform, radius);
	}
    }

    private static double angle(final Vector3D v1, final Vector3D v2) {
	return Util2D.sAngle(v1.x, v1.y, v2.x, v2.y);
    }

    private static boolean is2PIMultiple(final double val) {
	final double div = val / PI2;
	final double rem = div - Math.floor(div);
	if ((rem <= 1e-12) || (rem >= 1 - 1e-12))
	    return true;
	return false;
    }

    private static boolean isFullAngle(final double angle1, final double angle2) {
	return is2PIMultiple(angle1 - angle2);
    }

    protected abstract void addEllipse(DxfELLIPSE ellipse, Matrix4d xform, double width, double height);

    protected abstract void addEllipticalArc(DxfELLIPSE ellipse, Matrix4d xform, double width, double height, double beginAngle, double endAngle);

    private static final Vector3D s_xAxis = new Vector3D(1, 0, 0);

    public void convert(final DxfELLIPSE ent, final DxfFile dxf, final Object coll) {
	incSupported(ent);
	if (!d_prefs.getBoolVal("dxf.import.ellipse"))
	    return;

	final double beginAngle = ent.getStartAngle();
	final double endAngle = ent.getEndAngle();
	if (beginAngle == endAngle)
	    return;

	final Vector3D axisDir = new Vector3D(ent.getAxisDir());
	final Point3D center = new Point3D(ent.getCenter());

	final Transformation3D wtolXform = ent.getArbitraryAxisTransformationOrUnity().getInverse();

	wtolXform.transform(axisDir);
	wtolXform.transform(center);

	final double angle = angle(s_xAxis, axisDir);
	final double halfwidth = axisDir.length();
	final double halfheight = halfwidth * ent.getAspectRatio();

	final Matrix4d xform = Util.translateMat(center.x, center.y, center.z);
	xform.mul(Util.rotMat(0, 0, 1, angle));

	if (!isFullAngle(beginAngle, endAngle)) {
	    addEllipticalArc(ent, xform, halfwidth * 2, halfheight * 2, beginAngle, endAngle);
	} else {
	    addEllipse(ent, xform, halfwidth * 2, halfheight * 2);
	}
    }

    private static String toString(final Transformation3D xform) {
	final double[] comps = xform.getComponents();
	String s = "";

	for (int i = 0; i < 4; i++) {
	    for (int j = 0; j < 4; j++)
		s += comps[i * 4 + j] + " ";
	    s += "\n";
	}
	return s;
    }
}
