package teltaria;

import java.io.PrintStream;
import java.util.Collection;

/**
 * Filled by one of the read methods, then queried for its geometry objects.
 */
public interface IPyroDataStore {
	public String getEltaBexRevision();
	public void readEltaBex(String pname, PyroLoadOptions options) throws Exception;
	public void readFDS(String pname, PyroLoadOptions options) throws Exception;
	public void printSummary(PrintStream out);

	public Collection<IPyroGeomSrc> getGeomObjs();
}
