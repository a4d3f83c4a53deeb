package de.solmevex.psdb.datatype;

import de.solmevex.psdb.tools.PSDb;

import java.util.TreeMap;
import java.util.Vector;

/**
 * Class encapsulates all necessary attributes for a psmaster database access.
 */
public class PSMasterItem implements Comparable<PSMasterItem>
{

  /** The minimum key value. Should be <b><code>1</code></b> */
  public static long MIN_TID = 1;
  /** The maximum key value. Should be <b><code>Long.MAX_VALUE</code></b> */
  public static long MAX_TID = Long.MAX_VALUE;
  /** <b><code>0</code></b>: No profile is assigned */
  public static long NO_PROFILE = 0;
  /** The database key: {@link PSDb#templates#id} and {@link PSDb#psmaster#templatesid} and {@link PSDb#psactivation#templatesid} */
  private Long templatesId;
  /** The surname */
  private String surname = null;
  /** The firstname */
  private String firstname = null;
  /** Annotation */
  private String annotation = null;
  /** Profile ID */
  private Long profile = null;
  /** Palm vein templates */
  private Vector<PSTemplate> templates = new Vector<PSTemplate>();
  /** All palm vein readers and PIN codes */
  private Vector<PSMaster> master = new Vector<PSMaster>();

  /**
   * Constructor
   * @param templatesId The primary key of this entity. See {@link #templatesId}
   * @throws NullPointerException Is thrown, if the passed templatesId is null
   */
  public PSMasterItem(Long templatesId)
  {

    // templatesId is the basis of equals and compareTo, so it may never be null.
    if (templatesId==null)
    {
      throw new NullPointerException("templatesid may not be null");
    }

    this.templatesId = templatesId;

  }

  /**
   * Constructor
   * @param templatesId The primary key of this entity. See {@link #templatesId}
   * @param surname see {@link #surname}
   * @param firstname see {@link #firstname}
   * @param annotation see {@link #annotation}
   * @param profile see {@link #profile}
   * @throws NullPointerException Is thrown, if the passed templatesId is null
   */
  public PSMasterItem(Long templatesId, String surname, String firstname, String annotation, Long profile)
  {

    if (templatesId==null)
    {
      throw new NullPointerException("templatesid may not be null");
    }

    this.templatesId = templatesId;
    // Names pass through PSDb.getDbString here and in the setters; the one-argument constructor
    // leaves them null.
    this.surname = PSDb.getDbString(surname);
    this.firstname = PSDb.getDbString(firstname);
    this.annotation = PSDb.getDbString(annotation);
    // A profile of NO_PROFILE (0) is stored as null, so getProfile never returns 0.
    this.profile = _getProfile(profile);

  }

  /**
   * Return {@link #templatesId}
   * @return {@link #templatesId} of current instance
   */
  public Long getTemplatesID() 
  {

    return this.templatesId;

  }

  /**
   * Return {@link #surname}
   * @return {@link #surname} of current instance
   */
  public String getSurname() 
  {

    return this.surname;

  }

  /**
   * Return {@link #firstname}
   * @return {@link #firstname} of current instance
   */
  public String getFirstname() 
  {

    return this.firstname;

  }

  /**
   * Return {@link #annotation}
   * @return {@link #annotation} of current instance
   */
  public String getAnnotation() 
  {

    return this.annotation;

  }

  /**
   * Return {@link #profile}
   * @return {@link #profile} of current instance
   */
  public Long getProfile() 
  {

    return this.profile;

  }

  /**
   * Add a template palm vein item to the vector {@link #templates}
   * @param template The next palm vein template
   */
  public void addTemplate(PSTemplate template) 
  {

    this.templates.add(template);

  }

  /**
   * Return {@link #templates}
   * @return {@link #templates} of current instance
   */
  public Vector<PSTemplate> getTemplates() 
  {

    // Returns the live vector, not a copy; changes made through it change this item.
    return this.templates;

  }

  /**
   * Add a {@link PSMaster} palm vein reader item/PIN-code item to the vector {@link #master}
   * @param master The next palm vein reader/PIN-code item
   */
  public void addMaster(PSMaster master) 
  {

    this.master.add(master);

  }

  /**
   * Return {@link #master} with palm vein reader/PIN-code items
   * @return vector with palm vein reader/PIN-code items of current instance
   */
  public Vector<PSMaster> getMaster() 
  {

    // Returns the live vector, not a copy; changes made through it change this item.
    return this.master;

  }

  /**
   * Set {@link #templatesId}
   * @param templatesId The new {@link #templatesId}
   * @throws NullPointerException Is thrown, if the passed templatesId is null
   */
  public void setTemplatesID(Long templatesId) 
  {

    if (templatesId==null)
    {
      throw new NullPointerException("templatesid may not be null");
    }

    this.templatesId = templatesId;

  }

  /**
   * Set {@link #surname}
   * @param surname The new {@link #surname}
   */
  public void setSurname(String surname) 
  {

    this.surname = PSDb.getDbString(surname);

  }

  /**
   * Set {@link #firstname}
   * @param firstname The new {@link #firstname}
   */
  public void setFirstname(String firstname) 
  {

    this.firstname = PSDb.getDbString(firstname);

  }

  /**
   * Set {@link #annotation}
   * @param annotation The new {@link #annotation}
   */
  public void setAnnotation(String annotation) 
  {

    this.annotation = PSDb.getDbString(annotation);

  }

  /**
   * Set {@link #templates}  
   * @param templates The new {@link #templates} vector
   */
  public void setTemplates(Vector<PSTemplate> templates)
  {

    // Stored as passed, not copied; the caller and this item then share the vector.
    this.templates = templates;

  }

  /**
   * Set {@link #master}  
   * @param master The new {@link #master} vector
   */
  public void setMaster(Vector<PSMaster> master)
  {

    // Stored as passed, not copied; the caller and this item then share the vector.
    this.master = master;

  }

  /**
   * Set {@link #profile} 
   * @param profile The new {@link #profile} value
   */
  public void setProfile(Long profile)
  {

    this.profile = _getProfile(profile);

  }

  @Override
  /**
   * Compares equality based on attribute templatesId
   * @param obj The PSMasterItem object to compare with 
   * @return Returns <b><code>true</code></b>, if both object have the same 
   *         {@link PSDb#templates#id}, 
   *         otherwize it returns <b><code>false</code></b>.
   */
  public boolean equals(Object obj) 
  {

    if (obj!=null && obj instanceof PSMasterItem)
    {

      // Only templatesId counts; names, profile, templates and readers are ignored.
      return this.templatesId.equals(((PSMasterItem)obj).templatesId);

    }

    return false;

  }

  @Override
  /**
   * Compares this PSMasterItem with another PSMasterItem to create a unique order of 
   * this returned PSMasterItem vector. The unique order is based on templatesId.
   * @throws NullPointerException Is thrown, if the passed object obj is null or not available.
   */
  public int compareTo(PSMasterItem obj) 
  {

    // A null obj throws NullPointerException; templatesId itself is never null.
    return this.templatesId.compareTo(obj.templatesId);

  }

  /**
   * Checks, if the PSMaster item is unique, also in an additional, mostly constructed 
   * vector.
   * @param master The PSMaster to check if it is unique
   * @param addMaster The additional PSMaster vector with readers/PIN-codes
   * @param map The TreeMap variable containing the PSMasterItem items
   * @param ownTid The templatesId of the item that is ignored in the map or <code>null</code>
   * @return Returns <b><code>true</code></b>, if both the client
   * and timeid are unique, otherwize it returns <b><code>false</code></b>.
   */
  public static boolean isUnique(PSMaster master, Vector<PSMaster> addMaster, TreeMap<Long, PSMasterItem> map, Long ownTid)
  {

    // The extra vector is checked first, then the map. Matching uses PSMaster.equals, that is
    // client and timeid. addMaster must not be null; an empty one leaves only the map check.
    boolean isequal = false;

    for (PSMaster addmaster : addMaster)
    {

      if (addmaster.equals(master))
      {
        isequal = true;
        break;
      }

    }

    if (isequal)
    {
      return false;
    }

    return !hasMaster(map, master, ownTid);

  }

  /**
   * Checks, if the palm vein reader is contained in the map.
   * Only that palm vein reader which is the same as the passed ownTid is ignored.
   * @param master The PSMaster to check. 
   * @param map The TreeMap variable containing the PSMasterItem items
   * @param ownTid The templatesId of the calling item or <code>null</code>
   * to check all palm vein readers.
   * @return Returns <b><code>true</code></b>, if palm vein reader
   * values ({@link #client}) are contained, otherwize it returns <b><code>false</code></b>.
   * @see #equals(String, String) equals(String client, String timeid)
   */
  public static boolean hasMaster(TreeMap<Long, PSMasterItem> map, PSMaster master, Long ownTid)
  {

    // ownTid skips that item, so an item being edited does not collide with its own readers.
    PSMasterItem item = lookupMaster(map, master, ownTid);

    if (item!=null)
    {
      return true;
    }

    return false;

  }

  /**
   * Checks, if the palm vein reader is contained in the map.
   * @param master The PSMaster to check. 
   * @param map The TreeMap variable containing the PSMasterItem items
   * @return Returns <b><code>true</code></b>, if palm vein reader
   * values ({@link #client}) and {@link #timeid} are contained, 
   * otherwize it returns <b><code>false</code></b>.
   * @see #equals(String, String) equals(String client, String timeid)
   */
  public static boolean hasMaster(TreeMap<Long, PSMasterItem> map, PSMaster master)
  {

    return hasMaster(map,master,null);

  }

  /**
   * Lookup, on which PSMasterItem entry the parameter master is contained.
   * @param master The PSMaster cmpared with all PSMasters of different PSMasterItem entries 
   * @param map The TreeMap containing the PSMaster items
   * @return Return the PSMasterItem object which contains master, otherwize return null
   */
  public static PSMasterItem lookupMaster(TreeMap<Long, PSMasterItem> map, PSMaster master)
  {

    return lookupMaster(map,master,null);

  }
  
  /**
   * Lookup, on which PSMasterItem entry the parameter master is contained, 
   * skipping the entry with templatesId ownTid.
   */
  public static PSMasterItem lookupMaster(TreeMap<Long, PSMasterItem> map, PSMaster master, Long ownTid)
  {

    // isequal is only set inside the branch for items that are not skipped, so the item with
    // templatesId ownTid is never returned.
    PSMasterItem retval = null;
    boolean isequal = false;

    // TreeMap values come in ascending key order, so the match with the lowest key is returned.
    // For example, if keys 3 and 7 both hold the reader, item 3 is returned.
    for (PSMasterItem item : map.values())
    {

      if (ownTid==null || !ownTid.equals(item.templatesId))
      { 

        for (PSMaster testmaster : item.getMaster())
        {
          if (testmaster.equals(master))
          {
            isequal = true;
          }
        }

      }

      if (isequal)
      {

        retval = item; 

	break;

      }

    }

    return retval;

  }

  /**
   * Check, if in the database table {@link PSDb#templates} the attribute 
   * {@link PSDb#templates#id} is unique, specified in the 
   * passed parameter obj. The database attribute templatesid of {@link PSDb#psmaster}
   * is similarly unique. The passed map is used to lookup for uniqueness.
   * @param obj The PSMasterItem that must have unique attribute templatesid.
   * @param map The TreeMap containing PSMasterItem entries
   * @return Returns <b><code>true</code></b>, if attribute templatesid is unique, 
   * otherwize it returns <b><code>false</code></b>.
   */
  public static boolean isUnique(TreeMap<Long, PSMasterItem> map, PSMasterItem obj)
  {

    return isUnique(map,obj.getTemplatesID());

  }
  
  /**
   * Check, if in the database table {@link PSDb#templates} the attribute 
   * {@link PSDb#templates#id} is unique, specified in the 
   * passed parameter templatesId. The database attribute templatesid of {@link PSDb#psmaster}
   * is similarly unique. The passed map is used to lookup for uniqueness.
   * @param templatesId The templatesid that should be unique in the passed map
   * @param map The TreeMap containing PSMasterItem entries
   * @return Returns <b><code>true</code></b>, if attribute templatesid is unique, 
   * otherwize it returns <b><code>false</code></b>.
   */
  public static boolean isUnique(TreeMap<Long, PSMasterItem> map, Long templatesId)
  {

    // A TreeMap with natural ordering throws NullPointerException for a null key. A key mapped to
    // a null value also counts as unique.
    if (map.get(templatesId)==null)
    {
      return true;
    }

    return false;

  }
  
  /**
   * Get the PSMasterItem from the passed map.
   * @param map The TreeMap variable which could contain the searched {@link PSMasterItem}
   * @param obj The {@link PSMasterItem} which templatesId attribute is used for get
   * @return Returns the found {@link PSMasterItem} object
   */
  public static PSMasterItem get(TreeMap<Long, PSMasterItem> map, PSMasterItem obj)
  {

    return get(map,obj.getTemplatesID());

  }
  
  /**
   * Get the PSMasterItem from the passed map.
   * @param map The TreeMap variable which could contain the searched {@link PSMasterItem}
   * @param templatesId The templatesid that should be contained in the passed map
   * @return Returns the found {@link PSMasterItem} object
   */
  public static PSMasterItem get(TreeMap<Long, PSMasterItem> map, Long templatesId)
  {

    return map.get(templatesId);

  }

  /**
   * Compute the maximum key value, used for PSMaster items.
   * If no entry is available, it returns {@link #MIN_TID} - 1.
   * @param map The TreeMap variable containing the PSMasterItem entries
   * @return Returns the highest keyvalue of the PSMasterItem vector of PSMaster items
   */
  public static Long getMaxTid(TreeMap<Long, PSMasterItem> map)
  {

    // Starts at MIN_TID - 1 = 0, which is returned as is for an empty map. The values are scanned
    // rather than taking the last key, so each item's own templatesId counts even if it differs
    // from its map key.
    Long maxtid = Long.valueOf(MIN_TID-1);
    Long tid;

    for (PSMasterItem item : map.values())
    {
      tid = item.getTemplatesID();
      if (maxtid.compareTo(tid)<0)
      {
        maxtid = tid;
      }
    }

    return maxtid;

  }

  /**
   * Return a copy of the passed profile number, or <code>null</code> if it is 
   * <code>null</code> or {@link PSMasterItem#NO_PROFILE}.
   * @param profile The profile number
   * @return Returns a copy of the profile number or <code>null</code>
   */
  private static final Long _getProfile(Long profile)
  {

    // For example, 5 gives a new Long 5, while 0 and null both give null.
    if (profile!=null && profile.longValue()!=PSMasterItem.NO_PROFILE)
    {

      return Long.valueOf(profile.longValue());

    }

    return null;

  }

}
