package merlin.data;

public interface INamed
{
	public String getName();

	public void setName(String name);
}
