/*
 * Carries one color for a face; the field is final and is set only by the constructor.
 */
package merlin.data.geom;

import java.awt.Color;
import java.io.Serializable;

public class FaceProp implements Serializable
{

    static final long serialVersionUID = 1L;

    public final Color color;

    public FaceProp(Color color)
    {
        this.color = color;
    }

}
