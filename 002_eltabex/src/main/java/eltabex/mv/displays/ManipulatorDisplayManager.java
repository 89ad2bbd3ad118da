/*
 * Holds one ManipulatorDisplay for each manipulator and passes scene changes, events and views on
 * to them. Adding a display to the scene does not place the manipulator display itself; it makes
 * that display add its own handle displays, and removal calls removeAll on it.
 */
package eltabex.mv.displays;

import java.util.Collection;

import eltabex.mv.ModelScene;
import eltabex.mv.manipulators.IManipulator;

import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.View;
import melvotra.util.Events;

public class ManipulatorDisplayManager extends ADisplayManager<IManipulator, ManipulatorDisplay> {
    private View d_view;

    public ManipulatorDisplayManager(ModelScene scene) {
        super(null, scene, IManipulator.class, null);
    }

    @Override
    protected Class[] getFilterTypes() {
        return null;
    }

    public void setView(View view) {
        // Kept so that manipulator displays created later get the same view in createDisplay.
        d_view = view;
        for (ManipulatorDisplay disp : getDisplayMap().values()) {
            disp.setView(d_view);
        }
    }

    @Override
    public ManipulatorDisplay createDisplay(IManipulator obj) {
        ManipulatorDisplay disp = new ManipulatorDisplay(getScene(), obj);
        disp.setView(d_view);
        return disp;
    }

    @Override
    public void addToScene(Collection<? extends IDisplayable> displays) {
        for (IDisplayable disp : displays) {
            ((ManipulatorDisplay)disp).addAll();
        }
    }

    @Override
    public void removeFromScene(Collection<? extends IDisplayable> displays) {
        for (IDisplayable disp : displays) {
            ((ManipulatorDisplay)disp).removeAll();
        }
    }

    @Override
    public void updateDisplay(IManipulator obj, ManipulatorDisplay display) {
        display.update();
    }

    @Override
    public void processEvents(Events events, EventResult result) {
        for (ManipulatorDisplay disp : getDisplayMap().values()) {
            // Each nested display gets the events, though its processEvents does nothing.
            disp.processEvents(events, result);
        }
    }

    @Override
    public void addAll() {
        // This re-adds handles for manipulators that already have displays; it creates no displays
        // for new manipulators.
        for (ManipulatorDisplay disp : getDisplayMap().values()) {
            disp.addAll();
        }
    }
}
