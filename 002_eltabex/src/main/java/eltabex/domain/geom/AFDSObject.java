package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import lombok.SneakyThrows;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.OneLogicInPin;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.LWArray;
import eltabex.util.Util;

import melvotra.geometry.objs.Mesh;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public abstract class AFDSObject extends NamedPyroObject implements FDSObject,IDirectDependent
{
	static final long serialVersionUID=1;
	/**
	 * Flags share one int. DEF_FLAGS sets only FLAG_VIS, so a new object starts visible and
	 * unselected.
	 */
	protected static final int FLAG_VIS=0x80000000;
	protected static final int FLAG_SEL=0x40000000;
	protected static final int DEF_FLAGS=0x80000000;
	
	/**
	 * Not serialized, so the parent is null after loading until setParent is called. clone also
	 * clears it.
	 */
	private transient FDSComposite d_parent=null;
	private OneLogicInPin d_inPin=new OneLogicInPin(this);
	private Object d_colors=null;
	private EvacProps d_evac=EvacProps.DEFAULT;
	private int d_flags=DEF_FLAGS;
	
	public AFDSObject(String name)
	{
		super(name);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Equality is identity only: two objects with the same name and data are still different.
		if(obj==this) return true;
		return false;
	}
	
	private void readObject(ObjectInputStream stream)throws IOException,ClassNotFoundException
	{
		// Must run first so d_flags is read before the selection bit is cleared.
		stream.defaultReadObject();
		
		//selection is never restored on load
		d_flags&=~FLAG_SEL;
	}
	
	@Override
	@SneakyThrows
	public Object clone()
	{
		AFDSObject copy=(AFDSObject)super.clone();
		// The copy belongs to no composite until it is added to one.
		copy.d_parent=null;
		// The pin is cloned with the copy as owner, so the copy does not share the original's pin.
		copy.d_inPin=(OneLogicInPin)d_inPin.clone(copy);
		return copy;
	}
	
	/**
	 * Owning domain changing: upkeep domain back references as needed
	 */
	@Override
	public void setDomain(PyroMod d)
	{
		// Called before super.setDomain so it runs while the previous domain is still in place.
		GeomUtil.domainChanging(this,d);
		super.setDomain(d);
	}
	
	@Override
	public boolean changedEvt(Object...changes)
	{
		// Groups the parent notification, GeomUtil and super handling into one batch of updates.
		pauseUpdates();
		
		final FDSComposite parent=getParent();
		// Selection-only changes do not reach the parent. A bare changedEvt() has no changes, so
		// it always notifies the parent.
		if(parent!=null && !changesExclusiveTo(changes,PyroMod.EVT_SEL)) parent.changedEvt();
		
		GeomUtil.changed(this,changes);
		
		boolean result=super.changedEvt(changes);
		resumeUpdates();
		return result;
	}
	
	/**
	 * Test whether all of the changes in {@code changeList} are found in {@code changes}
	 */
	protected static boolean changesExclusiveTo(Object[] changeList,Object...changes)
	{
		// An empty list is never exclusive.
		if(changeList.length==0) return false;
		
		find_change:
		for(Object test:changeList)
		{
			// Matches by identity. The labelled continue moves on to the next entry of changeList.
			for(Object c:changes) if(test==c) continue find_change;
			return false;
		}
		return true;
	}
	
	/**
	 * Test whether all of the specified flags, {@code flags}, are set
	 * @param flags the flags to test
	 * @return {@code true} if all of the flags are set; otherwise {@code false}
	 */
	protected boolean testFlags(int flags)
	{
		// True only when every bit is set. Passing 0 is always true.
		return ((d_flags & flags) == flags) ? true : false;
	}
	
	/**
	 * Apply flag changes
	 * @param flags the flags to apply the change to
	 * @param set the value to apply to the flags: {@code true} sets the flag; {@code false} unsets the flag
	 * @param changes events for changedEvt call; will not be called if no changes actually occur to the flags
	 */
	protected void setFlags(int flags, boolean set, Object...changes)
	{
		int before=d_flags;
		if(set) d_flags|=flags; else d_flags&=~flags;
		// No event fires when nothing changed, for example when selecting an object that is
		// already selected.
		if(d_flags!=before) changedEvt(changes);
	}
	
	protected int getSetFlags()
	{
		return d_flags;
	}
	
	@Override
	public FDSComposite getParent()
	{
		return d_parent;
	}
	
	@Override
	public void setParent(FDSComposite parent)
	{
		d_parent=parent;
	}
	
	@Override
	public boolean isSelected()
	{
		return testFlags(FLAG_SEL);
	}
	
	@Override
	public void setSelected(boolean selected)
	{
		setFlags(FLAG_SEL,selected,PyroMod.EVT_SEL);
	}
	
	@Override
	public void setEvac(EvacProps evac)
	{
		// evac must be non-null because equals is called on it. Pooled values make an unchanged
		// setting a no-op.
		if(!evac.equals(d_evac))
		{
			d_evac=evac;
			changedEvt();
		}
	}
	
	@Override
	public EvacProps getEvac()
	{
		return d_evac;
	}
	
	@Override
	public void setColors(Color...c)
	{
		d_colors=LWArray.newArray(c);
		changedEvt();
	}
	
	@Override
	public Color[] getColors()
	{
		Color[] c=LWArray.toArray(d_colors,Color.class);
		// Never returns an empty array. With no colours it returns one element holding null.
		return (c.length==0) ? new Color[1] : c;
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		setFlags(FLAG_VIS,visible,PyroMod.EVT_VISIBILITY_CHANGED);
	}
	
	@Override
	public boolean isVisible()
	{
		return testFlags(FLAG_VIS);
	}
	
	@Override
	public IInPin getInputPin()
	{
		return d_inPin;
	}
	
	@Override
	public boolean takeDepSnapshot(DepSnapshot deps)
	{
		boolean result=deps.add(this,d_inPin);
		// Registers the evacuation mesh so that replacing it reaches taskReplaceDep.
		result|=deps.add(this,d_evac.mesh);
		return result;
	}
	
	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old,Set<T> objs)
	{
		if(old instanceof Mesh)
		{
			// The evacuation mesh field is a Grid, so only Grid candidates stay when a Mesh is
			// being replaced.
			Util.removeAllNotOfType(objs,Grid.class,false);
		}
	}
	
	@Override
	public Task taskReplaceDep(IPyroObject old,IPyroObject replacement)
	{
		// Only the evacuation mesh is replaced here.
		if(old!=d_evac.mesh) return EmptyTask.INSTANCE;
		
		return new AReplaceRefTask<Grid>(old,replacement)
		{
			@Override
			protected void set(Grid obj)
			{
				// Keeps the evacuation mode and swaps only the mesh, going through the pool.
				AFDSObject.this.setEvac(EvacProps.get(AFDSObject.this.d_evac.evacuation,obj));
			}
		};
	}
}
