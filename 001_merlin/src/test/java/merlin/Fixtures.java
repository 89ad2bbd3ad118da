package merlin;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.data.EgressRoom;
import merlin.data.MerlinData;
import merlin.geom.GeomUtil;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Model;
import melvotra.gui.Application;

/**
 * Test fixtures: a bare application (found through the test resource MerlinTest.exe; the model's
 * events need one) and rooms built the way the room tools build them.
 */
public class Fixtures
{
	public static void startApp()
	{
		if (Application.getApp() == null)
			new Application("MerlinTest", new String[0]);
	}

	/** A flat model of the polygon through the (x, y) pairs at z = 0. */
	public static Model polygon(double... xy)
	{
		return polygonAt(0, xy);
	}

	/** A flat model of the polygon through the (x, y) pairs at height z. */
	public static Model polygonAt(double z, double... xy)
	{
		List<LineSeg3D> segs = new ArrayList<LineSeg3D>();
		for (int i = 0; i < xy.length; i += 2)
		{
			int j = (i + 2) % xy.length;
			segs.add(new LineSeg3D(new Point3d(xy[i], xy[i + 1], z), new Point3d(xy[j], xy[j + 1], z)));
		}
		Model m = new Model();
		GeomUtil.addFaceToModel(m, 0, new Plane3d(0, 0, 1, -z), segs);
		return m;
	}

	/** Adds a rectangular room to the active floor. */
	public static EgressRoom addRoom(MerlinData data, String name, double x0, double y0, double x1, double y1)
	{
		return addRoomAt(data, name, 0, x0, y0, x1, y1);
	}

	/** Adds a rectangular room at height z to the active floor. */
	public static EgressRoom addRoomAt(MerlinData data, String name, double z, double x0, double y0, double x1, double y1)
	{
		Model m = polygonAt(z, x0, y0, x1, y0, x1, y1, x0, y1);
		for (Edge e : m.getEdges())
			e.groups = new int[] { 1 };
		EgressRoom room = new EgressRoom(name, m);
		data.beginWrite();
		try
		{
			data.activeFloor().getWorkingGeomGroup().add(room);
		}
		finally
		{
			data.endWrite();
		}
		return room;
	}
}
