/*
 * Defines the color keys used for drawing and three built-in color schemes (default, black
 * background, white background), plus a user-editable custom scheme, all registered with the
 * ColorMgr superclass. The default scheme is one static instance, filled once when the class
 * loads. Each manager instance registers that instance, makes it current, and builds the black,
 * white and custom schemes. load and store wrap the superclass persistence so that the built-in
 * schemes keep their hard-coded colors and are left out of what store writes.
 */
package eltabex;

import java.awt.Color;
import java.util.Properties;

import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;

/***
 * EltaBexColors
 */
public class EltaBexColors extends ColorMgr
{
  /**
   * Keys shared by every scheme. Each of the three set*Colors methods assigns a color to all
   * twenty keys, so a key added here needs a color in all three methods to keep the schemes
   * complete.
   */
  public static String  BACKGROUND_COLOR    = "background";
  public static String  TEXT_COLOR          = "text";
  public static String  OBST_HIGHLIGHT_COLOR= "obst.highlight";
  public static String  GROUP_HIGHLIGHT_COLOR = "group.highlight";
  public static String  GRID_COLOR          = "grid";
  public static String  THCP_COLOR          = "thcp";
  public static String  HEAT_DETECTOR_COLOR = "heatDetector";
  public static String  SMOKE_DETECTOR_COLOR= "smokeDetector";
  public static String  SPRK_COLOR          = "sprk";
  public static String  AXIS_COLOR          = "axis";
  public static String  AXIS_BOX_COLOR      = "axis.box";
  public static String  AXIS_TEXT_COLOR     = "axis.text";
  public static String  BOUNDARY_LINE_COLOR = "boundary.line";
  public static String  OBST_COLOR          = "obst";
  public static String  SNAP_TO_GRID_COLOR  = "snapto.grid";
  public static String  SNAP_TO_POINTS_COLOR= "snapto.points";
  public static String  ORIGIN2D_COLOR      = "origin2D";
  public static String  TOOL_COLOR          = "tool";
  public static String  TOOL_GUIDES_COLOR   = "tool.guides";
  public static String  SNAP_POINT_COLOR    = "snap.point";

  // Default color scheme
  private ColorScheme d_defaultColors       = null;

  // Black background model
  private ColorScheme d_blackBackground;

  // White background model
  private ColorScheme d_whiteBackground;

  private ColorScheme d_custom;

  /**
   * Static, so every manager instance registers and shares this same scheme object.
   */
  public static final ColorScheme DEFAULT           = new ColorScheme(Intl.__("Default"));

  /**
   * Static initializers run in textual order, so the key strings and DEFAULT already exist when
   * this block fills DEFAULT. Moving the block above them would pass null keys or a null scheme.
   */
  static
  {
    setDefaultColors(DEFAULT);
  }

  public EltaBexColors()
  {
    // DEFAULT is registered first and made current, so a new manager starts on the default scheme.
    addScheme(DEFAULT);
    setCurrentColorScheme(DEFAULT);

    d_blackBackground = new ColorScheme(Intl.__("Black Background"));
    setBlackColors(d_blackBackground);
    addScheme(d_blackBackground);

    d_whiteBackground = new ColorScheme(Intl.__("White Background"));
    setWhiteColors(d_whiteBackground);
    addScheme(d_whiteBackground);

    // The custom scheme starts as a copy of the black-background colors. It is held in no field,
    // so it is reachable only through the superclass's scheme list.
    ColorScheme custom = new ColorScheme(Intl.__("Custom"));
    setBlackColors(custom);
    addScheme(custom);
  }

  @Override
  public void load(Properties props)
  {
    // The hard-coded colors are reapplied only after the superclass has read the properties. Any
    // values loaded into the three built-in schemes are therefore overwritten, while the custom
    // scheme keeps what was loaded.
    super.load(props);

    setBlackColors(d_blackBackground);
    setWhiteColors(d_whiteBackground);
    setDefaultColors(DEFAULT);
  }

  /**
   * Compared with the white palette, this one differs in background, text, axis, snap, origin,
   * tool and boundary colors. Highlight, grid, thcp, detector, sprk and obst colors are the same
   * in both.
   */
  private void setBlackColors(ColorScheme scheme)
  {
    scheme.setColor(BACKGROUND_COLOR,       Color.BLACK);
    scheme.setColor(TEXT_COLOR,             Color.WHITE);
    scheme.setColor(OBST_HIGHLIGHT_COLOR,   Color.YELLOW.darker());
    scheme.setColor(GROUP_HIGHLIGHT_COLOR,  Color.YELLOW.brighter());
    // Float components run from 0.0 to 1.0, so this gives a dark gray with slightly more blue.
    scheme.setColor(GRID_COLOR,             new Color(0.3f, 0.3f, 0.4f));
    scheme.setColor(THCP_COLOR,             Color.ORANGE.brighter());

    scheme.setColor(HEAT_DETECTOR_COLOR,    Color.RED);
    scheme.setColor(SMOKE_DETECTOR_COLOR,   Color.GREEN);
    scheme.setColor(SPRK_COLOR,             Color.BLUE);

    scheme.setColor(AXIS_COLOR,             Color.YELLOW);
    scheme.setColor(AXIS_BOX_COLOR,         Color.DARK_GRAY);
    scheme.setColor(AXIS_TEXT_COLOR,        Color.WHITE);
    scheme.setColor(OBST_COLOR,             Color.RED);
    scheme.setColor(SNAP_TO_GRID_COLOR,     Color.DARK_GRAY);
    scheme.setColor(ORIGIN2D_COLOR,         new Color(0.45f, 0.45f, 0.45f));
    scheme.setColor(SNAP_TO_POINTS_COLOR,   Color.LIGHT_GRAY);
    scheme.setColor(TOOL_COLOR,             Color.GREEN);
    scheme.setColor(TOOL_GUIDES_COLOR,      Color.GREEN.darker().darker());
    scheme.setColor(BOUNDARY_LINE_COLOR,    Color.WHITE);
    scheme.setColor(SNAP_POINT_COLOR,       Color.GREEN.brighter());
  }

  private static void setWhiteColors(ColorScheme scheme)
  {
    scheme.setColor(BACKGROUND_COLOR,       Color.WHITE);
    scheme.setColor(TEXT_COLOR,             Color.BLACK);
    scheme.setColor(OBST_HIGHLIGHT_COLOR,   Color.YELLOW.darker());
    scheme.setColor(GROUP_HIGHLIGHT_COLOR,  Color.YELLOW.brighter());
    scheme.setColor(GRID_COLOR,             new Color(0.3f, 0.3f, 0.4f));
    scheme.setColor(THCP_COLOR,             Color.ORANGE.brighter());

    scheme.setColor(HEAT_DETECTOR_COLOR,    Color.RED);
    scheme.setColor(SMOKE_DETECTOR_COLOR,   Color.GREEN);
    scheme.setColor(SPRK_COLOR,             Color.BLUE);

    scheme.setColor(AXIS_COLOR,             Color.BLUE);
    scheme.setColor(AXIS_BOX_COLOR,         Color.LIGHT_GRAY);
    scheme.setColor(AXIS_TEXT_COLOR,        Color.BLACK);
    scheme.setColor(OBST_COLOR,             Color.RED);
    scheme.setColor(SNAP_TO_GRID_COLOR,     new Color(0.9f,0.9f,0.9f));
    scheme.setColor(ORIGIN2D_COLOR,         new Color(0.0f,0.0f,0.0f));
    scheme.setColor(SNAP_TO_POINTS_COLOR,   new Color(0.55f,0.55f,0.55f));
    scheme.setColor(TOOL_COLOR,             new Color(0.251f, 0.251f, 1.0f));
    scheme.setColor(TOOL_GUIDES_COLOR,      new Color(0.376f, 0.722f, 1.0f));
    scheme.setColor(BOUNDARY_LINE_COLOR,    Color.BLACK);
    scheme.setColor(SNAP_POINT_COLOR,       Color.BLUE.brighter());
  }

  /**
   * Must be static because the static initializer calls it before any instance exists.
   */
  private static void setDefaultColors(ColorScheme scheme)
  {
    // The int constructor reads a packed 0xRRGGBB value and is always fully opaque.
    scheme.setColor(BACKGROUND_COLOR,       new Color(0x54596e));
    scheme.setColor(TEXT_COLOR,             Color.green);
    scheme.setColor(OBST_HIGHLIGHT_COLOR,   Color.YELLOW.brighter());
    scheme.setColor(GROUP_HIGHLIGHT_COLOR,  Color.YELLOW.brighter());
    scheme.setColor(GRID_COLOR,             new Color(0x626262));
    scheme.setColor(THCP_COLOR,             Color.ORANGE.brighter());

    scheme.setColor(HEAT_DETECTOR_COLOR,    Color.RED);
    scheme.setColor(SMOKE_DETECTOR_COLOR,   Color.GREEN);
    scheme.setColor(SPRK_COLOR,             Color.BLUE);

    scheme.setColor(AXIS_COLOR,             Color.YELLOW);
    scheme.setColor(AXIS_BOX_COLOR,         new Color(0x696f89));
    scheme.setColor(AXIS_TEXT_COLOR,        new Color(0xcccccc));
    scheme.setColor(OBST_COLOR,             Color.RED);
    scheme.setColor(SNAP_TO_GRID_COLOR,     new Color(0x61667f));
    scheme.setColor(ORIGIN2D_COLOR,         new Color(0.65f, 0.65f, 0.65f));
    scheme.setColor(SNAP_TO_POINTS_COLOR,   new Color(0x898fa9));
    scheme.setColor(TOOL_COLOR,             new Color(0.251f, 0.251f, 1.0f));
    scheme.setColor(TOOL_GUIDES_COLOR,      new Color(0.376f, 0.722f, 1.0f));
    scheme.setColor(BOUNDARY_LINE_COLOR,    Color.WHITE);
    scheme.setColor(SNAP_POINT_COLOR,       Color.BLUE.brighter());
  }

  @Override
  public void store(Properties props)
  {
    // The built-in schemes are removed by name before delegating, so the superclass writes only
    // the schemes still registered, such as the custom one.
    removeScheme(d_blackBackground.getName());
    removeScheme(d_whiteBackground.getName());
    removeScheme(DEFAULT.getName());

    super.store(props);
  }
}
