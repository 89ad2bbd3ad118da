/*
 * Manages the application's named color schemes on top of ColorMgr, keyed by the string constants
 * declared here. The constructor registers four schemes, making the static DEFAULT current, then
 * Black Background, White Background and a Custom scheme seeded with black colors. load and store
 * treat the first three as built-in: load resets their colors after reading properties, and store
 * unregisters them and all color listeners before writing, so Custom and any other schemes are
 * saved but they are not.
 */
package merlin.mv;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Properties;

import merlin.Intl;

import melvotra.gui.colorscheme.ColorChangedListener;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.colorscheme.ColorScheme;

public class MerlinColors extends ColorMgr {

  /**
   * Keys shared by the schemes; the three set*Colors methods assign every one of them except
   * SELECTION_COLOR.
   */
  public static String BACKGROUND_COLOR = "background";
  public static String BACKGROUND_COLOR2 = "background2";
  public static String TEXT_COLOR = "text";
  public static String SELECTION_COLOR = "selection";
  public static String AXIS_COLOR = "axis";
  public static String AXIS_BOX_COLOR = "axis.box";
  public static String AXIS_TEXT_COLOR = "axis.text";
  public static String SNAP_TO_GRID_COLOR = "snapto.lines";
  public static String SNAP_TO_POINTS_COLOR = "snapto.points";
  public static String ORIGIN2D_COLOR = "origin2D";

  public static String TOOL_COLOR = "tool";
  public static String TOOL_GUIDES_COLOR = "tool.guides";
  public static String SNAP_POINT_COLOR = "snap.point";

  public static String BOUNDARY_COLOR = "boundary";

  private ColorScheme d_blackBackground;
  private ColorScheme d_whiteBackground;

  private ColorScheme d_custom;

  /**
   * Static and filled in the static block, so every MerlinColors instance registers and makes
   * current the same DEFAULT object.
   */
  public static final ColorScheme DEFAULT = new ColorScheme(Intl.__("Default"));

  static {
   setDefaultColors(DEFAULT);
  }


  public MerlinColors(){
    addScheme(DEFAULT);
    setCurrentColorScheme(DEFAULT);

    d_blackBackground = new ColorScheme(Intl.__("Black Background"));
    setBlackColors(d_blackBackground);
    addScheme(d_blackBackground);
    d_whiteBackground = new ColorScheme(Intl.__("White Background"));
    setWhiteColors(d_whiteBackground);
    addScheme(d_whiteBackground);

    d_custom = new ColorScheme(Intl.__("Custom"));
    // Custom starts with the black colors and is the one scheme of the four that load does not
    // reset afterwards.
    setBlackColors(d_custom);
    addScheme(d_custom);
  }

  /**
   * Loads a set of colors from the properties, then restores the
   * built-in schemes to their default colors.
   */

  public void load(Properties d_props_){
    // The resets run after super.load, so the built-in scheme objects end with their hard-coded
    // colors whatever the properties held.
    super.load(d_props_);
    setBlackColors(d_blackBackground);
    setWhiteColors(d_whiteBackground);
    setDefaultColors(DEFAULT);
  }

  private void setBlackColors(ColorScheme d_cs_) {
      d_cs_.setColor(BACKGROUND_COLOR, Color.BLACK);
      d_cs_.setColor(BACKGROUND_COLOR2, Color.BLACK);
      d_cs_.setColor(TEXT_COLOR, Color.WHITE);
      d_cs_.setColor(AXIS_COLOR, Color.YELLOW);
      d_cs_.setColor(AXIS_BOX_COLOR, Color.DARK_GRAY);
      d_cs_.setColor(AXIS_TEXT_COLOR, Color.WHITE);
      d_cs_.setColor(ORIGIN2D_COLOR, new Color(0.45f, 0.45f, 0.45f));
      d_cs_.setColor(SNAP_TO_GRID_COLOR, Color.DARK_GRAY);
      d_cs_.setColor(SNAP_TO_POINTS_COLOR, Color.LIGHT_GRAY);

      d_cs_.setColor(TOOL_COLOR, Color.GREEN);
      // Two darker() steps give the guides a dim green below the plain tool green and the brighter
      // snap-point green.
      d_cs_.setColor(TOOL_GUIDES_COLOR, Color.GREEN.darker().darker());
      d_cs_.setColor(SNAP_POINT_COLOR, Color.GREEN.brighter());

      d_cs_.setColor(BOUNDARY_COLOR, Color.WHITE);
  }

  private static void setWhiteColors(ColorScheme d_cs_) {
      d_cs_.setColor(BACKGROUND_COLOR, Color.white);
      d_cs_.setColor(BACKGROUND_COLOR2, Color.white);
      d_cs_.setColor(TEXT_COLOR, Color.black);
      d_cs_.setColor(AXIS_COLOR, Color.blue);
      d_cs_.setColor(AXIS_BOX_COLOR, Color.lightGray);
      d_cs_.setColor(AXIS_TEXT_COLOR, Color.black);
      d_cs_.setColor(ORIGIN2D_COLOR, new Color(0.65f, 0.65f, 0.65f));
      d_cs_.setColor(SNAP_TO_GRID_COLOR, new Color(0.8f, 0.8f, 0.8f));
      d_cs_.setColor(SNAP_TO_POINTS_COLOR, Color.DARK_GRAY.brighter());

      d_cs_.setColor(TOOL_COLOR, new Color(0.251f, 0.251f, 1f));
      d_cs_.setColor(TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f, 1f));
      d_cs_.setColor(SNAP_POINT_COLOR, Color.BLUE.brighter());

      d_cs_.setColor(BOUNDARY_COLOR, Color.BLACK);
  }


  /**
   * Called from the static block and again from load, so DEFAULT returns to these values after
   * each load.
   */
  private static void setDefaultColors(ColorScheme d_cs_){
      d_cs_.setColor(BACKGROUND_COLOR, new Color(0x54596E));
      d_cs_.setColor(BACKGROUND_COLOR2, new Color(0x2E3348));
      d_cs_.setColor(TEXT_COLOR, Color.white);
      d_cs_.setColor(AXIS_COLOR, Color.YELLOW);
      d_cs_.setColor(AXIS_BOX_COLOR, new Color(0x696F89));
      d_cs_.setColor(AXIS_TEXT_COLOR, new Color(0xCCCCCC));
      d_cs_.setColor(ORIGIN2D_COLOR, new Color(0.65f, 0.65f, 0.65f));
      d_cs_.setColor(SNAP_TO_GRID_COLOR, new Color(0x61667F));
      d_cs_.setColor(SNAP_TO_POINTS_COLOR, new Color(0x898FA9));

      d_cs_.setColor(TOOL_COLOR, new Color(0.251f, 0.251f, 1f));
      d_cs_.setColor(TOOL_GUIDES_COLOR, new Color(0.376f, 0.722f, 1f));
      d_cs_.setColor(SNAP_POINT_COLOR, Color.BLUE.brighter());

      d_cs_.setColor(BOUNDARY_COLOR, Color.WHITE);
  }

  public void store(Properties d_props_) {
    // Copies the listener list first so that removing listeners cannot disturb the iteration.
    for(ColorChangedListener l : new ArrayList<ColorChangedListener>(getListeners()))
      removeColorChangedListener(l);

    // remove the built-in schemes, so they don't get stored
    removeScheme(d_blackBackground.getName());
    removeScheme(d_whiteBackground.getName());
    removeScheme(DEFAULT.getName());
    super.store(d_props_);
  }

}
