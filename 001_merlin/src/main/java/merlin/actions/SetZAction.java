/*
 * Moves the selected rooms vertically so the lowest point of each lands on a height the user
 * enters. The user can type the value in a modeless dialog or pick a point in the model view,
 * which fills in its z value. On OK, the move is queued as one undoable worker operation under the
 * write lock, and every way of closing the dialog ends point picking.
 */
package merlin.actions;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.EgressRoom;
import merlin.data.Floor;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.IGeomSource;
import merlin.gui.MerlinUDF;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.SI;

import melvotra.gui.AbstractDlgListener;
import melvotra.gui.guiInputDlg;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

/** Snaps the current selected rooms to a plane defined by user */
public class SetZAction extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new SetZAction(), Intl.__("Set Z..."));

    public SetZAction()
    {
        SelectionObserver.add(this, EgressRoom.class);
        update(null);
    }

    /** If rooms are selected, allow */
    public void update(Events events)
    {
        MerlinData data = MerlinApp.getApp().getData();
        // Enabled only when the selection is non-empty and contains nothing but rooms.
        setEnabled(!data.selection.isEmpty() && data.selection.isExclusive(EgressRoom.class));
    }

    @Override public void run(MerlinApp app, final MerlinData md)
    {
        final ModelView mv = app.getModelView();

        {
            final MerlinUDF field = new MerlinUDF(UnitSystem.LENGTH);

            // Each picked point replaces the dialog's value with the point's z coordinate, so the
            // last pick wins until the user presses OK.
            IPointPickListener pickListener = new IPointPickListener()
            {
                final Set<UnitDouble> pickedHeights = new HashSet<UnitDouble>();

                public void pointPicked(IGeomSource geomsource, UnitPoint3D p)
                {
                    field.setValue(p.zu());
                }

                public void stopPicking()
                {
                    // do nothing
                }

            };

            final guiInputDlg dlg = new guiInputDlg(
                app.getMainFrame(),
                Intl.__("Set Z"),
                Intl.__("Enter Z Location:"),
                field,
                new UnitDouble(0.0, SI.METER),
                UnitDouble.class);

            // OK, cancel and close all stop point picking, so the model view does not stay in
            // picking mode after the dialog goes.
            dlg.addDlgListener(new AbstractDlgListener()
            {
                public void okPressed()
                {
                    final UnitDouble loc = (UnitDouble) dlg.getValue();
                    setZ(md, loc);
                    mv.stopChoosingPoints();
                }

                public void cancelPressed()
                {
                    mv.stopChoosingPoints();
                }

                public void closePressed()
                {
                    mv.stopChoosingPoints();
                }
            });
            // The dialog is shown modeless before picking starts, so the user can click in the
            // model view while the dialog stays open.
            dlg.doModeless();

            mv.startChoosingPoints(pickListener, true);
        }
    }

    private static void setZ(final MerlinData md, final UnitDouble loc)
    {
        // The selected rooms are captured when OK is pressed, before the work is queued, so later
        // selection changes do not alter the rooms that get moved.
        final Set selRooms = md.selection.getSelected(EgressRoom.class);

        md.pushWorkerOp(new Runnable()
            {
                public void run()
                {
                    md.beginWrite();
                    try
                    {
                        Floor floor = new Floor(loc);

                        Undo.begin(Intl.__("Set Z"));

                        Matrix4d m = new Matrix4d();
                        for (Iterator i = selRooms.iterator(); i.hasNext();)
                        {
                            EgressRoom room = (EgressRoom) i.next();

                            // The restore entry is recorded before the transform, so undo returns
                            // the room to its original geometry.
                            Undo.insertUndoEntry_restore(md, room);

                            // Each room moves by the target height minus its own bounding-box
                            // minimum z; for example, a minimum of 2.5 and a target of 3.0 give a
                            // shift of 0.5. Because every room moves independently, height
                            // differences between rooms are not kept.
                            double oldZ = room.getBoundingBox().getMinZ();
                            double newZ = loc.getValue(Geometry.LENGTH_UNIT);
                            double diffZ = newZ - oldZ;

                            // The single matrix is reused, so it is reset to identity before each
                            // room's translation is set.
                            m.setIdentity();
                            m.setTranslation(new Vector3d(0, 0, diffZ));

                            room.postXform(m);
                        }

                        Undo.end(md);
                    }
                    finally
                    {
                        md.endWrite();
                    }

                }
            });
    }

}
