package eltabex.legacy_2006_2;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import eltabex.legacy_2006_2.domain.BNDFList;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatDetectorList;
import eltabex.legacy_2006_2.domain.IsofList;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PartList;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.RadiRecord;
import eltabex.legacy_2006_2.domain.ReactionList;
import eltabex.legacy_2006_2.domain.SlcfList;
import eltabex.legacy_2006_2.domain.SmodList;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.ThcpList;
import eltabex.legacy_2006_2.melvotra.units.UnitDouble;

/**
 * Everything a 2006 model stores: the root object of its model files. The model (PyroMod) reads
 * and writes these fields through its managers and records.
 */
public class Serialized implements Serializable {
	static final long serialVersionUID = 1L;

	public HeadRecord d_headRecord;
	public FDSComposite d_walls;
	public MaterialList d_materials;
	public Vector<Grid> d_grids;
	public Hashtable<String, Floor> d_floors;
	public String d_unprocessedRecords;
	public String d_reaction;
	public ReactionList d_reactions;
	public String d_renderFile;

	public UnitDouble d_simulationEndTime;
	public boolean d_restart;
	public UnitDouble d_dtcore;
	public UnitDouble d_initialTimeStep;
	public boolean d_synchronized;
	public int d_numFrames;

	public UnitDouble d_atmTempLapse;
	public UnitDouble d_ambientTemp;
	public UnitDouble d_ambientPressure;
	public UnitDouble d_outsideTemp;
	public UnitPoint3D d_initVel;
	public UnitPoint3D d_gvec;

	public boolean d_notPorousFloor;
	public UnitDouble d_sprkDtspar;
	public UnitDouble d_partDtpar;
	public UnitDouble d_partDtsam;
	public UnitDouble d_partNpps;
	public int d_partMaxDrop;

	public Boolean d_useAutoMixtureFractionAdjust;
	public Boolean d_useGasPhaseFireSuppression;

	public double d_smag;
	public double d_schmidt;
	public double d_prandtl;
	public boolean d_isothermal;
	public boolean d_incompressible;
	public boolean d_radSolverOff;
	public RadiRecord d_radi;
	public boolean d_smokeOff;
	public int d_simulationType;
	public int d_baroclinic;
	public UnitDouble d_charVel;
	public UnitDouble d_gaugeTemp;

	public ThcpList d_thcpList;
	public IsofList d_isofList;
	public SlcfList d_slcfList;
	public BNDFList d_bndfList;
	public PL3DRecord d_pl3dRecord;
	public PartList d_partList;
	public SprkList d_sprkList;
	public PipeRecord d_pipeRecord;
	public HeatDetectorList d_heatDetectors;
	public SmodList d_smodList;
	public TextureDB d_textures;
}
