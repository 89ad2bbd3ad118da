package merlin.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

import org.junit.BeforeClass;
import org.junit.Test;

import merlin.Fixtures;
import merlin.data.MerlinData;

public class TwoPointBuilderTest
{
	private static MerlinData s_data;

	@BeforeClass
	public static void app()
	{
		Fixtures.startApp();
		s_data = new MerlinData();
	}

	/**
	 * A thick wall is a strip of its width along the line, on the left of it; a negative width
	 * (Shift held) puts it on the right. It is subtracted from the rooms.
	 */
	@Test
	public void wallIsAStripBesideItsLine()
	{
		WallSubBuilder wall = new WallSubBuilder(s_data, null, new WorkingPlane(s_data));
		wall.setP1(new Point2d(0, 0), true);
		wall.setP2(new Point2d(4, 0), true);
		wall.setWidth(0.25);
		assertEquals(PlanarGeomBuilder.BO_SUB, wall.getBooleanOp());
		assertTrue(wall.canComplete());
		assertEquals(new Rectangle2D.Double(0, 0, 4, 0.25), wall.getShape().getBounds2D());
		wall.setWidth(-0.25);
		assertEquals(new Rectangle2D.Double(0, -0.25, 4, 0.25), wall.getShape().getBounds2D());
	}

	/** A rectangle spans its two corners whichever way it was drawn; it needs two distinct committed corners. */
	@Test
	public void rectangleSpansItsCorners()
	{
		RectBuilder rect = new RectBuilder(s_data, null, new WorkingPlane(s_data));
		rect.setP1(new Point2d(3, 5), true);
		rect.setP2(new Point2d(1, 2), false);
		assertFalse(rect.canComplete());
		assertEquals(new Rectangle2D.Double(1, 2, 2, 3), rect.getShape().getBounds2D());
		rect.setP2(new Point2d(3, 5), true);
		assertFalse(rect.canComplete());
	}

	/** A polygon previews its next point, and can be closed from three points on. */
	@Test
	public void polygonClosesFromThreePoints()
	{
		PolyBuilder poly = new PolyBuilder(s_data, null, new WorkingPlane(s_data));
		poly.addPoint(new Point2d(0, 0));
		poly.addPoint(new Point2d(4, 0));
		poly.addTestPoint(new Point2d(4, 3));
		assertFalse(poly.canClosePoly());
		assertEquals(new Rectangle2D.Double(0, 0, 4, 3), poly.getShape().getBounds2D());
		poly.cancelTestPoint();
		assertEquals(0, poly.getShape().getBounds2D().getHeight(), 0);
		poly.addPoint(new Point2d(4, 3));
		assertTrue(poly.canClosePoly());
		poly.cancel();
		assertTrue(poly.getPoints().isEmpty());
	}
}
