package merlin.data;

import java.awt.Color;
import java.io.Serializable;
import java.util.Set;

import melvotra.util.Meta;
import melvotra.util.Sets;
import melvotra.util.theUtil;

/**  Base class for egress components that carry non-geometric data
 *   (visibility, color and name).
 */
public abstract class AEgressComp extends NamedMerlinObj implements IEgressComp, Serializable, Cloneable
{

  /** Generated serial id */
  static final long serialVersionUID = 1L;

  /**
   * Only visibility and name are exposed as properties, so editors built from this set never show
   * the color.
   */
  public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(new Object[]{MerlinData.VISIBILITY, NamedMerlinObj.NAME});

  /** Whether this element should be displayed. */
  private boolean d_visible;

  /** Color to be used by this element in displays; may be null. */
  private Color d_color;

  public AEgressComp(String name)
  {
    super(name);
    d_visible = true; // set directly, avoiding changedEvt()
    d_color = null;   // set directly, avoiding changedEvt()
  }

  @Override
  public void restoreFrom(Object o) {
    // Throws ClassCastException unless o is an AEgressComp, such as the clone from getRestoreObj.
    AEgressComp oeg = (AEgressComp)o;
    pauseUpdates();
    setName(oeg.getName());
    setVisible(oeg.isVisible());
    setColor(oeg.getColor());
    resumeUpdates();
  }

  @Override
  public Object getRestoreObj() {
    try {
      // The clone is the snapshot that restoreFrom later copies back field by field.
      return this.clone();
    }
    catch (Throwable t) {
      // rethrown unchecked; cloning should not fail since this class is cloneable
      throw sneakyThrow(t);
    }
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this)
      return true;
    if (!(o instanceof AEgressComp))
      return false;
    AEgressComp oe = (AEgressComp)o;
    // Visibility is not part of equality; only the superclass fields and the color are compared.
    return ( super.equals(oe) && theUtil.equal(d_color, oe.d_color));
  }

  /** Sets meta data on this object. Nothing to do here, since no ancillary
   *  objects are kept that would need it.
   */
  @Override
  public void setMeta(Meta meta) {
  }

  /** Returns meta data stored on this object; none is kept here.
   */
  @Override
  public Meta getMeta() {
    return null;
  }

  @Override
  public Color getColor() { return d_color; }
  @Override
  public void setColor(Color c) {
    // Fires only on a real change, with null treated as a value, so setting null twice fires once.
    if (!theUtil.equal(this.d_color, c)) {
      this.d_color = c;
      changedEvt();
    }
  }

  @Override
  public void setVisible(boolean vis) {
    // Unlike setColor, this always fires a VISIBILITY event, even when the value is unchanged.
    d_visible = vis;
    changedEvt(MerlinData.VISIBILITY);
  }

  @Override
  public boolean isVisible() { return d_visible; }

  @Override
  @SuppressWarnings("unchecked")
  public <T> void setProperty(Object key, T value)
  {
    // Keys are compared by identity, so callers must pass these exact constants; other keys are
    // ignored. A null value throws NullPointerException when unboxed.
    if (key == MerlinData.VISIBILITY) {
      setVisible((Boolean)value);
    }
    else if (key == NamedMerlinObj.NAME) {
      setName((String)value);
    }
  }

  @Override
  public Object getProperty(Object key)
  {
    if (key == MerlinData.VISIBILITY) {
      return isVisible();
    }
    else if (key == NamedMerlinObj.NAME) {
      return getName();
    }
    // Unknown keys get the NOT_SUPPORTED marker rather than null.
    return NOT_SUPPORTED;
  }

  @Override
  public Set<Object> getPropTypes(boolean editableOnly)
  {
    // editableOnly is ignored, and the one shared static set is returned, so changing it affects
    // every instance.
    return PROP_TYPES;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
  {
    // The unchecked cast lets a checked Throwable escape undeclared; the RuntimeException return
    // type lets callers write "throw sneakyThrow(t)".
    throw (T) t;
  }

}
