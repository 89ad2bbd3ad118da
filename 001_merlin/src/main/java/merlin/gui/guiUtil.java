package merlin.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.treeview.TVEntryPoint;
import merlin.treeview.Util;
import merlin.unitsystem.UnitSystem;

import melvotra.gui.DecoratedIcon;
import melvotra.gui.SelectableAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiFileChooser;
import melvotra.io.ExampleFileFilter;
import melvotra.units.UnitDouble;
import melvotra.util.Global;

/** various static utilities. */
public class guiUtil
{
  /**
   * Shared by both decorators below, and returned bare by getDecoratorIcons when an object has no
   * base icon to decorate.
   */
  private static final Icon s_warningIcon = loadMerlinIcon("warn16.gif");
  /**
   * Separate enabled and disabled decorators, so the two entries of one getDecoratorIcons result
   * each come from their own instance.
   */
  private static final DecoratedIcon s_enabledWarningDecoratorIcon = 
    new DecoratedIcon(s_warningIcon, 3);
  private static final DecoratedIcon s_disabledWarningDecoratorIcon = 
    new DecoratedIcon(s_warningIcon, 3);
  
  /**
   * @param prefKey the key for getting and storing preferences for this file load
   * @param initialFN may be null
   * @param exts [ <exts, name>* ]  if more than one pair, an "all supported" choice is added
   */
  public static guiFileChooser getChooser(String prefKey, String initialFN, String ... exts)
  {
    // exts must hold extension and name pairs. With assertions off, an odd count fails at
    // exts[i+1] in the loop below.
    assert(exts.length % 2 == 0);
    guiFileChooser fc = MerlinApp.getApp().getFileChooser();

    ExampleFileFilter initFilt = null;
    // With more than one pair, one extra filter accepts every listed extension and is selected
    // first. For example {"a","A files","b","B files"} gives allowExt {"a","b"}.
    if(exts.length > 2)
    {
      String[] allowExt = new String[exts.length/2];
      for(int i = 0; i < exts.length; i+=2)
        allowExt[i/2] = exts[i];
      
      ExampleFileFilter allFilt = new ExampleFileFilter(allowExt, Intl.__("All Supported Types"));
      fc.addChoosableFileFilter(allFilt);
      initFilt = allFilt;
    }

    // Each pair also gets its own filter. With a single pair, that filter is the initial one. With
    // no pairs, initFilt stays null.
    for(int i = 0; i < exts.length; i+=2)
    {
      ExampleFileFilter filt = new ExampleFileFilter(exts[i], exts[i+1]);
      fc.addChoosableFileFilter(filt);
      if(initFilt == null)
        initFilt = filt;
    }

    fc.setAcceptAllFileFilterUsed(true);
    fc.setFileFilter(initFilt);
    
    // The preference holds the directory last used with this key. initialFN is only applied when
    // such a preference exists.
    String path = MerlinApp.getApp().getPreference(prefKey);
    if(path != null)
    {
      File f = new File(path);
      if(f.exists())
        fc.setCurrentDirectory(f);
      if(initialFN != null)
        fc.setSelectedFile(new File(initialFN));
    }
    
    return fc;
  }

  /**
   * @param prefKey the key for getting and storing preferences for this file load
   * @param exts  [ <exts, name>* ]
   */
  public static File getOpenFile(Component parent, String prefKey, String ... exts)
  {
    guiFileChooser fc = getChooser(prefKey, null, exts);
    int rc = fc.showOpenDialog(parent);
    // On cancel or error the preference is left unchanged and null is returned.
    if(rc != JFileChooser.APPROVE_OPTION)
      return null;
    
    // Remember the chosen file's directory so the next chooser with the same prefKey opens there.
    MerlinApp.getApp().setPreference(prefKey, fc.getSelectedFile().getParentFile().getAbsolutePath());
    return fc.getSelectedFile();
  }
  
  /**
   * @param prefKey the key for getting and storing preferences for this file load
   * @param initialFN may be null
   * @param exts  [ <exts, name>* ]
   */
  public static File getSaveFile(Component parent, String prefKey, String initialFN, String ... exts)
  {
    guiFileChooser fc = getChooser(prefKey, initialFN, exts);
    int rc = fc.showSaveDialog(parent);
    if(rc != JFileChooser.APPROVE_OPTION)
      return null;
    
    MerlinApp.getApp().setPreference(prefKey, fc.getSelectedFile().getParentFile().getAbsolutePath());
    return fc.getSelectedFile();
  }
  
  /** @return the passed filenameName with any final extension removed */
  public static String getFileNameNoExt(String fn)
  {
    // Only the last dot counts: "report.tar.gz" gives "report.tar". A name with no dot is returned
    // unchanged.
    int i = fn.lastIndexOf('.');
    if(i < 0)
      return fn;
    else
      return fn.substring(0, i);
  }
  
  /** @param img the name of the image
   *  @return null if the image was not found */
  public static ImageIcon loadTheIcon(String img)
  {
    // Integer.MAX_VALUE as maxSize means the image is never scaled.
    return loadTheIcon(img, Integer.MAX_VALUE);
  }
  
  public static ImageIcon loadTheIcon(String img, int maxSize)
  {
    // Resolved on the system class path, like every loadIcon call.
    return loadIcon("melvotra/gui/graphics/"+img, maxSize);
  }
  
  /** @param img the name of the image
   *  @return null if the icon was not found */
  public static ImageIcon loadMerlinIcon(String img)
  {
    return loadMerlinIcon(img, Integer.MAX_VALUE);
  }

  /** @param img the image to load
   *  @param maxSize the image is scaled down so that neither side is larger than this size
   *  @return null if the image cannot be found */
  public static ImageIcon loadMerlinIcon(String img, int maxSize)
  {
    return loadIcon("merlin/icons/"+img, maxSize);
  }
  
  /** @param img the name of the image 
   *  @return null if the icon was not found */
  public static ImageIcon loadIcon(String img)
  {
    return loadIcon(img, Integer.MAX_VALUE);
  }

  /** @param img the image to load
   *  @param maxSize the image is scaled down so that neither side is larger than this size
   *  @return null if the image cannot be found */
  public static ImageIcon loadIcon(String img, int maxSize)
  {
    try
    {
      // A missing resource or unreadable image throws here or on getWidth below. The catch turns
      // that into a null return.
      BufferedImage im = ImageIO.read(ClassLoader.getSystemResource(img));
      Image resizeIm = im;
      int width = im.getWidth();
      int height = im.getHeight();
      if(width > maxSize ||
         height > maxSize)
      {
        // Keeps the aspect ratio while the longer side becomes maxSize. For 64x32 with maxSize 16:
        // ar = 2, width = 16, height = 8. A square image takes the else branch and both sides
        // become maxSize.
        float ar = ((float)width)/height;
        if(width > height)
        {
          width = maxSize;
          height = (int)(width/ar);
        }
        else
        {
          height = maxSize;
          width = (int)(height*ar);
        }
        resizeIm = im.getScaledInstance(width, height, Image.SCALE_DEFAULT);
      }
      
      return new ImageIcon(resizeIm);
    } 
    catch (Exception e)
    {
      return null;
    }
  }
  
  /** create a cursor tied to the application 
   *  @param cursName the unique name of the cursor
   *  @param img located in merlin/icons, so you just give a filename here, not a path
   *  @param xHot the x offset of the origin of the cursor in <img>
   *  @param yHot the y offset of the origin of the cursor in <img> 
   *  @return the new cursor*/
  public static Cursor createMerlinCursor(String cursName, String img, int xHot, int yHot)
  {
    // img must exist. loadMerlinIcon returns null for a missing image, and getImage would then
    // throw.
    Image im = loadMerlinIcon(img).getImage();
    return Toolkit.getDefaultToolkit().createCustomCursor(im, new Point(xHot, yHot), cursName);
  }
  
  /** create a cursor tied to the application
   *  @param cursName the unique name of the cursor
   *  @param img located in melvotra/gui/graphics, so you just give a filename here, not a path
   *  @param xHot the x offset of the origin of the cursor in <img>
   *  @param yHot the y offset of the origin of the cursor in <img> 
   *  @return the new cursor*/
  public static Cursor createTheCursor(String cursName, String img, int xHot, int yHot)
  {
    Image im = loadTheIcon(img).getImage();
    return Toolkit.getDefaultToolkit().createCustomCursor(im, new Point(xHot, yHot), cursName);
  }
  
  /**
   * bring up a modeless dialog centered at the top of <component>'s center.
   */
  public static void startModelessAtTop(Component comp, guiDialog dlg)
  {
    // Must come before getSize, whose result feeds the position below.
    dlg.prepareSize();
    Dimension s = dlg.getSize();
    Dimension cs = comp.getSize();
    Point c = dlg.getCenter();
    // y = center.y - half the component height + dialog height. For c.y = 400, cs.height = 600 and
    // s.height = 100, y = 200.
    dlg.doModeless(new Point(c.x, c.y - cs.height/2 + s.height));
  }
  
  static public void addSelectableMenuItem(JMenu menu, SelectableAction act)
  {
    JCheckBoxMenuItem cb = new JCheckBoxMenuItem(act);
    // The action doubles as the item listener, so check-state changes reach it.
    cb.addItemListener(act);
    menu.add(cb);
  }

  static public JToggleButton createToolbarToggleButton(SelectableAction act)
  {
    JToggleButton tb = new JToggleButton(act);
    initToolbarBtn(act, tb);
    tb.addItemListener(act);
    return tb;
  }
  
  static public JButton createToolbarButton(Action act)
  {
    JButton b = new JButton(act);
    initToolbarBtn(act, b);
    return b;
  }
  
  private static void initToolbarBtn(Action act, AbstractButton btn)
  {
    Icon ico = (Icon)act.getValue(Action.SMALL_ICON);
    if(ico != null)
    {
      // With an icon, the text is dropped so the button shows only the icon. The action name
      // becomes the tooltip only when no short description is set.
      btn.setText("");
      String tip = (String)act.getValue(Action.SHORT_DESCRIPTION);
      if(tip == null || tip.trim().equals(""))
        btn.setToolTipText((String)act.getValue(Action.NAME));
    }
  }
  
  /**
   * All items share one ButtonGroup, so selecting one deselects the others. No actions means
   * nothing is added.
   */
  static public void addMEMenuItems(JMenu menu, SelectableAction ... acts)
  {
    ButtonGroup bg = new ButtonGroup();
    for(int i = 0; i < acts.length; ++i)
    {
      SelectableAction ra = acts[i];
      JRadioButtonMenuItem rmi = new JRadioButtonMenuItem(ra);
      rmi.addItemListener(ra);
      menu.add(rmi);
      bg.add(rmi);
    }
  }

  static public void addMEToolbarItems(JToolBar tb, SelectableAction ... acts)
  {
    ButtonGroup bg = new ButtonGroup();
    for(int i = 0; i < acts.length; ++i)
    {
      JToggleButton tbtn = createToolbarToggleButton(acts[i]);
      tb.add(tbtn);
      bg.add(tbtn);
    }
  }
  
  /**
   * Null stays null. ImageIcons are grayed directly. Any other icon is first painted into an ARGB
   * image of its own size, and a zero width or height makes the BufferedImage constructor throw.
   */
  static public Icon createDisabledIcon(Icon ico)
  {
    if(ico == null)
      return null;
    
    if(ico instanceof ImageIcon)
      return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)ico).getImage()));
    
    BufferedImage img = new BufferedImage(ico.getIconWidth(), ico.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics g = img.getGraphics();
    ico.paintIcon(null, g, 0, 0);
    g.dispose();
    return new ImageIcon(GrayFilter.createDisabledImage(img));
  }
  
  /** @return the enabled and disabled icons, with a warning decoration if the object is not valid */
  static public Icon[] getDecoratorIcons(MerlinData data, TVEntryPoint ep, IMerlinObj obj)
  {
    // VALID returns the entry point's icons unchanged. Any other value gives both icons the
    // warning decoration. ep.getIcons must return at least two entries.
    int validity = ep.getValidity(data, obj);
    Icon[] icons = ep.getIcons(data, obj);
    if(validity == TVEntryPoint.VALID)
      return icons;
    
    return new Icon[] { (icons[0] != null ? (Icon)s_enabledWarningDecoratorIcon.setBaseIcon(icons[0]) : s_warningIcon),
                        (icons[1] != null ? (Icon)s_disabledWarningDecoratorIcon.setBaseIcon(icons[1]) : s_warningIcon) };
  }
  
  static public boolean decorateCellRenderer(MerlinData data, Object val, JLabel lab, boolean selected, boolean focused)
  {
    // The read lock covers every entry-point query. The finally releases it on the early false
    // return as well.
    data.beginRead();
    try
    {
      TVEntryPoint ep = null;
      ep = Util.getEP(val);
      // Values with no entry point return false and leave the label untouched.
      if(ep == null)
        return false;
      
      IMerlinObj obj = (IMerlinObj)val;
      lab.setText(ep.getName(data, obj));
      lab.setFont(ep.getFont(data, obj));
      // Enabled state follows isVisible, so an object that is not visible is drawn with the
      // disabled icon.
      lab.setEnabled(ep.isVisible(data, obj));
      Icon[] icons = getDecoratorIcons(data, ep, obj);
      lab.setIcon(icons[0]);
      lab.setDisabledIcon(icons[1]);
    }
    finally
    {
      data.endRead();
    }
    
    return true;
  }

  /** convert to current unit system and format on a string */
  static public String format(UnitDouble d) 
  {
    int type = UnitSystem.getType(d.getUnit());
    // -1 means the unit has no type in the unit system, so the value is formatted in its own unit.
    if(type == -1)
      return Global.format(d);
    
    return Global.format(d.convert(MerlinApp.getApp().getUnitSystem().getUnit(type)));
  }
}
