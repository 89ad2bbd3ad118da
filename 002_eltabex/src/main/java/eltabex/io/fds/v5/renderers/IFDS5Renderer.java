package eltabex.io.fds.v5.renderers;

import java.util.Collection;
import java.util.Set;

import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.io.fds.IFDSRecordRenderer;

/**
 * Renders the model objects of the types it declares as FDS 5 records.
 */
public interface IFDS5Renderer {
	
	/** adds the object types this renderer writes. */
	void getPyroTypes(Set<Class<? extends IPyroObject>> types);
	
	/** puts what the objects contribute into the records written once per file. */
	void fillSingletonRecords(SingletonRecords sr, Collection<? extends IPyroObject> objs);
	
	/** @return true if any record was written. */
	boolean render(IFDSRecordRenderer props, Collection<? extends IPyroObject> objs);
	
	/** @return true if obj, which a written object depends on, should be written as well. */
	boolean shouldRenderDependendedOn(IPyroObject obj, DepSnapshot deps);
	
}
