package merlin.data;

/**
 * An object whose state can be saved into a restore object (a copy of it) and later set back
 * from it (undo).
 */
public interface IRestorable extends Cloneable
{
	public Object getRestoreObj();

	public void restoreFrom(Object obj);
}
