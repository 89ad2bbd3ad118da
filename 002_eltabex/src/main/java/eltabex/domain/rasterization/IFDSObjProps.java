package eltabex.domain.rasterization;

/** A view of an entity or hole that is used during rasterization. 
*/
public interface IFDSObjProps
{
    /**
     * The generator type is raw here, so the fragment type is not checked at this point.
     */
    public IFragGenerator getFragGenerator();
    
    /** Gets face properties. */
    public FaceProps getFace(int index);

    /** Should we thicken a 1-cell thick block? */
    public boolean thickenEnabled();
}
