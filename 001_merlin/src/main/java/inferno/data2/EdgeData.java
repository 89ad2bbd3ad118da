/*
 * Tags a mesh edge with a type code and an optional node; equality and hashing combine node
 * identity with type, so such tags can serve as map keys.
 */
package inferno.data2;

import java.io.Serializable;

import melvotra.util.theUtil;

public class EdgeData implements Serializable
{
	static final long serialVersionUID = 1L;
	
	public static final int EDGE_NORMAL = 0;
	public static final int EDGE_DOOR = 1;
	/**
	 * Exit doors (3) share bit 1 with doors, so the test (type & EDGE_DOOR) > 0 matches both,
	 * while boundary (4) and normal (0) fail it.
	 */
	public static final int EDGE_EXIT_DOOR = 3;
	public static final int EDGE_BOUNDARY = 4;
	
	 public ANode node;
	 public int type;
	 
	 public EdgeData() { this(null, EDGE_NORMAL); }
	 
	 public EdgeData(ANode node, int type)
	 {
		 this.node = node;
		 this.type = type;
	 }
	 
	@Override
	public int hashCode()
	{
		return theUtil.hashCode(node) + type;
	}
	 
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			return true;
		
		if(!(o instanceof EdgeData))
			return false;
		
		EdgeData e = (EdgeData)o;
		// The node is compared by reference, not by name.
		return (node == e.node) && (type == e.type);
	}
}
