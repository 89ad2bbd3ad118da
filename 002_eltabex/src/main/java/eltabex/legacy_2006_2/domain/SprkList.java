/*
 * Keeps sprinkler records in a Vector and treats each record's label as its key. Adding rejects
 * any record whose label is already present; accepted adds and all removals also update the base
 * manager through super and fire a domain event. The bulk add and remove methods loop over single
 * adds or removes between pauseUpdates and resumeUpdates. The task factories return anonymous task
 * subclasses that call back into this list's add, remove and bulk methods, so tasks get the same
 * duplicate check and events.
 */
package eltabex.legacy_2006_2.domain;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JList;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.events.PyroDomainEvent;
import eltabex.legacy_2006_2.melvotra.util.Task;

/**
 * List of sprinkler records.
 * 
 */
public class SprkList extends APyroDomainManager<String, SprkRecord>
		implements Serializable, Cloneable, IPyroManager<String, SprkRecord> {

	/** Serial version UID */
	static final long serialVersionUID = 1L;

	/** A collection of sprinkler list records. */
	private Vector<SprkRecord> d_sprkList = new Vector<SprkRecord>();


	
	@Override
	public Collection<? extends SprkRecord> toCollection() {
		return new PyroCollection<>(this);
	}

	@Override
	public Object clone()
	{
		// The copy gets a fresh Vector holding a clone of each record, so later edits to the
		// copy's records leave this list's records unchanged.
		SprkList temp = new SprkList();
		for (int i = 0; i < d_sprkList.size(); i++)
		{
			SprkRecord tempRec = d_sprkList.elementAt(i);
			temp.d_sprkList.add((SprkRecord)tempRec.clone());
		}
		return temp;
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException when the index is outside 0 to
	 * size()-1.
	 */
	public SprkRecord get(int index) {
		return d_sprkList.elementAt(index);
	}

	@Override
	public SprkRecord get(String label) {
		// Linear scan that returns the first record whose label equals the argument, or null when
		// none matches.
		for (int m = 0; m < d_sprkList.size(); m++) {
			SprkRecord r = d_sprkList.get(m);
			if (r.getLabel().equals(label)) {
				return r;
			}
		}
		return null;
	}

	@Override
	public boolean contains(String label) {
		// Same scan as get(String), but it only reports whether a match exists.
		for (int m = 0; m < d_sprkList.size(); m++) {
			SprkRecord r = d_sprkList.get(m);
			if (r.getLabel().equals(label)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int size() {
		return d_sprkList.size();
	}

	@Override
	public SprkRecord[] toArray() {
		return d_sprkList.toArray(new SprkRecord[d_sprkList.size()]);
	}

	@Override
	protected boolean add(SprkRecord newSprkRecord) {
		// Duplicate labels are refused: if "S1" is already stored, adding another "S1" returns
		// false, and the base manager, the Vector and listeners are left untouched.
		SprkRecord old = get(newSprkRecord.getLabel());
		if (old != null) {
			return false;
		}
		// The base manager is updated before the record is stored and before the OBJECT_ADDED
		// event goes out.
		super.add(newSprkRecord);
		boolean result = d_sprkList.add(newSprkRecord);
		fireDomainEvent(new PyroDomainEvent(this, newSprkRecord, SprkRecord.class,
				PyroDomainEvent.OBJECT_ADDED));

		return result;
	}
	
	private boolean addAll(Collection<? extends SprkRecord> objs) {
		pauseUpdates();
		// The result becomes false if any record is rejected, but the loop still tries every
		// remaining record.
		boolean result = true;
		for (SprkRecord obj : objs) {
			if (!add(obj)) {
				result = false;
			}
		}
		resumeUpdates();
		return result;
	}
	

	/**
	 * Labels appear in list order, and an empty list gives an empty JList.
	 */
	public JList getAllLabels(){
		
		Vector v = new Vector();
		if (size() != 0)
		{
			for (int i = 0; i < size(); i++)
				v.add(get(i).getLabel());
			return new JList(v);
		}
		else
			return new JList();
	}

	/**
	 * Both branches return the same Vector, which is empty when the list has no records.
	 */
	public Vector getAllNames() {
		
		Vector names = new Vector();
		if (size() != 0)
		{
			for (int i = 0; i < size(); i++)
			{
				names.add(get(i).getLabel());
			}
			return names;
		}
		else
			return names;
	}
	
	@Override
	protected boolean remove(SprkRecord rec) 
	{
		// Vector.remove matches by equals, and SprkRecord.equals compares field values.
		// OBJECT_REMOVED is fired even when nothing matched.
		boolean result = d_sprkList.remove(rec);
		super.remove(rec);
		fireDomainEvent(new PyroDomainEvent(this, rec, SprkRecord.class,
				PyroDomainEvent.OBJECT_REMOVED));

		return result;
	}

	private boolean removeAll(Collection<? extends SprkRecord> objs) {
		pauseUpdates();
		// The result is false if any removal fails, but every record is still tried.
		boolean result = true;
		for (SprkRecord obj : objs) {
			if (!remove(obj)) {
				result = false;
			}
		}
		resumeUpdates();
		return result;
	}

	@Override
	public boolean isEmpty() {
		return d_sprkList.isEmpty();
	}

	@Override
	public SprkRecord[] toArray(SprkRecord[] array) {
		return d_sprkList.toArray(array);
	}

	@Override
	public Iterator<SprkRecord> iterator() {
		return d_sprkList.iterator();
	}

	@Override
	public Class<SprkRecord>getVClass() {
		return SprkRecord.class;
	}

	@Override
	public Class<String> getKClass() {
		return String.class;
	}

	@Override
	public boolean canMakeUnique(SprkRecord pyroObject) {
		return true;
	}

	@Override
	public Task taskMakeUnique(SprkRecord pyroObject) {
		// Making a record unique renames it to a name from getUniqueName, which is based on its
		// current label and this list.
		return new AMakeUniqueNameTask<SprkRecord>(getDomains(), pyroObject) {

			@Override
			protected Task taskMakeUnique(SprkRecord obj) {
				return obj.taskSetName(SprkList.getUniqueName(SprkList.this, obj
						.getLabel()));
			}
		};
	}
	
	/**
	 * Lists the record names available in the model's database directory. Files whose names end in
	 * ".spk" are kept and the extension is dropped, e.g. "quick.spk" becomes "quick".
	 */
	public static String[] getAvailable(PyroMod pyMod) {
		File sprkDir = pyMod.getDBDir();
		// Filter for only the spk files
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// return true if the name ends with .spk
				return name.endsWith(".spk");
			}
		};
		String names[] = sprkDir.list(filter);
		for (int i=0; i<names.length; i++)
		// remove the extension so the name matches the record name
		{
			// The text from the last '.' onward is cut off, so the name matches a record label.
			names[i] = names[i].substring(0, names[i].lastIndexOf('.'));
		}
		return names;
	}
	
	public String describeObject(SprkRecord pyroObject) {
		return pyroObject.getLabel();
	}

	/**
	 * The lookup uses only the label, so it can return a different instance that has the same
	 * label.
	 */
	public SprkRecord get(SprkRecord pyroObject) {
		return get(pyroObject.getLabel());
	}


	public Task taskAddAll(Collection<? extends SprkRecord> pyroObjects) {
		// Adds and removes go through this list's add and remove, so the task gets the
		// duplicate-label check and the events.
		return new APyroManAddTask<String, SprkRecord>(this, pyroObjects) {

			public boolean add(SprkRecord obj) {
				return SprkList.this.add(obj);
			}

			public boolean remove(SprkRecord obj) {
				return SprkList.this.remove(obj);
			}
			
		};
	}

	public Task taskRemoveAll(List<SprkRecord> pyroObjects,
			List<SprkRecord> replacements) {
		
		// The replace task adds and removes through this list, just like the add task.
		return new APyroManReplaceTask<String, SprkRecord>(this, pyroObjects, replacements) {

			public boolean add(SprkRecord obj) {
				return SprkList.this.add(obj);
			}

			public boolean remove(SprkRecord obj) {
				return SprkList.this.remove(obj);
			}
			
		};
	}


	public Task taskClear() {
		// A clear task works through the private bulk methods, so its adds and removes run between
		// pauseUpdates and resumeUpdates.
		return new APyroManClearTask<String, SprkRecord>(this) {

			public void addAll(Collection<SprkRecord> objs) {
				SprkList.this.addAll(objs);
			}

			public void removeAll(Collection<SprkRecord> objs) {
				SprkList.this.removeAll(objs);
			}
			
		};
	}
	
}
