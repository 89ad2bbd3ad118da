package melvotra.geometry;

import java.awt.geom.Area;
import java.io.Serializable;
import java.util.List;

/**
 * An area kept as editable path segments.
 */
public class SerShape implements Serializable {
	private static final long serialVersionUID = 1L;

	private final SerPathIterator d_path;

	public SerShape(Area area) {
		d_path = new SerPathIterator(area.getPathIterator(null));
	}

	public List<SerPathIterator.PathSegment> getSegs() {
		return d_path.d_segs;
	}

	/** The area the (possibly edited) segments bound. */
	public Area getShape() {
		return new Area(d_path.toPath());
	}
}
