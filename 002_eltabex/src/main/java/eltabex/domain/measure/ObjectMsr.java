/*
 * A measurement tied to a source object and an integer id, whose capabilities come from a static
 * registry keyed by the source's runtime class and that id. registerCaps must run for a class and
 * id before an ObjectMsr is built or deserialized for it, or the looked-up caps are null. Equality
 * and hashing use only the source and the id.
 */
package eltabex.domain.measure;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Map;

public class ObjectMsr<T extends IMsrProducer> extends AMeasurement {
  static final long serialVersionUID = 1L;

  private final static Map<CapsKey, ObjCaps> s_msrCaps = new HashMap<CapsKey, ObjCaps>();

  private final int d_id;
  private final T d_obj;

  public ObjectMsr(T obj, int id) {
    // Caps are looked up from the arguments before the fields are set, because the superclass
    // constructor needs them.
    super(retrieveCaps(obj, id));

    d_id = id;
    d_obj = obj;
  }

  private void readObject(ObjectInputStream stream)
      throws IOException, ClassNotFoundException {
    stream.defaultReadObject();
    // After the default read, caps are looked up again in the static registry from the restored
    // source and id.
    setCaps(retrieveCaps());
  }

  public static void registerCaps(Class<? extends IMsrProducer> type, int id,
      String objType, String baseName, int unitType, int quantityType,
      int outputTypes, boolean mixFracOnly) {
    final CapsKey key = new CapsKey(type, id);
    // With assertions disabled, a repeat registration silently replaces the earlier caps.
    assert !s_msrCaps.containsKey(key);

    final ObjCaps caps = new ObjCaps(objType, baseName, unitType, quantityType,
        outputTypes, mixFracOnly);
    s_msrCaps.put(key, caps);
  }

  public static <U extends IMsrProducer> MsrCaps retrieveCaps(U obj, int id) {
    // Keyed by the exact runtime class, so a subclass of a registered type finds no caps.
    final Class<? extends IMsrProducer> type = obj.getClass();
    final CapsKey key = new CapsKey(type, id);
    return s_msrCaps.get(key);
  }

  @Override
  protected MsrCaps retrieveCaps() {
    return ObjectMsr.retrieveCaps(d_obj, d_id);
  }

  @Override
  public int getID() {
    return d_id;
  }

  @Override
  public T getSource() {
    return d_obj;
  }

  protected String getObjType() {
    // The cast holds because registerCaps stores only ObjCaps.
    final ObjCaps caps = (ObjCaps) getCaps();
    return caps.objType;
  }

  @Override
  public String getDescription() {
    // For example, objType "Device" and source name "D1" give "[Device: D1] " followed by the
    // inherited description.
    return String.format("[%1$s: %2$s] %3$s", getObjType(), d_obj.getName(),
        super.getDescription());
  }

  @Override
  public int hashCode() {
    // Uses the same two values as equals, so equal measurements hash alike.
    return 154139192 + d_obj.hashCode() + d_id;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof ObjectMsr<?>)) {
      return false;
    }
    ObjectMsr<?> msr = (ObjectMsr<?>) obj;

    if (d_id != msr.d_id || !d_obj.equals(msr.d_obj)) {
      return false;
    }

    return true;
  }

  private static class CapsKey {
    private final Class<? extends IMsrProducer> d_sourceType;
    private final int d_id;

    public CapsKey(Class<? extends IMsrProducer> sourceType, int id) {
      d_sourceType = sourceType;
      d_id = id;
    }

    public int hashCode() {
      return d_id + d_sourceType.hashCode();
    }

    public boolean equals(Object obj) {
      assert (obj instanceof CapsKey);
      final CapsKey key = (CapsKey) obj;

      if (key != this && (d_id != key.d_id || !d_sourceType.equals(key.d_sourceType))) {
        return false;
      }

      return true;
    }
  }

  private static class ObjCaps extends MsrCaps {
    public final String objType;

    public ObjCaps(String objType, String name, int unitType, int quantityType, int outputTypes,
        boolean mixFracOnly) {
      super(name, unitType, quantityType, outputTypes, mixFracOnly);
      this.objType = objType;
    }
  }
}
