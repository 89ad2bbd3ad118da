/*
 * Defines integer keys for display attributes of geometry and builds Meta records from them,
 * handing each one to the inherited get(Meta).
 */
package merlin.data.geom;

import java.awt.Color;

import melvotra.util.Meta;
import melvotra.util.MetaPool;

/**
 * Classify different types of geometry.
 */
public class GeomMeta extends MetaPool {
    static final long serialVersionUID = -8683912695739621918L;

    public final static Integer COLOR = 0;
    public final static Integer VISIBLE = 1;
    public final static Integer LINE_WIDTH = 2;
    public final static Integer POINT_SIZE = 3;

    public final static int EXTENDED = 100;


    public Meta getDefault() {
        return get(true, Color.WHITE);
    }

    public Meta get(boolean visible, Color color) {
        // Line width and point size both default to 1.
        return get(visible, color, 1, 1);
    }

    public Meta get(boolean visible, Color color, double lineWidth, double pointSize) {
        Meta meta = new Meta(this);
        meta.lightSet(VISIBLE, visible);
        meta.lightSet(COLOR, color);
        meta.lightSet(LINE_WIDTH, lineWidth);
        meta.lightSet(POINT_SIZE, pointSize);
        return get(meta);
    }
}
