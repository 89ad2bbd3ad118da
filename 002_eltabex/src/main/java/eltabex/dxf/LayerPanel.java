/*
 * Shows the DXF layer names as a flat, scrollable tree, with one child node per layer from Layers
 * under a hidden root; getTree exposes the JTree.
 */
package eltabex.dxf;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import melvotra.gui.guiPanel;

public class LayerPanel extends guiPanel {
    private final JTree d_tree;

    public LayerPanel(final Layers lData) {
        super(new BorderLayout());

        // The root is hidden so the layer names appear as top-level rows.
        d_tree = new JTree(buildTree(lData));
        d_tree.setRootVisible(false);

        JScrollPane jsp = new JScrollPane(d_tree);
        jsp.setPreferredSize(new Dimension(66,200));
        add(jsp,BorderLayout.CENTER);
    }

    public JTree getTree() { return d_tree; }

    // Root node is a fake.
    private static Node buildTree(Layers lrs) {
        Node root = new Node("root");

        // Names are added in the order Layers returns them, which is sorted.
        for(String sLayer : lrs.getLayers()) {
            root.add(new Node(sLayer));
        }

        return root;
    }

    private static class Node extends DefaultMutableTreeNode {
        public Node() {}
        public Node(Object o) { super(o); }
        public Node(Object o, boolean allowChildren) { super(o,allowChildren); }
    }
}
