/*
 * Constants for an egress metadata TYPE key and the integer codes for element kinds, from boundary
 * up to exit door.
 */
package merlin.data;

import java.io.Serializable;

public class EgressMeta
{
	public static final Serializable TYPE = 33715;
	
	public static final Integer TYPE_BOUNDARY = 0;
	public static final Integer TYPE_ROOM = 1;
	public static final Integer TYPE_STAIR = 2;
	public static final Integer TYPE_THIN_DOOR = 3;
	public static final Integer TYPE_THICK_DOOR = 4;
	public static final Integer TYPE_EXIT_DOOR = 5;
}
