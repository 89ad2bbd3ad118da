package melvotra.gui;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import melvotra.util.Pair;

/**
 * A tree whose selected nodes can be dragged onto or between other nodes; its IDnDTreeModel
 * decides what may be dropped where and carries out the drop.
 */
public abstract class AbstractDnDTree extends JTree {

	private static final DataFlavor NODES_FLAVOR = new DataFlavor(List.class, "tree nodes");

	private boolean d_selectNodeOnCollapse = true;

	public AbstractDnDTree(IDnDTreeModel model) {
		super(model);
		setDragEnabled(true);
		setDropMode(DropMode.ON_OR_INSERT);
		setTransferHandler(new NodeTransferHandler());
	}

	protected IDnDTreeModel getDnDModel() {
		return (IDnDTreeModel) getModel();
	}

	/** Whether collapsing a node selects it in place of its selected descendants. */
	public void setSelectNodeOnCollapse(boolean select) {
		d_selectNodeOnCollapse = select;
	}

	protected boolean removeDescendantSelectedPaths(TreePath path, boolean includePath) {
		if (!d_selectNodeOnCollapse)
			return false;
		return super.removeDescendantSelectedPaths(path, includePath);
	}

	/** The path of the row at y, wherever x lies across the row; null below the last row. */
	public TreePath getExtendedPathForLocation(int x, int y) {
		Pair<TreePath, Boolean> p = getExtendedPathForLocationEx(x, y);
		return p == null ? null : p.v1;
	}

	/**
	 * As getExtendedPathForLocation, with whether (x, y) lies on the node itself rather than
	 * beside it.
	 */
	public Pair<TreePath, Boolean> getExtendedPathForLocationEx(int x, int y) {
		int row = getClosestRowForLocation(x, y);
		if (row < 0)
			return null;
		Rectangle r = getRowBounds(row);
		if (r == null || y < r.y || y >= r.y + r.height)
			return null;
		return new Pair<TreePath, Boolean>(getPathForRow(row), Boolean.valueOf(r.contains(x, y)));
	}

	private class NodeTransferHandler extends TransferHandler {

		public int getSourceActions(JComponent c) {
			return MOVE;
		}

		protected Transferable createTransferable(JComponent c) {
			TreePath[] paths = getSelectionPaths();
			if (paths == null)
				return null;
			final List<Object> nodes = new ArrayList<Object>();
			for (TreePath p : paths)
				nodes.add(p.getLastPathComponent());
			getDnDModel().setDragging(true);
			return new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { NODES_FLAVOR };
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return NODES_FLAVOR.equals(flavor);
				}

				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
					if (!isDataFlavorSupported(flavor))
						throw new UnsupportedFlavorException(flavor);
					return nodes;
				}
			};
		}

		protected void exportDone(JComponent source, Transferable data, int action) {
			getDnDModel().setDragging(false);
		}

		private List getNodes(TransferSupport support) {
			try {
				return (List) support.getTransferable().getTransferData(NODES_FLAVOR);
			} catch (Exception e) {
				return null;
			}
		}

		public boolean canImport(TransferSupport support) {
			if (!support.isDrop() || !support.isDataFlavorSupported(NODES_FLAVOR))
				return false;
			JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
			List nodes = getNodes(support);
			return loc.getPath() != null && nodes != null
					&& getDnDModel().canDrop(nodes, loc.getPath().getLastPathComponent());
		}

		public boolean importData(TransferSupport support) {
			if (!canImport(support))
				return false;
			JTree.DropLocation loc = (JTree.DropLocation) support.getDropLocation();
			Object target = loc.getPath().getLastPathComponent();
			List nodes = getNodes(support);
			if (loc.getChildIndex() >= 0)
				getDnDModel().drop(nodes, target, loc.getChildIndex());
			else
				getDnDModel().drop(nodes, target);
			return true;
		}
	}
}
