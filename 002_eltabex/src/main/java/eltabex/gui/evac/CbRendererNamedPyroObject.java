package eltabex.gui.evac;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.domain.NamedPyroObject;

/**
 * Combo box renderer that shows the name of a NamedPyroObject.
 */
public class CbRendererNamedPyroObject extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // A null value, as with an empty model, keeps the default rendering.
        if(value != null) {
            setText(((NamedPyroObject)value).getName());
        }
        return this;
    }
}
