package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import eltabex.domain.managers.ADepPyroUniqueMap;

import melvotra.util.Sets;

public class SurfaceManager extends ADepPyroUniqueMap<Surface> {

    static final long serialVersionUID = 1;
    
    // pre-defined surface names:
    private static final Set<String> s_predefNames =
        Sets.fromArrayHS(new String[] { Surface.INERT, Surface.ADIABATIC, Surface.OPEN, Surface.MIRROR});
    
    /* Constructors */
    public SurfaceManager() {
        super(true);
        initPreDefs();
    }

    public Class<Surface> getType() {
        return Surface.class;
    }
    
    /**
     * Returns true if the specified Sirface's name is a predefined Surface naem, e.g. 'INERT',
     * 'ADIABATIC', 'OPEN'.
     * @param surf Surface to test
     * @return true if Surface is predefined, otherwise false.
     */
    public static boolean isPredefined(Surface surf) {
        return s_predefNames.contains(surf.getName());
    }
    
    private void initPreDefs() {
        add(new Surface(Surface.INERT, new Color(255,204,102), null, new SurfDescStatic.Inert()));
        add(new Surface(Surface.ADIABATIC, new Color(0.8f,0.8f,0.8f), null, new SurfDescStatic.Adiabatic()));
        add(new Surface(Surface.OPEN, new Color(0f,1f,1f), null, new SurfDescStatic.Open()));
        add(new Surface(Surface.MIRROR, new Color(0f,1f,1f), null, new SurfDescStatic.Mirror()));
    }
    
    public void removePredefinedMats() {
        List<Surface> toRemove = new ArrayList<Surface>(4);
        for (String predefName : s_predefNames) toRemove.add(get((Object) predefName));
        taskRemoveAll(toRemove, null).run();
    }

}
