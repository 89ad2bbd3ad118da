/*
 * A named surface with a display colour, an optional texture, a surface description that sets its
 * boundary behaviour, and a free-text note. The setters for colour, texture and note each fire
 * their own change event, while setSurfDesc fires a plain one. Setting the texture also drops the
 * cached icon. getIcon lazily renders the texture, scaled, into an icon held in a transient field.
 * The dependency snapshot records only the surface description.
 */
package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import eltabex.Intl;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.dependencies.IDependent;
import eltabex.domain.texture.Texture;
import eltabex.domain.texture.TextureInfo;

public class Surface extends NamedPyroObject implements IDependent{
    static final long serialVersionUID = 1;
    
    /**
     * Each is a distinct object, used only as an event key for changedEvt.
     */
    public static final Object EVT_TEXTURE = new Object();
    public static final Object EVT_COLOR = new Object(); 
    public static final Object EVT_FYI = new Object();
    
    /**
     * These are the names of the predefined surfaces; SurfaceManager creates surfaces under them
     * and matches names against them in isPredefined.
     */
    public static final String INERT = "INERT";    
    public static final String OPEN = "OPEN";
    public static final String MIRROR = "MIRROR";
    public static final String ADIABATIC = "ADIABATIC";
    
    private Color d_color;

    private TextureInfo d_texinfo;

    /**
     * Being transient, the icon is not serialized and comes back null, so getIcon rebuilds it
     * after loading.
     */
    private transient Icon d_icon = null;
    
    private ISurfDesc d_surfDesc = null;

    private String d_fyi;

    public Surface() {
        this(Intl.__("DEFAULT"));
    }

    public Surface(String name) {
        // The default colour is the same orange as the predefined INERT surface, with no texture
        // and an Inert description.
        this(name,new Color(255,204,102),null);
    }
    
    public Surface(String name, Color color, TextureInfo texInfo) {
        this(name,color,texInfo,new SurfDescStatic.Inert());
    }
    
    public Surface(String name, Color color, TextureInfo texInfo, ISurfDesc desc) {
        super(name);
        d_color = color;
        d_texinfo = texInfo;
        d_surfDesc = desc;
        // The note starts as an empty string rather than null, so toString prints "()".
        d_fyi = "";
    }
    
    /* Overridden Object Methods */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Surface)) return false;
        Surface s = (Surface)obj;
        if (!super.equals(obj) ||
                      !d_color.equals(s.d_color) ||
                      !(d_texinfo == null ? s.d_texinfo == null : d_texinfo.equals(s.d_texinfo)) ||
                      !d_surfDesc.equals(s.d_surfDesc)) return false;
        return true;
    }

    public Color getColor() {
        return d_color;
    }

    public void setColor(Color col) {
        // An equal colour leaves the surface untouched and fires no event.
        if (d_color.equals(col)) return;
        d_color = col;
        changedEvt(EVT_COLOR);
    }
    
    public void setSurfDesc(ISurfDesc desc) {
        d_surfDesc = desc;
        changedEvt();
    }
    
    public ISurfDesc getSurfDesc() {
        return d_surfDesc;
    }

    public TextureInfo getTextureInfo() {
        return d_texinfo;
    }

    public void setTexture(TextureInfo texinfo) {
        // The check is by reference, so an equal but distinct TextureInfo still replaces the
        // field, clears the icon and fires the event.
        if (d_texinfo == texinfo) return;
        d_texinfo = texinfo;
        invalidateIcon();
        changedEvt(EVT_TEXTURE);
    }

    public String getFYI() {
        return d_fyi;
    }

    public void setFYI(String fyi) {
        d_fyi = fyi;
        changedEvt(EVT_FYI);
    }

    private void invalidateIcon()
    {
        d_icon = null;
    }
    
    public Icon getIcon(int width, int height)
    {
        // The icon is built once and then reused. The width and height of later calls are ignored
        // until a texture change clears the cache.
        if (d_icon == null)
        {
            TextureInfo ti = getTextureInfo();
            // Without a texture, or without an owning domain whose texture database can be
            // searched, there is no icon. Null is returned and the build is tried again on the
            // next call.
            if (ti == null || getDomain() == null)
            {
                d_icon = null;
            }
            else
            {
                Texture tex = TextureInfo.getTexture(ti, getDomain().getTextureDB());   
                BufferedImage fullimage = tex.getBufferedImage();
                // This return skips caching, so a later call tries to build the icon again.
                if (fullimage == null) return null;
                
                /* We have to scale the image to fit the required dimensions, leaving a 1 pixel border */
                BufferedImage iconImage = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);

                /* Initialisations: */
                Graphics2D g2d = iconImage.createGraphics();
                AffineTransform xform = new AffineTransform();
                
                // Translating by one pixel and then scaling to width-2 by height-2 leaves a
                // one-pixel border. For example, a 16x16 icon of a 64x64 texture uses a factor of
                // 14/64 = 0.21875 on each axis and draws into pixels 1 to 14.
                xform.translate(1,1);
                xform.scale( (double)(width-2)/fullimage.getWidth(), (double)(height-2)/fullimage.getHeight() );
                
                g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING,      RenderingHints.VALUE_RENDER_QUALITY);
                // Filling with fully transparent black keeps the border see-through.
                g2d.setColor(new Color(0,0,0,0));
                g2d.fillRect(0, 0, width, height);
                g2d.drawImage(fullimage, xform, new ImageObserver(){
                    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                            return true;
                        }
                });
                g2d.dispose();
                d_icon = new ImageIcon(iconImage);
            }
        }
        return d_icon;
    }

    /**
     * Returns true if this Surface instance is one of the predefined types, e.g INERT, OPEN.
     * @return boolean true if this is a predefined Surface, false otherwise.
     */
    public boolean isPredefined() {
        // The test is by name only, so any surface named like a predefined one counts as
        // predefined.
        return SurfaceManager.isPredefined(this);
    }
    
    /* 'Dependent Object' support */
    public boolean takeDepSnapshot(DepSnapshot deps) {
        return deps.add(this, d_surfDesc);
    }
       
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Surface: ").append(getName()).append(" (").append(d_fyi).append(")");
        return sb.toString();
    }

    public boolean invokesMixFrac() {
        // The result comes straight from the description, so d_surfDesc must be set; the
        // constructors that do not take a description default it to Inert.
        return d_surfDesc.invokesMixFrac();
    }    

}
