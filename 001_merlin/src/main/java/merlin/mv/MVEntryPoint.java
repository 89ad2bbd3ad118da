/*
 * Bundles display managers with the actions that go with them; both collections are kept as
 * passed, without copying.
 */
package merlin.mv;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.Action;

import merlin.mv.displays.IMerlinDispMgr;

/**
 * Model-view entry point: a set of display managers and actions.
 */
public class MVEntryPoint {
  public final Collection<IMerlinDispMgr> managers;
  public final Collection<Action> actions;

  public MVEntryPoint (final IMerlinDispMgr d_manager_, final Action ... d_actions_) {
    // Arrays.asList gives fixed-size lists, so the public collections built by this constructor
    // reject add and remove.
    this(Arrays.asList(d_manager_), Arrays.asList(d_actions_));
  }

  public MVEntryPoint (final Collection<IMerlinDispMgr> d_managers_,
                       final Collection<Action> d_actions_) {
    actions = d_actions_;
    managers = d_managers_;
  }
}
