package merlin.data;

/**
 * An object whose state can be saved into a restore object and later set back from it (undo).
 */
public interface IRestorable
{
	public Object getRestoreObj();

	public void restoreFrom(Object obj);
}
