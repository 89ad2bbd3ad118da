package merlin.data;

public interface IDisablable
{
	public boolean isEnabled();

	public void setEnabled(boolean enabled);
}
