package eltabex.legacy_2006_2.io;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * FDSRecordProcessorFactory holds and creates an appropriate FDSRecordProcessor
 * for a specified FDS type.  It also records which entities (such as surfaces)
 * need to be processed before other entities in order for references to be
 * resolved (such as the surface referenced in an OBST).
 */
public class FDSRecordProcessorFactory
{
    /** a map used to store and manage types depended on by each processor */
    private final static Map<String,Set<String>> s_fdsTypesDependedOn =
        new TreeMap<String,Set<String>>();

    // Static constructor, used to initialize the static type dependencies
    static
    {
        // Each getDependedOnBy method returns a new set, so no two types share a set. Types not
        // put here, such as GRID or REAC, have no dependencies, not even DATABASE_RECORD.
        s_fdsTypesDependedOn.put("OBST", getDependedOnByOBST());
        s_fdsTypesDependedOn.put("VENT", getDependedOnByVENT());
        s_fdsTypesDependedOn.put("HOLE", getDependedOnByHOLE());
        s_fdsTypesDependedOn.put("SURF", getDependedOnBySURF());
        s_fdsTypesDependedOn.put("SPRK", getDependedOnBySPRK());
        s_fdsTypesDependedOn.put("MISC", getDependedOnByMISC());
        s_fdsTypesDependedOn.put("BNDF", getDependedOnByBNDF());
    }
    
    /**
     * Gets the appropriate FDSRecordProcessor to use for the specified FDS type.
     *
     * @param fdsType the upper-cased FDS type token
     * @param parsingInfo the parsing info to use if a processor is needed
     * @return the processor for the specified fds type, or null if there is none
     */
    public static FDSRecordProcessor getProcessor(String fdsType,
                                                  FDSParsingInfo parsingInfo)
    {   if (fdsType.equals("BNDF"))
            return new BNDFProcessor(parsingInfo);
        if (fdsType.equals("DATABASE_RECORD"))
            return new DatabaseProcessor(parsingInfo);
        if (fdsType.equals("GRID"))
            return new GridProcessor(parsingInfo);
        if (fdsType.equals("HEAD"))
            return new HeadProcessor(parsingInfo);
        if (fdsType.equals("HEAT"))
            return new HeatProcessor(parsingInfo);
        if (fdsType.equals("SMOD"))
            return new SmodProcessor(parsingInfo);
        if (fdsType.equals("HOLE"))
            return new HoleProcessor(parsingInfo);
        if (fdsType.equals("ISOF"))
            return new IsofProcessor(parsingInfo);
        if (fdsType.equals("MISC"))
            return new MiscProcessor(parsingInfo);
        if (fdsType.equals("RADI"))
            return new RadiProcessor(parsingInfo);
        if (fdsType.equals("OBST"))
            return new ObstProcessor(parsingInfo);
        if (fdsType.equals("PART"))
            return new PartProcessor(parsingInfo);
        if (fdsType.equals("PIPE"))
            return new PipeProcessor(parsingInfo);
        if (fdsType.equals("PL3D"))
            return new PL3DProcessor(parsingInfo);
        if (fdsType.equals("REAC"))
            return new ReacProcessor(parsingInfo);
        if (fdsType.equals("SLCF"))
            return new SlcfProcessor(parsingInfo);
        if (fdsType.equals("SPRK"))
            return new SprkProcessor(parsingInfo);
        if (fdsType.equals("SURF"))
            return new SurfProcessor(parsingInfo);
        if (fdsType.equals("THCP"))
            return new ThcpProcessor(parsingInfo);
        if (fdsType.equals("TIME"))
            return new TimeProcessor(parsingInfo);
        if (fdsType.equals("VENT"))
            return new VentProcessor(parsingInfo);
        // Matching is exact and case-sensitive, so unknown types and lower-case tokens get null.
        // Each call creates a new processor.
        return null;
    }

    /**
     * The records that a processor needs to have processed before it can be.
     * An empty set is returned if the FDS type is not registered or if it doesn't
     * have any dependencies.
     *
     * @param fdsTypeForProcessor the FDS type of the processor to get the dependencies for
     * @return the records that a processor needs to have processed before it can be
     */
    public static Set<String> getFDSTypesDependendedOn(String fdsTypeForProcessor)
    {   Set<String> dependededOns = s_fdsTypesDependedOn.get(fdsTypeForProcessor);
        // An unregistered type gets a new empty set on every call.
        if (dependededOns == null)
            return new TreeSet<String>();
        // For a registered type this is the set held in the static table itself, so changes made
        // by a caller alter the dependencies seen by later calls.
        return dependededOns;
    }

    /**
     * Determines if the processor for one fds type depends on the other fds type and
     * is therefore necessary to be processed before being able to process the primary
     * (fdsType1).  This method is not symmetric and checks all child dependencies.
     *
     * @param fdsType1 the fds type of the primary processor
     * @param fdsType2 the fds type of the dependent processor
     *
     * @return true if the fds type 1 processor depends on the fds type 2 processor,
     *         false otherwise
     */
    public static boolean type1ProcessorDependsOnType2Processor(String fdsType1,
                                                                String fdsType2)
    {   Collection<String> directDependedOns = getFDSTypesDependendedOn(fdsType1);
        // This does a depth-first search through the transitive dependencies. It ends only because
        // the table has no cycles; a cycle would recurse until the stack overflows. For example,
        // VENT depends on MISC and MISC depends on REAC, so ("VENT", "REAC") is true. ("REAC",
        // "VENT") is false because REAC has no entry.
        for (String type : directDependedOns)
        {   if (fdsType2.equals(type))
                return true;
            else if (type1ProcessorDependsOnType2Processor(type, fdsType2))
                return true;
        }
        return false;
    }

    /**
     * Returns a set of all records that each processor is dependent upon unless specifically
     * added.
     *
     * @return a set of all records that each processor is dependent upon unless specifically
     * added
     */
    private static Set<String> getDependedOnByAll()
    {   Set<String> deps = new TreeSet<String>();
        // Every registered type depends on DATABASE_RECORD. A new set is returned so that callers
        // can add to it.
        deps.add("DATABASE_RECORD");
        return deps;
    }

    /**
     * BNDF needs DATABASE_RECORD and MISC.
     */
    private static Set<String> getDependedOnByBNDF()
    {   Set<String> deps = getDependedOnByAll();
        deps.add("MISC");
        return deps;
    }

    /**
     * Returns a set of records that this records is dependent upon.
     *
     * @return a set of records that this records is dependent upon
     */
    private static Set<String> getDependedOnByOBST()
    {   Set<String> deps = getDependedOnByAll();
        deps.add("SURF");
        deps.add("HEAT");
        deps.add("MISC");
        return deps;
    }

    /**
     * Returns a set of records that this records is dependent upon.
     *
     * @return a set of records that this records is dependent upon
     */
    private static Set<String> getDependedOnByVENT()
    {   Set<String> deps = getDependedOnByOBST();
        // VENT starts from a new copy of the OBST set, so it gets DATABASE_RECORD, SURF, HEAT and
        // MISC plus GRID.
        deps.add("GRID");
        return deps;
    }

    /**
     * Returns a set of records that this records is dependent upon.
     *
     * @return a set of records that this records is dependent upon
     */
    private static Set<String> getDependedOnByHOLE()
    {   Set<String> deps = getDependedOnByAll();
        deps.add("HEAT");
        return deps;
    }

    /**
     * Returns a set of records that this records is dependent upon.
     *
     * @return a set of records that this records is dependent upon
     */
    private static Set<String> getDependedOnBySURF()
    {   Set<String> deps = getDependedOnByAll();
        deps.add("PART");
        return deps;
    }

    /**
     * Returns a set of records that this records is dependent upon.
     *
     * @return a set of records that this records is dependent upon
     */
    private static Set<String> getDependedOnBySPRK()
    {   Set<String> deps = getDependedOnByAll();
        deps.add("PART");
        return deps;
    }

    /**
     * Returns a set of records that this records is dependent upon.
     *
     * @return a set of records that this records is dependent upon
     */
    private static Set<String> getDependedOnByMISC()
    {   Set<String> deps = getDependedOnByAll();
        deps.add("SURF");
        deps.add("REAC");
        return deps;
    }
}
