/*
 * Shows a rasterized preview of each FDSObject in the 3D scene, swapped in for that object's
 * normal display while preview is on. Preview follows the display filter for
 * FDSObjectRasterization. Turning it on creates displays for every object the shared
 * FDSRasterization accepts, and each time these enter or leave the scene the matching normal
 * displays leave or re-enter it. RastGeomSrc builds the preview geometry on demand from a fresh
 * rasterization, while selection and visibility are copied from the normal displays. Events cause
 * either a full recheck of all objects, when rasterization props or grids change, or per-object
 * adds, removals and updates.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.IGeomSrc;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.rasterization.FDSObjectRasterization;
import eltabex.domain.rasterization.FDSRasterization;
import eltabex.domain.rasterization.FaceProps;
import eltabex.geom.PrimProps;
import eltabex.mv.ModelScene;
import eltabex.mv.ModelView;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.gui.IDomainObject;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.Pair;

public class FDSObjRastDisplayManager extends ADisplayManager<FDSObject, GeomDisplay> {

	/**
	 * Wraps the object in a RastGeomSrc but returns the FDSObject itself from getObject and
	 * getSelectionObject, which getNormalDisplays relies on to find the paired normal display.
	 */
	public static class Display extends GeomDisplay {

		public Display(FDSObject obj, boolean vis, boolean sel) {
			super(new RastGeomSrc(obj), vis, sel);
		}

		@Override
		public Object getSelectionObject() {
			return ((RastGeomSrc)super.getObject()).d_obj;
		}

		@Override
		public FDSObject getObject() {
			return ((RastGeomSrc)super.getObject()).d_obj;
		}

	}

	/**
	 * Geometry source whose only geometry comes from getDisplayGeom. Visibility, enabled state and
	 * domain are read from the wrapped object, and the setters and change events are no-ops, so
	 * changes arrive only through the manager updating the display.
	 */
	private static class RastGeomSrc implements IGeomSrc {

		private final FDSObject d_obj;

		public RastGeomSrc(FDSObject obj) {
			d_obj = obj;
		}

		@Override
		public boolean isVisible() {
			return d_obj.isVisible();
		}

		@Override
		public boolean isEnabled() {
			return d_obj.isEnabled();
		}

		@Override
		public PyroMod getDomain() {
			return d_obj.getDomain();
		}

		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				/* this can't happen */
				return null;
			}
		}

		@Override
		public IGeom getGeom() {
			return null;
		}

		@Override
		public DisplayGeom getDisplayGeom(DisplayProps drawProps) {
			FDSRasterization rast = EltaBex.getApp_2().getMediator().getRasterizations();
			FDSObjectRasterization objRast = rast.rasterize(d_obj);

			if (objRast == null)
				return new DisplayGeom(EmptyGeom.INSTANCE, new PrimProps[0]);

			List<IGeom> geoms = new ArrayList<IGeom>(objRast.geoms.length);
			List<PrimProps> props = new ArrayList<PrimProps>(objRast.geoms.length * 6);

			for (Pair<IGeom,FaceProps[]> pair : objRast.geoms) {

				geoms.add(pair.v1);

				if (pair.v2.length == 1) {

					/* a single face prop applies to every face of the geometry */
					PrimProps prop = objRast.fragGen.generateDisplayProps(pair.v2[0]);
					// One FaceProps is shared by every primitive: a geometry reporting 6 from
					// getNumPrims(1) adds the same PrimProps 6 times, so the props stay aligned
					// with the grouped geometry.
					int numFaces = pair.v1.getNumPrims(1);

					for (int k = 0; k < numFaces; k++)
						props.add(prop);

				} else {
					for (FaceProps prop : pair.v2) {
						props.add(objRast.fragGen.generateDisplayProps(prop));
					}
				}

			}

			return new DisplayGeom(new GeomGroup(geoms), props.toArray(new PrimProps[props.size()]));
		}

		@Override
		public void setGeom(IGeom geom) {
		}

		@Override
		public void setVisible(boolean vis) {
		}

		@Override
		public boolean changedEvt(Object... changes) {
			return false;
		}

		@Override
		public boolean changedEvt(IDomainObject<PyroMod> obj, Object... changes) {
			return false;
		}

		@Override
		public boolean changedEvt(Collection<?> objs, Object... changes) {
			return false;
		}

		@Override
		public boolean invokesMixFrac() {
			return false;
		}

		@Override
		public boolean isMixFracOnly() {
			return false;
		}

		@Override
		public void setEnabled(boolean enabled) {
		}

		@Override
		public void setDomain(PyroMod owner) {
		}

	}

	private final ModelView d_mv;
	/**
	 * Manager of the normal displays for the same objects; preview displays take their selection
	 * and visibility from it and swap places with its displays in the scene.
	 */
	private final GeomDisplayMgr d_normalDisplays;
	/**
	 * Starts false, so no preview displays exist until the filter or a caller enables preview.
	 */
	private boolean d_previewEnabled = false;

	public FDSObjRastDisplayManager(PyroMod mod, ModelView mv, ModelScene scene, GeomDisplayMgr normalDisplays, DisplayFilter df) {
		super(mod, scene, FDSObject.class, df);
		d_mv = mv;
		d_normalDisplays = normalDisplays;
	}

	@Override
	protected Class[] getFilterTypes() {
		return new Class[] {FDSObjectRasterization.class};
	}

	@Override
	protected void filterChanged(DisplayFilter filter, Class type) {
		// Preview is on unless the filter hides every FDSObjectRasterization.
		boolean enabled = !filter.isFilteringAllOf(FDSObjectRasterization.class);
		setPreviewEnabled(enabled);
	}

	public void setPreviewEnabled(boolean enabled) {

		if (d_previewEnabled != enabled) {

			// removeAll runs before the flag is cleared and addAll after it is set, because both,
			// and the scene swaps, do nothing outside preview mode.
			if (!enabled)
				removeAll();

			d_previewEnabled = enabled;

			if (d_previewEnabled)
				addAll();

			d_mv.getRenderComponent().repaint();
		}
	}

	@Override
	public void addAll() {

		if (!isPreviewMode())
			return;

		List<FDSObject> toAdd = new ArrayList<>();

		// Only objects the rasterization accepts get a preview display.
		for (FDSObject obj : getMediator().getFDSObjectManager()) {

			if (shouldRasterize(obj))
				toAdd.add(obj);
		}

		addDisplays(toAdd);
	}

	@Override
	public void removeAll() {

		if (!isPreviewMode())
			return;

		super.removeAll();
	}

	/**
	 * Returns true when any PyroMod channel carries EVT_RAST_PROPS, or any Grid channel holds
	 * anything beyond changes limited to visibility and selection, such as an added or removed
	 * grid.
	 */
	private boolean updateAllObjs(Events events) {

		/* a change of the rasterization props affects all objects */
		for (EventChannel<? extends PyroMod> chan : events.getAffectedChannels(PyroMod.class)) {
			if (chan.containsChange(PyroMod.EVT_RAST_PROPS))
				return true;
		}

		/* any grid change other than visibility or selection may change all objects' rasterizations */
		for (EventChannel<? extends Grid> chan : events.getAffectedChannels(Grid.class)) {
			if (chan.areChangesOnly() && chan.areChangesExclusiveTo(PyroMod.EVT_VISIBILITY_CHANGED, PyroMod.EVT_SEL))
				continue;
			return true;
		}

		return false;
	}

	@Override
	public void processEvents(Events events, EventResult result) {

		if (!isPreviewMode())
			return;

		if (updateAllObjs(events)) {

			/* rasterization props or grids changed,
			 * so every object has to be checked again */
			List<FDSObject> toAdd = new ArrayList<>();
			List<FDSObject> toRemove = new ArrayList<>();

			// Existing displays are dropped if their object no longer rasterizes and refreshed
			// otherwise; the second loop adds objects that have no display yet but now rasterize.
			for (Map.Entry<FDSObject,GeomDisplay> entry : getDisplayMap().entrySet()) {

				boolean canRast = shouldRasterize(entry.getKey());

				if (!canRast)
					toRemove.add(entry.getKey());
				else
					updateDisplay(entry.getKey(), entry.getValue());
			}

			for (FDSObject obj : getMediator().getFDSObjectManager()) {

				if (getDisplay(obj) == null && shouldRasterize(obj))
					toAdd.add(obj);
			}

			addDisplays(toAdd);
			removeDisplays(toRemove);

			return;
		}

		// Without a global change, each FDSObject or FDSComposite channel is handled on its own:
		// added, removed, selection, visibility and general changes.
		for (EventChannel<? extends FDSObject> chan : events.getAffectedChannels(FDSObject.class, FDSComposite.class)) {

			List<FDSObject> toAdd = new ArrayList<>();

			for (FDSObject obj : chan.getAddedObjs()) {

				if (shouldRasterize(obj))
					toAdd.add(obj);
			}

			removeDisplays(chan.getRemovedObjs());

			// Selection and visibility are copied from the normal displays, not taken from the
			// event.
			updateSelected(chan.getChangedObjs(PyroMod.EVT_SEL));
			updateVisibility(chan.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED));

			/* a general change may make an object start or stop being rasterizable */
			List<FDSObject> extraToRemove = new ArrayList<>();
			Set<? extends FDSObject> changed = chan.getChangedObjs(EventChannel.EVT_GENERAL);

			// An object without a display that now rasterizes is added; one with a display that no
			// longer rasterizes is removed.
			for (FDSObject obj : changed) {

				GeomDisplay disp = getDisplay(obj);
				boolean canRast = shouldRasterize(obj);

				if (disp == null && canRast)
					toAdd.add(obj);
				else if (disp != null && !canRast)
					extraToRemove.add(obj);
			}

			removeDisplays(extraToRemove);
			addDisplays(toAdd);
			updateDisplays(changed);
		}
	}

	private boolean shouldRasterize(FDSObject obj) {
		FDSRasterization rast = EltaBex.getApp_2().getMediator().getRasterizations();
		return rast.shouldRasterize(obj);
	}

	/**
	 * The floor argument is not used; visibility of every preview display is re-synced from the
	 * normal displays.
	 */
	public void setCurrentFloor(Floor f) {

		if (isPreviewMode())
			updateVisibility(getDisplayMap().keySet());
	}

	private boolean isPreviewMode() {
		return d_previewEnabled;
	}

	@Override
	public void addToScene(Collection<? extends IDisplayable> displays) {
		// Outside preview mode nothing enters the scene; otherwise the normal displays of the same
		// objects are taken out before the preview displays go in, and removeFromScene does the
		// reverse.
		if (isPreviewMode()) {
			d_normalDisplays.removeFromScene(getNormalDisplays(displays));
			getScene().addObjects(displays);
		}
	}

	@Override
	public void removeFromScene(Collection<? extends IDisplayable> displays) {
		if (isPreviewMode()) {
			getScene().removeObjects(displays);
			d_normalDisplays.addToScene(getNormalDisplays(displays));
		}
	}

	/**
	 * Casts each entry to Display, so only this manager's displays may be passed; an object with
	 * no normal display contributes null.
	 */
	private List<GeomDisplay> getNormalDisplays(Collection<? extends IDisplayable> rastDisps) {

		List<GeomDisplay> normalDisplays = new ArrayList<GeomDisplay>(rastDisps.size());

		for (IDisplayable disp : rastDisps) {
			Display rastDisp = (Display)disp;
			normalDisplays.add(d_normalDisplays.getDisplay(rastDisp.getObject()));
		}

		return normalDisplays;
	}

	private void updateSelected(Collection<? extends FDSObject> objs) {

		// Objects missing either display are skipped.
		for (FDSObject rast : objs) {

			Display rastDisp = (Display)getDisplay(rast);
			GeomDisplay normDisp = d_normalDisplays.getDisplay(rast);

			if (rastDisp != null && normDisp != null)
				rastDisp.setSelected(normDisp.isSelected());
		}
	}

	private void updateVisibility(Collection<? extends FDSObject> objs) {

		for (FDSObject rast : objs) {

			Display rastDisp = (Display)getDisplay(rast);
			GeomDisplay normDisp = d_normalDisplays.getDisplay(rast);

			if (rastDisp != null && normDisp != null)
				rastDisp.setVisible(normDisp.isVisible());
		}
	}

	@Override
	public void updateDisplay(FDSObject obj, GeomDisplay display) {
		display.update();
	}

	@Override
	public GeomDisplay createDisplay(FDSObject obj) {

		// Without a normal display the preview starts visible and unselected.
		GeomDisplay normDisp = d_normalDisplays.getDisplay(obj);
		boolean sel = normDisp != null ? normDisp.isSelected() : false;
		boolean vis = normDisp != null ? normDisp.isVisible() : true;

		return new Display(obj, vis, sel);
	}

}
