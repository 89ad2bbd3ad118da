/*
 * Lists surfaces with defaultSurf selected. A custom renderer draws predefined surfaces in a plain
 * font and all others in bold, and adds each surface's tree-view icon.
 */
package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

public class SurfaceComboBox extends PyroComboBox<Surface> {
    public SurfaceComboBox(SurfaceManager surfMgr, Surface defaultSurf) {
        super(surfMgr, defaultSurf, Surface.class);
    }
    
    protected ListCellRenderer createRenderer() {
        return new MaterialCellRenderer();
    }

    private class MaterialCellRenderer extends UniqueObjCBRenderer {
        /**
         * Predefined surfaces get the plain 11 pt font and user surfaces the bold one, so the two
         * are easy to tell apart in the list.
         */
        private Font d_predefFont = new Font("Sans Serif", Font.PLAIN, 11);
        private Font d_normalFont = new Font("Sans Serif", Font.BOLD, 11);

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            
            // No null-name entry is added, so each entry is either a surface or null. Null keeps
            // the superclass rendering.
            Surface surf = (Surface)value;
            if (surf == null) return this;
            
            if (surf.isPredefined()) 
                setFont(d_predefFont);
            else 
                setFont(d_normalFont);

            TVEntryPoint<Surface> ep = TVEntryPoints.ep(surf);
            // Only the first icon of the array is shown. Surfaces with no entry point show no
            // icon, since the superclass renderer clears the icon for non-icon values.
            if (ep != null)
                setIcon(ep.getIcons(EltaBex.getApp().getMediator(), surf)[0]);
            
            // Follows the combo box's enabled state, so the entries look disabled when the box is
            // disabled.
            setEnabled(SurfaceComboBox.this.isEnabled());

            return this;
        }
    }
}
