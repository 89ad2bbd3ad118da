/*
 * Holds a fixed occurrence count as an IOccCount, where equality and hash code both depend only on
 * that count.
 */
package merlin.data;

/**
 * A constant occurrence count.
 */
public class ConstOccCount implements IOccCount {
	static final long serialVersionUID = 1;

	public int count;
	public ConstOccCount(int count) { this.count = count; }
	public int hashCode() { return 33602 + count; }
	public boolean equals(Object o) {
		return o == this ||
			 o instanceof ConstOccCount &&
			 					((ConstOccCount)o).count == count;
	}
}
