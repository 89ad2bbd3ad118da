/*
 * Converts parsed DXF entities into a tree of FDS objects. Lines, 3D polylines and 2D polyline
 * segments become wall obstructions when the dxf.import.linesToWalls preference is on. Faces,
 * solids, traces and polyface or polygon meshes become obstructions built from triangles, polygons
 * or meshes, while ellipses, circles, arcs and points are only counted as unsupported. Geometry
 * flows through add() into EntryPoint.insert. That method either keeps it in the block definition
 * being collected, or moves it into world space and adds it under the top of the composite stack,
 * the entity's layer group, or the root. A block's geometry is captured the first time its name is
 * seen and replayed once per transform at each INSERT. 2D polylines need beginPolyline2D, then
 * addPolyline2DSeg calls, then endPolyline2D, which share the t_pl2d fields.
 */
package eltabex.dxf;

import de.caff.dxf.file.Dxf3DFACE;
import de.caff.dxf.file.DxfARC;
import de.caff.dxf.file.DxfBLOCK;
import de.caff.dxf.file.DxfCIRCLE;
import de.caff.dxf.file.DxfELLIPSE;
import de.caff.dxf.file.DxfEntities;
import de.caff.dxf.file.DxfEntity;
import de.caff.dxf.file.DxfEntitySet;
import de.caff.dxf.file.DxfException;
import de.caff.dxf.file.DxfFile;
import de.caff.dxf.file.DxfINSERT;
import de.caff.dxf.file.DxfLINE;
import de.caff.dxf.file.DxfPOINT;
import de.caff.dxf.file.DxfPOLYLINE;
import de.caff.dxf.file.DxfSOLID;
import de.caff.dxf.file.DxfTRACE;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import eltabex.EltaBex;
import eltabex.Intl;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.Obstruction;
import eltabex.geom.Geometry;

import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.WallGeom;
import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class Dxf2Fds extends ADxfImportCvt {

    /**
     * Must pass an EntryPoint to super.
     * @param prefs Settings.
     * @param root Node to insert objects as children.
     */
    public Dxf2Fds(Settings prefs, FDSComposite root) {
        // The EntryPoint shares these settings and owns the root, and ep() casts it back from the
        // base class's getEntryPoint().
        super(prefs, new EntryPoint(prefs,root));
    }

    public EntryPoint ep() {
        return (EntryPoint)getEntryPoint();
    }

    /**
     * The tolerance is a thousandth of the entity's bounding sphere radius, so for radius 500 the
     * tolerance is 0.5, and 10.0 and 10.4 count as the same.
     */
    private static boolean same(double a, double b, DxfEntity ent, DxfFile dxf) {
        double tol = ent.getBoundingBox(dxf).getSphereRadius()/1000;
        if(Math.abs(b-a)<=tol) { return true; }

        return false;
    }

    /**
     * Falls back to the layer's line type when the entity's own name is null, empty or BYLAYER.
     */
    private static String getLineType(DxfEntity ent) {
        String ltEnt = ent.getLtypeName();
        if(ltEnt==null || ltEnt.length()==0 || ltEnt.equals("BYLAYER")) {
            return ent.getLayer().getLineTypeName();
        }
        return ltEnt;
    }

    /**
     * GP Utility.
     * @param xform Xform to test.
     * @return True if xform null or identity.
     */
    private static boolean isIdentity(Matrix4d xform) {
        // A null transform counts as identity, so callers may pass null for "no transform".
        if(xform!=null && !GeomConstants.IDENTITY4d.equals(xform)) { return false; }
        return true;
    }

    /**
     * GP Utility.
     * @param geom Geom to transform.
     * @param xform Transform.
     * @return Transformed version of geom, or geom itself if xform is identity.
     */
    private static IGeom transform(IGeom geom, Matrix4d xform) {
        // Returns the same instance when no transform is needed, so callers must not assume they
        // get a fresh copy.
        return isIdentity(xform) ? geom : geom.transform(xform);
    }

    /**
     * Add entity to object model under entity's layer.
     * This delegates to EntryPoint.
     * @param ent Entity.
     * @param geom Geometry to add.
     */
    private void add(DxfEntity ent, IGeom geom) {
        add(ent,geom,null);
    }

    /**
     * Add entity to object model under entity's layer.
     * This delegates to EntryPoint.
     * @param ent Entity.
     * @param o Geometry to add.
     * @param lwXform Local to world transform (may be null).
     */
    private void add(DxfEntity ent, IGeom o, Matrix4d lwXform) {
        // The single color is wrapped in an array because EntryPoint.insert works on color arrays
        // that may hold one entry per primitive.
        Color color = getColor(ent);
        ep().insert(ent,o,new Color[]{color},lwXform);
    }

    /**
     * Add triangle to model.  space2 indicates if points are in object local space
     * and need to be transformed back into world space.
     * @param ent Entity.
     * @param space2 Indicates whether the points are in entity local space.
     * @param points Triangle corners.
     */
    public void addTriangle(DxfEntity ent, boolean space2, Point3d ... points) {
        // Transform points from entity-local to world space, if necessary.
        Matrix4d xform = null;

        // The points lie in the entity's own plane, so the plane's local-to-world transform is
        // handed on, and EntryPoint.insert later composes it with the insert matrix.
        if(space2) {
            Plane3d plane = getPlane(ent);
            xform = Util.getLocalToWorldXform(plane);
        }
        // Only the first three points are used; any further points are ignored.
        IGeom geom = new Triangle(points[0],points[1],points[2]);
        add(ent,geom,xform);
    }

    /**
     * Add polygon to model.  space2 indicates if points are in object local space
     * and need to be transformed back into world space.
     * @param ent Entity.
     * @param space2 Indicates whether the points are in entity local space.
     * @param verts Polygon vertices.
     */
    private void addPolygon(DxfEntity ent, boolean space2, Point3d ... verts) {
        // Transform points from entity-local to world space, if necessary.
        Matrix4d xform = space2 ? Util.getLocalToWorldXform(getPlane(ent)) : null;

        // Points not in same plane?
        boolean pointsInSamePlane = true;
        // Only the fourth vertex is tested against the plane of the first three, and three
        // vertices are always planar.
        if(verts.length>3) {
            Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(verts[0],verts[1],verts[2]));
            // When no plane can be derived from the first three vertices, the whole entity is
            // dropped.
            if(plane==null) { return; }

            double dist = plane.distance(verts[3]);
            // Uses an absolute tolerance of 1.0E-6 in the points' own units.
            pointsInSamePlane = theUtil.eq0(dist,1.0E-6);
        }

        IGeom geom;
        if(pointsInSamePlane) {
            geom = GeomUtil.newPoly(verts);
        } else {
            // A non-planar quad is split along the 0-2 diagonal into triangles (0,1,2) and
            // (0,2,3), which needs exactly four vertices.
            int[] is = {
                0,1,2,
                0,2,3
            };
            geom = new Mesh(verts,is,Mesh.PT_TRIANGLES,false);
        }
        add(ent,geom,xform);
    }

    private Obstruction constructWall(DxfEntity ent, Matrix4d lwXform, String name, Point3d pt0, Point3d pt1) {
        // Returns null when wall conversion is off, and every caller checks for null before
        // inserting.
        boolean convert = getPrefs().getBoolVal("dxf.import.linesToWalls");
        if(!convert) { return null; }

        // Copies are made so the transform does not change the caller's points, which are reused
        // as the start of the next segment in polylines.
        pt0 = new Point3d(pt0);
        pt1 = new Point3d(pt1);
        // lwXform must not be null here, because every caller passes the insert matrix or a matrix
        // composed from it.
        lwXform.transform(pt0);
        lwXform.transform(pt1);

        // Make sure this is a 2D line.
        if(Math.abs(pt0.z-pt1.z)>0.001) { return null; }

        getPrefs().getUnitVal("dxf.store.unit");

        UnitDouble wallHt = getPrefs().getUDVal("dxf.import.wallht");
        UnitDouble wallWid = getPrefs().getUDVal("dxf.import.wallwid");
        Surface surf = getPrefs().getVal("dxf.import.material", Surface.class);

        // Thickness and height are read in Geometry.LU units. The bottom is the line's world z,
        // and the top passed to WallGeom is the configured height value.
        double thickness = wallWid.getValue(Geometry.LU);
        double bottom = pt0.z;
        double top = wallHt.getValue(Geometry.LU);
        // z is dropped only after the flatness check, so (0,0,3)-(4,0,3) gives a=(0,0), b=(4,0)
        // and bottom 3.
        Point2d a = new Point2d(pt0.x,pt0.y);
        Point2d b = new Point2d(pt1.x,pt1.y);

        WallGeom geom = new WallGeom(a,b,bottom,top,thickness);
        Obstruction wall = new Obstruction(name,geom,new Surface[]{surf});
        wall.setOptions(IObstruction.OPTION_SMOOTH,true);
        wall.setColors(getColor(ent));

        return wall;
    }

    /**
     * GP Utility.
     */
    private void addWall(DxfEntity ent, Point3d pt0, Point3d pt1) {
        // Walls go through insert(ent, FDSObject), which skips block capture. A wall inside a
        // block definition is added to the block's composite and is not stored for replay at
        // INSERTs.
        Obstruction wall = constructWall(ent,ep().getInsertMatrix(),getName(ent),pt0,pt1);
        if(wall!=null) {
            ep().insert(ent,wall);
        }
    }

    @Override
    protected void add3DFace(Dxf3DFACE ent, Point3d... verts) {
        addPolygon(ent,false,verts);
    }

    /** {@inheritDoc} */
    @Override
    protected void addPolyfaceMesh(DxfPOLYLINE ent, Point3d[] verts, int[][] meshIndices) {
        // meshIndices[1] holds pairs of vertex indices for line segments, [2] triangle indices and
        // [3] quad indices, and any of these may be null.
        int[] is = meshIndices[0];
        // Lines
        if(meshIndices[1]!=null) {
            String baseName = getName(ent);

            FDSComposite group = new FDSComposite(baseName);

            String name = baseName+" ["+Intl.__("segment")+"]";

            // Steps by two so each pair is one segment: indices [0,1,1,2] give walls 0-1 and 1-2.
            for(int m=0; m<meshIndices[1].length; m+=2) {
                int ix1 = meshIndices[1][m+0];
                int ix2 = meshIndices[1][m+1];

                Obstruction wall = constructWall(ent,ep().getInsertMatrix(),name,verts[ix1],verts[ix2]);
                if(wall!=null) {
                    group.taskAdd(wall).run();
                }
            }

            // The group is inserted only if at least one wall was built, which avoids empty
            // composites when conversion is off.
            if(group.size()>0) {
                ep().insert(ent,group);
            }
        }

        // Triangles
        if(meshIndices[2]!=null) {
            Mesh mesh = new Mesh(verts,meshIndices[2],Mesh.PT_TRIANGLES,false);
            add(ent,mesh);
        }

        // Quads
        if(meshIndices[3]!=null) {
            Mesh mesh = new Mesh(verts,meshIndices[3],Mesh.PT_QUADS,false);
            add(ent,mesh);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void addPolygonMesh(DxfPOLYLINE ent, Point3d[] verts, int [] indicies) {
        // The indices are read four at a time as quads.
        Mesh mesh = new Mesh(verts,indicies,Mesh.PT_QUADS,false);
        add(ent,mesh);
    }

    /** {@inheritDoc} */
    @Override
    protected void addSolid(DxfSOLID ent, Point3d... points) {
        // Solid corners lie in entity-local space, unlike traces and 3D faces, whose points are
        // passed as world points.
        addPolygon(ent, true, points);
    }

    /** {@inheritDoc} */
    @Override
    protected void addTrace(DxfTRACE ent, Point3d... points) {
        addPolygon(ent, false, points);
    }

    /**
     * GP Utility.
     */
    @Override
    protected void add3DPolyline(DxfPOLYLINE ent, Point3d ... points) {
        // n points give n-1 walls with no closing segment, and fewer than two points give none.
        for(int m=0; m<points.length-1; m++) {
            Point3d p1 = points[m+0];
            Point3d p2 = points[m+1];

            addWall(ent,p1,p2);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void addLine(DxfLINE ent, Point3d p1, Point3d p2) {
        addWall(ent,p1,p2);
    }

    /** {@inheritDoc} */
    @Override
    protected void addCircle(DxfEntity ent, Matrix4d lwXform, double radius) {
    }

    /** {@inheritDoc} */
    @Override
    protected void addCirclularArc(DxfEntity ent, Matrix4d lwXform, double radius, double beginAngle, double endAngle) {
    }

    /** {@inheritDoc} */
    @Override
    protected void addEllipse(DxfELLIPSE ent, Matrix4d lwXform, double width, double height) {
    }

    /** {@inheritDoc} */
    @Override
    protected void addEllipticalArc(DxfELLIPSE ent, Matrix4d lwXform, double width, double height, double beginAngle, double endAngle) {
    }

    /** {@inheritDoc} */
    @Override
    protected void addPoint(DxfPOINT ent, Point3d p) {
    }

    /**
     * Temporary storage between beginPolyline2D() and endPolyline2D().
     */
    private FDSComposite t_pl2dGroup = null;
    /**
     * These fields are valid only between beginPolyline2D and endPolyline2D, so polylines cannot
     * be nested or interleaved.
     */
    private Point3d t_pl2dFirst = null;
    private Point3d t_pl2dPrev = null;
    private Matrix4d t_pl2dXform = null;

    @Override
    protected void beginPolyline2D(DxfEntity ent, Matrix4d xform, Point2d beginLoc) {
        // Setup Polyline2D data.
        t_pl2dGroup = new FDSComposite(getName(ent));
        // The composed matrix is insert matrix times plane local-to-world times xform, so points
        // are first transformed by xform, then by the plane, then by the insert.
        t_pl2dXform = new Matrix4d(ep().getInsertMatrix());
        t_pl2dXform.mul(Util.getLocalToWorldXform(getPlane(ent)));
        t_pl2dXform.mul(xform);
        t_pl2dPrev = new Point3d(beginLoc.x,beginLoc.y,0);
        // First and previous share one object, which is harmless because constructWall copies its
        // points.
        t_pl2dFirst = t_pl2dPrev;
    }

    @Override
    protected void addPolyline2DBulge(DxfEntity ent, Point2d loc, double bulge) {
        // Bulges are ignored.
    }

    @Override
    protected void addPolyline2DSeg(DxfEntity ent, Point2d loc) {
        // Every segment of one polyline gets the same name: the group name plus the localized
        // segment suffix.
        String name = t_pl2dGroup.getName()+" ["+Intl.__("segment")+"]";

        // Add segment.
        Point3d nextPoint = new Point3d(loc.x,loc.y,0);

        Obstruction wall = constructWall(ent,t_pl2dXform,name,t_pl2dPrev,nextPoint);
        if(wall!=null) {
            t_pl2dGroup.taskAdd(wall).run();
        }

        // The new point becomes the start of the next segment.
        t_pl2dPrev = nextPoint;
    }

    @Override
    protected void endPolyline2D(DxfEntity ent, boolean close) {
        // A closed polyline gets one more wall, from the last point back to the first.
        if(close) {
            String name = t_pl2dGroup.getName()+" ["+Intl.__("segment")+"]";

            Obstruction wall = constructWall(ent,t_pl2dXform,name,t_pl2dPrev,t_pl2dFirst);
            if(wall!=null) {
                t_pl2dGroup.taskAdd(wall).run();
            }
        }

        if(t_pl2dGroup.size()>0) {
            FDSObject toAdd = t_pl2dGroup;

            // Collapse if only 1 segment.
            if(t_pl2dGroup.size()==1) {
                // A lone wall is renamed to the polyline's name and inserted directly instead of
                // inside a one-child group.
                FDSObject first = t_pl2dGroup.iterator().next();
                first.taskSetName(t_pl2dGroup.getName()).run();
                toAdd = first;
            }

            ep().insert(ent,toAdd);
        }

        // Destroy Polyline2D data.
        t_pl2dGroup = null;
        // Clearing the state makes any later segment call without a begin fail at once instead of
        // reusing stale points.
        t_pl2dPrev = null;
        t_pl2dFirst = null;
        t_pl2dXform = null;
    }

    /**
     * Standalone timing run. Given exactly one existing file path, it parses that DXF, converts
     * its model-space entities, and prints the parse and convert times, the bounds and the
     * supported count. Otherwise it does nothing.
     */
    public static void main(String[] args) throws DxfException {
        if(args.length==1) {
            File f = new File(args[0]);

            if(f.exists()) {
                long t1 = System.currentTimeMillis();
                DxfFile dxf = new DxfFile(f.getPath());
                System.out.println("parse time: "+(System.currentTimeMillis()-t1)+" ms");

                DxfEntities ents = dxf.getEntities();
                DxfEntitySet modEnts = ents.getModelSpaceEntitySet();

                // The settings read the preferences and the default surface of the application,
                // which runs here without showing anything.
                System.setProperty("nosplash", "true");
                // The application instance is created before Settings, which reads its preferences
                // and default surface.
                new EltaBex();
                Dxf2Fds dxf2fds = new Dxf2Fds(new Settings(),new FDSComposite("root"));

                Hashtable layers = new Hashtable();
                long t2 = System.currentTimeMillis();
                modEnts.convert(dxf2fds,dxf,layers);
                System.out.println("convert time: "+(System.currentTimeMillis()-t2)+" ms");

                long t3 = System.currentTimeMillis();
                System.out.println(ents.getBoundingBox(dxf));
                System.out.println("bounds time: "+(System.currentTimeMillis()-t3)+" ms");

                System.out.println(dxf2fds.getSupportedCount());
            }
        }
    }

    /**
     * These entity types are counted as unsupported instead of being converted.
     */
    @Override
    public void convert(DxfELLIPSE ent, DxfFile dxf, Object coll) {
        incUnsupported(ent);
    }

    @Override
    public void convert(DxfCIRCLE ent, DxfFile dxf, Object coll) {
        incUnsupported(ent);
    }

    @Override
    public void convert(DxfARC ent, DxfFile dxf, Object coll) {
        incUnsupported(ent);
    }

    @Override
    public void convert(DxfPOINT ent, DxfFile dxf, Object coll) {
        incUnsupported(ent);
    }

    /**
     * Pairs geometry with its colors, which hold either a single color or one color per primitive.
     */
    private static class DispGeom {
        public final Color[] colors;
        public final IGeom geom;

        public DispGeom(Color[] colors, IGeom geom) {
            this.colors = colors;
            this.geom = geom;
        }
    }

    /**
     * GP Class.
     */
    private static class TempBlock {
        /**
         * Collects the geometry of one block definition in the block's local frame until endBlock
         * combines it.
         */
        public final Matrix4d xform;
        public final List<DispGeom> geom;

        public TempBlock(Matrix4d xform) {
            this.xform = xform;
            this.geom = new ArrayList<DispGeom>();
        }

        public void add(IGeom geom, Color color) {
            this.geom.add(new DispGeom(new Color[]{color},geom));
        }

        public void add(IGeom geom, Color[] colors) {
            this.geom.add(new DispGeom(colors,geom));
        }
    }

    /**
     * GP Class: inserts under top of comp stack.
     */
    public static class EntryPoint extends ADxfImportCvt.AEntryPoint {

        /**
         * The layer map holds the lazily created layer groups under the root. The composite stack
         * holds insert targets for open blocks and inserts. The block map holds the replay
         * geometry per block name, or null for an empty block. The convert stack has one entry per
         * open block, while the block stack has entries only for blocks being converted.
         */
        private final FDSComposite d_root;
        private final Map<String,FDSComposite> d_layerMap;
        private final Stack<FDSComposite> d_compStack;
        private final Map<String,DispGeom> d_blockMap;
        private final Stack<TempBlock> d_blockStack;
        private final Stack<Boolean> d_convertBlockStack;

        /**
         * Instantiates EntryPoint.
         * @param settings Settings.
         * @param root Node to insert objects as children.
         */
        public EntryPoint(Settings settings, FDSComposite root) {
            super(settings);

            d_root = root;
            d_layerMap = new HashMap<String,FDSComposite>();
            d_compStack = new Stack<FDSComposite>();
            d_blockMap = new HashMap<String,DispGeom>();
            d_convertBlockStack = new Stack<Boolean>();
            d_blockStack = new Stack<TempBlock>();
        }

        public FDSComposite getLayer(String name) {
            return d_layerMap.get(name);
        }

        /**
         * Picks the target in order: the top of the composite stack, then the entity's layer group
         * (created if missing), then the root.
         */
        public FDSComposite getInsertNode(DxfEntity ent) {
            if(!d_compStack.isEmpty()) {
                return d_compStack.peek();
            } else if(ent.getLayerName()!=null) {
                return addLayer(ent.getLayerName());
            }

            return d_root;
        }

        public FDSComposite removeLayer(String name) {
            FDSComposite layer = d_layerMap.remove(name);
            // The layer's group is also detached from the root, not just forgotten.
            if(layer!=null) { d_root.taskRemove(layer,null).run(); }
            return layer;
        }

        /**
         * Creates the group on first use and returns the same group afterwards.
         */
        public FDSComposite addLayer(String name) {
            FDSComposite layer = d_layerMap.get(name);

            if(layer==null) {
                // New layer needed.
                layer = new FDSComposite(name);
                d_root.taskAdd(layer).run();
                d_layerMap.put(name,layer);
            }

            return layer;
        }

        /**
         * GP Utility.
         */
        public void insert(DxfEntity ent, FDSObject obst) {
            // Adds the object directly and ignores any block currently being collected.
            getInsertNode(ent).taskAdd(obst).run();
        }

        /**
         * GP Utility.
         */
        public void insert(DxfEntity ent, IGeom geom, Color[] colors, Matrix4d xform) {
            // Inside a block, geometry of a newly seen block is kept with only the entity's own
            // transform applied. Geometry of an already-stored block is discarded, since its
            // stored copy will be replayed.
            if(!d_convertBlockStack.isEmpty()) {
                boolean convert = d_convertBlockStack.peek().booleanValue();
                if(convert) {
                    assert !d_blockStack.isEmpty();

                    TempBlock tb = d_blockStack.peek();
                    // Gather geometry into block local frame.
                    geom = transform(geom,xform);
                    tb.add(geom,colors);
                }
            } else {
                // Outside blocks, the insert matrix is composed with the entity transform on a
                // copy, so the shared insert matrix is not changed.
                Matrix4d transform = getInsertMatrix();
                if(xform!=null) {
                    transform = new Matrix4d(transform);
                    transform.mul(xform);
                }

                // Add geometry into world frame.
                geom = transform(geom,transform);
                Surface surf = getPrefs().getVal("dxf.import.material", Surface.class);

                Obstruction obst = new Obstruction(getName(ent),geom,new Surface[]{surf});

                // Colors.
                if(eltabex.domain.GeomUtil.isUniform(colors)) {
                    colors = new Color[]{colors[0]};
                }
                obst.setColors(colors);

                // Insert.
                getInsertNode(ent).taskAdd(obst).run();
            }
        }

        /** {@inheritDoc} */
        @Override
        public void beginInsert(DxfINSERT insertEnt, String blockName, Matrix4d[] xforms) {
            // The current target is pushed so nested block composites go under the INSERT's node.
            d_compStack.push(getInsertNode(insertEnt));
        }

        /** {@inheritDoc} */
        @Override
        public void endInsert(DxfINSERT insertEnt, String blockName, Matrix4d[] xforms) {
            // The stack is popped before replay so the geometry lands on the target that encloses
            // the INSERT.
            d_compStack.pop();
            DispGeom block = d_blockMap.get(blockName);

            // A block with no stored geometry, either empty or never converted, inserts nothing.
            if(block!=null) {
                // Xform all the geometry.
                for(Matrix4d xform : xforms) {
                    insert(insertEnt,block.geom,block.colors,xform);
                }
            }
        }

        /** {@inheritDoc} */
        @Override
        public void beginBlock(DxfBLOCK ent, String name, Matrix4d xform) {
            // A composite is added and pushed for every block, even one already stored, so the
            // composite stack stays balanced with endBlock.
            final FDSComposite block = new FDSComposite(name);

            getInsertNode(ent).taskAdd(block).run();
            d_compStack.push(block);

            // Only convert blocks not seen before.
            boolean convertBlock = !d_blockMap.containsKey(name);
            d_convertBlockStack.push(convertBlock);
            if(convertBlock) {
                d_blockStack.push(new TempBlock(xform));
            }
        }

        /** {@inheritDoc} */
        @Override
        public void endBlock(DxfBLOCK ent, String name, Matrix4d xform) {
            FDSComposite group = d_compStack.pop();

            // A block composite that received no children is removed from its parent.
            if(group.size()==0) {
                // Remove empty group.
                group.getParent().taskRemove(group,null).run();
            }

            boolean converting = d_convertBlockStack.pop().booleanValue();
            if(converting) {
                TempBlock tb = d_blockStack.pop();

                // null is stored so the name counts as seen while endInsert inserts nothing for
                // it.
                if(tb.geom.isEmpty()) {
                    // Empty block.
                    d_blockMap.put(name,null);
                } else if(tb.geom.size()==1) {
                    // Single geometry.
                    DispGeom geom = tb.geom.get(0);
                    // The block's own transform is applied once here, so replay at each INSERT
                    // needs only the insert transforms.
                    d_blockMap.put(name,new DispGeom(geom.colors,transform(geom.geom,xform)));
                } else {
                    // Construct GeomGroup combining all geometry in block.
                    List<Color> colors = new ArrayList<Color>(tb.geom.size());
                    List<IGeom> geomList = new ArrayList<IGeom>(tb.geom.size());

                    for(int m=0; m<tb.geom.size(); m++) {
                        DispGeom dg = tb.geom.get(m);

                        Color[] geomColors = dg.colors;

                        // A single color is expanded to getNumPrims(7) copies so the group's
                        // colors line up per primitive: a 4-primitive mesh with one red color
                        // gives four reds.
                        if(geomColors.length==1) {
                            // Expand single color to one per primitive.
                            int numPrims = dg.geom.getNumPrims(7);
                            Color[] newColors = new Color[numPrims];
                            for(int n=0; n<numPrims; n++) {
                                newColors[n] = geomColors[0];
                            }
                            geomColors = newColors;
                        }

                        // Add colors.
                        colors.addAll(Arrays.asList(geomColors));

                        // Transform geometry.
                        geomList.add(transform(dg.geom,xform));
                    }

                    // Colors are concatenated in geometry order, matching the primitives of the
                    // GeomGroup.
                    DispGeom geom = new DispGeom(colors.toArray(new Color[colors.size()]),new GeomGroup(geomList));
                    d_blockMap.put(name,geom);
                }
            }
        }
    }
}
