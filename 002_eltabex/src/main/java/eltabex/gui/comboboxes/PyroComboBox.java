package eltabex.gui.comboboxes;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import eltabex.domain.IPyroObject;
import eltabex.domain.managers.IPyroManager;
import eltabex.util.ANameSorter;

import melvotra.gui.guiComboBox;
import melvotra.util.Events;
import melvotra.util.FilteredCollection;
import melvotra.util.IEventObserver;
import melvotra.util.IObjectFilter;
import melvotra.util.theUtil;

/**
 * Shows a combo box listing all the items in the given namespace.
 * 
 * The list is rebuilt whenever domain events affect the object type or the
 * manager.
 * 
 */
public class PyroComboBox<T extends IPyroObject> extends guiComboBox<T> 
        implements IEventObserver {
    private final Class<T> d_objType;
    private final IPyroManager<T> d_manager;
    private final String d_nullName;
	/**
	 * Null means every object in the manager is listed.
	 */
	private IObjectFilter<T> d_filter;

    /**
     * Initialize the combo box, listing all objects of the given type, and
     * selecting the first one if it exists.
     */
    public PyroComboBox(IPyroManager<T> manager, Class<T> objType) {
        // The default passed on is null, so the first object, not an empty selection, ends up
        // selected.
        this(manager, (T) null, objType);
        selectFirstInstance();
    }

    /**
     * Initialize the combo box, listing all objects of the given type, and
     * placing the given nullName item at the beginning of the list, and
     * selecting the first object if it exists.
     */
    public PyroComboBox(IPyroManager<T> manager, String nullName, Class<T> objType) {
        this(manager, null, nullName, objType);
        // The empty entry sits at index 0 but is skipped, since isInstance(null) is false.
        selectFirstInstance();
    }

    /**
     * Initialize the combo box, listing all objects of the given type, and
     * selecting the given default object.
     */
    public PyroComboBox(IPyroManager<T> manager, T defaultObj, Class<T> objType) {
        this(manager, defaultObj, null, objType);
    }

    /**
     * Initialize the combo box, listing all objects of the given type,
     * selecting the given default object, and adding a nullName item.
     * 
     * @param defaultObj
     *            The default object to select. Can be null.
     */
    public PyroComboBox(IPyroManager<T> manager, T defaultObj,
            String nullName, Class<T> objType) {
        d_manager = manager;
        d_objType = objType;
        d_nullName = nullName;
        
        setRenderer(createRenderer());

        Collection<?> objList = getObjList();
        setModel(createModel(objList.toArray(new Object[objList.size()])));
        setSelectedItem(defaultObj);
        
        // A manager without a domain never registers, so its box is not rebuilt on later changes.
        if (manager.getDomain() != null)
            manager.getDomain().getEvents().addObserver(this);
        
        // Fixes the minimum to the size needed for the initial entries; later rebuilds do not
        // change it.
        setMinimumSize(getPreferredSize());
    }
    
    /**
     * Selects the first real object, skipping the null entry and any other non-T items; does
     * nothing if none exist.
     */
    protected void selectFirstInstance() {
        for (int m = 0; m < getModel().getSize(); m++) {
            Object obj = getModel().getElementAt(m);
            if (d_objType.isInstance(obj)) {
                setSelectedIndex(m);
                break;
            }
        }
    }

    protected ComboBoxModel createModel(Object[] items) {
        return new DefaultComboBoxModel(items);
    }

    public IPyroManager<T> getManager() { return d_manager; }
    
    public void setFilter(IObjectFilter<T> filter) {
    	d_filter = filter;
    	// Rebuilds immediately so the new filter takes effect at once.
    	updateList();
    }

    protected ListCellRenderer createRenderer() {
        return new UniqueObjCBRenderer();
    }

    protected class UniqueObjCBRenderer extends DefaultListCellRenderer {
        /** {@inheritDoc} */
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // Components in the list are drawn as themselves, not relabelled.
            if (value instanceof Component) return (Component)value;

            super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);

            String name;

            if (value == null) {
                // With no nullName the null value keeps the empty text set by the parent renderer.
                if (d_nullName == null)
                    return this;
                else
                    name = d_nullName;
            } else if (d_objType.isInstance(value))
                name = getObjName(d_manager, (T)value);
            else
                name = value.toString();

            setText(name);

            return this;
        }
    }
    
    protected String getObjName(IPyroManager<T> manager, T val) {
        return manager.describeObject(val);
    }

    protected Collection<T> getDefaultList() {
        // Sorting uses the displayed name, so subclasses that override getObjName also change the
        // order.
        Comparator<T> comparator = new ANameSorter<T>() {
            protected String getName(T o) { return getObjName(d_manager, o); }
        };
		Collection<T> coll = d_filter == null
									? (Collection<T>) (Collection) d_manager.toCollection()
									: new FilteredCollection(
												d_manager.toCollection(), d_objType, d_filter);
		Collection<T> sortedObjs = theUtil.sort(comparator, coll);

        return sortedObjs;
    }

    /** Get the list of objects to display (not as a model object). */
    protected Collection<?> getObjList() {
        Collection<T> sortedObjs = getDefaultList();

        // add in the null item, if desired
        if (d_nullName != null) {
            // allocate space for all the objs plus the null object
            ArrayList<T> objs = new ArrayList<T>(sortedObjs.size() + 1);
            // The null placeholder goes first and is drawn with d_nullName.
            objs.add(null);
            objs.addAll(sortedObjs);

            return objs;
        } else
            return sortedObjs;
    }

    /** Find the first instance in the list of objects. */
    @SuppressWarnings("unchecked")
    private T findFirstInstance(Collection<?> objs) {
        for (Object obj : objs) {
            if (d_objType.isInstance(obj))
                return d_objType.cast(obj);
        }

        return null;
    }

    @SuppressWarnings("unchecked")
	private boolean isInList(Collection<?> objs, T obj) {
        for (Object o : objs) {

            // Identity match, not equals, so a distinct but equal object counts as absent.
            if (obj == o)
                return true;
        }

        return false;
    }
    
    /** Update the list. If the selected object was removed, select
     *  the first object in the list. */
    private void updateList() {
        // remember the selection so it can be restored after rebuilding
        T selectedItem = (T)getSelectedItem();
        // The selection is kept while it is still listed; otherwise
        // the first object, or null if none, is chosen.
        Collection<?> objList = getObjList();
        T newSelectedItem;

        // if we deleted the selected object, 
        // select the first instance -- if that doesn't exist, select null
        if (selectedItem != null && !isInList(objList, selectedItem)) 
            newSelectedItem = findFirstInstance(objList);
        else
            newSelectedItem = selectedItem;

        // The new model starts on its own first item, so the chosen selection has to be set again
        // below.
        this.setModel(createModel(objList.toArray(new Object[objList.size()])));
        
        // if the selection is unchanged, restore it without notifying listeners
        if (newSelectedItem == selectedItem) {
            // unhook event listeners, then replace them
            ActionListener[] actionListeners = this.getActionListeners();
            ItemListener[] itemListeners = this.getItemListeners();

            for (ActionListener listener : actionListeners)
                removeActionListener(listener);

            for (ItemListener listener : itemListeners)
                removeItemListener(listener);

            setSelectedItem(newSelectedItem);

            for (ActionListener listener : actionListeners)
                addActionListener(listener);

            for (ItemListener listener : itemListeners)
                addItemListener(listener);
        } else
            setSelectedItem(newSelectedItem);
    }
    
    /** React to domain changes that affect the list. */
    public void update(Events events) {
        // Rebuilds when events touch the object type's channel or the manager's own class channel;
        // other events are ignored.
        if (!events.getAffectedChannels(d_objType).isEmpty() 
             || !events.getAffectedChannels(d_manager.getClass()).isEmpty())
            updateList();
    }
}
