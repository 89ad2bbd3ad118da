package melvotra.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A closed chain of edge uses bounding a face: counter-clockwise about the face normal for the outer
 * loop, clockwise for holes.
 */
public class FaceLoop implements Serializable {
	private static final long serialVersionUID = 1L;

	public final List<EdgeUse> edges = new ArrayList<EdgeUse>();
}
