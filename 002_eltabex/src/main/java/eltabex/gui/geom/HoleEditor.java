/*
 * Hole property editor whose only extra content is an evacuation tab. That panel is created once,
 * and only when the domain has evacuation enabled at construction; getExtraTabs, load and save use
 * it only when it exists.
 */
package eltabex.gui.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.geom.IHole;

import melvotra.gui.guiPanel;
import melvotra.util.Pair;

public class HoleEditor extends DefFDSEditor<IHole>
{
   private final EvacPanel d_evacPanel;

   public HoleEditor(PyroMod domain)
   {
      super(IHole.class, Intl.__("Hole Properties"));
      d_evacPanel = domain.getFdsEvacEnabled() ? new EvacPanel() : null;
   }

   public List<Pair<String, guiPanel>> getExtraTabs()
   {
      List<Pair<String, guiPanel>> tabs = new ArrayList<Pair<String, guiPanel>>();
      // Without evacuation support the list is returned empty rather than null.
      if (d_evacPanel != null)
         tabs.add(new Pair<String, guiPanel>(Intl.__("Evac"), d_evacPanel));

      return tabs;
   }

   public void load(PyroMod domain, Collection<? extends IHole> objs)
   {
      if (d_evacPanel != null)
         d_evacPanel.load(domain, objs);
   }

   public void save(PyroMod domain, Collection<? extends IHole> objs)
   {
      if (d_evacPanel != null)
         d_evacPanel.save(domain, objs);
   }
}
