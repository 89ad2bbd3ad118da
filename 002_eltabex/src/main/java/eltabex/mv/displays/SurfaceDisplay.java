/*
 * Mirrors a Surface's color and optional texture to a native renderer. updateTexImage resolves the
 * texture image through the application's texture database and caches a native image for it.
 * writeNativeData sends the color, followed by either a null marker or that image with the
 * texture's width and height. update re-resolves the texture and flags the mirror dirty.
 */
package eltabex.mv.displays;

import eltabex.EltaBex;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.texture.Texture;
import eltabex.domain.texture.TextureInfo;
import eltabex.geom.Geometry;

import melvotra.image.Image;
import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.NativeImage;
import melvotra.scene3d.nativebuffered.NativeImageMgr;

public class SurfaceDisplay extends ANativelyMirrored implements IObjectDisplay<Surface>
	{
	private final Surface d_surface;
	private NativeImage d_natImg;
	
	public SurfaceDisplay(Surface surface)
		{
		d_surface = surface;
		updateTexImage();
		
		this.nativeConstructed(SurfaceDisplay.class);
		}
	
	public void writeNativeData(INativeStream writer)
		{
		writer.writeFloats(d_surface.getColor().getComponents(new float[4]));
		
		TextureInfo ti = d_surface.getTextureInfo();
		// A null object is written when the surface has no texture info or its texture image could
		// not be resolved, and width and height are then left out.
		if (ti == null || d_natImg == null)
			writer.writeObject(null);
		else
			{
			writer.writeObject(d_natImg);
			writer.writeDoubles(new double[] {
				ti.getWidth().getValue(Geometry.LU),
				ti.getHeight().getValue(Geometry.LU) });
			}
		}
	
	public Class resolveNativeClass()
		{
		return SurfaceDisplay.class;
		}
		
	private Image getTexImage()
		{
		TextureInfo ti = d_surface.getTextureInfo();
		if (ti != null)
			{
			Texture tex = TextureInfo.getTexture(ti, EltaBex.getApp_2().getMediator().getTextureDB());
			return (tex != null) ? tex.getImage() : null;
			}
		else
			return null;
		}
		
	private void updateTexImage()
		{
		Image newImage = getTexImage();
		Image oldImage = (d_natImg == null) ? null : d_natImg.getBaseImage();
		// This is an identity comparison, so a new native image is fetched only when the resolved
		// image object differs, and a missing image clears it.
		if (oldImage != newImage)
			d_natImg = (newImage != null) ? NativeImageMgr.getImage(newImage) : null;
		}
		
	public void update()
		{
		updateTexImage();
		markNativeDirty();
		}
		
	public Surface getObject()
		{
		return d_surface;
		}
		
	public Object getSelectionObject()
		{
		return d_surface;
		}
	}
