package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import melvotra.gui.guiPanel;

/**
 * Scroll pane used as a frame around one editor panel held in a BorderLayout holder.
 */
public class PropPanel extends JScrollPane
{
  // constants
  public static final int BORDER_SIZE = 3;
  public static final int VERTICAL    = 0;
  public static final int HORIZONTAL  = 1;
  
  // fields
  private guiPanel d_holder;
  private guiPanel d_editorPanel;
  private int      d_orientation;
  
  public PropPanel(int orientation)
  {
    // No scrollbars are ever shown; the viewport only hosts the holder.
    super(VERTICAL_SCROLLBAR_NEVER, HORIZONTAL_SCROLLBAR_NEVER);
    setBorder(null);
    d_holder=new guiPanel(new BorderLayout());
    setViewportView(d_holder);
    d_orientation=orientation;
  }
  
  /**
   * Sets the main guiPanel which displays the properties.  This method 
   * manages the layout issues that arise from changing the panel.
   * @param p the new property guiPanel or null to remove it
   */
  public void setEditorPanel(guiPanel p)
  {
    // Setting the same panel again is a no-op, avoiding a needless relayout.
    if( d_editorPanel!=p ){
      if( d_editorPanel!=null )
        d_holder.remove(d_editorPanel);
      if( p!=null )
        d_holder.add(p, BorderLayout.CENTER);
      d_editorPanel=p;
      // After add or remove on a shown container, validate and repaint are needed to update the
      // screen.
      d_holder.validate();
      repaint();
    }
  }
  
  /**
   * Gets the main guiPanel which displays the properties
   * @return the property guiPanel or null if one has not been set
   */
  public guiPanel getEditorPanel()
  {
    return d_editorPanel;
  }
  
  /**
   * Returns 0 when no components are passed.
   */
  private static int getMaxWidth(JComponent...c)
  {
    int w=0;
    for( JComponent JComponent : c ){
      Dimension d=JComponent.getPreferredSize();
      if( d.width>w )
        w=d.width;
    }
    return w;
  }
  
  private static int getMaxHeight(JComponent...c)
  {
    int h=0;
    for( JComponent JComponent : c ){
      Dimension d=JComponent.getPreferredSize();
      if( d.height>h )
        h=d.height;
    }
    return h;
  }
  
  /**
   * Calculates the desired preferred size of this scroll pane based on the 
   * maximum preferred width/height of the list of components passed in.  If
   * orientation is currently HORIZONTAL, the height is grown to at least the
   * maximum height of the components.  Otherwise the width is grown to at least
   * the maximum width of the components.
   * @param components the list of components
   */
  public void calcPreferredSize(JComponent...components)
  {
    // Only grows the preferred size, never shrinks it, e.g. width 150 with components 120 and 200
    // gives 200. Any orientation but HORIZONTAL is handled as vertical.
    Dimension d=getPreferredSize();
    if( d_orientation==HORIZONTAL ){
      int h=getMaxHeight(components);
      d.height=Math.max(d.height, h);
    }
    else{
      int w=getMaxWidth(components);
      d.width=Math.max(d.width, w);
    }
    setPreferredSize(d);
  }
  
}
