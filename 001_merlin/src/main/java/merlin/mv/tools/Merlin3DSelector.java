/*
 * Turns mouse events in the 3D view into selection requests for MerlinSelectionLogic. A click
 * snaps around the cursor through the tool's GeomSnapper, keeps only IMerlinObj sources, and hands
 * the hit objects to the selection logic as a worker operation. A drag rectangle becomes a camera
 * frustum that is searched in the GeomLocator on the worker thread under a read lock. Handle
 * picking uses the same snapper with occlusion filtering switched off for the duration of the
 * query.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Set;

import javax.vecmath.Point2d;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.geom.GeomLocator;
import merlin.geom.IGeomSource;
import merlin.geom.RayGeomFinder;
import merlin.geom.SearchGeom;
import merlin.manip.IHandle;
import merlin.util.MerlinSelectionLogic;

import melvotra.geometry.BoxRTreeTest;
import melvotra.geometry.Util;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.LinkedIdentityHashSet;

/**
 * Selection behavior for Merlin. Abstracts away the MouseEvent stuff
 * and calls out to the MerlinSelectionLogic class to handle things.
 */
public class Merlin3DSelector {
	/**
	 * Radius given to getSnapPoints; because it is above zero, the snapper searches a
	 * screen-projected cylinder around the cursor rather than a single ray.
	 */
	private static final double PICK_TOL_PX = 10;
	
	private final MerlinSelectionLogic d_selLogic = new MerlinSelectionLogic();
	
	//FIXME: For selection, we shouldn't peg users to what buttons map
	//to what - it's kind of lame.
	private boolean shouldAddToSel(MouseEvent e) {
		// True whenever Ctrl is held, whatever other modifiers are down, e.g. Ctrl+Shift still
		// adds to the selection.
		return (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK)
		== MouseEvent.CTRL_DOWN_MASK;
	}

	private boolean shouldSelectParent(MouseEvent e) {
		return e.isAltDown();
	}
	
	private boolean shouldEditObjs(MouseEvent e) {
		return e.getButton() == MouseEvent.BUTTON1
		&& e.getClickCount() == 2;
	}
	
	private boolean shouldShowMeta(MouseEvent e) {
		return e.isMetaDown();
	}

	public IHandle selectHandle(final CursorTool tool, MouseEvent e, View view, Point2d mouse) {
		
		// Occlusion filtering is turned off so that handles behind geometry can still be grabbed,
		// then set back to the value it had before.
		boolean originalOccFilterVal = tool.getSnapper().isOcclusionFilteringEnabled();
		tool.getSnapper().setOcclusionFilteringEnabled(false);
		Point2d viewScreen = tool.getView().windowScreenToViewScreen(e.getPoint());
		Collection<RayGeomFinder.IntersectInfo> isects = tool.getSnapper()
			.getSnapPoints(viewScreen, PICK_TOL_PX, RayGeomFinder.SEARCHMODE_SEL, new HandleFilter());
		tool.getSnapper().setOcclusionFilteringEnabled(originalOccFilterVal); //reset to what it was before
	
		if(isects.isEmpty()) {
			return null;
		}
		else {
			// The cast relies on HandleFilter passing only geometry whose source is an IHandle.
			return (IHandle)isects.iterator().next().searchGeom.getSource();
		}
	}
	
	public void handleSelectionSingle(final CursorTool tool, final MouseEvent e, View view, Point2d pt) {
		Point2d viewScreen = tool.getView().windowScreenToViewScreen(e.getPoint());
		final MerlinData data = MerlinApp.getApp().getData();
		// The snap query runs on the calling thread; only the selection logic, including turning
		// intersections into objects, is deferred to the worker.
		final Collection<RayGeomFinder.IntersectInfo> isects = tool.getSnapper()
			.getSnapPoints(viewScreen, PICK_TOL_PX, RayGeomFinder.SEARCHMODE_SEL, new SelObjFilter());
		
		//run the actual selection logic in the worker thread
		data.pushWorkerOp(new Runnable() {
			public void run() {
				d_selLogic.handleSelectionSingle(e.getComponent(), e.getLocationOnScreen(), shouldAddToSel(e), 
						shouldSelectParent(e), shouldEditObjs(e), shouldShowMeta(e), getSelectedFromIsects(isects));
			}
		});
	}
	
	private static Collection<Object> getSelectedFromIsects(Collection<RayGeomFinder.IntersectInfo> isects) {
		// Collecting sources into a set means an object hit by several intersections is passed
		// only once.
		Set<Object> result = new LinkedIdentityHashSet<Object>();
		for (RayGeomFinder.IntersectInfo isect : isects) {
			result.add(isect.searchGeom.getSource());
		}
		return result;
	}
	
	public void handleSelectionMultiple(final CursorTool tool, final MouseEvent e, final View view, final Point2d pt1, final Point2d pt2) {
		final MerlinData data = MerlinApp.getApp().getData();
		// Unlike a single click, the whole rectangle search and the selection call both run as a
		// worker operation.
		data.pushWorkerOp(new Runnable() {
			public void run() {
				handleSelectionMultiple2(tool, e, view, pt1, pt2); 
			}
		});
	}
	
	private void handleSelectionMultiple2(final CursorTool tool, final MouseEvent e, final View view, final Point2d pt1, final Point2d pt2) {
		double[] xs = Util.rectify(new double[] { pt1.x, pt2.x });
		double[] ys = Util.rectify(new double[] { pt1.y, pt2.y });
		
		BoxRTreeTest boxTest = new BoxRTreeTest(new CamFrustum(view,
				new Point2d(xs[0], ys[0]), new Point2d(xs[1], ys[1])));
		final LinkedIdentityHashSet foundGeom = new LinkedIdentityHashSet();
		GeomLocator.GeomSearchResult callback = new GeomLocator.GeomSearchResult() {
			// Keeps only IMerlinObj sources and returns true for every geometry the box test
			// reaches.
			public boolean boundsWereHit(SearchGeom g) {
				IGeomSource src = g.getSource();
				if (src instanceof IMerlinObj) {
					foundGeom.add(g.getSource());
				}
				return true;
			}

			public boolean wasGeomFound() {
				return !foundGeom.isEmpty();
			}
		};
		
		MerlinData data = MerlinApp.getApp().getData();
		// The read lock is held only for the locator search; the selection logic afterwards runs
		// without it.
		data.beginRead(); // ensure multithreaded safe
		try {
			tool.getSnapper().getGeomLocator().find(new GeomLocator.GeomFinder(boxTest, callback),
					false);
		} finally {
			data.endRead();
		}
		
		d_selLogic.handleSelectionMultiple(e.getComponent(), e.getLocationOnScreen(), shouldAddToSel(e), 
				shouldSelectParent(e), shouldEditObjs(e), shouldShowMeta(e), foundGeom);
	}

	
	/**
	 * Passes every intersection but only geometry whose source is an IMerlinObj, so clicks select
	 * model objects.
	 */
	private static class SelObjFilter implements RayGeomFinder.IIntersectFilter {

		public int passIntersection(RayGeomFinder.IntersectInfo info) {
			return PASS_CONT;
		}

		public boolean passSearchGeom(SearchGeom searchGeom, int mode) {
			return searchGeom.getSource() instanceof IMerlinObj;
		}

	}
	
	private static class HandleFilter implements RayGeomFinder.IIntersectFilter {

		public int passIntersection(RayGeomFinder.IntersectInfo info) {
			return PASS_CONT;
		}

		public boolean passSearchGeom(SearchGeom searchGeom, int mode) {
			return searchGeom.getSource() instanceof IHandle;
		}

	}
	
	/**
	 * Keeps DefIntersectFilter's intersection handling and only narrows the accepted sources to
	 * IMerlinObj.
	 */
	private static class SelectionFilter extends RayGeomFinder.DefIntersectFilter  {
		
		@Override
		public boolean passSearchGeom(SearchGeom searchGeom, int mode) {
			return searchGeom.getSource() instanceof IMerlinObj;
		}

	}
}
