/*
 * Mirrors a ModelImage to a native renderer. The constructor fetches a shared native image for the
 * model image's picture and registers the object. writeNativeData streams visibility, anchor and
 * reference points, scale distance, depth, opacity and the image. setVisible and update flag the
 * mirror dirty so that data is written again, and update swaps in a new native image only when the
 * picture object itself was replaced.
 */
package eltabex.mv.displays;

import javax.vecmath.Point2d;

import org.jscience.physics.units.Unit;

import eltabex.domain.texture.ModelImage;
import eltabex.geom.Geometry;

import melvotra.io.nativexfer.INativeStream;
import melvotra.scene3d.nativebuffered.IRenderable;
import melvotra.scene3d.nativebuffered.NativeImage;
import melvotra.scene3d.nativebuffered.NativeImageMgr;

public class ModelImageDisplay extends IRenderable implements IObjectDisplay<ModelImage>
	{
	private final ModelImage d_image;
	private NativeImage d_natImg;
	private boolean d_visible;
	
	public ModelImageDisplay(ModelImage image)
		{
		d_image = image;
		d_visible = true;
		d_natImg = NativeImageMgr.getImage(image.getImage());
		
		// Registration comes last, after every field, including the native image, has been
		// assigned.
		this.nativeConstructed(ModelImageDisplay.class);
		}
	
	public Class resolveNativeClass()
		{
		return ModelImageDisplay.class;
		}
	
	public void writeNativeData(INativeStream writer)
		{
		// The write order fixes the stream layout: flag, model anchor, image anchor, A, B, A-to-B
		// distance, z, opacity, then the image; model lengths are converted to Geometry.LU first.
		writer.writeBoolean(d_visible);
		
		Unit lu = Geometry.LU;
		Point2d anchorModel = d_image.getAnchorModel().getP2dValue(lu);
		Point2d anchorImage = d_image.getAnchorImage();
		writer.writeDoubles(new double[] {anchorModel.x, anchorModel.y});
		writer.writeDoubles(new double[] {anchorImage.x, anchorImage.y});
		
		Point2d pointA = d_image.getAImage();
		Point2d pointB = d_image.getBImage();
		writer.writeDoubles(new double[] {pointA.x, pointA.y});
		writer.writeDoubles(new double[] {pointB.x, pointB.y});
		
		double distab = d_image.getDistABModel().getValue(lu);
		writer.writeDouble(distab);
		
		writer.writeDouble(d_image.getZLocationModel().getValue(lu));
		
		writer.writeFloat(d_image.getOpacity());
		
		writer.write(d_natImg);
		}
	
	public ModelImage getObject()
		{
		return d_image;
		}
		
	public Object getSelectionObject()
		{
		return d_image;
		}
		
	public void setVisible(boolean vis)
		{
		d_visible = vis;
		markNativeDirty();
		}
		
	public void update()
		{
		if (d_image.getImage() != d_natImg.getBaseImage())
			d_natImg = NativeImageMgr.getImage(d_image.getImage());
		
		markNativeDirty();
		}
	}
