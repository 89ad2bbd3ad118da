/*
 * A Swing dialog lets the user pick a texture from a texture database, preview it scaled and
 * tiled, edit its width and height in the application's length unit, import image files and delete
 * textures. The constructor fills the left-hand IconsPanel with a null "no texture" entry followed
 * by the database's texture names in sorted order. That panel shows them either as a JList or as a
 * grid of icon buttons, depending on a stored preference. Selecting an entry in either view calls
 * setChoice, which stores d_choice, enables or disables the remove button, and refreshes the
 * preview, tiled and detail tabs. Images are fetched through a per-dialog map of CachedTex objects
 * that hold the decoded image by soft reference, so memory pressure can reclaim them and they are
 * reloaded on demand. getTexture() hands back a copy of the choice carrying the edited dimensions.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.TextureDBMgr;
import eltabex.domain.texture.Texture;
import eltabex.domain.texture.TextureInfo;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiAction;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiDialog;
import melvotra.gui.guiDoubleField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.io.ExampleFileFilter;
import melvotra.units.UnitDouble;

/**
 * A dialog for modifying texture selections and settings.
 *
 */
public class TextureDlg extends guiDialog {

    /**
     * Preference key under which the chosen view is stored; its two values, LIST_OPTION and
     * ICONS_OPTION, also serve as the CardLayout card names.
     */
    public static String TEXTURE_DLG_VIEW = "TextureDlg.View";
    public static String LIST_OPTION = "list option";
    public static String ICONS_OPTION = "icons option";

    public static String NO_TEXTURE_STR = Intl.__("<No Texture>");

    /**
     * Image drawn for the null entry, read once when the class loads; it is null if loadImg fails.
     */
    public static final BufferedImage NO_TEX_IMG = loadImg("eltabex/icons/no16.gif");

    /**
     * Reads an image from the system class path; an IOException is printed and null is returned
     * instead of being thrown.
     */
    private static BufferedImage loadImg(String filename) {
        try {
            return ImageIO.read(ClassLoader.getSystemResource(filename));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     * One icon instance is shared by the list renderer and by every TextureButton; each sets the
     * image immediately before painting, so the icon carries no per-entry state.
     */
    private ThumbnailIcon d_icon = new ThumbnailIcon();
    private final TextureDBMgr d_texDB;

    /**
     * The current selection, where null means "no texture"; both preview panels read it directly
     * while painting.
     */
    private TextureInfo d_choice;

    private final guiPanel d_preview;
    private final guiPanel d_tiled;

    private final DimPanel d_dim;
    private final IconsPanel d_iconsPanel;
    private final JButton d_removeBtn;

    /**
     * init may be null, meaning the dialog opens with no texture chosen.
     */
    public TextureDlg(JDialog dlg, TextureDBMgr texDB, TextureInfo init) {
        super(dlg, Intl.__("Textures"), BUTTON_OK | BUTTON_CANCEL);
        setResizable(true);

        d_choice = init;
        d_texDB = texDB;

        d_preview = new ImagePanel();
        d_preview.setPreferredSize(new Dimension(200, 300));

        d_tiled = new TiledPanel();
        d_tiled.setPreferredSize(new Dimension(200, 300));

        // The unit system's length unit is used both to display and to read back the width and
        // height in the Details tab.
        EltaBex pySim = EltaBex.getApp_2();
        UnitSystem uSys = pySim.getUnitSystem();

        d_dim = new DimPanel(uSys.getLengthUnit());

        JTabbedPane jtp = new JTabbedPane();
        jtp.setTabPlacement(JTabbedPane.BOTTOM);
        jtp.add(Intl.__("Image"), d_preview);
        jtp.add(Intl.__("Tiled"), d_tiled);
        jtp.add(Intl.__("Details"), d_dim);

        d_removeBtn = new JButton(new RemoveAction());

        JButton importBtn = new JButton(new ImportAction());

        // d_dim and d_removeBtn must already exist here, because building IconsPanel shows its
        // view, and the list view calls back into setChoice, which touches both of them.
        d_iconsPanel = new IconsPanel();

        // first entry stands for "no texture"
        d_iconsPanel.addTexture(null);

        // The TreeSet sorts the names alphabetically and is a separate collection, so calling
        // removeTexture inside the loop does not alter the set being iterated.
        Set<String> names = new TreeSet<String>(d_texDB.getDatabase().names());
        for (String texname : names) {
            CachedTex tex = getTexture(texname);
            // Textures that report themselves invalid are dropped from both the cache and the
            // database, not merely hidden.
            if (tex.get().isValid()) {
                // Each entry is a new TextureInfo built from the stored default, so edits in the
                // dialog do not write into the database's own object.
                d_iconsPanel.addTexture(new TextureInfo(d_texDB.getDatabase().getDefaultInfo(texname)));
            } else {
                removeTexture(texname);
            }
        }

        d_iconsPanel.setPreferredSize(new Dimension(200, 400));

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, d_iconsPanel, jtp);

        Container content = super.getDialogPane();
        content.setLayout(new GridBagLayout());

        int none = GridBagConstraints.NONE;
        int b = GridBagConstraints.BOTH;

        GridBagUtil.add(content, splitPane, 0, 0, 2, 1, 0, 0, 0, 0, b, 1.0, 1.0);
        GridBagUtil.add(content, importBtn, 0, 1, 1, 1, 12, 12, 0, 0, none, 0.0, 0.0);
        GridBagUtil.add(content, d_removeBtn, 1, 1, 1, 1, 12, 6, 0, 0, none, 0.0, 0.0);

        // In list view, each addTexture rebuilt the JList, and that reset the choice to null; this
        // call restores the caller's initial selection and fills the tabs for it.
        setChoice(init);
    }

    /**
     * The choice is accepted when it is null or still names a valid texture. Otherwise the user is
     * told, the selection is cleared and false is returned; DimPanel's Save Defaults also relies
     * on this check.
     */
    public boolean validateData() {
        super.validateData();

        TextureInfo ti = getTexture();
        if (ti != null) {
            String id = ti.getTexID();
            CachedTex tex = getTexture(id);
            // tex is null when the database no longer holds a texture under this id.
            if (tex == null || !tex.get().isValid()) {
                guiDialog.showInvalidEntryMessage(this, Intl.__("Requested texture not available."));
                setChoice(null);
                return false;
            }
        }

        return true;
    }

    /**
     * Both preview panels read d_choice in paintComponent, so a repaint is enough to refresh them;
     * the details tab must be re-initialized explicitly.
     */
    private void updateView() {
        d_preview.repaint();
        d_tiled.repaint();

        if (d_choice != null) {
            d_dim.init(d_choice);
        } else {
            d_dim.initBoring();
        }
    }

    /**
     * Every selection change goes through here, so the remove button and all three tabs stay in
     * step with d_choice.
     */
    private void setChoice(TextureInfo choice) {
        d_choice = choice;
        d_removeBtn.setEnabled(d_choice != null);
        updateView();
    }

    /**
     * Returns a new TextureInfo built from the choice, with width and height taken from the
     * Details fields in the display unit; returns null when no texture is chosen.
     */
    public TextureInfo getTexture() {
        if (d_choice != null) {
            TextureInfo ti = new TextureInfo(d_choice);
            ti.setWidth(d_dim.getUDWid());
            ti.setHeight(d_dim.getUDHt());
            return ti;
        }

        return null;
    }

    /**
     * Owns d_textures, the ordered list of entries, and rebuilds whichever view is visible from
     * it; the radio buttons switch between the two cards.
     */
    private class IconsPanel extends guiPanel {

        /**
         * Index 0 holds null for "no texture"; the later entries are in insertion order (sorted
         * names, then imports).
         */
        private Vector<TextureInfo> d_textures = new Vector<TextureInfo>();

        private final guiRadioButton d_listBtn;
        private final guiRadioButton d_iconsBtn;
        private final CardLayout d_cards;
        private final guiPanel d_cardPanel;

        private final ListPanel d_listPanel;
        private final FlowPanel d_flowPanel;

        public IconsPanel() {
            d_listPanel = new ListPanel();
            d_flowPanel = new FlowPanel();

            d_listBtn = new guiRadioButton(Intl.__("List"));
            d_iconsBtn = new guiRadioButton(Intl.__("Icons"));

            // The group makes the List and Icons buttons mutually exclusive.
            new guiButtonGroup(new AbstractButton[]{d_listBtn, d_iconsBtn});

            ActionListener list = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateSelectedPanel();
                }
            };
            d_listBtn.addActionListener(list);
            d_iconsBtn.addActionListener(list);

            JScrollPane listScroll = new JScrollPane(d_listPanel);

            // On every resize, this computes a preferred size for the icon grid that fits the
            // viewport width, so FlowLayout wraps rows and only vertical scrolling is needed.
            JScrollPane flowScroll = new JScrollPane(d_flowPanel) {

                public void setBounds(int x, int y, int width, int height) {
                    super.setBounds(x, y, width, height);

                    // numButtons counts the entries in d_textures, not the components, so the grid
                    // is sized for the full list.
                    int numButtons = d_textures.size();
                    int hGap = ((FlowLayout) d_flowPanel.getLayout()).getHgap();
                    int vGap = ((FlowLayout) d_flowPanel.getLayout()).getVgap();
                    int flowPanelMaxWidth = width;
                    int flowPanelWidth = 0;
                    int flowPanelHeight = 0;

                    //----- TEST HEIGHT NEEDS WITHOUT SCROLL BAR -----

                    int buttonWidth = 0;
                    int buttonHeight = 0;

                    // Every TextureButton has the same preferred size, so the first button's size
                    // stands for all of them; with no buttons, the size stays 0 and the FlowLayout
                    // gap alone sets the column count.
                    if (d_flowPanel.getComponentCount() != 0) {
                        Component c = d_flowPanel.getComponent(0);
                        Dimension d = c.getPreferredSize();

                        buttonWidth = (int) d.getWidth();
                        buttonHeight = (int) d.getHeight();
                    }

                    // For example, a width of 200, the default gap of 5 and 36-pixel buttons give
                    // (200 - 5) / 41 = 4 columns; at least one column is kept, even when the
                    // viewport is narrower than a button.
                    int cols = (flowPanelMaxWidth - hGap) / (buttonWidth + hGap);
                    if (cols < 1) {
                        cols = 1;
                    }

                    // This is a ceiling division: 10 buttons in 4 columns give 10 / 4 = 2, and the
                    // remainder bumps it to 3 rows.
                    int rows = numButtons / cols;
                    if (rows * cols != numButtons) {
                        rows++;
                    }

                    // The height is the rows plus one gap above each row and one below the last,
                    // e.g. 3 × 36 + 4 × 5 = 128.
                    flowPanelHeight = rows * buttonHeight + (rows + 1) * vGap;
                    if (flowPanelHeight > height) {
                        // this means a scrollbar - shrink panel to accomodate
                        // the scrollbar:
                        flowPanelMaxWidth = width - getVerticalScrollBar().getPreferredSize().width;

                        // The width lost to the scrollbar may drop a column, which can add a row,
                        // so the row count and height are recomputed.
                        cols = (flowPanelMaxWidth - hGap) / (buttonWidth + hGap);
                        if (cols < 1) {
                            cols = 1;
                        }

                        rows = numButtons / cols;
                        if (rows * cols != numButtons) {
                            rows++;
                        }

                        flowPanelHeight = rows * buttonHeight + (rows + 1) * vGap;
                    }
                    // The width is built from the final column count, so the panel never exceeds
                    // the viewport; the horizontal bar is disabled below.
                    flowPanelWidth = cols * buttonWidth + (cols + 1) * hGap;

                    d_flowPanel.setPreferredSize(new Dimension(flowPanelWidth, flowPanelHeight));
                }
            };
            flowScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            //-----

            d_cards = new CardLayout(0, 0);
            d_cardPanel = new guiPanel(d_cards);

            d_cardPanel.add(listScroll, LIST_OPTION);
            d_cardPanel.add(flowScroll, ICONS_OPTION);
            d_cards.addLayoutComponent(listScroll, LIST_OPTION);
            d_cards.addLayoutComponent(flowScroll, ICONS_OPTION);

            setLayout(new GridBagLayout());

            int none = GridBagConstraints.NONE;
            int b = GridBagConstraints.BOTH;

            GridBagUtil.add(this, d_listBtn, 0, 0, 1, 1, 6, 6, 0, 0, none, 0.0, 0.0);
            GridBagUtil.add(this, d_iconsBtn, 1, 0, 1, 1, 6, 6, 0, 6, none, 0.0, 0.0);
            GridBagUtil.add(this, d_cardPanel, 0, 1, 2, 1, 12, 6, 6, 6, b, 1.0, 1.0);

            // Restores the last chosen view. With no stored value it defaults to list; any value
            // other than LIST_OPTION selects icons.
            String viewPref = EltaBex.getApp_2().getPreference(TEXTURE_DLG_VIEW);
            if (viewPref == null) {
                viewPref = LIST_OPTION;
            }
            boolean isList = viewPref.equals(LIST_OPTION);
            if (isList) {
                d_listBtn.setSelected(true);
            } else {
                d_iconsBtn.setSelected(true);
            }

            // This also writes the preference back, because the show methods store it.
            updateSelectedPanel();
        }

        private void updateSelectedPanel() {
            if (d_listBtn.isSelected()) {
                showAsList();
            } else {
                showAsIcons();
            }
        }

        /**
         * Only the visible view is rebuilt; the hidden one is rebuilt from d_textures when it is
         * switched to.
         */
        public void addTexture(TextureInfo ti) {
            d_textures.add(ti);
            if (d_listBtn.isSelected()) {
                d_listPanel.setupList(d_textures);
            } else {
                d_flowPanel.setupIcons(d_textures);
            }
        }

        /**
         * Deletes the entry from this list, the image cache and the database, rebuilds the visible
         * view, then clears the selection.
         */
        public void removeTex(TextureInfo ti) {
            d_textures.remove(ti);
            removeTexture(ti.getTexID());
            if (d_listBtn.isSelected()) {
                d_listPanel.setupList(d_textures);
            } else {
                d_flowPanel.setupIcons(d_textures);
            }
            setChoice(null);
            repaint();
        }

        /**
         * Rebuilds the list, flips the card and saves the preference. The rebuild also clears the
         * dialog's selection.
         */
        public void showAsList() {
            d_listPanel.setupList(d_textures);

            d_cards.show(d_cardPanel, LIST_OPTION);

            EltaBex.getApp_2().setPreference(TEXTURE_DLG_VIEW, LIST_OPTION);
        }

        public void showAsIcons() {
            d_flowPanel.setupIcons(d_textures);

            d_cards.show(d_cardPanel, ICONS_OPTION);

            EltaBex.getApp_2().setPreference(TEXTURE_DLG_VIEW, ICONS_OPTION);
        }
    }

    /**
     * Shows entries by name in a JList that is replaced wholesale on each rebuild.
     */
    private class ListPanel extends guiPanel {

        private Vector<TextureInfo> d_texList = new Vector<TextureInfo>();
        private JList d_selList = new JList();

        public ListPanel() {
            super(new GridBagLayout());
        }

        /**
         * Keeps a reference to the caller's vector rather than a copy, so the selection listener
         * sees later additions and removals.
         */
        private void setupList(Vector<TextureInfo> textures) {
            d_texList = textures;

            Vector texNames = new Vector();
            for (TextureInfo texInfo : d_texList) {
                String fn;
                if (texInfo != null) {
                    fn = texInfo.getTexID();
                } else {
                    fn = Intl.__("no texture");
                }
                texNames.add(fn);
            }

            // Swapping in a new JList, instead of changing the model, drops the old listener along
            // with the old list.
            remove(d_selList);
            d_selList = new JList(texNames);

            d_selList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Maps the selected name back to its TextureInfo by walking d_texList. The leading
            // null entry sets the choice to null, and a later entry whose id matches overrides
            // that and stops the loop.
            d_selList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent lse) {
                    String textureName = (String) d_selList.getSelectedValue();

                    for (TextureInfo ti : d_texList) {
                        if (ti == null) {
                            setSelectedTexture(null);
                        } else if (textureName == ti.getTexID()) {
                            setSelectedTexture(ti);
                            break;
                        }
                    }
                }
            });
            d_selList.setCellRenderer(new TextureListCellRenderer());

            int w = GridBagConstraints.WEST;
            int b = GridBagConstraints.BOTH;

            GridBagUtil.add(this, d_selList, 0, 0, 1, 1, 0, 0, 0, 0, b, 1.0, 1.0, w);

            // A fresh list has no selection, so the dialog's choice is cleared to match.
            setSelectedTexture(null);
        }

        private void setSelectedTexture(TextureInfo ti) {
            TextureDlg.this.setChoice(ti);
        }
    }

    /**
     * For an id with a cached texture, shows its image and the id. For anything else, such as the
     * "no texture" label or a null value, it shows NO_TEX_IMG and a bold NO_TEXTURE_STR.
     */
    private class TextureListCellRenderer extends DefaultListCellRenderer {

        private final Font d_plain = new Font("Sans Serif", Font.PLAIN, 11);
        private final Font d_bold = new Font("Sans Serif", Font.BOLD, 11);

        public TextureListCellRenderer() {
        }

        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {

            if (value != null) {
                String id = (String) value;

                CachedTex texture = getTexture(id);
                if (texture != null) {
                    BufferedImage image = texture.getThumbnail();
                    d_icon.setImage(image);
                    // The superclass call sets the colors and font for the selection state, and it
                    // clears the icon for non-Icon values, so setIcon and setText must come after
                    // it.
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    this.setIcon(d_icon);
                    this.setText(id);

                    return this;
                }
            }

            d_icon.setImage(NO_TEX_IMG);
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            this.setIcon(d_icon);

            this.setFont(d_bold);
            this.setText(NO_TEXTURE_STR);

            return this;
        }
    }

    /**
     * Lays out one TextureButton per entry, left-aligned; its preferred size is set by
     * flowScroll's setBounds.
     */
    private class FlowPanel extends guiPanel {

        private Vector<TextureInfo> d_texList = new Vector<TextureInfo>();

        public FlowPanel() {
            super(new FlowLayout(FlowLayout.LEFT));
        }

        /**
         * Unlike setupList, rebuilding the icons leaves the current choice untouched.
         */
        private void setupIcons(Vector<TextureInfo> textures) {
            d_texList = textures;

            removeAll();

            for (TextureInfo texInfo : d_texList) {
                TextureButton button = new TextureButton(texInfo);
                add(button);
            }
        }

        private void setSelectedTexture(TextureInfo ti) {
            TextureDlg.this.setChoice(ti);
        }
    }

    /**
     * The Details tab shows the chosen texture's name, width and height in d_uLen, and is disabled
     * when nothing is chosen. Its Save Defaults button stores the edited dimensions as the
     * database default for that texture.
     */
    private class DimPanel extends guiPanel implements ActionListener {

        /**
         * The id shown in the title, used as the database key when saving defaults; it is null in
         * the empty state.
         */
        private String d_curTexName = null;
        private final Unit d_uLen;

        private final guiDoubleField d_wid = new guiDoubleField();
        private final guiDoubleField d_ht = new guiDoubleField();

        private final guiLabel d_title;
        private final guiLabel d_uLabWid;
        private final guiLabel d_uLabHt;

        public DimPanel(Unit dispUnit) {
            d_uLen = dispUnit;

            // GridBagLayout falls back to minimum sizes when space is short, so pinning them to
            // the preferred size keeps the number fields from collapsing.
            d_wid.setMinimumSize(d_wid.getPreferredSize());
            d_ht.setMinimumSize(d_ht.getPreferredSize());

            d_uLabWid = new guiLabel();
            d_uLabHt = new guiLabel();

            d_title = new guiLabel();
            d_title.setFont(new Font("Sans Serif", Font.BOLD, 11));

            JButton saveDef = new JButton(Intl.__("Save Defaults") + "...");
            saveDef.addActionListener(this);

            guiLabel labName = new guiLabel(Intl.__("Name") + ":");
            guiLabel labWid = new guiLabel(Intl.__("Width") + ":");
            guiLabel labHt = new guiLabel(Intl.__("Height") + ":");

            setLayout(new GridBagLayout());

            int w = GridBagConstraints.WEST;
            int cen = GridBagConstraints.CENTER;
            int none = GridBagConstraints.NONE;
            int b = GridBagConstraints.BOTH;
            int h = GridBagConstraints.HORIZONTAL;

            int r = 0;
            GridBagUtil.add(this, labName, 0, r, 1, 1, 12, 12, 12, 12, none, 0.0, 0.0, w);
            GridBagUtil.add(this, d_title, 1, r, 2, 1, 12, 0, 12, 12, h, 0.0, 0.0, w);
            r++;
            GridBagUtil.add(this, labWid, 0, r, 1, 1, 0, 12, 6, 12, none, 0.0, 0.0, w);
            GridBagUtil.add(this, d_wid, 1, r, 1, 1, 0, 0, 6, 6, none, 0.0, 0.0, w);
            GridBagUtil.add(this, d_uLabWid, 2, r, 1, 1, 0, 0, 6, 0, none, 0.0, 0.0, w);
            r++;
            GridBagUtil.add(this, labHt, 0, r, 1, 1, 0, 12, 12, 12, none, 0.0, 0.0, w);
            GridBagUtil.add(this, d_ht, 1, r, 1, 1, 0, 0, 12, 6, none, 0.0, 0.0, w);
            GridBagUtil.add(this, d_uLabHt, 2, r, 1, 1, 0, 0, 12, 0, none, 0.0, 0.0, w);
            Component glue = Box.createGlue();
            r++;
            GridBagUtil.add(this, glue, 0, r, 3, 1, 0, 0, 0, 0, b, 1.0, 1.0);
            r++;
            GridBagUtil.add(this, saveDef, 0, r, 3, 1, 12, 12, 12, 12, none, 0.0, 0.0, cen);
        }

        /**
         * Empty state used when d_choice is null: zero dimensions, a "no texture" title, and the
         * panel disabled.
         */
        public void initBoring() {
            setEnabled(false);
            d_curTexName = null;
            d_title.setText(Intl.__("no texture"));
            d_wid.setValue(0.0);
            d_ht.setValue(0.0);
            d_uLabWid.setText(d_uLen.toString());
            d_uLabHt.setText(d_uLen.toString());
        }

        /**
         * Fills the fields with each dimension read in the display unit d_uLen, whatever unit the
         * TextureInfo stores it in.
         */
        public void init(TextureInfo tex) {
            setEnabled(true);
            String name = tex.getTexID();
            d_curTexName = name;

            d_title.setText(name);
            UnitDouble wid = tex.getWidth();
            UnitDouble ht = tex.getHeight();
            wid.getUnit();
            ht.getUnit();
            d_wid.setValue(wid.getValue(d_uLen));
            d_ht.setValue(ht.getValue(d_uLen));
            d_uLabWid.setText(d_uLen.toString());
            d_uLabHt.setText(d_uLen.toString());
        }

        /**
         * Pairs the field's current number with the display unit; the cast expects the field to
         * hold a Double.
         */
        public UnitDouble getUDWid() {
            return new UnitDouble((Double) d_wid.getValue(), d_uLen);
        }

        public UnitDouble getUDHt() {
            return new UnitDouble((Double) d_ht.getValue(), d_uLen);
        }

        /**
         * After a yes, the dialog's validateData runs first and may clear the choice. Then a copy
         * of the stored default gets the edited width and height, and is written back under
         * d_curTexName, so the other default fields are kept.
         */
        public void actionPerformed(ActionEvent e) {
            String msg = Intl.__("Use current settings as default\nfor this texture?");
            String title = Intl.__("Set Defaults");

            int choice = JOptionPane.showConfirmDialog(TextureDlg.this, msg, title, JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
                if (validateData()) {
                    TextureInfo def = d_texDB.getDatabase().getDefaultInfo(d_curTexName);
                    TextureInfo ti = new TextureInfo(def);
                    ti.setWidth(getUDWid());
                    ti.setHeight(getUDHt());
                    d_texDB.setDefaultInfo(d_curTexName, ti);
                }
            }
        }
    }

    /**
     * Draws the chosen texture scaled down to fit and centered. Since sx and sy start at 1, the
     * scale never exceeds 1 and small images keep their natural size.
     */
    private class ImagePanel extends guiPanel {

        /**
         * Holds a strong reference to the last image drawn, so the soft reference in CachedTex
         * cannot lose it between repaints of the same texture.
         */
        private CachedTex last = null;
        private BufferedImage img = null;

        public ImagePanel() {
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;

            Rectangle visrect = this.getBounds();

            if (d_choice != null) {

                String id = d_choice.getTexID();

                CachedTex tex = getTexture(id);

                // Comparing the CachedTex objects by identity works because getTexture returns the
                // same cached object for a given id; a change of choice or a missing image
                // triggers a reload.
                if (last != tex || img == null) {
                    last = tex;
                    img = tex.getFull();
                }

                // img is null when the texture yields no image, and then nothing is drawn.
                if (img == null) {
                    return;
                }

                int wid = img.getWidth();
                int ht = img.getHeight();

                Border b = this.getBorder();
                Insets insets = new Insets(0, 0, 0, 0);
                if (b != null) {
                    insets = b.getBorderInsets(this);
                }

                double sx = 1;
                double sy = 1;

                sx = Math.min(sx, (double) this.getWidth() / (double) wid);
                sy = Math.min(sy, (double) this.getHeight() / (double) ht);

                // For example, a 400×300 image in a 200×300 panel gives sx = 0.5 and sy = 1, so
                // the scale is 0.5 and the image is drawn at 200×150.
                double scale = Math.min(sx, sy);

                double swid = scale * wid;
                double sht = scale * ht;

                // Continuing the example, tx = max(0, 0) = 0 and ty = (300 − 150) / 2 = 75; the
                // max keeps the offset from going negative.
                double tx = Math.max(0, (this.getWidth() - swid) / 2);
                double ty = Math.max(0, (this.getHeight() - sht) / 2);

                // With translate before scale, image points are scaled first and then shifted by
                // (tx, ty) in panel coordinates.
                AffineTransform xform = new AffineTransform();
                xform.translate(tx, ty);
                xform.scale(scale, scale);

                g2d.drawImage(img, xform, this);
            } else {

                FontMetrics fm = g2d.getFontMetrics();

                String str = Intl.__("No Texture");
                Rectangle2D bnds = fm.getStringBounds(str, g2d);

                // Centers the message on the panel using its measured string bounds.
                int x = (visrect.width / 2) - (int) (bnds.getWidth() / 2);
                int y = (visrect.height / 2) - (int) (bnds.getHeight() / 2);

                g2d.setColor(Color.BLACK);
                g2d.drawString(str, x, y);
            }
        }
    }

    /**
     * Repeats the chosen texture at its natural size from the top-left corner until the panel is
     * covered; tiles at the edges are clipped.
     */
    private class TiledPanel extends guiPanel {

        private CachedTex last = null;
        private BufferedImage img = null;

        public TiledPanel() {
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;

            Rectangle visrect = this.getBounds();
            if (d_choice != null) {

                String id = d_choice.getTexID();

                CachedTex tex = getTexture(id);

                // Same reload rule as ImagePanel: the image is fetched again only when the cached
                // texture object changes or no image is held.
                if (last != tex || img == null) {
                    last = tex;
                    img = tex.getFull();
                }

                if (img == null) {
                    return;
                }

                int wid = img.getWidth();
                int ht = img.getHeight();

                // Ceiling division on each axis. For a 200-pixel-wide panel and a 64-pixel tile,
                // (200 + 63) / 64 = 4 columns cover 256 pixels.
                int tx = (visrect.width + wid - 1) / wid;
                int ty = (visrect.height + ht - 1) / ht;

                Border b = this.getBorder();
                Insets insets = new Insets(0, 0, 0, 0);
                if (b != null) {
                    insets = b.getBorderInsets(this);
                }

                for (int i = 0; i < tx; i++) {
                    for (int j = 0; j < ty; j++) {
                        g2d.drawImage(img, null, i * wid, j * ht);
                    }
                }
                return;
            } else {
                FontMetrics fm = g2d.getFontMetrics();

                String str = Intl.__("No Texture");
                Rectangle2D bnds = fm.getStringBounds(str, g2d);

                int x = (visrect.width / 2) - (int) (bnds.getWidth() / 2);
                int y = (visrect.height / 2) - (int) (bnds.getHeight() / 2);

                g2d.setColor(Color.BLACK);
                g2d.drawString(str, x, y);
            }
        }
    }

    /**
     * Opens a multi-select file chooser limited to image extensions, starting in the directory
     * stored under the PSM file key. Each chosen file not already in the database is added and
     * shown in the list, and the first new texture becomes the selection.
     */
    private class ImportAction extends guiAction {

        public ImportAction() {
            super(Intl.__("Import") + "...");
        }

        public void actionPerformed(ActionEvent e) {
            EltaBex pySim = EltaBex.getApp_2();

            JFileChooser jfc = new JFileChooser();

            ExampleFileFilter allFilter
                    = new ExampleFileFilter(
                    new String[]{"bmp", "gif", "jpg", "jpeg", "png"},
                    "All Supported Formats");
            ExampleFileFilter bmpFilter
                    = new ExampleFileFilter(
                    new String[]{"bmp"},
                    "Windows Bitmap");
            ExampleFileFilter gifFilter
                    = new ExampleFileFilter(
                    new String[]{"gif"},
                    "Graphics Interchange Format");
            ExampleFileFilter jpegFilter
                    = new ExampleFileFilter(
                    new String[]{"jpg", "jpeg"},
                    "JPEG File Interchange Format");
            ExampleFileFilter pngFilter
                    = new ExampleFileFilter(
                    new String[]{"png"},
                    "Portable Network Graphics");

            jfc.addChoosableFileFilter(allFilter);
            jfc.addChoosableFileFilter(bmpFilter);
            jfc.addChoosableFileFilter(gifFilter);
            jfc.addChoosableFileFilter(jpegFilter);
            jfc.addChoosableFileFilter(pngFilter);
            jfc.setFileFilter(allFilter);
            jfc.setCurrentDirectory(pySim.getLastDir("File.lastDir.PSMFile"));
            jfc.setMultiSelectionEnabled(true);

            int option = jfc.showOpenDialog(TextureDlg.this);
            if (option == JFileChooser.APPROVE_OPTION) {
                pySim.getMediator();

                TextureInfo newSel = null;

                File[] texfiles = jfc.getSelectedFiles();
                // One try covers the whole loop, so an exception stops the files that remain.
                // Textures added before the failure stay in the database and in the list.
                try {

                    for (int i = 0; i < texfiles.length; i++) {
                        // Duplicates are reported one by one and skipped.
                        if (d_texDB.contains(texfiles[i])) {
                            JOptionPane.showMessageDialog(
                                    TextureDlg.this,
                                    Intl.__("Ignoring existing texture") + ": "
                                    + "\"" + texfiles[i].getName() + "\"",
                                    Intl.__("Duplicate Texture"),
                                    JOptionPane.WARNING_MESSAGE);
                        } else {
                            TextureInfo texinfo = d_texDB.addToDB(texfiles[i]);
                            d_iconsPanel.addTexture(texinfo);
                            if (newSel == null) {
                                newSel = texinfo;
                            }
                        }
                    }

                } catch (Exception ioe) {
                    ioe.printStackTrace();
                    JOptionPane.showMessageDialog(
                            TextureDlg.this,
                            ioe.getMessage(),
                            Intl.__("Error importing texture"),
                            JOptionPane.ERROR_MESSAGE);
                }
                // When any file was chosen, the selection moves to the first import that
                // succeeded, or to null if every file was a duplicate or the first one failed.
                if (texfiles.length > 0) {
                    setChoice(newSel);
                }
            }
        }
    }

    /**
     * After a confirmation, deletes the chosen texture from the database through removeTex; with
     * no choice, nothing happens.
     */
    private class RemoveAction extends guiAction {

        public RemoveAction() {
            super(Intl.__("Remove") + "...");
        }

        public void actionPerformed(ActionEvent e) {

            if (d_choice != null) {
                String id = d_choice.getTexID();
                String msg = Intl.__("Permanently remove") + " " + id + "?";
                String title = Intl.__("Remove Texture");

                if (JOptionPane.showConfirmDialog(null, msg, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    d_iconsPanel.removeTex(d_choice);
                }
            }
        }
    }


    /**
     * ImageIcon that always reports 32×32 and paints whatever image it holds scaled to fit that
     * box, centered and keeping its aspect ratio.
     */
    private static class ThumbnailIcon extends ImageIcon implements ImageObserver {

        private int d_width = 32;
        private int d_height = 32;

        /**
         * Returns the height of the icon.
         */
        public int getIconHeight() {
            return d_height;
        }

        /**
         * Returns the width of the icon.
         */
        public int getIconWidth() {
            return d_width;
        }

        /**
         * Paint the icon.
         */
        public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
            // The cast expects a BufferedImage, which is what every caller supplies (CachedTex
            // images and NO_TEX_IMG).
            BufferedImage bi = (BufferedImage) getImage();

            double width = bi.getWidth();
            double height = bi.getHeight();
            double scaleX = ((double) d_width) / width;
            double scaleY = ((double) d_height) / height;
            // The smaller ratio keeps the aspect ratio: a 64×32 image gives scaleX = 0.5 and
            // scaleY = 1, so it is drawn at 32×16.
            double scale = scaleX < scaleY ? scaleX : scaleY;
            // The offsets are divided by scale because the transform below applies the translation
            // before scaling. For the 64×32 case, ty = (y + 8) / 0.5, which lands at y + 8 on
            // screen.
            double tx = (x + (d_width - (width * scale)) / 2) / scale;
            double ty = (y + (d_height - (height * scale)) / 2) / scale;

            AffineTransform at = new AffineTransform();
            at.scale(scale, scale);
            at.translate(tx, ty);

            ((Graphics2D) g).drawImage(bi, at, this);
        }

        /**
         * Returning false tells the AWT image pipeline that this observer wants no further
         * updates.
         */
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
            return false;
        }
    }

    /**
     * Holds one CachedTex per texture id for the dialog's lifetime; entries leave only through
     * removeTexture.
     */
    private final Map<String, CachedTex> d_texCacheMap = new HashMap<String, CachedTex>();

    /**
     * Returns the cached wrapper, creating and caching it on first use. When the database has no
     * texture for the id, null is returned and nothing is cached.
     */
    private CachedTex getTexture(String id) {
        CachedTex tex = d_texCacheMap.get(id);
        if (tex == null) {
            Texture texture = d_texDB.getDatabase().getTexture(id);
            if (texture == null) {
                return null;
            }
            tex = new CachedTex(texture);
            d_texCacheMap.put(id, tex);
        }
        return tex;
    }

    /**
     * Drops the texture from the cache and removes it from the database itself, so the deletion
     * outlives the dialog.
     */
    private void removeTexture(String id) {
        d_texCacheMap.remove(id);
        d_texDB.remove(id);
    }

    /**
     * Wraps a database Texture. The decoded image is held by soft reference, so the garbage
     * collector may clear it under memory pressure and getFull then decodes it again.
     */
    private static class CachedTex {

        private final Texture d_tex;

        private SoftReference<BufferedImage> d_texture = new SoftReference<BufferedImage>(null);
        private SoftReference<BufferedImage> d_thumbnail = new SoftReference<BufferedImage>(null);

        public CachedTex(Texture tex) {
            d_tex = tex;
        }

        /**
         * Reloads from the Texture and re-wraps the result whenever the soft reference has been
         * cleared or was never set.
         */
        public BufferedImage getFull() {
            BufferedImage img = d_texture.get();
            if (img == null) {
                img = d_tex.getBufferedImage();
                d_texture = new SoftReference<BufferedImage>(img);
            }
            return img;
        }

        /**
         * The full image serves as the thumbnail; ThumbnailIcon shrinks it while painting.
         */
        public BufferedImage getThumbnail() {
            BufferedImage img = getFull();
            return img;
        }

        public Texture get() {
            return d_tex;
        }
    }

    /**
     * One button per entry. Its preferred size is the 32×32 shared icon plus the border, so all
     * buttons match, which flowScroll's grid sizing relies on.
     */
    private class TextureButton extends JButton implements ActionListener {

        private TextureInfo d_ti;

        public TextureButton(TextureInfo ti) {
            d_ti = ti;

            if (ti != null) {
                setToolTipText(ti.getTexID());
            } else {
                setToolTipText(NO_TEXTURE_STR);
            }

            setIcon(d_icon);

            // Uses the smaller of the left and bottom insets on all sides; an inset of 2 gives a
            // 36×36 button.
            Insets insets = getBorder().getBorderInsets(this);
            int borderSize = Math.min(insets.left, insets.bottom);
            setPreferredSize(new Dimension(d_icon.getIconWidth() + 2 * borderSize,
                    d_icon.getIconHeight() + 2 * borderSize));

            addActionListener(this);
        }

        /**
         * Clicking selects this entry; the null entry clears the selection.
         */
        public void actionPerformed(ActionEvent e) {
            setChoice(d_ti);
        }

        /**
         * Because the icon is shared, its image must be set to this button's texture right before
         * the superclass paints it.
         */
        public void paintComponent(Graphics g) {
            if (d_ti != null) {
                d_icon.setImage(getTexture(d_ti.getTexID()).getThumbnail());
            } else {
                d_icon.setImage(NO_TEX_IMG);
            }

            super.paintComponent(g);
        }
    }
}
