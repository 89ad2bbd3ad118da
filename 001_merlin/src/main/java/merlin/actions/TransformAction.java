/*
 * Applies one or more matrices to a set of objects, either moving them in place or adding
 * transformed copies, inside one write section and one undo step. Rooms that end up moved or newly
 * placed are then subtracted from the rooms they overlap. run does nothing, and callers use the
 * static transform.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.EgressRoom;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.IRestorable;
import merlin.data.ITransformable;
import merlin.data.MerlinData;

import melvotra.util.FilteredCollection;
import melvotra.util.theUtil;

public class TransformAction extends AMerlinOp
{
	@Override
	public void run(MerlinApp app, MerlinData data) {}

	public static void transform(MerlinApp app, MerlinData data, String name, Set<? extends ITransformable> objs, int numCopies, Matrix4d... xforms)
	{
		// Precondition: a move takes exactly one matrix, and copying takes one matrix per copy.
		assert numCopies == 0 && xforms.length == 1 || xforms.length == numCopies;
		
		data.beginWrite();
		try
		{
			Undo.begin(name);
			if (numCopies == 0)
			{
				Collection<IRestorable> restoreObjs = new FilteredCollection<IRestorable>(objs, IRestorable.class);
				// If any object cannot be restored, a chain break is recorded instead of a partial
				// restore entry.
				if (restoreObjs.size() != objs.size())
					Undo.insertEntry_breakChain(data);
				else
					Undo.insertUndoEntry_restore(data, restoreObjs);
				List<EgressRoom> rooms = new ArrayList<EgressRoom>();
				for (ITransformable obj : objs)
				{
					obj.postXform(xforms[0]);
					if (obj instanceof EgressRoom)
						rooms.add((EgressRoom) obj);
				}
				
				SubtractAction.subtract(app, data, rooms);
			}
			else
			{
				ArrayList<ITransformable> copies = new ArrayList<ITransformable>(numCopies * objs.size());
				// Counter for the copy suffix: with two matrices, an object named Hall yields Hall
				// (Copy 1) and Hall (Copy 2).
				int iCopy = 0; 
				data.selection.clear();
				for (Matrix4d xform : xforms)
				{
					++iCopy;
					for (ITransformable obj : objs)
					{
						ITransformable newObj = (ITransformable) obj.clone();
						if (newObj instanceof INamed)
						{
							String name2 = ((INamed) newObj).getName();
							name2 += String.format(Intl.__(" (Copy %s)"), iCopy);
							((INamed) newObj).setName(name2);
						}
						newObj.postXform(xform);
						// Each object's parent must be a Composite or this cast throws, and the
						// copy is added to that same parent.
						Composite oldParent = (Composite) data.hierarchy.getParent(obj);
						Undo.insertUndoEntry_delete(data, oldParent, newObj);
						oldParent.add((ICompElement) newObj);
						if (newObj instanceof EgressRoom)
							((EgressRoom) newObj).setColor(theUtil.newRandomColor());
						copies.add(newObj);
						data.selection.select(newObj);
					}
				}
				
				for (int i = copies.size() - 1; i >= 0; --i)
				{
					ITransformable copy = copies.get(i);
					if (copy instanceof EgressRoom)
						SubtractAction.subtract(app, data, (EgressRoom) copy);
				}
			}
			
			Undo.end(data);
		}
		finally
		{
			data.endWrite();
		}
	}
}
