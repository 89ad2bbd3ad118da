package merlin.treeview;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 *  Provides a plugin interface which displays and tracks various properties of
 *  an entity in a TreeView, the DataTree.
 *  Any object which belongs in the DataTree needs
 *  a corresponding implementation of this class.
 */
public abstract class TVEntryPoint<T extends IMerlinObj>
{
	protected static final Font s_plain = new Font("Sans Serif", Font.PLAIN, 11);
	protected static final Font s_bold = new Font("Sans Serif", Font.BOLD, 11);
	protected static final Font s_italic = new Font("Sans Serif", Font.ITALIC, 11);
	/**
	 * Bold italic, derived from the italic font.
	 */
	protected static final Font s_italicBold = s_italic.deriveFont(Font.BOLD | Font.ITALIC);

	/**
	 * Values returned by getValidity.
	 */
	public static final int VALID = 0x0;
	public static final int INVALID = 0x1;
	

	/**
	 * Made from the first object's normal icon and then shared by every object of this entry
	 * point.
	 */
	private Icon d_disabledIcon = null;

	/**
	 * Tells whether an object is in a suitable state to represent
	 */
	public int getValidity(MerlinData data, T obj)
	{
		return VALID;
	}

	/**
	 *  Return the name of the designated obj which will be displayed in the DataTree
	 */
	public abstract String getName(MerlinData data, T obj);

	/**
	 *  Set the name of the obj. This method gets called when the user renames
	 *  an object in the data tree
	 */
	public void setName(MerlinData data, T obj, String name)
	{
	}

	/**
	 *  Determines whether or not the object can be renamed by the end user in the dataTree
	 */
	public boolean canRename(MerlinData data, T obj)
	{
		return false;
	}

	/**
	 *  Returns an (normal) icon for this object
	 */
	protected Icon getIcon(MerlinData data, T obj)
	{
		return null;
	}
	
	/**
	 * Element 0 is the object's own icon; element 1 is the shared disabled icon.
	 */
	public Icon[] getIcons(MerlinData data, T obj)
	{
		Icon normal = getIcon(data, obj);
		if (d_disabledIcon == null)
			d_disabledIcon = guiUtil.createDisabledIcon(normal);
		return new Icon[] {normal, d_disabledIcon};
	}

	/**
	 *  Returns the font which shall be used as the basis for displaying this object
	 */
	public Font getBaseFont(MerlinData data, T obj)
	{
		return s_plain;
	}

	/**
	 *  Returns the font which shall be used to display this instance of TVEntryPoint
	 */
	public Font getFont(MerlinData data, T obj)
	{
		Font font = getBaseFont(data, obj);

		// A disabled object keeps its base font's attributes with strikethrough added.
		if (!isEnabled(data, obj))
		{
			Map<TextAttribute, Object> map = new HashMap<TextAttribute, Object>(font.getAttributes());
			map.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
			
			font = font.deriveFont(map);
		}

		return font;
	}

	public boolean isVisible(MerlinData data, T obj)
	{
		return true;
	}

	public boolean isEnabled(MerlinData data, T obj)
	{
		return true;
	}
	
	
	/**
	 * Subclasses that return false here must also override getChildren, because the model builds
	 * its child cache from that result.
	 */
	public boolean isLeaf(MerlinData data, T obj)
	{
		return true;
	}

	public Collection<?> getChildren(MerlinData data, T obj)
	{
		return null;
	}
}
