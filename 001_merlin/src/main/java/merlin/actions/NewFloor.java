/*
 * Opens a modeless dialog for a new floor while the model view picks points, and each pick copies
 * its height into the dialog. OK queues createFloor on the model's worker, and every way of
 * closing the dialog stops point picking.
 */
package merlin.actions;

import java.util.HashSet;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Floor;
import merlin.data.MerlinData;
import merlin.geom.IGeomSource;
import merlin.gui.NewFloorDlg;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import melvotra.gui.AbstractDlgListener;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

public class NewFloor extends AMerlinOp {
	public static final UIHook UI_HOOK = new UIHook(new NewFloor(), Intl.__("New Floor..."));

	public void run(MerlinApp app, final MerlinData md) {
		final ModelView mv = app.getModelView();
		final NewFloorDlg dlg = new NewFloorDlg(app.getMainFrame());
		IPointPickListener picker = new IPointPickListener() {
			final Set<UnitDouble> pickedHeights = new HashSet<UnitDouble>();

			public void pointPicked(IGeomSource intersected, UnitPoint3D pick) {
				dlg.setFloorLoc(pick.zu());
			}

			public void stopPicking() {
			}
		};
		dlg.addDlgListener(new AbstractDlgListener() {
			public void okPressed() {
				createFloor(md, dlg.getFloorLoc(), dlg.setActive());
				mv.stopChoosingPoints();
			}

			public void cancelPressed() {
				mv.stopChoosingPoints();
			}

			public void closePressed() {
				mv.stopChoosingPoints();
			}
		});
		dlg.doModeless();
		// Point picking starts after the dialog is shown and stays on until one of the three
		// dialog buttons ends it.
		mv.startChoosingPoints(picker, true);
	}

	static private void createFloor(final MerlinData md, final UnitDouble loc, final boolean setActive) {
		md.pushWorkerOp(new Runnable() {
			public void run() {
				md.beginWrite();
				try {
					Floor newF = new Floor(loc);
					Undo.begin(Intl.__("New Floor"));
					// The floors list is saved for undo before the new floor is added and the list
					// is re-sorted by location.
					Undo.insertUndoEntry_restore(md, md.floors);
					md.floors.add(newF);
					md.floors.sortByLoc();
					if (setActive) {
						SetActiveFloor.setActiveFloor2(md, newF);
					}
					Undo.end(md);
				} finally {
					md.endWrite();
				}
			}
		});
	}
}
