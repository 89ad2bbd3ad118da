/*
 * Exercises Surface and its description objects. With all-null arguments, a surface returns null
 * for its name, colour and texture but still has a description. setSurfDesc swaps between four
 * kinds of description, and each kind's parts are reachable through public fields. A layered
 * composition keeps the layer and component counts it was built from. Each test builds its own
 * objects and asserts on them; newDesc is the only shared helper.
 */
package eltabex.domain.test;

import java.util.ArrayList;

import junit.framework.TestCase;

import org.jscience.physics.units.SI;

import eltabex.domain.TimeFunction;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.SolidPyrolysis;
import eltabex.domain.boundcond.mat.ThermalProps;
import eltabex.domain.boundcond.surf.AirFlow;
import eltabex.domain.boundcond.surf.Backing;
import eltabex.domain.boundcond.surf.BlowerSurfDesc;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.Fuel;
import eltabex.domain.boundcond.surf.HeatRelease;
import eltabex.domain.boundcond.surf.ISurfDesc;
import eltabex.domain.boundcond.surf.InFlowSurfDesc;
import eltabex.domain.boundcond.surf.LayeredSurfDesc;
import eltabex.domain.boundcond.surf.ParticleInjection;
import eltabex.domain.boundcond.surf.SpecInjList;
import eltabex.domain.boundcond.surf.SurfComposition;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.TempRegulation;

import melvotra.units.UnitDouble;

public class SurfaceTest extends TestCase
{
  /// Members :
  private final String MATERIAL1 = "MAT1", MATERIAL2 = "MAT2", MATERIAL3 = "MAT3", MATERIAL4 = "MAT4";

  /**
   * The constructor substitutes no defaults for a null name, colour or texture; each getter
   * returns the null it was given.
   */
  public void testNullSurface()
  {
    Surface surf = new Surface(null, null, null);

    assertNull(surf.getName());
    assertNull(surf.getColor());
    assertNull(surf.getTextureInfo());
  }

  public void testSurfDesc()
  {
    Surface surf = new Surface(null, null, null);
    // Unlike the name, colour and texture, the description is filled in even when no description
    // argument is passed.
    assertNotNull(surf.getSurfDesc());

    // Each setSurfDesc call replaces the previous description; the instanceof checks confirm the
    // new kind took effect before its fields are read.
    surf.setSurfDesc(new LayeredSurfDesc(LayeredSurfDesc.Geometry.FLAT, new Fuel.MaterialReac(), new SurfComposition(), new SpecInjList(), new ParticleInjection(), false, null, null));
    assertTrue(surf.getSurfDesc() instanceof LayeredSurfDesc);
    assertNotNull(((LayeredSurfDesc)surf.getSurfDesc()).d_iReac);
    assertNotNull(((LayeredSurfDesc)surf.getSurfDesc()).d_partInj);
    assertNotNull(((LayeredSurfDesc)surf.getSurfDesc()).d_surfComp);

    surf.setSurfDesc(new InFlowSurfDesc(new AirFlow()));
    assertTrue(surf.getSurfDesc() instanceof InFlowSurfDesc);
    assertNotNull(((InFlowSurfDesc)surf.getSurfDesc()).d_airFlow);

    // The TempRegulation passed here is not asserted for a burner, while the blower check below
    // does assert d_tempReg.
    surf.setSurfDesc(new BurnerSurfDesc(TempRegulation.newDefault(), new HeatRelease(), new ParticleInjection()));
    assertTrue(surf.getSurfDesc() instanceof BurnerSurfDesc);
    assertNotNull(((BurnerSurfDesc)surf.getSurfDesc()).d_heatRelease);
    assertNotNull(((BurnerSurfDesc)surf.getSurfDesc()).d_partInj);

    surf.setSurfDesc(new BlowerSurfDesc(TempRegulation.newDefault(), new AirFlow(), new ParticleInjection()));
    assertTrue(surf.getSurfDesc() instanceof BlowerSurfDesc);
    assertNotNull(((BlowerSurfDesc)surf.getSurfDesc()).d_tempReg);
    assertNotNull(((BlowerSurfDesc)surf.getSurfDesc()).d_partInj);
    assertNotNull(((BlowerSurfDesc)surf.getSurfDesc()).d_airFlow);
  }

  /**
   * Builds four compositions from shared component and layer objects and checks the counts survive
   * wrapping in a Surface. For example, surf2 uses layerlist2 = (layer3, layer4), and layer4 wraps
   * al4 with four components, so it expects 2 layers of sizes 2 and 4.
   */
  public void testSurfComposition()
  {
    Material mat1 = new Material(MATERIAL1,new SolidPyrolysis(),new ThermalProps());
    Material mat2 = new Material(MATERIAL2,new SolidPyrolysis(),new ThermalProps());
    Material mat3 = new Material(MATERIAL3,new SolidPyrolysis(),new ThermalProps());
    Material mat4 = new Material(MATERIAL4,new SolidPyrolysis(),new ThermalProps());

    // The same component objects are reused across several lists; for example, sComp1 appears in
    // al1, al3 and al4.
    SurfComposition.SurfLayer.SurfComponent sComp1 = new SurfComposition.SurfLayer.SurfComponent(1,mat1); 
    SurfComposition.SurfLayer.SurfComponent sComp2 = new SurfComposition.SurfLayer.SurfComponent(2,mat2); 
    SurfComposition.SurfLayer.SurfComponent sComp3 = new SurfComposition.SurfLayer.SurfComponent(3,mat3); 
    SurfComposition.SurfLayer.SurfComponent sComp4 = new SurfComposition.SurfLayer.SurfComponent(4,mat4); 

    ArrayList<SurfComposition.SurfLayer.SurfComponent> al1 = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(2);
    al1.add(sComp1); al1.add(sComp2);
    ArrayList<SurfComposition.SurfLayer.SurfComponent> al2 = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(2);
    al2.add(sComp3); al2.add(sComp4);
    ArrayList<SurfComposition.SurfLayer.SurfComponent> al3 = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(2);
    al3.add(sComp1); al3.add(sComp3);
    ArrayList<SurfComposition.SurfLayer.SurfComponent> al4 = new ArrayList<SurfComposition.SurfLayer.SurfComponent>(2);
    // al4 holds all four components, so any layer built on it has size 4; al1 to al3 each hold
    // two.
    al4.add(sComp1); al4.add(sComp2); al4.add(sComp3); al4.add(sComp4);

    // Every layer is 1 metre thick, so only the component lists tell the layers apart.
    SurfComposition.SurfLayer layer1 = new SurfComposition.SurfLayer(new UnitDouble(1, SI.METER), al1);
    SurfComposition.SurfLayer layer2 = new SurfComposition.SurfLayer(new UnitDouble(1, SI.METER), al2);
    SurfComposition.SurfLayer layer3 = new SurfComposition.SurfLayer(new UnitDouble(1, SI.METER), al3);
    SurfComposition.SurfLayer layer4 = new SurfComposition.SurfLayer(new UnitDouble(1, SI.METER), al4);

    ArrayList<SurfComposition.SurfLayer> layerlist1 = new ArrayList<SurfComposition.SurfLayer>();
    layerlist1.add(layer1); layerlist1.add(layer2);
    ArrayList<SurfComposition.SurfLayer> layerlist2 = new ArrayList<SurfComposition.SurfLayer>();
    layerlist2.add(layer3); layerlist2.add(layer4);
    ArrayList<SurfComposition.SurfLayer> layerlist3 = new ArrayList<SurfComposition.SurfLayer>();
    // layerlist3 reuses layer1 from layerlist1 alongside layer3, so a layer object can belong to
    // more than one composition.
    layerlist3.add(layer1); layerlist3.add(layer3);
    ArrayList<SurfComposition.SurfLayer> layerlist4 = new ArrayList<SurfComposition.SurfLayer>();
    layerlist4.add(layer1); layerlist4.add(layer2); layerlist4.add(layer3); layerlist4.add(layer4);

    // One default TimeFunction instance is passed to all four compositions.
    TimeFunction tfDef = TimeFunction.newDefault();
    SurfComposition sc1 = new SurfComposition(new UnitDouble(5, SI.METER), tfDef, new Backing.Exposed(), false, null, layerlist1);
    SurfComposition sc2 = new SurfComposition(new UnitDouble(5, SI.METER), tfDef, new Backing.Exposed(), false, null, layerlist2);
    SurfComposition sc3 = new SurfComposition(new UnitDouble(5, SI.METER), tfDef, new Backing.Exposed(), false, null, layerlist3);
    SurfComposition sc4 = new SurfComposition(new UnitDouble(5, SI.METER), tfDef, new Backing.Exposed(), false, null, layerlist4);

    Surface surf1 = new Surface(null, null, null,newDesc(sc1));
    Surface surf2 = new Surface(null, null, null,newDesc(sc2));
    Surface surf3 = new Surface(null, null, null,newDesc(sc3));
    Surface surf4 = new Surface(null, null, null,newDesc(sc4));

    // Layer counts follow the layer lists: two each for sc1 to sc3, and four for sc4.
    assertTrue(((LayeredSurfDesc)surf1.getSurfDesc()).d_surfComp.d_layers.size() == 2);
    assertTrue(((LayeredSurfDesc)surf2.getSurfDesc()).d_surfComp.d_layers.size() == 2);
    assertTrue(((LayeredSurfDesc)surf3.getSurfDesc()).d_surfComp.d_layers.size() == 2);
    assertTrue(((LayeredSurfDesc)surf4.getSurfDesc()).d_surfComp.d_layers.size() == 4);

    assertTrue(((LayeredSurfDesc)surf1.getSurfDesc()).d_surfComp.d_layers.get(0).getComponents().size() == 2);
    assertTrue(((LayeredSurfDesc)surf1.getSurfDesc()).d_surfComp.d_layers.get(1).getComponents().size() == 2);
    assertTrue(((LayeredSurfDesc)surf2.getSurfDesc()).d_surfComp.d_layers.get(0).getComponents().size() == 2);
    assertTrue(((LayeredSurfDesc)surf2.getSurfDesc()).d_surfComp.d_layers.get(1).getComponents().size() == 4);
    assertTrue(((LayeredSurfDesc)surf3.getSurfDesc()).d_surfComp.d_layers.get(0).getComponents().size() == 2);
    assertTrue(((LayeredSurfDesc)surf3.getSurfDesc()).d_surfComp.d_layers.get(1).getComponents().size() == 2);
    assertTrue(((LayeredSurfDesc)surf4.getSurfDesc()).d_surfComp.d_layers.get(0).getComponents().size() == 2);
    assertTrue(((LayeredSurfDesc)surf4.getSurfDesc()).d_surfComp.d_layers.get(1).getComponents().size() == 2);
    assertTrue(((LayeredSurfDesc)surf4.getSurfDesc()).d_surfComp.d_layers.get(2).getComponents().size() == 2);
    // surf4's layers are layer1 to layer4 in order, so their sizes are 2, 2, 2 and 4, the last
    // coming from al4.
    assertTrue(((LayeredSurfDesc)surf4.getSurfDesc()).d_surfComp.d_layers.get(3).getComponents().size() == 4);
  }

  /**
   * Unlike the description in testSurfDesc, this one passes null for the species list and the
   * particle injection, so only d_surfComp is meaningful to the counts checked above.
   */
  private static ISurfDesc newDesc(SurfComposition comp)
  {
    return new LayeredSurfDesc(LayeredSurfDesc.Geometry.FLAT,new Fuel.MaterialReac(),comp,null,null,false,null,null);
  }
}
