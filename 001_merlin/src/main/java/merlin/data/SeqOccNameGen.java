/*
 * Adapts SequentialNameGen to IOccNameGen; nextName ignores its flag and returns the parent's next
 * sequential name.
 */
package merlin.data;

public class SeqOccNameGen extends SequentialNameGen implements IOccNameGen {
  static final long serialVersionUID = 1;

  public SeqOccNameGen(String baseName, int nextNum) {
    super(baseName, nextNum);
  }

  public String nextName(boolean isDataset) {
    return super.nextName();
  }
} // class
