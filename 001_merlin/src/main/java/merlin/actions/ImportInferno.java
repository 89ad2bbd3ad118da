/*
 * Base for actions that replace the whole model with one parsed from a text file, unlike Import,
 * which merges. run confirms unsaved changes, opens the stream, resets the data under the write
 * lock and hands the stream to the subclass's parse. The protected helpers let a parser group
 * triangles into rooms by plane and place occupants inside rooms.
 */
package merlin.actions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.EgressAgent;
import merlin.data.EgressRoom;
import merlin.data.EgressType;
import merlin.data.IEgressComp;
import merlin.data.MerlinData;
import merlin.data.OccLocation;
import merlin.data.geom.ConvexPoly;
import merlin.geom.GeomUtil;
import merlin.gui.guiUtil;

import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.nmt.Edge;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.gui.Application;

public abstract class ImportInferno extends AMerlinOp {
	@Override
	public void run(MerlinApp app, MerlinData data) {
		// Cancelling the save prompt aborts before any file is chosen.
		if (!app.promptSaveIfModified()) {
			return;
		}

		File file = guiUtil.getOpenFile(app.getActiveFrame(), "LastDir.Open", "txt", Intl.__("Inferno Input File"));
		if (file == null) {
			return;
		}

		app.beginWaitCursor();

		@SuppressWarnings("unused")
		String fileNameUpper = file.getPath().toUpperCase();

		InputStream in = null;
		try {
			in = new FileInputStream(file);

			data.beginWrite();
			try {
				// The model is reset rather than merged, so the undo chain is broken here instead
				// of a restore entry being recorded.
				Undo.insertEntry_breakChain(data);

				// If parse throws after this, the reset model keeps whatever parse had already
				// added, and the change event below is not sent.
				data.reset();

				parse(in, data);

				data.getEvents().changed(data, new Object[] { Import.MODEL_IMPORTED });
			}
			finally {
				data.endWrite();
			}

			// hack to force gc
			System.gc();
		}
		catch (Exception e) {
			e.printStackTrace();
			javax.swing.JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
					String.format(Intl.__("Could not open file: %s"), file.getAbsolutePath()), Intl.__("File error"),
					javax.swing.JOptionPane.ERROR_MESSAGE);
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			app.endWaitCursor();
		}
	}

	/**
	 * Called inside the write lock after the reset. run closes the stream and shows any exception
	 * in its error dialog.
	 */
	protected abstract void parse(InputStream in, MerlinData data);

	protected EgressRoom findMergeGeom(MerlinData data, Composite<IEgressComp> comp, EgressType geomType,
			Point3d... pts) {
		Plane3d plane = new Plane3d(pts);

		// reuse an existing room that already has a face in the same plane
		for (EgressRoom g : comp.getMembers(EgressRoom.class)) {
			for (Face face : g.getFaces()) {
				// Planes matching within 1e-6 collect coplanar triangles of the same node in one
				// room.
				if (face.plane.epsilonEquals(plane, 1e-6)) {
					return g;
				}
			}
		}

		// TODO default to first group and first face for now - groups might be
		// getting removed from imported obstructions
		Model m = new Model();

		// currently merging a model into a new model - yucky for now
		ConvexPoly cp = new ConvexPoly(pts);

		GeomUtil.addFaceToModel(m, 0, plane, cp.getWorldBoundary(0.0));

		// One shared array puts every edge of the new face in group 1.
		int[] groups = new int[] { 1 };
		Iterator it = m.getEdges().iterator();
		while (it.hasNext()) {
			((Edge) it.next()).groups = groups;
		}

		EgressRoom room = new EgressRoom("mesh", m);
		comp.add(room);

		return room;
	}

	/**
	 * Builds a closed boundary by joining each point to the next and the last back to the first;
	 * three points give p0p1, p1p2, p2p0. Returns null when the face cannot be added.
	 */
	protected static EgressRoom toTempRoom(Point3d... pts) {
		ArrayList<LineSeg3D> bndry = new ArrayList<LineSeg3D>();
		for (int i = 0; i < pts.length; i++) {
			Point3d p0 = pts[i], p1 = pts[(i + 1) % pts.length];
			bndry.add(new LineSeg3D(p0, p1));
		}

		Plane3d plane = new Plane3d(pts);
		Model m = new Model();
		if (GeomUtil.addFaceToModel(m, 0, plane, bndry)) {
			return new EgressRoom("", m);
		}

		return null;
	}

	protected boolean addOcc(MerlinData data, EgressAgent ea, String x, String y, String z) {
		Point3d pt = new Point3d(Double.parseDouble(x), Double.parseDouble(y), Double.parseDouble(z));

		// TODO should occupants be able to intersect obstructions - limiting to
		// rooms and stairs for now
		OccLocation ol = data.findValidOccLocation(pt, EgressAgent.AVG_SHOULDER_WIDTH, false, false, true);
		if (ol.room != null) {
			ea.setLocation(ol);
			data.agents.add(ea);
			return true;
		}

		return false;
	}
}
