package eltabex.treeview;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.IGeomSrc;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.managers.APyroUniqueMap;
import eltabex.domain.managers.IPyroManager;
import eltabex.domain.managers.MgrSortCache;
import eltabex.gui.guiUtil;

import melvotra.util.SortCache;
import melvotra.util.Task;

/**
 * Adapter that tells the tree how to name, draw, nest and drop objects of type T. The defaults
 * treat IPyroManager objects as the only nodes with children.
 */
public abstract class TVEntryPoint<T>
{
  protected static final Font s_plain =
          new Font("Sans Serif", Font.PLAIN, 11);
  protected static final Font s_bold =
          new Font("Sans Serif", Font.BOLD,  11);
  protected static final Font s_italic =
          new Font("Sans Serif", Font.ITALIC,  11);
  protected static final Font s_italicBold = s_italic.deriveFont(Font.BOLD | Font.ITALIC);
  /** Cache of disabled icons keyed by their base icon. */
  private Map<Icon, Icon> d_disabledIcons = new IdentityHashMap<Icon, Icon>();

  //----- Generic methods.

  public String getName(PyroMod md, T obj)
  {
    if(obj instanceof INamed)
      return ((INamed)obj).getName();
    return obj.toString();
  }

  public void setName(PyroMod md, T obj, String newText)
  {
    if(obj instanceof INamed)
    {
      Object parent = getParent(md, obj);
      Task tsk;
      // A child of an APyroUniqueMap is renamed through the map's taskRename instead of its own
      // taskSetName. Objects that are not INamed are left unchanged.
      if(parent instanceof APyroUniqueMap)
        tsk = ((APyroUniqueMap)parent).taskRename((INamed)obj, newText);
      else
        tsk = ((INamed)obj).taskSetName(newText);
      md.getTaskManager().exec(tsk, Intl.__("Rename"));
    }
  }

  /**
   * Indicates if the given object exists in the mediator's model.
   */
  public abstract boolean objectInModel(PyroMod md, T obj);

  //----- Parent and Child Knowledge

  /**
   * Gets the parent which contains the object in the given mediator.
   */
  public abstract Object getParent(PyroMod md, T obj);

  //----- Naming methods

  //This method is used to denote the objects which should display text
  //editors when edited.
  public boolean canRename(PyroMod md, T obj)
  {
    // Matches setName: only INamed objects can be renamed.
    return obj instanceof INamed;
  }

  //----- Icon methods.

  /**
   * Returns the icon to be used to represent the object in the mediator tree.
   * <p>
   *  This should not return an icon modified to represent that the entry point
   *  is disabled.  This disabling is done by the getIcons method.
   * </p>
   */
  protected Icon getIcon(PyroMod md, T obj)
  {
    return null;
  }

  /**
   * Returns the array of icons to be used to represent the entity on screen.
   * <p>
   *  The returned array contains two icons.  The first entry is the normal
   *  icon.  The second entry is the disabled icon to be used when the node is
   *  disabled.
   * </p>
   */
  public Icon[] getIcons(PyroMod md, T obj)
  {
    // Disabled icons are cached by base icon identity. getIcon should return shared instances,
    // since each new instance adds an entry that is never removed.
    Icon baseIcon = getIcon(md, obj);
    Icon disIcon = d_disabledIcons.get(baseIcon);
    if(disIcon == null)
    {
      disIcon = guiUtil.createDisabledIcon(baseIcon);
      d_disabledIcons.put(baseIcon, disIcon);
    }    
    // A new two-element array is built on every call: the normal icon, then the disabled one.
    return new Icon[]{baseIcon, disIcon};
  }

  //----- Font methods.

  /**
   * Returns the base font for the node.
   */
  public Font getBaseFont(PyroMod md, T obj)
  {
    return s_plain;
  }

  /**
   * Returns the font to be used for the entity in the mediator tree.
   */
  public Font getFont(PyroMod md, T obj)
  {
    Font base = getBaseFont(md, obj);

    //Strike out the font if the entry point is disabled.
    if(!isEnabled(md, obj))
    {
      // The attributes are copied, so the shared base font keeps no strikethrough.
      Map<TextAttribute, Object> attribs =
        new HashMap<TextAttribute, Object>(base.getAttributes());
      attribs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
      base = base.deriveFont(attribs);
    }

    return base;
  }

  //----- Enable/Disable methods.

  /**
   * Indicates if the given entry point is visible in the attached mediator.
   * <p>
   *  Only geometry sources support visibility; everything else is visible.
   * </p>
   */
  public boolean isVisible(PyroMod md, T obj)
  {
    if(obj instanceof IGeomSrc)
      return ((IGeomSrc)obj).isVisible();
    return true;
  }

  /**
   * Indicates if the given entry point is enabled in the attached mediator.
   * <p>
   *  Pyro objects report their own enabled state; anything else is enabled.
   * </p>
   */
  public boolean isEnabled(PyroMod md, T obj)
  {
    if(obj instanceof IPyroObject)
      return ((IPyroObject)obj).isEnabled();
    return true;
  }

  //----- Containment methods.

  /**
   * Indicates if the object in a leaf node or not.
   */
  public boolean isLeaf(PyroMod md, T obj)
  {
    return !(obj instanceof IPyroManager);
  }

  /**
   * Gets the children of this object in the mediator's tree.
   */
  public Collection<?> getChildren(PyroMod md, T obj)
  {
    // Leaves get the shared immutable empty list, so callers must not modify the result.
    if(isLeaf(md, obj))
      return Collections.EMPTY_LIST;
    // A subclass that overrides isLeaf to false for a type other than IPyroManager must also
    // override getChildren, or it gets an empty list.
    if(obj instanceof IPyroManager)
      return ((IPyroManager)obj).toCollection();
    return Collections.EMPTY_LIST;
  }

  /**
   * Returns the total number of children for the given object.
   */
  public int getNumChildren(PyroMod md, T obj)
  {
    if(isLeaf(md, obj))
      return 0;
    // Managers report their size directly instead of building the child collection.
    if(obj instanceof IPyroManager)
      return ((IPyroManager)obj).size();
    return getChildren(md, obj).size();
  }

  /**
   * Gets the child of the object at the given index.
   * <p>
   *  This generic implementation returns null.
   * </p>
   */
  public Object getChild(PyroMod md, T obj, int index)
  {
    return null;
  }

  /**
   * Gets the index of the given object in the children array of this object
   * in the mediator's tree.
   * <p>
   *  This generic implementation searches the array listing looking for the
   *  object.  More efficient implementations can be provided by subclasses.
   * </p>
   *
   * @param obj Object the children parent.
   * @param child Object whose index is to be found.  This should be a child of
   *         parent specified.
   * @return The position index of the child object in the parent.  If the
   *         parent object does not contain the given child this method
   *         returns -1.
   */
  public int indexOfChild(PyroMod md, T obj, Object child)
  {
    if(isLeaf(md, obj))
      return -1;
    Collection<?> children = getChildren(md, obj);
    int m=0;
    for(Object ch : children)
    {
      // Matches by identity, not equals. With children [a, b, c], c gives 2, while a distinct
      // object equal to c gives -1.
      if(ch == child) return m;
      m++;
    }
    return -1;
  }

  //----- Inter-tree communication methods.

  /**
   * Indicates if it is possible to allow the drop of the objects to this
   * object the tree.
   */
  public boolean canDrop(PyroMod md, List<TreePath> objs, T obj)
  {
    return false;
  }

  /**
   * Performs the linking of the objects to the mediator.
   *
   * @param selPaths Paths to the selection which has dropped onto this entry point.
   * @param pos The insert position.
   */
  public void drop(PyroMod md, List<TreePath> selPaths, T obj, int pos)
  {
  }

  /**
   * Indicates if child indexes may be cached for the particular entry point.
   */
  public boolean cacheIndexes(PyroMod md, T obj)
  {
    return true;
  }

  //----- Helper methods

  /**
   * Creates a sort cache of the children of the object.
   */
  public SortCache cacheChildren(PyroMod md, T obj)
  {
    // Managers get a MgrSortCache; any other object is sorted from its getChildren collection.
    if(obj instanceof IPyroManager)
      return new MgrSortCache((IPyroManager) obj);
    return new SortCache(getChildren(md, obj));
  }
}
