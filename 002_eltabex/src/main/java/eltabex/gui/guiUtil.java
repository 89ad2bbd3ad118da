/*
 * Static helpers for Swing widgets: a field validation reporter, grayed-out icons, icon loading
 * from classpath resources with optional downscaling, and builders for menu items and toolbar
 * buttons driven by actions. The selectable helpers register the action as the item listener, so
 * toggling the widget reaches the action. The multi-action helpers put their widgets in one
 * ButtonGroup so that only one can be selected at a time.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import melvotra.gui.SelectableAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiField;

/**
 * A collection of GUI utilities for icons, toolbar buttons and menu items.
 */
public class guiUtil
{
	/**
	 * Shows the warning and focuses the field as requested, then always returns false so a
	 * validation method can return the call's result directly.
	 */
	public static boolean invalidateFld(Component parent,boolean showWarn,boolean autoFocus,guiField fld,String message)
	{
		if(showWarn) guiDialog.showInvalidEntryMessage(parent,message);
		if(autoFocus) fld.requestFocus();
		return false;
	}
	public static Icon createDisabledIcon(Icon icon)
	{
		if(icon==null) return null;
		if(icon instanceof ImageIcon)
		{
			return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)icon).getImage()));
		} else {

            // An icon that is not an ImageIcon is painted into a transparent image of its own size
            // so it can be grayed.
            BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics g = bi.getGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
            return new ImageIcon(GrayFilter.createDisabledImage(bi));
		}
		
    }
	public static ImageIcon loadTeciIcon(String name)
	{
		return loadTeciIcon(name,Integer.MAX_VALUE);
	}
	/**
	 * Looks under melvotra/gui/graphics/ and, like the other loaders, passes Integer.MAX_VALUE
	 * when no limit is given, so nothing is scaled.
	 */
	public static ImageIcon loadTeciIcon(String name,int maxdim)
	{
		return loadIcon("melvotra/gui/graphics/" + name,maxdim);
	}
	public static ImageIcon loadEltaBexIcon(String name)
	{
		return loadEltaBexIcon(name,Integer.MAX_VALUE);
	}
	public static ImageIcon loadEltaBexIcon(String name,int maxdim)
	{
		return loadIcon("eltabex/icons/" + name,maxdim);
	}
	public static ImageIcon loadIcon(String filename)
	{
		return loadIcon(filename,Integer.MAX_VALUE);
	}
	/**
	 * Loads through the system class loader; a missing resource or read error makes it return null
	 * instead of throwing.
	 */
	public static ImageIcon loadIcon(String filename,int maxdim)
	{
		try
		{
			BufferedImage image = ImageIO.read(ClassLoader.getSystemResource(filename));
			Image resultImage = image;
			int w = image.getWidth();
			int h = image.getHeight();
			// When a side exceeds maxdim, the longer side becomes maxdim and the aspect ratio is
			// kept; 200x100 with maxdim 50 becomes 50x25.
			if(w>maxdim||h>maxdim)
			{
				float aratio = (float)w/(float)h;
				if(w>h)
				{
					w=maxdim; h = (int)(((float)maxdim)/aratio);
				} else {
					h=maxdim; w = (int)(((float)maxdim)*aratio);
				}
				resultImage = image.getScaledInstance(w, h, Image.SCALE_DEFAULT);
			}
			return new ImageIcon(resultImage);
		} catch(Exception e)
		{
			return null;
		}
	}
    public static void addSelectableMenuItem(JMenu menu,SelectableAction action)
    {
    	final JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
    	item.addItemListener(action);
		menu.add(item);
    }
    public static JToggleButton createToolbarToggleButton(SelectableAction action)
	{
	    JToggleButton button = new JToggleButton(action);
	    initToolbarBtn(action,button);
		button.addItemListener(action);
		return button;
	}
	public static JButton createToolbarButton(Action action)
	{
		JButton btn = new JButton(action);
		initToolbarBtn(action,btn);
		return btn;
	}
	/**
	 * An action with an icon gets an icon-only button, and its name serves as the tooltip when the
	 * short description is null or blank.
	 */
	private static void initToolbarBtn(Action action,AbstractButton btn)
	{
		Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
	    if (icon != null)
	    {
	        btn.setText("");
	        String ttt = (String)action.getValue(Action.SHORT_DESCRIPTION);
	        if(ttt==null||ttt.trim().equals(""))
	        	btn.setToolTipText((String)action.getValue(Action.NAME));
	    }
	}
    /**
     * Radio items share one ButtonGroup, so choosing one deselects the others in the menu.
     */
    public static void addMEMenuItems(JMenu menu,SelectableAction... acts)
    {
    	final ButtonGroup outputGroup = new ButtonGroup();
    	for(int m=0;m<acts.length;m++)
    	{
    		SelectableAction action = acts[m];
    		final JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
    		item.addItemListener(action);
			menu.add(item);
	    	outputGroup.add(item);
    	}
    }
    /**
     * Same single-selection grouping as addMEMenuItems, using toolbar toggle buttons set up by
     * createToolbarToggleButton.
     */
    public static void addMEToolbarItems(JToolBar tb,SelectableAction... acts)
    {
    	final ButtonGroup btnGroup = new ButtonGroup();
    	for(int m=0;m<acts.length;m++)
    	{
    		final JToggleButton item = createToolbarToggleButton(acts[m]);
    		tb.add(item);
    		btnGroup.add(item);
    	}
     }
}
