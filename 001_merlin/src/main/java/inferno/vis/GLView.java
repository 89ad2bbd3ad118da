/*
 * Displays a list of simulation objects in an LWJGL OpenGL canvas and lets the mouse probe the
 * engine's geometry mesh and select agents. Per-class renderers from REND_MAP draw the objects in
 * an opaque pass and then a blended translucent pass, and the overlay renderers in d_miscRenderers
 * are drawn after each pass. A camera fitted to the objects' bounds supplies the projection
 * through a scene layout and view, which the tool manager's composite tool also drives. A press
 * with a button other than the first fixes a start point on the mesh, drags build overlays that
 * trace paths from it, and clicks select the nearest agent under the cursor. Resizes seen on the
 * AWT thread reach paintGL through a lock-guarded pending rectangle.
 */
package inferno.vis;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.geom.Bounds3D;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.vis.rend.IRenderer;
import inferno.vis.rend.RendMeshTri;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendVertex;
import inferno.vis.rend.RendWingedEdge;
import inferno.vis.tools.CursorTool;
import inferno.vis.tools.DragTool;
import inferno.vis.tools.ISelectionHandler;
import inferno.vis.tools.IToolController;
import inferno.vis.tools.OrbitTool;
import inferno.vis.tools.SelectionTool;
import inferno.vis.tools.ViewCompositeTool;
import inferno.vis.tools.ZoomTool;

import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;
import org.lwjgl.util.glu.Sphere;

import melvotra.geometry.AABox;
import melvotra.geometry.ARTree;
import melvotra.geometry.Inter3D;
import melvotra.geometry.RTree;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.Tool;
import melvotra.gui.tool.ToolManager;
import melvotra.scene3d.nativebuffered.ARenderCounter;
import melvotra.scene3d.nativebuffered.Camera;
import melvotra.scene3d.nativebuffered.ClearableBackground;
import melvotra.scene3d.nativebuffered.ILayer;
import melvotra.scene3d.nativebuffered.IRenderSurface;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.QuickSaveRestoreLayer;
import melvotra.scene3d.nativebuffered.Scene;
import melvotra.scene3d.nativebuffered.SceneLayout;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.nativebuffered.Viewport;
import melvotra.util.IdentityHashSet;

public class GLView extends AWTGLCanvas
					implements MouseMotionListener, MouseListener,
							   IRenderSurface
{
/**
 * Keyed by exact runtime class, because lookups use getClass(); an instance of a subclass of a
 * mapped class finds no entry.
 */
public static final Map<Class, IRenderer> REND_MAP = new Hashtable<Class, IRenderer>();
static {
	REND_MAP.put(Vertex.class, new RendVertex());
	REND_MAP.put(WingedEdge.class, new RendWingedEdge());
	REND_MAP.put(Tri.class, new RendMeshTri());
	REND_MAP.put(OccAgent.class, new RendOccAgent());
}

/**
 * Objects to draw; null rather than an empty list when there is nothing, since show turns an empty
 * list into null, so paintGL tests only for null.
 */
private List d_objs;
/**
 * Combined box of d_objs used to fit the camera; null means not yet computed, which makes paintGL
 * compute it lazily.
 */
private Bounds3D d_bounds;
private SceneLayout d_layout = new SceneLayout(new ILayer[0]); //< Scene layout
/**
 * Written on the AWT thread in componentResized and consumed by paintGL, both while holding the
 * lock on this.
 */
private Rectangle d_resize; //< What to resize to, if resizing is desired
/**
 * Overlay renderers for drag probes, rebuilt on each drag and called with a null object;
 * identity-based, so each anonymous renderer is its own entry.
 */
private final Set<IRenderer> d_miscRenderers;
private final Engine d_engine;



//  Tool handling
private final Camera d_camera;
private final View d_view;
private final ToolManager d_toolMgr;
private final ViewCompositeTool d_viewCompositeTool;

/**
 * Turns render requests from the view layer into AWT repaints of the requested region, with the
 * whole canvas as the full viewport.
 */
private final ARenderCounter d_renderCounter = new ARenderCounter() {
		protected void forceRender(Viewport viewport) {
			GLView.this.repaint(viewport.x(), viewport.y(), viewport.w(), viewport.h());
		}
		
		protected Viewport getFullVP() {
			return new Viewport(0, 0, GLView.this.getWidth(), GLView.this.getHeight());
		}
	};

/**
 * Set by the first show, so only that call fits the camera to the objects; later calls keep the
 * current view.
 */
boolean once = false;


/**
 * Creates the GL canvas, the tool pipeline, a scene whose orthographic camera looks from (0,0,1)
 * toward the origin with +y up, and the view, then registers this canvas as its own component,
 * mouse and motion listener.
 */
public GLView(GraphicsDevice device, PixelFormat pf, Engine engine) throws LWJGLException {
	// TOOL HANDLING
	//   Create tool manager
	//   Create tools
		super(device, pf);
	
	d_toolMgr = new ToolManager(this);
	// Minimal controller: colors, save/restore layer and status message are null, and finishing a
	// tool does nothing.
	IToolController toolController = new IToolController() {
		public ColorMgr getColors() { return null; }
		public QuickSaveRestoreLayer getQSRLayer() { return null; }
		public Component getRenderComp() { return GLView.this; }
		public void toolFinished(Tool tool, boolean makePermanentChanges) { }
		public guiStatusMessage getStatusMessage() { return null; }
	};
	
	
	// Accepts only single selections, and both selection handlers ignore the event.
	ISelectionHandler selectionHandler = new ISelectionHandler() {
		public boolean canHandleMultiple() { return false; }
		public boolean canHandleSingle() { return true; }
		
		public void handleSelectionMultiple(CursorTool cursorTool, MouseEvent e, View view, Point2d loc1, Point2d loc2, Point3d worldloc1, Point3d worldloc2) {
		}
		
		public void handleSelectionSingle(CursorTool cursorTool, MouseEvent e, View view, Point2d loc, Point3d worldloc) {
		}
		
		public void cancel() { }
	};
	
	// Create camera, scene, view
	d_camera = new OrthoCamera(new Point3d(0,0,1), new Point3d(0,0,0), new Vector3d(0,1,0),
			.1, 10000.0, 10.0);
		
	Scene scene = new Scene();
	scene.setCamera(d_camera);
	ClearableBackground bg = new ClearableBackground();
	scene.setBackground(bg);
	// Adding the scene to d_layout puts it under the layoutScenes call that updateProj makes each
	// frame.
	d_layout.addLayer(scene, true);
	
	d_view = new View(this, scene);

	SelectionTool selectTool = new SelectionTool(toolController);
	DragTool dragTool = new DragTool(toolController, selectionHandler);
	ZoomTool zoomTool = new ZoomTool(toolController, selectionHandler);
	OrbitTool orbitTool = new OrbitTool(toolController);
	d_viewCompositeTool = new ViewCompositeTool(toolController,
												selectTool, dragTool,
												zoomTool, orbitTool);
	// Binds the composite of select, drag, zoom and orbit tools to this view before it becomes the
	// current tool.
	d_viewCompositeTool.setView(d_view);
	
	d_toolMgr.addTool(d_viewCompositeTool, "Rotate", "Rotate Model", null);
	d_toolMgr.setCurrentTool(d_viewCompositeTool);
	
	
	// ENGINE, LISTENERS
	d_engine = engine;
	setSize(800, 600);
	addComponentListener(this);
	addMouseMotionListener(this);
	addMouseListener(this);
	
	d_objs = null;
	d_resize = null;
	
	d_miscRenderers = new IdentityHashSet();
}

public Integer getKey() {
	return null; }
public void setKey(Integer key) {
}

public SceneLayout getLayout() {
	return null; }

public void setSize(int w, int h) {
	super.setSize(w, h);
}

public void setLayout(SceneLayout layout) {
	d_layout = layout;
}

/**
 * Sizes the layout to the canvas's current width and height.
 */
public void updateLayout() {
	d_layout.setSize(getWidth(), getHeight());
}

/**
 * Only the first call fits the camera; later calls swap the objects and repaint, and d_bounds
 * stays as it was.
 */
public void show(List objs) {
	if(objs == null || objs.isEmpty())
		d_objs = null;
	else
		d_objs = objs;
	
	if(!once) {
		updateBounds();
		once = true;
	}
	repaint();
}

/** Update bounding box of the content we're rendering. */
private void updateBounds() {
	// With nothing to show, a unit cube from the origin to (1,1,1) still gives the camera a box.
	if(d_objs == null || d_objs.isEmpty()) {
		d_bounds = new Bounds3D(new Point3d(0,0,0), new Point3d(1,1,1));
	} else {
		// d_bounds is not cleared first, so an existing box is only grown with each object's box
		// through expandTo.
		for(Object obj : d_objs) {
			IRenderer rend = REND_MAP.get(obj.getClass());
			// Every shown object's class is expected in REND_MAP here, whereas paintGL skips
			// unmapped ones.
			assert rend != null;
			if(d_bounds == null)
				d_bounds = rend.getBounds(obj);
			else
				d_bounds = d_bounds.expandTo(rend.getBounds(obj));
		}
	}
	// Fits the camera to the box at the current canvas size; for the orthographic camera the clip
	// range is then widened to -10000..10000.
	d_camera.reset(new AABox(d_bounds.min, d_bounds.max), getWidth(), getHeight());
	if(d_camera instanceof OrthoCamera) {
		d_camera.setClip(-10000.0, 10000.0);
	}
}

/**
 * Writes the matrix row by row into a direct, native-order buffer of 16 doubles (4*4*8 bytes), the
 * kind LWJGL takes, and rewinds it so GL reads from the first element.
 */
private DoubleBuffer toBuffer (Matrix4d mat) {
	DoubleBuffer d = ByteBuffer.allocateDirect(4*4*8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
	double[] buf = new double[4];
	for(int i=0; i<4; i++) {
		mat.getRow(i, buf);
		d.put(buf);
	}
	d.position(0);
	return d;
}

/**
 * Rebuilds the projection every frame from identity, the scene layout and the camera transform.
 * The matrix is transposed because toBuffer writes rows while OpenGL reads the 16 values column by
 * column, so transposed rows arrive as the original columns.
 */
private void updateProj() {
	GL11.glMatrixMode(GL11.GL_PROJECTION);
	GL11.glLoadIdentity();
	
	// Apply camera
	d_layout.layoutScenes();
	Matrix4d transx = new Matrix4d(d_camera.getMatrix(Camera.MAT_TRANSFORM));
	transx.transpose();
	GL11.glMultMatrix(toBuffer(transx));
	
	// Restore model mode
	GL11.glMatrixMode(GL11.GL_MODELVIEW);
}

/**
 * Polygon offset pushes filled polygons slightly back in depth, so lines drawn on the same
 * surfaces pass the depth test instead of flickering.
 */
protected void initGL() {
	GL11.glEnable(GL11.GL_DEPTH_TEST);
	
	//  Offset polys for the depth buffer
	GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
	GL11.glPolygonOffset(1, 1);
	
	GL11.glClearColor(.85f, .85f, .99f, 0);
}

/**
 * Order matters: pending viewport, projection, clear, bounds, then an opaque pass for objects and
 * overlays before a blended translucent pass drawn over the filled depth buffer. Overlays draw
 * only when d_objs is non-null. Each renderer call has its own try/catch, so a failing object is
 * logged and the rest of the frame still draws.
 */
protected void paintGL() {
	// Reading and clearing the pending rectangle under the lock applies each recorded resize once,
	// here on the painting thread.
	synchronized(this) {
		if(d_resize != null) {
			GL11.glViewport(d_resize.x, d_resize.y, d_resize.width, d_resize.height);
			d_resize = null;
		}
	}
	
	updateProj();
	GL11.glClear(GL11.GL_COLOR_BUFFER_BIT
					| GL11.GL_DEPTH_BUFFER_BIT);
	
	// inline lazy update of bounds
	if(d_bounds == null)
		updateBounds();
	
	if(d_objs != null) {
		for(Object obj : d_objs) {
			IRenderer rend = REND_MAP.get(obj.getClass());
			if(rend == null)
				continue;
			
			try {
				rend.renderOpaque(d_engine.getKB(), obj);
			}catch(Exception e) {
				System.err.println("[rendering1] " + e.getLocalizedMessage());
			}
		}
		
		for(IRenderer rend : d_miscRenderers) {
			try {
				rend.renderOpaque(d_engine.getKB(), null);
			}catch(Exception e) {
				System.err.println("[rendering2] " + e.getLocalizedMessage());
			}
		}
		
		//enabling blending for translucent stuff
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		
		for(Object obj : d_objs) {
			IRenderer rend = REND_MAP.get(obj.getClass());
			if(rend == null)
				continue;
    	
			try {
				rend.renderTranslucent(d_engine.getKB(), obj);
			}catch(Exception e) {
				System.err.println("[rendering3] " + e.getLocalizedMessage());
			}
		}	
	
		for(IRenderer rend : d_miscRenderers) {
			try {
				rend.renderTranslucent(d_engine.getKB(), null);
			}catch(Exception e) {
				System.err.println("[rendering4] " + e.getLocalizedMessage());
			}
		}	
		
		GL11.glDisable(GL11.GL_BLEND);
	}//if
	
	// A failed buffer swap is only printed, so later frames still paint.
	GL11.glFlush();
	
	try{
		swapBuffers();
	}catch(LWJGLException e){
		e.printStackTrace();
	}
}

/**
 * GL state is changed only in paintGL, so this records a full-canvas rectangle from the origin for
 * it to apply.
 */
public void componentResized(ComponentEvent evt) {
	super.componentResized(evt);
	
	synchronized(this) {
		d_resize = new Rectangle(0,0,getWidth(), getHeight());
	}
}

/**
 * Probe start on the mesh, set by a press with a button other than the first; null when that press
 * missed the mesh, and then drags draw nothing.
 */
private TriPoint d_lastPoint = null;

/**
 * For buttons other than the first, replaces the overlay with one probe from d_lastPoint toward
 * the cursor: Shift traces a moving sphere of radius .2286, Control also collects crossed mesh
 * edges, and with neither the path is tested for obstruction. Every drag ends in a repaint.
 */
public void mouseDragged(MouseEvent e) {
if(d_buttonDown != MouseEvent.BUTTON1) {
	
	d_miscRenderers.clear();
	
	if(d_lastPoint != null) {
		
		Point3d Psphere = new Point3d();
		
		// Window depths 0 and 1 give the near and far points under the cursor; the far point is
		// held in rayDir.
		Point3d rayDir = screenToWorld(e.getX(), e.getY(), 1f);
		Point3d rayStart = screenToWorld(e.getX(), e.getY(), 0f);
		
		Mesh mesh = d_engine.getKB().getGeomMesh();
		// Psphere is passed in and then paired with the returned tri, so it holds the hit point.
		Tri t = mesh.getTri(Psphere, rayStart, rayDir);
		final TriPoint dest;
		
		if(t != null) {
			dest = new TriPoint(t, Psphere);
		}
		else {
			// When the ray misses the mesh, the destination is where the ray meets the start tri's
			// plane, with no tri attached.
			Vector3d rayDirN = Inter.normalize(Inter.vector(rayStart, rayDir));
			Point3d Pplane = Inter.linePlane(rayStart, rayDirN, d_lastPoint.tri.plane, 1e-06);
			dest = new TriPoint(null, Pplane);
		}
		
		// Unit vector from start to destination, then handed with the start tri's plane to
		// projectAlongZEq before any trace uses it.
		Vector3d dir = Inter.normalizeEq(Inter.vector(d_lastPoint.p, dest.p));
		Util.projectAlongZEq(d_lastPoint.tri.plane, dir);
		
		
		if(e.isShiftDown()) {
			TriPoint tp = new TriPoint();
			// The overlay draws a line from the start along dir, plus a sphere of the same .2286
			// radius at tp.p when the trace set a point.
			mesh.traceMovingSphere(tp, d_lastPoint, .2286, dir, Double.MAX_VALUE);
			
			d_miscRenderers.add(new IRenderer() {
				public Bounds3D getBounds(Object ob) {return null;}
				public void renderOpaque(KB kb, Object ob) {
					GL11.glColor3f(0,0,1);
					GL11.glBegin(GL11.GL_LINES);
					// The overlay reads d_lastPoint at paint time, not at drag time, so a later
					// press removes it.
					GL11.glVertex3d(d_lastPoint.p.x, d_lastPoint.p.y, d_lastPoint.p.z);
					GL11.glVertex3d(d_lastPoint.p.x + dir.x,
									d_lastPoint.p.y + dir.y,
									d_lastPoint.p.z + dir.z);
					GL11.glEnd();
					
					if(tp.p != null) {
						// Translating out and back restores the modelview matrix without a push
						// and pop, so later renderers draw unshifted.
						GL11.glTranslated(tp.p.x, tp.p.y, tp.p.z);
						(new Sphere()).draw((float)(.2286), 32, 32);
						GL11.glTranslated(-tp.p.x, -tp.p.y, -tp.p.z);
					}
				}
				public void renderTranslucent(KB kb, Object ob) {}
			});
		}
		else if(e.isControlDown()) {
			TriPoint tp = new TriPoint();
			// An infinite spd skips edge collection and the red end sphere; a finite one is passed
			// to getCrossedEdges.
			double spd = mesh.traceMovingSphere(tp, d_lastPoint, .2286, dir, Double.MAX_VALUE);
			final List crossings;
			if(!Double.isInfinite(spd)) {
				Mesh.EdgeCrossing d = mesh.getCrossedEdges(d_lastPoint.tri, d_lastPoint.p, dir, spd);
				// A null crossing record becomes an empty list, so the overlay loop needs no null
				// check.
				crossings = d == null ? Collections.EMPTY_LIST : d.flatten();
			}
			else {
				crossings = Collections.EMPTY_LIST;
			}
			
			d_miscRenderers.add(new IRenderer() {
				public Bounds3D getBounds(Object ob) {return null;}
				public void renderOpaque(KB kb, Object ob) {
				
				try {
				
				GL11.glColor3f(1,1,0);
				GL11.glBegin(GL11.GL_LINES);
				GL11.glVertex3d(d_lastPoint.p.x, d_lastPoint.p.y, d_lastPoint.p.z);
				GL11.glVertex3d(dest.p.x, dest.p.y, dest.p.z);
				GL11.glEnd();
				
				Sphere sphere = new Sphere();
				
				
				for(Object cx_ : crossings) {
					Mesh.EdgeCrossing cx = (Mesh.EdgeCrossing) cx_;
					WingedEdge we = cx.edge;
					
					
					// Crossed edges are drawn magenta and lifted 0.1 in z; a green sphere of half
					// the probe radius, .1143, marks each entry point.
					GL11.glColor3f(1,0,1);
					GL11.glBegin(GL11.GL_LINES);
					double dz = .1;
					GL11.glVertex3d(we.base.n1.p.x, we.base.n1.p.y, we.base.n1.p.z + dz);
					GL11.glVertex3d(we.base.n2.p.x, we.base.n2.p.y, we.base.n2.p.z + dz);
					GL11.glEnd();
					
					GL11.glColor3f(0,1,0);
					GL11.glTranslated(cx.enterLoc.p.x, cx.enterLoc.p.y, cx.enterLoc.p.z);
					sphere.draw(.1143f, 32, 32);
					GL11.glTranslated(-cx.enterLoc.p.x, -cx.enterLoc.p.y, -cx.enterLoc.p.z);
					
					
				}
				
	if(!Double.isInfinite(spd)) {			
					Point3d tgt = tp.p;
					
					GL11.glColor3f(1,0,0);
					GL11.glTranslated(tgt.x, tgt.y, tgt.z);
					sphere.draw(.2286f, 32, 32);
					GL11.glTranslated(-tgt.x, -tgt.y, -tgt.z);
	}
					
				}catch(Exception e) {
					e.printStackTrace();
				}
				}
				public void renderTranslucent(KB kb, Object ob) {}
			});
		}
		else {
			// Line colour shows the result: red when the path for a .2286 sphere is obstructed,
			// blue otherwise.
			final boolean obst = mesh.isPathObstructed(d_lastPoint, dest, .2286); 
			System.out.println(dest.p);
			d_miscRenderers.add(new IRenderer() {
				public Bounds3D getBounds(Object ob) {return null;}
				public void renderOpaque(KB kb, Object ob) {
					if(obst)
						GL11.glColor3f(1,0,0);
					else
						GL11.glColor3f(0,0,1);
					
					GL11.glBegin(GL11.GL_LINES);
					GL11.glVertex3d(d_lastPoint.p.x, d_lastPoint.p.y, d_lastPoint.p.z);
					GL11.glVertex3d(dest.p.x, dest.p.y, dest.p.z);
					GL11.glEnd();
				}
				public void renderTranslucent(KB kb, Object ob) {}
			});
		}
	}
	
} repaint(); }
public void mouseMoved(MouseEvent e) {
}

/**
 * Reads 16 values by absolute index into rows of four, so index k lands at [k/4][k%4] (index 6 at
 * [1][2]); the buffer position is unchanged.
 */
private static double[][] toMatrix(DoubleBuffer buf) {
	assert buf.limit() >= 16;
	
	double[][] ret = new double[4][4];
	int ix = 0;
	for(int i=0; i<4; i++)
		for(int j=0; j<4; j++)
			ret[i][j] = buf.get(ix++);
	return ret;
}
private static float[][] toMatrix(FloatBuffer buf) {
	assert buf.limit() >= 16;
	
	float[][] ret = new float[4][4];
	int ix = 0;
	for(int i=0; i<4; i++)
		for(int j=0; j<4; j++)
			ret[i][j] = buf.get(ix++);
	return ret;
}

/**
 * Copies indices 0 to limit-1 by absolute get, whatever the position.
 */
private static int[] toArray(IntBuffer buf) {
	int[] ret = new int[buf.limit()];
	for(int i=0; i<buf.limit(); i++)
		ret[i] = buf.get(i);
	return ret;
}

/**
 * Four bytes per float, direct and in native order.
 */
private static FloatBuffer newFloatBuffer(int len) {
	return ByteBuffer.allocateDirect(4 * len).order(ByteOrder.nativeOrder()).asFloatBuffer();
}

private static IntBuffer newIntBuffer(int len) {
	return ByteBuffer.allocateDirect(4 * len).order(ByteOrder.nativeOrder()).asIntBuffer();
}

/**
 * AWT y grows down from the top while the view counts y from the bottom, so y is flipped: on a
 * 600-pixel-high canvas, y=100 becomes 500.
 */
private Point3d screenToWorld(int x, int y, float z) {
	return d_view.screenToWorld(new Point3d(x, getHeight()-y, z));
}

/**
 * Selects at most one active agent: all are deselected, the R-tree is queried with the pick ray,
 * and the agent nearest the ray start whose disk the ray hits is selected.
 */
public void mouseClicked(MouseEvent e) {
	Point3d rayStart = screenToWorld(e.getX(), e.getY(), 0f);
	Point3d rayEnd = screenToWorld(e.getX(), e.getY(), 1f);
	final Vector3d lineDir = Inter.vector(rayStart, rayEnd);
	final Vector3d lineDirN = Inter.normalize(lineDir);
	
	Mesh mesh = d_engine.getKB().getGeomMesh();
	final Point3d Ppolytri = new Point3d();
	
	//  Clear selection
	for(OccAgent a : d_engine.getKB().getActiveAgents())
		a.setSelected(false);
	
	final double[] closestDist = {Double.MAX_VALUE};
	final OccAgent[] closestAgent = {null};
	d_engine.getKB().findOccs(new RTree.IRTreeTest() {
		//  intersecting when the pick ray hits the box, outside otherwise
		public int testContainment(AABox aab) {
			if(Inter.lineAABB(rayStart, lineDirN, aab.getMin(), aab.getMax()))
				return AABox.INTERSECTING;
			else
				return AABox.OUTSIDE;
		}
	}, new ARTree.IRTreeTestResult<OccAgent>() {
		public boolean markInside(OccAgent r) { return false; }
		// Agents farther from the ray start than the best so far are skipped; otherwise the ray
		// meets the horizontal plane at the agent's z, and a hit within its radius makes it the
		// best. With hits at distances 8 then 5, 5 replaces 8; in the reverse order, 8 is skipped.
		public boolean markIntersecting(OccAgent r) {
			double dist = rayStart.distance(r.getPos());
			if(dist > closestDist[0])
				return true;
			
			Point3d PInt = new Point3d();
			if(Inter3D.lineZPlaneIntersection(PInt, rayStart, lineDirN,
											  r.getPos().z, 1e-06)) {
				
				if(PInt.distance(r.getPos()) <= r.getRadius()) {
					closestDist[0] = dist;
					closestAgent[0] = r;
				}
			}
			return true;
		}
	});
	
	
	if(closestAgent[0] != null) {
		closestAgent[0].setSelected(true);
		System.out.println("selected " + closestAgent[0]);
	}
}


/**
 * Records the button for mouseDragged; for other buttons than the first, clears overlays and takes
 * the mesh point under the cursor as the new probe start.
 */
public void mousePressed(MouseEvent e) {
	d_buttonDown = e.getButton();
	
	if(d_buttonDown != MouseEvent.BUTTON1) {
		// Overlays read d_lastPoint at paint time, so the ones from the previous drag are dropped.
		d_miscRenderers.clear();
		Point3d rayDir = screenToWorld(e.getX(), e.getY(), 1f);
		Point3d rayStart = screenToWorld(e.getX(), e.getY(), 0f);
		
		Mesh mesh = d_engine.getKB().getGeomMesh();
		Point3d Psphere = new Point3d();
		Tri t = mesh.getTri(Psphere, rayStart, rayDir);
		if(t != null) {
			d_lastPoint = new TriPoint(t, Psphere);
			System.out.println(d_lastPoint.p);
		}
		else {
			d_lastPoint = null;
		}
		
		repaint();
	}
}

public void mouseReleased(MouseEvent e){
}
/**
 * Button of the last press, 0 before any press.
 */
private int d_buttonDown = 0;

public void mouseEntered(MouseEvent e) {
}
public void mouseExited(MouseEvent e) {
}

/**
 * Rendering requests are passed to d_renderCounter, which turns them into repaints through
 * forceRender.
 */
@Override
public void pauseRender() {
	d_renderCounter.pauseRender();
}

@Override
public void render() {
	d_renderCounter.render();
}

public void render(Viewport viewport) {
	d_renderCounter.render(viewport);
}

@Override
public void resumeRender() {
	d_renderCounter.resumeRender();
}

@Override
public void resumeRender(boolean forceImmediate) {
	d_renderCounter.resumeRender(forceImmediate);
}

}
