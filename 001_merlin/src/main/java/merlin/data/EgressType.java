/*
 * A fixed set of named egress kinds, offered as four shared constants built through a private
 * constructor.
 */
package merlin.data;

import java.io.Serializable;

public class EgressType implements Serializable
{
	static final long serialVersionUID = 1;
	
	public static EgressType STAIR = new EgressType("Stair");
	public static EgressType OPEN = new EgressType("Open");
	public static EgressType DOORWAY = new EgressType("Doorway");
	public static EgressType GOAL = new EgressType("Goal");
	
	private final String d_name;
	
	private EgressType(String name) { d_name = name; }
	
	public String getName() { return d_name; }
	
	public boolean equals(Object obj)
	{
		if ( !(obj instanceof EgressType) ) return false;
		EgressType et = (EgressType) obj;
		// Equality falls back to the name so that separate instances with the same name match, and
		// hashCode agrees with it.
		return this == et || d_name.equals(et.d_name);
	}
	
	public int hashCode()
	{
		return d_name.hashCode();
	}
}
