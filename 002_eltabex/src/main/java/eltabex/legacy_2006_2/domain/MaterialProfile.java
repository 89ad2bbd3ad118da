package eltabex.legacy_2006_2.domain;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A MaterialProfile is a grouping of related properties for a Material (like DENSITY, HRRUPA,
 * etc). This allows a material specification to be more flexible than just a set of properties.
 * Further more, MaterialProfile groups are hierarchical - that is, each MaterialProfile may
 * contain refrences to subgroups. Furthermore, a MaterialProfile is just a way to group properties
 * together. There is no automatic constraint that enforces that a Material reference wants to use
 * these groups.
 * 
 * Also note that a MaterialProfile may actually be a list of properties - anywhere where a profile
 * is used by a Material, there is no difference between the types.
 * 
 */
public class MaterialProfile {

   public static interface GroupsChangedListener {
      public void groupsChanged(Collection profileGroups);
   }
   
   /**
    * Represents a single material property that might be contained within a profile/group
    */
   public static class Prop {
      /** The FDS name for the property */
      public String d_propName;
      /** A descriptive name for the property */
      public String d_propDesc;
      
      /**
       * Construct a new property
       * @param propName - the FDS name for the property
       * @param propDesc - a descriptive name for the property
       */
      public Prop(String propName, String propDesc) {
         d_propName = propName;
         d_propDesc = propDesc;
      }
      
      /**
       * @see java.lang.Object#equals(java.lang.Object)
       */
      public boolean equals(Object obj) {
         if (!(obj instanceof Prop)) return false;
         Prop p = (Prop)obj;
         // Only the FDS name takes part, so the same property with two descriptions, such as TAU_Q
         // below, counts as one. d_propName must be non-null or this throws.
         return d_propName.equals(p.d_propName);
      }
      
      /**
       * @return the FDS name for this property
       */
      public String getName() {
         return d_propName;
      }
      
      /**
       * @return the descriptive name for this property
       */
      public String getDesc() {
         return d_propDesc;
      }
      
      /**
       * @see java.lang.Object#clone()
       */
      public Object clone() {
         return new Prop(d_propName, d_propDesc);
      }
   }
   
   /**
    * A listing of MaterialProfiles - this is required to handle the case where
    * two different MaterialProfiles want to govern the same subset of properties, but
    * not both at the same time
    */
   public static class List extends Prop {
      /** 
       * Collection of MaterialProfiles that will each be used when the specific name given to 
       * this list is found 
       */
      private Vector<MaterialProfile> d_list = new Vector<MaterialProfile>();
      
      /**
       * Construct a new list of MaterialProfile
       * @param propListName - a name for this list (also serves as property name and desc)
       */
      public List(String propListName) {
         super(propListName, propListName);
      }
      
      /**
       * Construct a new list of MaterialProfile
       * @param propListName - a name for the list (serves as property name)
       * @param propListDesc - a descriptive name for the list
       */
      public List(String propListName, String propListDesc) {
         super(propListName, propListDesc);
      }

      /**
       * Add a new material profile to the list of profiles
       * that this may represent
       * @param profile - another MaterialProfile
       */
      public void addMaterialProfile(MaterialProfile profile) {
         d_list.add(profile);
      }
      
      /**
       * @param index - an index into the profile list
       * @return the corresponding material profile, or null if out of range
       */
      public MaterialProfile getProfile(int index) {
         // Out-of-range indexes give null rather than throwing.
         if (index < 0 || index >= d_list.size()) return null;
         return d_list.get(index);
      }
      
      /**
       * @return the number of profiles directly held by this list
       */
      public int getProfileCount() {
         return d_list.size();
      }
      
      /**
       * @param name - the unique name of a profile
       * @return the profile in this list that matches, or null if not found
       */
      public MaterialProfile getProfile(String name) {
         for (MaterialProfile p : d_list) {
            // The first profile with the name is returned, so names within one list must differ
            // for every entry to be reachable by name. Profile names must be non-null.
            if (p.getName().equals(name)) return p;
         }
         return null;
      }
      
      /**
       * @param profileName - a name for a profile
       * @return true iff one of the MaterialProfiles in this list has the given name
       */
      public boolean containsProfileNamed(String profileName) {
         if (getProfile(profileName) != null) return true;
         return false;
      }
      
      /**
       * @see MaterialProfile.Prop#clone()
       */
      public Object clone() {
         List l = new List(d_propName, d_propDesc);
         // The vector is copied but the profiles in it are shared with the original list.
         l.d_list = (Vector<MaterialProfile>)d_list.clone();
         return l;
      }
   }
   
   /**
    * Represents a path through an entire MaterialProfile virtual tree. It is used to keep track
    * of any assignments of property name->MaterialProfileNames that have been made for Materials
    * using properties in this profile. If all properties of the profile are set for the material, 
    * then all components of a Material profile should either match or be invalid versus its profile 
    * path (in which case the very first MaterialProfile used by the path can be regrabbed, valid
    * values created, and the path rebuilt)
    */
   public static class ProfilePath implements Serializable {
      
      /**
       * Kept fixed so previously serialized paths can still be read; changing it makes them
       * unreadable.
       */
      static final long serialVersionUID = 3391078738835676198L;
      
      /** The unique name of a profile in the virtual tree system of profiles */
      private String d_profileName;
      /** Map of String profile List names -> ProfilePath assignments */
      private Map<String,ProfilePath> d_listPaths = new Hashtable<String, ProfilePath>();
      /** Map of String profile Group names -> ProfilePath assignments */
      private Map<String,ProfilePath> d_groupPaths = new Hashtable<String, ProfilePath>();
      
      
      /**
       * Construct a new profile node in the path tree
       * @param name - unique name for the path through the tree
       */
      public ProfilePath(String name)  {
         d_profileName = name;
      }
      
      /**
       * Add a path specifier for a List contained within this profile
       * @param listName - the unique name of the list
       * @param p - the ProfilePath node that corresponds to a selection in the list
       */
      public void addPath(String listName, ProfilePath p) {
         // A later path for the same list name replaces the earlier one. Hashtable throws on a
         // null name or path.
         d_listPaths.put(listName, p);
      }
      
      /**
       * Add a path specifier for a Group contained within this profile
       * @param groupName - the unique name for a Group
       * @param groupPath - the ProfilePath pointing to how to handle the group
       */
      public void addGroupPath(String groupName, ProfilePath groupPath) {
         // Keyed by group name, matching the lookup in conformMatRecursive; a same-named group
         // replaces the earlier path.
         d_groupPaths.put(groupName, groupPath);
      }
      
      /**
       * @return my unique name
       */
      public String getProfileName() {
         return d_profileName;
      }
      
      /**
       * @return the mapping of String list names to ProfilePath objects
       */
      public Map<String,ProfilePath> getListPaths() {
         // Returns the live map, so changes made through it alter this path.
         return d_listPaths;
      }
      
      /**
       * @return the mapping of String group names to ProfilePath objects
       */
      public Map<String,ProfilePath> getGroupPaths() {
         return d_groupPaths;
      }
      
      /**
       * @return a depiction of the current selections that comprise this path
       */
      public String toString() {
         return toString("");
      }

      /**
       * @param begin - a string to prefix the current depiction with
       * @return a String depiction of the current selections to define this path
       */
      public String toString(String begin) {
         String s = "::" + d_profileName + "::" + "\n";
         
         Iterator it = d_listPaths.keySet().iterator();
         while (it.hasNext()) {
            String key = (String)it.next();
            ProfilePath p = d_listPaths.get(key);
            // Each level of nesting indents two more spaces. Entry order follows Hashtable
            // iteration and is not fixed.
            s += begin + "List: " + key + "->" + p.toString(begin + "  ") + "\n";
         }
         
         it = d_groupPaths.keySet().iterator();
         while (it.hasNext()) {
            String key = (String)it.next();
            ProfilePath p = d_groupPaths.get(key);
            s += begin + "Group: " + p.toString(begin + "  ") + "\n";
         }
         
         return s;
      }
      
      
      /**
       * Note: Material contains a reference to the profile path
       * used to generate itself
       * Given a material, conform its property set to match the ProfilePath that is built
       * up here - that is, make sure that every property required and implied by this
       * profile is set in the material, and has a valid value and no extra values are present.
       * This would correspond to switching the GUI view of the editor to correspond to a
       * chosen set of properties for the material. Note that the base profile property
       * ordering for FDS style material creation is:
       * 1) basic properties of profile itself
       * 2) properties from all profiles in groups or sub-group in no particular order.
       * The attempt will be made to conform the properties in this order, instead of any stored order.
       * Also note that this is the <b>ONLY</b> place that can use the group "properties"
       * of a Material reference. The Material can only directly reference profile names for lists
       * @param mat - a material to conform to this MaterialProfile path representation
       * @param matsPropNames - The set of property names currently set in the material before
       *                        the conforming attempt. It is updated to reflect the property names
       *                        known to the material afterwards.
       */
      public void initMat(Material mat, Set<String> matsPropNames) {
         // Conforming always starts from the default profile, the root shared by every material.
         MaterialProfile defProfile = MaterialProfile.getDefaultProfile();
         conformMatRecursive(mat, defProfile, matsPropNames);
         
         // The path is stored on the material even when the root name check failed and nothing was
         // conformed.
         mat.setProfilePath(this);
      }
      
      /**
       * Recursively conform a Material to a given MaterialProfile, taking a sub path set into account
       * @param mat - the material to conform
       * @param profile - the currently considered root profile for this stage
       * @param matsPropNames - the set of current property names known to the Material
       */
      private void conformMatRecursive(Material mat, MaterialProfile profile, Set<String> matsPropNames) {
         //if supposed to be switching materials, hard error
         if (!this.getProfileName().equals(profile.getName())) {
            // A path can only conform the profile carrying its own name; on a mismatch nothing is
            // set for this subtree. Called from initMat, this means the root path must be named
            // DEF_PROFILE_NAME.
            System.out.println("Invalid profile name for Material " + mat.getName());
            return;
         }
         
         //set the proper implied properties
         Iterator<String> it = profile.getImpliedProps().keySet().iterator();
         // The two iterators walk keySet and values of the same Hashtable in step, so each name
         // stays paired with its value only while the map is left unchanged. Nothing called in
         // this loop may add or remove implied properties of this profile.
         for (Object implPropValue : profile.getImpliedProps().values()) {
            String implPropName = it.next();
            setMatValue(mat, implPropName, implPropValue, matsPropNames);
         }
         
         //set all the properties that aren't components of other sub objects
         for (Prop onlyProp : profile.getOnlyProps().values()) {
            Object defVal = Material.getDefaultValue(onlyProp.getName());
            setMatValue(mat, onlyProp.getName(), defVal, matsPropNames);
         }
         
         //recursive on the sub profile group components of this one
         for (MaterialProfile subGroup : profile.getGroups()) {
            ProfilePath subPath = d_groupPaths.get(subGroup.getName());
            // A group with no recorded path is skipped, so none of its properties or
            // sub-selections are applied to the material.
            if (subPath != null) subPath.conformMatRecursive(mat, subGroup, matsPropNames);
         }
         
         //recurse on and set the sub profile values that the lists specify too
         Set<String> matsPropNameSet = Material.getValueNames();
            // Names and paths of d_listPaths are walked in step, like the implied properties
            // above, so the map must not change while this loop runs.
            Iterator<String> itListNames = d_listPaths.keySet().iterator();
         for (ProfilePath listPath : d_listPaths.values()) {
               String listName = itListNames.next();
            List list = profile.getOnlyLists().get(listName);
            
            //invalid list specified for the profile - hard error
            if (list == null) {
               System.out.println("Invalid profile list for Material " + mat.getName());
               // A list name this profile does not hold skips only that entry; the remaining lists
               // are still conformed.
               continue;
            }
            
            //if the list property name is set, set it
            //need to do this first and then recurse
            if (matsPropNameSet.contains(listName)) {
               // The list's own selection value is set before recursing, so it is in place ahead
               // of the properties of the chosen profile.
               setMatValue(mat, listName, listPath.getProfileName(), matsPropNames);
            }
            
            //recurse on the currently selected profile within this list
            MaterialProfile listProfile = list.getProfile(listPath.getProfileName());
            if (listProfile == null) {
               // The path's selection is looked up by name in the list, so it finds the first
               // profile of that name only.
               System.out.println("Invalid profile for list for Material " + mat.getName());
            } else {
               listPath.conformMatRecursive(mat, listProfile, matsPropNames);
            }
         }
      }
      
      /**
       * Set the value of a property in a Material if it isn't already set via:
       * 1) explicitly via String input (TODO perhaps keep default unless different?)
       * 2) implicitly via default value somewhere in the Material hierarchy
       * If the property isn't set, then set it to the given default and keep count
       * of the set property names
       * 
       * @param mat - the material to set the property value in
       * @param valueName - the name of the property in the Material to change if needed
       * @param defVal - the new default for the Material property
       * @param matsPropNames - the set of all property names set in the Material thus far
       */
      private void setMatValue(Material mat, String valueName, Object defVal, Set<String> matsPropNames) {
         // The value is written only when Material reports it as set by default; the name is
         // recorded in matsPropNames either way, and the Set absorbs the repeats caused by
         // properties shared between profiles.
         if (Material.isValueSetByDefault(valueName)) {
            mat.setValue(valueName, defVal);
         }  
         matsPropNames.add(valueName);      
      }
   }
   
   /**
    * Represents the likelihoods that a certain material path through the profile virtual tree
    * would be used by a given material. Note that minimum value of this is 0, and maximum values
    * range between 0 and infinity (though the range of good values is represented onthe range
    * of 0->1)
    */
   public static class ProfMatMatch {
      /** The number of properties in the resulting tree that can be used by the Material values */
      public int d_maxNumPropsUsedInMaterial = 0;
      /** The total number of properties used in the resulting tree for any Materials */
      public int d_numPropsInMaxPath = 0;
      
      /**
       * Add the info from another ProfMatMatch to this one
       * @param other - another (sub)profile match thing
       */
      public void addMatchIndex(ProfMatMatch other) {
         d_maxNumPropsUsedInMaterial += other.d_maxNumPropsUsedInMaterial;
         d_numPropsInMaxPath += other.d_numPropsInMaxPath;
      }
      
      /**
       * @return the value of this match index (will be between 0 and 1 for most useful values)
       */
      public double getIndex() {
         //this can happen - not all properties might be specified in a given profile (Materials
         //are allowed the luxury of empty properties that a profile might have strong defaults for)
         if (d_maxNumPropsUsedInMaterial >= d_numPropsInMaxPath) return 1.0;
         // Reached only when fewer properties are used than the path holds. The first check
         // already returns 1.0 when both counts are 0, so this returns 0.0 only for 0 used out of
         // a nonempty path. Examples: 3 of 4 gives 0.75, 5 of 4 gives 1.0, 0 of 0 gives 1.0, 0 of
         // 4 gives 0.0.
         if (d_numPropsInMaxPath == 0 || d_maxNumPropsUsedInMaterial == 0) return 0.0;
         return ((double)d_maxNumPropsUsedInMaterial) / d_numPropsInMaxPath;
      }
   }
 
   /** Collection of all Profile properties - includes list of properties, 
    * all List and non-List properties */
   private Vector<Prop> d_allProfileProps = new Vector<Prop>();
   
   /** A representation of the profile props that makes grabbing individual props
    * fast at the expense of the vector one (though both values point to 
    * the same property, so space isn't used) */
   private Hashtable<String,Prop> d_allProfilePropsFast = new Hashtable<String,Prop>();
   
   /** 
    * The non-Material list-type properties that this Profile governs
    * (props like SURFACE_TYPES in Material that must be set to
    * a particular value in the Profile). 
    * Maps property names -> <code>List</code> objects
    */
   private Hashtable<String,List> d_profileLists = 
      new Hashtable<String, List>();
   /**
    * The non-Material regular-type properties that this Profile
    * governs.
    * Maps property names -> <code>Prop</code> objects
    */
   private Hashtable<String,Prop> d_profileProps = 
      new Hashtable<String, Prop>();   
   /** 
    * Vector of other MaterialProfiles that have been used in this 
    * MaterialProfile
    */
   private Vector<MaterialProfile> d_profileGroups = 
      new Vector<MaterialProfile>();
   /**
    * A set of implied properties for this MaterialProfile that
    * might not be repesented by explicit properties in a Material
    * (like SURFACE_TYPE=SOLID). Maps prop names -> default values
    */
   private Hashtable<String,Object> d_impliedProps = 
      new Hashtable<String, Object>();
   
   /** Internal name for the profile (for display in lists) */
   private String d_name;
   /** Descriptive (meaningful) name (for display in editor) */
   private String d_desc;

   /** The unique profile that contains all builtin properties */
   private static final MaterialProfile d_defaultProfile;
   /** The unique name to attach to the builtin default profile */
   public static final String DEF_PROFILE_NAME = "Default Material Profile";

   /*
    * Set up the default profile
    * This will be the root level Profile for all materials - it will contain all 
    * of the over Material properties that need to be implemented by the internal 
    * profile system - that is, this will be a Profile containing all Materials
    * builtin properties. 
    */
   static {
      //put a name on the default profile
      d_defaultProfile = new MaterialProfile(DEF_PROFILE_NAME);

      
      //add in all the builtin props for the default profile
      d_defaultProfile.addRequiredMatProp(getBuiltinProfiles());
   }
   
   /**
    * Construct a new MaterialProfile
    * @param name - name/description for the profile
    */
   public MaterialProfile(String name) {
      this(name, name);
   }
   
   /**
    * Construct a new MaterialProfile
    * @param name - internal name for the profile (no spaces)
    * @param desc - descriptive name for the profile
    */
   public MaterialProfile(String name, String desc) {
      d_name = name;
      d_desc = desc;
   }
   
   /**
    * @return get the internal name of this group
    */
   public String getName() {
      return d_name;
   }
   
   /**
    * @return get the descriptive name of this group
    */
   public String getDesc() {
      return d_desc;
   }
   
   /**
    * Add an implied property for the MaterialProfile, replacing any previous value
    * @param name - the name of the implied property
    * @param defValue - the value the property is implied to have
    */
   public void addImpliedProp(String name, Object defValue) {
      // put alone would already replace the old value. Hashtable rejects a null name or value with
      // NullPointerException.
      if (d_impliedProps.get(name) != null) d_impliedProps.remove(name);
      d_impliedProps.put(name, defValue);
   }
   
   /**
    * @return a mapping of implied property names -> default values
    */
   public Map<String,Object> getImpliedProps() {
      // Returns the live map; changes through it alter this profile's implied properties.
      return d_impliedProps;
   }

   /**
    * Add a MaterialProfile Prop or List to the current profile
    * This will be used by the ProfilePath constructors to set up the initial properties
    * for a Material. IMPORTANT: This is the only way to add any List or other propery
    * objects to a profile (the value set is irrelevant - it must be set explicitly in the
    * ProfilePath if desired). This ensures that all profile lists will have the same properties
    * to deal with when a Material points to them.
    * 
    * @param prop - a MaterialProfile property to add to the existing profile property set
    */
   public void addRequiredMatProp(Prop prop) {
      //add the new property if one of that name isn't present yet
      if (d_allProfilePropsFast.get(prop.getName()) == null) {
         // The first Prop of a given name wins. A later Prop with the same name and a different
         // description is ignored without notice, so a custom description only takes effect when
         // no Prop of that name is present yet.
         d_allProfileProps.add(prop);
         d_allProfilePropsFast.put(prop.getName(), prop);
   
         //insert the new prop into the list or plain property index as well
         if (prop instanceof List) {
            d_profileLists.put(prop.getName(), (List)prop);
         } else {
            d_profileProps.put(prop.getName(), prop);
         }
      }
   }
   
   /**
    * Add all of loc's profile properties to ours
    * @param loc - MaterialProfile to add properties from (these won't actually
    *              be removed from loc yet)
    */
   public void addProfileProps(MaterialProfile loc) {
      // The Prop and group objects are shared with loc rather than duplicated. Later additions to
      // loc do not carry over, but changes to a shared object show in both profiles.
      for (int m = 0; m < loc.getRequiredPropCount(); m++) {
         Prop p = loc.getRequiredPropAt(m);
         this.addRequiredMatProp(p);
      }
      
      for (int m = 0; m < loc.getProfileGroupCount(); m++) {
         MaterialProfile p = loc.getProfileGroupAt(m);
         this.addProfileGroup(p);
      }
      
      // Implied values from loc replace same-named ones already held here.
      Iterator it = loc.d_impliedProps.keySet().iterator();
      while (it.hasNext()) {
         String propName = (String)it.next();
         Object defValue = loc.d_impliedProps.get(propName);
         this.addImpliedProp(propName, defValue);
      }
   }
   
   /**
    * Remove a MaterialProfile Prop or List from this profile
    * @param index - an index into the property set (like returned by indexOf)
    */
   public void removeProfilePropAt(int index) {
      if (index < 0 || index >= d_allProfileProps.size()) return;
      
      String propName = d_allProfileProps.get(index).getName();
      
      // All four indexes must stay in step. A name sits in d_allProfileProps,
      // d_allProfilePropsFast and exactly one of the two typed maps, so removing it from both
      // typed maps is harmless.
      d_allProfileProps.remove(index);
      d_allProfilePropsFast.remove(propName);
      d_profileLists.remove(propName);
      d_profileProps.remove(propName);
   }

   /**
    * Remove a MaterialProfile Prop or List from this profile
    * @param propName - the unique name of the prop to remove
    */
   public void removeProfilePropNamed(String propName) {
      int index = indexOfPropName(propName);
      if (index < 0 ) return;
      
      // Same four-index cleanup as removeProfilePropAt; an unknown name leaves everything
      // untouched.
      d_allProfileProps.remove(index);
      d_allProfilePropsFast.remove(propName);
      d_profileLists.remove(propName);
      d_profileProps.remove(propName);
   }  
   
   /**
    * @param propName - the name of a property
    * @return the index of this property in this profile
    */
   public int indexOfPropName(String propName) {
      //do a quickie lookup to see if this is even a possible index
      if (d_allProfilePropsFast.get(propName) == null) {
         // The hashed lookup answers absent names without the linear scan below.
         return -1;
      }
      
      //find an actual prop object and return its index - this is NOT
      //fast, but it is uncommon and the objects should be nearer the front
      //of the list than the back
      for (int m = 0; m < d_allProfileProps.size(); m++) {
         Prop prop = d_allProfileProps.get(m);
         if (prop.getName().equals(propName)) {
            return m;
         }
      }
      return -1;
   }
   
   /**
    * @param propName - the name of a property
    * @return true iff this profile contains the given property
    */
   public boolean containsPropNamed(String propName) {
      if (d_allProfilePropsFast.get(propName) != null) {
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * @param name - the name of a Prop
    * @return the corresponding Prop required by this profile, or null if not found
    */
   public Prop getRequiredPropNamed(String name) {
      return d_allProfilePropsFast.get(name);
   }
   
   /**
    * @param index - an index into the property set
    * @return return the MaterialProfile Prop or List at this index in the collection of properties
    */
   public Prop getRequiredPropAt(int index) {
      // Out-of-range indexes give null rather than throwing.
      if (index < 0 || index >= d_allProfileProps.size()) return null;
      return d_allProfileProps.get(index);
   }
   
   
   /**
    * @return the number of required material profile property sets
    */
   public int getRequiredPropCount() {
      return d_allProfileProps.size();
   }
   
   /**
    * @return a mapping of Profile List names to List objects
    */
   public Map<String,List> getOnlyLists() {
      return d_profileLists;
   }
   
   /**
    * @return a mapping of Profile property names to Prop objects
    */
   public Map<String,Prop> getOnlyProps() {
      return d_profileProps;
   }
   
   /**
    * Add a subprofile component to my group list
    * @param profile - another MaterialProfile to store in this one
    */
   public void addProfileGroup(MaterialProfile profile) {
      // contains relies on equals, which compares names only, so a different group object with the
      // same name as one already held is dropped. Group paths are keyed by group name as well.
      if (d_profileGroups.contains(profile)) return;
      d_profileGroups.add(profile);
   }
   
   /**
    * Remove the subprofile at a particular index in the group list
    * @param index - an index into the profile group list
    */
   public void removeProfileGroupAt(int index) {
      if (index < 0 || index >= d_profileGroups.size()) return;
      d_profileGroups.remove(index);
   }

   /**
    * Return the profile group at a particular index into the group list
    * @param index - an index into the profile group list
    * @return the profile group at that index
    */
   public MaterialProfile getProfileGroupAt(int index) {
      // Out-of-range indexes give null rather than throwing.
      if (index < 0 || index >= d_profileGroups.size()) return null;
      return d_profileGroups.get(index);
   }
   
   /**
    * @return a list of all the direct groups that this 
    * Profile owns
    */
   public java.util.List<MaterialProfile> getGroups() {
      // Returns the live vector, so callers can bypass the duplicate check in addProfileGroup.
      return d_profileGroups;
   }
   
   
   /**
    * @return the number of MaterialProfile groups
    */
   public int getProfileGroupCount() {
      return d_profileGroups.size();
   }
   
   /**
    * Get a path for a best representation of the passed material using this profile and its dependents
    * @param material - a material to find a good path for
    * @return a best path for the material
    */
   public ProfilePath buildBestPathForMat(Material material) {
      ProfMatMatch match = new ProfMatMatch();
      return buildBestPathForMat(material, match);
   }
   
   /**
    * Only build up 1 level of this whole deal, as well as lists of sub-profiles
    * and store in a ProfMatchIndex - force everything nonzero to get a decent start?
    * @param material - a material to build a good path for
    * @param match - match statistics accumulated thus far - will reflect match statistics related just to this tree
    * @return the constructed ProfilePath
    */
   public ProfilePath buildBestPathForMat(Material material, ProfMatMatch match) {
      
      // The path takes this profile's name, which is what conformMatRecursive checks before
      // applying it.
      ProfilePath path = new ProfilePath(d_name);
      
      //find the number of properties directly referenced by Material that are found in profile
      String[] keys = material.getUsedKeys();
      for (int m = 0; m < keys.length; m++) {
         // A plain property counts whenever the material uses its key. A list counts only when the
         // material's value for it is a String naming one of the list's profiles.
         Prop propMatch = d_profileProps.get(keys[m]);
         if (propMatch != null) {
            match.d_maxNumPropsUsedInMaterial++;
         } else {
            List listMatch = d_profileLists.get(keys[m]);
            if (listMatch != null) {
               Object val = material.getValue(keys[m]);
               if (val instanceof String) {
                  if (listMatch.containsProfileNamed((String)val)) {
                     match.d_maxNumPropsUsedInMaterial++;
                  }
               }
            }
         }
      }
      
      //find the number of implied properties that this profile assigns that the material uses
      int numImplied = getNumMatchingImpliedProps(material);
      // Implied properties count on both sides: the matching ones toward the used count, all of
      // them toward the path total.
      match.d_maxNumPropsUsedInMaterial += numImplied;
      
      //note the total number of properties that this tree will reference position-wise
      match.d_numPropsInMaxPath += d_impliedProps.size();
      // Lists are not counted here; each one adds to the total below only when its name is a
      // Material value name.
      match.d_numPropsInMaxPath += d_profileProps.size();
      
      //recurse on the profile groups and accumulate match statistics
      for (int n = 0; n < d_profileGroups.size(); n++) {
         MaterialProfile p = d_profileGroups.get(n);
         // Groups add straight into the caller's match rather than a fresh one, since a group's
         // properties belong to this tree whatever is selected in the lists.
         ProfilePath groupPath = p.buildBestPathForMat(material, match);
         path.addGroupPath(p.getName(), groupPath);
      }

      //pick out profile list components from the material that match
      //profiles in the listset
      
      //TODO this can quite likely be optimized a bit <- with assumptions about the list
      Set<String> valueNames = Material.getValueNames();
      
      Iterator it = d_profileLists.values().iterator();
      while(it.hasNext()) {  // for each property list, select one sub profile to use
         List list = (List)it.next();
         
         //grab what the material has set for this list, of note, these can be defaultable
         //so use isValueSet if you want to know if the string is present or not
         Object matsListValue = null;
         boolean useDefaultListProfile = false; //do they want the 'default' profile for this list by default?
         if (valueNames.contains(list.getName())) {  // valueNames is a list of names for our 'from-the-tree' propterties
            // The list counts toward the path total as soon as its name is a Material value, even
            // when no candidate below matches and no path ends up recorded for it.
            match.d_numPropsInMaxPath++;  // add to the total number of properties in the path
            matsListValue = material.getValue(list.getName()); // what did Material really want?
            
            //if unspecified, choose the first selection as the default one to match on
            if (matsListValue == null) {
               useDefaultListProfile = true;
            }
         }
         
         //pick out the sub profile component that contained the list that matched the material the best
         ProfilePath bestMatchingPath = null;
         int numMatchingImpliedForBestMatch = 0;
         ProfMatMatch bestMatchInList = null;
         for (int n = 0; n < list.getProfileCount(); n++) {
            MaterialProfile profile = list.getProfile(n);
            
            //if the Material wants a given list to point to a specific profile, only consider that
            //option (if the material has a value set)
            if (matsListValue == null || (matsListValue != null && profile.getName().equals(matsListValue))) {
                
               //need to count number of implied props in a tree and total number of props in a tree
               //number of props in tree is pretty accurate - only count tree items
               //that a material could ever be expected to contain (the required defualt structure of the
               //profiles that a material could use) (there are almost definitely ways to _not_ count the
               //tree as well - I'm just describing the one I'm most comfortable with)
               
               //again TODO: It might be possible to eliminate having to use getNumImplied... here if
               //            this entire thing was moved to a recursive function, because it should
               //            end up getting called at the same time anyway
               
               int numImpliedMatching = profile.getNumMatchingImpliedProps(material);
               // Each candidate gets a fresh accumulator so a rejected candidate leaves no trace
               // in match; only the winner's counts are merged below.
               ProfMatMatch subIndex = new ProfMatMatch();
               ProfilePath profilePath = profile.buildBestPathForMat(material, subIndex);
               
               //if the path works out as an overall better choice, use it
               //0 will only get picked if nothing better can even be found
               //because everything is >= 0.
               if (bestMatchInList == null || (subIndex.d_maxNumPropsUsedInMaterial > bestMatchInList.d_maxNumPropsUsedInMaterial)) {
                  bestMatchingPath = profilePath;
                  bestMatchInList = subIndex;
                  numMatchingImpliedForBestMatch = numImpliedMatching;
               } else if (subIndex.d_maxNumPropsUsedInMaterial == bestMatchInList.d_maxNumPropsUsedInMaterial) {
                  //choose the position with the best match index as well
                  double subIndexVal = subIndex.getIndex();
                  double bestMatchVal = bestMatchInList.getIndex();
                  if (subIndexVal > bestMatchVal) {
                     bestMatchingPath = profilePath;
                     bestMatchInList = subIndex;
                     numMatchingImpliedForBestMatch = numImpliedMatching;
                  } else if (subIndexVal == bestMatchVal) {
                     //if still tie, take the tree with the most matching implied map props
                     if (numImpliedMatching > numMatchingImpliedForBestMatch) {
                        bestMatchingPath = profilePath;
                        bestMatchInList = subIndex;
                        numMatchingImpliedForBestMatch = numImpliedMatching;
                     }
                  }
               }
            }
            
            // When the material leaves this list's value null, only the first profile in the list
            // is tried, so list order decides the default choice. When the list name is not a
            // Material value name at all, matsListValue also stays null but every profile in the
            // list competes.
            if (n == 0 && useDefaultListProfile) break;
         }
         
         if (bestMatchingPath != null) {
            // Only lists with a winning candidate get a path and merged statistics.
            path.addPath(list.getName(), bestMatchingPath); // add best sub-profile for this property select category.
            match.addMatchIndex(bestMatchInList); // add how well it fits
         }
      }
   
      return path;
   }
   
   /**
    * Find the number of implied properties an example material uses with
    * this mat profile
    * @param material - a material to find implied prop match count for
    * @return the number of implied properties whose values match
    */
   public int getNumMatchingImpliedProps(Material material) {
      int numMatching = 0;
      
      String[] keys = material.getUsedKeys();
      for (int m = 0; m < keys.length; m++) {
         Object impliedMatch = d_impliedProps.get(keys[m]);

         // Matching uses the implied value's equals, so the type counts as well as the content.
         // Keys without an implied entry are skipped.
         if (impliedMatch != null && impliedMatch.equals(material.getValue(keys[m]))) {
            numMatching++;
         }
      }

      return numMatching;
   }
   
   /**
    * @see java.lang.Object#clone()
    */
   public Object clone() {
      MaterialProfile p = new MaterialProfile(d_name, d_desc);
      for (int m = 0; m < d_allProfileProps.size(); m++) {
         p.addRequiredMatProp(d_allProfileProps.get(m));
      }
      // The groups vector and implied map are shallow copies: group objects and implied values are
      // shared with the original, and Props are re-added as the same objects.
      p.d_profileGroups = (Vector)d_profileGroups.clone();
      p.d_impliedProps = (Hashtable)d_impliedProps.clone();
      return p;
   }
   
   /**
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object obj) {
      if (!(obj instanceof MaterialProfile)) return false;
      MaterialProfile other = (MaterialProfile)obj;
      // Profiles are equal whenever their internal names match, so the several distinct builtin
      // profiles named "Thermally Thick" compare equal to each other. A null d_name throws here.
      if (!other.d_name.equals(d_name)) return false;
      return true;
   }   
   
   
   /**
    * @return the default material profile (the group that contains all builtin FDS material properties)
    */
   public static MaterialProfile getDefaultProfile() {
      // Built once at class load; it holds a single required List, "Surface Type", and no plain or
      // implied properties.
      return d_defaultProfile;
   }
   
   /**
    * Build all of the builtin FDS profiles
    * @return the list containing all builtin profiles
    */
   private static List getBuiltinProfiles() {
      //The list that will contain all the builtin default profiles (these
      //will be the ones referenced by the Material property SURFACE_TYPE)
      List list = new List("Surface Type");    
      
      //all the properties a profile might care about
      Prop ADIABATIC = new Prop("ADIABATIC", "Adiabatic");
      Prop ALPHA = new Prop("ALPHA", "Diffusivity");
      Prop A = new Prop("A", "Pre-exponential Factor");
      Prop BACKING = new Prop("BACKING", "Backing");
      Prop BURN_AWAY = new Prop("BURN_AWAY", "Allow Surface to Burn Away");
      Prop BURNING_RATE_MAX = new Prop("BURNING_RATE_MAX", "Maximum Burning Rate");
      Prop C_DELTA_RHO = new Prop("C_DELTA_RHO", "C*Delta*Rho");
      Prop C_P = new Prop("C_P", "Specific Heat");
      Prop C_P_CHAR = new Prop("C_P_CHAR", "Specific Heat of Char");
      Prop CHAR_DENSITY = new Prop("CHAR_DENSITY", "Char Density");
      Prop DELTA = new Prop("DELTA", "Wall Thickness");
      Prop DENSITY = new Prop("DENSITY", "Density");
      Prop DX_SOLID = new Prop("DX_SOLID", "First Cell Thickness");
      Prop E = new Prop("E", "Activation Energy");
      Prop E_COEFFICIENT = new Prop("E_COEFFICIENT", "Extinguishing Coefficient");
      Prop EMISSIVITY = new Prop("EMISSIVITY", "Emissivity");
      Prop FUEL_FRACTION = new Prop("FUEL_FRACTION", "Fuel Fraction");
      Prop HEAT_FLUX = new Prop("HEAT_FLUX","Heat Flux");
      Prop HEAT_OF_COMBUSTION = new Prop("HEAT_OF_COMBUSTION", "Heat of Combustion");
      Prop HEAT_OF_VAPORIZATION = new Prop("HEAT_OF_VAPORIZATION", "Heat of Vaporization");
      Prop HRRPUA = new Prop("HRRPUA", "Heat Release Rate (HRR)");
      Prop KS = new Prop("KS", "Thermal Conductivity");
      Prop KS_CHAR = new Prop("KS_CHAR", "Thermal Conductivity of Char");
      Prop LEAKING = new Prop("LEAKING", "Leaking");
      Prop MASS_FLUX_CRITICAL = new Prop("MASS_FLUX_CRITICAL", "Mass Flux at Ignition Temperature");
      Prop MOISTURE_FRACTION = new Prop("MOISTURE_FRACTION", "Water Content by Mass");
      Prop NPPC = new Prop("NPPC", "Number of Particles Per Cell");
      Prop PARTICLES = new Prop("PARTICLES", "Emit the Default Particle");
      Prop PART_ID = new Prop("PART_ID", "Emit a Custom Particle");
      Prop PHASE = new Prop("PHASE", "Phase");
      Prop PLE = new Prop("PLE","Atmospheric Profile Exponent");
      Prop POROSITY = new Prop("POROSITY", "Porosity Fraction");
      Prop PROFILE = new Prop("PROFILE", "Velocity Profile");
      Prop RAMP_C_P = new Prop("RAMP_C_P", "Apply Ramp to Specific Heat");
      Prop RAMP_C_P_CHAR = new Prop("RAMP_C_P_CHAR", "Apply Ramp to Specific Heat of Char");
      Prop RAMP_KS = new Prop("RAMP_KS", "Apply Ramp to Thermal Conductivity");
      Prop RAMP_KS_CHAR = new Prop("RAMP_KS_CHAR", "Apply Ramp to Thermal Conductivity of Char");
      Prop RAMP_Q = new Prop("RAMP_Q", "Apply Ramp to Heat Release Rate");
      Prop RAMP_V = new Prop("RAMP_V", "Apply Ramp to Velocity");
      Prop SURFACE_DENSITY = new Prop("SURFACE_DENSITY", "Surface Density");
      Prop TAU_Q = new Prop("TAU_Q", "HRR Ramp-up Time");
      Prop TAU_V = new Prop("TAU_V", "Velocity Ramp-up Time");
      Prop TMPIGN = new Prop("TMPIGN", "Ignition Temperature");
      Prop TMPWAL = new Prop("TMPWAL", "Surface Temperature");
      Prop TMPWAL0 = new Prop("TMPWAL0", "Initial Surface Temperature");
      Prop VBC = new Prop("VBC", "Velocity Slip Index");
      Prop VEL = new Prop("VEL", "Normal Velocity");
      Prop VEL_T = new Prop("VEL_T", "Tangential Velocity");
      Prop VOLUME_FLUX = new Prop("VOLUME_FLUX", "Volume Flux");
      Prop WALL_POINTS = new Prop("WALL_POINTS", "Internal Wall Points");
      Prop Z0 = new Prop("Z0","Atmospheric Profile Origin");
      
      
      
      
      //basic temperature component of boundary condition
      MaterialProfile bcFixedTemp = new MaterialProfile("Fixed Temperature");
      bcFixedTemp.addRequiredMatProp(TMPWAL);
      
      //basic energy flux component of boundary condition
      MaterialProfile bcFixedHeatFlux = new MaterialProfile("Fixed Heat Flux");
      bcFixedHeatFlux.addRequiredMatProp(HEAT_FLUX);
      
      //thermally thick boundary condition that doesn't necessarily burn away
      MaterialProfile bcThermallyThickNoBurn = new MaterialProfile("Thermally Thick");
      bcThermallyThickNoBurn.addRequiredMatProp(TMPWAL0);
      bcThermallyThickNoBurn.addRequiredMatProp(KS);
      bcThermallyThickNoBurn.addRequiredMatProp(RAMP_KS);
      bcThermallyThickNoBurn.addRequiredMatProp(C_P);
      bcThermallyThickNoBurn.addRequiredMatProp(RAMP_C_P);
      bcThermallyThickNoBurn.addRequiredMatProp(DELTA);
      bcThermallyThickNoBurn.addRequiredMatProp(DENSITY);
      bcThermallyThickNoBurn.addRequiredMatProp(SURFACE_DENSITY);
      bcThermallyThickNoBurn.addRequiredMatProp(ALPHA);
      bcThermallyThickNoBurn.addRequiredMatProp(WALL_POINTS);
      bcThermallyThickNoBurn.addRequiredMatProp(DX_SOLID);
      
      //thermally thick boundary condition that always burns away
      MaterialProfile bcThermallyThickBurn = new MaterialProfile("Thermally Thick");
      // Properties are copied from the no-burn variant at this point; changes made to
      // bcThermallyThickNoBurn after this line do not reach this profile.
      bcThermallyThickBurn.addProfileProps(bcThermallyThickNoBurn);
      bcThermallyThickBurn.addRequiredMatProp(BURN_AWAY);
      
      //thermally thick boundary condition that will burn away if temperature exceeds ignition temperature
      MaterialProfile bcThermallyThickBurnIgnite = new MaterialProfile("Thermally Thick");
      bcThermallyThickBurnIgnite.addProfileProps(bcThermallyThickBurn);
      bcThermallyThickBurnIgnite.addRequiredMatProp(TMPIGN);
      
      //thermally thick char variation of bcThermallyThickBurn...
      MaterialProfile bcThermallyThickBurnChar = new MaterialProfile("Thermally Thick");
      // Built directly rather than copied from another variant, so it holds only these char
      // properties.
      bcThermallyThickBurnChar.addRequiredMatProp(KS_CHAR);
      bcThermallyThickBurnChar.addRequiredMatProp(RAMP_KS_CHAR);
      bcThermallyThickBurnChar.addRequiredMatProp(C_P_CHAR);
      bcThermallyThickBurnChar.addRequiredMatProp(RAMP_C_P_CHAR);
      bcThermallyThickBurnChar.addRequiredMatProp(CHAR_DENSITY);
      bcThermallyThickBurnChar.addRequiredMatProp(WALL_POINTS);
      bcThermallyThickBurnChar.addRequiredMatProp(DX_SOLID);
      bcThermallyThickBurnChar.addRequiredMatProp(BURN_AWAY);
      
      //thermally thin boundary condition that doesn't necessarily burn away
      MaterialProfile bcThermallyThinNoBurn = new MaterialProfile("Thermally Thin");
      bcThermallyThinNoBurn.addRequiredMatProp(TMPWAL0);
      bcThermallyThinNoBurn.addRequiredMatProp(C_DELTA_RHO);
      bcThermallyThinNoBurn.addRequiredMatProp(C_P);
      bcThermallyThinNoBurn.addRequiredMatProp(RAMP_C_P);
      bcThermallyThinNoBurn.addRequiredMatProp(DELTA);
      bcThermallyThinNoBurn.addRequiredMatProp(DENSITY);
      bcThermallyThinNoBurn.addRequiredMatProp(SURFACE_DENSITY);
      
      //thermally thin boundary condition that always burns away
      MaterialProfile bcThermallyThinBurn = new MaterialProfile("Thermally Thin");
      bcThermallyThinBurn.addProfileProps(bcThermallyThinNoBurn);
      bcThermallyThinBurn.addRequiredMatProp(BURN_AWAY);
      
      //thermally thin boundary condition that will burn away if temperature exceeds ignition temperature
      MaterialProfile bcThermallyThinBurnIgnite = new MaterialProfile("Thermally Thin");
      bcThermallyThinBurnIgnite.addProfileProps(bcThermallyThinBurn);
      bcThermallyThinBurnIgnite.addRequiredMatProp(TMPIGN);
      
      
      
      

      //Particle profile property list
      MaterialProfile particles = new MaterialProfile("Particles");
      particles.addRequiredMatProp(NPPC);
      particles.addRequiredMatProp(PARTICLES);
      particles.addRequiredMatProp(PART_ID);
     
      
      
      //the gas/burner fire 
      MaterialProfile gasFire = new MaterialProfile("Burner Fire");
      gasFire.addRequiredMatProp(HRRPUA);
      gasFire.addRequiredMatProp(TAU_Q);
      gasFire.addRequiredMatProp(RAMP_Q);
      gasFire.addRequiredMatProp(HEAT_OF_COMBUSTION);
      gasFire.addRequiredMatProp(FUEL_FRACTION);
      gasFire.addRequiredMatProp(E_COEFFICIENT);
      gasFire.addRequiredMatProp(POROSITY);
      // particles is one object shared by many profiles below, so any change to it shows in all of
      // them.
      gasFire.addProfileGroup(particles);
      gasFire.addImpliedProp("PHASE", "SOLID");
      
      //a single burning flammable solid of constant heat release rate
      MaterialProfile flammableSolidConstantHeat = new MaterialProfile("Flammable Solid (Constant HRR)");
      flammableSolidConstantHeat.addRequiredMatProp(HRRPUA);
      flammableSolidConstantHeat.addRequiredMatProp(TAU_Q);
      flammableSolidConstantHeat.addRequiredMatProp(RAMP_Q);
      flammableSolidConstantHeat.addRequiredMatProp(HEAT_OF_COMBUSTION);
      flammableSolidConstantHeat.addRequiredMatProp(FUEL_FRACTION);
      flammableSolidConstantHeat.addRequiredMatProp(E_COEFFICIENT);
      flammableSolidConstantHeat.addRequiredMatProp(POROSITY);
         MaterialProfile fschBoundaryGroup = new MaterialProfile("Boundary Conditions");
         List bcFSCH = new List("Boundary Type");
         bcFSCH.addMaterialProfile(bcFixedTemp);
         bcFSCH.addMaterialProfile(bcFixedHeatFlux);
         // Only the ignite variants of thick and thin go into this list, which keeps the names
         // "Thermally Thick" and "Thermally Thin" unique within it.
         bcFSCH.addMaterialProfile(bcThermallyThickBurnIgnite);
         bcFSCH.addMaterialProfile(bcThermallyThinBurnIgnite);
         fschBoundaryGroup.addRequiredMatProp(bcFSCH);
      flammableSolidConstantHeat.addProfileGroup(fschBoundaryGroup);
      flammableSolidConstantHeat.addProfileGroup(particles);
      flammableSolidConstantHeat.addImpliedProp("PHASE", "SOLID");
      
      //a single burning flammable solid of with varying heat release rate
      MaterialProfile flammableSolidVolatileHeat = new MaterialProfile("Flammable Solid");
      flammableSolidVolatileHeat.addRequiredMatProp(HEAT_OF_VAPORIZATION);
      flammableSolidVolatileHeat.addRequiredMatProp(HEAT_OF_COMBUSTION);
      flammableSolidVolatileHeat.addRequiredMatProp(BURNING_RATE_MAX);
      flammableSolidVolatileHeat.addRequiredMatProp(FUEL_FRACTION);
      flammableSolidVolatileHeat.addRequiredMatProp(EMISSIVITY);
      flammableSolidVolatileHeat.addRequiredMatProp(BACKING);
         MaterialProfile fsvhBoundaryGroup = new MaterialProfile("Boundary Conditions");
         List bcFSVH = new List("Boundary Type");
         MaterialProfile bcFixedTempRampableFSVH = new MaterialProfile("Fixed Temperature");
         bcFixedTempRampableFSVH.addProfileProps(bcFixedTemp);
         // Same name as the shared TAU_Q Prop and so equal to it. The custom description holds
         // only because bcFixedTemp has no TAU_Q of its own.
         bcFixedTempRampableFSVH.addRequiredMatProp(new Prop("TAU_Q", "Temperature Ramp-up Time"));
         bcFixedTempRampableFSVH.addRequiredMatProp(new Prop("RAMP_Q", "Apply Ramp to Surface Temperature"));
         bcFSVH.addMaterialProfile(bcFixedTempRampableFSVH);
         bcFSVH.addMaterialProfile(bcFixedHeatFlux);
         bcFSVH.addMaterialProfile(bcThermallyThickBurnIgnite);
         bcFSVH.addMaterialProfile(bcThermallyThinBurnIgnite);
         fsvhBoundaryGroup.addRequiredMatProp(bcFSVH);
      flammableSolidVolatileHeat.addProfileGroup(fsvhBoundaryGroup);
      flammableSolidVolatileHeat.addProfileGroup(particles);
      flammableSolidVolatileHeat.addImpliedProp("PHASE", "SOLID");
      
      //a non-burning solid
      MaterialProfile nonFlammableSolid = new MaterialProfile("Non-Flammable Solid");
      nonFlammableSolid.addRequiredMatProp(EMISSIVITY);
      nonFlammableSolid.addRequiredMatProp(BACKING);
         MaterialProfile nfsBoundaryGroup = new MaterialProfile("Boundary Conditions");
         List bcNFS = new List("Boundary Type");
         MaterialProfile bcFixedTempRampableNFS = new MaterialProfile("Fixed Temperature");
         bcFixedTempRampableNFS.addProfileProps(bcFixedTemp);
         bcFixedTempRampableNFS.addRequiredMatProp(new Prop("TAU_Q", "Temperature Ramp-up Time"));
         bcFixedTempRampableNFS.addRequiredMatProp(new Prop("RAMP_Q", "Apply Ramp to Surface Temperature"));
         bcNFS.addMaterialProfile(bcFixedTempRampableNFS);
         bcNFS.addMaterialProfile(bcFixedHeatFlux);
         bcNFS.addMaterialProfile(bcThermallyThickNoBurn);
         bcNFS.addMaterialProfile(bcThermallyThinNoBurn);
         nfsBoundaryGroup.addRequiredMatProp(bcNFS);
      nonFlammableSolid.addProfileGroup(nfsBoundaryGroup);
      nonFlammableSolid.addProfileGroup(particles);
      nonFlammableSolid.addImpliedProp("PHASE", "SOLID");
      
      //a burning liquid fuel
      MaterialProfile liquidFuel = new MaterialProfile("Liquid Fuel");
      liquidFuel.addRequiredMatProp(HEAT_OF_VAPORIZATION);
      liquidFuel.addRequiredMatProp(HEAT_OF_COMBUSTION);
      liquidFuel.addRequiredMatProp(BURNING_RATE_MAX);
      liquidFuel.addRequiredMatProp(FUEL_FRACTION);
      liquidFuel.addRequiredMatProp(EMISSIVITY);
      liquidFuel.addRequiredMatProp(BACKING);
         MaterialProfile lfBoundaryGroup = new MaterialProfile("Boundary Conditions");
         lfBoundaryGroup.addProfileProps(bcThermallyThickBurn);
         // Added after addProfileProps; bcThermallyThickBurn holds no TMPIGN, so this Prop and its
         // own description are kept.
         lfBoundaryGroup.addRequiredMatProp(new Prop("TMPIGN", "Boiling Temperature"));
      liquidFuel.addProfileGroup(lfBoundaryGroup);
      liquidFuel.addProfileGroup(particles);
      liquidFuel.addImpliedProp("PHASE", "LIQUID");
      
      //a charring solid fuel
      MaterialProfile charringFuel = new MaterialProfile("Charring Fuel");
      charringFuel.addRequiredMatProp(HEAT_OF_VAPORIZATION);
      charringFuel.addRequiredMatProp(HEAT_OF_COMBUSTION);
      charringFuel.addRequiredMatProp(BURNING_RATE_MAX);
      charringFuel.addRequiredMatProp(FUEL_FRACTION);
      charringFuel.addRequiredMatProp(EMISSIVITY);
      charringFuel.addRequiredMatProp(BACKING);
      charringFuel.addRequiredMatProp(A);
      charringFuel.addRequiredMatProp(E);
      charringFuel.addRequiredMatProp(MASS_FLUX_CRITICAL);
      charringFuel.addRequiredMatProp(TMPIGN);
         MaterialProfile cfvBoundaryGroup = new MaterialProfile("Virgin Boundary Conditions");
         cfvBoundaryGroup.addRequiredMatProp(KS);
         cfvBoundaryGroup.addRequiredMatProp(RAMP_KS);
         cfvBoundaryGroup.addRequiredMatProp(C_P);
         cfvBoundaryGroup.addRequiredMatProp(RAMP_C_P);
         cfvBoundaryGroup.addRequiredMatProp(DELTA);
         cfvBoundaryGroup.addRequiredMatProp(DENSITY);
         cfvBoundaryGroup.addRequiredMatProp(SURFACE_DENSITY);
         cfvBoundaryGroup.addRequiredMatProp(ALPHA);
         cfvBoundaryGroup.addRequiredMatProp(MOISTURE_FRACTION);
      charringFuel.addProfileGroup(cfvBoundaryGroup);
         MaterialProfile cfcBoundaryGroup = new MaterialProfile("Char Boundary Conditions");
         cfcBoundaryGroup.addProfileProps(bcThermallyThickBurnChar);
      charringFuel.addProfileGroup(cfcBoundaryGroup);
      charringFuel.addProfileGroup(particles);
      charringFuel.addImpliedProp("PHASE", "CHAR");
      
      //a liquid thermoplastic
      MaterialProfile liquidThermoplastic = new MaterialProfile("Liquid Thermoplastic");
      liquidThermoplastic.addRequiredMatProp(HEAT_OF_VAPORIZATION);
      liquidThermoplastic.addRequiredMatProp(HEAT_OF_COMBUSTION);
      liquidThermoplastic.addRequiredMatProp(BURNING_RATE_MAX);
      liquidThermoplastic.addRequiredMatProp(FUEL_FRACTION);
      liquidThermoplastic.addRequiredMatProp(EMISSIVITY);
      liquidThermoplastic.addRequiredMatProp(BACKING);
      liquidThermoplastic.addRequiredMatProp(A);
      liquidThermoplastic.addRequiredMatProp(E);
      liquidThermoplastic.addRequiredMatProp(MASS_FLUX_CRITICAL);
      liquidThermoplastic.addRequiredMatProp(TMPIGN);
         MaterialProfile ltBoundaryGroup = new MaterialProfile("Boundary Conditions");
         List bcLT = new List("Boundary Type");
         bcLT.addMaterialProfile(bcThermallyThickBurn);
         bcLT.addMaterialProfile(bcThermallyThinBurn);
         ltBoundaryGroup.addRequiredMatProp(bcLT);
      liquidThermoplastic.addProfileGroup(ltBoundaryGroup);
      liquidThermoplastic.addProfileGroup(particles);
      liquidThermoplastic.addImpliedProp("PHASE", "LIQUID");

      //a charring thermoplastic 
      MaterialProfile charringThermoplastic = new MaterialProfile("Charring Thermoplastic");
      charringThermoplastic.addProfileProps(liquidThermoplastic);
      // Replaces the PHASE value LIQUID copied from liquidThermoplastic. It must stay after
      // addProfileProps, which would otherwise overwrite it.
      charringThermoplastic.addImpliedProp("PHASE", "CHAR");
      
      
      
      
      //Fan/Wind thingy
      MaterialProfile fanOrWind = new MaterialProfile("Fan/Wind");
      fanOrWind.addRequiredMatProp(new Prop("TMPWAL", "Air Temperature"));
      fanOrWind.addRequiredMatProp(new Prop("TAU_Q", "Temperature Ramp-up Time"));
      fanOrWind.addRequiredMatProp(new Prop("RAMP_Q", "Apply Ramp to Air Temperature"));
         MaterialProfile profileGroup = new MaterialProfile("Air Flow");
         profileGroup.addRequiredMatProp(VEL);
         profileGroup.addRequiredMatProp(VOLUME_FLUX);
         profileGroup.addRequiredMatProp(VEL_T);
         profileGroup.addRequiredMatProp(TAU_V);
         profileGroup.addRequiredMatProp(RAMP_V);
         profileGroup.addRequiredMatProp(VBC);
            List profileList = new List("PROFILE", "Wind Profile");
               MaterialProfile topHatProfile = new MaterialProfile("TOP_HAT", "Top Hat (Default)");
               MaterialProfile parabolicProfile = new MaterialProfile("PARABOLIC","Parabolic");
               MaterialProfile atmosphericProfile = new MaterialProfile("ATMOSPHERIC","Atmospheric");
               atmosphericProfile.addRequiredMatProp(PLE);
               atmosphericProfile.addRequiredMatProp(Z0);
               
            // TOP_HAT is added first so it is the selection when the material leaves PROFILE null,
            // matching its "(Default)" description.
            profileList.addMaterialProfile(topHatProfile);
            profileList.addMaterialProfile(parabolicProfile);
            profileList.addMaterialProfile(atmosphericProfile);
         profileGroup.addRequiredMatProp(profileList);
      fanOrWind.addProfileGroup(profileGroup);
      fanOrWind.addProfileGroup(particles);
      fanOrWind.addImpliedProp("PHASE", "SOLID");
     
      
      
      //Adiabatic surface
      MaterialProfile adiabaticProf = new MaterialProfile("Adiabatic");
      // Boolean.TRUE matches only a material value equal to Boolean.TRUE; the String "true" would
      // not count as a match.
      adiabaticProf.addImpliedProp("ADIABATIC", Boolean.TRUE);
      adiabaticProf.addImpliedProp("PHASE", "SOLID");
      
      
      MaterialProfile nothing = new MaterialProfile("Inert");
      
      
      
      // Added first on purpose: as the first entry it is the profile chosen when the material
      // leaves this list's value null.
      list.addMaterialProfile(nothing);

      list.addMaterialProfile(adiabaticProf);
      list.addMaterialProfile(gasFire);
      list.addMaterialProfile(fanOrWind);
      list.addMaterialProfile(flammableSolidVolatileHeat);
      list.addMaterialProfile(flammableSolidConstantHeat);
      list.addMaterialProfile(nonFlammableSolid);
      list.addMaterialProfile(liquidFuel);
      list.addMaterialProfile(charringFuel);
      list.addMaterialProfile(liquidThermoplastic);
      list.addMaterialProfile(charringThermoplastic);
     
      return list;
   }
}
