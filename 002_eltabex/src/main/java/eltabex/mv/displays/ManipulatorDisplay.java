/*
 * The display for one manipulator is itself a display manager holding one HandleDisplay for each
 * of its handles. It has no mediator or filter and ignores events; addAll takes its handles from
 * the manipulator, and update redraws every existing handle display. setView pushes the view to
 * every handle display, which needs it to turn grip pixel lengths into world lengths.
 */
package eltabex.mv.displays;

import eltabex.mv.ModelScene;
import eltabex.mv.manipulators.IHandle;
import eltabex.mv.manipulators.IManipulator;

import melvotra.scene3d.nativebuffered.View;
import melvotra.util.Events;

public class ManipulatorDisplay extends ADisplayManager<IHandle, HandleDisplay> implements IObjectDisplay<IManipulator> {
    private View d_view;
    private final IManipulator<?> d_manip;

    public ManipulatorDisplay(ModelScene scene, IManipulator<?> obj) {
        super(null, scene, IHandle.class, null);
        d_manip = obj;
    }

    @Override
    protected Class[] getFilterTypes() {
        return null;
    }

    @Override
    public void update() {
        // Only handles that already have a display are refreshed.
        updateDisplays(getDisplayMap().keySet());
    }

    public void setView(View view) {
        // Stored so that handle displays created later get the same view.
        d_view = view;
        for (HandleDisplay disp : getDisplayMap().values()) {
            disp.setView(d_view);
        }
    }

    @Override
    public HandleDisplay createDisplay(IHandle obj) {
        HandleDisplay display = new HandleDisplay(obj, d_view);
        return display;
    }

    @Override
    public void updateDisplay(IHandle obj, HandleDisplay display) {
        display.update();
    }

    @Override
    public void processEvents(Events events, EventResult result) { }

    @Override
    public void addAll() {
        addDisplays(d_manip.getHandles());
    }

    @Override
    public IManipulator getObject() {
        return d_manip;
    }

    @Override
    public Object getSelectionObject() {
        return d_manip;
    }

    @Override
    public void dispose() { }
}
