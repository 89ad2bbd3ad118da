package eltabex.io.fds;

import java.util.Arrays;
import java.util.Collection;

import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.SmokeLinkModel;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.output.ProfRec;
import eltabex.domain.particle.Particle;
import eltabex.domain.reaction.Reaction;

/**
 * Information used during FDS file parsing.
 */
public class FDSParsingInfo {
	
	/** causes the parsing process to be terminated when an error is encountered */
	public static final int DBL_FAIL_ON_ERROR = 0;
	/** ignore errors encountered during parsing (but placing warnings in the parse warning report) */
	public static final int DBL_CONTINUE_ON_ERROR = 1;
	
	/** sensible default debug level */
	public static final int DEFAULT_DEBUG_LEVEL = 0;

	/**
	 * Null when the parsed content does not come from a file.
	 */
	private final String d_parsingFile;
	private final PyroMod d_wContainer;
	/**
	 * Holds the write container first, then the readable one, so every lookup prefers objects in
	 * the write container.
	 */
	private final Collection<PyroMod> d_rContainers;
	private int d_debugLevel;
	private final FDSParseResult d_parseResult = new FDSParseResult();

	
	/**
	 * ctor
	 * @param parsingFile the name of the file being parsed (if any)
	 * @param writeableContainer the container to write certain object to.
	 * @param readableContainer the container in which object are read from.
	 */
	public FDSParsingInfo(String parsingFile, PyroMod writeableContainer, PyroMod readableContainer) {
		// The default level 0 equals DBL_FAIL_ON_ERROR, so parsing stops at the first error unless
		// a level is given.
		this(parsingFile, writeableContainer, readableContainer, DEFAULT_DEBUG_LEVEL);
	}
	
	/**
	 * ctor
	 * @param parsingFile the name of the file being parsed (if any)
	 * @param writeableContainer the container to write certain object to.
	 * @param readableContainer the container in which object are read from.
	 * @param debugLevel controls how unexpected error conditions are handled during import.
	 * @see #DBL_FAIL_ON_ERROR
	 * @see #DBL_CONTINUE_ON_ERROR
	 */
	public FDSParsingInfo(String parsingFile, PyroMod writeableContainer, PyroMod readableContainer, int debugLevel) {
		super();
		d_parsingFile = parsingFile;
		d_debugLevel = debugLevel;
		d_wContainer = writeableContainer;
		// When both containers are the same object it is listed once, so each lookup searches it
		// only once.
		if (readableContainer == writeableContainer) {
			// Arrays.asList gives a fixed-size list, and getSourceContainers returns it as is, so
			// callers cannot add or remove containers.
			d_rContainers = Arrays.asList(writeableContainer);
		} else {
			d_rContainers = Arrays.asList(writeableContainer, readableContainer);
		}
	}
	
	/**
	 * @return the file name of the file being parsed (or null, if not from a file)
	 */
	public String getParsingFile() { return d_parsingFile; }
	
	/**
	 * @return the debug level controlling how unexpected errors are handled
	 * @see #DBL_FAIL_ON_ERROR
	 * @see #DBL_CONTINUE_ON_ERROR
	 */
	public int getDebugLevel() { return d_debugLevel; }
	
	/** @return reference to the container into which "final" model data should be placed */
	public PyroMod getContainer() { return d_wContainer; }
	/** @return reference to the containers which can be read for reference content */
	public Collection<PyroMod> getSourceContainers() { return d_rContainers; }
	
	/** @return FDS parse result with warnings and debug information (populated after the parsing is complete) */
	public FDSParseResult getParseResult() { return d_parseResult; }
	
	/** @return referenced material or null */
	public Material findMaterial(String name) {
		return findMaterial(name, d_rContainers);
	}
	
	/** @return referenced material or null */
	public static Material findMaterial(String name, Collection<PyroMod> rContainers) {
		// Containers are searched in order and the first match wins, so a name defined in both
		// containers resolves to the write container's object.
		for (PyroMod container : rContainers) {
			Material ref = container.getMaterialMgr().get(name);
			if (ref != null) {
				return ref;
			}
		}
		// Also reached when the collection is empty or no container defines the name.
		return null;
	}
	
	/** @return referenced surface or null */
	public Surface findSurface(String name) {
		return findSurface(name, d_rContainers);
	}
	
	/** @return referenced surface or null */
	public static Surface findSurface(String name, Collection<PyroMod> rContainers) {
		for (PyroMod container : rContainers) {
			Surface ref = container.getSurfaceMgr().get(name);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}
	
	/** @return referenced reaction or null */
	public Reaction findReaction(String name) {
		return findReaction(name, d_rContainers);
	}
	
	/** @return referenced reaction or null */
	public static Reaction findReaction(String name, Collection<PyroMod> rContainers) {
		for (PyroMod container : rContainers) {
			Reaction ref = container.getReactions().get(name);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}
	
	/** @return referenced particle or null */
	public Particle findParticle(String name) {
		return findParticle(name, d_rContainers);
	}	
	
	/** @return referenced particle or null */
	public static Particle findParticle(String name, Collection<PyroMod> rContainers) {
		for (PyroMod container : rContainers) {
			Particle ref = container.getPartList().get(name);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}	
	
	/** @return referenced smoke detector link model or null */
	public SmokeLinkModel findSmokeLinkModel(String name) {
		return findSmokeLinkModel(name, d_rContainers);
	}
	
	/** @return referenced smoke detector link model or null */
	public static SmokeLinkModel findSmokeLinkModel(String name, Collection<PyroMod> rContainers) {
		for (PyroMod container : rContainers) {
			SmokeLinkModel ref = container.getSmokeLinkModels().get(name);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}
	
	/** @return referenced heat detector link model or null */
	public HeatLinkModel findHeatLinkModel(String name) {
		return findHeatLinkModel(name, d_rContainers);
	}	
	
	/** @return referenced heat detector link model or null */
	public static HeatLinkModel findHeatLinkModel(String name, Collection<PyroMod> rContainers) {
		for (PyroMod container : rContainers) {
			HeatLinkModel ref = container.getHeatLinkModels().get(name);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}	
	
	/** @return referenced spray model or null */
	public SprayModel findSprayModel(String name) {
		return findSprayModel(name, d_rContainers);
	}	
	
	/** @return referenced spray model or null */
	public static SprayModel findSprayModel(String name, Collection<PyroMod> rContainers) {
		for (PyroMod container : rContainers) {
			SprayModel ref = container.getSprayModels().get(name);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}
	
	/** @return referenced sprinkler link model or null */
	public SprinklerLinkModel findSprinklerLinkModel(String name) {
		return findSprinklerLinkModel(name, d_rContainers);
	}
	
	/** @return referenced sprinkler link model or null */
	public static SprinklerLinkModel findSprinklerLinkModel(String name, Collection<PyroMod> rContainers) {
		for (PyroMod container : rContainers) {
			SprinklerLinkModel ref = container.getSprinklerLinkModels().get(name);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}
	
	/** @return referenced device or null */
	public IDevice findDevice(String name) {
		return findDevice(name, d_rContainers);
	}
	
	/** @return referenced device or null */
	public static IDevice findDevice(String name, Collection<PyroMod> rContainers) {
		for (PyroMod container : rContainers) {
			IDevice ref = container.getDevices().get(name);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}

	/** @return referenced profile or null */
	public static ProfRec findProfile(String name, Collection<PyroMod> rContainers) {
		for (PyroMod container : rContainers) {
			ProfRec ref = container.getProfList().get(name);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}

	/** @return referenced ExSpec or null */
	public static ExSpec findExSpec(String name, Collection<PyroMod> rContainers) {
		for (PyroMod container : rContainers) {
			ExSpec ref = container.getExSpecList().get(name);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}

	/** @return referenced mesh or null */
	public static Grid findMesh(String name, Collection<PyroMod> rContainers) {
		for (PyroMod container : rContainers) {
			Grid ref = container.getGridManager().get(name);
			if (ref != null) {
				return ref;
			}
		}
		return null;
	}

	/** find object of the specified type in the provided containers */
	public static<T extends IPyroObject> T findObject(Class<T> clazz, String objName, PyroMod... rContainers) {
		// The varargs are wrapped in order, so the first container given takes precedence; with no
		// containers the result is null.
		return findObject(clazz, objName, Arrays.asList(rContainers));
	}
	
	
	/** find object of the specified type in the provided containers */
	@SuppressWarnings("unchecked") // clazz types are checked
	public static<T extends IPyroObject> T findObject(Class<T> clazz, String objName, Collection<PyroMod> rContainers) {
		// Each branch returns, so the first type in this order that clazz is, or extends, picks
		// the lookup. A type matching none of these gives null.
		if (Particle.class.isAssignableFrom(clazz)) return (T)findParticle(objName, rContainers);
		else 
		if (Material.class.isAssignableFrom(clazz)) return (T)findMaterial(objName, rContainers);
		else 
		if (Surface.class.isAssignableFrom(clazz)) return (T)findSurface(objName, rContainers);
		else 
		if (Reaction.class.isAssignableFrom(clazz)) return (T)findReaction(objName, rContainers);
		else 
		if (SmokeLinkModel.class.isAssignableFrom(clazz)) return (T)findSmokeLinkModel(objName, rContainers);
		else 
		if (HeatLinkModel.class.isAssignableFrom(clazz)) return (T)findHeatLinkModel(objName, rContainers);
		else 
		if (SprinklerLinkModel.class.isAssignableFrom(clazz)) return (T)findSprinklerLinkModel(objName, rContainers);
		else 
		if (SprayModel.class.isAssignableFrom(clazz)) return (T)findSprayModel(objName, rContainers);
		if (IDevice.class.isAssignableFrom(clazz)) return (T)findDevice(objName, rContainers);
		if (ProfRec.class.isAssignableFrom(clazz)) return (T)findProfile(objName, rContainers);
		if (ExSpec.class.isAssignableFrom(clazz)) return (T)findExSpec(objName, rContainers);
		if (Grid.class.isAssignableFrom(clazz)) return (T)findMesh(objName, rContainers);
		else return null;
	}
	
	/**
	 * find object of the specified type
	 * @param <T> type of the object
	 * @param clazz class of the object
	 * @param objName name of the object
	 * @return found object or null
	 */
	public<T extends IPyroObject> T findObject(Class<T> clazz, String objName) {
		// Searches the write container before the readable one.
		return findObject(clazz, objName, d_rContainers);
	}
	
	/**
	 * find a replacement (always write) object.  This method always operates
	 * on the "write" pyromod.
	 * @param <T> type of the object
	 * @param clazz class of the object
	 * @param objName name of the object
	 * @return found object or null
	 */
	public<T extends IPyroObject> T findReplacementObject(Class<T> clazz, String objName) {
		// Only the write container is searched, so objects that exist only in the readable
		// container are not found here.
		return findObject(clazz, objName, d_wContainer);
	}
	
	/** add a warning to the parse result warnings. */
	public void addWarning(FDSParseWarning warn) {
		// Warnings are only collected here, never thrown, and they accumulate for the whole parse.
		d_parseResult.warningReport.addWarning(warn);
	}
	
	/** add a warning to the parse result warnings at the specified origin. */
	public void addWarning(FDSParseRecord rec, String warning, String action) {
		d_parseResult.warningReport.addWarning(new FDSParseWarning(rec, warning, action));
	}
	
}
