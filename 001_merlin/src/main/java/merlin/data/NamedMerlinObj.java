package merlin.data;

public class NamedMerlinObj extends AMerlinObj implements INamed {

  static final long serialVersionUID = 1;

  public static final Object NAME = "NamedMerlinObj.NAME";

  private String d_name;

  public NamedMerlinObj() {
    this("");
  }

  public NamedMerlinObj(String name) {
    d_name = name;
  }

  /**
   * @return true if the given {@link Object} is a {@link NamedMerlinObj} with the same name as this
   */
  @Override
  public boolean equals(Object o) {
    // Equality rests on the name alone, so two objects with the same name are equal whatever else
    // differs.
    if(o == this) return true;
    if(!(o instanceof NamedMerlinObj)) return false;
    NamedMerlinObj other = (NamedMerlinObj) o;
    return getName().equals(other.getName());
  }

  @Override
  public String getName() {
    return d_name;
  }

  /**
   * Renaming fires a change event so that observers see the new name.
   */
  @Override
  public void setName(String name) {
    d_name = name;
    changedEvt();
  }

  @Override
  public String toString() {
    return super.toString() + ": " + d_name;
  }
  
}
