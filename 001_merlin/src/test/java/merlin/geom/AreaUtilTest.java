package merlin.geom;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AreaUtilTest
{
	/**
	 * A room with a hole, an island inside the hole and a separate room split into three pieces;
	 * the island is not part of the room around its hole.
	 */
	@Test
	public void separatesIslandsAndKeepsHoles()
	{
		Area area = new Area(new Rectangle2D.Double(0, 0, 10, 10));
		area.subtract(new Area(new Rectangle2D.Double(2, 2, 6, 6)));
		area.add(new Area(new Rectangle2D.Double(4, 4, 2, 2)));
		area = AreaUtil.union(area, new Area(new Rectangle2D.Double(20, 0, 1, 1)));

		List<Double> sizes = new ArrayList<Double>();
		for (Area piece : AreaUtil.separateUnconnectedAreas(area))
			sizes.add(AreaUtil.area(piece, null, 1e-3, 1e-9));
		Collections.sort(sizes);

		assertEquals(3, sizes.size());
		assertEquals(1.0, sizes.get(0), 1e-9);
		assertEquals(4.0, sizes.get(1), 1e-9);
		assertEquals(64.0, sizes.get(2), 1e-9);
	}
}
