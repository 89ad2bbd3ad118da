/*
 * Shows a tree of composites flattened into a combo box, with each composite indented by its
 * nesting depth. setRoot walks the tree depth first from the root, adding one wrapper item per
 * composite, with depth 0 for the root. The renderer turns each wrapper's depth into a left
 * border. The model holds wrappers, so a lookup by composite scans the model for the wrapper that
 * holds that same instance. A rebuild keeps the earlier selection if that composite is still in
 * the new tree.
 */
package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.treeview.TVEntryPoints;

import melvotra.gui.guiComboBox;

public class FDSCompositeComboBox extends guiComboBox {
    /**
     * Pairs a composite with its depth below the root, so the renderer can indent it without
     * walking the tree again.
     */
    class CompositeItem {
        public int depth;
        public FDSComposite composite;

        public CompositeItem(FDSComposite composite, int depth) {
            this.composite = composite;
            this.depth = depth;
        }
    }

    class CompositeListRenderer extends DefaultListCellRenderer {
        private static final int OFFSET = 16;

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel)super.getListCellRendererComponent(list, value,
                    index, isSelected, cellHasFocus);
            if(value instanceof CompositeItem){
                CompositeItem item = (CompositeItem)value;

                label.setText(item.composite.getName());
                label.setIcon(TVEntryPoints.CompositeMgrEP.ICON);
                // Each nesting level adds 16 px to the label's own left inset; for example, depth
                // 2 with a 1 px inset gives a 33 px border.
                int indent = label.getInsets().left + 
                                                   item.depth * OFFSET;
                label.setBorder(BorderFactory.createEmptyBorder(0,indent,0,0));
            }
            return label;
        }
    }

    public FDSCompositeComboBox() {
        setRenderer(new CompositeListRenderer());
    }

    public FDSCompositeComboBox(FDSComposite root) {
        this();
        this.setRoot(root);
    }

    public void setRoot(FDSComposite root) {
        // Read before removeAllItems clears the model. If the composite is not found again, the
        // root, added first, stays selected.
        FDSComposite sel = getSelectedComposite();
        removeAllItems();
        buildGroupList(this, root, 0);
        if(sel != null){
            setSelectedComposite(sel);
        }
    }

    /**
     * {@inheritDoc}
     * <p>Note: a minimum width of 150 px is imposed.</p>
     */
    public Dimension getPreferredSize() {
        Dimension prefSize = super.getPreferredSize();
        if(prefSize.width < 150){
            prefSize.width = 150;
        }
        return prefSize;
    }

    /**
     * Adds the parent before recursing into its composite members, so each composite's children
     * appear directly below it in tree order.
     */
    private void buildGroupList(JComboBox box, FDSComposite item, int depth) {
        box.addItem(new CompositeItem(item ,depth));
        item.size();
        for(FDSObject obj : item.getMembers()){
            if(obj instanceof FDSComposite){
                buildGroupList(box, (FDSComposite)obj, depth + 1);
            }
        }
    }

    public void setSelectedComposite(FDSComposite comp) {
        CompositeItem selItem = itemFromComposite(comp);
        if(selItem != null){
            setSelectedItem(selItem);
        }
    }

    public FDSComposite getSelectedComposite() {
        // This cast relies on every model entry being a CompositeItem, as added by buildGroupList.
        CompositeItem item = (CompositeItem)getSelectedItem();
        if(item != null){
            return item.composite;
        }else{
            return null;
        }
    }

    private CompositeItem itemFromComposite(FDSComposite composite) {
        DefaultComboBoxModel model = (DefaultComboBoxModel)this.getModel();
        for(int i = 0; i < model.getSize(); i++){
            // Matches by identity, so an equal but distinct composite is not found and the
            // selection stays as it was.
            if(((CompositeItem)model.getElementAt(i)).composite == composite){
                return (CompositeItem)model.getElementAt(i);
            }
        }
        return null;
    }
}
