/*
 * Holds a set of objects together with a string of records left unprocessed, as one Serializable
 * value. The one-argument constructor stores an empty string for those records. Both fields are
 * set once in the constructor and returned without copying.
 */
package eltabex.io;

import java.io.Serializable;
import java.util.Set;

import eltabex.domain.IPyroObject;

public class PyroDataContainer implements Serializable
   {
   static final long serialVersionUID = 1;
   
   private final Set<? extends IPyroObject> d_objects;
   private final String d_unprocessed;
   
   
   public PyroDataContainer( Set<? extends IPyroObject> objects )
      {
      this( objects, "" );
      }
   
   
   public PyroDataContainer( Set<? extends IPyroObject> objects, 
                             String unprocessed )
      {
      d_objects = objects;
      d_unprocessed = unprocessed;
      }
   
   
   public Set<? extends IPyroObject> getObjects()
      {
      return d_objects;
      }
   
   
   public String getUnprocessedRecords()
      {
      return d_unprocessed;
      }

   }
