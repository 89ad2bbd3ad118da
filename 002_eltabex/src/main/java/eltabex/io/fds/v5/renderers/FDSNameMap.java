package eltabex.io.fds.v5.renderers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;

//! Manages unique names for objects out of a given namespace.
public class FDSNameMap
{
	// map from the object to the FDS ID
	private final Map<IPyroObject, String> d_objNameMap;
	
	// map from the FDS type of the object to the set of used names for that
	// FDS type
	private final Map<String, Set<String>> d_fdsTypeUsedNameMap;
	
    //--------------------------------------------------------------------

    //! Initializes the name map.
	public FDSNameMap()
	{
		// Keyed by object identity, so two distinct objects that compare equal still get separate
		// IDs.
		d_objNameMap = new IdentityHashMap<IPyroObject, String>();
		d_fdsTypeUsedNameMap = new HashMap<String, Set<String>>();
		
		// DEVC and CTRL share the same namespace in FDS even though they
		// are different FDS type tags
		Set<String> devcCtrlSet = new HashSet<String>();
		d_fdsTypeUsedNameMap.put("DEVC", devcCtrlSet);
		// Both tags share one Set instance, so a name taken by a DEVC blocks the same name for a
		// CTRL and vice versa. Replacing either entry with its own set would break this.
		d_fdsTypeUsedNameMap.put("CTRL", devcCtrlSet);
	}
	
    //--------------------------------------------------------------------

    //! Maps a given pyro object to an FDS unique ID, based on its name.
    /*!
     * The mapping is registered so that it can be retrieved with
     * getName() later.
     * @param fdsRecordType  FDS tag that will be used to render the pyro
     *        object as an FDS record.
     * @param obj  Pyro object in question.
     * @return Unique ID for the pyro object.
     */
    public String mapToName(String fdsRecordType, INamed obj)
    {
    	return mapToName(fdsRecordType, obj, obj.getName());
    }
	//! Maps a given pyro object to an FDS unique ID.
	/*!
	 * The mapping is registered so that it can be retrieved with
	 * getName() later; an object that is already mapped keeps its ID.
	 * @param fdsRecordType  FDS tag that will be used to render the pyro
	 *        object as an FDS record.
	 * @param obj  Pyro object in question.
	 * @param baseName  It is strongly recommended that baseName be given
	 * 		  a string only containing A-Za-z0-9_ characters, as that is
	 *        all that is supported by FDS.
	 * @return Unique ID for the pyro object.
	 */
	public String mapToName(String fdsRecordType, IPyroObject obj, String baseName)
	{
		// An object that is already mapped keeps its first ID, even if a different record type or
		// base name is passed now.
		String existingName = d_objNameMap.get(obj);
		if (existingName != null)
			return existingName;
		
		String id = generateName(fdsRecordType, baseName);
		d_objNameMap.put(obj, id);
		return id;
	}
	
	//! Generates a name from baseName and registers it, so that it
	//! will be unique for the given FDS type tag.
	public String generateName(String fdsRecordType, String baseName)
	{
		Set<String> usedNames = d_fdsTypeUsedNameMap.get(fdsRecordType);
		if (usedNames == null)
		{
			usedNames = new HashSet<String>();
			d_fdsTypeUsedNameMap.put(fdsRecordType, usedNames);
		}
		
		String id = baseName;
		int ix = 2;
		// The first free name wins and is reserved. For example, if "WALL" is taken the result is
		// "WALL2", then "WALL3". A literal name "WALL2" that is already used is skipped as well.
		while(usedNames.contains(id))
			id = baseName + Integer.toString(ix++);
		usedNames.add(id);
		return id;
	}
		
	//! Returns the name of the given Pyro object.
	/*!
	 * Assumes mapToName() was previously called for the object.
	 */
	public String getName(IPyroObject obj) {
		String name = d_objNameMap.get(obj);
		// Checked only when assertions are enabled; otherwise an unmapped object returns null.
		assert(name != null);
		return name;
	}
}
