/*
 * Models a hole as named geometry and supplies what rendering needs. The display path draws each
 * of its colors semi-transparent. The rasterization path gives every face the same properties,
 * built from the first color, and uses a hole-specific fragment generator.
 */
package eltabex.domain.geom;

import java.awt.Color;

import eltabex.domain.IGeomSrc;
import eltabex.domain.rasterization.FaceProps;
import eltabex.domain.rasterization.HoleFragGenerator;
import eltabex.domain.rasterization.IFDSObjProps;
import eltabex.domain.rasterization.IFragGenerator;
import eltabex.geom.Geometry;
import eltabex.geom.PrimProps;

import melvotra.geometry.objs.IGeom;

public class Hole extends AFDSObject implements IHole
{
	static final long serialVersionUID = 1; 
	
    public final static double ALPHA = 0.4;
    /**
     * Its alpha of 102 equals ALPHA × 255 (0.4 × 255 = 102), the same alpha getDisplayGeom applies
     * to set colors.
     */
    public final static Color DEF_COLOR = new Color(Color.GRAY.getRed(), Color.GRAY.getGreen(), Color.GRAY.getBlue(), 102);
	
	public Hole(String name, IGeom geom)
	{
		super(name);
		
		d_geom = geom.optimize(Geometry.P3D_POOL);
	}
	
    public IFDSObjProps getFragGenerator()
    {
    	return new HoleFragGen();
	}
    
	/**
	 * Every face index maps to one shared FaceProps, taken from the first color when the generator
	 * is created.
	 */
	private class HoleFragGen implements IFDSObjProps
	{
		private FaceProps d_faceProps;
		
		private HoleFragGen()
		{
			d_faceProps = new FaceProps(Hole.this.getColors()[0]);
		}
		
		public FaceProps getFace(int ix)
		{
			return d_faceProps;
		}
		
		public IFragGenerator getFragGenerator()
		{
			return new HoleFragGenerator(Hole.this);
		}
		
		public boolean thickenEnabled()
		{
			return true;
		}
	}
	
	public IGeom getGeom()
	{
		return d_geom;
	}

	/**
	 * The geometry is optimized against the shared point pool before it is stored, as in the
	 * constructor. Then changedEvt signals the change.
	 */
	public void setGeom(IGeom geom)
	{
		d_geom = geom.optimize(Geometry.P3D_POOL);
		changedEvt();
	}
	
	public IGeomSrc.DisplayGeom getDisplayGeom(IGeomSrc.DisplayProps drawProps)
	{
		Color[] c = getColors();
		PrimProps[] props = new PrimProps[c.length];
		for (int m = 0; m < props.length; m++)
		{
			Color color = c[m];
        	// A null color falls back to gray. Any other color keeps its RGB but has its alpha
        	// replaced with 102, for example opaque red becoming (255,0,0,102).
        	if (color == null)
        		color = DEF_COLOR;
        	else
	    	    color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 102);
			props[m] = new PrimProps(color);
		}
			
		return new IGeomSrc.DisplayGeom(d_geom, props);
	}
	
	private IGeom d_geom;
}
