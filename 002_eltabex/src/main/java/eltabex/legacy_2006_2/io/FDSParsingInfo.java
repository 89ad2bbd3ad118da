package eltabex.legacy_2006_2.io;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.Vector;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.domain.IPyroManager;
import eltabex.legacy_2006_2.domain.IPyroObject;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.melvotra.util.WarningReport;

/**
 * FDSParsingInfo stores the information necessary to parse FDS input files.
 * Input file processors use the parsing info to add processed info (like entities)
 * to the root container, and lookup previously added processed info to populate
 * the entities that have references to other entities.
 */
public class FDSParsingInfo
{
    /** Code for allowing an exception to be thrown due to a parse error */
    public static final int DBL_FAIL_ON_ERROR = 0;
    /** Code for preventing an exception from being thrown due to a parse error */
    public static final int DBL_CONTINUE_ON_ERROR = 1;
    /** The default debug level */
    public static final int DEFAULT_DEBUG_LEVEL = DBL_FAIL_ON_ERROR;

    /** The container to add processed input file info (like entities) to */
    private final PyroMod d_rwContainer;
    /** A collection of read-only containers containing previously read EltaBex entities */
    private final Collection<PyroMod> d_rContainers;
    /** The default material encountered so far */
    private Material d_defaultMaterial;
    /** All files that have been parsed */
    private Set<String> d_parsedFiles = new TreeSet<String>();
    /** A stack of files that are currently being parsed */
    private Stack<String> d_filenameStack = new Stack<String>();
    /** The type of debugging to perform as file parsing is occurring */
    private int d_debugLevel;
    /** Pyro object types affected (added or possibly updated) */
    private Set<Class> d_pyroObjectTypesAffected =
        new HashSet<Class>(PyroMod.getAllPyroObjectTypes().size());
    /** Indicates whether or not records should be marked only if they are unprocessed or processable */
    private boolean d_markAsUnprocessedOnlyIfTrulyUnprocessable = false;
    /** The parsing types such as FDS, ELTABEX, etc. */
    private final Set<String> d_parsingTypes;
    /** The report used to store warnings for a parse */
    private final WarningReport<FDSParseWarning> d_warningReport;

    /**
     * Constructor.
     *
     * @param parsingTypes the parsing types such as FDS, ELTABEX, etc.
     * @param writeMod the container to add processed input file info (like entities) to
     * @param referenceContainers a collection of read-only containers containing previously
     *      read EltaBex entities
     */
    public FDSParsingInfo(Set<String> parsingTypes,
                          PyroMod writeMod,
                          Collection<PyroMod> referenceContainers)
    {   this(parsingTypes, writeMod, referenceContainers, DEFAULT_DEBUG_LEVEL, false);
    }

    /**
     * Constructor.
     *
     * @param parsingTypes the parsing types such as FDS, ELTABEX, etc.
     * @param writeMod the container to add processed input file info (like entities) to
     * @param referenceContainers a collection of read-only containers containing previously
     *      read EltaBex entities
     * @param debugLevel the type of debugging to do while parsing the FDS file
     * @param markAsUnprocessedOnlyIfTrulyUnprocessable true if records should be marked
     *      only if they are unprocessed or processable, false otherwise
     */
    public FDSParsingInfo(Set<String> parsingTypes,
                          PyroMod writeMod,
                          Collection<PyroMod> referenceContainers,
                          int debugLevel,
                          boolean markAsUnprocessedOnlyIfTrulyUnprocessable)
    {   this(parsingTypes, writeMod, referenceContainers,
             new WarningReport<FDSParseWarning>(FDSParseWarning.class,
                                                FDSParseWarning.getWarningInfoTypes(),
                                                FDSParseWarning.getWarningInfoDescriptions(),
                                                FDSParseWarning.WARNINGINFO_LINE_NUMBER),
             debugLevel, markAsUnprocessedOnlyIfTrulyUnprocessable);
    }

    /**
     * Constructor.
     *
     * @param parsingTypes the parsing types such as FDS, ELTABEX, etc.
     * @param writeMod the container to add processed input file info (like entities) to
     * @param referenceContainers a collection of read-only containers containing previously
     *      read EltaBex entities
     * @param warningReport used to store record parse warnings
     * @param debugLevel the type of debugging to do while parsing the FDS file
     * @param markAsUnprocessedOnlyIfTrulyUnprocessable true if records should be marked
     *      only if they are unprocessed or processable, false otherwise
     */
    public FDSParsingInfo(Set<String> parsingTypes,
                          PyroMod writeMod,
                          Collection<PyroMod> referenceContainers,
                          WarningReport<FDSParseWarning> warningReport,
                          int debugLevel,
                          boolean markAsUnprocessedOnlyIfTrulyUnprocessable)
    {
        // Set fields
        d_parsingTypes = parsingTypes;
        // This is the only container that processed info is added to; all containers in
        // d_rContainers are only read from.
        d_rwContainer = writeMod;
        // referenceContainers must not be null. The extra slot is for the write container, which
        // goes in ahead of the reference containers.
        d_rContainers = new Vector<PyroMod>(referenceContainers.size() + 1);
        // The write container goes first. Lookups, makeUnique and the default material search all
        // visit it before any reference container, so its entries shadow theirs.
        d_rContainers.add(writeMod);
        for (PyroMod mod : referenceContainers)
            d_rContainers.add(mod);
        d_warningReport = warningReport;

        // Set the default material to the first default
        // material we encounter
        for (PyroMod mod : d_rContainers)
        {   Material def = mod.getDefaultMaterial();
            // The first container in d_rContainers order that has a default material wins, so the
            // write container's default takes precedence.
            if (def != null)
            {   d_defaultMaterial = def;
                break;
            }
        }
        // This is checked only when assertions are enabled. Otherwise the default material stays
        // null if no container has one.
        assert d_defaultMaterial != null;
        d_debugLevel = debugLevel;
        d_markAsUnprocessedOnlyIfTrulyUnprocessable = markAsUnprocessedOnlyIfTrulyUnprocessable;
    }

    /**
     * Gets the parsing types such as FDS, ELTABEX, etc.
     *
     * @return the parsing types such as FDS, ELTABEX, etc.
     */
    public Set<String> getParsingTypes()
    {   return d_parsingTypes;
    }

    /**
     * Returns the type of debugging to perform while parsing the FDS file.
     *
     * @return the type of debugging to perform
     */
    public int getDebugLevel()
    {   return d_debugLevel;
    }

    /**
     * Returns true if records should be marked as unprocessable only if they truly
     * aren't processable.
     *
     * @return true if records should be marked only if they are unprocessed or processable,
     *         false otherwise
     */
    public boolean markRecsAsUnprocessedOnlyIfTrulyUnprocessable()
    {   return d_markAsUnprocessedOnlyIfTrulyUnprocessable;
    }

    /**
     * Sets the default material.
     *
     * @param mat the default material
     */
    public void setDefaultMaterial(Material mat)
    {   d_defaultMaterial = mat;
    }

    /**
     * Returns the default material.
     *
     * @return the default material
     */
    public Material getDefaultMaterial()
    {   return d_defaultMaterial;
    }

    /**
     * Notifies the parsing info that the file is about to be parsed
     * and returns true if the parsing for that file has not started yet.
     *
     * @param absoluteFilename the absolute filename of the file being parsed.
     * @return true if the parsing has not started, false otherwise.
     */
    public boolean fileParsingStarted(String absoluteFilename)
    {   if (d_parsedFiles.contains(absoluteFilename))
            return false;

        // Filenames are never removed from this set, so each file is parsed at most once per
        // parsing info, even after its parse finishes. Names are compared as exact strings, and a
        // null name is rejected by the TreeSet.
        d_parsedFiles.add(absoluteFilename);
        // The stack mirrors the nesting of files being parsed. Each successful start should be
        // matched by one call to fileParsingFinished.
        d_filenameStack.push(absoluteFilename);
        return true;
    }

    /**
     * Notifies the parsing info that parsing has finished for the current file.
     *
     * @return the current file being parsed before removal
     */
    public String fileParsingFinished()
    {   if (d_filenameStack.size() == 0)
            return null;
        // This removes the most recently started file. An empty stack yields null instead of an
        // EmptyStackException.
        return d_filenameStack.pop();
    }

    /**
     * Retrieves the current file being parsed.
     *
     * @return the current file being parsed or null if none
     */
    public String getCurrentParsingFile()
    {   if (d_filenameStack.size() == 0)
            return null;
        // The top of the stack is the innermost file being parsed. It stays on the stack.
        return d_filenameStack.peek();
    }

    /**
     * Returns true if parsing has already started for the specified file.
     *
     * @param filename the full path, absolute filename of the file
     *
     * @return true if parsing has already started, false otherwise
     */
    public boolean fileParsingHasStarted(String filename)
    {   if (d_filenameStack.size() == 0)
            return false;
        // While any file is on the stack, files whose parse has already finished also count as
        // started. With an empty stack this is always false.
        return d_parsedFiles.contains(filename);
    }

    /**
     * Retrieves the set of PyroObject types affected (added
     * or possibly updated) known.
     *
     * @return the set (Set<Class>) of pyro object types affected
     */
    public Set<Class> getPyroObjectTypesAffected()
    {   return d_pyroObjectTypesAffected;
    }

    /**
     * Returns the PyroMod container that should be added to
     * with all processes input file info.
     *
     * @return the PyroMod container that should be added to
     *      with all processes input file info
     */
    public PyroMod getContainer()
    {   return d_rwContainer;
    }

    /**
     * Returns true if the resource exists in any of the
     * source containers.
     *
     * @param key the search key, such as an ID or UniqueHashKey
     * @param pyroObjectType the type of pyro object to look for
     * @return true if the resource exists in any of the
     *      source containers, false otherwise
     */
    public <K,V extends IPyroObject> boolean resourceExists(K key, Class<V> pyroObjectType)
    {   if (getResource(key, pyroObjectType) != null)
            return true;
        return false;
    }

    /**
     * Finds the resource from a source container.
     *
     * @param key the search key, such as an ID or UniqueHashKey
     * @param pyroObjectType the type of pyro object to look for
     * @return the pyro object if it is found, null otherwise
     */
    public <K,V extends IPyroObject> V getResource(K key, Class<V> pyroObjectType)
    {   for (PyroMod mod : d_rContainers)
        {   IPyroManager<K,V> man = (IPyroManager<K,V>)mod.getEltaBexManager(pyroObjectType);
            // Containers are searched in d_rContainers order, write container first, and the first
            // non-null match is returned.
            V resource = man.get(key);
            if (resource != null)
                return resource;
        }
        // Null means no container has an object of this type under this key.
        return null;
    }

    /**
     * Retrieves the source containers with read-only capabilities
     * that may have been used to find existing resources during
     * a parse.
     *
     * @return the source containers with read-only capabilities
     */
    public Collection<PyroMod> getSourceContainers()
    {   return d_rContainers;
    }

    /**
     * Used to ensure that an object doesn't conflict in ID and key
     * with other existing pyro objects that may have been found in
     * a source container.
     *
     * @param object the object to use as an example
     * @param pyroObjectType the pyro object type to use to lookup
     *      pyro objects from a Pyro object manager
     */
    public <K,V extends IPyroObject> void makeUnique(V object, Class<V> pyroObjectType)
    {   for (PyroMod mod : d_rContainers)
        {   IPyroManager<K,V> man = (IPyroManager<K,V>)mod.getEltaBexManager(pyroObjectType);
            // The make-unique task is built and run immediately, once per container, in the same
            // order used for lookups.
            man.taskMakeUnique(object).run();
        }
    }

    /**
     * Used to register a warning while a parse is happening.
     *
     * @param warning the info object with the warning
     */
    public void addWarning(FDSParseWarning warning)
    {   d_warningReport.addWarning(warning);
    }

    /**
     * Retrieves the report with warnings from any parse that is currently
     * happening.
     *
     * @return the report with warnings from any parse that is currently
     *         happening
     */
    public WarningReport<FDSParseWarning> getWarningReport()
    {   return d_warningReport;
    }
}
