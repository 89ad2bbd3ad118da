package eltabex.gui.geom;

import java.util.Collection;

import eltabex.domain.IGeomSrc;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.guiPanel;

/**
 * GeomGuiUtil.newEditor returns an implementation only when every selected object has the same
 * geometry kind. A false allowModify keeps validation from moving focus, and a false showWarn
 * suppresses warning dialogs.
 */
public interface IGeomEditor<T extends IGeom>
{
   /**
    *  Returns a display name for the edited geometry.
    */
   public String getGeomName();

   /**
    *  Returns the panel that contains the geometry editor.
    */
   guiPanel getPanel();

   /**
    *  Loads the values represented by the geometry of the given objects into the editor.
    */
   void load(Collection<? extends IGeomSrc> objs);

   /**
    *  Saves the values from the editor into the geometry of the given objects.
    */
   void save(Collection<? extends IGeomSrc> objs);

   /**
    *  Validates the data in the geometry editor and returns true if valid, false otherwise.
    */
   boolean validateData(
      Collection<? extends IGeomSrc> objs,
      boolean showWarn,
      boolean allowModify);

   /**
    *  Returns the number of faces associated with this type of geometry.
    */
   int getNumFaces();

   /**
    *  Returns a friendly name for each face associated with this geometry.
    */
   String[] getFaceNames();
}
