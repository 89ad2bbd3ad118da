package merlin.data;

import java.awt.Color;
import java.util.Collection;
import java.util.Set;

import merlin.data.geom.GeomMeta;
import merlin.data.geom.IGeom;
import merlin.data.geom.IPlanarGeom;
import merlin.geom.IGeomSource;
import merlin.geom.ISnappable;

/**
 * Interface for anything that can be part of an egress network, i.e., a structure of occupiable
 * things and connectors between them.
 */
public interface IEgressComp extends IEgressObj, IGeom, INamed, ICompElement, IGeomSource, ISnappable, IRestorable
{
	/**
	 * The non-boundary model ID.
	 */
	int MODELID_NON_BOUNDARY = 0;
	
	/**
	 * The boundary model ID.
	 */
	int MODELID_BOUNDARY = 1;

	/**
	 * The key text names INavGeom, not this interface. Use the constant itself, as keys elsewhere
	 * are compared by reference.
	 */
	public static final Object GEOM_TYPE = "INavGeom.GEOM_TYPE";
	
	public Color getColor();
	
	public void setColor(Color color);
	
	/**
	 * Return a list of connectors associated with this egress component, if that information is available.
	 */
	public void getConnectors(Set<IEgressConnector> ret);
	
	/**
	 * Returns a list of {@link IGeom} objects for display.
	 * @param oldMetadata
	 */
	public Collection<? extends IGeom> getDisplayGeom(GeomMeta oldMetadata);
	
	/**
	 * Returns the geometry of this egress object for an inferno export at the given z level.
	 */
	public Collection<? extends IPlanarGeom> getInfernoGeom(double z);
}
