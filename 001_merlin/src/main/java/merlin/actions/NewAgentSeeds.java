/*
 * Gives every selected agent a new profile seed as one undoable step. The action observes
 * selection changes, so it is enabled only while agents are selected, and SeedRestorer lets undo
 * write the old seeds back.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.EgressAgent;
import merlin.data.IRestorable;
import merlin.data.MerlinData;

import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.LinkedIdentityHashMap;

public class NewAgentSeeds extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_HOOK = new UIHook(new NewAgentSeeds(), Intl.__("Randomize,-,Generate new random seeds for occupant profiles"));

	public NewAgentSeeds() {
		SelectionObserver.add(this, EgressAgent.class);
		// Sets the initial enabled state before any selection event arrives.
		update(null);
	}

	public void update(Events eventTracker) {
		setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(EgressAgent.class));
	}

	public void run(MerlinApp app, MerlinData md) {
		md.beginWrite();
		try {
			Undo.begin(Intl.__("Randomize"));
			Set<EgressAgent> selAgents = md.selection.getDeepSelected(EgressAgent.class);
			if (selAgents.isEmpty()) {
				return;
			}
			// The restore entry is registered before any seed changes.
			Undo.insertUndoEntry_restore(md, new SeedRestorer(selAgents));
			for (EgressAgent o : selAgents) {
				o.newProfileSeed();
			}
			Undo.end(md);
		} finally {
			md.endWrite();
		}
	}

	private static class SeedRestorer implements IRestorable {
		Collection<EgressAgent> d_selAgents;
		public SeedRestorer(Collection<EgressAgent> selAgents) {
			this.d_selAgents = selAgents;
		}

		public Object getRestoreObj() {
			// Snapshots each stored agent's current seed, keyed by identity, for restoreFrom to
			// write back.
			Map<EgressAgent, Long> savedSeeds = new LinkedIdentityHashMap<EgressAgent, Long>();
			for(EgressAgent o : d_selAgents) {
				savedSeeds.put(o, o.getProfileSeed());
			}
			return savedSeeds;
		}

		@SuppressWarnings("unchecked")
		public void restoreFrom(Object restoreObj) {
			EgressAgent o;
			assert restoreObj instanceof Map;
			Map<EgressAgent, Long> savedSeeds = (Map<EgressAgent, Long>)restoreObj;
			for(Map.Entry<EgressAgent, Long> e : savedSeeds.entrySet()) {
				o = e.getKey();
				long pSeed = e.getValue();
				o.setProfileSeed(pSeed);
			}
		}
	}
}
