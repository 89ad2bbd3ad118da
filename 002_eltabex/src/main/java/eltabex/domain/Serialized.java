/*
 * Holds every manager and list that makes up a complete simulation setup in public fields, so the
 * whole setup can be serialized as one object. The constructor builds each part, creating
 * measurements before the lists that take it and surfmgr before simParams, and it adds a default
 * floor. initDefaults then fills the particle, link-model and spray lists. setDomain walks all
 * public fields by reflection and hands the domain to each one that is an IDomainObject. Any field
 * added later is therefore reached automatically, and the constructor must set it to a non-null
 * value.
 */
package eltabex.domain;

import java.io.Serializable;
import java.lang.reflect.Field;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.mat.MaterialManager;
import eltabex.domain.boundcond.surf.SurfaceManager;
import eltabex.domain.controls.ControlMgr;
import eltabex.domain.devices.DeviceManager;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.domain.devices.detectors.SmokeLinkModelMgr;
import eltabex.domain.devices.detectors.SprinklerLinkModelMgr;
import eltabex.domain.devices.sprayers.SprayModelMgr;
import eltabex.domain.evac.CorrList;
import eltabex.domain.evac.DoorList;
import eltabex.domain.evac.EntrList;
import eltabex.domain.evac.EvacList;
import eltabex.domain.evac.EvhoList;
import eltabex.domain.evac.EvssList;
import eltabex.domain.evac.ExitList;
import eltabex.domain.evac.PersList;
import eltabex.domain.geom.FDSComposite;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.FDSObjectManager;
import eltabex.domain.measure.Measurements;
import eltabex.domain.output.Boundaries;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.output.Plot3d;
import eltabex.domain.output.ProfList;
import eltabex.domain.output.SliceList;
import eltabex.domain.output.StatisticMgr;
import eltabex.domain.particle.ParticleList;
import eltabex.domain.reaction.ReactionList;
import eltabex.domain.texture.TextureDB;
import eltabex.domain.zones.LeakMgr;
import eltabex.domain.zones.ZoneMgr;
import eltabex.unitsystem.SIUS;

import melvotra.gui.IDomainObject;

/**
 * Contains all of the sourceData and settings for carrying over a complete fds
 * setup over in a single object.
 */
public class Serialized implements Serializable {
	static final long serialVersionUID = 1;

	public Measurements measurements;

	public SimParams simParams;

	public FDSObjectManager<FDSObject> obstructions;
	public GridList grids;
	public ZoneMgr zones;
	public LeakMgr zoneLeaks;
	public FloorManager floors;

	public ParticleList particles;

	public MaterialManager matmgr;
	public SurfaceManager surfmgr;

	public ReactionList reactions;

	public ExSpecList exSpecs;

	public boolean enableFdsEvac;
	public PersList perss;
	public ExitList exits;
	public EvacList evacs;
	public EntrList entrs;
	public EvhoList evhos;
	public CorrList corrs;
	public EvssList evsss;
	public DoorList doors;
	public ControlMgr controls;

	public HeatLinkModelMgr heatLinkModels;
	public SmokeLinkModelMgr smokeLinkModels;
	public SprinklerLinkModelMgr sprkLinkModels;
	public SprayModelMgr sprayModels;
	public DeviceManager devices;

	public Boundaries boundaryOutput;
	public IsosurfaceMgr isosurfaces;
	public Plot3d plot3d;
	public SliceList slices;
	public ProfList profs;
	public StatisticMgr msrStats;

	public TextureDB textures;

	public String unprocessedRecords;

	/**
	 * With initDefaults false the lists start empty apart from the default floor.
	 */
	public Serialized(boolean initDefaults) {
		SIUS.getInstance();
		measurements = new Measurements();
		obstructions = new FDSObjectManager<FDSObject>(new FDSComposite(
				Intl.__("Model")), true, FDSObject.class);
		grids = new GridList();
		zones = new ZoneMgr();
		zoneLeaks = new LeakMgr();
		floors = new FloorManager();
		// The task runs at once instead of being queued, so a floor exists whether or not defaults
		// are requested.
		floors.taskAddDefaultFloor().run();

		particles = new ParticleList(measurements);
		matmgr = new MaterialManager(measurements);
		surfmgr = new SurfaceManager();
		reactions = new ReactionList();
		exSpecs = new ExSpecList(measurements);

		enableFdsEvac = false;
		perss = new PersList();
		exits = new ExitList();
		evacs = new EvacList();
		entrs = new EntrList();
		evhos = new EvhoList();
		corrs = new CorrList();
		evsss = new EvssList();
		doors = new DoorList();

		heatLinkModels = new HeatLinkModelMgr();
		smokeLinkModels = new SmokeLinkModelMgr();
		sprkLinkModels = new SprinklerLinkModelMgr();
		sprayModels = new SprayModelMgr();
		devices = new DeviceManager();

		controls = new ControlMgr();

		boundaryOutput = new Boundaries();
		isosurfaces = new IsosurfaceMgr();
		slices = new SliceList();
		plot3d = new Plot3d(measurements);
		profs = new ProfList();
		msrStats = new StatisticMgr();

		// Built after the other managers because it takes surfmgr.
		simParams = new SimParams(surfmgr);

		textures = new TextureDB();

		unprocessedRecords = "";

		if (initDefaults) {
			initDefaults();
		}
	}

	public void initDefaults() {
		particles.addDefaults();
		heatLinkModels.addDefaults();
		smokeLinkModels.addDefaults();
		sprkLinkModels.addDefaults();
		// Runs after particles.addDefaults because the spray models take the particle list.
		sprayModels.addDefaults(this.particles);
	}

	public void setDomain(PyroMod domain) {
		try {
			// getFields returns public fields only, including non-domain ones such as
			// enableFdsEvac and unprocessedRecords; those are skipped by the instanceof test, but
			// the non-null assertion still checks them.
			for (Field field : Serialized.class.getFields()) {
				Object o = field.get(this);
				assert o != null : "Someone forgot to initialize Serialized."
						+ field.getName();
				if (o instanceof IDomainObject) {
					((IDomainObject) o).setDomain(domain);
				}
			}
		} catch (IllegalAccessException e) {
			// The try wraps the whole loop, so a failed read stops the walk and leaves later
			// fields without a domain.
			e.printStackTrace();
			assert false;
		}
	}
}
