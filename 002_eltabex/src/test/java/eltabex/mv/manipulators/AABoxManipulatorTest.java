package eltabex.mv.manipulators;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.BeforeClass;
import org.junit.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.gui.Application;
import melvotra.util.Task;

public class AABoxManipulatorTest {
	@BeforeClass
	public static void startApp() {
		System.setProperty("nosplash", "true");
		if (Application.getApp() == null)
			new EltaBex();
	}

	/** Dragging a corner's X grip moves only the X face; the task applies and undoes it. */
	@Test
	public void dragCornerAlongX() {
		PyroMod model = EltaBex.getApp().getMediator();
		Obstruction obst = new Obstruction("B", new AABoxGeom(new AABox(0, 0, 0, 1, 1, 1)),
				new Surface[] { model.getDefaultSurface() });
		IManipulator<IGeomSrc> man = ManipUtil.createManipulator(Arrays.asList(obst), IGeomSrc.class);
		// the first handle is the (+X,+Y,+Z) corner, its first grip the +X one
		IHandle<IGeomSrc> corner = man.getHandles().iterator().next();
		IHandleGrip<IGeomSrc> xGrip = corner.getGrips().iterator().next();

		man.startManipulating(xGrip);
		xGrip.modifyHandleLocation(new Vector3d(0, 0, -1), new Point3d(3, 5, 7));
		Task t = man.taskFinishManipulating(true);
		t.run();
		assertEquals(new Point3d(3, 1, 1), ((AABoxGeom) obst.getGeom()).max);
		assertEquals(new Point3d(0, 0, 0), ((AABoxGeom) obst.getGeom()).min);
		t.undo();
		assertEquals(new Point3d(1, 1, 1), ((AABoxGeom) obst.getGeom()).max);
	}
}
