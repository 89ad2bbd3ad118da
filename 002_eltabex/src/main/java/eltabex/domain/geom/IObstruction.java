package eltabex.domain.geom;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.dependencies.IDirectDependent;

import melvotra.units.UnitDouble;
import melvotra.util.IObjectFilter;

public interface IObstruction extends FDSObject, IDirectDependent
{
	/**
	 * Each option is a distinct bit, combined with OR. ALL_OPTIONS is 1+2+4+8+16+32+64 = 127.
	 */
	public static final int
		OPTION_THICKEN = 1,
		OPTION_SMOOTH = 2,
		OPTION_PERMIT_HOLE = 4,
		OPTION_ALLOW_VENT = 8,
		OPTION_BNDF_OBST = 16,
		OPTION_OUTLINE = 32,
		OPTION_REMOVABLE = 64,
		ALL_OPTIONS = OPTION_THICKEN | OPTION_SMOOTH | OPTION_PERMIT_HOLE | OPTION_ALLOW_VENT | OPTION_BNDF_OBST  | OPTION_OUTLINE | OPTION_REMOVABLE;
	/**
	 * 4 | 8 | 16 | 64 = 92, leaving thicken, smooth and outline off.
	 */
	public static final int DEF_OPTIONS = OPTION_PERMIT_HOLE | OPTION_ALLOW_VENT | OPTION_BNDF_OBST | OPTION_REMOVABLE;
	
	public Surface[] getSurfaces();
	/**
	 * Each element in the surfaces array must be the exact surface to assign to the corresponding face
	 * index. For assignment of the same surface to all faces, the array should still contain a surface
	 * for each face, with all elements being the same value.
	 */
	public void setSurfaces(Surface[] surfaces);
	
	/**
	 * @return	the number of faces this obstruction has
	 * */
	public int getNumFaces();
	
	public void setTextureOrigin(TexOrigin origin);
	public TexOrigin getTextureOrigin();
	
	/**
	 * Adapter that lets FDSComposite read and write the texture origin of an obstruction.
	 */
	static final FDSComposite.IObjectProp texOriginProp = new FDSComposite.AObjectProp<IObstruction, TexOrigin>(IObstruction.class)
	{
		public void set(IObstruction obj, TexOrigin prop)
		{
			obj.setTextureOrigin(prop);
		}
		public Object get(IObstruction obj)
		{
			return obj.getTextureOrigin();
		}
	};
	
	public IObjectFilter<Surface> getSurfFilter();
	
	public void setBulkDensity(UnitDouble density);
	public UnitDouble getBulkDensity();

	/**
	 * Adapter that lets FDSComposite read and write the bulk density of an obstruction.
	 */
	static final FDSComposite.IObjectProp bulkDensityProp = new FDSComposite.AObjectProp<IObstruction, UnitDouble>(IObstruction.class)
	{
		public void set(IObstruction obj, UnitDouble prop)
		{
			obj.setBulkDensity(prop);
		}
		public Object get(IObstruction obj)
		{
			return obj.getBulkDensity();
		}
	};
	
	public void setOptions(int option, boolean value);
	public boolean getOptions(int option);
	/** Returns an or of the set options from the OPTION_* set */
	public int getSetOptions();
	
	/**
	 * Exposes one option flag as a Boolean property. The option is passed unchanged to setOptions
	 * and getOptions, so it should be one of the OPTION_* values.
	 */
	public static class OptionProp extends FDSComposite.AObjectProp<IObstruction, Boolean>
	{
		public OptionProp(int option)
		{
			super(IObstruction.class);
			
			d_option = option;
		}
		
		public void set(IObstruction obj, Boolean prop)
		{
			obj.setOptions(d_option, prop);
		}
		
		public Object get(IObstruction obj)
		{
			return obj.getOptions(d_option);
		}
		
		private final int d_option;
	}
}
