/*
 * Gives concrete record processors one shared FDSParsingInfo and passes their container lookups,
 * resource queries, uniqueness requests and warnings on to it. A subclass supplies only its
 * record-specific parsing and calls these helpers. Because every processor built on the same
 * parsing info writes to the same container, warning list and affected-type set, their results
 * build up in one place.
 */
package eltabex.legacy_2006_2.io;

import java.util.Collection;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.IPyroObject;

public abstract class AFDSRecordProcessor implements FDSRecordProcessor
{
	private FDSParsingInfo d_parsingInfo;

	public AFDSRecordProcessor( FDSParsingInfo parsingInfo )
	{
		d_parsingInfo = parsingInfo;
	}

	public PyroMod getContainer()
	{
		return d_parsingInfo.getContainer();
	}

	public Collection<PyroMod> getSourceContainers()
	{
		return d_parsingInfo.getSourceContainers();
	}

	public FDSParsingInfo getParsingInfo()
	{
		return d_parsingInfo;
	}

	public void flagPyroTypeAffected( Class type )
	{
		d_parsingInfo.getPyroObjectTypesAffected().add( type );
	}

	public <K, V extends IPyroObject> V getResource( K key, Class<V> pyroObjectType )
	{
		return d_parsingInfo.getResource( key, pyroObjectType );
	}

	public <K, V extends IPyroObject> boolean resourceExists( K key, Class<V> pyroObjectType )
	{
		return d_parsingInfo.resourceExists( key, pyroObjectType );
	}

	public <K, V extends IPyroObject> void makeUnique( V object, Class<V> pyroObjectType )
	{
		d_parsingInfo.makeUnique( object, pyroObjectType );
	}

	public void addWarning( FDSParseWarning warning )
	{
		d_parsingInfo.addWarning( warning );
	}

	public void addWarning( FDSInputRecord rec, String warning, String actionTaken )
	{
		int recLine = 0;
		String recText = "";
		if( rec != null )
		{
			recLine = rec.getDebugInfo().getBeginLineNum();
			recText = rec.getDebugInfo().getOriginalText();
		}
		d_parsingInfo.addWarning( new FDSParseWarning( recLine, warning, actionTaken, recText ) );
	}

}
