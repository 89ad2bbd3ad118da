package inferno.vis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.util.Arrays;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.opengl.AWTGLCanvas;

import inferno.data2.ANode;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.Terrain;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import merlin.MerlinApp;

public class GLWindowIT
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static AWTGLCanvas canvas(Container c)
	{
		for (Component k : c.getComponents())
			if (k instanceof AWTGLCanvas)
				return (AWTGLCanvas) k;
			else if (k instanceof Container && canvas((Container) k) != null)
				return canvas((Container) k);
		return null;
	}

	/**
	 * The run dialog's Debug button opens the engine's GL view of a one-room mesh: LWJGL's natives
	 * load and its canvas gets a GL context; closing the window turns the view off again.
	 */
	@Test
	public void debugViewOpensAndCloses() throws Exception
	{
		Param param = new Param();
		param.out_time_history = new File(tmp.getRoot(), "m.pfd").getPath();
		param.out_room_usage = new File(tmp.getRoot(), "m_rooms.csv").getPath();
		param.out_door_usage = new File(tmp.getRoot(), "m_doors.csv").getPath();
		KB kb = new KB(param);
		ANode room = new ANode("Room"), exit = new ANode("Exit");
		exit.createDoorQueue(param, room, null, 1);
		kb.addNode(room);
		kb.addNode(exit);
		MeshBuilder mb = new MeshBuilder(Arrays.asList(new Point3d(0, 0, 0), new Point3d(4, 0, 0),
			new Point3d(4, 4, 0), new Point3d(0, 4, 0)));
		mb.addTri(room, Terrain.OPEN, 0, 1, 2);
		mb.addTri(room, Terrain.OPEN, 0, 2, 3);
		mb.addBoundaryEdge(0, 1);
		mb.addBoundaryEdge(2, 3);
		mb.addBoundaryEdge(3, 0);
		mb.addExitDoorEdge(exit, 1, 2);
		Mesh mesh = mb.finish();
		kb.setMeshes(mesh, mesh);
		kb.finish();
		Engine engine = new Engine(kb, param, null);

		// the view's camera is the native renderer's, whose library the app loads as it starts
		MerlinApp.loadLibraries();
		engine.showVis();
		GLWindow window = engine.getGLView();
		assertNotNull(window);
		assertTrue(window.isShowing());
		AWTGLCanvas canvas = canvas(window.getContentPane());
		for (int i = 0; i < 100 && canvas.getContext() == null; i++)
			Thread.sleep(100);
		assertNotNull(canvas.getContext());

		EventQueue.invokeAndWait(() -> window.dispose());
		EventQueue.invokeAndWait(() -> {});
		assertFalse(engine.getParam().show_vis);
	}
}
