/*
 * Holds rendering flags that are mirrored to native code. Each setter for a written flag calls
 * markNativeDirty so the native side can be refreshed through writeNativeData. The cut-holes flag
 * is not written natively. Instead it lives in a cached IGeomSrc.DisplayProps, rebuilt only when
 * the flag changes, and toDisplayProps hands out that cached instance.
 */
package eltabex.mv;

import eltabex.domain.IGeomSrc;

import melvotra.io.nativexfer.ANativelyMirrored;
import melvotra.io.nativexfer.INativeStream;

public class PyroDrawProps extends ANativelyMirrored
{
	private boolean d_lightingEnabled   = true;
	private boolean d_smoothLighting    = true;
	private boolean d_drawOutlines      = true;
	private boolean d_drawWireframe     = false;
	private boolean d_drawTextures      = true;
	private boolean d_cutHoles          = true;
	
	/**
	 * d_cutHoles is declared above this field, so it already holds true when this initializer
	 * runs.
	 */
	private IGeomSrc.DisplayProps d_dispProps = new IGeomSrc.DisplayProps(d_cutHoles);
	
	
	public PyroDrawProps()
	{
		nativeConstructed(PyroDrawProps.class);
	}
	
	
	public void writeNativeData(INativeStream writer)
	{
		writer.writeBoolean(d_lightingEnabled);
		writer.writeBoolean(d_smoothLighting);
		// Written as wireframe, outlines, textures, which differs from the field order; a reader
		// of this stream must use the same order.
		writer.writeBooleans(new boolean[]{ d_drawWireframe, d_drawOutlines, d_drawTextures });
	}
	
	public Class resolveNativeClass() { return PyroDrawProps.class; }
	
	
	public void setLightingEnabled(boolean enabled)
	{
		d_lightingEnabled = enabled;
		markNativeDirty();
	}
		
	public boolean isLightingEnabled() { return d_lightingEnabled; }
	
	
	public void setSmoothLightingEnabled(boolean use)
	{
		d_smoothLighting = use;
		markNativeDirty();
	}
	
	public boolean useSmoothLighting() { return d_smoothLighting; }
	
	
	public void setDrawOutlines(boolean drawOutlines)
	{
		d_drawOutlines = drawOutlines;
		markNativeDirty();
	}
	
	public boolean drawOutlines() { return d_drawOutlines; }
	
	
	public void setDrawWireframe(boolean drawWireframe)
	{
		d_drawWireframe = drawWireframe;
		markNativeDirty();
	}
	
	public boolean drawWireframe() { return d_drawWireframe; }
	
	
	public void setShowTextures(boolean drawTextures)
	{
		d_drawTextures = drawTextures;
		markNativeDirty();
	}
	
	public boolean showTextures() { return d_drawTextures; }
	
	
	public void setCutHoles(boolean cut)
	{
		// Returning early keeps the same DisplayProps instance when nothing changed. No
		// markNativeDirty is needed because this flag is not part of writeNativeData.
		if (d_cutHoles == cut) return;
		d_cutHoles = cut;
		updateDispProps();
	}
	
	public boolean cutHoles() { return d_cutHoles; }
	
	
	private void updateDispProps()
	{
		d_dispProps = new IGeomSrc.DisplayProps(d_cutHoles);
	}
	
	
	public IGeomSrc.DisplayProps toDisplayProps() { return d_dispProps; }
}
