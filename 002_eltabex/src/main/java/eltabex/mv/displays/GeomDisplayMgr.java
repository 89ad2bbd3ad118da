/*
 * Keeps one GeomDisplay per geometry source drawn from five domain managers, leaving out
 * composites through filterObjs and grids through the ignore types. processEvents handles an event
 * batch in two phases. First come direct add, remove, appearance, selection and visibility changes
 * on the managed type. Then surface color or texture edits and grid edits are pushed to every
 * dependent geometry source, found through a reverse-dependency snapshot, and any grid change also
 * refreshes all slice objects.
 */
package eltabex.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.domain.Grid;
import eltabex.domain.IGeomSrc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.managers.IPyroManager;
import eltabex.mv.ModelScene;

import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.IObjectFilter;
import melvotra.util.IdentityHashSet;

/**
 * Display manager which directly wraps IGeomSrc objects;
 * grids and composites get no display of their own.
 */
public class GeomDisplayMgr extends AFilterableDisplayManager<IGeomSrc, GeomDisplay>
{
    public GeomDisplayMgr(PyroMod mod, ModelScene scene, DisplayFilter df)
    {
        super(mod, scene, IGeomSrc.class, df);
    }
    
	/**
	 * The managers whose contents addAll turns into displays.
	 */
	protected IPyroManager<? extends IGeomSrc>[] getManagers(PyroMod domain)
    {
        return new IPyroManager[]{
                domain.getFDSObjectManager(),
                domain.getZoneMgr(),
                domain.getDevices(),
                domain.getMsrStatMgr(),
                domain.getSlcfList() };
    }

    @Override
	protected Class[] getFilterTypes()
    {
        return new Class[]{ getType() };
    }

	/**
	 * Grid is passed to getAffectedChannels as an ignore type, so grid channels are skipped in the
	 * first phase of processEvents and handled in the second.
	 */
	protected Class[] getIgnoreTypes()
    {
        return new Class[]{ Grid.class };
    }

	protected boolean isSelected(IGeomSrc obj)
    {
        return getMediator().getSelectionModel().isSelected(obj);
    }

    @Override
	public GeomDisplay createDisplay(IGeomSrc obj)
    {
        return createDisplay(obj, getCurrentFloor());
    }

    /**
     * Selection and visibility are read once here; later changes arrive through updateDisplay,
     * updateSelection or setVisibility.
     */
    protected GeomDisplay createDisplay(IGeomSrc obj, Floor f)
    {
        boolean selected = isSelected(obj);
        boolean visible = isVisible(obj, f);
        return new GeomDisplay(obj, visible, selected);
    }

    @Override
	public void updateDisplay(IGeomSrc obj, GeomDisplay display)
    {
        // The update* setters only store the flags, and update() then marks the display dirty, so
        // the new flags go out with the full data rewrite instead of through separate native
        // calls.
        display.updateSelection(isSelected(obj));
        display.updateVisibility(isVisible(obj, getCurrentFloor()));
        display.update();
    }

    @Override
	public void addAll()
    {
        for (IPyroManager<? extends IGeomSrc> manager : getManagers(getMediator()))
            addDisplays(filterObjs(manager.toCollection()));
    }

    @Override
	public void processEvents(Events events, EventResult result)
    {
        for (EventChannel channel : events.getAffectedChannels(getType(), getIgnoreTypes()))
        {
            // Each affected channel counts as processed, whether or not any of its sets below are
            // non-empty.
            result.eventProcessed();

            if (!channel.getAddedObjs().isEmpty())
            {
                Collection shallowObjs = filterObjs(channel.getAddedObjs());
                addDisplays(shallowObjs);
            }

            if (!channel.getRemovedObjs().isEmpty())
            {
                Collection shallowObjs = filterObjs(channel.getRemovedObjs());
                removeDisplays(shallowObjs);
            }

            // General or appearance changes need a full rewrite, while selection changes below
            // only toggle the flag through a native call.
            Set<IGeomSrc> generalChanged = channel.getChangedObjs(EventChannel.EVT_GENERAL, PyroMod.EVT_APPEARANCE);
            if (!generalChanged.isEmpty())
            {
                Collection shallowObjs = filterObjs(generalChanged);
                updateDisplays(shallowObjs);
            }

            updateSelection(filterObjs(channel.getChangedObjs(PyroMod.EVT_SEL)));
            updateVisibility(filterObjs(channel.getChangedObjs(PyroMod.EVT_VISIBILITY_CHANGED,
                                                     PyroMod.EVT_ENABLED_CHANGED)));
        }

        //first see if we need to update geometry related to
        //items which were edited in place, so save items
        //of interest but not process quite yet...
        Collection<Object> changedDepOns = null;
        // changedDepOns is created lazily and stays null when no surface or grid edit applies;
        // together with updateSlices, it decides whether the dependency pass runs at all.
        boolean updateSlices = false;
        for (EventChannel channel : events.getAffectedChannels(Surface.class))
        {
            Set<Surface> csurfs = channel.getChangedObjs(Surface.EVT_COLOR, Surface.EVT_TEXTURE);
            if (csurfs.isEmpty())
                continue;
            if (changedDepOns == null)
                changedDepOns = new ArrayList<Object>(csurfs);
            else
                changedDepOns.addAll(csurfs);
            result.eventProcessed();
        }
        for (EventChannel<? extends Grid> channel : events.getAffectedChannels(Grid.class))
        {
            // Any grid change, even a selection change, sets updateSlices, but only grids changed
            // in other ways are used to look up dependents.
            if (!channel.hasChanged())
                continue;
            result.eventProcessed();
            updateSlices = true;
            Set<? extends Grid> cgrids = channel.getChangedNotOfType(PyroMod.EVT_SEL, PyroMod.EVT_VISIBILITY_CHANGED);
            if (cgrids.isEmpty())
                continue;
            if (changedDepOns == null)
                changedDepOns = new ArrayList<Object>(cgrids);
            else
                changedDepOns.addAll(cgrids);
        }
        
        if (changedDepOns != null || updateSlices)
        {
            // The identity set rewrites an object once, even when it is a slice and also depends
            // on several changed items. For example, if surface S gets a new color and sources A
            // and B depend on S, findAllDependents returns A and B and each is updated once.
            Set<IGeomSrc> updateObjs = new IdentityHashSet();
            if (updateSlices)
                updateObjs.addAll(getMediator().getSlcfList().toCollection());
            if (changedDepOns != null)
            {
                DepSnapshot ds = getMediator().getReverseDependencies(changedDepOns);
                for (Object depOn : changedDepOns)
                    updateObjs.addAll(ds.findAllDependents(IGeomSrc.class, depOn));
            }
            updateDisplays(updateObjs);
        }
    }

    private void updateSelection(Collection<? extends IGeomSrc> objs)
    {
        for (IGeomSrc obj : objs)
        {
            // Objects without a display, such as ones not yet added, are skipped.
            GeomDisplay disp = getDisplayMap().get(obj);
            if (disp != null)
                disp.setSelected(isSelected(obj));
        }
    }

    protected boolean isVisible(IGeomSrc obj, Floor f)
    {
    	// All four checks must pass; a disabled, hidden, filtered or out-of-room object still gets
    	// a display, just an invisible one.
    	if (   obj.isEnabled()
                && obj.isVisible()
                && !isFiltered(obj)
                && inCurrentRoom(obj, f))
        {
            return true;
        }
        return false;
    }

    @Override
	protected void setVisibility(IGeomSrc obj, GeomDisplay display, Floor f)
    {
        display.setVisible(isVisible(obj, f));
    }

    /**
     * Flags FDSComposite instances; filterObjs applies it to every incoming collection, so adds,
     * removals and updates treat composites the same way.
     */
    private final IObjectFilter<IGeomSrc> s_compFilter = new IObjectFilter<IGeomSrc>()
    {
        public boolean shouldFilter(IGeomSrc o)
        {
            return o instanceof FDSComposite;
        }
    };

    protected Collection<? extends IGeomSrc> filterObjs(Collection<? extends IGeomSrc> objs)
    {
        return new FilteredCollection(objs, IGeomSrc.class, s_compFilter);
    }
}
