package merlin.data;

/**
 * Names made of a base and a zero-padded running number, e.g. "Room01", "Room02".
 */
public class SequentialNameGen implements INameGenerator
{
	static final long serialVersionUID = 1;

	private final String d_baseName;
	private final int d_digits;
	private int d_next = 1;

	public SequentialNameGen(String baseName, int digits)
	{
		d_baseName = baseName;
		d_digits = digits;
	}

	public String nextName()
	{
		String name = getCurrentName();
		d_next++;
		return name;
	}

	public String getCurrentName()
	{
		return d_baseName + String.format("%0" + d_digits + "d", d_next);
	}

	public void reset()
	{
		d_next = 1;
	}
}
