package melvotra.gui;

import java.util.List;

import javax.swing.tree.TreeModel;

/**
 * A tree model whose nodes can be dragged onto other nodes (AbstractDnDTree).
 */
public interface IDnDTreeModel extends TreeModel {

	/** Whether the dragged nodes may be dropped on (or into) target. */
	public boolean canDrop(List drag, Object target);

	/** Drops the dragged nodes into target at child index location. */
	public void drop(List drag, Object target, int location);

	/** Drops the dragged nodes on target. */
	public void drop(List drag, Object target);

	public boolean isDragging();

	public void setDragging(boolean dragging);
}
