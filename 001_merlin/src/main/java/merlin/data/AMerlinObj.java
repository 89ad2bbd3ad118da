package merlin.data;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import merlin.geom.ISnappable;

import melvotra.gui.ADomainObject;

public abstract class AMerlinObj extends ADomainObject<MerlinData> implements IMerlinObj, Serializable
{

  /** Generated serial id */
  static final long serialVersionUID = 1L;

  /** Default implementation of getChildren(). Returns an empty list.
   */
  @Override
  public Collection<? extends IMerlinObj> getChildren()
  {
    // Returns a new empty list on each call; subclasses with children override this.
    return new ArrayList<IMerlinObj>(0);
  }

  public Object getParent()
  {
    // Null when the object is not in a domain.
    return getDomain() != null ? getDomain().hierarchy.getParent(this) : null;
  }

  // serialization

  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.defaultWriteObject();
  }

  // domain

  /** Default implementation of teardown for when we are removed from domain.
   *  Iterates and tears down children, then removes itself from hierarchy.
   */
  protected void removeFromDomain(MerlinData domain, IMerlinObj parent)
  {
    // Hierarchy removal comes last, so getParent still resolves while the children and removal
    // listeners run.
    if (this instanceof ISnappable)
      domain.geomLocation.remove((ISnappable)this);
    for (IMerlinObj obj: getChildren())
      obj.setDomain(null,this);
    removedEvt(this);
    getDomain().hierarchy.removeFromHierarchy(this);
  }

  /** Default implementation of setup for when we are added to domain.
   *  Adds itself to hierarchy (to start), then iterates and sets up all children as well.
   *
   *  @param domain MerlinData (domain being introduced to)
   *  @param parent Object that is my parent
   */
  protected void addToDomain(MerlinData domain, IMerlinObj parent)
  {
    // Joins the hierarchy first, so children set up below can already find this object as their
    // parent.
    domain.hierarchy.addToHierarchy(parent, this);
    addedEvt(this);
    for (IMerlinObj obj: getChildren())
      obj.setDomain(domain,this);
    if (this instanceof ISnappable)
      domain.geomLocation.add((ISnappable)this);
  }

  // removes from the old domain and adds to the new one, pausing updates around each step
  @Override
  public void setDomain(MerlinData domain, IMerlinObj parent)
  {
    // A call with the same domain does nothing, even if the parent differs.
    if (getDomain() == domain) return;
    if (getDomain() != null) {
      pauseUpdates();
      // getDomain() is still the old domain here, because super.setDomain runs only afterwards.
      removeFromDomain(getDomain(), parent);
      resumeUpdates();
    }
    // Switching the domain between the two steps makes addToDomain see the new one.
    super.setDomain(domain);
    if (domain != null) {
      pauseUpdates();
      addToDomain(getDomain(), parent);
      resumeUpdates();
    }
  }

  // children

  protected <T extends IMerlinObj> void addChild(T child)
  {
    child.setDomain(getDomain(),this);
    changedEvt(MerlinData.CHILD_ADDED);
  }

  protected <T extends IMerlinObj> void addChildren(T... children) { addChildren(Arrays.asList(children)); }

  protected <T extends IMerlinObj> void addChildren(Collection<T> children)
  {
    // Adds every child, then fires a single CHILD_ADDED for the whole batch.
    pauseUpdates();
    for (IMerlinObj child: children)
      child.setDomain(getDomain(),this);
    changedEvt(MerlinData.CHILD_ADDED);
    resumeUpdates();
  }

  protected <T extends IMerlinObj> void removeChild(T child)
  {
    child.setDomain(null,this);
    changedEvt(MerlinData.CHILD_REMOVED);
  }

  protected <T extends IMerlinObj> void removeChildren(T... children) { removeChildren(Arrays.asList(children)); }

  protected <T extends IMerlinObj> void removeChildren(Collection<T> children)
  {
    pauseUpdates();
    for (IMerlinObj child: children)
      child.setDomain(null,this);
    changedEvt(MerlinData.CHILD_REMOVED);
    resumeUpdates();
  }

  // helpers for subclasses when firing change events
  protected static boolean changesExclusiveTo(Object[] changes, Object... exts)
  {
    // An empty list means a general change, not one limited to the given kinds, so parents and the
    // spatial index still update.
    if (changes.length == 0)
      return false;
    for (Object p: changes) {
      boolean ext = false;
      for (Object e: exts) {
        // Change kinds are matched by identity.
        if (p == e) { ext = true; break; }
      }
      if (!ext)
        return false;
    }
    return true;
  }

  @Override
  public boolean changedEvt(Object... changes)
  {
    Object parent = getParent();
    // Selection-only changes do not mark the parent Composite changed or dirty its property cache.
    if (parent instanceof Composite &&
        !changesExclusiveTo(changes, MerlinData.SELECTION_CHANGED)) {
      ((Composite)parent).changedEvt();
      ((Composite)parent).markPropsCacheDirty();
    }
    // Selection and visibility changes do not move geometry, so the spatial index is left alone.
    if (getDomain() != null && this instanceof ISnappable &&
        !changesExclusiveTo(changes, MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY))
    {
      getDomain().geomLocation.update((ISnappable)this);
    }
    return super.changedEvt(changes);
  }

}
